package com.pelviria.roastingintelligence.ui.util;

import java.util.Objects;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Listens to a value and is <code>true</code> while the value differs from its original value.
 */
public class DirtyListener<T> extends SimpleBooleanProperty implements ChangeListener<T> {

    private T originalValue;

    /**
     * Starts out not dirty. It only tracks a value after being added as a listener to that value.
     */
    public DirtyListener(T originalValue) {
        this.originalValue = originalValue;
    }

    /** Takes the given (current) value as the new original, so the value is no longer dirty. */
    public void setOriginalValue(T originalValue) {
        this.originalValue = originalValue;
        set(false);
    }

    public T getOriginalValue() {
        return originalValue;
    }

    /**
     * The new value is compared with the original, not with oldValue, so changing back to the
     * original clears the flag. Two nulls count as equal.
     */
    @Override
    public void changed(ObservableValue<? extends T> observable, T oldValue, T newValue) {
        set(!Objects.equals(originalValue, newValue));
    }
}
