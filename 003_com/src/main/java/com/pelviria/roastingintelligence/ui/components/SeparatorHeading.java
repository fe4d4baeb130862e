/*
 * Builds a section heading as an HBox holding a label and a separator. Every text accessor
 * delegates to the label, so binding textProperty binds the label's own text.
 */
package com.pelviria.roastingintelligence.ui.components;

import javafx.beans.property.StringProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * Heading of a section: a text followed by a horizontal line.
 */
public class SeparatorHeading extends HBox {

    private final Label label = new Label();

    public SeparatorHeading() {
        this(null);
    }

    public SeparatorHeading(String text) {
        super(8);
        getStyleClass().add("separator-heading");
        setAlignment(Pos.CENTER_LEFT);
        label.getStyleClass().add("separator-heading__text");
        label.setText(text);
        Separator separator = new Separator();
        // Without Hgrow the separator would keep its small preferred width instead of reaching the
        // right edge of the box.
        HBox.setHgrow(separator, Priority.ALWAYS);
        getChildren().addAll(label, separator);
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
}
