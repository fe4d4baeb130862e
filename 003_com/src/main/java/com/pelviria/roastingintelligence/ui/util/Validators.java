package com.pelviria.roastingintelligence.ui.util;

import com.pelviria.roastingintelligence.ui.components.MeasureEditor;
import com.pelviria.roastingintelligence.ui.components.TimeEditor;
import com.pelviria.roastingintelligence.ui.util.validators.MeasureEditorRangeValidator;
import com.pelviria.roastingintelligence.ui.util.validators.MeasureRangeBindingSupport;
import com.pelviria.roastingintelligence.ui.util.validators.RangeBindingEditorSupport;
import com.pelviria.roastingintelligence.ui.util.validators.StringEditorValidator;
import com.pelviria.roastingintelligence.ui.util.validators.TimeEditorRangeValidator;
import com.pelviria.roastingintelligence.ui.util.validators.TimeRangeBindingSupport;

import java.time.Duration;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.Node;
import javafx.scene.control.TextInputControl;

import org.apache.commons.lang3.Validate;

/**
 * Utility methods to validate edit fields.
 */
public final class Validators {

    /**
     * Status of an editor's content check.
     */
    public enum Status {
        /**
         * Valid input for which no user feedback is needed.
         */
        NONE,

        /**
         * Invalid input that must be corrected by the user (e.g., incurs an exception or changes the model in some bad
         * way).
         */
        ERROR,

        /**
         * Valid input which the user may or may not want to correct (e.g., skews results but will not disable the
         * rest of the application's behavior).
         */
        WARNING
    }


    /**
     * Editor value validator.
     */
    public interface Validator {
        /**
         * Sets the function that produces the validator's "highlight" status from the editor's current state.
         *
         * @param statusProvider The given status provider function.
         * @param extraTriggers  Any given extra observable {@link ChangeListener change triggers}, besides the editor's
         *                       value.
         */
        void setStatusProvider(Function<TextInputControl, Status> statusProvider, Observable... extraTriggers);

        /**
         * Sets the function that produces the error message from the editor's current state.
         *
         * @param errorMessageProvider The given error message provider function.
         */
        void setErrorMessageProvider(Supplier<String> errorMessageProvider);

        /**
         * Sets the function that produces the warning message from the editor's current state.
         *
         * @param warningMessageProvider The given warning message provider function
         */
        void setWarningMessageProvider(Supplier<String> warningMessageProvider);

        /**
         * Adds this validator to the specified editor.
         */
        void install();

        /**
         * Removes this validator from the previously added editor.
         */
        void uninstall();

        /**
         * Highlighting property.
         *
         * @return The highlighting property value.
         */
        ObjectProperty<Status> highlightProperty();

        /**
         * Returns the current highlight type.
         *
         * @return The current status.
         */
        default Status getHighlight() {
            return highlightProperty().get();
        }

        /**
         * Sets a new highlight type.
         *
         * @param status The new {@link Status} value.
         */
        default void setHighlight(Status status) {
            highlightProperty().set(status);
        }
    }


    /**
     * This key is public so callers can set it in an editor's properties. Nothing in this class
     * reads it.
     */
    public static final String RESTORE_OLD_VALUE_ON_ERROR = "restoreOldValueOnError";

    public static final String RESTORE_OLD_VALUE_ON_FOCUS_LOST = "restoreOldValueOnFocusLost";

    /**
     * The floor that every measure validator's min must respect. setValidator rejects anything
     * lower rather than clamping it.
     */
    public static final double ABSOLUTE_MIN_VALUE = -9_999_999.999;

    /**
     * The ceiling that every measure validator's max must respect. setValidator rejects anything
     * higher rather than clamping it.
     */
    public static final double ABSOLUTE_MAX_VALUE = 9_999_999.999;

    /**
     * Two hours in milliseconds, negated: -7,200,000. Time editors hold millisecond longs.
     */
    public static final long ABSOLUTE_MIN_TIME = -Duration.ofHours(2).toMillis();

    /**
     * 7,200,000 ms, the widest span any time validator may accept.
     */
    public static final long ABSOLUTE_MAX_TIME = Duration.ofHours(2).toMillis();

    public static final double MAX_AIR = 10_000.0;

    public static final double MAX_GAS = 10_000.0;

    public static final double MAX_OFFSET = 10_000.0;

    public static final double MAX_PAGE_SIZE = 10_000.0;

    public static final double MAX_ROR = 1000.0;

    public static final double MAX_TEMPERATURE = 10_000.0;

    public static final double MAX_TEMPERATURE_DROP = 1000.0;

    public static final int MAX_SOUND_REPETITION = 100;

    public static final int MAX_GAS_CURVE_AS_COMMENTS_THRESHOLD = 1000;

    private static final String NULL_EDITOR_MESSAGE = "Null 'editor' parameter";

    /**
     * Property keys under which bindRanges stores its listeners on each editor. unbindRanges looks
     * them up by the same keys, so both must use these constants.
     */
    private static final String LO_VALUE_CHANGE_LISTENER = "loValueChangeListener";

    private static final String HI_VALUE_CHANGE_LISTENER = "hiValueChangeListener";

    private static final String LO_TEXT_CHANGE_LISTENER = "loTextChangeListener";

    private static final String HI_TEXT_CHANGE_LISTENER = "hiTextChangeListener";

    public static final String VALIDATOR_POPOVER_WINDOW_ID = "VALIDATOR_POPOVER_WINDOW_ID";


    /**
     * Adds a {@link Validator} to a {@link MeasureEditor}. If there was a prior validator, it is removed.
     *
     * @param editor The given editor, generally a <em>NumberField</em>.
     * @return The new validator, not <code>null</code>.
     */
    public static Validator setValidator(MeasureEditor editor) {
        return setValidator(editor, ABSOLUTE_MIN_VALUE, ABSOLUTE_MAX_VALUE);
    }

