/*
 * Stage whose scene is a border pane with a right-aligned row of buttons at the bottom. Callers
 * place their content through getRoot and append buttons by chaining withButton, and each button
 * goes after the ones added before it.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxController;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

/**
 * Window with a content area and a button bar at the bottom.
 */
public class ButtonBarWindow extends Stage {

    private final BorderPane root = new BorderPane();

    private final HBox buttonBar = new HBox(8);

    public ButtonBarWindow() {
        root.getStyleClass().add("button-bar-window");
        buttonBar.getStyleClass().addAll("button-bar", "button-bar--reversable");
        buttonBar.setAlignment(Pos.CENTER_RIGHT);
        // Only the bottom region is taken, so the centre and the other regions stay free for the
        // caller's content.
        root.setBottom(buttonBar);
        Scene scene = new Scene(root);
        scene.getStylesheets().add(JavaFxController.STYLE_SHEET);
        setScene(scene);
    }

    public BorderPane getRoot() {
        return root;
    }

    public ButtonBarWindow withButton(String text, EventHandler<ActionEvent> handler) {
        return withButton(text, false, false, handler);
    }

    /**
     * The default button reacts to Enter and the cancel button to Escape. The method returns this
     * so calls can be chained, e.g. withButton("OK", true, false, h).withButton("Cancel", false,
     * true, h2).
     */
    public ButtonBarWindow withButton(String text, boolean defaultButton, boolean cancelButton, EventHandler<ActionEvent> handler) {
        Button button = new Button(text);
        button.setDefaultButton(defaultButton);
        button.setCancelButton(cancelButton);
        button.setOnAction(handler);
        buttonBar.getChildren().add(button);
        return this;
    }
}
