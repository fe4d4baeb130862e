package org.pelviria.roastingintelligence.ui.chart;

import com.pelviria.util.model.Unit;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Stroke;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.TickUnits;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.ui.Layer;
import org.jfree.chart.ui.RectangleAnchor;
import org.jfree.chart.ui.TextAnchor;
import org.jfree.data.xy.DefaultXYDataset;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.listener.CurveModelListener;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.impl.SkipCurveModel;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * The curves of a roast over time, drawn with JFreeChart: the first plot holds the temperatures
 * (primary axis) and their rates of rise (secondary axis), a second plot, if there is one, the
 * other units (gas, airflow...). The time axis runs in milliseconds and shows minutes:seconds; the
 * time ranges are given in seconds. Each curve is a dataset whose one series is keyed by the curve
 * name ("RoR" appended for secondary curves) and follows its curve model. Comments and events are
 * domain markers whose labels {@link LabelLayoutXYPlot} arranges in rows.
 */
public class CurveChart {

    private static final String ROR_SUFFIX = "RoR";
    /** Curves that are drawn but not read (predictions) get their own key */
    private static final String SKIP_SUFFIX = "Skip";
    private static final Stroke CURVE_STROKE = new BasicStroke(2f);
    private static final Stroke ROR_STROKE = new BasicStroke(1.5f);
    private static final Stroke DASHED_STROKE = new BasicStroke(1.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f,
            new float[] {4f, 4f}, 0f);

    private final JFreeChart jFreeChart;
    private final CombinedDomainXYPlot combinedPlot;
    private final NumberAxis timeAxis = new NumberAxis();
    private final Font font;
    private final List<Subplot> subplots = new ArrayList<>();
    /**
     * Keyed by the full key, suffixes included; a refresh of a curve no longer in here is dropped.
     */
    private final Map<String, Curve> curves = new LinkedHashMap<>();
    /**
     * Per curve name, the comments by identity: equal comments stay separate markers, and
     * updateComment and removeComment need the same instance.
     */
    private final Map<String, Map<RoastingComment, ValueMarker>> comments = new HashMap<>();
    private String primaryCurveName;
    private Color predictionColor = Color.GRAY;
    private ValueMarker startMarker;
    private ValueMarker endMarker;
    private ValueMarker detectingMarker;
    private Marker predictionMarker;
    private Marker firstCrackMarker;
    private ValueMarker firstCrackLikelyMarker;
    private AreaAnnotation betweenBatchAnnotation;

    /**
     * @param plotCount 2 to draw the units other than temperatures in a second plot below
     * @param font      the font of axes and labels, or null for the default
     */
    public CurveChart(int plotCount, Font font) {
        this.font = font;
        timeAxis.setStandardTickUnits(createTimeTickUnits());
        // The time axis may start later than zero when ranged automatically.
        timeAxis.setAutoRangeIncludesZero(false);
        if (font != null) {
            timeAxis.setTickLabelFont(font);
            timeAxis.setLabelFont(font);
        }
        combinedPlot = new CombinedDomainXYPlot(timeAxis);
        combinedPlot.setGap(8);
        // At least one plot even for a count of 0 or less. With two plots the first takes three
        // quarters of the height.
        for (int i = 0; i < Math.max(1, plotCount); i++) {
            subplots.add(new Subplot(i == 0 ? 3 : 1));
        }
        // the first plot is always shown, the others once they get a curve
        subplots.get(0).show();
        // 15 minutes until set otherwise.
        setTimeRange(0, 900);
        // No legend: the curves carry no labels of their own.
        jFreeChart = new JFreeChart(null, font != null ? font : JFreeChart.DEFAULT_TITLE_FONT, combinedPlot, false);
        jFreeChart.setBackgroundPaint(Color.WHITE);
    }

    public JFreeChart getJFreeChart() {
        return jFreeChart;
    }

    public void setTimeAxisLabel(String label) {
        timeAxis.setLabel(label);
    }

    /**
     * @param min seconds
     * @param max seconds
     */
    public void setTimeRange(long min, long max) {
        // The axis runs in milliseconds.
        timeAxis.setRange(min * 1000d, max * 1000d);
    }

