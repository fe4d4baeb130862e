/*
 * Gives a combo box a status of NONE, WARNING or ERROR, shown through style classes and an icon
 * and message in the editor. For this, the editor gets a TextFieldWithIconAndMessageSkin. Setting
 * the highlight property fires the listener that initialize installs, which rewrites the style
 * classes and the icon. The message goes straight to the skin. If the editor's skin is anything
 * else, the setters only log a warning and the message getter returns null.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.skin.TextFieldWithIconAndMessageSkin;
import com.pelviria.roastingintelligence.ui.util.Icon;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Skin;
import javafx.scene.control.TextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComboBoxHighlight<T> extends ComboBox<T> {

    public enum Status {
        NONE,
        WARNING,
        ERROR
    }

    private static final Logger logger = LoggerFactory.getLogger(ComboBoxHighlight.class);
    private final ObjectProperty<Status> highlight = new SimpleObjectProperty<>();

    public ComboBoxHighlight() {
        initialize();
    }

    public ObjectProperty<Status> highlightProperty() {
        return highlight;
    }

    /**
     * Returns the current status, which is null until one is set.
     */
    public Status isHighlight() {
        return highlight.get();
    }


    public void setHighlight(Status highlight) {
        this.highlight.set(highlight);
    }

    public String getHighlightMessage() {
        TextField editor = getEditor();
        return (editor.getSkin() instanceof TextFieldWithIconAndMessageSkin skin) ? skin.getMessage() : null;
    }

    public void setHighlightMessage(String message) {
        TextField editor = getEditor();
        if (editor.getSkin() instanceof TextFieldWithIconAndMessageSkin skin) {
            skin.setMessage(message);
        } else {
            logger.warn("ComboBox editor skin is not the expected TextFieldWithIconAndMessageSkin");
        }
    }

    private void initialize() {
        TextField comboBoxEditor = getEditor();
        // The skin must be installed before the listener below runs, because the icon and message
        // calls look for it on the editor.
        comboBoxEditor.setSkin(new TextFieldWithIconAndMessageSkin(comboBoxEditor));
        JavaFxUtil.addStyleIfNotPresent(getStyleClass(), "custom-skin");
        // The listener fires only on a change, so setting the same status twice does nothing.
        highlight.addListener((observable, oldValue, newValue) -> {
            ObservableList<String> styleClass = getStyleClass();
            // All three classes are cleared first, so switching from ERROR to WARNING leaves only
            // the new class. For NONE or null, the "custom-skin" class added at construction is
            // removed too and stays off.
            styleClass.removeAll("validation-error", "validation-warning", "custom-skin");
            TextField editor = getEditor();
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
                    skin.setIcon(null);
                }
            } else {
                logger.warn("ComboBox editor skin is not the expected TextFieldWithIconAndMessageSkin");
            }
        });
    }
}