    /**
     * Adds a {@link Validator} to a {@link MeasureEditor}, setting a minimum value of 0 (zero). If there was a prior
     * validator, it is removed.
     *
     * @param editor The given editor, generally a <em>NumberField</em>.
     * @param max    The maximum value, or <code>null</code>.
     * @return The new validator, not <code>null</code>.
     */
    public static Validator setValidator(MeasureEditor editor, Number max) {
        // min is fixed at 0.0, so max must be non-negative. A null max becomes ABSOLUTE_MAX_VALUE.
        return setValidator(editor, 0.0, max);
    }

    /**
     * Adds a {@link Validator} to a {@link MeasureEditor}, setting a minimum and maximum values. If there was a prior
     * validator, it is removed.
     *
     * @param editor The given editor, generally a <em>NumberField</em>.
     * @param min    The minimum value, or the {@code ABSOLUTE_MIN_VALUE} limit if <code>null</code>.
     * @param max    The maximum value, or the {@code ABSOLUTE_MAX_VALUE} limit if <code>null</code>.
     * @return The new validator, not <code>null</code>.
     */
    public static Validator setValidator(MeasureEditor editor, Number min, Number max) {
        // A null bound falls back to the absolute limit, so passing null for both gives the same
        // result as the one-argument overload.
        if (min == null) {
            min = Double.valueOf(ABSOLUTE_MIN_VALUE);
        }
        if (max == null) {
            max = Double.valueOf(ABSOLUTE_MAX_VALUE);
        }
        // Explicit bounds outside the absolute limits are rejected with IllegalArgumentException
        // instead of being clamped.
        Validate.isTrue(min.doubleValue() >= ABSOLUTE_MIN_VALUE,
                "'min' (%f) not greater than or equal to %f", min, ABSOLUTE_MIN_VALUE);
        Validate.isTrue(max.doubleValue() <= ABSOLUTE_MAX_VALUE,
                "'max' (%f) not less than or equal to %f", max, ABSOLUTE_MAX_VALUE);
        // min == max is allowed and accepts a single value. With the overload that fixes min at 0,
        // a negative max fails here.
        Validate.isTrue(max.doubleValue() >= min.doubleValue(),
                "'max' (%f) not greater than or equal to 'min' (%f)", max, min);

        // Has some previous validator on the same 'editor'?
        MeasureEditorRangeValidator validator = (MeasureEditorRangeValidator)getValidator(editor);
        // The old validator is uninstalled before the new one is installed, so the editor never
        // carries two sets of listeners.
        if (validator != null) {
            removeValidator(editor);
        }

        // The new validator is installed first and then stored under its class key. getValidator,
        // removeValidator and bindRanges all look it up by that same key.
        validator = new MeasureEditorRangeValidator(editor, min, max);

        // Add the new validator
        validator.install();
        // The class object is the key, so each editor holds at most one measure validator. A later
        // call replaces this entry.
        editor.getProperties().put(MeasureEditorRangeValidator.class, validator);

        return validator;
    }

    /**
     * Removes any previous {@link Validator} on a {@link MeasureEditor}.
     *
     * @param editor The given editor, generally a <em>NumberField</em>.
     * @return The previous validator, or <code>null</code> if there was none.
     */
    public static Validator removeValidator(MeasureEditor editor) {
        Validator validator = getValidator(editor);
        if (validator != null) {
            validator.uninstall();
            // The entry is removed only after uninstall, so a failed uninstall leaves the
            // validator still findable.
            editor.getProperties().remove(MeasureEditorRangeValidator.class);
        }

        return validator;
    }

    /**
     * Returns the {@link Validator} associated with a {@link MeasureEditor}.
     *
     * @param editor The given editor, generally a <em>NumberField</em>.
     * @return The editor's validator, or <code>null</code> if there is no active validator.
     */
    public static Validator getValidator(MeasureEditor editor) {
        // A null editor fails here with a NullPointerException. This check also guards
        // isValidValue, getSafeValue and removeValidator, since they call this method.
        Objects.requireNonNull(editor, NULL_EDITOR_MESSAGE);

        // This returns null when setValidator was never called or the validator has since been
        // removed.
        return (Validator)editor.getProperties().get(MeasureEditorRangeValidator.class);
    }

    /**
     * Returns an indication of whether a {@link MeasureEditor} holds a valid value, whether a {@link Validator} is
     * installed or not.
     *
     * @param editor The given editor, generally a <em>NumberField</em>.
     * @return A value indicating if the {@code editor} holds a value within the configured {@link Validator} range
     * bounds.
     */
    public static boolean isValidValue(MeasureEditor editor) {
        MeasureEditorRangeValidator validator = (MeasureEditorRangeValidator)getValidator(editor);
        if (validator != null) {
            // Only NONE counts as valid. A WARNING highlight makes this return false just like
            // ERROR, so callers cannot use this to accept "valid but questionable" input.
            return validator.highlightProperty().get() == Status.NONE;
        }
        else {
            // With no validator installed there is no range to break, so any content is accepted.
            // This also holds when the validator was removed by removeValidator.
            return true;
        }
    }

    /**
     * Returns a validated numerical value, whether a {@link Validator} is installed or not.
     *
     * @param editor The given editor, generally a <em>NumberField</em>.
     * @return If a {@link Validator} is installed on {@code editor}, its effective [min, max] vs. {@link
     * MeasureEditor#getValue() editor.value}; otherwise the [{@code ABSOLUTE_MIN_VALUE}, {@code ABSOLUTE_MAX_VALUE}]
     * range.
     */
    public static Number getSafeValue(MeasureEditor editor) {
        MeasureEditorRangeValidator validator = (MeasureEditorRangeValidator)getValidator(editor);
        double value = editor.getValue().doubleValue();
        if (validator != null) {
            // This clamps into [effectiveMin, effectiveMax], which can be narrower than the range
            // given to setValidator while the editor is bound to a partner. For example, min 0,
            // max 100 and a value of 150 gives 100; a value of -5 gives 0.
            return Math.max(validator.getEffectiveMin().doubleValue(),
                    Math.min(validator.getEffectiveMax().doubleValue(), value));
        }
        else {
            // With no validator, the value is clamped to the absolute limits. For example,
            // 12,000,000 gives 9,999,999.999.
            return Math.max(ABSOLUTE_MIN_VALUE, Math.min(ABSOLUTE_MAX_VALUE, value));
        }
    }

