/*
 * Checks a TextInputControl's text against null, blank and length rules, and while installed
 * reverts edits that make the text invalid. A status provider gives ERROR or NONE. The text
 * listener remembers the text before each user edit and writes it back when the control is
 * reported invalid. The focus listener restores that remembered text when focus leaves while the
 * text is invalid. Either kind of revert is turned off by setting restoreOldValueOnError or
 * restoreOldValueOnFocusLost to Boolean.FALSE in the control's properties. install must be called
 * for the text listener to be attached.
 */
package com.pelviria.roastingintelligence.ui.util.validators;

import com.pelviria.roastingintelligence.ui.WindowManager;
import com.pelviria.roastingintelligence.ui.util.Validators;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TextInputControl;
import javafx.stage.Window;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.util.Messages;

public class StringEditorValidator extends AbstractValidator {

    private final int minLength;
    private final int maxLength;
    private final boolean nullAllowed;
    private final boolean blankAllowed;
    /**
     * Set while this class writes the text itself, so the text listener ignores changes it caused.
     */
    private final AtomicBoolean updatingValue = new AtomicBoolean(false);

    private final ChangeListener<String> valueChangeListener;
    /**
     * The text as it was before the most recent user edit. It starts as the control's initial text
     * and is the value restored on focus loss.
     */
    private String originalValue;

    public StringEditorValidator(TextInputControl textInputControl,
                                 boolean nullAllowed, boolean blankAllowed,
                                 int minLength, int maxLength) {
        super(textInputControl, textInputControl.getParent());
        this.nullAllowed = nullAllowed;
        this.blankAllowed = blankAllowed;
        this.minLength = minLength;
        this.maxLength = maxLength;
        // Created here but attached to textProperty only in install and detached in uninstall.
        this.valueChangeListener = createValueChangeListener();
        this.originalValue = textInputControl.getText();

        initListeners(createFocusChangeListener(), createStatusChangeListener());
        initStatusProvider(createStatusProvider());
        initMessages();
    }

    /**
     * This correctly restores the old value on focus lost
     */
    @Override
    protected ChangeListener<Boolean> createFocusChangeListener() {
        return (ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            // Guards against a null focus value before it is unboxed.
            if (newValue == null) {
                return;
            }

            // The restore path runs only when focus is lost and the text is invalid; gaining focus
            // takes the other branch.
            boolean invalidOnFocusLost = !newValue && !Validators.isValidValue(textInputControl);
            if (invalidOnFocusLost) {
                // Hide validator windows (maybe restoring old value, when marked invalid)
                WindowManager.get().getWindow("VALIDATOR_POPOVER_WINDOW_ID").ifPresent(Window::hide);

                // A missing key defaults to TRUE, so restoring is on unless the key holds
                // Boolean.FALSE; a non-Boolean value also leaves it on.
                Object restoreOnFocusLost = textInputControl.getProperties()
                        .getOrDefault("restoreOldValueOnFocusLost", Boolean.TRUE);
                if ((restoreOnFocusLost instanceof Boolean) && !(Boolean) restoreOnFocusLost) {
                    return;
                }

                // Ensure old value is displayed and validators are run
                if ((originalValue != null || nullAllowed) && (StringUtils.isNotBlank(originalValue) || blankAllowed)) {
                    updateValue(originalValue);
                }
            } else if (newValue) {
                // On focus gain the status listener is fired again with the current highlight, so
                // the control's decoration is refreshed.
                statusChangeListener.changed(highlightProperty(), null, getHighlight());
            }
        };
    }

    @Override
    protected Supplier<String> getDefaultMessageProvider() {
        if (textInputControl == null) {
            return super.getDefaultMessageProvider();
        }

        // The message is chosen by the null/blank flags, and minLength and maxLength are filled
        // into the text when the supplier is called.
        if (nullAllowed && blankAllowed) {
            return () -> Messages.m_(
                    "Value must be between {0} and {1} characters long"
                    , minLength, maxLength);
        } else if (nullAllowed) {
            return () -> Messages.m_(
                    "Value must not be blank and must be between {0} and {1} characters long"
                    , minLength, maxLength);
        } else if (blankAllowed) {
            return () -> Messages.m_(
                    "Value must be between {0} and {1} characters long"
                    , minLength, maxLength);
        } else {
            return () -> Messages.m_(
                    "Value must not be null or blank, and must be between {0} and {1} characters long"
                    , minLength, maxLength);
        }
    }

    @Override
    public void install() {
        super.install();
        textInputControl.textProperty().addListener(valueChangeListener);
    }

    @Override
    public void uninstall() {
        super.uninstall();
        textInputControl.textProperty().removeListener(valueChangeListener);
    }

    public void updateValue(String newValue) {
        // compareAndSet makes a nested call made during setText a no-op instead of recursing. The
        // finally block clears the flag even if setText throws.
        if (updatingValue.compareAndSet(false, true)) {
            try {
                textInputControl.setText(newValue);
            } finally {
                updatingValue.set(false);
            }
        }
    }

    private ChangeListener<String> createValueChangeListener() {
        return (observable, oldValue, newValue) -> {
            // Skips changes made by updateValue, including the revert below.
            if (updatingValue.get()) {
                return;
            }

            Object restoreOnError = textInputControl.getProperties()
                    .getOrDefault("restoreOldValueOnError", Boolean.TRUE);
            if ((restoreOnError instanceof Boolean) && !(Boolean) restoreOnError) {
                return;
            }

            // The previous text is kept even when the new text is valid. Example: typing "ab" then
            // "abc" stores "ab".
            originalValue = oldValue;
            // Example with maxLength 3: the change "abc" to "abcd" is reported invalid, so "abc"
            // is written back. If the old text fails the null or blank rules, the invalid text
            // stays.
            if (!Validators.isValidValue(textInputControl)
                    && (oldValue != null || nullAllowed) && (StringUtils.isNotBlank(oldValue) || blankAllowed)) {
                updateValue(oldValue);
            }
        };
    }

    private Function<TextInputControl, Validators.Status> createStatusProvider() {
        return textInputControl -> {
            String text = textInputControl.getText();
            // Rules are checked in order: null, then blank, then length, with inclusive bounds.
            // Example with min 2 and max 5: "a" gives ERROR and "abc" gives NONE. "  " with
            // blankAllowed true goes on to the length check.
            if (text == null) {
                return nullAllowed ? Validators.Status.NONE : Validators.Status.ERROR;
            } else if (StringUtils.isBlank(text) && !blankAllowed) {
                return Validators.Status.ERROR;
            }

            int length = text.length();
            if (length < minLength || length > maxLength) {
                return Validators.Status.ERROR;
            } else {
                return Validators.Status.NONE;
            }
        };
    }

}