    /**
     * @return seconds
     */
    public long getTimeRangeUpperBound() {
        // The cast truncates: 90.9 s gives 90.
        return (long) (timeAxis.getUpperBound() / 1000);
    }

    /**
     * @param upperBound seconds
     */
    public void setTimeRangeUpperBound(long upperBound) {
        timeAxis.setRange(timeAxis.getLowerBound(), upperBound * 1000d);
    }

    public void setValueAxisLabel(Unit unit, String label) {
        Subplot subplot = subplotFor(unit);
        // Asking for the axis creates it, so a label or range can be set before the unit has a
        // curve.
        subplot.axis(unit.name(), false).setLabel(label);
    }

    public void setValueAutoRange(boolean autoRange) {
        for (Subplot subplot : subplots) {
            for (int i = 0; i < subplot.plot.getRangeAxisCount(); i++) {
                if (subplot.plot.getRangeAxis(i) != null) {
                    subplot.plot.getRangeAxis(i).setAutoRange(autoRange);
                }
            }
        }
    }

    public void setValueRange(Unit unit, double min, double max) {
        subplotFor(unit).axis(unit.name(), false).setRange(min, max);
    }

    /**
     * The range of the rates of rise of the given unit.
     */
    public void setSecondaryValueRange(Unit unit, double min, double max) {
        // Rates of rise always sit on the first plot, whatever the unit.
        subplots.get(0).axis(unit.name() + ROR_SUFFIX, true).setRange(min, max);
    }

    /**
     * Adds the curve, or replaces the one of the same name, on the axis of its unit.
     */
    public void putPrimaryCurveModel(CurveModel model, Color color) {
        boolean skip = model instanceof SkipCurveModel;
        String key = model.getName() + (skip ? SKIP_SUFFIX : "");
        putCurve(key, model, subplotFor(model.getUnit()), model.getUnit().name(), false, color,
                skip ? DASHED_STROKE : CURVE_STROKE, skip);
    }

    /**
     * Adds a rate of rise curve on the secondary axis of the first plot.
     */
    public void putSecondaryCurveModel(CurveModel model, Color color) {
        boolean skip = model instanceof SkipCurveModel;
        // A secondary prediction is drawn dashed but does not shade the predicted time span; only
        // primary ones do.
        String key = model.getName() + ROR_SUFFIX + (skip ? SKIP_SUFFIX : "");
        putCurve(key, model, subplots.get(0), model.getUnit().name() + ROR_SUFFIX, true, color,
                skip ? DASHED_STROKE : ROR_STROKE, false);
    }

    public void removeCurveModel(String name) {
        // Takes the key, not the model name: a secondary curve is removed by name + "RoR", a
        // prediction by name + "Skip".
        Curve curve = curves.remove(name);
        if (curve != null) {
            curve.dispose();
        }
    }

    /**
     * The curve comments are attached to when their own curve is not in the chart.
     */
    public void setPrimaryCurveName(String primaryCurveName) {
        this.primaryCurveName = primaryCurveName;
    }

    public void addComment(RoastingComment comment, String curveName) {
        // Falls back to the primary curve, and to the comment color if neither is in the chart.
        Curve curve = curves.containsKey(curveName) ? curves.get(curveName) : curves.get(primaryCurveName);
        Color color = curve != null ? curve.color : Defaults.COLOR_COMMENTS;
        // The line takes the curve's color; the label is always in the comment color.
        addComment(comment, color, Defaults.COLOR_COMMENTS, curveName);
    }

    public void addComment(RoastingComment comment, Color color, String curveName) {
        addComment(comment, color, color, curveName);
    }

    /**
     * Marks the comment at its time; its label shows the event and the text.
     */
    public void addComment(RoastingComment comment, Color lineColor, Color labelColor, String curveName) {
        // Removed first, so adding the same comment again moves its marker instead of doubling it.
        removeComment(comment, curveName);
        ValueMarker marker = createMarker(comment.getTime(), commentLabel(comment), lineColor);
        marker.setLabelPaint(labelColor);
        comments.computeIfAbsent(curveName, name -> new IdentityHashMap<>()).put(comment, marker);
        subplots.get(0).plot.addDomainMarker(marker, Layer.FOREGROUND);
    }

