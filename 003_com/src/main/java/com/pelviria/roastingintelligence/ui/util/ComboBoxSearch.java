package com.pelviria.roastingintelligence.ui.util;

import java.text.Normalizer;
import java.util.Collection;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.control.skin.ComboBoxListViewSkin;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.util.StringConverter;

/**
 * Wraps an existing combo box so typing in its editor filters the items; the original items are
 * copied once, and later changes must go through reset.
 */
public class ComboBoxSearch<T> {

    /**
     * Original JavaFX Combo Box
     */
    private final ComboBox<T> comboBox;

    /**
     * The existing items of the Combo box
     */
    private ObservableList<T> originalItems;

    /**
     * The filtered items given the search term
     */
    private FilteredList<T> filteredItems;

    private int currPos;
    /**
     * Set while this class changes the filter or selection itself, so the selection listener does
     * not publish those transient changes.
     */
    private boolean searching = false;

    /**
     * Published selection for callers; it stays unchanged while a search clears or filters the
     * list.
     */
    private final ObjectProperty<T> selectedItem = new SimpleObjectProperty<>();

    /**
     * Item restored when focus leaves or Escape is pressed with nothing selected; only ever set to
     * non-null values.
     */
    private T lastSelection;

    public ObjectProperty<T> selectedItemProperty() {
        return selectedItem;
    }

