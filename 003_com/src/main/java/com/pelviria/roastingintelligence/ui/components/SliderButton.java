package com.pelviria.roastingintelligence.ui.components;

import javafx.scene.control.Button;
import javafx.scene.layout.StackPane;

/**
 * Wrapper of a control slider button that sets the slider to a fixed value.
 */
public class SliderButton extends StackPane {

    private final Button button = new Button();

    /**
     * Fixed at construction; this class only stores it and sets no action on the button.
     */
    private final int value;

    public SliderButton(int value) {
        this.value = value;
        getStyleClass().add("control-slider__btn-wrapper");
        button.getStyleClass().add("control-slider__btn");
        // Lets the button fill the wrapper's width instead of keeping its preferred width.
        button.setMaxWidth(Double.MAX_VALUE);
        getChildren().add(button);
    }

    public Button getButton() {
        return button;
    }

    public int getValue() {
        return value;
    }
}
