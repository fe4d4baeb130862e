package com.pelviria.roastingintelligence.ui.components;

import javafx.geometry.NodeOrientation;
import javafx.scene.control.TitledPane;

/**
 * Titled pane whose expand arrow sits at the right end of the title bar.
 */
public class TitledPaneRight extends TitledPane {

    public TitledPaneRight() {
        getStyleClass().add("titled-pane-right");
        // the header is mirrored so the arrow goes right; the content keeps its orientation
        setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        // A listener rather than a one-off call, so content set after construction is switched
        // back to left-to-right.
        contentProperty().addListener((s, o, n) -> {
            if (n != null) {
                n.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
            }
        });
        // The graphic sits in the mirrored header, so it is switched back the same way.
        graphicProperty().addListener((s, o, n) -> {
            if (n != null) {
                n.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
            }
        });
    }
}
