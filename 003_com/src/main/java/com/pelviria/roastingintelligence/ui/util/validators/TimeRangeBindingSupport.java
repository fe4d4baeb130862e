/*
 * Keeps a LO/HI pair of TimeEditors so that HI is at least LO plus an offset. Each editor's value
 * is pushed into the other editor's TimeEditorRangeValidator as a binding bound. The plain sync
 * methods also clamp the other editor's value, while the temporary variants only move bounds and
 * leave invalid values highlighted. For rollback, a valid pair is saved under a property key that
 * the caller supplies. When focus has left both inputs and either value is invalid, the saved
 * values are restored and the bounds are derived again.
 */
package com.pelviria.roastingintelligence.ui.util.validators;

import com.pelviria.roastingintelligence.ui.components.TimeEditor;
import com.pelviria.roastingintelligence.ui.util.Validators;

import javafx.scene.control.TextFormatter;

/**
 * Shared helper logic for temporary LO/HI TimeEditor range bindings.
 */
public final class TimeRangeBindingSupport {

    private TimeRangeBindingSupport() {
    }

    /**
     * If HI has a value, LO is clamped to HI minus offset; otherwise, if only LO has a value, HI's
     * minimum is derived from LO. With neither value set, nothing changes.
     */
    public static void initializeRangeBinding(TimeEditor loEditor, TimeEditor hiEditor,
                                              TimeEditorRangeValidator loValidator, TimeEditorRangeValidator hiValidator,
                                              long offset) {
        Number hiValue = hiEditor.getValue();
        if (hiValue != null) {
            clampLoAgainstHi(loEditor, hiEditor, loValidator, offset);
        } else if (loEditor.getValue() != null) {
            initializeHiFromLo(loEditor, hiEditor, hiValidator, offset);
        }
    }

    public static void synchronizeLoToHi(TimeEditor loEditor, TimeEditor hiEditor, TimeEditorRangeValidator hiValidator,
                                         long offset) {
        if (loEditor.getValue() == null) {
            return;
        }
        long low = getSafeValue(loEditor);
        // Example: LO 120 with offset 30 makes HI's minimum at least 150, and a HI value of 100 is
        // raised to 150.
        hiValidator.setRangeBindingMin(low + offset);
        Number hiValue = hiEditor.getValue();
        if (hiValue != null) {
            // effectiveMin is used instead of low + offset so that HI's base minimum is also
            // respected when it is larger.
            hiValidator.updateValue(Math.max(hiValue.longValue(), hiValidator.getEffectiveMin().longValue()));
        }
    }

    /**
     * Moves only HI's lower bound and never changes HI's value, so an out-of-range HI stays
     * visible as an error.
     */
    public static void synchronizeLoToHiTemporary(TimeEditor loEditor, TimeEditorRangeValidator hiValidator, long offset) {
        Number loValue = loEditor.getValue();
        if (loValue == null) {
            return;
        }
        hiValidator.setRangeBindingMin(loValue.longValue() + offset);
    }

    public static void synchronizeHiToLo(TimeEditor loEditor, TimeEditor hiEditor, TimeEditorRangeValidator loValidator,
                                         long offset) {
        long high = getSafeValue(hiEditor);
        // Example: HI 600 with offset 60 sets LO's maximum to 540, and a LO of 580 is lowered to
        // 540.
        long maxLow = high - offset;
        loValidator.setRangeBindingMax(maxLow);
        clampLoToMaximum(loEditor, loValidator, maxLow);
    }

    public static void synchronizeHiToLoTemporary(TimeEditor hiEditor, TimeEditorRangeValidator loValidator, long offset) {
        Number hiValue = hiEditor.getValue();
        if (hiValue == null) {
            return;
        }
        loValidator.setRangeBindingMax(hiValue.longValue() - offset);
    }

    /**
     * Copies the parsed text into the value when they differ. Null text, a null parse or a parse
     * exception leaves the value unchanged. The write goes through the validator's updateValue, so
     * its value listener ignores it.
     */
    public static void synchronizeTextToValue(TimeEditor editor, TimeEditorRangeValidator validator) {
        String text = editor.getInput().getText();
        if (text == null) {
            return;
        }
        try {
            @SuppressWarnings("unchecked")
            TextFormatter<Long> formatter = (TextFormatter<Long>) editor.getInput().getTextFormatter();
            Long parsedValue = formatter.getValueConverter().fromString(text);
            if (parsedValue == null) {
                return;
            }
            Number currentValue = editor.getValue();
            if ((currentValue == null) || (currentValue.longValue() != parsedValue.longValue())) {
                validator.updateValue(parsedValue);
            }
        } catch (Exception ignored) {
        }
    }

