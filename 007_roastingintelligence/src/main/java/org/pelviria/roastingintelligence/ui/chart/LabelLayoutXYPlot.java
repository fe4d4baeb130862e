package org.pelviria.roastingintelligence.ui.chart;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.text.TextUtils;
import org.jfree.chart.ui.Layer;
import org.jfree.chart.ui.RectangleAnchor;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.chart.ui.TextAnchor;

/**
 * An {@link XYPlot} that arranges its domain markers' labels into rows within at most a third of
 * the plot height.
 * <p>
 * Labels of value markers anchored top-right (with the text anchored top-left) are assigned one
 * of a number of rows, so that horizontally overlapping labels are placed in different rows.
 * Each such marker is drawn as a copy whose label offset moves the label down to its row.
 * </p>
 * <p>
 * The maximum number of rows is derived from the data area height, capped at a third of it.
 * </p>
 */
public class LabelLayoutXYPlot extends XYPlot {

  private static final long serialVersionUID = 1L;

  /**
   * Label offset for arranged markers; its top is the distance of the first label row from the
   * plot top.
   */
  public static final RectangleInsets LABEL_OFFSET = new RectangleInsets(5, 0, 0, 3);

  /** Minimum horizontal gap between two labels in the same row. */
  private static final double LABEL_GAP = 6.0;

  /** Padding added to the label height for each row. */
  private static final double ROW_SPACING = 1.0;

  /** Labels may occupy at most this fraction of the plot height. */
  private static final double MAX_HEIGHT_FRACTION = 1.0 / 3.0;

  /** Row assignment of the drawn markers, keyed by marker, rebuilt on each draw pass. */
  private Map<Marker, Integer> labelRows = Collections.emptyMap();

  /** Maximum number of label rows of the last draw pass. */
  private int maxLabelRows = 1;

  /** Height of one label row (height of an arranged label) of the last draw pass. */
  private double labelRowHeight;

  /** Height of the data area of the last draw pass. */
  private double dataAreaHeight;

  @Override
  protected void drawDomainMarkers(Graphics2D g2, Rectangle2D dataArea, int index, Layer layer) {
    // Falls back to the default drawing when the renderer, axis or marker list is missing or the
    // index has no dataset, so the layout fields then keep the values of the previous pass.
    XYItemRenderer renderer = getRenderer(index);
    ValueAxis axis = getDomainAxisForDataset(index);
    Collection<?> markers = getDomainMarkers(index, layer);
    if (renderer == null || axis == null || markers == null || index >= getDatasetCount()) {
      // fall back to the default drawing
      super.drawDomainMarkers(g2, dataArea, index, layer);
      return;
    }
    List<ValueMarker> labeled = new ArrayList<>();
    List<MarkerLabelLayout.Span> spans = new ArrayList<>();
    double rowHeight = 0.0;
    Font savedFont = g2.getFont();
    for (Object item : markers) {
      if (!isArranged(item, axis)) {
        continue;
      }
      ValueMarker marker = (ValueMarker) item;
      // The label font is set on the graphics so that the width and height are measured with the
      // font the label is drawn in; the original font is restored after the loop.
      g2.setFont(marker.getLabelFont());
      FontMetrics fm = g2.getFontMetrics();
      // the label starts at the marker line plus its right label offset
      double start =
          axis.valueToJava2D(marker.getValue(), dataArea, getDomainAxisEdge()) + marker.getLabelOffset().getRight();
      double end = start + TextUtils.getTextBounds(marker.getLabel(), g2, fm).getWidth();
      labeled.add(marker);
      spans.add(new MarkerLabelLayout.Span(start, end));
      // The row height is the tallest arranged label plus spacing, so every row fits the largest
      // font used.
      rowHeight = Math.max(rowHeight, fm.getHeight() + ROW_SPACING);
    }
    g2.setFont(savedFont);
    // These are stored even when no marker is arranged, leaving a row height of zero in that case.
    labelRowHeight = rowHeight;
    dataAreaHeight = dataArea.getHeight();
    Map<Marker, Integer> rows = new IdentityHashMap<>();
    if (!labeled.isEmpty()) {
      // as many rows as fit into the allowed fraction of the plot height, but at least one
      maxLabelRows = Math.max(1,
          (int) Math.floor((dataArea.getHeight() * MAX_HEIGHT_FRACTION - LABEL_OFFSET.getTop()) / rowHeight));
      int[] assigned = MarkerLabelLayout.assignRows(spans, maxLabelRows, LABEL_GAP);
      for (int i = 0; i < assigned.length; i++) {
        rows.put(labeled.get(i), assigned[i]);
      }
    }
    // A fresh identity map replaces the old one on each pass, so markers that are equal but
    // distinct objects keep separate rows.
    labelRows = rows;
    // draw all markers, moving each arranged label down to its row via the label offset
    for (Object item : markers) {
      // Markers are drawn in their original order, not in row order; only arranged markers are
      // replaced by copies, the rest are drawn as given.
      Marker marker = (Marker) item;
      Integer row = rows.get(marker);
      if (row != null) {
        // Row 2 with a row height of 15 gives a label top of 5 + 2 * 15 = 35.
        double top = LABEL_OFFSET.getTop() + row * rowHeight;
        marker = copyWithLabelTop((ValueMarker) marker, top);
      }
      // The copy is passed to the renderer, so the marker held by the plot keeps its own label
      // offset.
      renderer.drawDomainMarker(g2, this, axis, marker, dataArea);
    }
  }

