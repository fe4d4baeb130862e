/*
 * BorderPane that places a JFreeChart viewer, stretched over an elevated AnchorPane, in its
 * centre. Above it sits a toolbar BorderPane whose two HBoxes receive nodes from subclasses. The
 * toolbar boxes exist from construction, so nodes can be added before init. The chart, its viewer
 * and the layout appear only once init has run; until then getChart and getChartViewer return
 * null.
 */
package com.pelviria.roastingintelligence.ui.chart;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.input.GestureEvent;
import javafx.scene.input.TouchEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

import org.jfree.chart.fx.ChartViewer;
import org.pelviria.roastingintelligence.ui.chart.CurveChart;

/**
 * A curve chart in its viewer, with a toolbar above it whose left and right sides take the
 * controls of the subclasses.
 */
public class ChartWrapper extends BorderPane {

    /**
     * Spacing of 8 between the controls on each toolbar side.
     */
    private final HBox leftToolbarSide = new HBox(8);
    private final HBox rightToolbarSide = new HBox(8);
    private final AnchorPane chartAnchorPane = new AnchorPane();
    private CurveChart chart;
    private ChartViewer chartViewer;

    public void init(CurveChart curveChart) {
        this.chart = curveChart;
        chartViewer = new ChartViewer(curveChart.getJFreeChart());
        // Keeps the chart at least 300 by 300, however small the surrounding layout gets.
        chartViewer.setMinSize(300, 300);
        if (JavaFxUtil.isTouchScreenDetected()) {
            // touches would pan and zoom the chart
            chartViewer.addEventFilter(TouchEvent.ANY, event -> event.consume());
            // Event filters run in the capture phase, before the viewer's own handlers, so
            // consuming here keeps touches and gestures from reaching it.
            chartViewer.addEventFilter(GestureEvent.ANY, event -> event.consume());
        }
        chartAnchorPane.getStyleClass().add("pane--elevated");
        chartAnchorPane.getChildren().add(chartViewer);
        // Zero anchors on all four sides stretch the viewer to fill the pane as it resizes.
        AnchorPane.setTopAnchor(chartViewer, 0d);
        AnchorPane.setBottomAnchor(chartViewer, 0d);
        AnchorPane.setLeftAnchor(chartViewer, 0d);
        AnchorPane.setRightAnchor(chartViewer, 0d);

        leftToolbarSide.setAlignment(Pos.CENTER_LEFT);
        rightToolbarSide.setAlignment(Pos.CENTER_RIGHT);
        BorderPane toolbar = new BorderPane();
        toolbar.setLeft(leftToolbarSide);
        toolbar.setRight(rightToolbarSide);
        // Keeps the toolbar 32 high even when both sides are empty.
        toolbar.setMinHeight(32);
        // Margins of 8 at the top and sides and 0 at the bottom put the toolbar directly on the
        // chart.
        BorderPane.setMargin(toolbar, new Insets(8, 8, 0, 8));
        setTop(toolbar);
        setCenter(chartAnchorPane);
    }

    public CurveChart getChart() {
        return chart;
    }

    public ChartViewer getChartViewer() {
        return chartViewer;
    }

    public AnchorPane getChartAnchorPane() {
        return chartAnchorPane;
    }

    public void addToLeftToolbarSide(Node node) {
        leftToolbarSide.getChildren().add(node);
    }

    public void addToRightToolbarSide(Node node) {
        rightToolbarSide.getChildren().add(node);
    }

    /**
     * Detaches the chart from its curve models.
     */
    public void dispose() {
        // chart is null until init, so dispose before init does nothing.
        if (chart != null) {
            chart.dispose();
        }
    }
}
