/*
 * Adds a typed value listener to the base validator and keeps a flagged field's text left-aligned.
 * On ERROR or WARNING it saves the field's alignment in its properties under the Pos class key and
 * forces CENTER_LEFT, and on every status change it first puts the saved alignment back. Both
 * overrides cast the input to TextField, matching the constructor's parameter.
 */
package com.pelviria.roastingintelligence.ui.util.validators;

import com.pelviria.roastingintelligence.ui.util.Validators.Status;

import javafx.beans.value.ChangeListener;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;

public abstract class AbstractValueValidator<T> extends AbstractValidator {
    protected ChangeListener<T> valueChangeListener;

    protected AbstractValueValidator(final TextField textField, final Node container) {
        super(textField, container);
    }

    protected void initListeners(
            final ChangeListener<Boolean> focusChangeListener,
            final ChangeListener<Status> statusChangeListener, final ChangeListener<T> valueChangeListener) {
        initListeners(focusChangeListener, statusChangeListener);
        this.valueChangeListener = valueChangeListener;
    }

    @Override
    protected void restoreValidStatus(final TextInputControl textInputControl, final Node container) {
        super.restoreValidStatus(textInputControl, container);

        final var textField = (TextField) textInputControl;
        final var alignment = (Pos) textField.getProperties().get(Pos.class);
        if (alignment != null) {
            textField.setAlignment(alignment);
        }
    }

    @Override
    protected void updateChangedStatus(final TextInputControl textInputControl, final Node container, final Status status) {
        super.updateChangedStatus(textInputControl, container, status);

        final var textField = (TextField) textInputControl;
        // Since restore runs first, going from ERROR to WARNING puts the saved alignment back
        // before saving it again, so the stored value stays the field's own alignment.
        if (status == Status.ERROR || status == Status.WARNING) {
            // Store old alignment
            textField.getProperties().put(Pos.class, textField.getAlignment());
            // Ensure a center-left alignment
            textField.setAlignment(Pos.CENTER_LEFT);
        }
    }

    protected abstract ChangeListener<T> createValueChangeListener();
}
