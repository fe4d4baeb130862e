/*
 * Lays out a grid with a header row and one row per event of Defaults.ENABLED_EVENTS, giving each
 * row popup, sidebar and chart check boxes that are kept in maps keyed by event name. Each getter
 * returns the checked events of one column in row order, and each setter checks exactly the events
 * passed in. The gas and airflow rows also get a box in the pre-fill column, disabled while that
 * row's popup box is unchecked.
 */
package com.pelviria.roastingintelligence.ui.layout;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

import org.pelviria.roastingintelligence.Defaults;

/**
 * Table on the chart preferences page: for each comment type (Defaults.ENABLED_EVENTS) whether it
 * is offered in the popup and shown in the sidebar and on the chart, and for gas and airflow
 * whether the popup is pre-filled with the current value.
 */
public class CommentsCustomizationTable extends GridPane {
    /**
     * LinkedHashMap keeps the Defaults order, so the arrays returned by the getters follow the
     * table's rows.
     */
    private final Map<String, CheckBox> popupBoxes = new LinkedHashMap<>();
    private final Map<String, CheckBox> sidebarBoxes = new LinkedHashMap<>();
    private final Map<String, CheckBox> chartBoxes = new LinkedHashMap<>();
    private final CheckBox gasPreFillBox = new CheckBox();
    private final CheckBox airflowPreFillBox = new CheckBox();

    public CommentsCustomizationTable() {
        getStyleClass().add("comments-customization-table");
        setHgap(16);
        setVgap(4);
        // Row 0 is the header; the event rows start at 1.
        addRow(0, new Label(m_("Comment")), new Label(m_("Popup")), new Label(m_("Sidebar")), new Label(m_("Chart")),
                new Label(m_("Pre-fill")));
        int row = 1;
        for (String event : Defaults.ENABLED_EVENTS) {
            CheckBox popup = new CheckBox();
            CheckBox sidebar = new CheckBox();
            CheckBox chart = new CheckBox();
            popupBoxes.put(event, popup);
            sidebarBoxes.put(event, sidebar);
            chartBoxes.put(event, chart);
            // TEXT_COMMENT is labelled "Text"; every other event shows its own translated key.
            addRow(row, new Label("TEXT_COMMENT".equals(event) ? m_("Text") : m_(event)), popup, sidebar, chart);
            if ("gas".equals(event)) {
                // Column 4 is the Pre-fill column, and only these two events have a box there.
                add(gasPreFillBox, 4, row);
            } else if ("airflow".equals(event)) {
                add(airflowPreFillBox, 4, row);
            }
            // pre-filling needs the value to be offered in the popup
            CheckBox preFill = "gas".equals(event) ? gasPreFillBox : "airflow".equals(event) ? airflowPreFillBox : null;
            if (preFill != null) {
                // The box is disabled, not cleared: while the popup box is off it keeps its
                // checked state, and the pre-fill getter still reports it.
                preFill.disableProperty().bind(popup.selectedProperty().not());
            }
            row++;
        }
    }

    private static String[] selected(Map<String, CheckBox> boxes) {
        return boxes.entrySet().stream().filter(e -> e.getValue().isSelected()).map(Map.Entry::getKey).toArray(String[]::new);
    }

    private static void select(Map<String, CheckBox> boxes, String... events) {
        // A null array unchecks every box in the column; events that have no row are ignored.
        List<String> enabled = events != null ? Arrays.asList(events) : List.of();
        boxes.forEach((event, box) -> box.setSelected(enabled.contains(event)));
    }

    public String[] getEnabledEventsPopup() {
        return selected(popupBoxes);
    }

    public void setEnabledEventsPopup(String... events) {
        select(popupBoxes, events);
    }

    public String[] getEnabledEventsSidebar() {
        return selected(sidebarBoxes);
    }

    public void setEnabledEventsSidebar(String... events) {
        select(sidebarBoxes, events);
    }

    public String[] getEnabledEventsChart() {
        return selected(chartBoxes);
    }

    public void setEnabledEventsChart(String... events) {
        select(chartBoxes, events);
    }

    public boolean isGasPreFillEnabled() {
        return gasPreFillBox.isSelected();
    }

    public void setGasPreFillEnabled(boolean enabled) {
        gasPreFillBox.setSelected(enabled);
    }

    public boolean isAirflowPreFillEnabled() {
        return airflowPreFillBox.isSelected();
    }

    public void setAirflowPreFillEnabled(boolean enabled) {
        airflowPreFillBox.setSelected(enabled);
    }
}