    /**
     * Synchronizes two {@link MeasureEditor} editors, or more accurately, their {@link Validator} minimum/maximum
     * bounds, by adding listeners to both {@link MeasureEditor#valueProperty()} properties. As a value is set on the
     * {@code loEditor}, the value of {@code hiEditor} gets adjusted to be {@code offset} plus {@code loEditor.value}.
     * And vice versa, if {@code hiEditor} value is set.
     *
     * @param loEditor The given <em>lower bound</em> editor, an instance of <em>NumberField</em>.
     * @param hiEditor The given <em>upper bound</em> editor, another <em>NumberField</em> instance.
     * @param offset   The <em>synchronization</em> offset, to establish the lower and upper bounds from loEditor value.
     */
    public static void bindRanges(MeasureEditor loEditor, MeasureEditor hiEditor, Number offset) {
        bindRanges(loEditor, hiEditor, offset, false);
    }

    /**
     * Synchronizes two {@link MeasureEditor} editors, or more accurately, their {@link Validator} minimum/maximum
     * bounds, by adding listeners to both {@link MeasureEditor#valueProperty()} properties. As a value is set on the
     * {@code loEditor}, the value of {@code hiEditor} gets adjusted to be {@code offset} plus {@code loEditor.value}.
     * And vice versa, if {@code hiEditor} value is set.
     *
     * @param loEditor                    The given <em>lower bound</em> editor, an instance of <em>NumberField</em>.
     * @param hiEditor                    The given <em>upper bound</em> editor, another <em>NumberField</em>
     *                                    instance.
     * @param offset                      The <em>synchronization</em> offset, to establish the lower and upper bounds
     *                                    from loEditor value.
     * @param allowTemporaryInvalidValues Whether to allow "temporary" relaxation of <em>hard-limit</em> validation
     *                                    while the user is editing a <em>text</em> field. Depending on the
     *                                    <em>synchronization</em> offset, a <em>valid</em> value in one field (e.g.,
     *                                    min: 0) may make the other field, out of range, <em>temporarily invalid</em>
     *                                    (e.g., max: -10). If set, this flag turns on this flexible behavior to endue
     *                                    the whole interaction.
     */
    public static void bindRanges(MeasureEditor loEditor, MeasureEditor hiEditor, Number offset,
                                  boolean allowTemporaryInvalidValues) {
        Objects.requireNonNull(loEditor, "Null 'loEditor' parameter");
        Objects.requireNonNull(hiEditor, "Null 'hiEditor' parameter");
        Objects.requireNonNull(offset, "Null 'offset' parameter");
        double dOffset = offset.doubleValue();
        // The offset must be finite and non-negative. NaN, infinity or a negative value throws
        // before any listener is attached, so a rejected call leaves the editors untouched.
        Validate.finite(dOffset, "'offset' (%f) not finite", dOffset);
        Validate.isTrue(dOffset >= 0.0, "'offset' (%f) not greater than or equal to 0.0", dOffset);

        MeasureEditorRangeValidator loValidator =
                (MeasureEditorRangeValidator)loEditor.getProperties().get(MeasureEditorRangeValidator.class);
        // Both editors must already have a validator from setValidator. Binding only adjusts the
        // bounds of existing validators and never creates one.
        if (loValidator == null) {
            throw new IllegalArgumentException("No validator found for 'loEditor' parameter");
        }
        MeasureEditorRangeValidator hiValidator =
                (MeasureEditorRangeValidator)hiEditor.getProperties().get(MeasureEditorRangeValidator.class);
        if (hiValidator == null) {
            throw new IllegalArgumentException("No validator found for 'hiEditor' parameter");
        }

        // Remove a previous synchronization
        unbindRanges(loEditor, hiEditor);

        // Initialize properties that carry data into the listeners
        RangeBindingEditorSupport.initializeRangeBindingEditorProperties(loEditor, hiEditor,
                allowTemporaryInvalidValues);

        // Initialize the bounds of both range limits
        MeasureRangeBindingSupport.initializeRangeBinding(loEditor, hiEditor, loValidator, hiValidator, dOffset);

        // Enables "temporary relaxing" for text fields, if requested
        if (allowTemporaryInvalidValues) {
            // Adjust bounds of the lower range limit, allowing invalid values
            MeasureRangeBindingSupport.synchronizeLoToHiTemporary(loEditor, hiValidator, dOffset);

            // Adjust bounds of the upper range limit, allowing invalid values
            MeasureRangeBindingSupport.synchronizeHiToLoTemporary(hiEditor, loValidator, dOffset);

            // Peg the low range limit as the user types, if justified
            ChangeListener<String> loTextChangeListener =
                    (observable, oldValue, newValue) -> MeasureRangeBindingSupport.synchronizeTextToValue(loEditor,
                            loValidator);

            loEditor.getInput().textProperty().addListener(loTextChangeListener);

            // Keep the low range limit listener, so it can be removed if needed
            loEditor.getProperties().put(LO_TEXT_CHANGE_LISTENER, loTextChangeListener);

            // Peg the upper range limit as the user types, if justified
            ChangeListener<String> hiTextChangeListener =
                    (observable, oldValue, newValue) -> MeasureRangeBindingSupport.synchronizeTextToValue(hiEditor,
                            hiValidator);

            hiEditor.getInput().textProperty().addListener(hiTextChangeListener);

            // Keep the upper range limit listener, so it can be removed if needed
            hiEditor.getProperties().put(HI_TEXT_CHANGE_LISTENER, hiTextChangeListener);

            // Rollback on focus loss, if a partial pair of values is left out of range
            ChangeListener<Boolean> rangeFocusChangeListener = (observable, oldValue, newValue) -> {
                // Only focus loss triggers the rollback check. Focus gain is ignored.
                if (Boolean.FALSE.equals(newValue)) {
                    // Defer validation until the focus change has settled
                    Platform.runLater(() -> rollbackMeasurePairIfInvalidOnFocusExit(loEditor, hiEditor, loValidator,
                            hiValidator, dOffset));
                }
            };

            // The same listener instance serves both editors, so a focus loss on either one checks
            // the whole pair.
            loEditor.getInput().focusedProperty().addListener(rangeFocusChangeListener);
            hiEditor.getInput().focusedProperty().addListener(rangeFocusChangeListener);

            // Keep the focus listener on both editors
            loEditor.getProperties().put("rangeFocusChangeListener", rangeFocusChangeListener);
            hiEditor.getProperties().put("rangeFocusChangeListener", rangeFocusChangeListener);
        }

        // Synchronize low range limits value changes
        ChangeListener<Number> loValueChangeListener = (observable, oldValue, newValue) -> {
            // A null value never changes the partner's bounds, so clearing one field leaves the
            // other's range as it was.
            if (newValue != null) {
                if (allowTemporaryInvalidValues) {
                    // Adjust the bounds, allowing invalid values
                    MeasureRangeBindingSupport.synchronizeLoToHiTemporary(loEditor, hiValidator, dOffset);

                    // Persist the pair as rollback target while neither editor has the focus
                    if (!loEditor.getInput().isFocused() && !hiEditor.getInput().isFocused()) {
                        MeasureRangeBindingSupport.persistPairAsRollbackTargetIfValid(loEditor, hiEditor, loValidator,
                                hiValidator, "oldEditorValue");
                    }
                }
                else {
                    // Enforce bounds constraint
                    MeasureRangeBindingSupport.synchronizeLoToHi(loEditor, hiEditor, hiValidator, dOffset);
                }
            }
        };

        loEditor.valueProperty().addListener(loValueChangeListener);

        // Keep the lower range limit listener, so it can be removed if needed
        loEditor.getProperties().put(LO_VALUE_CHANGE_LISTENER, loValueChangeListener);

        // Synchronize upper range limits value changes
        ChangeListener<Number> hiValueChangeListener = (observable, oldValue, newValue) -> {
            // A null value never changes the partner's bounds.
            if (newValue != null) {
                if (allowTemporaryInvalidValues) {
                    // Adjust the bounds, possibly allowing invalid values
                    MeasureRangeBindingSupport.synchronizeHiToLoTemporary(hiEditor, loValidator, dOffset);

                    // Persist the pair as rollback target while neither editor has the focus
                    if (!loEditor.getInput().isFocused() && !hiEditor.getInput().isFocused()) {
                        MeasureRangeBindingSupport.persistPairAsRollbackTargetIfValid(loEditor, hiEditor, loValidator,
                                hiValidator, "oldEditorValue");
                    }
                }
                else {
                    // Enforce bounds constraint
                    MeasureRangeBindingSupport.synchronizeHiToLo(loEditor, hiEditor, loValidator, dOffset);
                }
            }
        };

        hiEditor.valueProperty().addListener(hiValueChangeListener);

        // Keep the upper range limit listener, so it can be removed if needed
        hiEditor.getProperties().put(HI_VALUE_CHANGE_LISTENER, hiValueChangeListener);
    }

