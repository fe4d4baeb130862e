package com.pelviria.roastingintelligence.ui.util;

import com.sun.javafx.scene.control.behavior.TextFieldBehavior;
import com.sun.javafx.scene.control.inputmap.InputMap;
import com.sun.javafx.scene.control.inputmap.KeyBinding;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.FieldInfo;
import io.github.classgraph.ScanResult;

import java.lang.reflect.Field;
import java.util.Objects;

import javafx.scene.control.Skin;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.util.StringConverter;

/**
 * This class contains utility methods for {@link TextField} instances.
 */
public final class TextFieldUtils {

    /**
     * Holds the reflected "behavior" field, found on the first call and reused for every later
     * skin; it assumes all text field skins share the class seen on that first call.
     */
    private static Field behaviorField = null;

    /**
     * Indicates if the text field is dirty. This is the case if the formatter exists and the
     * field text does not match the string representation of the formatter's current value.
     *
     * @param field the text field
     * @param <T>   the type of the text fields value
     * @return true if the text field is dirty
     */
    public static <T> boolean isDirty(TextField field) {
        // The unchecked cast lets the converter and the value share one type parameter, so
        // toString accepts getValue without a cast at the call.
        TextFormatter<T> formatter = (TextFormatter<T>) field.getTextFormatter();
        if (formatter != null && formatter.getValueConverter() != null) {
            String text = field.getText();
            StringConverter<T> converter = formatter.getValueConverter();
            String formatted = converter.toString(formatter.getValue());
            // With no converter the field never counts as dirty, so Escape is never consumed and
            // keeps reaching parent handlers.
            return !Objects.equals(text, formatted);
        }
        return false;
    }

    /**
     * Set a formatter for the given text field. This ensures cancel edit works.
     *
     * @param field     the text field
     * @param formatter the text formatter
     */
    public static void setTextFormatter(TextField field, TextFormatter<?> formatter) {
        Objects.requireNonNull(field, "Null 'field' parameter.");
        Objects.requireNonNull(formatter, "Null 'formatter' parameter.");
        field.setTextFormatter(formatter);
        // Skins are created or replaced after the formatter is set, and each new skin brings a
        // fresh behavior and input map, so the Escape mapping is installed again on every skin
        // change.
        field.skinProperty().addListener((obs, oldSkin, newSkin) -> installCancel(field));
    }

    private static void cancelEdit(TextField field, KeyEvent ev) {
        // Dirtiness is checked before cancelEdit, because cancelling restores the text and would
        // always make the field look clean afterwards.
        if (isDirty(field)) {
            // keep the escape key from propagating any further.
            ev.consume();
        }
        field.cancelEdit();
    }

    private static TextFieldBehavior getBehaviorFieldValue(TextField textField) {
        try {
            Skin<?> skin = textField.getSkin();
            if (behaviorField == null) {
                String skinClassName = skin.getClass().getName();
                // The scan only accepts the skin's class, and visibility checks are switched off
                // so the private "behavior" field is found; system jars and modules are included
                // because the skin class lives in the JavaFX runtime.
                try (ScanResult scanResult = new ClassGraph().enableClassInfo().enableFieldInfo().enableSystemJarsAndModules().ignoreClassVisibility().ignoreFieldVisibility().acceptClasses(skinClassName).scan()) {
                    ClassInfo classInfo = scanResult.getClassInfo(skinClassName);
                    FieldInfo fieldInfo = classInfo.getFieldInfo("behavior");
                    behaviorField = fieldInfo.loadClassAndGetField();
                    behaviorField.setAccessible(true);
                }
            }
            return (TextFieldBehavior) behaviorField.get(skin);
        } catch (Exception ex) {
            // Any failure, including a null skin or a class with no "behavior" field, ends up here
            // as an unchecked exception thrown into the skin listener.
            throw new RuntimeException("Unable to find or access the 'behavior' field of the given text field.", ex);
        }
    }


    private static void installCancel(TextField textField) {
        // default key mappings are in com.sun.javafx.scene.control.behavior.TextFieldBehavior
        TextFieldBehavior behavior = getBehaviorFieldValue(textField);
        InputMap<TextField> inputMap = behavior.getInputMap();
        KeyBinding binding = new KeyBinding(KeyCode.ESCAPE);
        InputMap.KeyMapping keyMapping = new InputMap.KeyMapping(binding, e -> cancelEdit(textField, e));
        // Auto-consume is off so the handler alone decides whether Escape is consumed, and it does
        // so only for a dirty field.
        keyMapping.setAutoConsume(false);
        // Removing first keeps one Escape mapping when the skin changes more than once; this
        // relies on mappings comparing equal by their key binding rather than by their handler.
        inputMap.getMappings().remove(keyMapping);
        inputMap.getMappings().add(keyMapping);
    }

    // static class
    private TextFieldUtils() {
    }

}
