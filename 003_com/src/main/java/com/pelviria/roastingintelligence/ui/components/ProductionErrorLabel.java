package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.util.Icon;

import javafx.scene.control.Label;

/**
 * Production list entry of a roast whose data could not be loaded.
 */
public class ProductionErrorLabel extends Label {

    public ProductionErrorLabel(String message) {
        // The message wraps and carries the error icon.
        super(message, Icon.ERROR.load("icon--error"));
        getStyleClass().add("production-error-label");
        setWrapText(true);
    }
}
