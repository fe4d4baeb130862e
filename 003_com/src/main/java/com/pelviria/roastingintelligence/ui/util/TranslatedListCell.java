package com.pelviria.roastingintelligence.ui.util;

import javafx.scene.control.ListCell;

import org.pelviria.roastingintelligence.util.Messages;

/**
 * List cell showing the translation of its item: enums by constant, other items by their text.
 */
public class TranslatedListCell<T> extends ListCell<T> {

    /** Text shown for a null item */
    private final String nullText;

    public TranslatedListCell() {
        this(null);
    }

    public TranslatedListCell(String nullText) {
        this.nullText = nullText;
    }

    @Override
    protected void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);
        // The graphic is cleared on every update, because cells are reused for other items.
        setGraphic(null);
        // Empty rows stay blank. A null item in a filled row shows nullText, which is also blank
        // by default.
        if (empty) {
            setText(null);
        } else if (item == null) {
            setText(nullText);
        } else if (item instanceof Enum<?> e) {
            setText(Messages.m_(e));
        } else {
            setText(Messages.m_(item.toString()));
        }
    }
}
