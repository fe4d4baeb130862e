package com.pelviria.roastingintelligence.ui.components;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.control.Button;

/**
 * Button that opens and closes a sidebar panel: firing it toggles the panel.
 */
public class SidebarButton extends Button {

    /** The sidebar panel this button toggles */
    private final ObjectProperty<Node> panel = new SimpleObjectProperty<>(this, "panel");

    public SidebarButton() {
        getStyleClass().add("sidebar-button");
        // A hidden button gives up its layout space, so the other sidebar buttons close up.
        managedProperty().bind(visibleProperty());
    }

    public ObjectProperty<Node> panelProperty() {
        return panel;
    }

    public Node getPanel() {
        return panel.get();
    }

    public void setPanel(Node panel) {
        this.panel.set(panel);
    }

    /** Closes the button's panel if it is open. */
    public void closePanel() {
        Node p = getPanel();
        // fire() toggles the panel, so it runs only while the panel is shown and in a scene;
        // otherwise it would open the panel instead.
        if (p != null && p.isVisible() && p.getScene() != null) {
            fire();
        }
    }
}
