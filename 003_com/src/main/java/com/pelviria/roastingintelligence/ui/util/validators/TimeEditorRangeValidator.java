/*
 * Validates a TimeEditor's Long value against inclusive effective bounds. The effective bounds are
 * the base min/max narrowed by optional binding bounds that a paired editor pushes in through the
 * setters. The status provider parses the input text with the formatter's converter. The value
 * listener reverts invalid values and remembers the last accepted one, and the focus listener
 * restores that value on an invalid focus loss. While Validators reports a temporary range binding
 * for the editor, both listeners step aside: focus changes are only recorded and values are not
 * reverted. A counter property listed as a dependency changes whenever the bounds do.
 */
package com.pelviria.roastingintelligence.ui.util.validators;

import com.pelviria.roastingintelligence.ui.WindowManager;
import com.pelviria.roastingintelligence.ui.components.TimeEditor;
import com.pelviria.roastingintelligence.ui.util.Validators;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.beans.Observable;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TextInputControl;
import javafx.stage.Window;
import javafx.util.StringConverter;

import org.pelviria.roastingintelligence.util.Messages;

public class TimeEditorRangeValidator extends AbstractValueValidator<Long> {

    private final TimeEditor editor;
    private final AtomicBoolean updatingValue = new AtomicBoolean(false);
    /**
     * Fixed base bounds. They must be non-null, since they are unboxed when the effective bounds
     * are computed.
     */
    private final Long baseMin;
    private final Long baseMax;

    /**
     * The bounds the status provider and the message actually use; they equal the base bounds
     * until a binding bound is set.
     */
    private Long effectiveMin;
    private Long effectiveMax;
    /**
     * Null means no bound comes from the paired editor on that side.
     */
    private Long rangeBindingMin;
    private Long rangeBindingMax;
    /**
     * The last value accepted by the value listener, restored when focus is lost while the value
     * is invalid.
     */
    private Long originalValue;
    /**
     * Holds no data; its value only changes so that anything depending on it is notified.
     */
    private final ObjectProperty<Long> boundsRevision = new SimpleObjectProperty<>(0L);

    public TimeEditorRangeValidator(TimeEditor editor, Long min, Long max) {
        super(editor.getInput(), editor);
        this.editor = editor;
        this.baseMin = min;
        this.baseMax = max;
        this.effectiveMin = min;
        this.effectiveMax = max;
        this.originalValue = editor.getValue();

        // Negative input is allowed only when the base minimum is below zero, for example min -60.
        editor.setNegativeAllowed(min < 0);

        initListeners(createFocusChangeListener(), createStatusChangeListener(), createValueChangeListener());
        initStatusProvider(createStatusProvider());
        initMessages();
        // boundsRevision is the only dependency, so a change of bounds can trigger validation
        // again without any change of value.
        dependencies = new Observable[] { boundsRevision };
    }

    /**
     * This correctly restores the old value on focus lost
     */
    @Override
    protected ChangeListener<Boolean> createFocusChangeListener() {
        return (ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            if (newValue == null) {
                return;
            }

            // While temporary binding is active, a focus change is only recorded through
            // Validators; no restore or highlight refresh happens.
            if (Validators.isTemporaryRangeBindingActive(editor)) {
                if (newValue) {
                    Validators.recordRangeFocusGain(editor);
                } else {
                    Validators.recordRangeFocusLoss(editor);
                }
                return;
            }

            boolean invalidOnFocusLost = !newValue && !Validators.isValidValue(editor);
            if (invalidOnFocusLost) {
                // Hide validator windows (maybe restoring old value, when marked invalid)
                WindowManager.get().getWindow("VALIDATOR_POPOVER_WINDOW_ID").ifPresent(Window::hide);

                Object restoreOnFocusLost = editor.getProperties()
                        .getOrDefault("restoreOldValueOnFocusLost", Boolean.TRUE);
                if ((restoreOnFocusLost instanceof Boolean) && !(Boolean) restoreOnFocusLost) {
                    return;
                }

                // Ensure old value is displayed and validators are run
                if (originalValue != null) {
                    updateValue(originalValue);
                    restoreInputText(originalValue);
                }
            } else if (newValue) {
                statusChangeListener.changed(highlightProperty(), null, getHighlight());
            }
        };
    }

