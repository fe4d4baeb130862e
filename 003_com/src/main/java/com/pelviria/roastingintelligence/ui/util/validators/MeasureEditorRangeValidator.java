package com.pelviria.roastingintelligence.ui.util.validators;

import com.pelviria.roastingintelligence.ui.WindowManager;
import com.pelviria.roastingintelligence.ui.components.MeasureEditor;
import com.pelviria.roastingintelligence.ui.util.Validators;
import com.pelviria.roastingintelligence.ui.util.Validators.Status;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.beans.Observable;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.TextInputControl;
import javafx.stage.Window;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * Range validator for a MeasureEditor. The effective bounds are the base bounds narrowed by
 * optional temporary range-binding bounds, and out-of-range edits are rolled back to the previous
 * value.
 */
public class MeasureEditorRangeValidator extends AbstractValueValidator<Number> {
    private final MeasureEditor editor;
    /**
     * Reentrancy guard: updateValue sets it so that its own setValue does not trigger the value
     * listener again.
     */
    private final AtomicBoolean updatingValue = new AtomicBoolean(false);
    private final Number baseMin;
    private final Number baseMax;
    private Number effectiveMin;
    private Number effectiveMax;
    private Number rangeBindingMin;
    private Number rangeBindingMax;
    private Number originalValue;
    /**
     * A counter listed as a status dependency; bumping it forces re-validation when the bounds
     * change even though the text did not.
     */
    private final ObjectProperty<Long> boundsRevision = new SimpleObjectProperty<>(0L);
    
    /**
     * Creates a validator for a MeasureEditor which enforces a range on the value.
     * 
     * @param editor The MeasureEditor to validate
     * @param initialMin The minimum value
     * @param initialMax The maximum value
     */
    public MeasureEditorRangeValidator(final MeasureEditor editor, final Number initialMin, final Number initialMax) {
        super(editor.getInput(), editor);

        this.editor = editor;
        this.baseMin = initialMin;
        this.baseMax = initialMax;
        this.effectiveMin = initialMin;
        this.effectiveMax = initialMax;
        this.originalValue = editor.getValue();
        
        initListeners(createFocusChangeListener(), createStatusChangeListener(), createValueChangeListener());
        initStatusProvider(createStatusProvider());
        // Called again because getDefaultMessageProvider is overridden here and the super
        // constructor's call ran before this object was fully set up.
        initMessages();
        this.dependencies = new Observable[] { boundsRevision };
    }

    @Override
    protected ChangeListener<Boolean> createFocusChangeListener() {
        return (observable, oldFocused, newFocused) -> {
            if (newFocused == null) {
                return;
            }

            // While a temporary range binding is active, focus changes are only recorded
            if (Validators.isTemporaryRangeBindingActive(editor)) {
                if (newFocused) {
                    Validators.recordRangeFocusGain(editor);
                } else {
                    Validators.recordRangeFocusLoss(editor);
                }
                return;
            }

            if (!newFocused && !Validators.isValidValue(editor)) {
                WindowManager.get().getWindow("VALIDATOR_POPOVER_WINDOW_ID").ifPresent(Window::hide);
                // The restore can be turned off by putting Boolean false under this key in the
                // editor's properties. A missing or non-Boolean entry means restore.
                Object restoreOnFocusLost = editor.getProperties().getOrDefault("restoreOldValueOnFocusLost", true);
                if (restoreOnFocusLost instanceof Boolean b && !b) {
                    return;
                }
                if (originalValue != null) {
                    updateValue(originalValue);
                } else if (editor.isNullable()) {
                    updateValue(null);
                }
            } else if (newFocused) {
                // Regaining focus replays the current status, so an existing error popover shows
                // again.
                statusChangeListener.changed(highlightProperty(), null, getHighlight());
            }
        };
    }

    @Override
    protected ChangeListener<Number> createValueChangeListener() {
        return (observable, oldValue, newValue) -> {
            if (updatingValue.get()) {
                return;
            }

            // Value changes are ignored while a temporary range binding is active
            if (Validators.isTemporaryRangeBindingActive(editor)) {
                return;
            }

            Object restoreOnError = editor.getProperties().getOrDefault("restoreOldValueOnError", true);
            if (restoreOnError instanceof Boolean b && !b) {
                return;
            }

            // The last valid value is remembered, so a later focus loss restores the value that
            // was set before the invalid edit.
            originalValue = Validators.isValidValue(editor) ? newValue : oldValue;
            if (!Validators.isValidValue(editor)) {
                if (oldValue != null) {
                    updateValue(oldValue);
                } else if (editor.isNullable()) {
                    updateValue(null);
                }
            }
        };
    }

