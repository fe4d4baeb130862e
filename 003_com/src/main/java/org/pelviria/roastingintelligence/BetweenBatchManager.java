/*
 * Runs the phase between roasts: it builds the between-batch model, keeps its curves aligned with
 * the roast that just ended, drives the timer and its 15-minute auto-stop, and turns each finished
 * interval into a saved log. The active model and the open log live in AppModel, and the stopped
 * flag is mirrored in JavaFxApplicationState and in the model itself. A typical run is
 * initBetweenBatchModel, then syncBetweenBatchModel once a roast ends, updateBetweenBatchTime on
 * every tick, and finishBetweenBatchModel to fold the model into the log. switchBetweenBatchLog
 * closes the open log and opens the next one. Alarm and live-goal services are re-attached for the
 * BETWEEN_BATCHES phase whenever the model is reset or a roast is aborted.
 */
package org.pelviria.roastingintelligence;

import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.model.RoastingPhase;
import com.pelviria.roastingintelligence.model.livegoals.LiveGoalBetweenBatchModel;
import com.pelviria.roastingintelligence.model.notification.Notification;
import com.pelviria.roastingintelligence.model.notification.NotificationType;
import com.pelviria.roastingintelligence.service.AlarmService;
import com.pelviria.roastingintelligence.service.LiveGoalService;
import com.pelviria.roastingintelligence.service.NotificationBusService;
import com.pelviria.roastingintelligence.ui.AlarmController;
import com.pelviria.roastingintelligence.ui.JavaFxApplicationState;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.LiveGoalController;
import com.pelviria.roastingintelligence.ui.ToastNotificationController;
import com.pelviria.roastingintelligence.ui.chart.BetweenBatchChartWrapper;
import com.pelviria.roastingintelligence.ui.chart.RoastChartWrapper;
import com.pelviria.roastingintelligence.ui.components.CommentPopupContent;
import com.pelviria.roastingintelligence.ui.components.CommentPopupHeader;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.layout.PreparationPanel;
import com.pelviria.roastingintelligence.ui.util.ActionBuilder;
import com.pelviria.roastingintelligence.ui.util.AlarmsUtil;
import com.pelviria.roastingintelligence.ui.util.ChartUtils;
import com.pelviria.roastingintelligence.ui.util.PopOverHandler;
import com.pelviria.roastingintelligence.ui.util.WindowUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.SortedMap;
import java.util.function.Consumer;

import javafx.beans.InvalidationListener;
import javafx.event.ActionEvent;
import javafx.geometry.Point2D;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;

