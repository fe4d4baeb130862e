/*
 * Renders a key combination as one styled label per key inside an inner box. setCustomKeyCode
 * rebuilds that box, and the shortcut constructor places a description and a flexible spacer
 * before it.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

import org.apache.commons.lang3.SystemUtils;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * Shows a key combination as a row of keys, optionally followed by the shortcut's description.
 */
public class KeyCodeCombinationLabel extends HBox {

    private final HBox keys = new HBox(2);

    public KeyCodeCombinationLabel() {
        super(8);
        getStyleClass().add("key-code-combination-label");
        keys.setAlignment(Pos.CENTER_LEFT);
        setAlignment(Pos.CENTER_LEFT);
        getChildren().add(keys);
    }

    /**
     * Shows only the keys, with no description.
     */
    public KeyCodeCombinationLabel(KeyCodeCombination combination) {
        this();
        setKeyCode(combination);
    }

    /** A shortcut row of the shortcuts list: the description and then the keys. */
    public KeyCodeCombinationLabel(KeyboardShortcut shortcut) {
        this();
        setCustomKeyCode(shortcut.getCustomKeyText(), shortcut.getKeyCodeCombination());
        Label description = new Label(Messages.m_(shortcut));
        description.getStyleClass().add("key-code-combination-label__description");
        description.setWrapText(true);
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        // Replaces the children so the description comes first and the spacer pushes the keys to
        // the right edge.
        getChildren().setAll(description, spacer, keys);
    }

    public void setKeyCode(KeyCodeCombination combination) {
        setCustomKeyCode(null, combination);
    }

    /** Shows the modifiers of the combination and the given text in place of its key, if set. */
    public void setCustomKeyCode(String keyText, KeyCodeCombination combination) {
        List<String> names = new ArrayList<>();
        // Modifiers are listed in a fixed order: Shift, Ctrl, Alt, Meta, then Shortcut, with their
        // own forms on macOS. For example, Shortcut+S on Windows gives Ctrl followed by S.
        if (combination.getShift() == KeyCombination.ModifierValue.DOWN) {
            names.add(SystemUtils.IS_OS_MAC ? "\u21e7" : "Shift");
        }
        if (combination.getControl() == KeyCombination.ModifierValue.DOWN) {
            names.add(SystemUtils.IS_OS_MAC ? "\u2303" : "Ctrl");
        }
        if (combination.getAlt() == KeyCombination.ModifierValue.DOWN) {
            names.add(SystemUtils.IS_OS_MAC ? "\u2325" : "Alt");
        }
        if (combination.getMeta() == KeyCombination.ModifierValue.DOWN) {
            names.add(SystemUtils.IS_OS_MAC ? "\u2318" : "Meta");
        }
        if (combination.getShortcut() == KeyCombination.ModifierValue.DOWN) {
            names.add(SystemUtils.IS_OS_MAC ? "\u2318" : "Ctrl");
        }
        // A custom text replaces only the key name, not the modifiers.
        names.add(keyText != null ? keyText : combination.getCode().getName());
        // Old keys are removed first, so each call replaces the previous combination.
        keys.getChildren().clear();
        for (String name : names) {
            // Every name goes through the Keyboard message context before it is shown.
            Label key = new Label(Messages.c_("Keyboard", name));
            key.getStyleClass().add("key-code-combination-label__key");
            keys.getChildren().add(key);
        }
    }
}
