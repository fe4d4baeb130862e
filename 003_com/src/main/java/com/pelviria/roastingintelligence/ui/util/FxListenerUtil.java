package com.pelviria.roastingintelligence.ui.util;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public final class FxListenerUtil {
    private FxListenerUtil() {
        throw new IllegalStateException("No instance");
    }

    /**
     * This removes the given listener from the property prior to adding it to it, so the same listener is never
     * active multiple times on the property.
     */
    public static <T> void replaceListener(ObservableValue<T> property, ChangeListener<? super T> listener) {
        // A null listener is ignored instead of being passed to the property.
        if (listener == null) {
            return;
        }

        // Removing first makes the call idempotent: calling it twice still leaves one
        // registration.
        property.removeListener(listener);
        property.addListener(listener);
    }

    public static <T> void removeListener(ObservableValue<T> property, ChangeListener<? super T> listener) {
        if (listener != null) {
            property.removeListener(listener);
        }
    }
}
