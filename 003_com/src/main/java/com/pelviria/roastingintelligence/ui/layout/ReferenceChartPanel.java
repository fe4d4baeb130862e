/*
 * Keeps one shared preview window and redraws it from a roast's curves. The stage and panel are
 * static, so every call uses the same window: showWindow builds it on first use and always redraws
 * and raises it, updateWindow redraws only while it is showing, and hideWindow hides it without
 * discarding it. Each redraw plots time in minutes and converts temperature curves to the
 * preferred temperature unit.
 */
package com.pelviria.roastingintelligence.ui.layout;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.ui.JavaFxController;
import com.pelviria.util.model.Unit;

import java.util.Map;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;

/**
 * Window previewing the curves of the reference roast, opened from the statistics panel.
 */
public class ReferenceChartPanel extends BorderPane {
    /**
     * Static, so there is one window per run, and its owner is fixed when it is first created.
     */
    private static Stage window;
    private static ReferenceChartPanel panel;

    /**
     * The chart is built once; each update replaces its series.
     */
    private final LineChart<Number, Number> chart = new LineChart<>(new NumberAxis(), new NumberAxis());

    private ReferenceChartPanel() {
        chart.getXAxis().setLabel(m_("Time") + " [min]");
        // Lines only, without point markers, and no animation, so a redraw shows at once.
        chart.setCreateSymbols(false);
        chart.setAnimated(false);
        setCenter(chart);
    }

    private void update(AppModel appModel, Roast roast) {
        // Celsius is passed as the default for the preferred temperature unit.
        Unit temperatureUnit = appModel.getPreferences().getUnit(Unit.CELSIUS);
        // The title is the lot's id tag, or none when the roast has no lot.
        chart.setTitle(roast.getLot() != null ? roast.getLot().getIdTag() : null);
        chart.getData().clear();
        for (Map.Entry<String, Curve> entry : roast.getCurves().entrySet()) {
            Curve curve = entry.getValue();
            XYChart.Series<Number, Number> series = new XYChart.Series<>();
            series.setName(m_(entry.getKey()));
            // Only curves whose unit is compatible with the temperature unit are converted; any
            // other curve is plotted with its raw values.
            boolean temperature = curve.getUnit() != null && curve.getUnit().isCompatible(temperatureUnit);
            // Time keys are divided by 60000 to match the minutes axis, e.g. 90000 gives 1.5.
            curve.getValues().forEach((time, value) -> series.getData().add(new XYChart.Data<>(time / 60000d,
                    temperature ? new Measure(value, curve.getUnit()).toUnit(temperatureUnit).getAmount() : value)));
            chart.getData().add(series);
        }
    }

    /**
     * Shows the reference in the preview window, creating the window on first use.
     */
    public static void showWindow(AppModel appModel, Roast roast, Node owner) {
        if (window == null) {
            panel = new ReferenceChartPanel();
            window = new Stage();
            // initOwner is only allowed before a stage is shown, which is why it happens only
            // while creating the window.
            window.initOwner(owner.getScene().getWindow());
            window.setTitle(m_("Reference"));
            window.setScene(new Scene(panel, 800, 500));
            window.getScene().getStylesheets().add(JavaFxController.STYLE_SHEET);
        }
        // Redraws on every call, even when the window is already open.
        panel.update(appModel, roast);
        window.show();
        window.toFront();
    }

    /**
     * Shows another reference in the window if it is open.
     */
    public static void updateWindow(AppModel appModel, Roast roast) {
        // After the user closes the window isShowing is false, so nothing is drawn until the next
        // showWindow.
        if (window != null && window.isShowing()) {
            panel.update(appModel, roast);
        }
    }

    public static void hideWindow() {
        if (window != null) {
            window.hide();
        }
    }
}
