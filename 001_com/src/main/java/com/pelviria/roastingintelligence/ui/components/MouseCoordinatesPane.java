/*
 * Follows the mouse over a JFreeChart whose plot is a CombinedDomainXYPlot and mirrors the
 * position into time, bean temperature and RoR labels. Mouse moves only set the value of one
 * vertical crosshair. The overlay's paint pass draws that line and a dot for each horizontal
 * crosshair, fills the labels, and queues on the FX thread a step that recomputes every horizontal
 * crosshair's y value for the current x. updateCrosshairs must be called whenever the subplots'
 * datasets change to rebuild the horizontal crosshairs, and dispose detaches the overlay and the
 * mouse listener.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;

import org.apache.commons.lang3.tuple.Pair;
import org.pelviria.roastingintelligence.util.Measures;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.fx.ChartCanvas;
import org.jfree.chart.fx.ChartViewer;
import org.jfree.chart.fx.interaction.ChartMouseEventFX;
import org.jfree.chart.fx.interaction.ChartMouseListenerFX;
import org.jfree.chart.fx.overlay.OverlayFX;
import org.jfree.chart.panel.CrosshairOverlay;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.Crosshair;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.data.general.DatasetUtils;
import org.jfree.data.xy.XYDataset;

/**
 * This component shows labels with the time coordinate where the mouse is, as well as the values for bean temperature and RoR
 * at that time. A dot is shown at the bean temperature and RoR lines for feedback.
 */
public class MouseCoordinatesPane extends GridPane implements ChartMouseListenerFX, Initializable {

	/**
	 * Series key that marks a dataset as the bean temperature RoR curve; only series 0 of a
	 * dataset is ever compared against it.
	 */
	private static final String BEAN_TEMPERATURE_ROR = "beanTemperatureRoR";
	private static final String BEAN_TEMPERATURE_BB = Measures.curveNameForBetweenBatch("beanTemperature");

	/**
	 * Value with one decimal and at least one integer digit, then the axis label as suffix: 201.26
	 * with label "C" formats as "201.3C".
	 */
	private static final String NUMBER_FORMAT = "{0,number,#0.0}{1}";

	@FXML
	private Label time;

	@FXML
	private Label temperature;

	@FXML
	private Label ror;
	@FXML
	private Label rorCaption;

	/**
	 * Drives both visibility and layout participation of the RoR caption and label, and through a
	 * listener whether the RoR grid columns are present.
	 */
	private final BooleanProperty rorVisible = new SimpleBooleanProperty(true);
	/**
	 * Radius in pixels of the highlight dot; the default 1.5 gives a dot 3 pixels across.
	 */
	private final DoubleProperty highlighDotRadius = new SimpleDoubleProperty(1.5);

	private final ChartViewer chartViewer;

	private final CrosshairOverlayFX crosshairOverlay = new CrosshairOverlayFX();

	// The vertical crosshair for the "main" time
	private final Crosshair xCrosshair;

	/**
	 * Holds the grid columns at indices 5 to 8 so they can be taken out and put back when RoR
	 * visibility changes.
	 */
	private final List<ColumnConstraints> rorCcolumnConstraints = new ArrayList<>(4);

	// A map containing a horizontal crosshair for each bean temperature and RoR dataset
	private final Map<Pair<XYPlot, Integer>, Crosshair> yCrosshairs = new HashMap<>();

	public MouseCoordinatesPane(ChartViewer chartViewer) {
		this.chartViewer = chartViewer;
		JavaFxUtil.loadComponent(this);

		JFreeChart chart = chartViewer.getChart();
		ChartCanvas canvas = chartViewer.getCanvas();
		// The value starts as NaN, so the time label shows "--" until the mouse has moved over the
		// plot.
		this.xCrosshair = new Crosshair(Double.NaN, Color.GRAY, new BasicStroke(0.5f));
		this.xCrosshair.setStroke(new BasicStroke(0.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1.0f, new float[] { 11.11f, 5.5f, 3.3f, 5.5f }, 0.0f));
		this.xCrosshair.setLabelVisible(false);
		this.crosshairOverlay.addDomainCrosshair(xCrosshair);
		// The overlay is painted by the canvas on every redraw; paintOverlay is where all labels
		// and dots are actually updated.
		canvas.addOverlay(crosshairOverlay);

	}

