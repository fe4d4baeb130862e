/*
 * Checks that CurveChart puts roast, reference, rate-of-rise and other-unit curves into the
 * datasets of its combined plot and keeps them current. The JavaFX toolkit is started once for the
 * class, and onFx runs each chart call on the FX thread and waits for it. The datasets helper
 * reads a subplot back as a map from series name to dataset. The test adds curves, updates one
 * from the test thread, then removes one and disposes the wrapper.
 */
package org.pelviria.roastingintelligence.ui.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.pelviria.roastingintelligence.ui.chart.RoastChartWrapper;
import com.pelviria.util.model.Unit;

import java.awt.Color;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYDataset;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.impl.RorCurveModel;
import org.pelviria.roastingintelligence.model.impl.StandardCurveModel;
import org.pelviria.roastingintelligence.util.Smoothing;

class CurveChartTest {

    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> {
            });
        } catch (IllegalStateException alreadyStarted) {
            // started by another test
        }
    }

    /**
     * Runs the action on the FX thread and blocks for up to ten seconds; an exception in the
     * action completes the future exceptionally, so get rethrows it in the test thread wrapped in
     * an ExecutionException.
     */
    private static void onFx(Runnable action) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                action.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        done.get(10, TimeUnit.SECONDS);
    }

    /** Series key -> dataset, per plot of the chart */
    private static Map<String, XYDataset> datasets(CurveChart chart, int plot) {
        XYPlot subplot = ((CombinedDomainXYPlot) chart.getJFreeChart().getPlot()).getSubplots().get(plot);
        Map<String, XYDataset> datasets = new HashMap<>();
        // Empty or missing datasets are skipped, and each remaining dataset is keyed by its first
        // series only.
        for (int i = 0; i < subplot.getDatasetCount(); i++) {
            XYDataset dataset = subplot.getDataset(i);
            if (dataset != null && dataset.getSeriesCount() > 0) {
                datasets.put((String) dataset.getSeriesKey(0), dataset);
            }
        }
        return datasets;
    }

    @Test
    void roastAndReferenceCurvesReachTheDataset() throws Exception {
        StandardCurveModel bean = new StandardCurveModel("beanTemperature", new Date(), Unit.CELSIUS);
        bean.getValues().put(0L, 200.0);
        bean.getValues().put(30000L, 150.0);
        StandardCurveModel reference = new StandardCurveModel("Perfect Bean temperature", new Date(), Unit.CELSIUS);
        reference.getValues().put(0L, 210.0);
        reference.getValues().put(60000L, 160.0);
        StandardCurveModel gas = new StandardCurveModel("gas", new Date(), Unit.PERCENT);
        gas.getValues().put(0L, 50.0);
        CurveModel ror = new RorCurveModel(bean, Smoothing.LOW);

        CurveChart chart = new CurveChart(2, null);
        RoastChartWrapper wrapper = new RoastChartWrapper();
        onFx(() -> {
            wrapper.init(chart, false);
            chart.putPrimaryCurveModel(bean, Color.RED);
            chart.putSecondaryCurveModel(ror, Color.PINK);
            chart.putPrimaryCurveModel(gas, Color.BLUE);
            chart.putPrimaryCurveModel(reference, Color.GRAY);
            wrapper.updateCrosshairs();
        });

        Map<String, XYDataset> temperatures = datasets(chart, 0);
        // The reference curve is found by its name, and index 1 is its 60 s sample of 160.
        assertEquals(160.0, temperatures.get("Perfect Bean temperature").getYValue(0, 1));
        assertEquals(2, temperatures.get("beanTemperature").getItemCount(0));
        // The bean curve falls from 200 to 150 in 30 s, half a minute, so its rate of rise is -50
        // / 0.5 = -100 per minute.
        assertEquals(-100.0, temperatures.get("beanTemperatureRoR").getYValue(0, 0));
        // other units go to the plot below
        assertEquals(50.0, datasets(chart, 1).get("gas").getYValue(0, 0));

        // a measurement from another thread reaches the chart on the FX thread
        bean.getValues().put(60000L, 155.0);
        bean.fireCurveChanged(60000L);
        // Platform.runLater runs actions in the order they were queued, so waiting for this empty
        // one lets any chart update already queued by the change finish before the check.
        onFx(() -> {
        });
        // Index 2 is the third bean sample, the 155 added at 60 s.
        assertEquals(155.0, datasets(chart, 0).get("beanTemperature").getYValue(0, 2));

        // Removal goes by the curve's name, and afterwards no dataset on the first plot carries
        // that series.
        onFx(() -> chart.removeCurveModel("Perfect Bean temperature"));
        assertNull(datasets(chart, 0).get("Perfect Bean temperature"));
        onFx(wrapper::dispose);
    }
}
