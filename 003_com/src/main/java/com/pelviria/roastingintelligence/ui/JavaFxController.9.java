package com.pelviria.roastingintelligence.ui;

import static org.pelviria.roastingintelligence.util.Messages.m_;
import static org.pelviria.roastingintelligence.util.Messages.p_;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.model.RoastingPhase;
import com.pelviria.roastingintelligence.model.livegoals.LiveGoalBetweenBatchModel;
import com.pelviria.roastingintelligence.model.livegoals.LiveGoalPostRoastingModel;
import com.pelviria.roastingintelligence.model.notification.Notification;
import com.pelviria.roastingintelligence.service.NotificationBusService;
import com.pelviria.roastingintelligence.task.RoastReplayer;
import com.pelviria.roastingintelligence.ui.chart.RoastChartWrapper;
import com.pelviria.roastingintelligence.ui.components.ControlToggleBar;
import com.pelviria.roastingintelligence.ui.layout.FinishPanel;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.layout.PreparationPanel;
import com.pelviria.roastingintelligence.ui.util.FxListenerUtil;
import com.pelviria.roastingintelligence.ui.util.PlatformScheduler;
import com.pelviria.roastingintelligence.ui.util.ProgressTask;
import com.pelviria.roastingintelligence.ui.util.VeilSupport;
import com.pelviria.roastingintelligence.ui.util.WindowUtil;
import com.pelviria.roastingintelligence.util.RenamingThreadFactory;
import com.pelviria.util.model.Unit;
import com.segment.analytics.Analytics;
import java.io.File;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.AnchorPane;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.BetweenBatchManager;
import org.pelviria.roastingintelligence.BetweenBatchModel;
import org.pelviria.roastingintelligence.MeasurementHub;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.SyncService;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.util.RoastFilters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bridges the JavaFX UI to roasting, measurement, sync and settings events. Dialog-driven methods
 * expect the FX application thread; shutdown work runs on its own thread.
 */
