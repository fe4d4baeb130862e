/*
 * Keeps the roasting screen in step with the live roast, and renders and edits the production
 * list. On each tick, onTimelineTick reads the shared appModel, measurementHub, roastingModel and
 * state. From them it refreshes the sync age, the ambient temperature and the status panels. It
 * also updates the between-batch and roast timers, the reference-comment sidebar, auto-marked
 * events and the development or Maillard timer. The nested handlers add a three-second
 * confirmation before a stop, detect touch input once, and run production list cells with a shared
 * editor and context-menu actions. TaskUpdateMonitor reports failed task updates with a log entry
 * and an alert.
 */
package com.pelviria.roastingintelligence.ui;
import com.pelviria.roastingintelligence.ui.components.ButtonBarWindow;
import com.pelviria.roastingintelligence.ui.components.CommentLabel;
import com.pelviria.roastingintelligence.ui.components.ProductionEditor;
import com.pelviria.roastingintelligence.ui.components.ProductionErrorLabel;
import com.pelviria.roastingintelligence.ui.components.ProductionLabel;
import com.pelviria.roastingintelligence.ui.components.RoastInfoPanel;
import com.pelviria.roastingintelligence.ui.layout.FinishPanel;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.util.AbstractListCell;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;
import com.pelviria.roastingintelligence.ui.util.ProgressMonitor;
import com.pelviria.roastingintelligence.ui.util.ProgressTask;
import com.pelviria.util.model.Unit;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.SequentialTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.MenuItem;
import javafx.scene.input.TouchEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.MeasurementHub;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.model.LotConsistencyCheck;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.ui.chart.CurveChart;
import org.pelviria.roastingintelligence.util.Messages;
import org.ocpsoft.prettytime.PrettyTime;

