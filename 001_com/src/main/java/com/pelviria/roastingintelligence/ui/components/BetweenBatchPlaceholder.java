package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.Initializable;
import javafx.scene.layout.VBox;

/**
 * Shows a placeholder between the two batches to indicate no batch is being monitored at the moment.
 */
public class BetweenBatchPlaceholder extends VBox implements Initializable {

    /**
     * Loads this component's markup with itself as root and controller, so initialize runs during
     * construction.
     */
    public BetweenBatchPlaceholder () {
        JavaFxUtil.loadComponent(this);
    }

    /** {@inheritDoc} */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
		JavaFxUtil.setDefaultLineSpacing(this);
    }

}