    /**
     * Shows the changed text of the comment.
     */
    public void updateComment(RoastingComment comment) {
        // The same comment may be marked under several curve names; all its labels are updated.
        for (Map<RoastingComment, ValueMarker> markers : comments.values()) {
            ValueMarker marker = markers.get(comment);
            if (marker != null) {
                marker.setLabel(commentLabel(comment));
            }
        }
    }

    public void removeComment(RoastingComment comment, String curveName) {
        Map<RoastingComment, ValueMarker> markers = comments.get(curveName);
        ValueMarker marker = markers != null ? markers.remove(comment) : null;
        if (marker != null) {
            subplots.get(0).plot.removeDomainMarker(marker, Layer.FOREGROUND);
        }
    }

    /**
     * The rows of the marker labels are laid out anew on each drawing (see
     * {@link LabelLayoutXYPlot}), so a redraw puts the remaining labels back in place.
     */
    public void resetMarkerOffset() {
        // Turning notification on fires a change event, which redraws the plot.
        subplots.get(0).plot.setNotify(true);
    }

    /**
     * A marker with its label at the top, arranged with the comments.
     */
    public void addTimeMarker(long time, String label) {
        // Not kept in a field, so it cannot be removed on its own later.
        subplots.get(0).plot.addDomainMarker(createMarker(time, label, Color.GRAY), Layer.FOREGROUND);
    }

    public void addTimeMarkerAtCenter(long time, String label) {
        ValueMarker marker = createMarker(time, label, Color.GRAY);
        marker.setLabelAnchor(RectangleAnchor.RIGHT);
        marker.setLabelTextAnchor(TextAnchor.CENTER_LEFT);
        subplots.get(0).plot.addDomainMarker(marker, Layer.FOREGROUND);
    }

    public void addTimeMarkerAtBottom(long time, String label) {
        ValueMarker marker = createMarker(time, label, Color.GRAY);
        marker.setLabelAnchor(RectangleAnchor.BOTTOM_RIGHT);
        marker.setLabelTextAnchor(TextAnchor.BOTTOM_LEFT);
        subplots.get(0).plot.addDomainMarker(marker, Layer.FOREGROUND);
    }

    /**
     * @param time milliseconds after the start
     */
    public void setStartMarker(long time) {
        // The start replaces the detecting marker.
        removeMarker(detectingMarker);
        detectingMarker = null;
        removeMarker(startMarker);
        startMarker = createMarker(time, Messages.m_("Start"), Color.DARK_GRAY);
        subplots.get(0).plot.addDomainMarker(startMarker, Layer.FOREGROUND);
    }

    public void setEndMarker(long time) {
        removeMarker(endMarker);
        endMarker = createMarker(time, Messages.m_("End"), Color.DARK_GRAY);
        subplots.get(0).plot.addDomainMarker(endMarker, Layer.FOREGROUND);
    }

    /**
     * Marks time 0 while the start of the roast is being detected.
     */
    public void setDetectingMarker() {
        removeMarker(detectingMarker);
        detectingMarker = createMarker(0, Messages.m_("Detecting start ..."), Color.DARK_GRAY);
        subplots.get(0).plot.addDomainMarker(detectingMarker, Layer.FOREGROUND);
    }

    /**
     * Marks a phase along the bottom of the plot; the label shows its duration, and that of the
     * reference if given.
     *
     * @param referenceTime the duration of the phase in the reference, or null
     */
    public AreaAnnotation annotateArea(Long start, Long end, Long referenceTime, String text, Color color) {
        AreaAnnotation annotation = new AreaAnnotation(start, end, font, color);
        // start and end must not be null. Example: 0 and 95000 give "text 1:35".
        String label = text + " " + formatTime(end - start);
        annotation.setToolTipText(referenceTime != null ? label + " (" + formatTime(referenceTime) + ")" : label);
        subplots.get(0).plot.addAnnotation(annotation);
        return annotation;
    }

