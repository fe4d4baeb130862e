/*
 * Each constant owns one KeyCodeCombination built in its constructor. Key-based constants match
 * key events through that combination. The two wheel constants carry only modifiers and a display
 * text, and match() always rejects them.
 */
package com.pelviria.roastingintelligence.ui.util;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

/**
 * The application's keyboard shortcuts. "CTRL" is the platform shortcut key (Cmd on macOS). The
 * wheel shortcuts are shown with a custom key text and never match a key event.
 */
public enum KeyboardShortcut {

    ESC(KeyCode.ESCAPE),
    F1(KeyCode.F1),
    F11(KeyCode.F11),
    CTRL_F11(KeyCode.F11, KeyCombination.SHORTCUT_DOWN),
    CTRL_E(KeyCode.E, KeyCombination.SHORTCUT_DOWN),
    CTRL_P(KeyCode.P, KeyCombination.SHORTCUT_DOWN),
    CTRL_R(KeyCode.R, KeyCombination.SHORTCUT_DOWN),
    CTRL_S(KeyCode.S, KeyCombination.SHORTCUT_DOWN),
    CTRL_COMMA(KeyCode.COMMA, KeyCombination.SHORTCUT_DOWN),
    SHIFT_CTRL_COMMA(KeyCode.COMMA, KeyCombination.SHIFT_DOWN, KeyCombination.SHORTCUT_DOWN),
    CTRL_ENTER(KeyCode.ENTER, KeyCombination.SHORTCUT_DOWN),
    SHIFT_ENTER(KeyCode.ENTER, KeyCombination.SHIFT_DOWN),
    SHIFT_CTRL_ENTER(KeyCode.ENTER, KeyCombination.SHIFT_DOWN, KeyCombination.SHORTCUT_DOWN),
    CTRL_ESC(KeyCode.ESCAPE, KeyCombination.SHORTCUT_DOWN),
    SHIFT_CTRL_A(KeyCode.A, KeyCombination.SHIFT_DOWN, KeyCombination.SHORTCUT_DOWN),
    ADD(KeyCode.ADD),
    SUBTRACT(KeyCode.SUBTRACT),
    ARROW_UP(KeyCode.UP),
    ARROW_DOWN(KeyCode.DOWN),
    CTRL_ARROW_LEFT(KeyCode.LEFT, KeyCombination.SHORTCUT_DOWN),
    CTRL_ARROW_RIGHT(KeyCode.RIGHT, KeyCombination.SHORTCUT_DOWN),
    /**
     * Both wheel constants have the same modifiers and text, so their combinations are equal and
     * they differ only as constants.
     */
    CTRL_WHEEL_SLIDER("Wheel", KeyCombination.SHORTCUT_DOWN),
    CTRL_WHEEL_CHART("Wheel", KeyCombination.SHORTCUT_DOWN),
    CTRL_1(KeyCode.DIGIT1, KeyCombination.SHORTCUT_DOWN),
    CTRL_2(KeyCode.DIGIT2, KeyCombination.SHORTCUT_DOWN),
    CTRL_3(KeyCode.DIGIT3, KeyCombination.SHORTCUT_DOWN),
    CTRL_4(KeyCode.DIGIT4, KeyCombination.SHORTCUT_DOWN),
    CTRL_5(KeyCode.DIGIT5, KeyCombination.SHORTCUT_DOWN);

    private final KeyCodeCombination keyCodeCombination;

    /** Text shown instead of the key name, or null */
    private final String customKeyText;

    KeyboardShortcut(KeyCode keyCode, KeyCombination.Modifier... modifiers) {
        // Modifiers not listed must be up for a match, so CTRL_ENTER does not fire on
        // Shift+Ctrl+Enter.
        this.keyCodeCombination = new KeyCodeCombination(keyCode, modifiers);
        this.customKeyText = null;
    }

    KeyboardShortcut(String customKeyText, KeyCombination.Modifier... modifiers) {
        // ALL_CANDIDATES fills the required key code slot. The combination is kept for its
        // modifiers and display, never for matching.
        this.keyCodeCombination = new KeyCodeCombination(KeyCode.ALL_CANDIDATES, modifiers);
        this.customKeyText = customKeyText;
    }

    public KeyCodeCombination getKeyCodeCombination() {
        return keyCodeCombination;
    }

    public String getCustomKeyText() {
        return customKeyText;
    }

    public boolean match(KeyEvent event) {
        // The text check comes first, so the placeholder key code is never compared against an
        // event.
        return customKeyText == null && keyCodeCombination.match(event);
    }
}
