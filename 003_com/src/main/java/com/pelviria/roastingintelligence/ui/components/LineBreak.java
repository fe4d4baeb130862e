package com.pelviria.roastingintelligence.ui.components;

import javafx.scene.text.Text;

/**
 * A line break inside a text flow.
 */
public class LineBreak extends Text {

    public LineBreak() {
        // In a text flow, this text ends the current line.
        super("\n");
    }
}