	/**
	 * Remove the crosshair overlay from the chart
	 */
	public void dispose() {
		JFreeChart chart = chartViewer.getChart();
		ChartCanvas canvas = chartViewer.getCanvas();
		canvas.removeOverlay(this.crosshairOverlay);

		chartViewer.removeChartMouseListener(this);
	}

	@Override
	public void chartMouseClicked(ChartMouseEventFX ev) {
	}

	@Override
	public void chartMouseMoved(ChartMouseEventFX ev) {

		// Position the vertical crosshair at the mouse's x coordinate
		Rectangle2D dataArea = chartViewer.getCanvas().getRenderingInfo().getPlotInfo().getDataArea();

		JFreeChart c = ev.getChart();
		XYPlot plot = (XYPlot) c.getPlot();
		ValueAxis xAxis = plot.getDomainAxis();
		// Converts the pixel x to a domain value against the main data area; the domain axis is
		// shared by all subplots.
		double x = xAxis.java2DToValue(ev.getTrigger().getX(), dataArea, RectangleEdge.BOTTOM);

		// A NaN value also makes the time label show "--" and feeds NaN into the y lookups of the
		// next paint.
		if (!xAxis.getRange().contains(x)) {
			// It is outside the plot area -- don't show the crosshair
			x = Double.NaN;
		}

		this.xCrosshair.setValue(x);
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {

		this.rorCaption.managedProperty().bind(rorVisible);
		this.rorCaption.visibleProperty().bind(rorVisible);
		this.ror.managedProperty().bind(rorVisible);
		this.ror.visibleProperty().bind(rorVisible);

		// The FXML grid must define at least nine columns; these four belong to the RoR caption
		// and value.
		this.rorCcolumnConstraints.add(getColumnConstraints().get(5));
		this.rorCcolumnConstraints.add(getColumnConstraints().get(6));
		this.rorCcolumnConstraints.add(getColumnConstraints().get(7));
		this.rorCcolumnConstraints.add(getColumnConstraints().get(8));

		rorVisible.addListener((observable, oldValue, newValue) -> {
			if (newValue) {
				// The kept columns are appended at the end of the constraints list when RoR
				// becomes visible again.
				this.getColumnConstraints().addAll(rorCcolumnConstraints);
			} else {
				this.getColumnConstraints().removeAll(rorCcolumnConstraints);
			}
		});

		resetLabels();

		// Registered only after the FXML fields are injected, so mouse events never reach null
		// labels.
		this.chartViewer.addChartMouseListener(this);

	}

	/**
	 * Update all the crosshairs to be able to display the temperature at the various curves that have a horizontal axis.
	 */
	public void updateCrosshairs() {

		// Clear existing crosshairs
		yCrosshairs.values().forEach(c -> crosshairOverlay.removeRangeCrosshair(c));
		yCrosshairs.clear();
		// Reset first and turned back on only if some subplot holds an RoR dataset.
		rorVisible.set(false);

		JFreeChart chart = chartViewer.getChart();
		CombinedDomainXYPlot plot = (CombinedDomainXYPlot) chart.getXYPlot();

		// We need to identify all subplots whose vertical axis contains a curve that corresponds to
		// a bean temperature or bean temperature RoR curve. For those, we add a crosshair to the map
		plot.getSubplots().stream().flatMap(sp -> {
			XYPlot xyp = sp;
			List<Pair<XYPlot, Integer>> datasets = new ArrayList<>();

			for (int i = 0; i < xyp.getDatasetCount(); i++) {
				XYDataset ds = xyp.getDataset(i);

				if (ds == null) {
					continue;
				}

				// Only the key of series 0 identifies a dataset; other series in the same dataset
				// are ignored.
				Comparable<?> key = ds.getSeriesKey(0);

				boolean bt = "beanTemperature".equals(key) || BEAN_TEMPERATURE_BB.equals(key);
				boolean btror = BEAN_TEMPERATURE_ROR.equals(key);

				if (btror) {
					rorVisible.set(true);
				}

				if (bt || btror) {
					datasets.add(Pair.of(xyp, i));
				}

			}
			return datasets.stream();
		}).forEach(p -> {
			XYPlot xyp = p.getLeft();
			// Create a horizontal crosshair for this, with the same color as the plot for this dataset
			Crosshair hCrosshair = new Crosshair(Double.NaN, xyp.getRendererForDataset(xyp.getDataset(p.getRight())).getSeriesPaint(0), new BasicStroke(1.77f));
			hCrosshair.setLabelVisible(true);

			this.yCrosshairs.put(p, hCrosshair);
			this.crosshairOverlay.addRangeCrosshair(hCrosshair);
		});

		resetLabels();
	}

	/**
	 * Shared by initialize and updateCrosshairs so stale values never stay visible after the
	 * crosshairs are rebuilt.
	 */
	private void resetLabels() {
		temperature.setText("--");
		time.setText("--");
		ror.setText("--");
	}

	/**
	 * Runs on the FX thread via paintOverlay; the values it sets are drawn by the following paint
	 * pass.
	 */
	private void updateHorizontalCrosshairValue(double verticalCrosshairValue) {

		yCrosshairs.entrySet().forEach(entry -> {

			Pair<XYPlot, Integer> entryKey = entry.getKey();
			XYPlot xyp = entryKey.getLeft();
			if (xyp.getDataset(entryKey.getRight()) == null) {
				return; // its curve was replaced since the last updateCrosshairs
			}
			Comparable seriesKey = xyp.getDataset(entryKey.getRight()).getSeriesKey(0);

			XYDataset xyds = null;

			// We have to locate this series' key in the same xyplot
			for (int i = 0; i < xyp.getDatasetCount(); i++) {
				XYDataset ds = xyp.getDataset(i);

				if (ds != null && seriesKey.compareTo(ds.getSeriesKey(0)) == 0) {
					xyds = ds;
					break;
				}
			}

			double y = Double.NaN;

			if (xyds != null) {
				// Reads series 0's y value at the vertical crosshair's x.
				y = DatasetUtils.findYValue(xyds, 0, verticalCrosshairValue);
			}

			entry.getValue().setValue(y);
		});

	}

	public DoubleProperty highlighDotRadiusProperty() {
		return highlighDotRadius;
	}

	public double getHighlighDotRadius() {
		return highlighDotRadius.get();
	}

	public void setHighlighDotRadius(double highlighDotRadius) {
		this.highlighDotRadius.set(highlighDotRadius);
	}

	Label getTime() {
		return time;
	}

	Label getTemperature() {
		return temperature;
	}

	Label getRor() {
		return ror;
	}

	private class CrosshairOverlayFX extends CrosshairOverlay implements OverlayFX {

		@Override
		public void paintOverlay(Graphics2D g2, ChartCanvas chartCanvas) {

			// No rendering info exists before the chart has been drawn once, so there is no data
			// area to clip to.
			if (chartCanvas.getRenderingInfo() == null) {
				return;
			}

			JFreeChart chart = chartCanvas.getChart();
			XYPlot plot = (XYPlot) chart.getPlot();
			Rectangle2D dataArea = chartCanvas.getRenderingInfo().getPlotInfo().getDataArea();
			Shape savedClip = g2.getClip();
			// Clipping to the main data area keeps the vertical line inside the plot; the old clip
			// is put back at the end.
			g2.clip(dataArea);

			ValueAxis xAxis = plot.getDomainAxis();
			RectangleEdge xAxisEdge = plot.getDomainAxisEdge();
			getDomainCrosshairs().iterator();

			double x = xCrosshair.getValue();
			double xx = xAxis.valueToJava2D(x, dataArea, xAxisEdge);
			if (xCrosshair.isVisible()) {
				drawVerticalCrosshair(g2, dataArea, xx, xCrosshair);
			}

			// Label text is only changed through Platform.runLater, and the horizontal crosshair
			// values are recomputed there too, after this pass has already read them.
			Platform.runLater(() -> {
				time.setText(xAxis instanceof NumberAxis && xAxis.getRange().contains(x) ? ((NumberAxis) xAxis).getTickUnit().valueToString(x) : "--");

				updateHorizontalCrosshairValue(x);

			});

			PlotRenderingInfo plotInfo = chartCanvas.getRenderingInfo().getPlotInfo();

			yCrosshairs.entrySet().forEach(entry -> {

				Pair<XYPlot, Integer> entryKey = entry.getKey();

				XYPlot xyp = entryKey.getLeft();
				int datasetIndex = entryKey.getRight();

				ValueAxis yAxis = xyp.getRangeAxisForDataset(datasetIndex);

				// a curve replaced since the last updateCrosshairs leaves its dataset slot empty
				if (yAxis != null && xyp.getDataset(datasetIndex) != null) {
					RectangleEdge yAxisEdge = xyp.getRangeAxisEdge(xyp.getRangeAxisIndex(yAxis));

					Crosshair ch = entry.getValue();
					double y = ch.getValue();

					if (ch.isVisible()) {
						// Each subplot has its own data area, so its index in the combined plot
						// selects the matching subplot rendering info.
						PlotRenderingInfo subplotInfo = plotInfo.getSubplotInfo(((CombinedDomainXYPlot) chart.getXYPlot()).getSubplots().indexOf(xyp));

						Rectangle2D dArea = subplotInfo.getDataArea();

						double yy = yAxis.valueToJava2D(y, dArea, yAxisEdge);

						drawHorizontalCrosshairDot(g2, dArea, xx, yy, ch);
					}

					Comparable<?> seriesKey = xyp.getDataset(datasetIndex).getSeriesKey(0);

					// Chooses which label receives the value: bean temperature keys go to the
					// temperature label, RoR to the RoR label.
					boolean bt = "beanTemperature".equals(seriesKey) || BEAN_TEMPERATURE_BB.equals(seriesKey);
					boolean btror = BEAN_TEMPERATURE_ROR.equals(seriesKey);

					if (bt || btror) {
						// Temps or RoR

						Paint paint = xyp.getRendererForDataset(xyp.getDataset(datasetIndex)).getSeriesPaint(0);
						String textColorStyle;

						// A Color of (200,40,40) yields "-fx-text-fill: rgb(200,40,40);"; any
						// other paint falls back to the theme's text colour.
						if (paint instanceof Color) {
							Color color = (Color) paint;
							textColorStyle = MessageFormat.format("-fx-text-fill: rgb({0},{1},{2});", color.getRed(), color.getGreen(), color.getBlue());
						} else {
							textColorStyle = "-fx-text-fill: -fx-color-text;";
						}

						// Show the value in the matching label
						String value;

						// The unit suffix comes from the subplot's primary range axis label; a y
						// outside the dataset's axis range shows "--".
						if (yAxis.getRange().contains(y)) {
							value = MessageFormat.format(NUMBER_FORMAT, y, xyp.getRangeAxis().getLabel());
						} else {
							value = "--";
						}

						Platform.runLater(() -> {
							if (bt) {
								temperature.setText(value);
								temperature.setStyle(textColorStyle);
							} else {
								ror.setText(value);
								ror.setStyle(textColorStyle);
							}
						});

					}
				}
			});

			g2.setClip(savedClip);
		}
	}

	/**
	 * Draws a dot only when the point lies inside the subplot's data area: with r=1.5 at (100,50)
	 * the ellipse spans 98.5 to 101.5 on both axes. The dot is filled black, outlined in the
	 * crosshair's paint and stroke, and the graphics paint and stroke are restored afterwards.
	 */
	private void drawHorizontalCrosshairDot(Graphics2D g2, Rectangle2D dataArea, double x, double y, Crosshair crosshair) {
		// Only draw if we are inside the dataArea in the y axis
		if (x >= dataArea.getMinX() && x <= dataArea.getMaxX() && y >= dataArea.getMinY() && y <= dataArea.getMaxY()) {
			double r = getHighlighDotRadius();
			Ellipse2D dot = new Ellipse2D.Double(x - r, y - r, 2 * r, 2 * r);
			Paint savedPaint = g2.getPaint();
			Stroke savedStroke = g2.getStroke();
			g2.setPaint(Color.BLACK);
			g2.setStroke(crosshair.getStroke());
			g2.fill(dot);
			g2.setPaint(crosshair.getPaint());
			g2.draw(dot);
			g2.setPaint(savedPaint);
			g2.setStroke(savedStroke);
		}
	}

}
