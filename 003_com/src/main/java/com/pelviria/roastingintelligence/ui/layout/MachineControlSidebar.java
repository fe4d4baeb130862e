package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import javafx.fxml.FXML;
import javafx.scene.control.Button;

/**
 * Sidebar holding the machine control sliders and switches; ControlToggleBar slides it and
 * switches its layout through the layout button.
 */
public class MachineControlSidebar extends DetachableSidebar {
    @FXML private Button layoutButton;

    public MachineControlSidebar() {
        // This loads the component's FXML, which fills layoutButton.
        JavaFxUtil.loadComponent(this);
    }

    public Button getLayoutButton() {
        return layoutButton;
    }
}