    public static void rollbackPairIfInvalidOnFocusExit(TimeEditor loEditor, TimeEditor hiEditor,
                                                        TimeEditorRangeValidator loValidator, TimeEditorRangeValidator hiValidator,
                                                        long offset, String rollbackSnapshotKey) {
        // Nothing happens while either input still has focus, so moving focus between LO and HI
        // does not trigger a rollback.
        if (loEditor.getInput().isFocused() || hiEditor.getInput().isFocused()) {
            return;
        }

        boolean loValid = loValidator.highlightProperty().get() == Validators.Status.NONE;
        boolean hiValid = hiValidator.highlightProperty().get() == Validators.Status.NONE;
        // A pair where both are valid becomes the new rollback target.
        if (loValid && hiValid) {
            loEditor.getProperties().put(rollbackSnapshotKey, loEditor.getValue());
            hiEditor.getProperties().put(rollbackSnapshotKey, hiEditor.getValue());
            return;
        }

        // These are null if no snapshot was saved or the stored value is not a Number; in that
        // case the editor keeps its current value.
        Long loOldValue = getPersistedRollbackValue(loEditor, rollbackSnapshotKey);
        Long hiOldValue = getPersistedRollbackValue(hiEditor, rollbackSnapshotKey);
        if (loOldValue != null) {
            loValidator.updateValue(loOldValue);
        }
        if (hiOldValue != null) {
            hiValidator.updateValue(hiOldValue);
        }
        // The bounds are derived again from the restored values in temporary form, so no further
        // clamping happens.
        synchronizeLoToHiTemporary(loEditor, hiValidator, offset);
        synchronizeHiToLoTemporary(hiEditor, loValidator, offset);
    }

    /**
     * Saves the same snapshot as the rollback check, but without any focus check.
     */
    public static void persistPairAsRollbackTargetIfValid(TimeEditor loEditor, TimeEditor hiEditor,
                                                          TimeEditorRangeValidator loValidator, TimeEditorRangeValidator hiValidator,
                                                          String rollbackSnapshotKey) {
        boolean loValid = loValidator.highlightProperty().get() == Validators.Status.NONE;
        boolean hiValid = hiValidator.highlightProperty().get() == Validators.Status.NONE;
        if (loValid && hiValid) {
            loEditor.getProperties().put(rollbackSnapshotKey, loEditor.getValue());
            hiEditor.getProperties().put(rollbackSnapshotKey, hiEditor.getValue());
        }
    }

    private static void initializeHiFromLo(TimeEditor loEditor, TimeEditor hiEditor, TimeEditorRangeValidator hiValidator,
                                           long offset) {
        if (loEditor.getValue() == null) {
            return;
        }
        long low = getSafeValue(loEditor);
        hiValidator.setRangeBindingMin(low + offset);
        Number hiValue = hiEditor.getValue();
        // HI can only be raised here, never lowered.
        if (hiValue != null) {
            hiValidator.updateValue(Math.max(hiValue.longValue(), hiValidator.getEffectiveMin().longValue()));
        }
    }

    private static Long getPersistedRollbackValue(TimeEditor editor, String rollbackSnapshotKey) {
        Object value = editor.getProperties().get(rollbackSnapshotKey);
        // Any Number type is accepted and converted to long.
        return (value instanceof Number) ? ((Number) value).longValue() : null;
    }

    private static void clampLoAgainstHi(TimeEditor loEditor, TimeEditor hiEditor, TimeEditorRangeValidator loValidator,
                                         long offset) {
        if (hiEditor.getValue() == null) {
            return;
        }
        long high = getSafeValue(hiEditor);
        long maxLow = high - offset;
        clampLoToMaximum(loEditor, loValidator, maxLow);
    }

    private static void clampLoToMaximum(TimeEditor loEditor, TimeEditorRangeValidator loValidator, long maxLow) {
        Number lowValue = loEditor.getValue();
        if (lowValue != null) {
            // Math.min can only lower LO; a LO already below maxLow is written back unchanged.
            loValidator.updateValue(Math.min(lowValue.longValue(), maxLow));
        }
    }

    private static long getSafeValue(TimeEditor editor) {
        return Validators.getSafeValue(editor).longValue();
    }

}
