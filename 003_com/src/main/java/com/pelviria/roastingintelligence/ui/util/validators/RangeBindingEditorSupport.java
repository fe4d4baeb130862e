/*
 * Stores the shared state of a LO/HI editor pair in each node's properties map, and removes it
 * again. The pair can be two MeasureEditors or two TimeEditors. The stored state is a link to the
 * counterpart, the flag that allows temporarily invalid values, and a snapshot of the starting
 * value. When that flag is true, each editor's restoreOldValueOnError and
 * restoreOldValueOnFocusLost settings are saved and forced to FALSE. Removal first detaches the
 * focus listener kept under RANGE_FOCUS_CHANGE_LISTENER, then puts the saved settings back, then
 * clears every pair key.
 */
package com.pelviria.roastingintelligence.ui.util.validators;

import com.pelviria.roastingintelligence.ui.components.MeasureEditor;
import com.pelviria.roastingintelligence.ui.components.TimeEditor;

import javafx.beans.value.ChangeListener;
import javafx.scene.Node;
import javafx.scene.control.TextInputControl;

/**
 * Internal utility for temporary range-binding editor state.
 */
public final class RangeBindingEditorSupport {

    /**
     * Property keys that other classes read and write on both editors of a pair; they are public
     * so those classes use the same strings.
     */
    public static final String COUNTERPART_EDITOR = "counterpartEditor";
    public static final String OLD_EDITOR_VALUE = "oldEditorValue";
    public static final String LAST_FOCUS_GAINED_EDITOR = "lastFocusGainedEditor";
    public static final String LAST_FOCUS_LOST_EDITOR = "lastFocusLostEditor";
    public static final String RANGE_TEMPORARY_INVALID_VALUES = "rangeTemporaryInvalidValues";
    public static final String RANGE_FOCUS_CHANGE_LISTENER = "rangeFocusChangeListener";

    private static final String SAVED_RESTORE_ON_ERROR = "savedRestoreOldValueOnError";
    private static final String SAVED_RESTORE_ON_FOCUS_LOST = "savedRestoreOldValueOnFocusLost";
    /**
     * Sentinel that tells "key was absent" apart from "key held null", so restoring can remove a
     * key instead of putting a value back.
     */
    private static final Object MISSING_PROPERTY = new Object();

    /**
     * Sets the same keys on both editors so either one can find its counterpart. The value
     * snapshot is null for a node that is neither a MeasureEditor nor a TimeEditor.
     */
    public static void initializeRangeBindingEditorProperties(Node loEditor, Node hiEditor,
                                                              boolean allowTemporaryInvalidValues) {
        loEditor.getProperties().put(COUNTERPART_EDITOR, hiEditor);
        hiEditor.getProperties().put(COUNTERPART_EDITOR, loEditor);
        loEditor.getProperties().put(RANGE_TEMPORARY_INVALID_VALUES, allowTemporaryInvalidValues);
        hiEditor.getProperties().put(RANGE_TEMPORARY_INVALID_VALUES, allowTemporaryInvalidValues);
        loEditor.getProperties().put(OLD_EDITOR_VALUE, getEditorValue(loEditor));
        hiEditor.getProperties().put(OLD_EDITOR_VALUE, getEditorValue(hiEditor));

        // The per-editor restore settings are overwritten only in this branch, so the editors' own
        // reverting stays active when temporary invalid values are not allowed.
        if (allowTemporaryInvalidValues) {
            saveAndDisablePerEditorRestore(loEditor);
            saveAndDisablePerEditorRestore(hiEditor);
        }
    }

    public static void removeRangeBindingEditorProperties(Node loEditor, Node hiEditor) {
        // The listener is removed before the keys are cleared, while both editors' inputs can
        // still be reached from the arguments.
        removeRangeFocusListener(loEditor, hiEditor);
        restorePerEditorRestorePolicy(loEditor);
        restorePerEditorRestorePolicy(hiEditor);

        loEditor.getProperties().remove(COUNTERPART_EDITOR);
        hiEditor.getProperties().remove(COUNTERPART_EDITOR);
        loEditor.getProperties().remove(RANGE_TEMPORARY_INVALID_VALUES);
        hiEditor.getProperties().remove(RANGE_TEMPORARY_INVALID_VALUES);
        loEditor.getProperties().remove(OLD_EDITOR_VALUE);
        hiEditor.getProperties().remove(OLD_EDITOR_VALUE);
        loEditor.getProperties().remove(LAST_FOCUS_GAINED_EDITOR);
        hiEditor.getProperties().remove(LAST_FOCUS_GAINED_EDITOR);
        loEditor.getProperties().remove(LAST_FOCUS_LOST_EDITOR);
        hiEditor.getProperties().remove(LAST_FOCUS_LOST_EDITOR);
    }

