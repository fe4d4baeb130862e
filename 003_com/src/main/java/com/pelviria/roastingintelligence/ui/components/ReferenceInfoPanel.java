/*
 * A centered, stateless panel with an info icon and title above a wrapping explanation. It has no
 * state and no behavior beyond this fixed content.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.util.Icon;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import org.pelviria.roastingintelligence.util.Messages;

/**
 * Shown in place of the reference overview when the selected profile has no reference.
 */
public class ReferenceInfoPanel extends VBox {

    public ReferenceInfoPanel() {
        super(8);
        getStyleClass().add("reference-info-panel");
        setAlignment(Pos.CENTER);
        Label title = new Label(Messages.m_("Profile without reference"), Icon.INFO.load("icon--muted"));
        title.getStyleClass().add("reference-info-panel__title");
        Label text = new Label(Messages.m_("For more information about setting a reference, visit our manual:"));
        // Wrapping lets the panel be narrower than the sentence.
        text.setWrapText(true);
        getChildren().addAll(title, text);
    }
}
