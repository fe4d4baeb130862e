package com.pelviria.roastingintelligence.ui.components;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.Node;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;

import org.pelviria.roastingintelligence.AppModel;

/**
 * Toggle button that selects which control slider is shown; it also carries a switch for the
 * slider's auto mode.
 */
public class ControlSliderToggleButton extends ToggleButton {

    private final ControlSlider slider;

    private final ToggleSwitch autoModeToggle = new ToggleSwitch();

    private final BooleanProperty displayable = new SimpleBooleanProperty(false);

    public ControlSliderToggleButton(ControlSlider slider) {
        this.slider = slider;
        getStyleClass().add("control-slider-toggle-button");
        textProperty().bind(slider.getTitleLabel().textProperty());
        // A hidden toggle takes no space in the toggle row.
        managedProperty().bind(visibleProperty());
        // follows the slider's auto mode switch both ways
        autoModeToggle.onProperty().bindBidirectional(slider.getAutoModeToggle().onProperty());
        autoModeToggle.visibleProperty().bind(slider.getAutoModeToggle().visibleProperty());
        autoModeToggle.managedProperty().bind(autoModeToggle.visibleProperty());
        setVisible(slider.isDisplayable());
        updateGraphic();
    }

    private void updateGraphic() {
        Node icon = slider.createIconGraphics("icon--muted");
        // Without an icon the auto mode switch alone is the graphic. A new box is built on each
        // call.
        setGraphic(icon != null ? new HBox(4, icon, autoModeToggle) : autoModeToggle);
    }

    public ControlSlider getSlider() {
        return slider;
    }

    public ToggleSwitch getAutoModeToggle() {
        return autoModeToggle;
    }

    /** Shows or hides the slider and this toggle. */
    public void setDisplayable(boolean displayable) {
        slider.setDisplayable(displayable);
        this.displayable.set(displayable);
        // paired auto/manual handlers bind the visibility to this property
        if (!visibleProperty().isBound()) {
            setVisible(displayable);
        }
    }

    public BooleanProperty displayableProperty() {
        return displayable;
    }

    public ToggleButton getToggleButton() {
        return this;
    }

    /** Takes the channel color the slider got from the application model. */
    public void init(AppModel appModel) {
        // Deferred with runLater so the slider's style and icon are read after work already queued
        // on the FX thread.
        Platform.runLater(() -> {
            setStyle(slider.getStyle());
            updateGraphic();
        });
    }
}
