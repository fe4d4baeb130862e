package com.pelviria.roastingintelligence.ui.util;

import java.text.Normalizer;
import java.util.Collection;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.EventHandler;
import javafx.event.WeakEventHandler;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.control.skin.ComboBoxListViewSkin;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.util.StringConverter;

/**
 * Applies the search and auto-completion functionality to a generic
 * {@link ComboBox}.
 * <p>
 * To use, initialize via {@link #ComboBoxSearch(ComboBox)} and populate the
 * underlying {@code ComboBox} as usual. Proper maintenance of the {@code ComboBox} items
 * while auto-complete is in place is achieved via {@link #reset(Collection)}.
 * Default behavior can be overridden or extended by way of overriding
 * {@link #normalize(String)} or {@link #matches(Object, String)}.
 */
@SuppressWarnings("WeakerAccess")
public class ComboBoxSearch<T> {

    /**
     * The filtered list is installed as the combo's items, so comboBox.getItems() is the visible,
     * filtered subset. The full set lives only in originalItems.
     */
    private final ComboBox<T> comboBox;
    private ObservableList<T> originalItems;
    private FilteredList<T> filteredItems;
    /**
     * Caret position captured on each key release, so it can be put back after the list is
     * refiltered and the popup redrawn.
     */
    private int currPos;

    /**
     * Set while the code itself changes the predicate or the selection. The selection listener
     * then ignores the resulting transient changes and does not publish them through selectedItem.
     */
    private boolean searching = false;
    /**
     * True only while a keystroke hides and re-shows the popup. It stops the showing listener from
     * treating that hide as a real close and restoring the old selection mid-typing.
     */
    private boolean redrawingPopup = false;
    private final ObjectProperty<T> selectedItem = new SimpleObjectProperty<>();

    public ObjectProperty<T> selectedItemProperty() {
        return selectedItem;
    }

    /**
     * The last non-null selection. Selection is cleared while the user types, so this is what gets
     * restored on focus loss, escape or an outside click.
     */
    private T lastSelection;

    private final EventHandler<MouseEvent> outsideClickHandler;
    /**
     * The scene holds only this weak wrapper. The strong reference in outsideClickHandler keeps it
     * alive exactly as long as this object, so a discarded ComboBoxSearch does not stay pinned by
     * the scene.
     */
    private final WeakEventHandler<MouseEvent> weakOutsideClickHandler;

