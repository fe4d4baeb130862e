package com.pelviria.roastingintelligence.ui;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.InputMethodEvent;

import org.apache.commons.lang3.SystemUtils;

public final class MacOsFxUtil {

    private static final String IME_COMPOSITION_RESET_HANDLER_INSTALLED_PROPERTY = MacOsFxUtil.class.getName() + ".imeCompositionResetHandlerInstalled";

    /**
     * Workaround for IME compositions getting stuck on macOS: when a composition is deleted, input method events
     * are disabled on the scene and re-enabled on the next pulse. The handler is installed only once per control.
     * @param textInput
     */
    public static void installImeCompositionResetWorkaround(TextInputControl textInput) {
        // Does nothing for a null control or on platforms other than macOS.
        if (textInput == null || !SystemUtils.IS_OS_MAC_OSX) {
            return;
        }
        // The flag in the control's properties keeps repeated calls from stacking several
        // handlers.
        if (Boolean.TRUE.equals(textInput.getProperties().get(IME_COMPOSITION_RESET_HANDLER_INSTALLED_PROPERTY))) {
            return;
        }
        textInput.getProperties().put(IME_COMPOSITION_RESET_HANDLER_INSTALLED_PROPERTY, Boolean.TRUE);
        textInput.addEventHandler(InputMethodEvent.INPUT_METHOD_TEXT_CHANGED, event -> {
            final Scene scene = textInput.getScene();
            // A composition counts as deleted when nothing is being composed and either nothing
            // was committed or the committed text contains a backspace character.
            final boolean deletedComposition = event.getComposed().isEmpty() && (event.getCommitted().isEmpty() || event.getCommitted().indexOf(0x08) >= 0 /* committed contained backspace */);
            if (deletedComposition && scene != null) {
                enableInputMethodEvents(scene, false);
                // Re-enabled on a later pulse instead of right away, so the current composition
                // state is dropped first.
                Platform.runLater(() -> enableInputMethodEvents(scene, true));
            }
        });
    }

    /**
     * Scene.enableInputMethodEvents is package-private in JavaFX 21, so it is called reflectively.
     */
    private static void enableInputMethodEvents(Scene scene, boolean enable) {
        try {
            java.lang.reflect.Method method = Scene.class.getDeclaredMethod("enableInputMethodEvents", boolean.class);
            method.setAccessible(true);
            method.invoke(scene, enable);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // the workaround is skipped where the method can't be reached
        }
    }

    private MacOsFxUtil() {
        // hidden constructor
    }
}
