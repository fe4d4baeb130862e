/*
 * Shows a title above three toggle switches: bean temperature and RoR curves, first crack and
 * flick. Each switch's on, visible and disable properties are exposed so outside code can bind to
 * them. The only rule kept inside the panel is that switching first crack prediction off also
 * switches flick prediction off. Turning first crack back on leaves flick off. A hidden switch
 * takes no space, because createSwitch ties layout to visibility.
 */
package com.pelviria.roastingintelligence.ui.components;

import javafx.beans.property.BooleanProperty;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import org.pelviria.roastingintelligence.util.Messages;

/**
 * Switches of the smart predictions shown with the roast chart: bean temperature and RoR curves,
 * first crack and flick.
 */
public class PredictionPanel extends VBox {

    private final ToggleSwitch beanPrediction = createSwitch(Messages.m_("Bean temperature and RoR prediction curves"));

    private final ToggleSwitch firstCrackPrediction = createSwitch(Messages.m_("First crack prediction"));

    private final ToggleSwitch flickPrediction = createSwitch(Messages.m_("Flick prediction"));

    public PredictionPanel() {
        super(4);
        getStyleClass().add("prediction-panel");
        Label title = new Label(Messages.m_("Smart predictions"));
        title.getStyleClass().add("prediction-panel__title");
        getChildren().addAll(title, beanPrediction, firstCrackPrediction, flickPrediction);
        // flick prediction needs the first crack prediction
        firstCrackPrediction.onProperty().addListener((s, o, n) -> {
            // Only a change to off is handled, so flick can be on only while first crack is on,
            // unless flick is switched on again later.
            if (!n) {
                flickPrediction.setOn(false);
            }
        });
    }

    private static ToggleSwitch createSwitch(String text) {
        ToggleSwitch toggleSwitch = new ToggleSwitch();
        toggleSwitch.setText(text);
        // Binding managed to visible makes a switch hidden through its visible property drop out
        // of the VBox layout instead of leaving a gap.
        toggleSwitch.managedProperty().bind(toggleSwitch.visibleProperty());
        return toggleSwitch;
    }

    /**
     * The returned properties are the switches' own live properties, so binding or listening to
     * them follows the user's toggling directly.
     */
    public BooleanProperty beanPredictionOnProperty() {
        return beanPrediction.onProperty();
    }

    public BooleanProperty firstCrackPredictionOnProperty() {
        return firstCrackPrediction.onProperty();
    }

    public BooleanProperty flickPredictionOnProperty() {
        return flickPrediction.onProperty();
    }

    public BooleanProperty beanPredictionVisibleProperty() {
        return beanPrediction.visibleProperty();
    }

    public BooleanProperty firstCrackPredictionVisibleProperty() {
        return firstCrackPrediction.visibleProperty();
    }

    public BooleanProperty flickPredictionVisibleProperty() {
        return flickPrediction.visibleProperty();
    }

    public BooleanProperty beanPredictionDisableProperty() {
        return beanPrediction.disableProperty();
    }

    public BooleanProperty firstCrackPredictionDisableProperty() {
        return firstCrackPrediction.disableProperty();
    }

    public BooleanProperty flickPredictionDisableProperty() {
        return flickPrediction.disableProperty();
    }
}