    /**
     * Roll back a numeric range pair on focus exit, if left invalid.
     */
    private static void rollbackMeasurePairIfInvalidOnFocusExit(MeasureEditor loEditor, MeasureEditor hiEditor,
            MeasureEditorRangeValidator loValidator, MeasureEditorRangeValidator hiValidator, double offset) {
        // The property key passed here must match the one given to
        // persistPairAsRollbackTargetIfValid in bindRanges, or the rollback finds no stored pair.
        MeasureRangeBindingSupport.rollbackPairIfInvalidOnFocusExit(loEditor, hiEditor, loValidator, hiValidator,
                offset, "oldEditorValue");
    }


    /**
     * Removes all <em>bindings</em> between two {@link MeasureEditor} editors, previously established through {@link
     * #bindRanges(MeasureEditor, MeasureEditor, Number) bindRanges()}, by removing their registered listeners. Does
     * nothing if the editors previously had no established synchronization.
     *
     * @param loEditor The given <em>lower bound</em> editor, an instance of <em>NumberField</em>.
     * @param hiEditor The given <em>upper bound</em> editor, another <em>NumberField</em> instance.
     */
    public static void unbindRanges(MeasureEditor loEditor, MeasureEditor hiEditor) {
        // Null editors are silently ignored, which lets bindRanges call this unconditionally.
        if (loEditor == null || hiEditor == null) {
            return;
        }

        // Each listener is taken out of the properties map and detached from the same property it
        // was added to. A missing entry is skipped, so calling this twice does nothing the second
        // time.
        @SuppressWarnings("unchecked")
        ChangeListener<Number> loValueChangeListener =
                (ChangeListener<Number>)loEditor.getProperties().remove(LO_VALUE_CHANGE_LISTENER);
        if (loValueChangeListener != null) {
            loEditor.valueProperty().removeListener(loValueChangeListener);
        }

        @SuppressWarnings("unchecked")
        ChangeListener<Number> hiValueChangeListener =
                (ChangeListener<Number>)hiEditor.getProperties().remove(HI_VALUE_CHANGE_LISTENER);
        if (hiValueChangeListener != null) {
            hiEditor.valueProperty().removeListener(hiValueChangeListener);
        }

        @SuppressWarnings("unchecked")
        ChangeListener<String> loTextChangeListener =
                (ChangeListener<String>)loEditor.getProperties().remove(LO_TEXT_CHANGE_LISTENER);
        if (loTextChangeListener != null) {
            loEditor.getInput().textProperty().removeListener(loTextChangeListener);
        }

        @SuppressWarnings("unchecked")
        ChangeListener<String> hiTextChangeListener =
                (ChangeListener<String>)hiEditor.getProperties().remove(HI_TEXT_CHANGE_LISTENER);
        if (hiTextChangeListener != null) {
            hiEditor.getInput().textProperty().removeListener(hiTextChangeListener);
        }

        // Validators stay installed; only the bounds added by the binding are cleared. Each editor
        // keeps the min and max given to setValidator.
        MeasureEditorRangeValidator loValidator =
                (MeasureEditorRangeValidator)loEditor.getProperties().get(MeasureEditorRangeValidator.class);
        if (loValidator != null) {
            loValidator.clearRangeBindingBounds();
        }

        MeasureEditorRangeValidator hiValidator =
                (MeasureEditorRangeValidator)hiEditor.getProperties().get(MeasureEditorRangeValidator.class);
        if (hiValidator != null) {
            hiValidator.clearRangeBindingBounds();
        }

        // The binding's own editor properties are removed last, after every listener that reads
        // them has been detached.
        RangeBindingEditorSupport.removeRangeBindingEditorProperties(loEditor, hiEditor);
    }

