/*
 * Builds the statistics grid of a reference roast one row at a time: label, value and goal range.
 * The caller resets with a temperature unit, adds measures, times and curve starts, and finally
 * calls addOtherGoals. Each add takes the goal of the same name out of a shared queue, so
 * addOtherGoals only lists goals no row has claimed. Values whose unit is compatible with the
 * temperature unit are shown in that unit, and durations use the duration format. The goal column
 * can be hidden at any time, and new rows follow the current setting.
 */
package com.pelviria.roastingintelligence.ui.layout;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.util.model.Unit;
import com.pelviria.util.text.DurationFormat;

import java.util.Iterator;
import java.util.Locale;
import java.util.Queue;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import org.pelviria.roastingintelligence.model.Goal;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * Statistics of the reference roast on the start panel: one row per value (name, value, goal
 * range), the reference's and the profile's notes and a button to preview the reference chart.
 */
public class StatisticsPanel extends VBox {
    /**
     * Columns are 0 for the label, 1 for the value and 2 for the goal range.
     */
    private static final int GOAL_COLUMN = 2;

    @FXML private GridPane statisticsGrid;
    @FXML private Label notesLabel;
    @FXML private Label profileNotesLabel;
    @FXML private Button previewChartButton;

    private final DurationFormat durationFormat = DurationFormat.getDurationInstance(true);
    private Unit temperatureUnit = Unit.CELSIUS;
    /**
     * Rows added later take this visibility for their goal label.
     */
    private boolean goalStatisticsVisible = true;

    public StatisticsPanel() {
        JavaFxUtil.loadComponent(this);
        notesLabel.managedProperty().bind(notesLabel.visibleProperty());
        profileNotesLabel.managedProperty().bind(profileNotesLabel.visibleProperty());
    }

    /**
     * The unit applies to rows added after this call; existing rows and both notes are cleared.
     */
    public void reset(Unit temperatureUnit) {
        this.temperatureUnit = temperatureUnit;
        statisticsGrid.getChildren().clear();
        setNotes(null);
        setProfileNotes(null);
    }

    public void init(Roast roast) {
        // Clears only the rows; the notes and the temperature unit stay.
        statisticsGrid.getChildren().clear();
    }

    public void setNotes(String notes) {
        notesLabel.setText(notes);
        // Null or blank notes hide the label, and its managed binding leaves no gap.
        notesLabel.setVisible(notes != null && !notes.isBlank());
    }

    public void setProfileNotes(String notes) {
        profileNotesLabel.setText(notes);
        profileNotesLabel.setVisible(notes != null && !notes.isBlank());
    }

    public void addStatisticMeasure(String key, Roast roast) {
        addStatisticMeasure(key, roast.getMeasures().get(key), null, m_(key));
    }

    public void addStatisticMeasure(String key, Roast roast, String label) {
        addStatisticMeasure(key, roast.getMeasures().get(key), null, label);
    }

    public void addStatisticMeasure(String key, Roast roast, Queue<Goal> goals) {
        addStatisticMeasure(key, roast.getMeasures().get(key), goals, m_(key));
    }

    public void addStatisticMeasure(String key, Roast roast, Queue<Goal> goals, String label) {
        addStatisticMeasure(key, roast.getMeasures().get(key), goals, label);
    }

    public void addStatisticMeasure(String key, Measure measure, Queue<Goal> goals) {
        addStatisticMeasure(key, measure, goals, m_(key));
    }

    private void addStatisticMeasure(String key, Measure measure, Queue<Goal> goals, String label) {
        // The goal is taken even when the measure is missing, so it does not show up again in
        // addOtherGoals.
        Goal goal = takeGoal(key, goals);
        if (measure != null) {
            addRow(label, format(measure), goal);
        }
    }

    /**
     * Adds the first value of the given curve, e.g. the gas setting at charge.
     */
    public void addStatisticCurveStart(String curveName, Roast roast) {
        // The curve must exist before its charge value is asked for, and that value may still be
        // null.
        if (roast.getCurves().containsKey(curveName)) {
            Measure start = roast.getChargeValue(curveName);
            if (start != null) {
                addRow(m_(curveName), format(start), null);
            }
        }
    }

