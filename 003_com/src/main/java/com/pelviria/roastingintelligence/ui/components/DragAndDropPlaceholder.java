package com.pelviria.roastingintelligence.ui.components;

import javafx.scene.layout.Region;

/**
 * Marks where a dragged item would be dropped.
 */
public class DragAndDropPlaceholder extends Region {

    public DragAndDropPlaceholder() {
        getStyleClass().add("drag-and-drop-placeholder");
        // A fixed height of 8 keeps the drop gap visible; the placeholder stretches to the full
        // width.
        setMinHeight(8);
        setPrefHeight(8);
        setMaxWidth(Double.MAX_VALUE);
    }
}