    /**
     * Call this once per initialization; a second call before restoring would save the forced
     * FALSE as though it were the original setting.
     */
    private static void saveAndDisablePerEditorRestore(Node editor) {
        Object restoreOnError = editor.getProperties().getOrDefault(
                "restoreOldValueOnError", MISSING_PROPERTY);
        Object restoreOnFocusLost = editor.getProperties().getOrDefault(
                "restoreOldValueOnFocusLost", MISSING_PROPERTY);

        editor.getProperties().put(SAVED_RESTORE_ON_ERROR, restoreOnError);
        editor.getProperties().put(SAVED_RESTORE_ON_FOCUS_LOST, restoreOnFocusLost);
        editor.getProperties().put("restoreOldValueOnError", Boolean.FALSE);
        editor.getProperties().put("restoreOldValueOnFocusLost", Boolean.FALSE);
    }

    /**
     * Removing the saved key returns its value, so the backup is read and cleared in one step.
     */
    private static void restorePerEditorRestorePolicy(Node editor) {
        restoreOrRemoveProperty(editor, "restoreOldValueOnError",
                editor.getProperties().remove(SAVED_RESTORE_ON_ERROR));
        restoreOrRemoveProperty(editor, "restoreOldValueOnFocusLost",
                editor.getProperties().remove(SAVED_RESTORE_ON_FOCUS_LOST));
    }

    private static void restoreOrRemoveProperty(Node editor, String key, Object savedValue) {
        // Example: if the editor had no restoreOldValueOnError key before binding, the sentinel
        // was saved, so the key is removed here rather than left as FALSE.
        if (savedValue == MISSING_PROPERTY) {
            editor.getProperties().remove(key);
        } else {
            editor.getProperties().put(key, savedValue);
        }
    }

    @SuppressWarnings("unchecked")
    private static void removeRangeFocusListener(Node loEditor, Node hiEditor) {
        // The listener is read only from the LO editor; the HI editor's entry is cleared whether
        // or not one exists.
        ChangeListener<Boolean> focusListener =
                (ChangeListener<Boolean>) loEditor.getProperties().remove(RANGE_FOCUS_CHANGE_LISTENER);
        hiEditor.getProperties().remove(RANGE_FOCUS_CHANGE_LISTENER);
        // With no stored listener there is nothing attached to detach.
        if (focusListener == null) {
            return;
        }

        TextInputControl loInput = getEditorInput(loEditor);
        TextInputControl hiInput = getEditorInput(hiEditor);
        // Null means the node was neither editor type, so there is no input to detach from.
        if (loInput != null) {
            loInput.focusedProperty().removeListener(focusListener);
        }
        if (hiInput != null) {
            hiInput.focusedProperty().removeListener(focusListener);
        }
    }

    /**
     * Returns the text field inside a MeasureEditor or TimeEditor, or null for any other node.
     */
    private static TextInputControl getEditorInput(Node editor) {
        if (editor instanceof MeasureEditor) {
            return ((MeasureEditor) editor).getInput();
        } else if (editor instanceof TimeEditor) {
            return ((TimeEditor) editor).getInput();
        }
        return null;
    }

    /**
     * Returns the editor's current numeric value, or null for unsupported node types.
     */
    private static Number getEditorValue(Node editor) {
        if (editor instanceof MeasureEditor) {
            return ((MeasureEditor) editor).getValue();
        } else if (editor instanceof TimeEditor) {
            return ((TimeEditor) editor).getValue();
        }
        return null;
    }

    /**
     * Only static helpers; not instantiable.
     */
    private RangeBindingEditorSupport() {
    }
}