    /**
     * Initializes and applies autocomplete functionality to the given
     * {@code ComboBox}.
     *
     * @param comboBox {@code ComboBox} on which to apply search and auto-complete
     *                 functionality
     */
    @SuppressWarnings("unchecked")
    public ComboBoxSearch(ComboBox<T> comboBox) {

        assert Platform.isFxApplicationThread();

        this.comboBox = comboBox;

        this.outsideClickHandler = this::restoreLastSelectionOnOutsideClick;
        this.weakOutsideClickHandler = new WeakEventHandler<>(outsideClickHandler);

        // Copies the current items into a private list, so later edits must go through reset().
        // Changing the combo's items directly would hit the unmodifiable FilteredList.
        originalItems = FXCollections.observableArrayList(comboBox.getItems());
        filteredItems = new FilteredList<>(originalItems);

        this.comboBox.setItems(filteredItems);
        this.comboBox.setEditable(true);
        this.comboBox.setConverter(new StringConverter<T>() {
            @Override
            public String toString(T object) {
                return object != null ? object.toString() : null;
            }

            @Override
            @SuppressWarnings("unchecked")
            public T fromString(String string) {
                // Typed text is never turned into a new item. Committing the editor keeps whatever
                // value is already selected, so only list entries can become the value.
                return comboBox.getValue();
            }
        });

        TextField editor = comboBox.getEditor();

        // Null selections are passed on to selectedItem but never overwrite lastSelection. This
        // keeps a fallback to restore after typing clears the selection.
        comboBox.getSelectionModel().selectedItemProperty().addListener((v, o, n) -> {
            if (!searching) {
                if (n != null) {
                    lastSelection = n;
                }
                selectedItem.set(n);
            }
        });

        // Show full list when editor is single-clicked but leave a click
        // on the dropdown button (which is outside the editor) alone, as it
        // will open the popup automatically with the full list.
        comboBox.getEditor().addEventFilter(MouseEvent.MOUSE_CLICKED, e -> {
            // Remove filter, set editor text and select all so any user
            // selection will replace the contents of the editor.
            filteredItems.setPredicate(x -> true);
            setEditorTextFromSelection(editor);
            editor.selectAll();
            comboBox.show();
        });

        // Show full list if the user clicks outside the editor but inside
        // the comboBox.
        comboBox.addEventFilter(MouseEvent.MOUSE_CLICKED, e -> {
            // Clicks in the editor are handled by the editor's own filter, so this one handles
            // only the rest of the combo box and does not repeat the work.
            if (isEventInside(e, editor)) {
                return;
            }

            // Remove filter, set editor text and select all so any user
            // selection will replace the contents of the editor.
            filteredItems.setPredicate(x -> true);
            setEditorTextFromSelection(editor);
            editor.selectAll();
            comboBox.show();
        });

        // Listen to focus changes to show full list on focus and restore the
        // last selection when focus is lost without a selection.
        comboBox.getEditor().focusedProperty().addListener((v, o, n) -> {
            // Remove filter to show the full list and update combo box value.
            searching = true;
            // The filter must be lifted before select(lastSelection) below, because selecting an
            // item that is filtered out of the list would have no effect.
            filteredItems.setPredicate(e -> true);

            if (n) {
                // Editor is focused; show dropdown, keep text and select all.
                T selected = comboBox.getSelectionModel().getSelectedItem();
                if (selected != null) {
                    lastSelection = selected;
                }
                // Clearing the selection on focus lets typing start a fresh search. lastSelection,
                // saved just above, keeps the value so it can be restored.
                comboBox.getSelectionModel().clearSelection();
                setEditorTextFromSelection(editor);
                editor.selectAll();
                comboBox.show();
            } else if (comboBox.getSelectionModel().getSelectedIndex() < 0 &&
                    originalItems.contains(lastSelection)) {
                // Focus is lost and no selection has been made; reset selection.
                comboBox.getSelectionModel().select(lastSelection);
            }
            searching = false;
        });

        comboBox.showingProperty().addListener((v, o, n) -> {
            // Closing the popup without picking anything puts the previous selection back. A close
            // triggered by a redraw during typing is excluded.
            if (!n && !redrawingPopup) {
                restoreLastSelection();
            }
        });

        if (comboBox.getScene() != null) {
            comboBox.getScene().addEventFilter(MouseEvent.MOUSE_PRESSED, weakOutsideClickHandler);
        }

        // Moves the scene-wide press filter along when the combo box changes scene, so outside
        // clicks are watched only in the scene that holds it.
        comboBox.sceneProperty().addListener((v, o, n) -> {
            if (o != null) {
                o.removeEventFilter(MouseEvent.MOUSE_PRESSED, weakOutsideClickHandler);
            }
            if (n != null) {
                n.addEventFilter(MouseEvent.MOUSE_PRESSED, weakOutsideClickHandler);
            }
        });

        // Listen to user input into the editor. The enter key re-applies the
        // current value, the escape key restores the list and last selection,
        // and any other text input filters the list.
        comboBox.getEditor().addEventFilter(KeyEvent.KEY_RELEASED, e -> {
            // Store caret position so it can be restored after filtering.
            currPos = editor.getCaretPosition();

            // KEY_RELEASED is used so the editor text already includes the key just typed when it
            // is read below.
            if (e.getCode() == KeyCode.ENTER) {
                // Re-apply the current value.
                comboBox.setValue(comboBox.getValue());

            } else if (e.getCode() == KeyCode.ESCAPE) {
                // Restore combo box list and last selection.
                filteredItems.setPredicate(x -> true);
                if (originalItems.contains(lastSelection)) {
                    comboBox.getSelectionModel().select(lastSelection);
                }

            } else if (e.getCode() == KeyCode.DOWN) {
                // Open popup list to allow user selection.
                if (!comboBox.getItems().isEmpty()) {
                    comboBox.show();
                }

            } else if (e.getCode() == KeyCode.BEGIN) {
                // Move caret to start of editor.
                editor.positionCaret(0);

            } else if (e.getCode() == KeyCode.END) {
                // Move caret to end of editor.
                editor.positionCaret(editor.getText().length());

            } else if (!(e.getCode().isNavigationKey() ||
                    e.getCode().isArrowKey() ||
                    e.getCode().isFunctionKey() ||
                    e.getCode().isMediaKey())) {

                // Any key press except those filtered out above will enter
                // into this block.
                redrawingPopup = true;
                // The finally block makes sure redrawingPopup is reset even if filtering or
                // matches() throws. Otherwise every later popup close would skip restoring the
                // selection.
                try {
                    // Redraw popup with filtered items.
                    comboBox.hide();

                    // The text is captured once, and the predicates close over this value. The
                    // lambdas must refer to p and not re-read the editor.
                    String p = editor.getText();
                    // Text was deleted or the editor is empty: refilter the
                    // list and clear any selected text.
                    if (e.getCode() == KeyCode.BACK_SPACE ||
                            e.getCode() == KeyCode.DELETE ||
                            p == null ||
                            p.trim().isEmpty()) {
                        searching = true;
                        // On deletion or empty text this widens the filter again. With blank text
                        // matches() accepts every non-null item.
                        filteredItems.setPredicate(t -> matches(t, p));
                        searching = false;

                        // Clear any active selection in the editor.
                        if (editor.getSelection() != null) {
                            editor.replaceSelection("");
                        }
                    }

                    if (p != null && !p.trim().isEmpty()) {
                        // Text in editor is not empty, filter combo box list.
                        searching = true;
                        filteredItems.setPredicate(t -> matches(t, p));
                        searching = false;
                    }

                    // Restore editor caret to original position.
                    editor.selectPositionCaret(currPos);

                    // Redraw the popup
                    if (!comboBox.getItems().isEmpty()) {
                        comboBox.show();
                    }

                } finally {
                    redrawingPopup = false;
                }
            }
        });

        // Consume space keys in the popup content.
        ComboBoxListViewSkin<T> comboBoxListViewSkin = new ComboBoxListViewSkin<>(
                comboBox);
        // Space is swallowed inside the popup, so typing a space in a search term does not select
        // or commit the highlighted list item.
        comboBoxListViewSkin.getPopupContent().addEventFilter(KeyEvent.ANY, event -> {
            if (event.getCode() == KeyCode.SPACE) {
                event.consume();
            }
        });
        // The skin is created here and not taken from the control, so its popup content can be
        // filtered before it is installed.
        comboBox.setSkin(comboBoxListViewSkin);
    }

