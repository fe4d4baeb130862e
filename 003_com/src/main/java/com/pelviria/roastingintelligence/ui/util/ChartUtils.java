package com.pelviria.roastingintelligence.ui.util;

import java.awt.geom.Point2D;

import org.jfree.chart.fx.ChartViewer;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.Zoomable;

public final class ChartUtils {

    private ChartUtils() {
    }

    /**
     * Undoes any zoom of the viewer's chart: both axes go back to their automatic range.
     */
    public static void restoreZoom(ChartViewer viewer) {
        // Without a chart, or with a plot that cannot zoom, the viewer is left unchanged.
        Plot plot = viewer.getChart() != null ? viewer.getChart().getPlot() : null;
        if (plot instanceof Zoomable zoomable) {
            Point2D origin = new Point2D.Double();
            // a zoom factor of 0 restores the auto range of each axis
            zoomable.zoomDomainAxes(0.0, null, origin);
            zoomable.zoomRangeAxes(0.0, null, origin);
        }
    }
}
