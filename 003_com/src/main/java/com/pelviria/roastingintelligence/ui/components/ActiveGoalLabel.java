/*
 * Renders one active live goal as a JavaFX panel with its name, a display-mode icon, a status
 * icon, the reference value and unit, the checked value and, for goals with a range, a progress
 * bar between the computed bounds. The constructor attaches the FXML layout, and initialize binds
 * the visibility of icons, bound labels and the reference row to their content. After that, init
 * is called with each ActiveGoal snapshot. It sets the name and icons and applies the status
 * styling, which can stop the update early. It then fills the reference row and finishes either
 * with the plain checked value or with the bounds and progress bar.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.model.livegoals.CheckResult;
import com.pelviria.roastingintelligence.model.livegoals.LiveGoal;
import com.pelviria.roastingintelligence.model.livegoals.LiveGoalDisplayMode;
import com.pelviria.roastingintelligence.model.livegoals.checkers.AbstractChecker;
import com.pelviria.roastingintelligence.service.LiveGoalService;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.util.model.Unit;

import java.net.URL;
import java.util.EnumSet;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.model.Goal;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.util.MeasureFormat;
import org.pelviria.roastingintelligence.util.Messages;
import org.girod.javafx.svgimage.SVGImage;

public class ActiveGoalLabel extends VBox implements Initializable {

    /**
     * Root style classes for the goal's verdict. They are switched with replaceStyles and all
     * three are removed together whenever no completed verdict applies.
     */
    private static final String STYLE_FAILED = "goal-failed";
    private static final String STYLE_INVALID = "goal-invalid";
    private static final String STYLE_PASSED = "goal-passed";

    /**
     * Progress bar style classes, picked in initProgressBar from the check status whenever the bar
     * has a usable progress value.
     */
    private static final String STYLE_PROGRESS_FAILED = "goal-progress-failed";
    private static final String STYLE_PROGRESS_MISSING = "goal-progress-missing";
    private static final String STYLE_PROGRESS_PASSED = "goal-progress-passed";

    /**
     * Muted look shared by every display-mode icon and by the MISSING and WAITING status icon.
     */
    private static final String STYLE_ICON_MUTED = "icon--muted";

    @FXML
    private Label nameLabel;
    @FXML
    private Label displayModeIcon;
    @FXML
    private Label statusIcon;
    @FXML
    private HBox referenceContainer;
    @FXML
    private Label checkedValueLabel;
    @FXML
    private Label unitLabel;
    @FXML
    private Label referenceLabel;
    @FXML
    private VBox progressContainer;
    @FXML
    private ProgressBar goalProgressBar;
    @FXML
    private Label missingLowerBoundLabel;
    @FXML
    private Label lowerBoundLabel;
    @FXML
    private Label upperBoundLabel;
    @FXML
    private Label missingUpperBoundLabel;

    /**
     * Display names keyed by live-goal id, looked up only when the ActiveGoal carries no Goal.
     */
    private final Map<String, String> localizedNames;

    /**
     * A null status yields a warning icon, which differs from INITIALIZED. INITIALIZED returns
     * null, and the graphic binding in initialize then hides statusIcon. The default branch is
     * reached only by a constant not listed here.
     */
    private static SVGImage iconFor(CheckResult.CheckStatus checkStatus) {
        if (checkStatus == null) {
            return Icon.WARNING.load("icon--warning", 0.75);
        }
        Icon icon;
        String styleClass;
        switch (checkStatus) {
            case FAILED:
                icon = Icon.ERROR;
                styleClass = "icon--error";
                break;
            case INVALID:
                icon = Icon.WARNING;
                styleClass = "icon--warning";
                break;
            case MISSING:
            case WAITING:
                icon = Icon.LIVE;
                styleClass = ActiveGoalLabel.STYLE_ICON_MUTED;
                break;
            case PASSED:
                icon = Icon.SUCCESS;
                styleClass = "icon--success";
                break;
            case INITIALIZED:
                return null;
            default:
                throw new IncompatibleClassChangeError();
        }
        return icon.load(styleClass, 0.75);
    }

    /**
     * HIDDEN returns null so that displayModeIcon disappears through its visibility binding. Every
     * other mode gets its own icon in the muted style.
     */
    private static SVGImage iconFor(LiveGoalDisplayMode displayMode) {
        Icon icon;
        String styleClass;
        switch (displayMode) {
            case HIDDEN:
                return null;
            case MEET_THE_REFERENCE:
                icon = Icon.PROFILE;
                styleClass = ActiveGoalLabel.STYLE_ICON_MUTED;
                break;
            case RANGE:
                icon = Icon.GOAL;
                styleClass = ActiveGoalLabel.STYLE_ICON_MUTED;
                break;
            case TARGET:
                icon = Icon.TARGET;
                styleClass = ActiveGoalLabel.STYLE_ICON_MUTED;
                break;
            default:
                throw new IncompatibleClassChangeError();
        }
        return icon.load(styleClass, 0.75);
    }

    public ActiveGoalLabel(Map<String, String> localizedNames) {
        JavaFxUtil.loadComponent(this);
        this.localizedNames = localizedNames;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Keeps the name's tooltip equal to its text. A blank or null name removes the tooltip,
        // and a new Tooltip is created only when the text actually changes.
        this.nameLabel.textProperty().addListener(
                (observable, oldValue, newValue) -> {
                    if (StringUtils.isBlank(newValue)) {
                        this.nameLabel.setTooltip(null);
                    } else if (this.nameLabel.getTooltip() == null || !this.nameLabel.getTooltip().getText().equals(newValue)) {
                        this.nameLabel.setTooltip(new Tooltip(newValue));
                    }
                }
        );
        // These visible properties are bound, so calling setVisible on any of these labels or on
        // referenceContainer would throw. Control them through their graphic or text instead.
        this.displayModeIcon.visibleProperty().bind(this.displayModeIcon.graphicProperty().isNotNull());
        this.statusIcon.visibleProperty().bind(this.statusIcon.graphicProperty().isNotNull());
        this.lowerBoundLabel.visibleProperty().bind(this.lowerBoundLabel.textProperty().isNotEmpty());
        this.upperBoundLabel.visibleProperty().bind(this.upperBoundLabel.textProperty().isNotEmpty());
        // The reference row shows if any of its parts shows: the reference label, a non-empty
        // unit, or the checked value when it is not hidden.
        this.referenceContainer.visibleProperty().bind(
                this.referenceLabel.visibleProperty().or(this.unitLabel.textProperty().isNotEmpty()).or(this.checkedValueLabel.visibleProperty())
        );
    }

    /**
     * May be called repeatedly on the same instance. The checked value is reset to a dash first so
     * that a stale number never survives an early return. hideCurrentValue only hides that label;
     * the value is still computed.
     */
    public void init(LiveGoalService.ActiveGoal activeGoal, boolean hideCurrentValue) {
        Goal goal = activeGoal.getGoal();
        LiveGoal liveGoal = activeGoal.getLiveGoal();
        LiveGoalDisplayMode displayMode = liveGoal.getDisplayMode();
        CheckResult checkResult = activeGoal.getLastCheckResult();
        CheckResult.CheckStatus checkStatus = checkResult != null ? checkResult.getCheckStatus() : null;

        // A missing id in localizedNames gives a null name, which the listener in initialize
        // treats as blank and uses to drop the tooltip.
        this.nameLabel.setText(goal != null ? goal.getLocalizedMessage() : this.localizedNames.get(liveGoal.getId()));
        this.checkedValueLabel.setText("–");
        this.checkedValueLabel.setVisible(!hideCurrentValue);

        initIcons(displayMode, checkStatus);
        // A false result means the goal's result is INVALID. The reference row, bounds and
        // progress bar then keep whatever the previous call left in them.
        if (!initStatusStyle(goal, checkResult, checkStatus)) {
            return;
        }

        MeasureFormat measureFormat = MeasureFormat.getInstance();

        Measure referenceValue = initReferenceLabel(goal, activeGoal.getReferenceValue(), displayMode, measureFormat);

        // TARGET goals and goals without a Goal have no range, so only the checked value is shown.
        // Every other mode draws bounds and progress against the normalized reference.
        if (displayMode == LiveGoalDisplayMode.TARGET || goal == null) {
            this.progressContainer.setVisible(false);
            initCheckedValue(measureFormat, checkResult);
        } else {
            initRangeAndProgress(goal, referenceValue, measureFormat, checkResult, checkStatus);
            this.progressContainer.setVisible(true);
        }
    }

    /**
     * The tooltip text serves as a cache key: a graphic is rebuilt only when the mode or status
     * text changes, or when a graphic or tooltip is missing. A null status always rebuilds and
     * clears the status tooltip.
     */
    private void initIcons(LiveGoalDisplayMode displayMode, CheckResult.CheckStatus checkStatus) {
        if (this.displayModeIcon.getGraphic() == null
                || this.displayModeIcon.getTooltip() == null || !this.displayModeIcon.getTooltip().getText().equals(Messages.m_(displayMode.name()))) {
            this.displayModeIcon.setGraphic(ActiveGoalLabel.iconFor(displayMode));
            this.displayModeIcon.setTooltip(new Tooltip(Messages.m_(displayMode.name())));
        }
        if (checkStatus == null
                || this.statusIcon.getGraphic() == null || this.statusIcon.getTooltip() == null
                || !this.statusIcon.getTooltip().getText().equals(Messages.m_(checkStatus.name()))) {
            this.statusIcon.setGraphic(ActiveGoalLabel.iconFor(checkStatus));
            this.statusIcon.setTooltip(checkStatus != null ? new Tooltip(Messages.m_(checkStatus.name())) : null);
        }
    }

    /**
     * Without a goal or result, the panel is shown at full opacity with no verdict style. INVALID
     * dims it and stops the update. Otherwise a COMPLETED evaluation dims the children to 0.5 and
     * applies PASSED or FAILED styling; for example, a completed PASSED check gets goal-passed.
     */
    private boolean initStatusStyle(Goal goal, CheckResult checkResult, CheckResult.CheckStatus checkStatus) {
        if (goal == null || checkResult == null) {
            this.getChildren().forEach(n -> n.setOpacity(1.0));
            this.getStyleClass().removeAll(STYLE_INVALID, STYLE_FAILED, STYLE_PASSED);
            return true;
        } else if (checkStatus == CheckResult.CheckStatus.INVALID) {
            this.getChildren().forEach(n -> n.setOpacity(0.5));
            JavaFxUtil.replaceStyles(this.getStyleClass(), STYLE_INVALID, STYLE_FAILED, STYLE_PASSED);
            return false;
        }
        if (checkResult.getEvaluationStatus() == CheckResult.EvaluationStatus.COMPLETED) {
            this.getChildren().forEach(n -> n.setOpacity(0.5));
            applyCompletedStyle(checkStatus);
        } else {
            this.getChildren().forEach(n -> n.setOpacity(1.0));
            this.getStyleClass().removeAll(STYLE_INVALID, STYLE_FAILED, STYLE_PASSED);
        }
        return true;
    }

    /**
     * Completed statuses other than PASSED and FAILED leave the root style classes unchanged.
     */
    private void applyCompletedStyle(CheckResult.CheckStatus checkStatus) {
        if (checkStatus == CheckResult.CheckStatus.PASSED) {
            JavaFxUtil.replaceStyles(this.getStyleClass(), STYLE_PASSED, STYLE_INVALID, STYLE_FAILED);
        } else if (checkStatus == CheckResult.CheckStatus.FAILED) {
            JavaFxUtil.replaceStyles(this.getStyleClass(), STYLE_FAILED, STYLE_INVALID, STYLE_PASSED);
        }
    }

    /**
     * Clears the label visibility and the unit, then picks one of three cases. The returned
     * measure is non-null only when a reference value exists; it is the time-normalized form that
     * the bound calculation uses.
     */
    private Measure initReferenceLabel(Goal goal, Measure referenceValue, LiveGoalDisplayMode displayMode, MeasureFormat measureFormat) {
        this.referenceLabel.setVisible(false);
        this.unitLabel.setText("");

        if (referenceValue != null) {
            this.referenceLabel.setTooltip(null);

            return this.initReferenceWithValue(referenceValue, displayMode, measureFormat);
        } else if (goal != null) {
            this.referenceLabel.setTooltip(null);

            this.initReferenceWithoutValue(goal, measureFormat);
            return null;
        } else {
            // With neither a reference nor a goal, a warning icon takes the place of any text. The
            // graphic is set only in this branch.
            this.referenceLabel.setText(null);
            this.referenceLabel.setGraphic(Icon.WARNING.load("icon--warning", 0.75));
            this.referenceLabel.setVisible(true);
            // The hint tooltip is created once and reused on later calls.
            if (this.referenceLabel.getTooltip() == null) {
                this.referenceLabel.setTooltip(new Tooltip(Messages.m_("Use the info button at the top to see why data may be missing.")));
            }
            return null;
        }
    }

    /**
     * Time units are converted to DURATION so that the unit and value use duration formatting. The
     * value itself is shown only for TARGET and MEET_THE_REFERENCE; RANGE shows just the unit,
     * since its bounds carry the numbers.
     */
    private Measure initReferenceWithValue(Measure referenceValue, LiveGoalDisplayMode displayMode, MeasureFormat measureFormat) {
        Measure referenceMeasure;

        switch (referenceValue.getUnit()) {
            case MILLISECOND:
            case SECOND:
            case MINUTE:
            case HOUR:
                referenceMeasure = referenceValue.toUnit(Unit.DURATION);
                break;
            default:
                referenceMeasure = referenceValue;
        }

        this.unitLabel.setText(measureFormat.formatUnit(referenceMeasure));
        if (displayMode == LiveGoalDisplayMode.TARGET || displayMode == LiveGoalDisplayMode.MEET_THE_REFERENCE) {
            this.referenceLabel.setText(measureFormat.formatValue(referenceMeasure));
            this.referenceLabel.setVisible(true);
        }
        return referenceMeasure;
    }

    private void initReferenceWithoutValue(Goal goal, MeasureFormat measureFormat) {
        // The unit comes from the lower bound, or from the upper bound if the lower has none. The
        // zero amount only serves to format the unit text.
        Unit unit = goal.getLowerBound().getUnit();
        if (unit == null) {
            unit = goal.getUpperBound().getUnit();
        }
        if (unit != null) {
            this.unitLabel.setText(measureFormat.formatUnit(new Measure(0., unit)));
        }
    }

    /**
     * The checked value's unit is used only when the reference step left no unit. A missing result
     * or value shows a dash.
     */
    private void initCheckedValue(MeasureFormat measureFormat, CheckResult checkResult) {
        Measure checkedValue = checkResult != null ? checkResult.getCheckedValue() : null;
        if (checkedValue != null) {
            this.checkedValueLabel.setText(formatValue(checkedValue, measureFormat));
            if (StringUtils.isBlank(this.unitLabel.getText())) {
                this.unitLabel.setText(measureFormat.formatUnit(checkedValue));
            }
        } else {
            this.checkedValueLabel.setText("–");
        }
    }

    private void initRangeAndProgress(Goal goal, Measure referenceValue, MeasureFormat measureFormat, CheckResult checkResult, CheckResult.CheckStatus checkStatus) {
        // A bound that cannot be computed formats as a dash. Its label stays visible because the
        // text is non-empty, but it gets no tooltip.
        Measure lowerBound = AbstractChecker.calculateLowerBound(goal, referenceValue);
        String lowerBoundText = formatValue(lowerBound, measureFormat);
        this.lowerBoundLabel.setText(lowerBoundText);
        this.lowerBoundLabel.setTooltip(lowerBound != null ? new Tooltip(lowerBoundText) : null);
        // Both out-of-range markers start hidden, and initProgressBar re-shows them only when the
        // checked value exists and falls outside a bound.
        this.missingLowerBoundLabel.setVisible(false);

        Measure upperBound = AbstractChecker.calculateUpperBound(goal, referenceValue);
        String upperBoundText = formatValue(upperBound, measureFormat);
        this.upperBoundLabel.setText(upperBoundText);
        this.upperBoundLabel.setTooltip(upperBound != null ? new Tooltip(upperBoundText) : null);
        this.missingUpperBoundLabel.setVisible(false);

        Measure checkedValue = checkResult.getCheckedValue();
        if (checkedValue != null) {
            this.checkedValueLabel.setText(formatValue(checkedValue, measureFormat));

            // The bounds are passed as nullable amounts so that initProgressBar can tell an open
            // side from a zero bound.
            Double minValue = lowerBound != null ? lowerBound.getAmount() : null;
            Double maxValue = upperBound != null ? upperBound.getAmount() : null;

            initProgressBar(checkResult, checkStatus, minValue, checkedValue, maxValue);
        } else {
            this.checkedValueLabel.setText("–");
        }
    }

    /**
     * A null value gives a dash. Millisecond to hour values are converted to DURATION first,
     * matching initReferenceWithValue.
     */
    private String formatValue(Measure value, MeasureFormat measureFormat) {
        if (value == null) {
            return "–";
        }
        Measure toBeFormattedValue = value;
        Unit unit = value.getUnit();
        if (EnumSet.of(Unit.MILLISECOND, Unit.SECOND, Unit.MINUTE, Unit.HOUR).contains(unit)) {
            toBeFormattedValue = value.toUnit(Unit.DURATION);
        }
        return measureFormat.formatValue(toBeFormattedValue);
    }

    /**
     * A non-null error amount is used as the progress directly: below 0 means short of the lower
     * bound, and above 1 means past the upper bound. Otherwise progress is interpolated linearly:
     * bounds 200 and 220 with a checked value of 215 give 0.75, and 225 gives 1.25, which lights
     * the upper marker.
     */
    private void initProgressBar(CheckResult checkResult, CheckResult.CheckStatus checkStatus, Double minValue, Measure checkedValue, Double maxValue) {
        double progress = Double.NaN;

        Measure error = checkResult.getError();
        if (error != null) {
            progress = error.getAmount();

            this.missingLowerBoundLabel.setVisible(progress < 0.);
            this.missingUpperBoundLabel.setVisible(progress > 1.);

        } else {
            this.missingLowerBoundLabel.setVisible(minValue != null && checkedValue.getAmount() < minValue);
            this.missingUpperBoundLabel.setVisible(maxValue != null && checkedValue.getAmount() > maxValue);

            // With either bound missing, the progress stays NaN, so the bar is disabled and set to
            // 0 below.
            if (minValue != null && maxValue != null) {
                progress = (checkedValue.getAmount() - minValue) / (maxValue - minValue);
            }
        }

        if (Double.isNaN(progress)) {
            this.goalProgressBar.setDisable(true);
            this.goalProgressBar.setProgress(0.);

        } else {
            this.goalProgressBar.setDisable(false);
            // The bar is clamped to 0 to 1; the out-of-range markers report any overshoot. For
            // example, 1.25 draws a full bar.
            this.goalProgressBar.setProgress(Math.max(0., Math.min(1., progress)));
            switch (checkStatus) {
                case FAILED:
                    JavaFxUtil.replaceStyles(this.goalProgressBar.getStyleClass(), STYLE_PROGRESS_FAILED, STYLE_PROGRESS_MISSING, STYLE_PROGRESS_PASSED);
                    break;
                case PASSED:
                    JavaFxUtil.replaceStyles(this.goalProgressBar.getStyleClass(), STYLE_PROGRESS_PASSED, STYLE_PROGRESS_FAILED, STYLE_PROGRESS_MISSING);
                    break;
                // Statuses other than FAILED and PASSED, such as WAITING or MISSING, get the
                // missing style.
                default:
                    JavaFxUtil.replaceStyles(this.goalProgressBar.getStyleClass(), STYLE_PROGRESS_MISSING, STYLE_PROGRESS_FAILED, STYLE_PROGRESS_PASSED);
                    break;
            }
        }
    }
}
