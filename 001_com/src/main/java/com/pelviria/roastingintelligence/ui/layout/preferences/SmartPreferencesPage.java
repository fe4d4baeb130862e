/*
 * Backs the smart-features preferences pane, which covers prediction, replay, the gas-slider
 * reset, automatic start and end detection, alarms and goal display. initialize ties the controls
 * together with bindings to the preferences window context. Groups of controls are disabled when
 * the context is partially disabled, when a prerequisite checkbox is off, or when a needed
 * capability is missing. Detection thresholds are edited as positive temperatures in the context's
 * unit and returned negated. Their defaults come from Defaults and are converted to Fahrenheit
 * when the unit page is set to it, and the reset button stays disabled while both fields show
 * those defaults.
 */
package com.pelviria.roastingintelligence.ui.layout.preferences;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.MeasureEditor;
import com.pelviria.roastingintelligence.ui.layout.PreferencesWindowController;
import com.pelviria.util.model.Unit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.GridPane;
import javafx.util.converter.IntegerStringConverter;

import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.util.Messages;

public class SmartPreferencesPage extends GridPane implements Initializable {

    @FXML
    private CheckBox curvePredictionCheckbox;
    @FXML
    private CheckBox firstCrackPredictionCheckbox;
    @FXML
    private CheckBox flickPredictionCheckbox;
    @FXML
    private CheckBox replayEnabledCheckbox;
    @FXML
    private CheckBox resetGasThresholdCheckbox;
    @FXML
    private TextField resetGasThresholdField;
    @FXML
    private Label resetGasThresholdLabel;
    @FXML
    private CheckBox autoDetectionCheckbox;
    @FXML
    private MeasureEditor startThresholdField;
    @FXML
    private MeasureEditor endThresholdField;
    @FXML
    private Button resetThresholdButton;
    @FXML
    private CheckBox autoStartCheckbox;
    @FXML
    private CheckBox soundAlarmOnEventsCheckbox;
    @FXML
    private CheckBox alarmsToastNotificationCheckbox;
    @FXML
    private Spinner<Integer> alarmSoundRepetitionsSpinner;
    @FXML
    private Slider alarmSoundVolumeSlider;
    @FXML
    private CheckBox smartGoalsAndReferencesCheckbox;
    @FXML
    private CheckBox hideLiveGoalCurrentValueCheckbox;
    @FXML
    private CheckBox hideGoalStatisticsCheckbox;
    /**
     * Set from outside through setSmartGoalsEnabled. While it is false, the two goal-hiding
     * checkboxes are disabled. Nothing in this class links it to the smart goals and references
     * checkbox.
     */
    private final BooleanProperty smartGoalsEnabled = new SimpleBooleanProperty();