    @Override
    protected ChangeListener<Long> createValueChangeListener() {
        return (observable, oldValue, newValue) -> {
            if (updatingValue.get()) {
                return;
            }

            // No reverting happens during temporary binding, so the pair may hold invalid values
            // until a rollback decides.
            if (Validators.isTemporaryRangeBindingActive(editor)) {
                return;
            }

            Object restoreOnError = editor.getProperties()
                    .getOrDefault("restoreOldValueOnError", Boolean.TRUE);
            if ((restoreOnError instanceof Boolean) && !(Boolean) restoreOnError) {
                return;
            }

            // Example with bounds 0..600: the change 300 to 700 is invalid, so 300 is remembered
            // and then written back; the change 300 to 500 remembers 500.
            originalValue = Validators.isValidValue(editor) ? newValue : oldValue;
            if (!Validators.isValidValue(editor) && (oldValue != null)) {
                updateValue(oldValue);
            }
        };
    }

    @Override
    protected Supplier<String> getDefaultMessageProvider() {
        if (editor == null) {
            return super.getDefaultMessageProvider();
        }

        @SuppressWarnings("unchecked")
        StringConverter<Long> valueConverter = (StringConverter<Long>) editor.getInput().getTextFormatter().getValueConverter();
        return () -> Messages.m_(
                "Value must be between {0} and {1}"
                , valueConverter.toString(effectiveMin)
                , valueConverter.toString(effectiveMax));
    }

    @Override
    public void install() {
        super.install();
        editor.valueProperty().addListener(valueChangeListener);
    }

    @Override
    public void uninstall() {
        super.uninstall();
        editor.valueProperty().removeListener(valueChangeListener);
    }

    public void updateValue(Long newValue) {
        // Same guard as in the other validators: a nested call made while setValue runs is
        // dropped, and the flag is cleared in finally.
        if (updatingValue.compareAndSet(false, true)) {
            try {
                editor.setValue(newValue);
            } finally {
                updatingValue.set(false);
            }
        }
    }

    public Long getEffectiveMin() {
        return effectiveMin;
    }

    public Long getEffectiveMax() {
        return effectiveMax;
    }

    /**
     * Each setter recomputes the effective bounds at once, which also bumps the revision counter.
     */
    public void setRangeBindingMin(Long bindingMin) {
        this.rangeBindingMin = bindingMin;
        updateEffectiveBounds();
    }

    public void setRangeBindingMax(Long bindingMax) {
        this.rangeBindingMax = bindingMax;
        updateEffectiveBounds();
    }

    public void clearRangeBindingBounds() {
        this.rangeBindingMin = null;
        this.rangeBindingMax = null;
        updateEffectiveBounds();
    }

    private Function<TextInputControl, Validators.Status> createStatusProvider() {
        return textInputControl -> {
            String text = textInputControl.getText();
            if (text == null) {
                return Validators.Status.ERROR;
            }

            try {
                // Any parse exception or null result counts as ERROR. Example with bounds 60..600:
                // text that parses to 30 gives ERROR, and 600 gives NONE.
                Long number = (Long) textInputControl.getTextFormatter().getValueConverter().fromString(text);
                if (number == null) {
                    return Validators.Status.ERROR;
                }
                return ((number < effectiveMin) || (number > effectiveMax))
                        ? Validators.Status.ERROR : Validators.Status.NONE;
            } catch (Exception e) {
                return Validators.Status.ERROR;
            }
        };
    }

    /**
     * Writes the converter's text for the value straight into the input field.
     */
    private void restoreInputText(Long value) {
        @SuppressWarnings("unchecked")
        StringConverter<Long> valueConverter = (StringConverter<Long>) editor.getInput().getTextFormatter().getValueConverter();
        editor.getInput().setText(valueConverter.toString(value));
    }

    private void updateEffectiveBounds() {
        // A binding can only narrow the base range. Example with base 0..3600: bindingMin 120
        // gives min 120, while bindingMin -10 leaves min at 0. The bounds may cross, for example
        // base 0..100 with bindingMin 200, and then every value is ERROR.
        long nextEffectiveMin = baseMin;
        if (rangeBindingMin != null) {
            nextEffectiveMin = Math.max(nextEffectiveMin, rangeBindingMin);
        }

        long nextEffectiveMax = baseMax;
        if (rangeBindingMax != null) {
            nextEffectiveMax = Math.min(nextEffectiveMax, rangeBindingMax);
        }

        this.effectiveMin = nextEffectiveMin;
        this.effectiveMax = nextEffectiveMax;
        // Bumped so that dependent validation is re-run with the new bounds
        boundsRevision.set(boundsRevision.get() + 1);
    }

}