    /**
     * Adds a {@link Validator} to a {@link TimeEditor}. If there was a prior validator, it is removed.
     *
     * @param editor The given editor, generally a <em>TimeField</em>.
     * @return The new validator, not <code>null</code>.
     */
    public static Validator setValidator(TimeEditor editor) {
        return setValidator(editor, ABSOLUTE_MIN_TIME, ABSOLUTE_MAX_TIME);
    }

    /**
     * Adds a {@link Validator} to a {@link TimeEditor}, setting a minimum value of 0 (zero). If there was a prior
     * validator, it is removed.
     *
     * @param editor The given editor, generally a <em>TimeField</em>.
     * @param max    The maximum value, or <code>null</code>.
     * @return The new validator, not <code>null</code>.
     */
    public static Validator setValidator(TimeEditor editor, Long max) {
        // min is fixed at 0 ms, so max must be non-negative. A null max becomes ABSOLUTE_MAX_TIME.
        return setValidator(editor, 0L, max);
    }

    /**
     * Adds a {@link Validator} to a {@link TimeEditor}, setting a minimum and maximum values. If there was a prior
     * validator, it is removed.
     *
     * @param editor The given editor, generally a <em>TimeField</em>.
     * @param min    The minimum value, or the {@code ABSOLUTE_MIN_TIME} limit if <code>null</code>.
     * @param max    The maximum value, or the {@code ABSOLUTE_MAX_TIME} limit if <code>null</code>.
     * @return The new validator, not <code>null</code>.
     */
    public static Validator setValidator(TimeEditor editor, Long min, Long max) {
        // A null bound falls back to the two-hour absolute limit on that side.
        if (min == null) {
            min = Long.valueOf(ABSOLUTE_MIN_TIME);
        }
        if (max == null) {
            max = Long.valueOf(ABSOLUTE_MAX_TIME);
        }
        // Explicit bounds beyond plus or minus 7,200,000 ms throw instead of being clamped.
        Validate.isTrue(min.longValue() >= ABSOLUTE_MIN_TIME,
                "'min' (%d) not greater than or equal to %d", min, ABSOLUTE_MIN_TIME);
        Validate.isTrue(max.longValue() <= ABSOLUTE_MAX_TIME,
                "'max' (%d) not less than or equal to %d", max, ABSOLUTE_MAX_TIME);
        // min == max is allowed. A negative max combined with the zero-min overload fails here.
        Validate.isTrue(max.longValue() >= min.longValue(),
                "'max' (%d) not greater than or equal to 'min' (%d)", max, min);

        // Has some previous validator on the same 'editor'?
        TimeEditorRangeValidator validator = (TimeEditorRangeValidator)getValidator(editor);
        // Any previous time validator is uninstalled before the replacement is installed.
        if (validator != null) {
            removeValidator(editor);
        }

        validator = new TimeEditorRangeValidator(editor, min, max);

        // Add the new validator
        validator.install();
        // The class object is the key, so each editor holds at most one time validator.
        editor.getProperties().put(TimeEditorRangeValidator.class, validator);

        return validator;
    }

    /**
     * Removes any previous {@link Validator} on a {@link TimeEditor}.
     *
     * @param editor The given editor, generally a <em>TimeField</em>.
     * @return The previous validator, or <code>null</code> if there was none.
     */
    public static Validator removeValidator(TimeEditor editor) {
        Validator validator = getValidator(editor);
        if (validator != null) {
            validator.uninstall();
            editor.getProperties().remove(TimeEditorRangeValidator.class);
        }

        return validator;
    }

    /**
     * Returns the {@link Validator} associated with a {@link TimeEditor}.
     *
     * @param editor The given editor, generally a <em>TimeField</em>.
     * @return The editor's validator, or <code>null</code> if there is no active validator.
     */
    public static Validator getValidator(TimeEditor editor) {
        // A null editor fails here with a NullPointerException. This also covers the other
        // TimeEditor helpers that call this method.
        Objects.requireNonNull(editor, NULL_EDITOR_MESSAGE);

        return (Validator)editor.getProperties().get(TimeEditorRangeValidator.class);
    }

    /**
     * Returns an indication of whether a {@link TimeEditor} holds a valid value, whether a {@link Validator} is
     * installed or not.
     *
     * @param editor The given editor, generally a <em>TimeField</em>.
     * @return A value indicating if the {@code editor} holds a value within the configured {@link Validator} range
     * bounds.
     */
    public static boolean isValidValue(TimeEditor editor) {
        // Only NONE counts as valid, so an editor whose validator shows WARNING is reported as not
        // valid here, the same as ERROR.
        TimeEditorRangeValidator validator = (TimeEditorRangeValidator)getValidator(editor);
        if (validator != null) {
            return validator.highlightProperty().get() == Status.NONE;
        }
        else {
            return true;
        }
    }

    /**
     * Returns a validated numerical value, whether a {@link Validator} is installed or not.
     *
     * @param editor The given editor, generally a <em>TimeField</em>.
     * @return If a {@link Validator} is installed on {@code editor}, its effective [min, max] vs. {@link
     * TimeEditor#getValue() editor.value}; otherwise the [{@code ABSOLUTE_MIN_TIME}, {@code ABSOLUTE_MAX_TIME}] range.
     */
    public static Number getSafeValue(TimeEditor editor) {
        TimeEditorRangeValidator validator = (TimeEditorRangeValidator)getValidator(editor);
        long value = editor.getValue();
        if (validator != null) {
            // This clamps into the validator's effective bounds, which bindRanges may have
            // narrowed. For example, with bounds [0, 60000] a value of 90000 gives 60000.
            return Math.max(validator.getEffectiveMin().longValue(),
                    Math.min(validator.getEffectiveMax().longValue(), value));
        }
        else {
            // With no validator, the value is clamped to plus or minus two hours, that is
            // [-7,200,000, 7,200,000] ms.
            return Math.max(ABSOLUTE_MIN_TIME, Math.min(ABSOLUTE_MAX_TIME, value));
        }
    }