    /**
     * A searching combo box
     *
     * @param comboBox
     *            original JavaFX combo box
     */
    public ComboBoxSearch(ComboBox<T> comboBox) {
        // Must be built on the JavaFX thread because it replaces items, converter and skin of a
        // live control.
        assert Platform.isFxApplicationThread();
        this.comboBox = comboBox;

        // A copy of the current items, so the combo box's own list can be replaced by the filtered
        // view.
        originalItems = FXCollections.observableArrayList(comboBox.getItems());
        filteredItems = new FilteredList<>(originalItems);

        // set the filtered list
        this.comboBox.setItems(filteredItems);
        comboBox.setEditable(true);

        comboBox.setConverter(new StringConverter<T>() {
            @Override
            public String toString(T object) {
                return object != null ? object.toString() : null;
            }

            @Override
            public T fromString(String string) {
                // Typed text never creates a new item; committing the editor keeps the current
                // value.
                return comboBox.getValue();
            }
        });

        TextField editor = comboBox.getEditor();

        // change listener for selection
        comboBox.getSelectionModel().selectedItemProperty().addListener((v, o, n) -> {
            // Selection changes caused by filtering are ignored, so a filtered-out item does not
            // clear the published value.
            if (!searching) {
                // we only want to pass non-null other than from search
                if (n != null) {
                    lastSelection = n;
                }

                selectedItem.set(n);
            }
        });

        // mouse clicks in editor set text and reset list
        comboBox.getEditor().addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
            filteredItems.setPredicate(t -> true);
            setEditorTextFromSelection(editor);
            editor.selectAll();
            comboBox.show();
        });

        // mouse clicks on comboBox to interact with other elements of comboBox also change search
        comboBox.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
            // Clicks inside the editor are handled by the editor filter above, so handling them
            // here too would run twice.
            if (isEventFromEditor(event, editor)) {
                return;
            }

            // reset filter items
            filteredItems.setPredicate(t -> true);

            // set text field for each selection
            setEditorTextFromSelection(editor);
            editor.selectAll();

            // list dropdown
            comboBox.show();
        });

        // mouse focus events in editor unselect item
        comboBox.getEditor().focusedProperty().addListener((observable, oldValue, newValue) -> {
            // Focus changes clear the selection, which must not reach the published selection.
            searching = true;
            filteredItems.setPredicate(e -> true);

            if (newValue) {
                // save current selection
                T selected = comboBox.getSelectionModel().getSelectedItem();
                if (selected != null) {
                    lastSelection = selected;
                }

                // Cleared so the first keystroke filters the full list instead of being bound to
                // the old value.
                comboBox.getSelectionModel().clearSelection();

                // set text field for each selection
                setEditorTextFromSelection(editor);
                editor.selectAll();
                comboBox.show();
            } else {
                // Leaving the editor with no match restores the previous item rather than leaving
                // the box empty.
                if (comboBox.getSelectionModel().getSelectedIndex() < 0) {
                    comboBox.getSelectionModel().select(lastSelection);
                }
            }

            searching = false;
        });

        // general key listener on our comboBox editor
        comboBox.getEditor().addEventFilter(KeyEvent.KEY_RELEASED, event -> {
            // save current caret position
            currPos = editor.getCaretPosition();

            // Enter re-commits the current value without touching the filter.
            if (event.getCode() == KeyCode.ENTER) {
                // set the value
                comboBox.setValue(comboBox.getValue());

            }
            // escapes out of the search
            else if (event.getCode() == KeyCode.ESCAPE) {
                // reselect last selection
                filteredItems.setPredicate(t -> true);
                comboBox.getSelectionModel().select(lastSelection);

            }
            // Drop Down key press opens the list
            else if (event.getCode() == KeyCode.DOWN) {
                // Opening an empty popup would show a blank list, so it is skipped.
                if (!comboBox.getItems().isEmpty()) {
                    comboBox.show();
                }
            }
            // BEGIN KEY HOME KeyCode
            else if (event.getCode() == KeyCode.BEGIN) {
                editor.positionCaret(0);
            }
            // END KEY PRESSED
            else if (event.getCode() == KeyCode.END) {
                editor.positionCaret(editor.getText().length());
            }
            // ignore navigation, arrow, function and media keys
            else if (event.getCode().isNavigationKey() || event.getCode().isArrowKey() || event.getCode().isFunctionKey()
                    || event.getCode().isMediaKey()) {
            } else {
                // hide list
                comboBox.hide();
                // Read after KEY_RELEASED, so the text already contains the typed or deleted
                // character.
                String searchTerm = editor.getText();

                // replace items with filtered items when deleting
                if (event.getCode() == KeyCode.BACK_SPACE || event.getCode() == KeyCode.DELETE || searchTerm == null
                        || searchTerm.trim().isEmpty()) {
                    // Deleting or clearing the text widens the filter; for blank text matches
                    // accepts every item.
                    searching = true;
                    filteredItems.setPredicate(t -> matches(t, searchTerm));
                    searching = false;

                    // remove the selected text in case the user typed while the
                    // cursor was not at the end
                    if (editor.getSelection() != null) {
                        editor.replaceSelection("");
                    }
                }

                // apply the filter if search term is not empty
                if (searchTerm != null && !searchTerm.trim().isEmpty()) {
                    searching = true;
                    filteredItems.setPredicate(t -> matches(t, searchTerm));
                    searching = false;
                }

                // Restores the caret saved before the text and filter changed, so typing continues
                // in place.
                editor.selectPositionCaret(currPos);

                if (!comboBox.getItems().isEmpty()) {
                    comboBox.show();
                }
            }
        });

        // consume space key events in the popup so a space can be typed in the editor
        ComboBoxListViewSkin<T> comboBoxListViewSkin = new ComboBoxListViewSkin<>(comboBox);
        // Space is consumed in the popup so it reaches the editor as text instead of selecting a
        // list item.
        comboBoxListViewSkin.getPopupContent().addEventFilter(KeyEvent.ANY, event -> {
            if (event.getCode() == KeyCode.SPACE) {
                event.consume();
            }
        });

        comboBox.setSkin(comboBoxListViewSkin);
    }

    /**
     * Completely reset the backup Item list and active list. Also reset the filter.
     *
     * @param items
     *            active and backup items
     */
    public void reset(Collection<T> items) {
        // Setting the backing list updates the filtered view, which reapplies the predicate; the
        // predicate is then reset to show all.
        originalItems.setAll(items);
        filteredItems.setPredicate(e -> true);
    }

    // remove the accents/diacritics
    protected String normalize(String text) {
        // NFD splits accented letters into base letter plus mark, and the marks are removed, e.g.
        // "é" becomes "e".
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    // custom "contains" which can be overwritten for customization
    protected boolean matches(T obj, String searchTerm) {

        // A null item never matches, even for an empty search term.
        if (obj == null) {
            return false;
        }

        // an empty searchTerm matches everything
        if (searchTerm == null || searchTerm.trim().isEmpty()) {
            return true;
        }

        // transform and normalize the input
        String normalizedSearchTerm = normalize(searchTerm.toLowerCase());
        // Both sides are lowercased and stripped of marks, so "cafe" finds "Café".
        String normalizedText = normalize(obj.toString().toLowerCase());

        // does the string contain the searchterm?
        return normalizedText.contains(normalizedSearchTerm);
    }

    /*
     * UI HELPER
     */

    private boolean isEventFromEditor(MouseEvent event, TextField editor) {
        Object target = event.getTarget();
        if (target instanceof Node node) {
            // Walks up the parents because the click target may be a child node inside the editor.
            while (node != null) {
                if (node == editor) {
                    return true;
                }
                node = node.getParent();
            }
        }
        return false;
    }

    private void setEditorTextFromSelection(TextField editor) {
        T selected = comboBox.getSelectionModel().getSelectedItem();

        T selectedOrLast = selected != null ? selected : lastSelection;
        // Falls back to the last selection, so the editor shows the previous value after the
        // selection was cleared.
        editor.setText(selectedOrLast != null ? comboBox.getConverter().toString(selectedOrLast) : null);
    }

}