    @Override
    protected Supplier<String> getDefaultMessageProvider() {
        // Provide default message with range
        return () -> Messages.m_("Value must be between {0} and {1}", effectiveMin, effectiveMax);
    }

    @Override
    public void install() {
        super.install();
        this.editor.valueProperty().addListener(valueChangeListener);
    }

    @Override
    public void uninstall() {
        super.uninstall();
        this.editor.valueProperty().removeListener(valueChangeListener);
    }
    
    /**
     * Updates the value of the MeasureEditor, ignoring nested calls made while an update is in progress.
     * 
     * @param newValue The new value to set
     */
    public void updateValue(final Number newValue) {
        // Nested calls made during an update are dropped rather than queued.
        if (updatingValue.compareAndSet(false, true)) {
            try {
                editor.setValue(newValue);
            } finally {
                updatingValue.set(false);
            }
        }
    }
    
    /**
     * Get the current effective minimum value for this editor.
     * 
     * @return The current minimum value
     */
    public Number getEffectiveMin() {
        return effectiveMin;
    }
    
    /**
     * Get the current effective maximum value for this editor.
     * 
     * @return The current maximum value
     */
    public Number getEffectiveMax() {
        return effectiveMax;
    }
    
    /**
     * Update the temporary lower bound imposed by range bindings.
     *
     * @param rangeBindingMin The lower temporary bound, or null
     */
    public void setRangeBindingMin(final Number rangeBindingMin) {
        this.rangeBindingMin = rangeBindingMin;
        updateEffectiveBounds();
    }

    /**
     * Update the temporary upper bound imposed by range bindings.
     *
     * @param rangeBindingMax The upper temporary bound, or null
     */
    public void setRangeBindingMax(final Number rangeBindingMax) {
        this.rangeBindingMax = rangeBindingMax;
        updateEffectiveBounds();
    }

    /**
     * Clears range-binding temporary bounds and restores the base bounds.
     */
    public void clearRangeBindingBounds() {
        this.rangeBindingMin = null;
        this.rangeBindingMax = null;
        updateEffectiveBounds();
    }
    
    /**
     * Blank text is valid only for nullable editors. Text that fails to parse, parses to null, or
     * falls outside the inclusive effective range is an ERROR.
     */
    private Function<TextInputControl, Status> createStatusProvider() {
        return textInputControl -> {
            String text = textInputControl.getText();
            if (StringUtils.isBlank(text)) {
                return editor.isNullable() ? Status.NONE : Status.ERROR;
            }

            try {
                final Number number = (Number) textInputControl.getTextFormatter().getValueConverter().fromString(text);
                if (number == null) {
                    return Status.ERROR;
                }
                final double n = number.doubleValue();
                
                // Check if the value is within the range
                return (n >= effectiveMin.doubleValue() && n <= effectiveMax.doubleValue()) 
                        ? Status.NONE 
                        : Status.ERROR;
            } catch (Exception e) {
                return Status.ERROR;
            }
        };
    }

    /**
     * Each temporary bound can only narrow the base range: the larger minimum and the smaller
     * maximum win. Example: base 0..100 with a binding minimum of 20 gives 20..100. Bounds that
     * cross, such as a minimum of 60 and a maximum of 50, make every value an ERROR.
     */
    private void updateEffectiveBounds() {
        double nextEffectiveMin = baseMin.doubleValue();
        if (rangeBindingMin != null) {
            nextEffectiveMin = Math.max(nextEffectiveMin, rangeBindingMin.doubleValue());
        }

        double nextEffectiveMax = baseMax.doubleValue();
        if (rangeBindingMax != null) {
            nextEffectiveMax = Math.min(nextEffectiveMax, rangeBindingMax.doubleValue());
        }

        this.effectiveMin = nextEffectiveMin;
        this.effectiveMax = nextEffectiveMax;
        this.boundsRevision.set(this.boundsRevision.get() + 1L);
    }
}