import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.CommentListener;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.UnsavedBetweenBatchLog;
import org.pelviria.roastingintelligence.model.impl.AbstractCurveModel;
import org.pelviria.roastingintelligence.model.impl.StartEndPointCurveModel;
import org.pelviria.roastingintelligence.util.MathUtil;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.NanoTime;
import org.jfree.chart.fx.ChartViewer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BetweenBatchManager {

    private final Logger logger = LoggerFactory.getLogger(BetweenBatchManager.class);

    private final RoastingIntelligenceApp application;
    private final AlarmController alarmController;
    private final LiveGoalController liveGoalController;
    private final MeasurementHub measurementHub;
    private final MainPanelController mainPanelController;
    private final JavaFxApplicationState state;
    private final AppModel appModel;
    private final ToastNotificationController toastNotificationController;

    private final NotificationBusService notificationBusService;

    public BetweenBatchManager(RoastingIntelligenceApp application,
                               AlarmController alarmController,
                               LiveGoalController liveGoalController,
                               MeasurementHub measurementHub,
                               MainPanelController mainPanelController,
                               JavaFxApplicationState state,
                               AppModel appModel,
                               ToastNotificationController toastNotificationController) {

        // The notification bus comes from the application's singleton registry rather than the
        // constructor, and only the auto-stop warning uses it.
        this.notificationBusService = RoastingIntelligenceApp.retrieveSingleton(NotificationBusService.class);
        this.application = application;
        this.alarmController = alarmController;
        this.liveGoalController = liveGoalController;
        this.measurementHub = measurementHub;
        this.mainPanelController = mainPanelController;
        this.state = state;
        this.appModel = appModel;
        this.toastNotificationController = toastNotificationController;
    }

    /**
     * Starts the interval one second after the roast's effective end, so roast end T gives start
     * T+1000; the same offset is used for the new log in switchBetweenBatchLog.
     */
    public void syncBetweenBatchModel(AppModel appModel, RoastingModel roastingModel) {
        BetweenBatchModel betweenBatchModel = appModel.getBetweenBatchModel();
        betweenBatchModel.setStartDate(new Date(roastingModel.getEffectiveEndDate().getTime() + 1000));

        for (Channel channel : roastingModel.getChannels()) {
            CurveModel roastCurve = roastingModel.getCurveModel(channel).getRootModel();
            CurveModel betweenBatchCurveModel = betweenBatchModel.getCurveModel(channel);
            CurveModel betweenBatchRootCurveModel = betweenBatchCurveModel.getRootModel();

            // Sync the already drawn between batch curve with the roasting curve
            Long startTime = betweenBatchModel.getStartDate().getTime();

            // An empty curve skips both repairs, and the start entry is added further below
            // instead. If the first key lies in (end, startTime], neither branch applies and the
            // curve is left as it is.
            if (!betweenBatchRootCurveModel.getValues().isEmpty()) {
                // The drawn curve begins after startTime, so the roast curve's tail from startTime
                // is copied in front of it to close the gap.
                if (startTime < betweenBatchRootCurveModel.getValues().firstKey()) {
                    betweenBatchRootCurveModel.getValues().putAll(roastCurve.tailCurve(startTime));
                    betweenBatchRootCurveModel.fireCurveChanged();
                } else if (roastingModel.getEffectiveEndDate().getTime() >= betweenBatchRootCurveModel.getValues().firstKey()) {
                    // Drop entries up to the roast end so they don't overlap the roasting curve
                    Iterator<Long> it = betweenBatchRootCurveModel.getValues().keySet().iterator();
                    while (it.hasNext()) {
                        if (it.next() <= roastingModel.getEffectiveEndDate().getTime()) {
                            it.remove();
                        }
                    }
                    betweenBatchRootCurveModel.fireCurveChanged();
                }
            }

            // Only a channel whose curve has a StartEndPointCurveModel layer gets this step. The
            // layer's start is pinned to the roast end, one second before the model's start date.
            Optional.ofNullable(betweenBatchCurveModel.getModel(StartEndPointCurveModel.class))
                    .ifPresent(model -> {
                        AbstractCurveModel.addLowerEntry(startTime, roastCurve.getValues(), betweenBatchRootCurveModel.getValues());
                        model.setStartTime(roastingModel.getEffectiveEndDate().getTime());
                    });

            // Fired unconditionally because the layer step above changes the root values without
            // firing itself.
            betweenBatchRootCurveModel.fireCurveChanged();

            // Add an entry at the start time if none exists
            if (!betweenBatchCurveModel.getValues().containsKey(startTime)) {
                Optional.ofNullable(AbstractCurveModel.lowerKey(roastCurve.getValues(), startTime))
                        .ifPresent(lowerKey -> Optional.ofNullable(roastCurve.getValue(lowerKey)).ifPresent(value -> {
                            betweenBatchRootCurveModel.getValues().put(startTime, value);
                            betweenBatchRootCurveModel.fireCurveChanged();
                        }));
            }
        }
    }

    /**
     * Closes the open log at this roast's effective start and replaces it with a log that begins
     * one second after this roast's effective end. The new log records the roast start as its
     * previous batch date.
     */
    public void switchBetweenBatchLog(AppModel appModel, RoastingModel roastingModel) {
        UnsavedBetweenBatchLog currentBetweenBatchLog = appModel.getBetweenBatchLog();
        if (currentBetweenBatchLog != null) {
            currentBetweenBatchLog.setNextBatchDate(roastingModel.getEffectiveStartDate());
            // Equal dates mean the log never spanned a gap, for example one opened for this same
            // roast, so it is discarded unsaved. Date.equals compares millisecond values.
            if (!currentBetweenBatchLog.getPreviousBatchDate().equals(currentBetweenBatchLog.getNextBatchDate())) {
                BetweenBatchModel betweenBatchModel = currentBetweenBatchLog.getBetweenBatchModel();
                // A stopped model, whether it hit the time limit or was stopped by the user, keeps
                // its curve as recorded. Only a running model gets the next roast's opening
                // values.
                if (!betweenBatchModel.isStopped()) {
                    long startTime = roastingModel.getEffectiveStartDate().getTime();
                    betweenBatchModel.getChannels().forEach(channel -> {
                        CurveModel betweenBatchCurveModel =
                                Optional.ofNullable(betweenBatchModel.getCurveModel(channel))
                                        .map(CurveModel::getRootModel)
                                        .orElse(null);

                        CurveModel roastingCurveModel =
                                Optional.ofNullable(roastingModel.getCurveModel(channel))
                                        .map(CurveModel::getRootModel)
                                        .orElse(null);

                        if ((betweenBatchCurveModel != null) && (roastingCurveModel != null)) {
                            if (roastingCurveModel.getValues().isEmpty()) {
                                // A return inside the forEach lambda only skips the current
                                // channel.
                                return;
                            }
                            // tailMap includes startTime itself, so nextKeyAfterStart is the first
                            // roast sample at or after the roast start.
                            SortedMap<Long, Double> roastingCurveAfterStart = roastingCurveModel.getValues().tailMap(startTime);
                            if (roastingCurveAfterStart.isEmpty()) {
                                return;
                            }
                            Long nextKeyAfterStart = roastingCurveAfterStart.firstKey();
                            // headMap is exclusive, so every roast entry before next+1000 is
                            // merged in, and equal keys are overwritten. Example: start 50000 with
                            // keys 49000, 50500, 51000, 51500 gives next 50500, and keys 49000,
                            // 50500 and 51000 are copied.
                            betweenBatchCurveModel.getValues().putAll(roastingCurveModel.getValues()
                                    .headMap(nextKeyAfterStart + 1000)); // end curve one second after next start
                            betweenBatchCurveModel.fireCurveChanged();
                        }
                    });
                }

                // Runs before the check below, so isEmpty and getDuration see the normalized
                // curves.
                currentBetweenBatchLog.normalizeCurves(appModel);

                // Only save the between batch log if it has content and the interval was at most 15 minutes
                if (currentBetweenBatchLog.isEmpty() || currentBetweenBatchLog.getDuration() > 900000) {
                    logger.info("Discarding between batch log with duration {}", currentBetweenBatchLog.getDuration());
                } else {
                    // A failed save is only logged, so the replacement log below is still created.
                    try {
                        appModel.getRoastPersister().saveBetweenBatchLog(currentBetweenBatchLog);
                    } catch (Exception ex) {
                        logger.error("Error saving between batch log", ex);
                    }
                }
            } else {
                logger.info("Discarding empty between batch log");
            }
        }

        // Created even when no log existed before, so after the first roast there is always an
        // open log.
        Long betweenBatchLogStart = roastingModel.getEffectiveEndDate().getTime() + 1000;
        currentBetweenBatchLog = new UnsavedBetweenBatchLog(roastingModel.getEffectiveStartDate());
        currentBetweenBatchLog.setStartDate(new Date(betweenBatchLogStart));

        appModel.setBetweenBatchLog(currentBetweenBatchLog);
    }

    /**
     * Comments are appended, not replaced, so calling this twice with the same model duplicates
     * them in the log.
     */
    public void updateBetweenBatchLog(UnsavedBetweenBatchLog betweenBatchLog, BetweenBatchModel betweenBatchModel) {
        betweenBatchLog.setStartDate(betweenBatchModel.getStartDate());
        betweenBatchLog.setBetweenBatchModel(betweenBatchModel);
        betweenBatchLog.getComments().addAll(betweenBatchModel.getComments());
    }

    /**
     * Adding the model to the measurement hub lets it receive live data. Comment changes are
     * mirrored on the between-batch chart, anchored to the "beanTemperature" series, and the
     * stopped flag is cleared so the timer runs.
     */
    public void initBetweenBatchModel(Date startDate) {
        Preferences prefs = appModel.getPreferences();

        BetweenBatchModel betweenBatchModel = new BetweenBatchModel(
                prefs,
                startDate,
                appModel.getActiveChannels(),
                appModel.getEnabledStates()
        );
        appModel.setBetweenBatchModel(betweenBatchModel);
        measurementHub.addModel(betweenBatchModel);

        betweenBatchModel.addCommentListener(new CommentListener() {
            @Override
            public void commentAdded(RoastingComment comment) {
                mainPanelController.getBetweenBatchChart().addComment(comment, "beanTemperature");
            }

            @Override
            public void commentUpdated(RoastingComment comment) {
                mainPanelController.getBetweenBatchChart().updateComment(comment);
            }

            @Override
            public void commentRemoved(RoastingComment comment) {
                mainPanelController.getBetweenBatchChart().removeComment(comment, "beanTemperature");
            }
        });
        state.setBetweenBatchStopped(false);
    }

    /**
     * The model is removed from the hub before it is folded into the log, so no data arrives after
     * the hand-over. AppModel then holds no model until the next init.
     */
    public void finishBetweenBatchModel() {
        BetweenBatchModel betweenBatchModel = appModel.getBetweenBatchModel();
        if (betweenBatchModel != null) {
            measurementHub.removeModel(betweenBatchModel);

            if (appModel.getBetweenBatchLog() != null) {
                updateBetweenBatchLog(appModel.getBetweenBatchLog(), betweenBatchModel);
            }
            appModel.setBetweenBatchModel(null);
        }
    }

    /**
     * Asks for confirmation only while recording, because a reset discards data. When the protocol
     * is already stopped it resets at once, which is how the notification's restart action avoids
     * the dialog.
     */
    public void resetBetweenBatchLog(ActionEvent ae) {
        if (!state.isBetweenBatchStopped()) {
            Alert alert = WindowUtil.createAlert(Alert.AlertType.WARNING, Messages.m_("Reset between batch timer"),
                    Messages.m_("Are you sure you want to continue?\n\nThe timer will start again from 00:00 and the between batch data recorded so far will be lost."),
                    "button--warning",
                    ButtonType.CANCEL,
                    ButtonType.OK);
            alert.getDialogPane().setMaxWidth(400);
            ((Button) alert.getDialogPane().lookupButton(ButtonType.OK)).setText(Messages.m_("Reset timer"));

            // The listener fires when the dialog closes with a result, and only OK triggers the
            // reset; Cancel leaves the recording untouched.
            alert.resultProperty().addListener((InvalidationListener) e -> {
                if (ButtonType.OK.equals(alert.getResult())) {
                    resetBetweenBatchLog();
                }
            });

            JavaFxUtil.applyButtonStyles(alert, "button--warning");
            WindowUtil.center(application.getStage(), (Dialog) alert).showAndWait();
        } else {
            resetBetweenBatchLog();
        }
    }

    /**
     * Assumes a model exists, since it is dereferenced without a check. The toast is hidden with
     * the same tag the auto-stop notification carries.
     */
    private void resetBetweenBatchLog() {
        BetweenBatchModel bbModel = appModel.getBetweenBatchModel();
        bbModel.reset();
        state.setBetweenBatchStopped(false);
        toastNotificationController.hide("between-batch-tag");

        Preferences prefs = appModel.getPreferences();
        // The reset model is re-attached to the alarm and live-goal services, each only when its
        // preference is on and the service exists.
        if (prefs.isSoundAlarmOnEventsEnabled()) {
            AlarmService alarmService = alarmController.getAlarmService();
            if (alarmService != null) {
                alarmService.attach(bbModel, RoastingPhase.BETWEEN_BATCHES);
            }
        }
        if (prefs.isSmartGoalsAndReferencesEnabled()) {
            LiveGoalService liveGoalService = liveGoalController.getLiveGoalService();
            if (liveGoalService != null) {
                PreparationPanel pPanel = mainPanelController.getPreparationPanel();
                liveGoalService.attach(new LiveGoalBetweenBatchModel(bbModel, pPanel.getStartWeightEditor()),
                        RoastingPhase.BETWEEN_BATCHES);
            }
        }

    }

    /**
     * Entry point for UI actions; the event itself is ignored.
     */
    public void stopBetweenBatchLog(ActionEvent ae) {
        stopBetweenBatchLog();
    }

    /**
     * Both flags are set: the state flag gates the timer, and the model flag makes
     * switchBetweenBatchLog keep the curve unchanged.
     */
    private void stopBetweenBatchLog() {
        state.setBetweenBatchStopped(true);
        appModel.getBetweenBatchModel().setStopped(true);
    }

    /**
     * Recording always stops, but the warning is only published when the protocol preference is
     * on. Its action calls resetBetweenBatchLog(ActionEvent), which now finds the state stopped
     * and resets without asking.
     */
    private void stopBetweenBatchLogAndNotify() {
        stopBetweenBatchLog();
        if (appModel.getPreferences().isBetweenBatchProtocolEnabled()) {
            notificationBusService.publish(Notification.builder(NotificationType.WARNING)
                            .withTitle(Messages.m_("Between batch time exceeded"))
                            .withMessage(Messages.m_("The recording limit of {0} minutes was exceeded and the between batch protocol is now stopped.", 15L))
                            .withProperty("tag", "between-batch-tag")
                            .withProperty("action",
                                    new ActionBuilder(Messages.m_("Restart between batch protocol"),
                                            (Consumer<ActionEvent>) this::resetBetweenBatchLog).build())
                            .build(),
                    "between-batch");
        }
    }

    /**
     * Hides any pending auto-stop toast and detaches the comments sliding panel from the model's
     * comment events.
     */
    public void switchToProgressPanel() {
        if (appModel.getBetweenBatchModel() != null) {
            toastNotificationController.hide("between-batch-tag");
            appModel.getBetweenBatchModel().removeCommentListener(mainPanelController.getCommentsSlidingPanel());
        }
    }

    /**
     * A fresh popup header and content are bound to the current model each time, and clicks on the
     * chart open them through showBetweenBatchCommentPopup. The sidebar button follows the
     * protocol preference and is disabled when there is no model.
     */
    public void switchToStartPanel() {
        Preferences prefs = appModel.getPreferences();
        BetweenBatchModel bbModel = appModel.getBetweenBatchModel();

        if (bbModel != null) {
            CommentPopupHeader header = new CommentPopupHeader();
            CommentPopupContent commentContent = new CommentPopupContent(prefs, bbModel, header);

            final PopOverHandler<CommentPopupContent> betweenBatchEventHandler =
                    new PopOverHandler<>(header, commentContent, this::showBetweenBatchCommentPopup);
            mainPanelController.setBetweenBatchChartHandler(betweenBatchEventHandler);

            mainPanelController.getCommentsSlidingPanel().init(bbModel);
        }

        mainPanelController.getCommentsSidebarButton().setVisible(prefs.isBetweenBatchProtocolEnabled());
        mainPanelController.getCommentsSidebarButton().setDisable(bbModel == null);
    }

    /**
     * Negative model durations are shown as 0. The event buttons are "gas" and "airflow" kept in
     * that order and filtered by the enabled-events preference: an enabled list of {"airflow",
     * "x"} yields just ["airflow"].
     */
    public void showBetweenBatchCommentPopup(PopOverHandler<CommentPopupContent> popup, Point2D position) {
        long time = appModel.getBetweenBatchModel().getDuration();
        List<String> events = new ArrayList<>(Arrays.asList("gas", "airflow"));
        events.retainAll(Arrays.asList(appModel.getPreferences().getEnabledEventsPopup()));

        CommentPopupContent commentPopupContent = popup.getContentNode();
        commentPopupContent.getTimeInput().setValue(time > 0 ? time : 0);
        commentPopupContent.updateEventButtons(events.toArray(new String[0]));
        commentPopupContent.toFront();

        popup.show(mainPanelController.getBetweenBatchPanel(), position);
    }

    /**
     * Does nothing without a model or once stopped, so the auto-stop notification is published
     * only once per recording.
     */
    public void updateBetweenBatchTime() {
        BetweenBatchModel bbModel = appModel.getBetweenBatchModel();
        if (bbModel == null) return;

        if(!state.isBetweenBatchStopped()) {
            // Elapsed time is hub time minus the start date. Because the start is set a second
            // after the roast end, early ticks can be negative and are shown as 0.
            long betweenBatchTime = measurementHub.getTime() - bbModel.getStartDate().getTime();
            mainPanelController.getBetweenBatchTimerLabel().setTime(betweenBatchTime > 0 ? betweenBatchTime : 0);

            // Past 900000 ms (15 minutes), recording stops and the user may be notified.
            if (betweenBatchTime > 900000 && !state.isBetweenBatchStopped()) {
                stopBetweenBatchLogAndNotify();
            }
        }
    }


    /**
     * Widens the roast chart so the start of the interval is visible. The bound is in seconds:
     * 600000 ms of roast plus 240 s gives 840. The annotation is given in milliseconds, from the
     * roast duration to 15 minutes after it.
     */
    public void roastingStopped(RoastChartWrapper roastChartWrapper, RoastingModel roastingModel) {
        if (appModel.getPreferences().isBetweenBatchProtocolEnabled()) {
            // The bound is only ever raised, never lowered.
            long minBetweenBatchUpperBound = (roastingModel.getDuration() / 1000) + 240;
            if (roastChartWrapper.getChart().getTimeRangeUpperBound() < minBetweenBatchUpperBound) {
                roastChartWrapper.getChart().setTimeRangeUpperBound(minBetweenBatchUpperBound);
            }
            roastChartWrapper.getChart().setBetweenBatchAnnotation(
                    roastingModel.getDuration(),
                    roastingModel.getDuration() + (15 * 60 * 1000));
        }
    }

    public void abortRoasting() {
        UnsavedBetweenBatchLog bbLog = appModel.getBetweenBatchLog();
        BetweenBatchModel bbModel = appModel.getBetweenBatchModel();
        Preferences prefs = appModel.getPreferences();

        // No open log means no earlier roast has closed, so any model is finished and the timer
        // hidden. Live goals are then attached directly to the measurement hub, and the service is
        // not null-checked here.
        if (bbLog == null) {
            if (bbModel != null) {
                finishBetweenBatchModel();
                mainPanelController.hideBetweenBatchTimer();
            }

            if (prefs.isSmartGoalsAndReferencesEnabled()) {
                PreparationPanel pPanel = mainPanelController.getPreparationPanel();
                liveGoalController.getLiveGoalService().attach(
                        new LiveGoalBetweenBatchModel(measurementHub, pPanel.getStartWeightEditor()),
                        RoastingPhase.BETWEEN_BATCHES);
            }
        } else {
            // With an open log, a model is created if missing. Its start date comes from
            // MathUtil.floorLong applied to the current time plus 1000 with a second argument of
            // 1000, and the timer is shown only when the protocol is enabled.
            if (bbModel == null) {
                Date startDate = new Date(MathUtil.floorLong(NanoTime.currentTimeMillis() + 1000, 1000));
                initBetweenBatchModel(startDate);
                bbModel = appModel.getBetweenBatchModel();

                if (prefs.isBetweenBatchProtocolEnabled()) {
                    mainPanelController.showBetweenBatchTimer(0);
                } else {
                    mainPanelController.hideBetweenBatchTimer();
                }
            }

            // Same service re-attachment as in the private reset, for the model that is now
            // active.
            if (prefs.isSoundAlarmOnEventsEnabled()) {
                AlarmService alarmService = alarmController.getAlarmService();
                if (alarmService != null) {
                    alarmService.attach(bbModel, RoastingPhase.BETWEEN_BATCHES);
                }
            }

            if (prefs.isSmartGoalsAndReferencesEnabled()) {
                LiveGoalService liveGoalService = liveGoalController.getLiveGoalService();
                if (liveGoalService != null) {
                    PreparationPanel pPanel = mainPanelController.getPreparationPanel();
                    liveGoalService.attach(new LiveGoalBetweenBatchModel(bbModel, pPanel.getStartWeightEditor()),
                            RoastingPhase.BETWEEN_BATCHES);
                }
            }
        }
    }

    /**
     * A no-op while the chart wrapper or its viewer is not yet built.
     */
    public void resetChartAxes() {
        BetweenBatchChartWrapper wrapper = mainPanelController.getBetweenBatchPanel().getChartWrapper();
        if (wrapper != null) {
            ChartViewer viewer = wrapper.getChartViewer();
            if (viewer != null) {
                ChartUtils.restoreZoom(viewer);
            }
        }
    }

    /**
     * Re-applies the alarm border handler to the between-batch chart after settings change, only
     * when a model exists and the protocol is enabled.
     */
    public void settingsChanged(AppModel appModel) {
        if (appModel.getBetweenBatchModel() != null
                && appModel.getPreferences().isBetweenBatchProtocolEnabled()) {
            AlarmsUtil.addAlarmsBorderHandler(
                    this.mainPanelController.getBetweenBatchPanel().getChartWrapper(),
                    this.alarmController);
        }
    }
}