public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener, RoastingAnalyzerListener, SettingsListener, AutoStartListener {

    private final Logger logger = LoggerFactory.getLogger(JavaFxController.class);
    private final ExecutorService syncExecutor = Executors.newSingleThreadExecutor(new RenamingThreadFactory("BlockingSync"));
    private final ExecutorService controlExecutor = Executors.newSingleThreadExecutor(new RenamingThreadFactory("Control"));
    private final Set<RoastReplayer> replayers = new CopyOnWriteArraySet<>();
    private final Set<ScheduledFuture<?>> controlFutures = new CopyOnWriteArraySet<>();
    private final RoastingIntelligenceApp application;
    private final JavaFxApplicationState state = new JavaFxApplicationState();
    private final PreferencesStore preferences;
    private final AppModel appModel;
    private final RoastingManager roastingManager;
    private BetweenBatchManager betweenBatchManager;
    private final CsarConnection connection;
    private final SyncService syncService;
    private final ComponentManager componentManager;
    private final AlarmController alarmController = new AlarmController();
    private final LiveGoalController liveGoalController = new LiveGoalController();
    private final NotificationBusService notificationBusService = RoastingIntelligenceApp.retrieveSingleton(NotificationBusService.class);

    private MeasurementHub measurementHub;
    private volatile RoastingModel roastingModel;
    private MainPanelController mainPanelController;
    private RoastChartWrapper roastChartWrapper;
    private Runnable shutdownHook;
    private FinishPanel finishPanel;
    private AnchorPane mainPanel;
    private ChangeListener<Boolean> buttonsToggleButtonListener;
    private ChangeListener<Boolean> controlsToggleButtonListener;
    private ChangeListener<Boolean> slidersToggleButtonListener;


    private void suspendRoasting() {
        // Control sources are restored only when a replay was active. Otherwise only the flags and
        // detaches below run.
        if (!replayers.isEmpty()) {
            // cancel(false) lets a control step that is already running finish rather than
            // interrupting it.
            controlFutures.forEach(f -> f.cancel(false));
            controlFutures.clear();
            replayers.clear();

            // The replayed reference is looked up by the selected profile id.
            final Roast replayRoast = (Roast) roastingModel.getData().getReferences().get(appModel.getSelectedProfileId());
            Map<String, String> replayControlMeasurement = getReplayMeasurements(appModel.getActiveChannels(), replayRoast);

            for (Map.Entry<String, String> entry : replayControlMeasurement.entrySet()) {
                final String controlMeasurement = entry.getKey();
                final String replayMeasurement = entry.getValue();
                Unit sourceUnit = ((MeasurementSourceFactory) RoastingIntelligenceApp.retrieveSingleton(appModel.getChannel(controlMeasurement).getSourceFactory())).getUnit(controlMeasurement);

                // restore the controlled source from the replayed measurement
                initWritableSource(replayMeasurement, controlMeasurement, sourceUnit, findWritableSource(controlMeasurement),
                    appModel.getPreferences().getResetGasThreshold());
            }
        }

        // The replay flags are cleared and the alarm and live-goal services detached on every
        // call, replay or not.
        state.setReplaying(false);
        state.setReplayStarted(false);
        alarmController.getAlarmService().detach();
        liveGoalController.getLiveGoalService().detach();
    }

    private void abortRoasting() {
        // Must run on the FX thread because it shows a modal dialog.
        assert Platform.isFxApplicationThread();

        if (roastingModel == null) {
            throw new IllegalStateException("No roasting model set");
        }

        Alert alert = WindowUtil.createAlert(AlertType.WARNING,
            m_("Abort roasting"),
            m_("Do you want to abort this roast and discard all recorded data?"),
            "button--warning",
            ButtonType.OK, ButtonType.CANCEL);
        Button okButton = (Button) alert.getDialogPane().lookupButton(ButtonType.OK);
        okButton.setText(m_("Discard"));

        Optional<ButtonType> result = WindowUtil.center(application.getStage(), alert)
            .showAndWait();

        if (result.get() != ButtonType.OK) {
            return;
        }

        // reset the Stop button in case a stopped roast is being aborted
        if (mainPanelController.getPrimaryButton().getOnAction() instanceof ConfirmStopHandler) {
            ConfirmStopHandler stopHandler = (ConfirmStopHandler) mainPanelController.getPrimaryButton().getOnAction();
            stopHandler.reset(mainPanelController.getPrimaryButton());
        }

        // Replay control is suspended before the model is discarded, so restored sources do not
        // act on an aborted roast.
        suspendRoasting();
        roastingManager.abortRoasting(roastingModel);
        betweenBatchManager.abortRoasting();

        notificationBusService.publish(Notification.builder().withProperty("aborted-roast", Boolean.TRUE).build(), "activity-insights");

        switchToStartPanel();
        // After an abort the roast state is marked consistent again.
        state.setRoastConsistent(true);
    }

    @Override
    public void stopRoasting() {
        assert Platform.isFxApplicationThread();

        suspendRoasting();
        roastingManager.stopRoasting(roastingModel);
        // The between-batch model starts one second after the roast end date.
        betweenBatchManager.initBetweenBatchModel(new Date(roastingModel.getEndDate().getTime() + 1000L));

        Preferences prefs = appModel.getPreferences();
        if (prefs.isSoundAlarmOnEventsEnabled()) {
            // After stop, alarms keep watching the roasting model in the ROASTING phase until the
            // roast is finished.
            alarmController.getAlarmService().attach(roastingModel, RoastingPhase.ROASTING);
        }

        switchToFinishPanel();
        if (prefs.isSmartGoalsAndReferencesEnabled()) {
            // The callback moves the chart's start and end markers as post-roast goals are
            // evaluated.
            liveGoalController.getLiveGoalService().attach(new LiveGoalPostRoastingModel(roastingModel, finishPanel, (startMarker, endMarker) -> {
                roastChartWrapper.getChart().setStartMarker(startMarker);
                roastChartWrapper.getChart().setEndMarker(endMarker);
            }), RoastingPhase.ROASTING, true);
        }
    }

    @Override
    public void finishRoasting() {
        assert Platform.isFxApplicationThread();

        // These checks run before anything is written to the model, so cancelling here leaves the
        // roast untouched. The order is: negative end weight, then end above start, then the other
        // required values.
        double start = finishPanel.getStartWeight().doubleValue();
        double end = finishPanel.getEndWeight().doubleValue();

        if (end < 0.0) {
            WindowUtil.showAlert(AlertType.ERROR, application.getStage(), m_("Error"), m_("End weight is negative!"));
            return;
        }
        if (start < end) {
            WindowUtil.showAlert(AlertType.ERROR, application.getStage(), m_("Error"), m_("End weight is greater than start weight!"));
            return;
        }
        if (!finishPanel.hasValidRequiredValues()) {
            WindowUtil.showAlert(AlertType.ERROR, application.getStage(), m_("Error"), m_("Please correct invalid finish panel values before saving."));
            return;
        }

        Roast roast = roastingModel.getRoast();

        // The end offset is the panel end time minus the recorded duration. For example, 590000 ms
        // entered against a recorded 600000 ms gives an offset of -10000.
        roastingModel.setEndOffset(finishPanel.getEndTime() - (roastingModel.getEndDate().getTime() - roastingModel.getStartDate().getTime()));
        roastingModel.setStartOffset(finishPanel.getStartTime());

        // Curves only need checking when an offset moved the time range. One confirmation covers
        // all curves, so the loop breaks after the first curve that runs past the duration.
        if (roastingModel.getStartOffset() != 0 || roastingModel.getEndOffset() != 0) {
            for (CurveModel curve : roastingModel.getCurves().values()) {
                if (!curve.getValues().isEmpty() && curve.getValues().lastKey() > roastingModel.getDuration()) {
                    Alert alert = WindowUtil.createAlert(AlertType.WARNING,
                        m_("Warning"),
                        m_("Some curves range past the end time of the roast and will be cropped!\nDo you want to proceed and trim the curves?"),
                        "button--warning",
                        ButtonType.YES, ButtonType.NO);

                    // A wider dialog keeps the two-line message readable.
                    alert.getDialogPane().setMinWidth(600.0);

                    Optional<ButtonType> result = WindowUtil.center(application.getStage(), alert)
                        .showAndWait();

                    if (result.get() != ButtonType.YES) {
                        return;
                    }
                    break;
                }
            }
        }

        // A size mismatch means some comments fall outside the adjusted range and would be
        // dropped.
        if (roastingModel.getCroppedComments().size() != roastingModel.getComments().size()) {
            Alert alert = WindowUtil.createAlert(AlertType.WARNING,
                m_("Warning"),
                m_("One or more comments are out of the time range and will be removed if you don't adjust their times in the comments window!\nOr do you want to proceed and drop them?"),
                "button--warning",
                ButtonType.YES, ButtonType.NO);

            alert.getDialogPane().setMinWidth(600.0);

            Optional<ButtonType> result = WindowUtil.center(application.getStage(), alert)
                .showAndWait();

            if (result.get() != ButtonType.YES) {
                return;
            }
        }

        // The start weight is stored in the preferences' weight unit, not the unit of the panel
        // value.
        roastingModel.getRoast().setStartWeight(new Measure(finishPanel.getStartWeight().doubleValue(), roastingModel.getPreferences().getWeightUnit()));

        Number roastValue1Amount = finishPanel.getRoastValue1();
        if (roastValue1Amount != null) {
            Measure roastValue = new Measure(roastValue1Amount.doubleValue(), finishPanel.getRoastValue1Unit());
            roast.getMeasures().put("roastValue", roastValue);
        }

        Number roastValue2Amount = finishPanel.getRoastValue2();
        if (roastValue2Amount != null) {
            Measure roastValue2 = new Measure(roastValue2Amount.doubleValue(), finishPanel.getRoastValue2Unit());
            roast.getMeasures().put("roastValue2", roastValue2);
        }

        // finalizeRoasting returns the roast used from here on, not the one read earlier from the
        // model.
        roast = roastingManager.finalizeRoasting(appModel, roastingModel, finishPanel.getEndWeight().doubleValue(), finishPanel.getNotes());
        betweenBatchManager.switchBetweenBatchLog(appModel, roastingModel);
        appModel.addRecentRoast(roast);
        mainPanelController.populateProductionPanel(appModel.getRecentRoasts());

        // reevaluate live goals on the just added roast
        liveGoalController.getLiveGoalService().forceEvaluation(roast);

        // Upload and member sync run after the roast was added to the recent list.
        syncService.uploadRoasts();
        syncService.syncGroupMembers();

        // Deduct each source amount from its green lot, converted to that lot's unit. Sources
        // whose lot is not in the local data are skipped.
        for (LotTransaction s : roastingModel.getRoast().getLot().getSources()) {
            Lot sourceLot = (Lot) roastingModel.getData().getLots().get(s.getLot());
            if (sourceLot != null) {
                sourceLot.setWeight(sourceLot.getWeight().subtract(s.getWeight().toUnit(sourceLot.getWeight().getUnit())));
            }
        }

        // select the first scheduled entry of the production list
        if (appModel.getCurrentScheduleId() != null) {
            // runLater defers the selection until after resetSchedule and populateProductionPanel
            // below have refilled the list.
            Platform.runLater(() -> mainPanelController.getProductionList().getItems().stream()
                .filter(e -> e instanceof Scheduled)
                .findFirst().ifPresent(s -> selectSchedule((Scheduled) s)));
        }

        resetSchedule();
        // The production panel is filled twice: first with recent roasts, then with the scheduled
        // roasts.
        mainPanelController.populateProductionPanel(appModel.getScheduledRoasts().values(), state);
        mainPanelController.getPrimaryButton().disableProperty().unbind();

        // This syncs the between-batch model after the log was switched to this roasting model.
        betweenBatchManager.syncBetweenBatchModel(appModel, roastingModel);

        notificationBusService.publish(Notification.builder().withProperty("roasted-batch", Boolean.TRUE).build(), "activity-insights");

        // a batch below a quarter of the machine capacity counts as a weight outlier
        double startW = roast.getStartWeight() != null ? roast.getStartWeight().getAmount() : 0.0;
        double capacity = appModel.getSelectedMachine() != null && appModel.getSelectedMachine().getCapacity() != null
            ? appModel.getSelectedMachine().getCapacity().getAmount() : 0.0;

        if (startW < (capacity / 4.0)) {
            notificationBusService.publish(Notification.builder().withProperty("weight-outlier", Boolean.TRUE).build(), "activity-insights");
        }

        BetweenBatchModel bbModel = appModel.getBetweenBatchModel();
        Preferences prefs = appModel.getPreferences();
        if (prefs.isSoundAlarmOnEventsEnabled()) {
            alarmController.getAlarmService().attach(bbModel, RoastingPhase.BETWEEN_BATCHES);
        }
        // Live goals for the next batch watch the preparation panel's start weight editor.
        if (prefs.isSmartGoalsAndReferencesEnabled()) {
            PreparationPanel pPanel = mainPanelController.getPreparationPanel();
            liveGoalController.getLiveGoalService().attach(new LiveGoalBetweenBatchModel(bbModel, pPanel.getStartWeightEditor()), RoastingPhase.BETWEEN_BATCHES);
        }

        switchToStartPanel();
    }

    /*
     * returns true if close is confirmed by the user
     */
    private boolean confirmClose() {
        // Lock the window manager and hide all windows so only the close dialogs remain
        // interactive.
        WindowManager wm = WindowManager.get();
        wm.lock();

        // Copy the set first, because hiding a window can change the set being iterated.
        new HashSet<>(wm.showingWindows()).forEach(w -> w.hide());

        if (mainPanel != null) {
            VeilSupport.disableApplicationMenu(mainPanel.getScene());
        }

        try {

            // Only an ongoing roast asks for confirmation here; otherwise the check moves on to
            // pending uploads.
            if (state.getRoastInProgress()) {
                Alert alert = WindowUtil.createAlert(AlertType.WARNING,
                    m_("Window closing"),
                    m_("A roast is in progress! Do you really want to close the application?"),
                    "button--warning",
                    ButtonType.YES, ButtonType.NO);

                Optional<ButtonType> result = WindowUtil.center(application.getStage(), alert)
                    .showAndWait();

                if (result.get() != ButtonType.YES) {
                    return false;
                }
            }

            final File[] unsynchedFiles = appModel.getRoastPersister().getFilesToUpload(RoastFilters.FILE_FILTER);
            // No upload warning is shown when a restart is required, or when the persister returns
            // null or no files.
            if (!appModel.isRestartRequired() && unsynchedFiles != null && unsynchedFiles.length > 0) {
                Alert alert = WindowUtil.createAlert(AlertType.WARNING,
                    m_("Synchronization pending"),
                    p_("An unsynchronized file is still waiting for upload!", "{0} unsynchronized files are still waiting for upload!", unsynchedFiles.length) + "\n" + m_("Do you really want to close the application?") + "\n\n" + m_(
                        "Note: all data is stored locally on your computer and will be uploaded the next time you log on and are connected to the internet."),
                    "button--warning",
                    ButtonType.YES, ButtonType.NO);

                Optional<ButtonType> result = WindowUtil.center(application.getStage(), alert)
                    .showAndWait();

                if (result.get() != ButtonType.YES) {
                    return false;
                }
            }

            return true;
        } finally {
            if (mainPanel != null) {
                VeilSupport.enableApplicationMenu(mainPanel.getScene());
            }
            wm.unlock();
        }
    }

    public void logout() {
        // Logout reuses the close confirmation, so a running roast or pending upload can still
        // stop it.
        if (!confirmClose()) {
            return;
        }

        String deleteDataPrefName = "deleteDataOnLogout";
        final CheckBox deleteDataCheckbox = new CheckBox(m_("Clear local data linked to my account"));
        deleteDataCheckbox.setWrapText(true);
        // Restore the last choice for the checkbox; it is checked when nothing is stored.
        componentManager.restore(deleteDataCheckbox.selectedProperty(), deleteDataPrefName, true);

        String format = "<b>{0}</b>\n<span style=\"-fx-fill: -fx-color-text-muted !important;\">{1}</span>\n\n{2}";
        String text = MessageFormat.format(format,
            m_("Are you sure you want to log out of Roasting Intelligence?"),
            m_("To log out of the web platform as well, please use your browser."),
            m_("Select the option below to clear local data (synced profiles, green lots, roasting technicians, and cache)."));

        Alert alert = WindowUtil.createAlert(AlertType.WARNING,
            m_("Logout"),
            text,
            deleteDataCheckbox,
            "button--warning",
            ButtonType.CANCEL, ButtonType.OK);

        alert.getDialogPane().setPrefWidth(480.0);
        ((Button) alert.getDialogPane().lookupButton(ButtonType.OK)).setText(m_("Logout"));

        Optional<ButtonType> result = WindowUtil.center(application.getStage(), alert).showAndWait();

        // An empty result means the dialog closed without a button, which counts as cancel.
        if (result.isEmpty() || result.get() != ButtonType.OK) {
            return;
        }

        // The checkbox choice is stored whether or not data is cleared, so the next logout shows
        // it again.
        componentManager.store(deleteDataCheckbox.selectedProperty(), deleteDataPrefName);

        logger.info("Clearing user's credentials");
        // Credentials are always cleared. Local data is cleared only when the box is checked.
        connection.invalidate();
        appModel.setUserName(null);
        appModel.setRefreshToken(null);
        appModel.setRememberMe(false);

        if (deleteDataCheckbox.isSelected()) {
            logger.info("Clearing user's data");
            appModel.setSyncTime(0L);
            appModel.setSelectedRoastingPerson(null);
            appModel.setSelectedMachine(null);
            appModel.setSelectedProfile(null);
            // Resetting the sync time to 0 together with empty data makes the next sync start from
            // nothing.
            appModel.setData(new Data());

            preferences.setId("selectedProfileId", null);
            preferences.setArray("RoastingStartPanel.selectedLots", null);

            // Saving only happens in the clear-data branch, after the stored profile and lot
            // selection are removed.
            preferences.save();
        }

        startShutdown();
    }

    private void doClose() {
        if (confirmClose()) {
            if (mainPanelController != null) {
                ControlToggleBar controlToggleBar = mainPanelController.getControlToggleBar();

                // These toggle listeners are removed before shutdown so firing the selected button
                // below does not run them.
                FxListenerUtil.removeListener(controlToggleBar.getSlidersToggleButton().selectedProperty(), slidersToggleButtonListener);
                FxListenerUtil.removeListener(controlToggleBar.getButtonsToggleButton().selectedProperty(), buttonsToggleButtonListener);
                FxListenerUtil.removeListener(controlToggleBar.getControlsToggleButton().selectedProperty(), controlsToggleButtonListener);

                // let the sliding panel close before shutting down
                if (controlToggleBar.isSlidingPanelVisible()) {
                    controlToggleBar.getSelectedButton().fire();
                    // The 777 ms delay gives the sliding panel time to close before shutdown
                    // starts. The return keeps startShutdown from being called a second time
                    // below.
                    PlatformScheduler.schedule(this::startShutdown, 777, TimeUnit.MILLISECONDS);
                    return;
                }
            }
            startShutdown();
        }
    }

    @Override
    public void close() {
        // close() may be called from any thread, so it hands off to the FX thread, where doClose
        // shows its dialogs.
        Platform.runLater(this::doClose);
    }

    /**
     * Shutdown runs on a separate "Shutdown" thread so the FX thread stays free to show progress.
     * Platform.exit sits in finally, so the application exits even when shutdown throws.
     */
    public synchronized void startShutdown() {
        Task<Void> shutdownTask = new ProgressTask<Void>(application.getStage(), m_("Shutting down ...")) {

            @Override
            protected Void call() throws Exception {
                try {
                    JavaFxController.this.shutdown();
                } catch (Exception ex) {
                    JavaFxController.this.logger.error("Error shutting down", ex);
                } finally {
                    Platform.exit();
                }
                return null;
            }
        };
        Thread thread = new Thread(shutdownTask, "Shutdown");
        thread.start();
    }

    /**
     * Executors and the scheduler are shut down first so no new sync or control work starts while
     * resources are torn down. Listener removal, window storage and hub stop only apply once the
     * main panel controller exists.
     */
    protected synchronized void shutdown() throws Exception {
        PlatformScheduler.shutdown();
        syncExecutor.shutdown();
        controlExecutor.shutdown();
        Analytics analytics = RoastingIntelligenceApp.<Analytics>retrieveSingleton(Analytics.class);
        if (analytics != null) {
            analytics.flush();
        }
        if (mainPanelController != null) {
            componentManager.store(application.getStage(), "RoastingIntelligenceFrame");
            stopTimeline();
            stopStopRoastingTimer();
            syncService.removeMessageListener(this);
            appModel.removeCsarDataListener(this);
            measurementHub.stop();
            syncService.shutdown();
        }
        // A failure while closing the connection is only logged, so the shutdown hook below still
        // runs.
        try {
            connection.close();
        } catch (Exception ex) {
            logger.error("Error closing connection", ex);
        }
        if (shutdownHook != null) {
            shutdownHook.run();
        }
    }
}
