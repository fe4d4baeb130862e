package com.pelviria.roastingintelligence.ui.util;

import javafx.scene.control.ListCell;

/**
 * List cell that shows a viewer for its item and an editor while it is being edited.
 */
public abstract class AbstractListCell<T> extends ListCell<T> {

    /** Puts the read-only view of the item into the cell. */
    protected abstract void initViewer(T item);

    /** Puts the editor of the item into the cell. */
    protected abstract void initEditor(T item);

    @Override
    protected void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);
        // The text is cleared on every update, so subclasses show content only through the
        // graphic.
        setText(null);
        if (empty || item == null) {
            setGraphic(null);
        } else if (isEditing()) {
            initEditor(item);
        } else {
            initViewer(item);
        }
    }

    @Override
    public void startEdit() {
        super.startEdit();
        // super.startEdit() can decline, for example for a cell that is not editable, so the
        // editor is put in only when editing has really begun.
        if (isEditing() && getItem() != null) {
            initEditor(getItem());
        }
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        // An empty cell keeps the null graphic that updateItem gave it.
        if (getItem() != null) {
            initViewer(getItem());
        }
    }
}
