/*
 * Ties a chart's anchor pane to an alarm controller so that the pane shows an alarmed style while
 * a visual alarm is engaged. While alarms are triggered, the pane's inline style also carries a
 * CSS color variable taken from the most recent triggered alarm. Both listeners are wrapped in
 * weak listeners and pinned in the chart wrapper's properties, so they stay registered only while
 * the chart is reachable. Two small helpers choose a direction icon for an alarm and decide
 * whether an alarm has a direction at all.
 */
package com.pelviria.roastingintelligence.ui.util;

import com.pelviria.roastingintelligence.model.alarms.Alarm;
import com.pelviria.roastingintelligence.model.alarms.AlarmType;
import com.pelviria.roastingintelligence.ui.AlarmController;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.chart.ChartWrapper;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.WeakListChangeListener;
import javafx.scene.layout.AnchorPane;

public final class AlarmsUtil {

    /**
     * Style class added and removed on the chart anchor pane by the engaged listener below.
     */
    private static final String CHAR_ALARMED_STYLE = "chart--alarmed";

    /**
     * Each call stores its listeners under fixed keys, so a second call for the same chart
     * replaces the pinned references and leaves the older weak listeners free to be collected.
     */
    public static void addAlarmsBorderHandler(final ChartWrapper chartWrapper, final AlarmController alarmController) {
        final AnchorPane chartAnchorPane = chartWrapper.getChartAnchorPane();

        final ChangeListener<Boolean> visualAlarmEngagedListener = (observable, oldValue, newValue) -> {
            if (newValue) {
                chartAnchorPane.getStyleClass().add(CHAR_ALARMED_STYLE);
            } else {
                chartAnchorPane.getStyleClass().remove(CHAR_ALARMED_STYLE);
            }
        };
        // Keep a strong reference in the chart so the weak listener lives as long as the chart
        chartWrapper.getProperties().put("visualAlarmEngagedListener", visualAlarmEngagedListener);
        alarmController.visualAlarmEngagedProperty().addListener(new WeakChangeListener<>(visualAlarmEngagedListener));

        // The change listener fires only on later transitions, so a visual alarm that is already
        // engaged has to be applied here by hand.
        if (alarmController.isVisualAlarmEngaged()) {
            chartAnchorPane.getStyleClass().add(CHAR_ALARMED_STYLE);
        }

        final ObservableList<AlarmController.TriggeredAlarmHolder> triggeredAlarms = alarmController.getTriggeredAlarms();

        final ListChangeListener<AlarmController.TriggeredAlarmHolder> triggeredAlarmsListener = change -> updateAlarmedChartColor(
            chartAnchorPane, triggeredAlarms);
        chartWrapper.getProperties().put("triggeredAlarmsListener", triggeredAlarmsListener);
        triggeredAlarms.addListener(new WeakListChangeListener<>(triggeredAlarmsListener));

        // Applies the color for alarms that were already triggered before the listener was added.
        updateAlarmedChartColor(chartAnchorPane, triggeredAlarms);
    }

    /**
     * Measure-based alarms get vertical arrows and all other types get horizontal ones; for
     * example, LOWER on a measure-based alarm gives ARROW_UP, and on an event-based alarm it gives
     * ARROW_LEFT.
     */
    public static Icon iconForDirection(final Alarm alarm) {
        final boolean isMeasure = alarm.getType() == AlarmType.MEASURE_BASED;
        switch (alarm.getTargetDirection()) {
            case HIGHER:
                return isMeasure ? Icon.ARROW_DOWN : Icon.ARROW_RIGHT;
            case LOWER:
                return isMeasure ? Icon.ARROW_UP : Icon.ARROW_LEFT;
            case ANY:
                return isMeasure ? Icon.REORDER : Icon.SWITCH;
        }
        // Reached only when the target direction is none of the three handled constants.
        throw new IncompatibleClassChangeError();
    }

    /**
     * Because && binds tighter than ||, measure-based alarms always have a direction, event-based
     * alarms have one unless their trigger is "time", and any other type has none.
     */
    public static boolean hasDirection(final Alarm alarm) {
        return alarm.getType() == AlarmType.MEASURE_BASED
            || alarm.getType() == AlarmType.EVENT_BASED && !"time".equals(alarm.getTrigger());
    }

    /**
     * Produces a single inline declaration, "-fx-color-alarmed-chart: #" followed by the hex form
     * of the converted color.
     */
    private static String getAlarmedChartColorStyle(final java.awt.Color awtColor) {
        final javafx.scene.paint.Color fxColor = JavaFxUtil.colorFromAwt(awtColor);
        return "-fx-color-alarmed-chart: #" + JavaFxUtil.colorToHexString(fxColor);
    }

    /**
     * Uses the last list element as the newest alarm. setStyle replaces the whole inline style,
     * and an empty list leaves the previous style untouched, so the last color stays after all
     * alarms are cleared.
     */
    private static void updateAlarmedChartColor(final AnchorPane chartAnchorPane,
                                               final ObservableList<AlarmController.TriggeredAlarmHolder> triggeredAlarms) {
        if (!triggeredAlarms.isEmpty())
            chartAnchorPane.setStyle(getAlarmedChartColorStyle(
                triggeredAlarms.get(triggeredAlarms.size() - 1).getAlarm().getVisualFeedbackColor()));
    }

    private AlarmsUtil() {}

}
