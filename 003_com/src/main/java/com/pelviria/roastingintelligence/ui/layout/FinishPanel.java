/*
 * Edits the data recorded when a roast ends: start and end time, start and end weight in one
 * shared unit, two further measured values that each have their own unit, and free-text notes.
 * Each editor declared in the FXML layout is bound to a property owned by the panel. Callers
 * therefore read, write or observe values through the accessors and the *Property methods rather
 * than through the controls. The weight-loss label is derived live from the two weights. After
 * installValidators, hasValidRequiredValues reports whether the four required values are present
 * and accepted by their editors.
 */
package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.MeasureEditor;
import com.pelviria.roastingintelligence.ui.components.TimeEditor;
import com.pelviria.roastingintelligence.ui.util.Validators;
import com.pelviria.util.model.Unit;

import java.math.RoundingMode;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ResourceBundle;

import javafx.beans.binding.StringBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.GridPane;

public class FinishPanel extends GridPane implements Initializable {

    /**
     * One limit drives both the text formatter that blocks longer notes and the label that shows
     * how many characters remain.
     */
    private static final int MAX_COMMENT_LENGTH = 250;

    @FXML
    private TimeEditor startTimeEditor;

    @FXML
    private TimeEditor endTimeEditor;

    @FXML
    private MeasureEditor startWeightEditor;

    @FXML
    private MeasureEditor endWeightEditor;

    @FXML
    private Label weightLossLabel;

    @FXML
    private MeasureEditor roastValue1Editor;

    @FXML
    private MeasureEditor roastValue2Editor;

    @FXML
    private TextArea notesArea;

    /**
     * These panel-owned properties hold the values. initialize binds the editors to them, so
     * callers can set values without knowing whether the controls exist yet.
     */
    private final ObjectProperty<Long> startTime = new SimpleObjectProperty<>();

    private final ObjectProperty<Long> endTime = new SimpleObjectProperty<>();

    /**
     * Bound one-way into both weight editors, so the weight unit can only be changed through
     * setUnit on the panel, never through those editors.
     */
    private final ObjectProperty<Unit> unit = new SimpleObjectProperty<>();

    private final ObjectProperty<Number> startWeight = new SimpleObjectProperty<>();

    private final ObjectProperty<Number> endWeight = new SimpleObjectProperty<>();

    private final ObjectProperty<Number> roastValue1 = new SimpleObjectProperty<>();

    private final ObjectProperty<Number> roastValue2 = new SimpleObjectProperty<>();

    @FXML
    private Label availableChars;

    private final StringProperty notes = new SimpleStringProperty();

    private final NumberFormat percentFormat = NumberFormat.getPercentInstance();

    public FinishPanel() {
        // Shows zero to three fraction digits of the percentage with half-even rounding: a ratio
        // of 0.123456 formats as 12.346% and 0.15 as 15% in an English locale.
        percentFormat.setMinimumFractionDigits(0);
        percentFormat.setMaximumFractionDigits(3);
        percentFormat.setRoundingMode(RoundingMode.HALF_EVEN);
        JavaFxUtil.loadComponent(this);
    }

    public void initialize(URL location, ResourceBundle resources) {
        // A bidirectional bind first copies the argument's value into the calling property, so the
        // editor starts with whatever the panel already holds.
        startTimeEditor.valueProperty().bindBidirectional(startTime);
        endTimeEditor.valueProperty().bindBidirectional(endTime);
        startWeightEditor.valueProperty().bindBidirectional(startWeight);
        endWeightEditor.valueProperty().bindBidirectional(endWeight);
        startWeightEditor.unitProperty().bind(unit);
        endWeightEditor.unitProperty().bind(unit);

        // The binding listens only to the two weights and recomputes on every change to either.
        // The unit plays no part because both weights share it.
        weightLossLabel.textProperty().bind(new StringBinding() {
            { super.bind(startWeight, endWeight); }

            @Override
            protected String computeValue() {
                // Example: start 1000 and end 850 give (850 - 1000) / 1000 = -0.15, which is
                // negated to 0.15 and shown as 15%. A weight gain gives a negative percentage.
                if (startWeight.get() != null && endWeight.get() != null) {
                    double weightLossPercentage = 0;
                    double start = startWeight.get().doubleValue();
                    // A start weight of zero or below leaves the ratio at 0, so the label shows
                    // 0%.
                    if (start > 0) { // Protect from division by zero
                        double end = endWeight.get().doubleValue();
                        weightLossPercentage = (end - start) / start;
                    }

                    // Invert -> positive value = weight loss
                    weightLossPercentage = -weightLossPercentage;
                    // Eliminate "negative zero"
                    if (weightLossPercentage == 0.0d) {
                        // Because -0.0 == 0.0 is true, this catches equal weights, where the
                        // negation yields -0.0 that would otherwise print with a minus sign.
                        weightLossPercentage = 0;
                    }

                    return percentFormat.format(weightLossPercentage);
                } else {
                    // Shown whenever either weight is unset.
                    return "-";
                }
            }
        });

        roastValue1Editor.valueProperty().bindBidirectional(roastValue1);
        roastValue2Editor.valueProperty().bindBidirectional(roastValue2);

        notesArea.textProperty().bindBidirectional(notes);
        // Receives the same limit, the text area and the label that displays the remaining
        // character count.
        JavaFxUtil.createLengthOverrunProperty(MAX_COMMENT_LENGTH, notesArea, availableChars);
        // The formatter enforces the limit during typing and pasting, so notes never exceed
        // MAX_COMMENT_LENGTH characters.
        notesArea.setTextFormatter(JavaFxUtil.createLengthLimitingTextFormatter(MAX_COMMENT_LENGTH));

        JavaFxUtil.setDefaultLineSpacing(this);
    }

