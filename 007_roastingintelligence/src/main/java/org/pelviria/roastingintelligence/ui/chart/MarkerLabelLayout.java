package org.pelviria.roastingintelligence.ui.chart;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.IntStream;

/**
 * Assigns marker labels to rows so that overlapping labels are placed in different rows.
 * <p>
 * Labels are processed from left to right and put into the first row in which they do not
 * horizontally overlap any label already in that row, tracking each row's right end. Overlap is
 * measured with a gap: two labels only collide if they would be closer than the gap. Capped at
 * {@code maxRows}, any remaining label is put into the row that ends earliest.
 * </p>
 */
final class MarkerLabelLayout {

  /**
   * The horizontal extent of a marker's label.
   *
   * @param start
   *          the label's left edge
   * @param end
   *          the label's right edge
   */
  record Span(double start, double end) {
  }

  private MarkerLabelLayout() {
  }

  /**
   * Assigns each span a row, beginning with {@code 0}, so that a span is only placed into a row
   * in which it would not be closer than {@code gap} pixels to any span already in that row, as
   * long as such a row exists.
   *
   * @param spans
   *          the label extents, in plot coordinates
   * @param maxRows
   *          the maximum number of rows, at least {@code 1}
   * @param gap
   *          the minimum horizontal gap between spans in the same row
   * @return for each span index in the given order the assigned row, always below
   *         {@code maxRows}
   */
  static int[] assignRows(List<Span> spans, int maxRows, double gap) {
    // Zero rows would leave no row for the first span and the fallback would index an empty array.
    if (maxRows < 1) {
      throw new IllegalArgumentException("maxRows must be at least 1: " + maxRows);
    }
    double[] rowEnd = new double[maxRows];
    // Negative infinity marks an empty row, which accepts any span.
    Arrays.fill(rowEnd, Double.NEGATIVE_INFINITY);
    int[] rows = new int[spans.size()];
    // Spans are visited by start but results are stored at the original index, so the returned
    // array matches the input order; ties keep input order since the sort is stable.
    int[] order =
        IntStream.range(0, spans.size()).boxed().sorted(Comparator.comparingDouble(i -> spans.get(i).start()))
            .mapToInt(Integer::intValue).toArray();
    for (int i : order) {
      Span span = spans.get(i);
      // A row fits when its end is at most start minus gap: a row ending at 100 takes a span
      // starting at 106 with a gap of 6, but not one starting at 105.
      int row = firstFreeRow(rowEnd, span.start() - gap);
      if (row < 0) {
        // out of rows: use the row that ends earliest
        row = earliestEndingRow(rowEnd);
      }
      rows[i] = row;
      // Taking the maximum keeps the row end from moving left when a shorter span is placed after
      // a longer one in an overflowed row.
      rowEnd[row] = Math.max(rowEnd[row], span.end());
    }
    return rows;
  }

  /**
   * @param rowEnd
   *          the right end of the last label in each row
   * @param limit
   *          the largest right end a row may have to still fit the span
   * @return the first row whose last label ends at or before {@code limit}, or {@code -1} if no
   *         row qualifies
   */
  private static int firstFreeRow(double[] rowEnd, double limit) {
    for (int row = 0; row < rowEnd.length; row++) {
      if (rowEnd[row] <= limit) {
        return row;
      }
    }
    return -1;
  }

  /**
   * @param rowEnd
   *          the right end of the last label in each row; the array is never empty
   * @return the row whose last label ends earliest
   */
  private static int earliestEndingRow(double[] rowEnd) {
    int earliest = 0;
    for (int row = 1; row < rowEnd.length; row++) {
      // The strict comparison keeps the lowest row among equal ends.
      if (rowEnd[row] < rowEnd[earliest]) {
        earliest = row;
      }
    }
    return earliest;
  }
}
