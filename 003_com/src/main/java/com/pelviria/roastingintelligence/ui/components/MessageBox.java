package com.pelviria.roastingintelligence.ui.components;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * Box showing a message text; callers may add buttons after the text.
 */
public class MessageBox extends HBox {

    private final Label label = new Label();

    public MessageBox() {
        getStyleClass().add("info-message");
        setAlignment(Pos.CENTER_LEFT);
        label.setWrapText(true);
        label.getStyleClass().add("info-message__text");
        HBox.setHgrow(label, Priority.SOMETIMES);
        getChildren().add(label);
    }

    public String getText() {
        return label.getText();
    }

    public void setText(String text) {
        label.setText(text);
    }

    public StringProperty textProperty() {
        return label.textProperty();
    }

    public ObjectProperty<Node> graphicProperty() {
        return label.graphicProperty();
    }

    public void setGraphic(Node graphic) {
        label.setGraphic(graphic);
    }
}
