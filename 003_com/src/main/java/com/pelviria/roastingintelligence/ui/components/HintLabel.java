package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.util.Icon;

import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;

/**
 * Hint icon whose text is shown in its tooltip.
 */
public class HintLabel extends Label {

    public HintLabel() {
        getStyleClass().add("hint-label");
        setGraphic(Icon.INFO.load("icon--muted"));
        // Only the icon is displayed; text set on this label is not shown.
        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
    }
}