public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener,
        RoastingAnalyzerListener, SettingsListener {
    /**
     * Curve name under which reference comments are removed from the chart; it prefixes the
     * localized bean temperature label.
     */
    public static final String REFERENCE_CURVE_NAME = "Perfect " + Messages.m_("beanTemperature");
    private final Log log = LogFactory.getLog(JavaFxController.class);
    private final PrettyTime prettyTime = new PrettyTime();

    private final RoastingIntelligenceApp application;
    /**
     * UI state shared with comment labels and list cells: the phase, the between-batch stop flag,
     * the auto-marked events and the selected scheduled id.
     */
    private final JavaFxApplicationState state = new JavaFxApplicationState();
    private final AppModel appModel;
    private final RoastingManager roastingManager;
    private final CsarConnection connection;
    private MeasurementHub measurementHub;
    /**
     * Null when no roast is loaded; volatile makes a reference written on another thread visible
     * to the tick handler and the stop handler.
     */
    private volatile RoastingModel roastingModel;
    private MainPanelController mainPanelController;
    private final ProductionEditor productionEditor = new ProductionEditor();
    private CurveChart roastingChart;
    private FinishPanel finishPanel;
    private ButtonBarWindow roastInfoWindow;
    private final RoastInfoPanel roastInfoPanel = new RoastInfoPanel();

    /**
     * Recomputes every live display from the current models on each call, so the screen shows only
     * what the models hold at that moment.
     */
    private void onTimelineTick(ActionEvent e) {
        // A sync time of zero or less shows "Never"; otherwise it shows a relative phrase
        // formatted by PrettyTime.
        String lastSynced = appModel.getSyncTime() > 0 ? prettyTime.format(new Date(appModel.getSyncTime()))
                : Messages.m_("Never");
        state.setLastSynced(Messages.m_("Last synced: {0}", lastSynced));
        Measure ambientTemperature = measurementHub.getAmbientTemperature();
        if (ambientTemperature != null) {
            mainPanelController.setSourceStatusValue(
                    ambientTemperature.toUnit(appModel.getPreferences().getPreferredUnit(Unit.CELSIUS)));
        }
        // While a roast is running (no end date), the status panels show roast values; otherwise
        // they show the hub's live readings.
        if (roastingModel != null && roastingModel.getEndDate() == null) {
            mainPanelController.updateStatusPanels(roastingModel);
        } else {
            mainPanelController.updateStatusPanels(measurementHub);
        }
        if (appModel.getBetweenBatchModel() != null && !state.isBetweenBatchStopped()) {
            // Elapsed time is the hub clock minus the between-batch start; a negative result is
            // shown as 0.
            long betweenBatchTime =
                    measurementHub.getTime() - appModel.getBetweenBatchModel().getStartDate().getTime();
            mainPanelController.getBetweenBatchTimerLabel().setTime(betweenBatchTime > 0 ? betweenBatchTime : 0);
            // stop between batch logging after 15 minutes
            if (betweenBatchTime > 900000L && !state.isBetweenBatchStopped()) {
                stopBetweenBatchLogAndNotify();
            }
        }
        if (roastingModel != null) {
            // In the STOPPED phase the shown duration is the finish panel's end minus start, e.g.
            // start 60000 and end 660000 give 600000 ms; otherwise the model's running duration is
            // used.
            long duration;
            if (JavaFxApplicationState.Phase.STOPPED.equals(state.getPhase())) duration =
                    finishPanel.getEndTime() - finishPanel.getStartTime();
            else duration = roastingModel.getDuration();
            mainPanelController.getTimerLabel().setTime(duration);
            // The reference roast is looked up by the current roast's profile; the sidebar appears
            // only if one exists and the model has a beanTemperature curve.
            Roast reference = roastingModel.getData().getReferences().get(roastingModel.getRoast().getProfile());
            if (reference != null && roastingModel.getCurves().containsKey("beanTemperature")) {
                mainPanelController.getCommentsPanel().setVisible(true);
                // Slot 0 holds the most recent past comment and slots 1..n hold upcoming ones,
                // e.g. a preference of 3 gives 4 slots.
                int expectedMaxComments = appModel.getPreferences().getNumCommentsSidebar() + 1;
                initUpcomingCommentsPanel(expectedMaxComments);
                VBox commentsPanel = mainPanelController.getUpcomingCommentsPanel();
                Measure currentTemp = roastingModel.getTempAtTime(duration);
                Collection<RoastingComment> comments = reference.getCommentsWithControl();
                // Every child up to index expectedMaxComments-1 is cast to CommentLabel, so the
                // panel must hold labels at those indices.
                CommentLabel pastCL = (CommentLabel) commentsPanel.getChildren().get(0);
                // Picks the latest enabled comment strictly before the current duration, by
                // sorting in reverse time order and taking one; if none exists, the past slot is
                // reset.
                comments.stream().filter(c -> appModel.isCommentEnabledInSidebar(c)).filter(c -> c.getTime() < duration)
                        .sorted(Collections.reverseOrder(new RoastingComment.TimeComparator())).limit(1).findFirst()
                        .ifPresentOrElse(c -> {
                            // Reference temperature at the comment's time, converted to the
                            // preferred unit, or null when the reference has no value there.
                            Measure t = Optional.ofNullable(reference.getTempAtTime(c.getTime())).map(
                                    m -> m.toUnit(
                                            appModel.getPreferences().getUnit(Unit.CELSIUS))).orElse(null);
                            pastCL.init(c, t, roastingModel, duration, state);
                        }, () -> {
                            pastCL.reset();
                        });
                // Upcoming comments are enabled ones at or after the current duration, kept in the
                // order getCommentsWithControl yields them and capped at the sidebar count.
                List<RoastingComment> upcomingComments =
                        comments.stream().filter(c -> appModel.isCommentEnabledInSidebar(c))
                                .filter(c -> c.getTime() >= duration)
                                .limit(appModel.getPreferences().getNumCommentsSidebar())
                                .collect(Collectors.toList());
                // Walks from the highest slot down, so removing child i does not shift the indices
                // still to visit. With 3 slots and 1 upcoming comment, slots 3 and 2 are removed
                // and slot 1 is filled. With none, slots 3 and 2 are removed and slot 1 is reset
                // so it stays as a placeholder.
                for (int i = expectedMaxComments - 1; i >= 1; i--) {
                    CommentLabel cLabel = (CommentLabel) commentsPanel.getChildren().get(i);
                    if (i <= upcomingComments.size()) {
                        RoastingComment comment = upcomingComments.get(i - 1);
                        Measure t = Optional.ofNullable(reference.getTempAtTime(comment.getTime())).map(
                                m -> m.toUnit(
                                        appModel.getPreferences().getUnit(Unit.CELSIUS))).orElse(null);
                        cLabel.init(comment, t, roastingModel, duration, state);
                    } else {
                        if (i == 1 && upcomingComments.isEmpty()) {
                            cLabel.reset();
                        } else {
                            commentsPanel.getChildren().remove(i);
                        }
                    }
                }
                if (appModel.getPreferences().isEventAutoMarking()) {
                    // only the first reference event that is not marked yet is considered
                    for (var comment : reference.getComments()) {
                        // binarySearch needs EVENTS_AUTO_MARK to be sorted. A comment qualifies
                        // only if its event is not yet auto-marked, is listed there, is enabled in
                        // the chart and has not been recorded in the roast.
                        if (comment.getEvent() != null && !state.getAutoMarkedEvents().contains(comment.getEvent())
                                && Arrays.binarySearch(Defaults.EVENTS_AUTO_MARK, comment.getEvent()) >= 0
                                && appModel.isCommentEnabledInChart(comment) && roastingModel.getEventTime(
                                comment.getEvent()) == null) {
                            // After the turning point, marking follows temperature and stamps the
                            // comment with the current duration. For example, with a reference
                            // event at 480 s and 196°, a roast reaching 196° at 450 s is marked at
                            // 450 s. Before the turning point, marking follows time and clones the
                            // reference comment with its own time.
                            if (roastingModel.getTurningPoint() != null) {
                                Measure currentTempAtTime = reference.getTempAtTime(comment.getTime());
                                // currentTemp comes from roastingModel.getTempAtTime(duration) and
                                // may be null, so it is checked here as in the
                                // history-hiding branch below.
                                if (currentTempAtTime != null && currentTemp != null && currentTemp.getAmount() >= currentTempAtTime.getAmount()) {
                                    addAutoComment(
                                            new RoastingComment(duration, comment.getEvent(), comment.getText()));
                                }
                            } else if (duration >= comment.getTime()) {
                                addAutoComment(comment.clone());
                            }
                            // The loop stops at the first qualifying comment whether or not it was
                            // added, so it waits until that event is marked before considering
                            // later ones.
                            break;
                        }
                    }
                }
                // Only plain comments (no event, or an event not in the sorted Defaults.EVENTS)
                // are hidden from the reference curve once they have passed.
                if (appModel.getPreferences().isReferenceCommentHistoryHidden()) {
                    Long tpTime = reference.getEventTimes().get("turningPoint");
                    for (RoastingComment comment : reference.getComments()) {
                        if (comment.getEvent() == null || Arrays.binarySearch(Defaults.EVENTS, comment.getEvent()) < 0) {
                            // By-temperature hiding applies only when both the current duration
                            // and the comment lie after the reference turning point. Other cases
                            // fall back to comparing times.
                            if (appModel.getPreferences().isCommentingByTemp() && tpTime != null
                                    && duration > tpTime && comment.getTime() > tpTime) {
                                Measure currentTempAtTime = reference.getTempAtTime(comment.getTime());
                                if (currentTempAtTime != null && currentTemp != null && currentTemp.getAmount() > currentTempAtTime.getAmount()) {
                                    roastingChart.removeComment(comment, REFERENCE_CURVE_NAME);
                                }
                            } else if (duration > comment.getTime()) {
                                roastingChart.removeComment(comment, REFERENCE_CURVE_NAME);
                            }
                        }
                    }
                }
            } else {
                mainPanelController.getCommentsPanel().setVisible(false);
            }
            AppModel.TimerType timerType = appModel.getPreferences().getTimerType();
            if (timerType != null && !AppModel.TimerType.NONE.equals(timerType)) {
                String text = Messages.m_("n/a");
                Long time = null;
                // A recorded first crack takes precedence over the modulation timer, and the
                // percentage label is visible only once first crack exists.
                Long firstCrackTime = roastingModel.getEventTime("firstCrack");
                mainPanelController.getPercentageLabel().setVisible(firstCrackTime != null);
                if (firstCrackTime != null) {
                    text = Messages.m_("Development");
                    // Development time is the elapsed time since first crack, e.g. a duration of
                    // 600000 and first crack at 480000 give 120000 ms; in the STOPPED phase the
                    // finish panel start time is added.
                    time = duration - firstCrackTime;
                    if (JavaFxApplicationState.Phase.STOPPED.equals(state.getPhase())) {
                        time = time + finishPanel.getStartTime();
                    }
                    Measure developmentTimeRatio = roastingModel.calcDevelopmentTimeRatio(duration, time);
                    if (developmentTimeRatio != null) {
                        // The ratio's amount is a percentage, so dividing by 100 turns 20 into 0.2
                        // for the label.
                        mainPanelController.getPercentageLabel().setPercentage(
                                developmentTimeRatio.getAmount() / 100.0);
                    }
                } else if (AppModel.TimerType.MODULATION.equals(timerType)) {
                    // Under MODULATION, and before first crack, the secondary timer counts from
                    // colorChange as the Maillard phase; without that event it stays hidden.
                    Long colorChangeTime = roastingModel.getEventTime("colorChange");
                    if (colorChangeTime != null) {
                        text = Messages.m_("Maillard");
                        time = duration - colorChangeTime;
                        if (JavaFxApplicationState.Phase.STOPPED.equals(state.getPhase())) {
                            time = time + finishPanel.getStartTime();
                        }
                    }
                }
                mainPanelController.getSecondaryTimerLabel().setVisible(time != null);
                // Text and time are written only for a non-negative time.
                if (time != null && time >= 0) {
                    mainPanelController.getSecondaryTimerLabel().setText(text);
                    mainPanelController.getSecondaryTimerLabel().setTime(time);
                }
                if (AppModel.TimerType.MODULATION.equals(timerType)) {
                    updateModulationStages();
                }
            }
        } else {
            mainPanelController.getCommentsPanel().setVisible(false);
        }
    }

    /**
     * Wraps a stop action with a confirm step: the first press starts a countdown, and a second
     * press before it ends applies the stop. Frames fire at about 1 ms, 1 s, 2 s and 3 s, showing
     * 3, 2 and 1 and then resetting. After the reset, a later press starts over.
     */
    private class ConfirmStopHandler implements EventHandler<ActionEvent> {
        private final EventHandler<ActionEvent> delegate;
        private Animation animation;
        private String text;
        private Date stopDate;

        ConfirmStopHandler(EventHandler<ActionEvent> delegate) {
            this.delegate = delegate;
        }

        /**
         * Restores the saved label and clears the warning style only while a countdown is active;
         * with no countdown it does nothing.
         */
        public void reset(Button button) {
            if (animation != null) {
                animation.stop();
                animation = null;
                button.setText(this.text);
                button.setStyle(null);
            }
        }

        @Override
        public void handle(ActionEvent event) {
            Button button = (Button) event.getSource();
            if (this.animation == null) {
                // The end date is read at the first press and applied at confirmation, so the time
                // spent confirming does not move the roast's end.
                stopDate = roastingModel.getCurrentEndDate();
                this.text = button.getText();
                button.setStyle("-fx-background-color: -fx-color-warning-50 !important");
                this.animation = new SequentialTransition(
                        new Timeline(new KeyFrame(Duration.ONE, e -> {
                            button.setText(Messages.m_("Confirm in {0}", 3));
                        })), new Timeline(new KeyFrame(Duration.seconds(1), e -> {
                    button.setText(Messages.m_("Confirm in {0}", 2));
                })), new Timeline(new KeyFrame(Duration.seconds(1), e -> {
                    button.setText(Messages.m_("Confirm in {0}", 1));
                })), new Timeline(new KeyFrame(Duration.seconds(1), e -> {
                    reset(button);
                })));
                this.animation.play();
            } else {
                // Restores the button before delegating, so the label and style are back to normal
                // whatever the delegate does.
                reset(button);
                roastingModel.setEndDate(stopDate);
                delegate.handle(event);
            }
        }
    }

    /**
     * Sets the global touch flag on the first touch event and then removes itself. It must be
     * registered as a filter for TouchEvent.ANY so the removal matches.
     */
    private class TouchScreenDetector implements EventHandler<TouchEvent> {
        private final Scene scene;

        TouchScreenDetector(Scene scene) {
            this.scene = scene;
        }

        @Override
        public void handle(TouchEvent event) {
            JavaFxUtil.setTouchScreenDetected(true);
            scene.removeEventFilter(TouchEvent.ANY, this);
        }
    }

    /**
     * Shows a Roast, a Scheduled item or nothing. All cells share one productionEditor, so unsaved
     * changes in it block editing in any other cell.
     */
    public class ProductionListCell extends AbstractListCell<Object> {
        private final ProductionLabel productionLabel = new ProductionLabel();
        ProductionListCell() {
            setPrefWidth(0);
            // Text wraps only while the cell is selected.
            productionLabel.wrapTextProperty().bind(selectedProperty());
        }

        /**
         * Callback from the editor after a save: the controller is updated first, then the label,
         * list and info window are refreshed on the FX thread.
         */
        private void updateFinalValues(Roast roast) {
            JavaFxController.this.updateFinalValues(roast);
            Platform.runLater(() -> {
                productionLabel.updateRoastData(roast);
                // cancelEdit closes the editor only if it is no longer dirty.
                cancelEdit();
                mainPanelController.getProductionList().refresh();
                updateRoastInfo(roast);
            });
        }

        /**
         * Acts only while the info window is showing: the same lot id tag refreshes its content,
         * and another lot sends the window to the back.
         */
        private void updateRoastInfo(Roast roast) {
            if (roastInfoWindow.isShowing()) {
                if (roast.getLot().getIdTag().equals(roastInfoPanel.getIdTag())) {
                    JavaFxController.this.showRoastInfo(roast);
                } else {
                    Platform.runLater(() -> roastInfoWindow.toBack());
                }
            }
        }

        @Override
        public void startEdit() {
            // While the shared editor is dirty, a new edit is refused; the list scrolls to the
            // roast being edited and a message asks the user to discard or save first.
            if (productionEditor.isDirty()) {
                mainPanelController.getProductionList().scrollTo(productionEditor.getRoast());
                productionEditor.getUpdateLabel().setText(
                        Messages.m_("Discard or save changes to close the batch!"));
            } else {
                super.startEdit();
            }
        }

        @Override
        public void cancelEdit() {
            // A no-op while the editor is dirty, so stray cancels keep unsaved changes.
            if (!productionEditor.isDirty()) {
                productionEditor.reset();
                super.cancelEdit();
            }
        }

        /**
         * Used by the editor's cancel button to discard changes regardless of dirty state.
         */
        public void forceCancelEdit() {
            productionEditor.reset();
            super.cancelEdit();
        }

        @Override
        protected void initEditor(Object item) {
            // Only synced roasts open the editor; anything else falls back to the viewer.
            if (item instanceof Roast roast && roast.isSynced()) {
                productionEditor.startEditing((Roast) item, appModel, this::updateFinalValues);
                productionEditor.getCancelButton().setOnAction(e -> forceCancelEdit());
                setGraphic(productionEditor);
            } else {
                initViewer(item);
            }
        }

        @Override
        protected void initViewer(Object item) {
            // An open edit is cancelled first, which is skipped if the editor is dirty.
            if (isEditing()) {
                cancelEdit();
            }
            setEditable(false);
            if (item instanceof Roast roast) {
                setEditable(roast.isSynced());
                // A missing start weight is treated as a load failure. The error names a file
                // built from the start date in the pattern yyyyMMdd_HHmmss_SSS.json.
                if (roast.getStartWeight() == null) {
                    setGraphic(new ProductionErrorLabel(Messages.m_("Error loading file {0}",
                            String.format("%1$tY%1$tm%1$td_%1$tH%1$tM%1$tS_%1$tL.json", roast.getStartDate()))));
                } else {
                    LotConsistencyCheck check = appModel.getData().getChecks().get(roast.getLot().getId());
                    // -1 marks that the lot has no consistency check.
                    int goalCount = -1;
                    int errorCount = -1;
                    if (check != null) {
                        goalCount = check.getCheckCount();
                        errorCount = check.getAlerts().size();
                    }
                    productionLabel.init(roast, goalCount, errorCount, appModel);
                    MenuItem editButton = new MenuItem(Messages.m_("Edit roast"));
                    editButton.setGraphic(Icon.EDIT.load());
                    editButton.setOnAction(e -> startEdit());
                    productionLabel.getContextMenu().getItems().add(editButton);
                    MenuItem markAsReferenceMenuItem = new MenuItem(Messages.m_("Mark as reference"));
                    markAsReferenceMenuItem.setGraphic(Icon.FAVOURITE.load());
                    markAsReferenceMenuItem.setOnAction(e -> {
                        // Runs on the roasting manager's executor. It marks the reference
                        // remotely, stamps the date and persists the roast, and any exception
                        // leads to failed().
                        roastingManager.getExecutor().submit(new ProgressTask<Void>(application.getStage()) {
                            @Override
                            protected Void call() throws Exception {
                                Date markDate = new Date();
                                connection.markReference(roast.getProfile(), roast.getLot().getId());
                                roast.setMarkedAsReferenceDate(markDate);
                                try {
                                    appModel.persistRoast(roast);
                                } catch (IOException ex) {
                                    // Wrapping the IOException lets it reach failed(), which logs
                                    // it and shows an alert.
                                    throw new RuntimeException("Error persisting roast", ex);
                                }
                                return null;
                            }

                            @Override
                            protected void succeeded() {
                                // On success the info window and the data sync are refreshed.
                                updateRoastInfo(roast);
                                JavaFxController.this.syncData();
                            }

                            @Override
                            protected void failed() {
                                log.error("Error marking reference", getException());
                                JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(),
                                        Messages.m_("Error"), Messages.m_("Error marking reference:") + " " + getException().getMessage());
                            }
                        });
                    });
                    productionLabel.getContextMenu().getItems().add(markAsReferenceMenuItem);
                    MenuItem printButton = new MenuItem("Print roast label");
                    printButton.setAccelerator(KeyboardShortcut.CTRL_P.getKeyCodeCombination());
                    printButton.setGraphic(Icon.PRINT.load());
                    printButton.setOnAction(e -> JavaFxController.this.printRoastsCustom(roast));
                    productionLabel.getContextMenu().getItems().add(printButton);
                    MenuItem editOnlineButton = new MenuItem(Messages.m_("Open in browser"));
                    editOnlineButton.setGraphic(Icon.OPEN_OUT.load());
                    editOnlineButton.setOnAction(e -> JavaFxController.this.openOnline(roast));
                    productionLabel.getContextMenu().getItems().add(editOnlineButton);
                    MenuItem infoButton = new MenuItem(Messages.m_("Show roast info"));
                    infoButton.setGraphic(Icon.INFO.load());
                    infoButton.setOnAction(e -> JavaFxController.this.showRoastInfo(roast));
                    productionLabel.getContextMenu().getItems().add(infoButton);
                    setGraphic(productionLabel);
                }
            } else if (item instanceof Scheduled scheduled) {
                Profile profile = appModel.getData().getProfiles().get(scheduled.getProfileId());
                productionLabel.init(scheduled, profile, appModel);
                // The label is shown as selected while the state's scheduled id matches this
                // item's id, and it is re-evaluated whenever scheduledProperty changes.
                productionLabel.selectedProperty().bind(Bindings.createBooleanBinding(
                        () -> state.getScheduled() == scheduled.getId(), state.scheduledProperty()));
                setGraphic(productionLabel);
            } else {
                // An empty or unknown item clears the label and shows no graphic.
                productionLabel.resetLabels();
                setGraphic(null);
            }
        }

    }

    /**
     * Tracks a task-update future in a progress monitor; on failure it logs the exception and
     * shows an error alert with its message.
     */
    private class TaskUpdateMonitor extends ProgressMonitor<Collection<WorkerTask>> {
        TaskUpdateMonitor(Stage stage, CompletableFuture<Collection<WorkerTask>> future) {
            super(stage, future);
        }

        @Override
        public void failed() {
            log.error("Error updating tasks", getException());
            JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error"),
                    Messages.m_("Error updating task:") + " " + getException().getMessage());
        }
    }
}
