package com.pelviria.roastingintelligence.ui.components.skin;

import impl.org.controlsfx.skin.PopOverSkin;

import javafx.scene.Node;

import org.controlsfx.control.PopOver;

/**
 * Pop-over skin that never shows the title bar, not even when the pop-over is detached.
 */
public class NoTitlePopOverSkin extends PopOverSkin {

    public NoTitlePopOverSkin(PopOver popOver) {
        super(popOver);
        // Header visibility is switched off first; the title bindings are then removed so the skin
        // cannot show the title again.
        popOver.setHeaderAlwaysVisible(false);
        // Every title node is hidden and unmanaged, so it takes no space either.
        for (Node title : getNode().lookupAll(".title")) {
            title.visibleProperty().unbind();
            title.managedProperty().unbind();
            title.setVisible(false);
            title.setManaged(false);
        }
    }
}