    public void removeAreaAnnotation(AreaAnnotation annotation) {
        subplots.get(0).plot.removeAnnotation(annotation);
    }

    /**
     * Marks the between batch protocol after the roast.
     */
    public void setBetweenBatchAnnotation(long start, long end) {
        // Only one between-batch annotation at a time.
        if (betweenBatchAnnotation != null) {
            removeAreaAnnotation(betweenBatchAnnotation);
        }
        betweenBatchAnnotation = new AreaAnnotation(start, end, font, Color.LIGHT_GRAY);
        betweenBatchAnnotation.setToolTipText(Messages.m_("Between batch protocol"));
        subplots.get(0).plot.addAnnotation(betweenBatchAnnotation);
    }

    public void setPredictionColor(Color predictionColor) {
        this.predictionColor = predictionColor;
    }

    /**
     * Removes the shading of the predicted time span; the next prediction shades it again.
     */
    public void removePredictionAnnotation() {
        // removeMarker looks in both layers, so the shading goes whichever layer holds it.
        removeMarker(predictionMarker);
        predictionMarker = null;
    }

    /**
     * Shades the time span in which the first crack is expected and marks its likeliest time.
     */
    public void setFirstCrackPredictionAnnotation(long earliest, long likeliest, long latest) {
        // Removes the previous prediction so repeated predictions do not pile up.
        removeFirstCrackPredictionAnnotation();
        // Alpha 0.2 leaves the curves visible through the shading.
        firstCrackMarker = new IntervalMarker(earliest, latest, new Color(255, 152, 0), new BasicStroke(1f), null, null, 0.2f);
        firstCrackMarker.setLabel(Messages.m_("First crack prediction"));
        // in the middle, clear of the comment rows at the top and the phases at the bottom
        firstCrackMarker.setLabelAnchor(RectangleAnchor.CENTER);
        firstCrackMarker.setLabelTextAnchor(TextAnchor.CENTER);
        if (font != null) {
            firstCrackMarker.setLabelFont(font);
        }
        firstCrackLikelyMarker = new ValueMarker(likeliest, new Color(255, 152, 0), DASHED_STROKE);
        // The span lies behind the curves, the likeliest time in front of them.
        subplots.get(0).plot.addDomainMarker(firstCrackMarker, Layer.BACKGROUND);
        subplots.get(0).plot.addDomainMarker(firstCrackLikelyMarker, Layer.FOREGROUND);
    }

    public void removeFirstCrackPredictionAnnotation() {
        removeMarker(firstCrackMarker);
        removeMarker(firstCrackLikelyMarker);
        firstCrackMarker = null;
        firstCrackLikelyMarker = null;
    }

    /**
     * Stops following the curve models; the chart is not used afterwards.
     */
    public void dispose() {
        // Curves whose refresh is still queued find themselves gone from curves and do nothing.
        curves.values().forEach(Curve::dispose);
        curves.clear();
    }