    /**
     * Synchronizes two {@link TimeEditor} editors, or more accurately, their {@link Validator} minimum/maximum bounds,
     * by adding listeners to both {@link TimeEditor#valueProperty()} properties. As a value is set on the {@code
     * loEditor}, the value of {@code hiEditor} gets adjusted to be {@code offset} plus {@code loEditor.value}. And vice
     * versa, if {@code hiEditor} value is set.
     *
     * @param loEditor The given <em>lower bound</em> editor, an instance of <em>TimeField</em>.
     * @param hiEditor The given <em>upper bound</em> editor, another <em>TimeField</em> instance.
     * @param offset   The <em>synchronization</em> offset, to establish the lower and upper bounds from loEditor value.
     */
    public static void bindRanges(TimeEditor loEditor, TimeEditor hiEditor, Long offset) {
        bindRanges(loEditor, hiEditor, offset, false);
    }

    /**
     * Synchronizes two {@link TimeEditor} editors, or more accurately, their {@link Validator} minimum/maximum bounds,
     * by adding listeners to both {@link TimeEditor#valueProperty()} properties. As a value is set on the {@code
     * loEditor}, the value of {@code hiEditor} gets adjusted to be {@code offset} plus {@code loEditor.value}. And vice
     * versa, if {@code hiEditor} value is set.
     *
     * @param loEditor                    The given <em>lower bound</em> editor, an instance of <em>TimeField</em>.
     * @param hiEditor                    The given <em>upper bound</em> editor, another <em>TimeField</em> instance.
     * @param offset                      The <em>synchronization</em> offset, to establish the lower and upper bounds
     *                                    from loEditor value.
     * @param allowTemporaryInvalidValues Whether to allow "temporary" relaxation of <em>hard-limit</em> validation
     *                                    while the user is editing a <em>text</em> field. Depending on the
     *                                    <em>synchronization</em> offset, a <em>valid</em> value in one field (e.g.,
     *                                    min: 0) may make the other field, out of range, <em>temporarily invalid</em>
     *                                    (e.g., max: -10). If set, this flag turns on this flexible behavior to endue
     *                                    the whole interaction.
     */
    public static void bindRanges(TimeEditor loEditor, TimeEditor hiEditor, Long offset,
                                  boolean allowTemporaryInvalidValues) {
        Objects.requireNonNull(loEditor, "Null 'loEditor' parameter");
        Objects.requireNonNull(hiEditor, "Null 'hiEditor' parameter");
        Objects.requireNonNull(offset, "Null 'offset' parameter");
        long lOffset = offset.longValue();
        // The offset is in milliseconds and must be non-negative. 0 means lo and hi may be equal.
        Validate.isTrue(lOffset >= 0, "'offset' (%d) not greater than or equal to 0", lOffset);

        TimeEditorRangeValidator loValidator =
                (TimeEditorRangeValidator)loEditor.getProperties().get(TimeEditorRangeValidator.class);
        // Both editors need a validator from setValidator(TimeEditor...) first, or this throws
        // IllegalArgumentException.
        if (loValidator == null) {
            throw new IllegalArgumentException("No validator found for 'loEditor' parameter");
        }
        TimeEditorRangeValidator hiValidator =
                (TimeEditorRangeValidator)hiEditor.getProperties().get(TimeEditorRangeValidator.class);
        if (hiValidator == null) {
            throw new IllegalArgumentException("No validator found for 'hiEditor' parameter");
        }

        // Remove a previous synchronization
        unbindRanges(loEditor, hiEditor);

        // Initialize properties that carry data into the listeners
        RangeBindingEditorSupport.initializeRangeBindingEditorProperties(loEditor, hiEditor,
                allowTemporaryInvalidValues);

        // Initialize the bounds of both range limits
        TimeRangeBindingSupport.initializeRangeBinding(loEditor, hiEditor, loValidator, hiValidator, lOffset);

        // Enables "temporary relaxing" for text fields, if requested
        if (allowTemporaryInvalidValues) {
            // Adjust bounds of the lower range limit, allowing invalid values
            TimeRangeBindingSupport.synchronizeLoToHiTemporary(loEditor, hiValidator, lOffset);

            // Adjust bounds of the upper range limit, allowing invalid values
            TimeRangeBindingSupport.synchronizeHiToLoTemporary(hiEditor, loValidator, lOffset);

            // Peg the low range limit as the user types, if justified
            ChangeListener<String> loTextChangeListener =
                    (observable, oldValue, newValue) -> TimeRangeBindingSupport.synchronizeTextToValue(loEditor,
                            loValidator);

            loEditor.getInput().textProperty().addListener(loTextChangeListener);

            // Keep the low range limit listener, so it can be removed if needed
            loEditor.getProperties().put(LO_TEXT_CHANGE_LISTENER, loTextChangeListener);

            // Peg the upper range limit as the user types, if justified
            ChangeListener<String> hiTextChangeListener =
                    (observable, oldValue, newValue) -> TimeRangeBindingSupport.synchronizeTextToValue(hiEditor,
                            hiValidator);

            hiEditor.getInput().textProperty().addListener(hiTextChangeListener);

            // Keep the upper range limit listener, so it can be removed if needed
            hiEditor.getProperties().put(HI_TEXT_CHANGE_LISTENER, hiTextChangeListener);

            // Rollback on focus loss, if a partial pair of values is left out of range
            ChangeListener<Boolean> rangeFocusChangeListener = (observable, oldValue, newValue) -> {
                if (Boolean.FALSE.equals(newValue)) {
                    // Defer validation until the focus change has settled
                    Platform.runLater(() -> rollbackTimePairIfInvalidOnFocusExit(loEditor, hiEditor, loValidator,
                            hiValidator, lOffset));
                }
            };

            // One listener instance is shared by both editors, so leaving either one checks the
            // whole pair.
            loEditor.getInput().focusedProperty().addListener(rangeFocusChangeListener);
            hiEditor.getInput().focusedProperty().addListener(rangeFocusChangeListener);

            // Keep the focus listener on both editors
            loEditor.getProperties().put("rangeFocusChangeListener", rangeFocusChangeListener);
            hiEditor.getProperties().put("rangeFocusChangeListener", rangeFocusChangeListener);
        }

        // Synchronize low range limits value changes
        ChangeListener<Number> loValueChangeListener = (observable, oldValue, newValue) -> {
            // A null value never changes the partner's bounds.
            if (newValue != null) {
                if (allowTemporaryInvalidValues) {
                    // Adjust the bounds, allowing invalid values
                    TimeRangeBindingSupport.synchronizeLoToHiTemporary(loEditor, hiValidator, lOffset);

                    // Persist the pair as rollback target while neither editor has the focus
                    if (!loEditor.getInput().isFocused() && !hiEditor.getInput().isFocused()) {
                        TimeRangeBindingSupport.persistPairAsRollbackTargetIfValid(loEditor, hiEditor, loValidator,
                                hiValidator, "oldEditorValue");
                    }
                }
                else {
                    // Enforce bounds constraint
                    TimeRangeBindingSupport.synchronizeLoToHi(loEditor, hiEditor, hiValidator, lOffset);
                }
            }
        };

        loEditor.valueProperty().addListener(loValueChangeListener);

        // Keep the lower range limit listener, so it can be removed if needed
        loEditor.getProperties().put(LO_VALUE_CHANGE_LISTENER, loValueChangeListener);

        // Synchronize upper range limits value changes
        ChangeListener<Number> hiValueChangeListener = (observable, oldValue, newValue) -> {
            // A null value never changes the partner's bounds.
            if (newValue != null) {
                if (allowTemporaryInvalidValues) {
                    // Adjust the bounds, possibly allowing invalid values
                    TimeRangeBindingSupport.synchronizeHiToLoTemporary(hiEditor, loValidator, lOffset);

                    // Persist the pair as rollback target while neither editor has the focus
                    if (!loEditor.getInput().isFocused() && !hiEditor.getInput().isFocused()) {
                        TimeRangeBindingSupport.persistPairAsRollbackTargetIfValid(loEditor, hiEditor, loValidator,
                                hiValidator, "oldEditorValue");
                    }
                }
                else {
                    // Enforce bounds constraint
                    TimeRangeBindingSupport.synchronizeHiToLo(loEditor, hiEditor, loValidator, lOffset);
                }
            }
        };

        hiEditor.valueProperty().addListener(hiValueChangeListener);

        // Keep the upper range limit listener, so it can be removed if needed
        hiEditor.getProperties().put(HI_VALUE_CHANGE_LISTENER, hiValueChangeListener);
    }