    public void addTime(String key, Roast roast, Queue<Goal> goals) {
        Measure measure = roast.getMeasures().get(key);
        Goal goal = takeGoal(key, goals);
        if (measure != null) {
            // The measure is converted to milliseconds and rounded, e.g. 90.4 s becomes 90400 ms.
            addRow(m_(key), durationFormat.format(Math.round(measure.toUnit(Unit.MILLISECOND).getAmount())), goal);
        }
    }

    public void addTime(String key, Long time, Queue<Goal> goals) {
        Goal goal = takeGoal(key, goals);
        if (time != null) {
            addRow(m_(key), durationFormat.format(time), goal);
        }
    }

    /**
     * Adds the goals no statistic row has taken.
     */
    public void addOtherGoals(Queue<Goal> goals) {
        // Drains the queue; each goal gets an empty value and its localized message, or m_ of its
        // name when there is none.
        while (!goals.isEmpty()) {
            Goal goal = goals.poll();
            addRow(goal.getLocalizedMessage() != null ? goal.getLocalizedMessage() : m_(goal.getName()), "", goal);
        }
    }

    public Button getPreviewChartButton() {
        return previewChartButton;
    }

    public void setGoalStstisticsVisible(boolean visible) {
        goalStatisticsVisible = visible;
        // Only nodes placed in column 2 are changed; a node without a column index gives null,
        // which never equals 2.
        statisticsGrid.getChildren().stream()
                .filter(n -> Integer.valueOf(GOAL_COLUMN).equals(GridPane.getColumnIndex(n)))
                .forEach(n -> n.setVisible(visible));
    }

    /**
     * Removes and returns the first goal whose name equals the key, so a later goal of the same
     * name stays queued; a null queue gives null.
     */
    private static Goal takeGoal(String key, Queue<Goal> goals) {
        if (goals != null) {
            for (Iterator<Goal> it = goals.iterator(); it.hasNext();) {
                Goal goal = it.next();
                if (key.equals(goal.getName())) {
                    it.remove();
                    return goal;
                }
            }
        }
        return null;
    }

    private void addRow(String label, String value, Goal goal) {
        // Appends below the last row, e.g. with rows 0 to 2 filled the new row is 3; an empty grid
        // starts at 0.
        int row = statisticsGrid.getChildren().isEmpty() ? 0 : statisticsGrid.getRowCount();
        // A goal without bounds still gets an empty label in column 2, so the visibility toggle
        // covers every row.
        Label goalLabel = new Label(goal != null && goal.hasBoundsDefined() ? formatGoal(goal) : "");
        goalLabel.getStyleClass().add("text-secondary");
        goalLabel.setVisible(goalStatisticsVisible);
        statisticsGrid.addRow(row, new Label(label), new Label(value), goalLabel);
    }

    private String formatGoal(Goal goal) {
        String lower = goal.getLowerBound() != null ? format(goal.getLowerBound()) : "";
        String upper = goal.getUpperBound() != null ? format(goal.getUpperBound()) : "";
        // Joined with an en dash, e.g. "70.0 °C – 80.0 °C"; a missing bound leaves its side empty,
        // as in " – 80.0 °C".
        return lower + " \u2013 " + upper;
    }

    private String format(Measure measure) {
        // Temperatures are converted first; durations then go to the duration format, and anything
        // else gets one decimal plus its unit text.
        Measure m = measure.getUnit() != null && measure.getUnit().isCompatible(temperatureUnit) ? measure.toUnit(temperatureUnit) : measure;
        if (m.getUnit() == Unit.MILLISECOND || m.getUnit() == Unit.DURATION) {
            return durationFormat.format(Math.round(m.getAmount()));
        }
        String amount = String.format(Locale.getDefault(), "%.1f", m.getAmount());
        return m.getUnit() != null ? amount + " " + Messages.m_(m.getUnit()) : amount;
    }
}