  /**
   * @return the row of each label the last draw pass laid out, beginning with {@code 0}, keyed by
   *         the {@link Marker} as passed to
   *         {@link #addDomainMarker(Marker, Layer)}
   */
  public Map<Marker, Integer> getLabelRows() {
    // The view is read-only but reflects the map of the last draw pass; before the first pass it
    // is empty.
    return Collections.unmodifiableMap(labelRows);
  }

  /** @return the maximum number of label rows the last draw pass had available */
  public int getMaxLabelRows() {
    return maxLabelRows;
  }

  /**
   * @return the height of one label row of the last draw pass, i.e. the height of a label
   */
  public double getLabelRowHeight() {
    return labelRowHeight;
  }

  /**
   * @return the height of the data area of the last draw pass
   */
  public double getDataAreaHeight() {
    return dataAreaHeight;
  }

  /**
   * A marker is arranged iff it is a value marker with a non-blank label, anchored top-right with
   * the text anchored top-left, whose value lies within the axis range.
   */
  private static boolean isArranged(Object item, ValueAxis axis) {
    // Markers outside the axis range are skipped so they take no row from the visible labels.
    return item instanceof ValueMarker marker
        && marker.getLabel() != null
        && !marker.getLabel().isBlank()
        && marker.getLabelAnchor() == RectangleAnchor.TOP_RIGHT
        && marker.getLabelTextAnchor() == TextAnchor.TOP_LEFT
        && axis.getRange().contains(marker.getValue());
  }

  /**
   * Copies the marker, replacing the top of its label offset.
   *
   * @param marker
   *          the marker to copy
   * @param top
   *          desired distance of the label's text box from the plot top
   * @return a copy of the marker with the given label offset top
   */
  private static ValueMarker copyWithLabelTop(ValueMarker marker, double top) {
    RectangleInsets offset = marker.getLabelOffset();
    // Only the listed properties are carried over; any others of the marker keep the defaults of a
    // new ValueMarker on the copy.
    ValueMarker copy = new ValueMarker(marker.getValue(), marker.getPaint(), marker.getStroke());
    copy.setAlpha(marker.getAlpha());
    copy.setLabel(marker.getLabel());
    copy.setLabelFont(marker.getLabelFont());
    copy.setLabelPaint(marker.getLabelPaint());
    copy.setLabelBackgroundColor(marker.getLabelBackgroundColor());
    copy.setLabelAnchor(marker.getLabelAnchor());
    copy.setLabelTextAnchor(marker.getLabelTextAnchor());
    copy.setLabelOffsetType(marker.getLabelOffsetType());
    // Only the top changes; the right offset still shifts the label start used to compute its
    // span.
    copy.setLabelOffset(new RectangleInsets(top, offset.getLeft(), offset.getBottom(), offset.getRight()));
    return copy;
  }
}