    /**
     * Roll back a time range pair on focus exit, if left invalid.
     */
    private static void rollbackTimePairIfInvalidOnFocusExit(TimeEditor loEditor, TimeEditor hiEditor,
            TimeEditorRangeValidator loValidator, TimeEditorRangeValidator hiValidator, long offset) {
        // The property key passed here must match the one used when the pair was persisted in
        // bindRanges.
        TimeRangeBindingSupport.rollbackPairIfInvalidOnFocusExit(loEditor, hiEditor, loValidator, hiValidator, offset,
                "oldEditorValue");
    }

    /**
     * Removes all <em>bindings</em> between two {@link TimeEditor} editors, previously established through {@link
     * #bindRanges(TimeEditor, TimeEditor, Long) bindRanges()}, by removing their registered listeners. Does
     * nothing if the editors previously had no established synchronization.
     *
     * @param lowEditor The given <em>lower bound</em> editor, an instance of <em>TimeField</em>.
     * @param hiEditor  The given <em>upper bound</em> editor, another <em>TimeField</em> instance.
     */
    public static void unbindRanges(TimeEditor lowEditor, TimeEditor hiEditor) {
        // Null editors are silently ignored, so this is safe to call before any binding exists.
        if (lowEditor == null || hiEditor == null) {
            return;
        }

        @SuppressWarnings("unchecked")
        ChangeListener<Number> loValueChangeListener =
                (ChangeListener<Number>)lowEditor.getProperties().remove(LO_VALUE_CHANGE_LISTENER);
        if (loValueChangeListener != null) {
            lowEditor.valueProperty().removeListener(loValueChangeListener);
        }

        @SuppressWarnings("unchecked")
        ChangeListener<Number> hiValueChangeListener =
                (ChangeListener<Number>)hiEditor.getProperties().remove(HI_VALUE_CHANGE_LISTENER);
        if (hiValueChangeListener != null) {
            hiEditor.valueProperty().removeListener(hiValueChangeListener);
        }

        @SuppressWarnings("unchecked")
        ChangeListener<String> loTextChangeListener =
                (ChangeListener<String>)lowEditor.getProperties().remove(LO_TEXT_CHANGE_LISTENER);
        if (loTextChangeListener != null) {
            lowEditor.getInput().textProperty().removeListener(loTextChangeListener);
        }

        @SuppressWarnings("unchecked")
        ChangeListener<String> hiTextChangeListener =
                (ChangeListener<String>)hiEditor.getProperties().remove(HI_TEXT_CHANGE_LISTENER);
        if (hiTextChangeListener != null) {
            hiEditor.getInput().textProperty().removeListener(hiTextChangeListener);
        }

        // Only the binding bounds are cleared; the validators themselves remain installed.
        TimeEditorRangeValidator loValidator =
                (TimeEditorRangeValidator)lowEditor.getProperties().get(TimeEditorRangeValidator.class);
        if (loValidator != null) {
            loValidator.clearRangeBindingBounds();
        }

        TimeEditorRangeValidator hiValidator =
                (TimeEditorRangeValidator)hiEditor.getProperties().get(TimeEditorRangeValidator.class);
        if (hiValidator != null) {
            hiValidator.clearRangeBindingBounds();
        }

        RangeBindingEditorSupport.removeRangeBindingEditorProperties(lowEditor, hiEditor);
    }

