/*
 * Fills a grid with one row per roast comment, ordered by the comments' time comparator, showing
 * the formatted time, the curve's value at that time converted to the chosen unit, and the event
 * name and text. setComments clears the grid first, so each call replaces the previous rows, and
 * the unit must be set before that call to apply.
 */
package com.pelviria.roastingintelligence.ui.layout;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.util.model.Unit;
import com.pelviria.util.text.DurationFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * Preview of a roast's comments, one row per comment sorted by time: time, bean temperature at
 * that time and the event or text.
 */
public class CommentsGrid extends GridPane {
    private final DurationFormat durationFormat = DurationFormat.getDurationInstance(true);
    private Unit temperatureUnit = Unit.CELSIUS;

    public CommentsGrid() {
        getStyleClass().add("comments-grid");
        setHgap(8);
    }

    public void setTemperatureUnit(Unit temperatureUnit) {
        this.temperatureUnit = temperatureUnit;
    }

    public void reset() {
        getChildren().clear();
    }

    public void setComments(Collection<RoastingComment> comments, Curve curve) {
        reset();
        // Sorting a copy leaves the caller's collection in its own order.
        List<RoastingComment> sorted = new ArrayList<>(comments);
        sorted.sort(new RoastingComment.TimeComparator());
        int row = 0;
        for (RoastingComment comment : sorted) {
            String temperature = "";
            if (curve != null && comment.getTime() != null) {
                // the last value at or before the comment's time
                Map.Entry<Long, Double> entry = null;
                // headMap excludes its bound, so the +1 includes a value at exactly the comment's
                // time, and the loop keeps the last entry in key order. Example: values at 60 and
                // 62 with a comment at 61 use the value at 60.
                for (Map.Entry<Long, Double> e : curve.getValues().headMap(comment.getTime() + 1).entrySet()) {
                    entry = e;
                }
                // A comment earlier than the curve's first value, or a comment without a time,
                // gets an empty temperature cell.
                if (entry != null) {
                    Measure m = new Measure(entry.getValue(), curve.getUnit()).toUnit(temperatureUnit);
                    temperature = String.format(Locale.getDefault(), "%.1f %s", m.getAmount(), Messages.m_(temperatureUnit));
                }
            }
            String text = comment.getEvent() != null ? m_(comment.getEvent()) : "";
            if (comment.getText() != null && !comment.getText().isBlank()) {
                // An event and a text combine as "event: text"; either one alone is shown as it
                // is.
                text = text.isEmpty() ? comment.getText() : text + ": " + comment.getText();
            }
            addRow(row++, new Label(comment.getTime() != null ? durationFormat.format(comment.getTime()) : ""),
                    new Label(temperature), new Label(text));
        }
    }
}