    private void putCurve(String key, CurveModel model, Subplot subplot, String axisKey, boolean secondary, Color color,
            Stroke stroke, boolean prediction) {
        // Dataset indices are never reused: a replacement takes the next index and the old one is
        // left empty.
        removeCurveModel(key);
        Curve curve = new Curve(key, model, subplot, color, prediction);
        XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, false);
        renderer.setSeriesPaint(0, color);
        renderer.setSeriesStroke(0, stroke);
        // A renderer per dataset so each curve keeps its own color and stroke.
        subplot.plot.setRenderer(curve.index, renderer);
        subplot.plot.setDataset(curve.index, curve.dataset);
        subplot.plot.mapDatasetToRangeAxis(curve.index, subplot.axisIndex(axisKey, secondary));
        subplot.show();
        // Put into curves before the first refresh, as a refresh ignores a curve that is not
        // there.
        curves.put(key, curve);
        // The listener is added before the first refresh, so a change in between queues another
        // refresh instead of being lost.
        model.addListener(curve);
        curve.refresh();
    }

    private Subplot subplotFor(Unit unit) {
        // temperatures go to the first plot, anything else to the second one if there is one
        return subplots.size() > 1 && unit != null && !unit.isCompatible(Unit.CELSIUS) ? subplots.get(1) : subplots.get(0);
    }

    /**
     * A marker whose label is at the top right of the line, so the plot arranges it in rows.
     */
    private ValueMarker createMarker(long time, String label, Color color) {
        ValueMarker marker = new ValueMarker(time, color, new BasicStroke(1f));
        marker.setLabel(label);
        marker.setLabelPaint(color);
        // Alpha 200 lets the line show faintly through the label.
        marker.setLabelBackgroundColor(new Color(255, 255, 255, 200));
        marker.setLabelAnchor(RectangleAnchor.TOP_RIGHT);
        marker.setLabelTextAnchor(TextAnchor.TOP_LEFT);
        // The offset LabelLayoutXYPlot expects when it arranges the labels in rows.
        marker.setLabelOffset(LabelLayoutXYPlot.LABEL_OFFSET);
        if (font != null) {
            marker.setLabelFont(font);
        }
        return marker;
    }

    private void removeMarker(Marker marker) {
        if (marker != null) {
            // Markers are added to either layer, so both are searched.
            subplots.get(0).plot.removeDomainMarker(marker, Layer.FOREGROUND);
            subplots.get(0).plot.removeDomainMarker(marker, Layer.BACKGROUND);
        }
    }

    private static String commentLabel(RoastingComment comment) {
        // A null text counts as empty; the event name is translated.
        String text = comment.getText() != null ? comment.getText().trim() : "";
        if (comment.getEvent() == null) {
            return text;
        }
        return text.isEmpty() ? Messages.m_(comment.getEvent()) : Messages.m_(comment.getEvent()) + " " + text;
    }

    /**
     * Formats milliseconds as minutes:seconds, e.g. 95000 as 1:35.
     */
    static String formatTime(double millis) {
        // Rounded to the nearest second: 95499 gives 1:35, 95500 gives 1:36.
        long seconds = Math.round(millis / 1000);
        // The sign is written once, so -95000 reads "-1:35", not "-1:-35".
        return (seconds < 0 ? "-" : "") + Math.abs(seconds) / 60 + ":" + String.format("%02d", Math.abs(seconds) % 60);
    }

    private static TickUnits createTimeTickUnits() {
        NumberFormat format = new NumberFormat() {
            @Override
            public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
                return toAppendTo.append(formatTime(number));
            }

            @Override
            public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
                return toAppendTo.append(formatTime(number));
            }

            @Override
            public Number parse(String source, ParsePosition parsePosition) {
                // The axis only formats; parsing is not supported and returns null.
                return null;
            }
        };
        TickUnits units = new TickUnits();
        // Tick steps in seconds, from 1 s to 1 h, given to the axis in ms; the axis picks among
        // them.
        for (long seconds : new long[] {1, 5, 10, 15, 30, 60, 120, 300, 600, 900, 1800, 3600}) {
            units.add(new NumberTickUnit(seconds * 1000d, format));
        }
        return units;
    }

    /**
     * One plot of the combined plot with its range axes, keyed by unit (and "RoR").
     */
    private final class Subplot {
        private final LabelLayoutXYPlot plot = new LabelLayoutXYPlot();
        private final Map<String, Integer> axes = new HashMap<>();
        private final int weight;
        private int nextDataset;
        private boolean shown;

        Subplot(int weight) {
            this.weight = weight;
            plot.setBackgroundPaint(Color.WHITE);
            plot.setDomainGridlinePaint(Color.LIGHT_GRAY);
            plot.setRangeGridlinePaint(Color.LIGHT_GRAY);
            // the plot draws its domain markers only with a renderer at index 0
            plot.setRenderer(new XYLineAndShapeRenderer(true, false));
        }

        void show() {
            if (!shown) {
                shown = true;
                // The weight sets the plot's share of the height.
                combinedPlot.add(plot, weight);
            }
        }

        NumberAxis axis(String key, boolean secondary) {
            // The cast holds because axisIndex only ever creates NumberAxis.
            return (NumberAxis) plot.getRangeAxis(axisIndex(key, secondary));
        }

        int axisIndex(String key, boolean secondary) {
            return axes.computeIfAbsent(key, k -> {
                // Axes are numbered in order of first use, so the first key asked for gets index
                // 0.
                int index = axes.size();
                NumberAxis axis = new NumberAxis();
                axis.setAutoRangeIncludesZero(false);
                if (font != null) {
                    axis.setTickLabelFont(font);
                    axis.setLabelFont(font);
                }
                plot.setRangeAxis(index, axis);
                // Secondary axes go on the right, primary ones on the left.
                plot.setRangeAxisLocation(index, secondary ? AxisLocation.BOTTOM_OR_RIGHT : AxisLocation.BOTTOM_OR_LEFT);
                return index;
            });
        }
    }

    /**
     * A curve model drawn as one dataset; changes are taken over on the FX thread.
     */
    private final class Curve implements CurveModelListener {
        private final String key;
        private final CurveModel model;
        private final Subplot subplot;
        private final Color color;
        private final boolean prediction;
        private final int index;
        private final DefaultXYDataset dataset = new DefaultXYDataset();
        /**
         * Lets the notifications from other threads queue only one refresh at a time.
         */
        private final AtomicBoolean refreshPending = new AtomicBoolean();

        Curve(String key, CurveModel model, Subplot subplot, Color color, boolean prediction) {
            this.key = key;
            this.model = model;
            this.subplot = subplot;
            this.color = color;
            this.prediction = prediction;
            // The first curve of a plot takes index 0 and replaces the renderer set there by the
            // constructor; that renderer stays after the curve is removed, so the markers are
            // still drawn.
            this.index = subplot.nextDataset++;
        }

        @Override
        public void notifyCurveChanged(CurveModel source) {
            scheduleRefresh();
        }

        @Override
        public void notifyCurveChanged(CurveModel source, long time) {
            scheduleRefresh();
        }

        @Override
        public void notifyCurveChanged(CurveModel source, SortedSet<Long> times) {
            scheduleRefresh();
        }

        private void scheduleRefresh() {
            // On the FX thread refresh at once, elsewhere queue at most one refresh.
            if (Platform.isFxApplicationThread()) {
                refresh();
            } else if (refreshPending.compareAndSet(false, true)) {
                Platform.runLater(this::refresh);
            }
        }

        void refresh() {
            // Cleared before copying, so a change arriving during the copy queues a further
            // refresh.
            refreshPending.set(false);
            TreeMap<Long, Double> values;
            try {
                values = new TreeMap<>(model.getValues());
            } catch (ConcurrentModificationException e) {
                // changed while copied: the change notification follows
                return;
            }
            // Checked after the copy: the curve may have been replaced or removed meanwhile.
            if (curves.get(key) != this) {
                return;
            }
            double[][] data = new double[2][values.size()];
            int i = 0;
            for (Map.Entry<Long, Double> entry : values.entrySet()) {
                data[0][i] = entry.getKey();
                // a missing value leaves a gap in the line
                data[1][i++] = entry.getValue() != null ? entry.getValue() : Double.NaN;
            }
            // A series of the same key is replaced, so each refresh swaps in the whole curve.
            dataset.addSeries(key, data);
            if (prediction) {
                // The shading is redone on each refresh and spans from the first to the last time
                // of the prediction.
                removePredictionAnnotation();
                if (!values.isEmpty()) {
                    predictionMarker = new IntervalMarker(values.firstKey(), values.lastKey(), predictionColor,
                            new BasicStroke(1f), null, null, 0.1f);
                    subplots.get(0).plot.addDomainMarker(predictionMarker, Layer.BACKGROUND);
                }
            }
        }

        void dispose() {
            model.removeListener(this);
            // Only the dataset is removed; the renderer and the axis mapping remain at that index.
            subplot.plot.setDataset(index, null);
        }
    }
}
