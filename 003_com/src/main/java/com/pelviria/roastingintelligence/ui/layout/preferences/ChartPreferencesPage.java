/*
 * Preference pane for chart settings: axis ranges, how events are marked, event auto-marking,
 * hiding reference comment history, the gas-curve-as-comments threshold, and the event and
 * pre-fill choices held in the comments customization table. The constructor loads the layout, and
 * initialize then sets translated labels, validators and min/max range links on the injected
 * controls. Accessors convert between stored preference values and widget state: the X axis is
 * kept in seconds while its editor holds a value 1000 times larger, and a threshold of -1 means
 * the gas-curve option is off. The threshold editor's listener and the threshold setter call each
 * other, so they share an AtomicBoolean guard that blocks re-entry. Resetting the axes is handed
 * to a Runnable that callers supply.
 */
package com.pelviria.roastingintelligence.ui.layout.preferences;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.FormComponent;
import com.pelviria.roastingintelligence.ui.components.MeasureEditor;
import com.pelviria.roastingintelligence.ui.components.TimeEditor;
import com.pelviria.roastingintelligence.ui.layout.CommentsCustomizationTable;
import com.pelviria.roastingintelligence.ui.util.Validators;
import com.pelviria.util.model.Unit;

import java.net.URL;
import java.util.LinkedHashSet;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;

