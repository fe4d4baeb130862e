/*
 * Lays out control sliders under a row of toggle buttons. One toggle is created for each added
 * slider and joined to a shared toggle group. Slider additions, selection changes, toggle
 * visibility changes and the single-column flag all lead into updateLayout, which decides which
 * sliders are shown and whether the toggle row appears.
 */
package com.pelviria.roastingintelligence.ui.components;

import javafx.beans.DefaultProperty;
import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Pos;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Container of the control sliders. In the single column layout only the slider of the selected
 * toggle is shown, otherwise all displayable sliders stand side by side.
 */
@DefaultProperty("sliders")
public class ControlSliderToggleBar extends VBox {

    private final ObservableList<ControlSlider> sliders = FXCollections.observableArrayList();

    /**
     * The extractor reports visibility changes as list updates, so the filtered list below
     * re-evaluates a toggle when it is shown or hidden.
     */
    private final ObservableList<ControlSliderToggleButton> toggles =
            FXCollections.observableArrayList(t -> new Observable[] { t.visibleProperty() });

    private final FilteredList<ControlSliderToggleButton> visibleToggles = new FilteredList<>(toggles, t -> t.isVisible());

    private final ToggleGroup toggleGroup = new ToggleGroup();

    private final BooleanProperty singleColumn = new SimpleBooleanProperty(this, "singleColumn", true);

    private final HBox toggleBox = new HBox();

    private final HBox sliderBox = new HBox();

    public ControlSliderToggleBar() {
        getStyleClass().add("control-slider-toggle-bar");
        toggleBox.getStyleClass().add("control-slider-toggle-bar__toggles");
        toggleBox.setAlignment(Pos.CENTER);
        sliderBox.getStyleClass().add("control-slider-toggle-bar__sliders");
        VBox.setVgrow(sliderBox, javafx.scene.layout.Priority.ALWAYS);
        getChildren().addAll(toggleBox, sliderBox);

        // Only added sliders get toggles; both boxes are then rebuilt in list order.
        sliders.addListener((ListChangeListener<ControlSlider>) c -> {
            while (c.next()) {
                for (ControlSlider slider : c.getAddedSubList()) {
                    ControlSliderToggleButton toggle = new ControlSliderToggleButton(slider);
                    toggle.setToggleGroup(toggleGroup);
                    // Gives the slider a back reference to its toggle.
                    slider.setToggle(toggle);
                    toggles.add(toggle);
                }
            }
            sliderBox.getChildren().setAll(sliders);
            toggleBox.getChildren().setAll(toggles);
            updateLayout();
        });
        // one slider is always selected while there are visible sliders
        toggleGroup.selectedToggleProperty().addListener((s, o, n) -> {
            // A click on the selected toggle would leave the group empty. If that toggle is still
            // visible it is selected again, so the user cannot clear the selection; any other
            // change triggers a relayout.
            if (n == null && o != null && ((ControlSliderToggleButton) o).isVisible()) {
                o.setSelected(true);
            } else {
                updateLayout();
            }
        });
        visibleToggles.addListener((ListChangeListener<ControlSliderToggleButton>) c -> updateLayout());
        singleColumn.addListener((s, o, n) -> updateLayout());
    }

    private void updateLayout() {
        ControlSliderToggleButton selected = (ControlSliderToggleButton) toggleGroup.getSelectedToggle();
        // When nothing usable is selected, selecting the first visible toggle fires the selection
        // listener. That listener runs this method again with a valid selection, hence the early
        // return.
        if ((selected == null || !selected.isVisible()) && !visibleToggles.isEmpty()) {
            visibleToggles.get(0).setSelected(true);
            return;
        }
        boolean single = isSingleColumn();
        // The toggle row only appears in single column mode with at least two visible toggles,
        // since a single visible slider needs no chooser.
        toggleBox.setVisible(single && visibleToggles.size() > 1);
        toggleBox.setManaged(toggleBox.isVisible());
        for (ControlSliderToggleButton toggle : toggles) {
            // Take three toggles with one hidden: in single column only the selected slider shows,
            // and side by side the two visible ones do. If no toggle is visible, every slider is
            // hidden.
            toggle.getSlider().setVisible(toggle.isVisible() && (!single || toggle.isSelected()));
        }
    }

    public ObservableList<ControlSlider> getSliders() {
        return sliders;
    }

    /** The toggles of the sliders that can be shown */
    public ObservableList<ControlSliderToggleButton> getVisibleToggles() {
        return visibleToggles;
    }

    public BooleanProperty singleColumnProperty() {
        return singleColumn;
    }

    public boolean isSingleColumn() {
        return singleColumn.get();
    }

    public void setSingleColumn(boolean singleColumn) {
        this.singleColumn.set(singleColumn);
    }

    /** Switches between the single column and the side by side layout. */
    public void switchLayout() {
        setSingleColumn(!isSingleColumn());
    }
}