    public SmartPreferencesPage() {
        JavaFxUtil.loadComponent(this);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Unchecking first-crack prediction also clears flick prediction, so flick cannot stay
        // selected while the binding below disables its checkbox.
        this.firstCrackPredictionCheckbox.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                this.flickPredictionCheckbox.setSelected(false);
            }
        });
        // The translated sentence is split at its {0} marker. The text before the marker labels
        // the checkbox and the text after it goes to the label behind the field, so the number
        // field sits inside the sentence. A translation without {0} leaves that label empty.
        String[] resetText = Messages.m_("Reset profile slider controls settings at end of roast cycle after {0} seconds").split("\\{0\\}");
        this.resetGasThresholdCheckbox.setText(resetText[0]);
        this.resetGasThresholdLabel.setText(resetText.length > 1 ? resetText[1] : "");
        // The integer converter makes the formatter's value an Integer, or null for empty text,
        // and getResetGasThreshold reads that value.
        this.resetGasThresholdField.setTextFormatter(new TextFormatter<>(new IntegerStringConverter()));

        this.startThresholdField.enableUnitValueCoupling(true);
        this.endThresholdField.enableUnitValueCoupling(true);
        // link disabled state of checkboxes to the parent object, so they can
        // be disabled/enabled as a group.
        PreferencesWindowController.Context context = PreferencesWindowController.Context.get();
        // Flick prediction is usable only when the context is not partially disabled, first-crack
        // prediction is checked, and the context reports flick prediction as possible.
        this.flickPredictionCheckboxDisabledProperty().bind(
                context.partiallyDisabledProperty().or(
                        this.firstCrackPredictionCheckboxSelectedProperty().not()).or(
                                context.flickPredictionPossibleProperty().not()));

        // Auto start needs a source that detects the start; the goal options need smart goals.
        this.autoStartCheckbox.disableProperty().bind(context.partiallyDisabledProperty().or(
                this.autoDetectionCheckboxSelectedProperty().not()).or(context.autoStartSourceFactoryProperty().isNull()));
        // Both goal-hiding options follow smartGoalsEnabled only; their checked state is kept
        // while they are disabled.
        this.hideLiveGoalCurrentValueCheckbox.disableProperty().bind(smartGoalsEnabled.not());
        this.hideGoalStatisticsCheckbox.disableProperty().bind(smartGoalsEnabled.not());
        // Toast notifications for alarms can only be changed while the sound alarm on events
        // checkbox is checked.
        this.alarmsToastNotificationCheckbox.disableProperty().bind(this.soundAlarmOnEventsCheckbox.selectedProperty().not());

        // Both threshold editors are disabled together with auto detection. Their units are bound
        // to the context's temperature unit, so they follow a unit change made elsewhere in the
        // window.
        this.startThresholdFieldDisabledProperty().bind(
            context.partiallyDisabledProperty().or(
                this.autoDetectionCheckboxSelectedProperty().not()));
        this.startThresholdFieldUnitProperty().bind(
                context.temperatureUnitProperty());
        this.endThresholdFieldDisabledProperty().bind(
            context.partiallyDisabledProperty().or(
                this.autoDetectionCheckboxSelectedProperty().not()));
        this.endThresholdFieldUnitProperty().bind(
                context.temperatureUnitProperty());

        // Each binding recomputes when its field's value property changes and compares the field's
        // text with the default text for the current unit.
        BooleanBinding startThresholdUnchanged = Bindings.createBooleanBinding(
                    this::compareStartThresholds, this.startThresholdFieldValueProperty());
        BooleanBinding endThresholdUnchanged = Bindings.createBooleanBinding(
                    this::compareEndThresholds, this.endThresholdFieldValueProperty());
        // The reset button is enabled only when the context is not partially disabled, auto
        // detection is on, and at least one threshold text differs from its default.
        this.resetThresholdButtonDisabledProperty().bind(
            context.partiallyDisabledProperty().or(
                this.autoDetectionCheckboxSelectedProperty().not()).or(
                    Bindings.and(startThresholdUnchanged, endThresholdUnchanged)));
    }

    @FXML
    public void resetThresholds() {
        // The default texts are whole, non-negative numbers because of setScale(0) and abs, so
        // parseInt succeeds. The setters then store the absolute values.
        setStartThreshold(Integer.parseInt(getStartThresholdDefaultText()));
        setEndThreshold(Integer.parseInt(getEndThresholdDefaultText()));
    }

    public boolean isCurvePredictionEnabled() {
        return this.curvePredictionCheckbox.isSelected();
    }

    public void setCurvePredictionEnabled(boolean curvePredictionEnabled) {
        this.curvePredictionCheckbox.setSelected(curvePredictionEnabled);
    }

    public ReadOnlyBooleanProperty firstCrackPredictionCheckboxSelectedProperty() {
        return this.firstCrackPredictionCheckbox.selectedProperty();
    }

    public boolean isFirstCrackPredictionEnabled() {
        return this.firstCrackPredictionCheckbox.isSelected();
    }

    /**
     * Setting false also clears flick prediction through the listener in initialize, so restore
     * first-crack prediction before flick prediction when loading settings.
     */
    public void setFirstCrackEnabled(boolean firstCrackPredictionEnabled) {
        this.firstCrackPredictionCheckbox.setSelected(firstCrackPredictionEnabled);
    }

    public boolean isFlickPredictionEnabled() {
        return this.flickPredictionCheckbox.isSelected();
    }

    public void setFlickPredictionEnabled(boolean flickPredictionEnabled) {
        this.flickPredictionCheckbox.setSelected(flickPredictionEnabled);
    }

    public boolean isReplayEnabled() {
        return this.replayEnabledCheckbox.isSelected();
    }

    public void setReplayEnabled(boolean replayEnabled) {
        this.replayEnabledCheckbox.setSelected(replayEnabled);
    }

    public int getResetGasThreshold() {
        // -1 means the reset is off. When the checkbox is checked but the field is empty, the
        // reset is treated as off.
        Object resetGasThresholdValue = this.resetGasThresholdField.getTextFormatter().getValue();
        // For example, with the checkbox checked and the field showing "30" this returns 30, and
        // with the checkbox unchecked it returns -1 whatever the field holds.
        return this.resetGasThresholdCheckbox.isSelected() && resetGasThresholdValue != null
                ? (Integer) resetGasThresholdValue : -1;
    }

    public void setResetGasThreshold(int resetGasThreshold) {
        // Zero counts as enabled. A negative value unchecks the box and writes "-1" into the
        // field.
        if (resetGasThreshold >= 0) {
            this.resetGasThresholdCheckbox.setSelected(true);
            this.resetGasThresholdField.setText(String.valueOf(resetGasThreshold));
        } else {
            this.resetGasThresholdCheckbox.setSelected(false);
            this.resetGasThresholdField.setText(String.valueOf(-1));
        }
    }

    public boolean isAutoDetectionEnabled() {
        return this.autoDetectionCheckbox.isSelected();
    }

    public void setAutoDetectionEnabled(boolean autoDetectionEnabled) {
        this.autoDetectionCheckbox.setSelected(autoDetectionEnabled);
    }

    // thresholds are temperature drops: stored negative, shown as positive values
    public int getStartThreshold() {
        // For example, a field showing 15 returns -15. The editor's value must be non-null, or
        // intValue throws.
        return -this.startThresholdField.getValue().intValue();
    }

    public void setStartThreshold(int autoDetectionStartThreshold) {
        // Math.abs accepts either sign, so -15 and 15 both display as 15.
        this.startThresholdField.setValue(Math.abs(autoDetectionStartThreshold));
    }

    public int getEndThreshold() {
        return -this.endThresholdField.getValue().intValue();
    }

    public void setEndThreshold(int autoDetectionEndThreshold) {
        this.endThresholdField.setValue(Math.abs(autoDetectionEndThreshold));
    }

    public boolean isAutoStartEnabled() {
        return autoStartCheckbox.isSelected();
    }

    public void setAutoStartEnabled(boolean autoStartEnabled) {
        autoStartCheckbox.setSelected(autoStartEnabled);
    }

    public boolean isSoundAlarmOnEventsEnabled() {
        return soundAlarmOnEventsCheckbox.isSelected();
    }

    public void setSoundAlarmOnEventsEnabled(boolean soundAlarmOnEventsEnabled) {
        soundAlarmOnEventsCheckbox.setSelected(soundAlarmOnEventsEnabled);
    }

    public boolean isAlarmsToastNotificationEnabled() {
        return alarmsToastNotificationCheckbox.isSelected();
    }

    public void setAlarmsToastNotificationEnabled(boolean alarmsToastNotificationEnabled) {
        alarmsToastNotificationCheckbox.setSelected(alarmsToastNotificationEnabled);
    }

    public int getAlarmSoundRepetitions() {
        return alarmSoundRepetitionsSpinner.getValue();
    }

    public void setAlarmSoundRepetitions(int repetitions) {
        // The value goes through the spinner's value factory, because Spinner itself has no public
        // value setter.
        alarmSoundRepetitionsSpinner.getValueFactory().setValue(repetitions);
    }

    public double getAlarmSoundVolume() {
        return alarmSoundVolumeSlider.getValue();
    }

    public void setAlarmSoundVolume(double volume) {
        alarmSoundVolumeSlider.setValue(volume);
    }

    public boolean isSmartGoalsAndReferencesEnabled() {
        return smartGoalsAndReferencesCheckbox.isSelected();
    }

    public void setSmartGoalsAndReferencesEnabled(boolean enabled) {
        smartGoalsAndReferencesCheckbox.setSelected(enabled);
    }

    /**
     * Changes only whether the goal-hiding checkboxes are enabled, leaving their selection as it
     * is.
     */
    public void setSmartGoalsEnabled(boolean enabled) {
        smartGoalsEnabled.set(enabled);
    }

    public boolean isHideLiveGoalCurrentValueEnabled() {
        return hideLiveGoalCurrentValueCheckbox.isSelected();
    }

    public void setHideLiveGoalCurrentValueEnabled(boolean enabled) {
        hideLiveGoalCurrentValueCheckbox.setSelected(enabled);
    }

    public boolean isHideGoalStatisticsEnabled() {
        return hideGoalStatisticsCheckbox.isSelected();
    }

    public void setHideGoalStatisticsEnabled(boolean enabled) {
        hideGoalStatisticsCheckbox.setSelected(enabled);
    }

    public boolean compareStartThresholds() {
        String stdt = getStartThresholdDefaultText();
        // A null default text counts as changed. Otherwise the raw input text is compared as a
        // string, so "015" against a default of "15" also counts as changed.
        return stdt == null ? false : stdt.equals(this.startThresholdField.getInput().getText());
    }

    public boolean compareEndThresholds() {
        String etdt = getEndThresholdDefaultText();
        return etdt == null ? false : etdt.equals(this.endThresholdField.getInput().getText());
    }

    public ReadOnlyBooleanProperty autoDetectionCheckboxSelectedProperty() {
        return this.autoDetectionCheckbox.selectedProperty();
    }

    public BooleanProperty flickPredictionCheckboxDisabledProperty() {
        return this.flickPredictionCheckbox.disableProperty();
    }

    public BooleanProperty resetThresholdButtonDisabledProperty() {
        return this.resetThresholdButton.disableProperty();
    }

    public BooleanProperty startThresholdFieldDisabledProperty() {
        return this.startThresholdField.disableProperty();
    }

    public ObjectProperty<Unit> startThresholdFieldUnitProperty() {
        return this.startThresholdField.unitProperty();
    }

    public ObjectProperty<Number> startThresholdFieldValueProperty() {
        return this.startThresholdField.valueProperty();
    }

    public BooleanProperty endThresholdFieldDisabledProperty() {
        return this.endThresholdField.disableProperty();
    }

    public ObjectProperty<Unit> endThresholdFieldUnitProperty() {
        return this.endThresholdField.unitProperty();
    }

    public ObjectProperty<Number> endThresholdFieldValueProperty() {
        return this.endThresholdField.valueProperty();
    }

    /**
     * TEMPERATURE_DROP_START is converted with fromRelative as a temperature difference when
     * Fahrenheit is chosen. It is then rounded half to even to a whole number and made positive,
     * so -12.5 would become "12".
     */
    private String getStartThresholdDefaultText() {
        BigDecimal startThreshold = Defaults.TEMPERATURE_DROP_START;
        // The unit is read from the unit page itself, so the default text follows that page's
        // current selection.
        if (Unit.FAHRENHEIT.equals(PreferencesWindowController.Context.get().
                getPage(UnitPreferencesPage.class).getTemperatureUnit())) {
            startThreshold = Unit.FAHRENHEIT.fromRelative(Defaults.TEMPERATURE_DROP_START, Unit.CELSIUS);
        }
        return startThreshold.setScale(0, RoundingMode.HALF_EVEN).abs().toString();
    }

    private String getEndThresholdDefaultText() {
        // Applies the same conversion and rounding as the start default, here to
        // TEMPERATURE_DROP_END.
        BigDecimal endThreshold = Defaults.TEMPERATURE_DROP_END;
        if (Unit.FAHRENHEIT.equals(PreferencesWindowController.Context.get().
                getPage(UnitPreferencesPage.class).getTemperatureUnit())) {
            endThreshold = Unit.FAHRENHEIT.fromRelative(Defaults.TEMPERATURE_DROP_END, Unit.CELSIUS);
        }
        return endThreshold.setScale(0, RoundingMode.HALF_EVEN).abs().toString();
    }
}
