package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.skin.TextFieldWithIconAndMessageSkin;
import com.pelviria.roastingintelligence.ui.util.Icon;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Skin;
import javafx.scene.control.TextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@code ComboBoxHighlight} class extends {@link ComboBox} to provide
 * visual highlighting for warnings and errors. It uses properties and
 * custom skins to visually indicate the status of the component.
 *
 * @param <T> the type of the items in the combo box
 */
public class ComboBoxHighlight<T> extends ComboBox<T> {

    /**
     * Enum representing the highlight status of the combo box.
     */
    public enum Status {
        NONE,
        WARNING,
        ERROR
    }

    /**
     * Logger instance for logging warnings.
     */
    private static final Logger logger = LoggerFactory.getLogger(ComboBoxHighlight.class);

    /**
     * Property holding the current highlight status.
     */
    private final ObjectProperty<Status> highlight = new SimpleObjectProperty<>();

    /**
     * Default constructor for ComboBoxHighlight. Initializes the combo box
     * with custom skin and listeners for handling highlight status changes.
     */
    public ComboBoxHighlight() {
        // Installs the custom editor skin before any highlight is set, so the listener finds the
        // skin it needs for the icon.
        initialize();
    }

    /**
     * Provides access to the property representing the highlight status.
     *
     * @return the highlight status property
     */
    public ObjectProperty<Status> highlightProperty() {
        return highlight;
    }

    /**
     * Retrieves the current highlight status.
     *
     * @return the current highlight status
     */
    public Status isHighlight() {
        return highlight.get();
    }

    /**
     * Sets the highlight status.
     *
     * @param highlight the new highlight status
     */
    public void setHighlight(Status highlight) {
        this.highlight.set(highlight);
    }

    /**
     * Gets the current highlight message from the editor's skin.
     *
     * @return the current highlight message
     */
    public String getHighlightMessage() {
        TextField editor = this.getEditor();
        // Returns null when the editor skin has been replaced by one that is not the custom skin.
        return editor.getSkin() instanceof TextFieldWithIconAndMessageSkin skin ? skin.getMessage() : null;
    }

    /**
     * Sets the highlight message in the editor's skin.
     *
     * @param message the new highlight message
     */
    public void setHighlightMessage(String message) {
        TextField editor = this.getEditor();
        if (editor.getSkin() instanceof TextFieldWithIconAndMessageSkin skin) {
            skin.setMessage(message);
        } else {
            logger.warn("ComboBox editor skin is not the expected TextFieldWithIconAndMessageSkin");
        }
    }

    /**
     * Initializes the ComboBox with custom skin and sets up a listener
     * to handle changes in the highlight status.
     */
    private void initialize() {
        TextField comboBoxEditor = this.getEditor();
        comboBoxEditor.setSkin(new TextFieldWithIconAndMessageSkin(comboBoxEditor));
        // Starts with the custom-skin style even though no highlight is set yet.
        JavaFxUtil.addStyleIfNotPresent(getStyleClass(), "custom-skin");
        highlight.addListener((ObservableValue<? extends Status> observable, Status oldValue, Status newValue) -> {
            ObservableList<String> styleClass = this.getStyleClass();
            // Removes every highlight style before adding the new one, so a change from error to
            // warning leaves no error style behind; custom-skin is removed too and only added back
            // for error or warning.
            styleClass.removeAll(
                    "validation-error",
                    "validation-warning",
                    "custom-skin"
            );
            TextField editor = this.getEditor();
            Skin editorSkin = editor.getSkin();
            if (editorSkin instanceof TextFieldWithIconAndMessageSkin skin) {
                if (newValue == Status.ERROR) {
                    JavaFxUtil.addStyleIfNotPresent(styleClass, "validation-error");
                    JavaFxUtil.addStyleIfNotPresent(styleClass, "custom-skin");
                    skin.setIcon(Icon.ERROR.load("icon--error"));
                } else if (newValue == Status.WARNING) {
                    JavaFxUtil.addStyleIfNotPresent(styleClass, "validation-warning");
                    JavaFxUtil.addStyleIfNotPresent(styleClass, "custom-skin");
                    skin.setIcon(Icon.WARNING.load("icon--warning"));
                } else {
                    // NONE and null both clear the icon and leave no highlight style.
                    skin.setIcon(null);
                }
            } else {
                logger.warn("ComboBox editor skin is not the expected TextFieldWithIconAndMessageSkin");
            }
        });
    }
}