    /**
     * Resets the underlying list of objects and clears the filter.
     * <p>
     * To be called when the entirety of the {@link ComboBox} is changed by
     * user action (such as a refresh).
     *
     * @param items New items to be set as the list of searchable items.
     */
    public void reset(Collection<T> items) {
        // Replaces the contents in place, so the existing FilteredList and the combo box binding
        // stay valid.
        originalItems.setAll(items);
        filteredItems.setPredicate(e -> true);
    }

    /**
     * Strips diacritics from the given string.
     *
     * @param text String to be normalized.
     * @return Normalized form of {@code text}.
     */
    protected String normalize(String text) {
        // NFD splits accented letters into a base letter plus combining marks, which \p{M} then
        // removes. For example, "é" becomes "e".
        return Normalizer.normalize(text, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "");
    }

    /**
     * Assesses whether, when invoked by the default filter on user text,
     * {@code obj} matches {@code searchTerm}. By default, uses
     * {@link #normalize(String)} of {@code obj}'s lowercased {@code toString()}
     * value and the lowercased {@code searchTerm}.
     * <p>
     * Override to implement custom matching of object and search term.
     *
     * @param obj        Object to be assessed against {@code searchTerm}.
     * @param searchTerm Search term to use.
     * @return {@code true} if {@code obj} matches {@code searchTerm}; otherwise,
     * {@code false}.
     */
    protected boolean matches(T obj, String searchTerm) {
        if (obj == null) {
            return false;
        }

        // A blank term matches every non-null item. This is how the typing handler shows the full
        // list when the editor is cleared.
        if (searchTerm == null || searchTerm.trim().isEmpty()) {
            return true;
        }

        String normalizedSearchTerm = normalize(searchTerm.toLowerCase());
        String normalizedText = normalize(obj.toString().toLowerCase());
        return normalizedText.contains(normalizedSearchTerm);
    }

    /**
     * Walks up the parent chain from the event target. A click on any descendant of container
     * counts as inside.
     */
    private boolean isEventInside(MouseEvent event, Node container) {
        Object target = event.getTarget();
        if (target instanceof Node) {
            Node node = (Node) target;

            while (node != null) {
                if (node == container) {
                    return true;
                }

                node = node.getParent();
            }
        }

        return false;
    }

    /**
     * Runs as a scene filter on every mouse press in the scene, so the cheap focus and showing
     * checks come before the parent walk.
     */
    private void restoreLastSelectionOnOutsideClick(MouseEvent e) {
        // Restore old combo value if the editor is focused, the popup is not
        // showing and the mouse click was outside the combo box.
        if (!comboBox.getEditor().isFocused()) {
            return;
        }

        if (comboBox.isShowing()) {
            return;
        }

        if (isEventInside(e, comboBox)) {
            return;
        }

        restoreLastSelection();
    }

    private void restoreLastSelection() {
        // Only restore last selection if there's not a current selection.
        if (comboBox.getSelectionModel().getSelectedIndex() < 0 &&
                lastSelection != null &&
                originalItems.contains(lastSelection)) {
            searching = true;
            filteredItems.setPredicate(e -> true);
            comboBox.getSelectionModel().select(lastSelection);
            searching = false;
        }
    }

    // If the editor text is clicked, we need to either display the current
    // selection or the last selection, if it was previously selected and then
    // cleared (which happens when the text in the editor is being changed).
    private void setEditorTextFromSelection(TextField editor) {
        T selected = comboBox.getSelectionModel().getSelectedItem();
        T selectedOrLast = selected != null ? selected : lastSelection;
        // Null clears the editor when there has never been a selection.
        editor.setText(selectedOrLast != null ? comboBox.getConverter().toString(selectedOrLast) : null);
    }
}
