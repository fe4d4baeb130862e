/*
 * Checks KeyboardShortcut.match against key events that are built by hand. A shortcut matches only
 * when both its key and its exact set of modifiers match, and wheel shortcuts never match a key.
 * The JavaFX toolkit is started once for the class, tolerating one that is already running.
 */
package com.pelviria.roastingintelligence.ui.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.application.Platform;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KeyboardShortcutTest {

    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> {
            });
        } catch (IllegalStateException alreadyStarted) {
            // started by another test
        }
    }

    /**
     * Builds a key-press event with the given Shift and Ctrl states; Alt and Meta are always
     * false.
     */
    private static KeyEvent pressed(KeyCode code, boolean shift, boolean control) {
        return new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, shift, control, false, false);
    }

    @Test
    void matchesOnlyTheExactModifiers() {
        // on Linux the shortcut key is Ctrl
        assertTrue(KeyboardShortcut.CTRL_ENTER.match(pressed(KeyCode.ENTER, false, true)));
        assertFalse(KeyboardShortcut.CTRL_ENTER.match(pressed(KeyCode.ENTER, false, false)));
        // An extra Shift stops CTRL_ENTER from matching, while SHIFT_CTRL_ENTER needs exactly
        // Shift plus Ctrl.
        assertFalse(KeyboardShortcut.CTRL_ENTER.match(pressed(KeyCode.ENTER, true, true)));
        assertTrue(KeyboardShortcut.SHIFT_CTRL_ENTER.match(pressed(KeyCode.ENTER, true, true)));
        // ESC pressed with Ctrl does not match, because extra modifiers are rejected for plain
        // keys too.
        assertFalse(KeyboardShortcut.ESC.match(pressed(KeyCode.ESCAPE, false, true)));
    }

    @Test
    void wheelShortcutsNeverMatchKeys() {
        // ALL_CANDIDATES with Ctrl is just some key event; a wheel shortcut must reject any key
        // event.
        assertFalse(KeyboardShortcut.CTRL_WHEEL_CHART.match(pressed(KeyCode.ALL_CANDIDATES, false, true)));
    }
}
