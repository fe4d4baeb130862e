/*
 * Shows an optional graphic label beside a text flow. Each new text is parsed into text nodes that
 * replace the flow's children, and when the parser rejects the text it is shown as one plain text
 * node.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

/**
 * Box showing a message text, which may carry the markup of {@link JavaFxUtil#parseHtmlToTextNodes}
 * (bold, italic, spans and links); callers may add buttons after the text.
 */
public class MessageBox extends HBox {

    private final Label label = new Label();

    private final TextFlow textFlow = new TextFlow();

    private final StringProperty text = new SimpleStringProperty(this, "text");

    public MessageBox() {
        getStyleClass().add("info-message");
        setAlignment(Pos.CENTER_LEFT);
        // the label only shows the graphic
        label.managedProperty().bind(label.graphicProperty().isNotNull());
        textFlow.getStyleClass().add("info-message__text");
        HBox.setHgrow(textFlow, Priority.SOMETIMES);
        // Runs only on a change, so the initial null text leaves the flow empty and setting the
        // same text again does not parse it again.
        text.addListener((o, oldText, newText) -> textFlow.getChildren().setAll(toTextNodes(newText)));
        getChildren().addAll(label, textFlow);
    }

    private static List<Text> toTextNodes(String text) {
        try {
            return JavaFxUtil.parseHtmlToTextNodes(text);
        } catch (IllegalArgumentException notMarkup) {
            return List.of(new Text(text));
        }
    }

    public String getText() {
        return text.get();
    }

    public void setText(String text) {
        this.text.set(text);
    }

    public StringProperty textProperty() {
        return text;
    }

    public ObjectProperty<Node> graphicProperty() {
        return label.graphicProperty();
    }

    public void setGraphic(Node graphic) {
        label.setGraphic(graphic);
    }
}
