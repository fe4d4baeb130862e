/*
 * Keeps a pair of measure editors ordered, with lo at least offset below hi, by turning each value
 * into a temporary bound on the other editor's validator and by clamping values. The lo-to-hi
 * direction raises hi's effective minimum to lo + offset, and the hi-to-lo direction lowers lo's
 * effective maximum to hi − offset. The plain variants also clamp the other value, while the
 * Temporary variants only move the bound. Rollback keeps the last pair whose validators both
 * reported NONE in each editor's properties under a caller-chosen key, and restores it once focus
 * has left both editors. Every value write goes through the validator's updateValue.
 */
package com.pelviria.roastingintelligence.ui.util.validators;

import com.pelviria.roastingintelligence.ui.components.MeasureEditor;
import com.pelviria.roastingintelligence.ui.util.Validators;
import com.pelviria.roastingintelligence.ui.util.Validators.Status;

import javafx.scene.control.TextFormatter;

import org.apache.commons.lang3.StringUtils;

public final class MeasureRangeBindingSupport {
    private MeasureRangeBindingSupport() {
    }

    /**
     * When hi has a value, lo is clamped down to hi − offset without setting a bound (hi 100,
     * offset 5, lo 98 gives lo 95); otherwise a lo value only sets hi's minimum bound, because hi
     * is null.
     */
    public static void initializeRangeBinding(
            final MeasureEditor loEditor,
            final MeasureEditor hiEditor,
            final MeasureEditorRangeValidator loValidator,
            final MeasureEditorRangeValidator hiValidator,
            final double offset) {
        final Number hiValue = hiEditor.getValue();
        if (hiValue != null) {
            clampLoAgainstHi(loEditor, hiEditor, loValidator, offset);
        } else if (loEditor.getValue() != null) {
            initializeHiFromLo(loEditor, hiEditor, hiValidator, offset);
        }
    }

    public static void synchronizeLoToHi(
            final MeasureEditor loEditor,
            final MeasureEditor hiEditor,
            final MeasureEditorRangeValidator hiValidator,
            final double offset) {
        if (loEditor.getValue() == null) {
            return;
        }
        final double low = getSafeValue(loEditor);
        hiValidator.setRangeBindingMin(low + offset);

        final Number hiValue = hiEditor.getValue();
        if (hiValue != null) {
            // Clamps to the effective minimum rather than to lo + offset, so a higher base minimum
            // wins: lo 20, offset 5, hi 22 gives 25, but with a base minimum of 30 hi becomes 30.
            hiValidator.updateValue(Math.max(hiValue.doubleValue(), hiValidator.getEffectiveMin().doubleValue()));
        }
    }

    /**
     * Applies a temporary lower bound on hi from the lo value, without clamping the hi value.
     *
     * @param loEditor Lo editor
     * @param hiValidator Hi validator to constrain
     * @param offset The offset between lo and hi
     */
    public static void synchronizeLoToHiTemporary(
            final MeasureEditor loEditor,
            final MeasureEditorRangeValidator hiValidator,
            final double offset) {
        final Number loValue = loEditor.getValue();
        if (loValue == null) {
            return;
        }

        hiValidator.setRangeBindingMin(loValue.doubleValue() + offset);
    }

    public static void synchronizeHiToLo(
            final MeasureEditor loEditor,
            final MeasureEditor hiEditor,
            final MeasureEditorRangeValidator loValidator,
            final double offset) {
        // Clamps lo to hi − offset itself, not to the validator's effective maximum: hi 50, offset
        // 5, lo 48 gives lo 45.
        final double high = getSafeValue(hiEditor);
        final double maxLow = high - offset;
        loValidator.setRangeBindingMax(maxLow);
        clampLoToMaximum(loEditor, loValidator, maxLow);
    }

    /**
     * Applies a temporary upper bound on lo from the hi value, without clamping the lo value.
     *
     * @param hiEditor Hi editor
     * @param loValidator Lo validator to constrain
     * @param offset The offset between lo and hi
     */
    public static void synchronizeHiToLoTemporary(
            final MeasureEditor hiEditor,
            final MeasureEditorRangeValidator loValidator,
            final double offset) {
        final Number hiValue = hiEditor.getValue();
        if (hiValue == null) {
            return;
        }

        loValidator.setRangeBindingMax(hiValue.doubleValue() - offset);
    }

    public static void synchronizeTextToValue(final MeasureEditor editor, final MeasureEditorRangeValidator validator) {
        final String text = editor.getInput().getText();
        // Blank text clears the value only for a nullable editor that still holds one; a
        // non-nullable editor keeps its value.
        if (StringUtils.isBlank(text)) {
            if (editor.isNullable() && editor.getValue() != null) {
                validator.updateValue(null);
            }
            return;
        }

        try {
            // A missing formatter or a non-numeric result throws here and is caught below, leaving
            // the value unchanged.
            final TextFormatter<Number> formatter = (TextFormatter<Number>) editor.getInput().getTextFormatter();
            final Number parsedValue = formatter.getValueConverter().fromString(text);
            if (parsedValue == null) {
                return;
            }
            final Number currentValue = editor.getValue();
            // Writes only on a real difference, so 5 and 5.0 cause no update; Double.compare does
            // treat 0.0 and -0.0 as different.
            if (currentValue == null || Double.compare(currentValue.doubleValue(), parsedValue.doubleValue()) != 0) {
                validator.updateValue(parsedValue);
            }
        } catch (Exception ignored) {
            // Unparsable text leaves the value unchanged
        }
    }