import org.pelviria.roastingintelligence.util.Messages;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChartPreferencesPage extends GridPane implements Initializable {
    private final Logger logger = LoggerFactory.getLogger(ChartPreferencesPage.class);

    /**
     * True only while setGasCurveAsCommentsThreshold is writing to the editor; the editor's value
     * listener calls that setter again, and this flag makes the nested call a no-op.
     */
    private final AtomicBoolean updatingGasCurveAsCommentsEditor = new AtomicBoolean(false);

    @FXML private TimeEditor chartXAxisField;
    @FXML private MeasureEditor chartYAxisMinField;
    @FXML private MeasureEditor chartYAxisMaxField;
    @FXML private MeasureEditor chartRorMinField;
    @FXML private MeasureEditor chartRorMaxField;
    @FXML private Button chartAxesResetButton;
    @FXML private Label chartAxesChangedLabel;
    @FXML private Label markEventsPrefixLabel;
    @FXML private ToggleGroup markEventsToggleGroup;
    @FXML private RadioButton markEventsByTempRadio;
    @FXML private RadioButton markEventsByTimeRadio;
    @FXML private CheckBox eventAutoMarkingCheckbox;
    @FXML private CheckBox referenceCommentHistoryHiddenCheckbox;
    @FXML private CheckBox gasCurveAsCommentsCheckbox;
    @FXML private MeasureEditor gasCurveAsCommentsEditor;
    @FXML private Label gasCurveAsCommentsSuffixLabel;
    @FXML private CommentsCustomizationTable commentsCustomizationTable;
    @FXML private Label xAxisLabel;
    @FXML private Label yAxisLabel;
    @FXML private FormComponent eventsForm;
    @FXML private FormComponent commentsForm;

    private Runnable chartAxesResetter;

    public ChartPreferencesPage() {
        JavaFxUtil.loadComponent(this);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        String translation = Messages.m_("Show gas curve as comments when there are no more than {0}");
        // The {0} placeholder marks where the editor sits, so text before it goes on the checkbox
        // and text after it goes on the suffix label; split drops a trailing empty string, so a
        // placeholder at the very end gives one part and the suffix label keeps its FXML text.
        String[] translationParts = translation.split("\\{0\\}");
        gasCurveAsCommentsCheckbox.setText(translationParts[0]);
        if (translationParts.length > 1) {
            gasCurveAsCommentsSuffixLabel.setText(translationParts[1]);
        }

        // Allow 0 to -1 for "Off".
        Validators.setValidator(gasCurveAsCommentsEditor, -1, 1000);
        // Edits made by the user pass through the setter, so typing 0 or -1 unchecks the box and
        // puts 25 back into the editor, while typing 3000 checks it and caps the editor at 1000;
        // null values, as from a cleared editor, are ignored.
        gasCurveAsCommentsEditor.valueProperty().addListener((observable, oldValue, newValue) -> {
            Number number = newValue;
            if (number != null) {
                setGasCurveAsCommentsThreshold(number.intValue());
            }
        });

        // The translated phrase is split on the ballot box marker into the prefix and the two radio labels;
        // an unexpected translation falls back to the English key.
        String key = "Mark or hide by \u2611 Bean Temperature \u2611 Time";
        String message = Messages.m_(key);
        String[] markText = message.split("\u2611");

        if (markText.length != 3) {
            logger.error("Inaccurate translation: {}", message);
            markText = key.split(" \u2611 ");
        }

        markEventsPrefixLabel.setText(markText[0]);
        markEventsByTempRadio.setText(markText[1]);
        markEventsByTimeRadio.setText(markText[2]);

        // The X-axis editor works on the scale that getChartXAxis divides by 1000, so the lower
        // bound of 1000 corresponds to one second.
        Validators.setValidator(chartXAxisField, 1000L, Validators.ABSOLUTE_MAX_TIME);
        chartYAxisMinField.enableUnitValueCoupling(false);
        chartYAxisMaxField.enableUnitValueCoupling(false);
        chartRorMinField.enableUnitValueCoupling(true);
        chartRorMaxField.enableUnitValueCoupling(true);
        Validators.setValidator(chartYAxisMinField, 10000D);
        Validators.setValidator(chartYAxisMaxField, 10000D);
        Validators.bindRanges(chartYAxisMinField, chartYAxisMaxField, 1);
        Validators.setValidator(chartRorMinField, -1000D, 1000D);
        Validators.setValidator(chartRorMaxField, -1000D, 1000D);
        Validators.bindRanges(chartRorMinField, chartRorMaxField, 1);

        // Take the label out of the layout while it is hidden.
        chartAxesChangedLabel.managedProperty().bind(chartAxesChangedLabel.visibleProperty());
        // Because managed is bound to visible, hiding the label also frees its space in the grid.
        resetChangeLabel();
        PreferencesPanel.addTitleArrow(xAxisLabel);
        PreferencesPanel.addTitleArrow(yAxisLabel);
        PreferencesPanel.addTitleArrow(eventsForm);
        PreferencesPanel.addTitleArrow(commentsForm);
    }

    /**
     * FXML button handler; the page resets no field by itself and does nothing until
     * setChartAxesResetter has supplied a Runnable.
     */
    @FXML
    public void resetChartAxes() {
        if (chartAxesResetter != null) {
            chartAxesResetter.run();
        }
    }

    public void setChartAxesResetter(Runnable chartAxesResetter) {
        this.chartAxesResetter = chartAxesResetter;
    }

    /**
     * Exposes the raw editor value, which is 1000 times the number returned by getChartXAxis.
     */
    public ObjectProperty<Long> chartXAxisProperty() {
        return chartXAxisField.valueProperty();
    }

    /**
     * Integer division drops the remainder, so an editor value of 90500 gives 90.
     */
    public long getChartXAxis() {
        return chartXAxisField.getValue() / 1000;
    }

    /**
     * Scales up by 1000, so 600 is stored in the editor as 600000.
     */
    public void setChartXAxis(long chartXAxis) {
        chartXAxisField.setValue(chartXAxis * 1000);
    }

    public ObjectProperty<Number> chartYAxisMinProperty() {
        return chartYAxisMinField.valueProperty();
    }

    /**
     * intValue truncates toward zero, so a typed 212.7 is read back as 212; the same holds for the
     * other min/max getters below.
     */
    public int getChartYAxisMin() {
        return chartYAxisMinField.getValue().intValue();
    }

    public void setChartYAxisMin(int chartYAxisMin) {
        chartYAxisMinField.setValue(chartYAxisMin);
    }

    public ObjectProperty<Unit> chartYAxisMinUnitProperty() {
        return chartYAxisMinField.unitProperty();
    }

    public ObjectProperty<Number> chartYAxisMaxProperty() {
        return chartYAxisMaxField.valueProperty();
    }

    public int getChartYAxisMax() {
        return chartYAxisMaxField.getValue().intValue();
    }

    public void setChartYAxisMax(int chartYAxisMax) {
        chartYAxisMaxField.setValue(chartYAxisMax);
    }

    public ObjectProperty<Unit> chartYAxisMaxUnitProperty() {
        return chartYAxisMaxField.unitProperty();
    }

    public ObjectProperty<Number> chartRorMinProperty() {
        return chartRorMinField.valueProperty();
    }

    public int getChartRorMin() {
        return chartRorMinField.getValue().intValue();
    }

    public void setChartRorMin(int chartRorMin) {
        chartRorMinField.setValue(chartRorMin);
    }

    public ObjectProperty<Unit> chartRorMinUnitProperty() {
        return chartRorMinField.unitProperty();
    }

    public ObjectProperty<Number> chartRorMaxProperty() {
        return chartRorMaxField.valueProperty();
    }

    public int getChartRorMax() {
        return chartRorMaxField.getValue().intValue();
    }

    public void setChartRorMax(int chartRorMax) {
        chartRorMaxField.setValue(chartRorMax);
    }

    public ObjectProperty<Unit> chartRorMaxUnitProperty() {
        return chartRorMaxField.unitProperty();
    }

    /**
     * Reads the userData string of the selected radio button and compares it with "TEMP" ignoring
     * case; any other value means marking by time. A toggle must be selected.
     */
    public boolean isCommentingByTempEnabled() {
        return "TEMP".equalsIgnoreCase(markEventsToggleGroup.getSelectedToggle().getUserData().toString());
    }

    public void setCommentingByTempEnabled(boolean commentingByTempEnabled) {
        // Passes the same "TEMP" or "TIME" strings that the getter compares against each toggle's
        // userData.
        JavaFxUtil.selectToggle(markEventsToggleGroup, commentingByTempEnabled ? "TEMP" : "TIME");
    }

    public boolean isEventAutoMarkingEnabled() {
        return eventAutoMarkingCheckbox.isSelected();
    }

    public void setEventAutoMarkingEnabled(boolean eventAutoMarkingEnabled) {
        eventAutoMarkingCheckbox.setSelected(eventAutoMarkingEnabled);
    }

    public boolean isReferenceCommentHistoryHidden() {
        return referenceCommentHistoryHiddenCheckbox.isSelected();
    }

    public void setReferenceCommentHistoryHidden(boolean hideReferenePastComments) {
        referenceCommentHistoryHiddenCheckbox.setSelected(hideReferenePastComments);
    }

    /**
     * @return the gasCurveAsCommentsThreshold, or -1 if disabled.
     */
    public int getGasCurveAsCommentsThreshold() {
        // When the checkbox is unchecked, -1 is returned whatever the editor shows.
        if (gasCurveAsCommentsCheckbox.isSelected()) return gasCurveAsCommentsEditor.getValue().intValue();
        return -1;
    }

    /**
     * @param gasCurveAsCommentsThreshold values below 1 uncheck the checkbox and reset the editor to 25;
     *            positive values check the checkbox and are capped at 1000.
     */
    public void setGasCurveAsCommentsThreshold(int gasCurveAsCommentsThreshold) {
        // compareAndSet lets only the outer call proceed. For example, passing 5000 checks the box
        // and sets the editor to 1000; the editor's listener then calls back with 1000, finds the
        // flag set and returns. The finally block clears the flag even if a write throws.
        if (updatingGasCurveAsCommentsEditor.compareAndSet(false, true)) {
            try {
                if (gasCurveAsCommentsThreshold > 0) {
                    gasCurveAsCommentsCheckbox.setSelected(true);
                    gasCurveAsCommentsEditor.setValue(Math.min(1000, gasCurveAsCommentsThreshold));
                } else {
                    gasCurveAsCommentsCheckbox.setSelected(false);
                    gasCurveAsCommentsEditor.setValue(25);
                }
            } finally {
                updatingGasCurveAsCommentsEditor.set(false);
            }
        }
    }

    /**
     * These event-list accessors pass straight through to the comments customization table, which
     * owns the sidebar, chart and popup selections.
     */
    public String[] getEnabledEventsSidebar() {
        return commentsCustomizationTable.getEnabledEventsSidebar();
    }

    public void setEnabledEventsSidebar(String... events) {
        commentsCustomizationTable.setEnabledEventsSidebar(events);
    }

    public String[] getEnabledEventsChart() {
        return commentsCustomizationTable.getEnabledEventsChart();
    }

    public void setEnabledEventsChart(String... events) {
        commentsCustomizationTable.setEnabledEventsChart(events);
    }

    public String[] getEnabledEventsPopup() {
        return commentsCustomizationTable.getEnabledEventsPopup();
    }

    public void setEnabledEventsPopup(String... events) {
        commentsCustomizationTable.setEnabledEventsPopup(events);
    }

    public Set<String> getPreFills() {
        // Insertion order is kept, so "gas" always comes before "airflow"; the set is empty when
        // neither pre-fill is on.
        Set<String> preFills = new LinkedHashSet<>();
        if (commentsCustomizationTable.isGasPreFillEnabled()) {
            preFills.add("gas");
        }
        if (commentsCustomizationTable.isAirflowPreFillEnabled()) {
            preFills.add("airflow");
        }
        return preFills;
    }

    public void setPreFills(Set<String> preFills) {
        // Only the exact, case-sensitive keys "gas" and "airflow" count; any key not present turns
        // that pre-fill off.
        commentsCustomizationTable.setGasPreFillEnabled(preFills.contains("gas"));
        commentsCustomizationTable.setAirflowPreFillEnabled(preFills.contains("airflow"));
    }

    public void setChartAxesChangedLabelVisible(boolean visible) {
        chartAxesChangedLabel.setVisible(visible);
    }

    /**
     * Same effect as setChartAxesChangedLabelVisible(false); initialize calls it so the label
     * starts hidden.
     */
    public void resetChangeLabel() {
        chartAxesChangedLabel.setVisible(false);
    }

    /**
     * Returns the button's disable property itself, so callers can bind or set it directly.
     */
    public BooleanProperty chartAxesResetButtonDisableProperty() {
        return chartAxesResetButton.disableProperty();
    }
}
