package com.pelviria.roastingintelligence.ui.util;

import java.util.function.Function;

import javafx.scene.control.ListCell;

/**
 * List cell whose text is rendered from its item by a function.
 */
public class RendererListCell<T> extends ListCell<T> {

    private final Function<T, String> renderer;

    public RendererListCell(Function<T, String> renderer) {
        this.renderer = renderer;
    }

    @Override
    protected void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);
        // The renderer never receives null or empty items; those rows show no text.
        setText(empty || item == null ? null : renderer.apply(item));
    }
}