    public static void rollbackPairIfInvalidOnFocusExit(
            final MeasureEditor loEditor,
            final MeasureEditor hiEditor,
            final MeasureEditorRangeValidator loValidator,
            final MeasureEditorRangeValidator hiValidator,
            final double offset,
            final String rollbackSnapshotKey) {
        // Moving focus between the two inputs is not a focus exit, so nothing is checked until
        // neither input is focused.
        if (loEditor.getInput().isFocused() || hiEditor.getInput().isFocused()) {
            return;
        }

        // The highlight is bound to the status provider, so this reads the status of the current
        // text.
        final boolean loValid = loValidator.highlightProperty().get() == Status.NONE;
        final boolean hiValid = hiValidator.highlightProperty().get() == Status.NONE;
        if (loValid && hiValid) {
            // A valid pair becomes the new rollback target.
            loEditor.getProperties().put(rollbackSnapshotKey, loEditor.getValue());
            hiEditor.getProperties().put(rollbackSnapshotKey, hiEditor.getValue());
            return;
        }

        final Number loOldValue = getPersistedRollbackValue(loEditor, rollbackSnapshotKey);
        final Number hiOldValue = getPersistedRollbackValue(hiEditor, rollbackSnapshotKey);
        // A missing or non-numeric snapshot leaves that editor's value as it is.
        if (loOldValue != null) {
            loValidator.updateValue(loOldValue);
        }
        if (hiOldValue != null) {
            hiValidator.updateValue(hiOldValue);
        }
        // Bounds are re-derived from the restored values without clamping, so each validator's
        // limits match the pair now shown.
        synchronizeLoToHiTemporary(loEditor, hiValidator, offset);
        synchronizeHiToLoTemporary(hiEditor, loValidator, offset);
    }

    public static void persistPairAsRollbackTargetIfValid(
            final MeasureEditor loEditor,
            final MeasureEditor hiEditor,
            final MeasureEditorRangeValidator loValidator,
            final MeasureEditorRangeValidator hiValidator,
            final String rollbackSnapshotKey) {
        // Takes the same snapshot as a valid focus exit, but whatever the focus; a null value is
        // stored as null and later skipped on rollback.
        final boolean loValid = loValidator.highlightProperty().get() == Status.NONE;
        final boolean hiValid = hiValidator.highlightProperty().get() == Status.NONE;
        if (loValid && hiValid) {
            loEditor.getProperties().put(rollbackSnapshotKey, loEditor.getValue());
            hiEditor.getProperties().put(rollbackSnapshotKey, hiEditor.getValue());
        }
    }

    private static void initializeHiFromLo(
            final MeasureEditor loEditor,
            final MeasureEditor hiEditor,
            final MeasureEditorRangeValidator hiValidator,
            final double offset) {
        if (loEditor.getValue() == null) {
            return;
        }

        final double low = getSafeValue(loEditor);
        hiValidator.setRangeBindingMin(low + offset);

        final Number hiValue = hiEditor.getValue();
        if (hiValue != null) {
            hiValidator.updateValue(Math.max(hiValue.doubleValue(), hiValidator.getEffectiveMin().doubleValue()));
        }
    }

    /**
     * Anything but a Number, including a missing key or a stored null, yields null, meaning
     * nothing to restore.
     */
    private static Number getPersistedRollbackValue(final MeasureEditor editor, final String rollbackSnapshotKey) {
        final Object value = editor.getProperties().get(rollbackSnapshotKey);
        return value instanceof Number n ? n : null;
    }

    private static void clampLoAgainstHi(
            final MeasureEditor loEditor,
            final MeasureEditor hiEditor,
            final MeasureEditorRangeValidator loValidator,
            final double offset) {
        if (hiEditor.getValue() == null) {
            return;
        }

        final double high = getSafeValue(hiEditor);
        final double maxLow = high - offset;
        clampLoToMaximum(loEditor, loValidator, maxLow);
    }

    /**
     * Only lowers lo and never raises it, and leaves a null lo untouched: lo 40 with maxLow 45
     * stays 40.
     */
    private static void clampLoToMaximum(
            final MeasureEditor loEditor,
            final MeasureEditorRangeValidator loValidator,
            final double maxLow) {
        final Number lowValue = loEditor.getValue();
        if (lowValue != null) {
            loValidator.updateValue(Math.min(lowValue.doubleValue(), maxLow));
        }
    }

    private static double getSafeValue(final MeasureEditor editor) {
        return Validators.getSafeValue(editor).doubleValue();
    }
}
