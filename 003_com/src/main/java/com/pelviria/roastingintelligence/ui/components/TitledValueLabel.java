package com.pelviria.roastingintelligence.ui.components;

import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * A value with a small title above it.
 */
public class TitledValueLabel extends VBox {

    public TitledValueLabel(String title, String value) {
        getStyleClass().add("titled-value-label");
        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("titled-value-label__title");
        Label valueLabel = new Label(value);
        valueLabel.getStyleClass().add("titled-value-label__value");
        getChildren().addAll(titleLabel, valueLabel);
    }
}
