package com.pelviria.roastingintelligence.ui.chart;

import com.pelviria.roastingintelligence.ui.components.FlickPredictionPanel;
import com.pelviria.roastingintelligence.ui.components.MouseCoordinatesPane;
import com.pelviria.roastingintelligence.ui.components.PredictionPanel;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.AnchorPane;

import org.pelviria.roastingintelligence.ui.chart.CurveChart;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * The chart of the roast: the prediction switches and the values at the mouse position above it,
 * the flick prediction notice in its top right corner and "Reset axes" in its context menu.
 */
public class RoastChartWrapper extends ChartWrapper {

    private final PredictionPanel predictionPanel = new PredictionPanel();
    private final MenuItem resetMenuItem = new MenuItem(Messages.m_("Reset axes"));
    private FlickPredictionPanel flickPredictionPanel;
    private MouseCoordinatesPane mouseCoordinates;

    /**
     * dispose and updateCrosshairs need this init to have run, because they use the mouse
     * coordinates pane it creates.
     */
    public void init(CurveChart curveChart, boolean flickPredictionPossible) {
        super.init(curveChart);
        addToLeftToolbarSide(predictionPanel);
        // Created after super.init, which creates the viewer this pane reads.
        mouseCoordinates = new MouseCoordinatesPane(getChartViewer());
        addToRightToolbarSide(mouseCoordinates);

        // Ctrl+R triggers the item and is shown next to it in the context menu.
        resetMenuItem.setAccelerator(KeyboardShortcut.CTRL_R.getKeyCodeCombination());
        getChartViewer().getContextMenu().getItems().add(resetMenuItem);

        if (flickPredictionPossible) {
            flickPredictionPanel = new FlickPredictionPanel();
            // Starts hidden, placed 16 pixels from the top and 64 from the right edge of the chart
            // pane.
            flickPredictionPanel.setVisible(false);
            AnchorPane.setTopAnchor(flickPredictionPanel, 16d);
            AnchorPane.setRightAnchor(flickPredictionPanel, 64d);
            getChartAnchorPane().getChildren().add(flickPredictionPanel);
        }
    }

    public void setOnResetAction(EventHandler<ActionEvent> handler) {
        resetMenuItem.setOnAction(handler);
    }

    public PredictionPanel getPredictionPanel() {
        return predictionPanel;
    }

    /**
     * @return null unless the flick prediction is possible
     */
    public FlickPredictionPanel getFlickPredictionPanel() {
        return flickPredictionPanel;
    }

    /**
     * Shows the values of the curves now in the chart at the mouse position.
     */
    public void updateCrosshairs() {
        mouseCoordinates.updateCrosshairs();
    }

    @Override
    public void dispose() {
        // The pane is disposed before the chart it reads its values from.
        mouseCoordinates.dispose();
        super.dispose();
    }
}