    /**
     * A null maxStartWeight falls back to a fixed ceiling, and both weight editors get the same
     * upper limit. The time editors are linked as a start/end pair, and the weight editors are
     * linked with the end weight passed first.
     */
    public void installValidators(Double maxStartWeight) {
        Validators.setValidator(startTimeEditor);
        Validators.setValidator(endTimeEditor);
        Validators.bindRanges(startTimeEditor, endTimeEditor, 1000L, true);

        Validators.setValidator(startWeightEditor, maxStartWeight != null ? maxStartWeight : 9.999999999E06);
        Validators.setValidator(endWeightEditor, maxStartWeight != null ? maxStartWeight : 9.999999999E06);
        Validators.bindRanges(endWeightEditor, startWeightEditor, 0, true);

        Validators.setValidator(roastValue1Editor);
        Validators.setValidator(roastValue2Editor);
    }

    /**
     * Only the times and weights are required; roast values and notes may be empty. A non-null
     * value alone is not enough, because each of the four editors must also accept its current
     * value.
     */
    public boolean hasValidRequiredValues() {
        return startTime.get() != null && endTime.get() != null && startWeight.get() != null && endWeight.get() != null
                && Validators.isValidValue(startTimeEditor) && Validators.isValidValue(endTimeEditor)
                && Validators.isValidValue(startWeightEditor) && Validators.isValidValue(endWeightEditor);
    }

    public ObjectProperty<Long> startTimeProperty() {
        return startTime;
    }

    public Long getStartTime() {
        return startTime.get();
    }

    public void setStartTime(Long startTime) {
        this.startTime.set(startTime);
    }

    public ObjectProperty<Long> endTimeProperty() {
        return endTime;
    }

    public Long getEndTime() {
        return endTime.get();
    }

    public void setEndTime(Long endTime) {
        this.endTime.set(endTime);
    }

    public ObjectProperty<Unit> unitProperty() {
        return unit;
    }

    public Unit getUnit() {
        return unit.get();
    }

    public void setUnit(Unit unit) {
        this.unit.set(unit);
    }

    public ObjectProperty<Number> startWeightProperty() {
        return startWeight;
    }

    public Number getStartWeight() {
        return startWeight.get();
    }

    public void setStartWeight(Number startWeight) {
        this.startWeight.set(startWeight);
    }

    public ObjectProperty<Number> endWeightProperty() {
        return endWeight;
    }

    public Number getEndWeight() {
        return endWeight.get();
    }

    public void setEndWeight(Number endWeight) {
        this.endWeight.set(endWeight);
    }

    public ObjectProperty<Number> roastValue1Property() {
        return roastValue1;
    }

    public Number getRoastValue1() {
        return roastValue1.get();
    }

    public void setRoastValue1(Number roastValue1) {
        this.roastValue1.set(roastValue1);
    }

    /**
     * The roast value units live only on their editors, not in a panel property, so these
     * accessors work only after the FXML fields have been injected.
     */
    public Unit getRoastValue1Unit() {
        return roastValue1Editor.getUnit();
    }

    public void setRoastValue1Unit(Unit roastValue1Unit) {
        roastValue1Editor.setUnit(roastValue1Unit);
    }

    public ObjectProperty<Number> roastValue2Property() {
        return roastValue2;
    }

    public Number getRoastValue2() {
        return roastValue2.get();
    }

    public void setRoastValue2(Number roastValue2) {
        this.roastValue2.set(roastValue2);
    }

    public Unit getRoastValue2Unit() {
        return roastValue2Editor.getUnit();
    }

    public void setRoastValue2Unit(Unit roastValue2Unit) {
        roastValue2Editor.setUnit(roastValue2Unit);
    }

    public StringProperty notesProperty() {
        return notes;
    }

    public String getNotes() {
        return notes.get();
    }

    public void setNotes(String notes) {
        this.notes.set(notes);
    }

}
