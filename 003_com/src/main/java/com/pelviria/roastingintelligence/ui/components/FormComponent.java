/*
 * Form section whose FXML children go into the inner content box, under a title label that
 * disappears when no title is set.
 */
package com.pelviria.roastingintelligence.ui.components;

import javafx.beans.DefaultProperty;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * Section of a form: a title above the section's fields.
 */
@DefaultProperty("content")
public class FormComponent extends VBox {

    private final Label titleLabel = new Label();

    private final VBox content = new VBox();

    public FormComponent() {
        getStyleClass().add("form-component");
        titleLabel.getStyleClass().add("form-component__title");
        content.getStyleClass().add("form-component__content");
        titleLabel.managedProperty().bind(titleLabel.visibleProperty());
        // Empty or null text hides the title, and the managed binding then removes its space.
        titleLabel.visibleProperty().bind(titleLabel.textProperty().isNotEmpty());
        getChildren().addAll(titleLabel, content);
    }

    public Label getTitleLabel() {
        return titleLabel;
    }

    public String getTitle() {
        return titleLabel.getText();
    }

    public void setTitle(String title) {
        titleLabel.setText(title);
    }

    /**
     * Returns the inner box's children, which is where the default property puts FXML children,
     * not this VBox's own children.
     */
    public ObservableList<Node> getContent() {
        return content.getChildren();
    }
}
