package com.pelviria.roastingintelligence.ui.components;

import javafx.scene.control.ToggleButton;

/**
 * Toggle button that behaves like a radio button: firing a selected button keeps it selected.
 */
public class RadioToggleButton extends ToggleButton {

    public RadioToggleButton() {
        getStyleClass().add("radio-toggle-button");
    }

    @Override
    public void fire() {
        // In a group, firing a selected button again does nothing. Without a group it toggles as
        // usual.
        if (getToggleGroup() == null || !isSelected()) {
            super.fire();
        }
    }
}
