package com.pelviria.roastingintelligence.ui.components;

import javafx.beans.property.BooleanProperty;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.layout.VBox;

/**
 * Configuration panel that can be reordered by dragging it at its drag region.
 */
public abstract class AbstractDraggableConfigurationPanel extends VBox implements Initializable {

    /** The node the user grabs to drag the panel */
    public abstract Node getDragRegion();

    /** Whether the panel's settings are expanded */
    public abstract BooleanProperty expandedProperty();

    /** Clears the panel so it can be reused for another item */
    public abstract void reset();
}