    /**
     * Whether an editor participates in a <em>bindRangesTemporary</em> linked range (paired validators may hold a
     * temporary invalid value).
     */
    public static boolean isTemporaryRangeBindingActive(Node editor) {
        // A missing or non-Boolean property counts as false, so editors that were never bound
        // report false.
        return Boolean.TRUE.equals(editor.getProperties().get("rangeTemporaryInvalidValues"));
    }

    /**
     * Focus-gain bookkeeping for temporary range bindings; records <em>editor</em> as the last to gain the focus on
     * both this node and its counterpart.
     */
    public static void recordRangeFocusGain(Node editor) {
        // The editor is recorded as the last to gain focus on itself and on its partner, so either
        // side can read the same value.
        editor.getProperties().put("lastFocusGainedEditor", editor);
        Object counterpart = editor.getProperties().get("counterpartEditor");
        // The pattern match also skips a null or missing counterpart, and in that case only this
        // editor is updated.
        if (counterpart instanceof Node counterpartNode) {
            counterpartNode.getProperties().put("lastFocusGainedEditor", editor);
        }
    }

    /**
     * Focus-loss bookkeeping for temporary range bindings; records <em>editor</em> as the last to lose the focus on
     * both this node and its counterpart.
     */
    public static void recordRangeFocusLoss(Node editor) {
        // The editor is recorded on itself and on its partner, so both sides agree on which editor
        // last lost focus.
        editor.getProperties().put("lastFocusLostEditor", editor);
        Object counterpart = editor.getProperties().get("counterpartEditor");
        // With no counterpart Node, only this editor is updated.
        if (counterpart instanceof Node counterpartNode) {
            counterpartNode.getProperties().put("lastFocusLostEditor", editor);
        }
    }

    /**
     * Adds a {@link Validator} to a {@link TextInputControl}, allowing both null and blank values. If there was a
     * prior validator, it is removed.
     *
     * @param editor    The given editor, an instance of <em>TextField</em>, <em>TextArea</em>, etc.
     * @param minLength The minimum length, must be a non-negative value smaller than or equal to {@code maxLength}.
     * @param maxLength The maximum length, must be a non-negative value at least equal to {@code minLength}.
     * @return The new validator, not <code>null</code>.
     */
    public static Validator setValidator(TextInputControl editor, int minLength, int maxLength) {
        // This overload accepts both null and blank text. Only the length limits are checked.
        return setValidator(editor, true, true, minLength, maxLength);
    }

    /**
     * Adds a {@link Validator} to a {@link TextInputControl}, optionally allowing null and blank values. If there
     * was a prior validator, it is removed.
     *
     * @param editor        The given editor, an instance of <em>TextField</em>, <em>TextArea</em>, etc.
     * @param nullAllowed   Whether to allow null values.
     * @param blankAllowed  Whether to allow blank values.
     * @param minLength     The minimum length, must be a non-negative value smaller than or equal to {@code maxLength}.
     * @param maxLength     The maximum length, must be a non-negative value at least equal to {@code minLength}.
     * @return              The new validator, not null.
     */
    public static Validator setValidator(TextInputControl editor, boolean nullAllowed, boolean blankAllowed,
                                         int minLength, int maxLength) {
        // minLength may equal maxLength, which demands an exact length. A negative value or an
        // inverted pair throws before any existing validator is touched.
        Validate.isTrue(minLength >= 0, "Negative 'minLength' parameter: %d", minLength);
        Validate.isTrue(maxLength >= minLength,
                "'maxLength' (%d) not greater than or equal to 'minLength' (%d)", maxLength, minLength);

        // Has some previous validator on the same 'editor'?
        StringEditorValidator validator = (StringEditorValidator)getValidator(editor);
        // Any previous text validator is uninstalled first, so the control never runs two of them
        // at once.
        if (validator != null) {
            removeValidator(editor);
        }

        validator = new StringEditorValidator(editor, nullAllowed, blankAllowed, minLength, maxLength);

        // Add the new validator
        validator.install();
        // The class object is the key, so each control holds at most one text validator.
        editor.getProperties().put(StringEditorValidator.class, validator);

        return validator;
    }

    /**
     * Removes any previous {@link Validator} on a {@link TextInputControl}.
     *
     * @param editor The given editor, an instance of <em>TextField</em>, <em>TextArea</em>, etc.
     * @return The previous validator, or <code>null</code> if there was none.
     */
    public static Validator removeValidator(TextInputControl editor) {
        Validator validator = getValidator(editor);
        if (validator != null) {
            validator.uninstall();
            editor.getProperties().remove(StringEditorValidator.class);
        }

        return validator;
    }

    /**
     * Returns the {@link Validator} associated with a {@link TextInputControl}.
     *
     * @param editor The given editor, an instance of <em>TextField</em>, <em>TextArea</em>, etc.
     * @return       The editor's validator, or <code>null</code> if there is no active validator.
     */
    public static Validator getValidator(TextInputControl editor) {
        // A null editor fails here with a NullPointerException. This also covers removeValidator
        // and isValidValue for text controls.
        Objects.requireNonNull(editor, NULL_EDITOR_MESSAGE);

        return (Validator)editor.getProperties().get(StringEditorValidator.class);
    }

    /**
     * Returns an indication of whether a {@link TextInputControl} holds a valid value, whether a {@link Validator} is
     * installed or not.
     *
     * @param editor The given editor, an instance of <em>TextField</em>, <em>TextArea</em>, etc.
     * @return       A value indicating if the {@code editor} holds a value that conforms to the configured {@link
     * Validator} limits.
     */
    public static boolean isValidValue(TextInputControl editor) {
        StringEditorValidator validator = (StringEditorValidator)getValidator(editor);
        if (validator != null) {
            // Only NONE counts as valid. A WARNING highlight returns false just like ERROR.
            return validator.highlightProperty().get() == Status.NONE;
        }
        else {
            return true;
        }
    }

    // No instantiation; just static utility methods
    private Validators() {
    }
}
