/*
 * Builds the flick notice as a header row of icon, title and dismiss button above a wrapped
 * explanation. It only sets up the layout and exposes each part through getters, so the caller
 * fills, styles and wires them.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.util.Icon;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.pelviria.roastingintelligence.util.Messages;

/**
 * Notice of the flick prediction: the tendency with its icon, an explanation while a flick is
 * likely, and a dismiss button.
 */
public class FlickPredictionPanel extends VBox {

    private final Label flickTendencyIcon = new Label();

    private final Label flickTendencyLabel = new Label();

    private final Label flickParagraph = new Label(Messages.m_("A flick can be influenced by gas management around the first crack event."));

    private final Button dismissButton = new Button();

    public FlickPredictionPanel() {
        super(4);
        getStyleClass().add("flick-prediction-panel");
        // Hiding the panel also frees its space in the parent layout.
        managedProperty().bind(visibleProperty());
        // The icon label shows only its graphic, never text.
        flickTendencyIcon.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        flickTendencyLabel.getStyleClass().add("flick-prediction-panel__title");
        HBox.setHgrow(flickTendencyLabel, Priority.ALWAYS);
        // The growing title pushes the dismiss button to the right end of the header.
        flickTendencyLabel.setMaxWidth(Double.MAX_VALUE);
        dismissButton.setGraphic(Icon.CLOSE.load());
        dismissButton.getStyleClass().add("button--plain");
        HBox header = new HBox(4, flickTendencyIcon, flickTendencyLabel, dismissButton);
        header.setAlignment(Pos.CENTER_LEFT);
        flickParagraph.setWrapText(true);
        getChildren().addAll(header, flickParagraph);
    }

    public Label getFlickTendencyIcon() {
        return flickTendencyIcon;
    }

    public Label getFlickTendencyLabel() {
        return flickTendencyLabel;
    }

    public Label getFlickParagraph() {
        return flickParagraph;
    }

    /**
     * No action is set here; the caller attaches the dismiss handler.
     */
    public Button getDismissButton() {
        return dismissButton;
    }
}
