package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.components.RoastLabel.RoastLabelComponent;

import javafx.scene.control.Label;

/**
 * Label of a roast label component that can be dragged onto a slot of the label layout.
 */
public class DragSourceLabel extends Label {

    public DragSourceLabel(RoastLabelComponent component) {
        // The text is the component's name, fixed at construction.
        super(component.getName());
        getStyleClass().add("dragsource-label");
    }
}
