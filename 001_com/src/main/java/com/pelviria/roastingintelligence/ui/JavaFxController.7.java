/*
 * Drives a roast from the JavaFX side: replaying a reference roast into writable control channels,
 * suspending, aborting, stopping and finishing a roast, keeping the between-batch model in step,
 * and closing or logging out. The roast actions assert they run on the FX application thread and
 * use modal alerts that can cancel the action. Replay ticks are scheduled on the roasting
 * manager's executor and hand their control work to one "Control" thread; suspendRoasting cancels
 * them and resets the control sources. stopRoasting opens a between-batch model one second after
 * the roast end, and finishRoasting later merges or trims it against the finished roast. Shutdown
 * runs on its own thread and ends with Platform.exit even when a step fails.
 */
package com.pelviria.roastingintelligence.ui;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.task.RoastReplayer;
import com.pelviria.roastingintelligence.ui.JavaFxApplicationState.Phase;
import com.pelviria.roastingintelligence.ui.layout.FinishPanel;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.util.PlatfromScheduler;
import com.pelviria.roastingintelligence.ui.util.ProgressTask;
import com.pelviria.roastingintelligence.ui.util.VeilSupport;
import com.pelviria.roastingintelligence.util.RenamingThreadFactory;
import com.pelviria.util.model.Unit;
import java.io.File;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.BorderPane;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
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
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.CommentListener;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.util.DateUtil;
import org.pelviria.roastingintelligence.util.MathUtil;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.NanoTime;
import org.pelviria.roastingintelligence.util.RoastFilters;

/**
 * Acts as the application controller and as a listener for measurements, CSAR data, roasting,
 * analyzer and settings events, all routed to this one instance.
 */
public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener, RoastingAnalyzerListener, SettingsListener {

    private final Log log = LogFactory.getLog(JavaFxController.class);

    /**
     * Single named worker thread; it is stopped together with controlExecutor in shutdown.
     */
    private final ExecutorService syncExecutor = Executors.newSingleThreadExecutor(new RenamingThreadFactory("BlockingSync"));
    /**
     * Replayers pass their control callbacks here, so those callbacks run one after another on one
     * thread rather than on the scheduler thread that ticks the replayer.
     */
    private final ExecutorService controlExecutor = Executors.newSingleThreadExecutor(new RenamingThreadFactory("Control"));
    /**
     * Filled together with controlFutures in replayRoasting and cleared together in
     * suspendRoasting. A non-empty set is the signal there that control sources must be reset.
     * Copy-on-write means forEach walks a snapshot.
     */
    private final Set<RoastReplayer> replayers = new CopyOnWriteArraySet<>();
    /**
     * Futures of the fixed-rate replay ticks, kept only so suspendRoasting can cancel them.
     */
    private final Set<ScheduledFuture<?>> controlFutures = new CopyOnWriteArraySet<>();
    private final RoastingIntelligenceApp application;
    private final JavaFxApplicationState state = new JavaFxApplicationState();
    private final PreferencesStore preferences;
    private final AppModel appModel;
    private final RoastingManager roastingManager;
    private final CsarConnection connection;
    private final SyncService syncService;
    private final ComponentManager componentManager;
    private MeasurementHub measurementHub;
    /**
     * Volatile so a new reference is seen by threads other than the FX thread, such as the
     * replayers handed this model.
     */
    private volatile RoastingModel roastingModel;
    private MainPanelController mainPanelController;
    private Runnable shutdownHook;
    private FinishPanel finishPanel;
    private BorderPane mainPanel;

    /**
     * Checks that the selected profile exists among the loaded references and shows an error
     * otherwise. Builds the control-to-replay channel map before starting the roast. If
     * startRoasting returns false, nothing is scheduled. Each qualifying control channel then gets
     * its writable source initialised and one replayer ticking once per second.
     */
    private void replayRoasting() {
        assert Platform.isFxApplicationThread();
        Data data = appModel.getData();
        if (appModel.getSelectedProfileId() == null || !data.getReferences().containsKey(appModel.getSelectedProfileId())) {
            JavaFxUtil.showAlert(AlertType.ERROR, application.getStage(), Messages.m_("No profile"), Messages.m_("No profile loaded!"));
            return;
        }
        Roast replayRoast = (Roast)data.getReferences().get(appModel.getSelectedProfileId());
        Map<String, String> replayControlMeasurement = getReplayMeasurements(appModel.getActiveChannels(), replayRoast);
        if (!startRoasting()) {
            return;
        }
        for (Map.Entry<String, String> entry : replayControlMeasurement.entrySet()) {
            String controlMeasurement = entry.getKey();
            String replayMeasurement = entry.getValue();
            // String.matches must cover the whole name, so "gasControl" or "airflowcontrol" pass,
            // but a bare "control" is skipped because ".+" needs at least one character before it.
            // Inactive channels are skipped too.
            if (!controlMeasurement.matches(".+[cC]ontrol") || !appModel.isChannelActive(controlMeasurement)) {
                continue;
            }
            Unit sourceUnit = ((MeasurementSourceFactory)RoastingIntelligenceApp.retrieveSingleton(appModel.getChannel(controlMeasurement).
                    getSourceFactory())).getUnit(controlMeasurement);
            MeasurementReaderWriter writableSource = findWritableSource(controlMeasurement);
            if (writableSource != null) {
                // Passes 0 as the last argument. suspendRoasting calls the same method with the
                // reset-gas-threshold preference instead.
                initWritableSource(replayMeasurement, controlMeasurement, sourceUnit, writableSource, 0);
                state.setReplayStarted(true);
                state.setReplaying(true);
                // Start the replay
                long time = NanoTime.currentTimeMillis();
                // Aims the first tick 250 ms before the next full second. With time 12345678:
                // 12345000 + 1000 - 12345678 - 250 = 72 ms. The result is 750 minus the
                // millisecond part, so it ranges from -249 to 750. ScheduledExecutorService runs a
                // negative initial delay at once.
                int initialDelay = (int)((time / 1000 * 1000) + 1000 - time - 250);
                // Sync to full seconds
                RoastReplayer replayer = new RoastReplayer(replayMeasurement, controlMeasurement, sourceUnit, writableSource, roastingModel, replayRoast, c -> controlExecutor.execute(c));
                replayers.add(replayer);
                // The future is kept beside the replayer so the tick can be cancelled later. The
                // period is 1000 ms, so later ticks keep the same offset within the second.
                controlFutures.add(roastingManager.getExecutor().scheduleAtFixedRate(replayer, initialDelay, 1000, TimeUnit.MILLISECONDS));
            } else {
                JavaFxUtil.showAlert(AlertType.WARNING, application.getStage(), Messages.m_("Error starting replay for {0}", Messages.m_(controlMeasurement)), Messages.m_("No writable source found to control!"));
            }
        }
    }

    private void forceStart() {
        // Tells the manager to start the current model at once, using a truncated current date as
        // the start time.
        roastingManager.forceStart(roastingModel, DateUtil.newDateTruncated(3L));
    }

    /**
     * Stores the reference and comments panel layouts under keys that depend on the phase: roast
     * keys while ROASTING and post-roast keys when STOPPED. Other phases store nothing. When a
     * replay is active, it also stops the ticks and resets every control source in the replay map.
     */
    private void suspendRoasting() {
        TitledPane referencePanel = mainPanelController.getReferencePanel();
        TitledPane commentsPanel = mainPanelController.getCommentsPanel();
        if (state.getPhase() == Phase.ROASTING) {
            componentManager.store(referencePanel, "RoastReferenceTitledPane");
            componentManager.store(commentsPanel, "RoastCommentsTitledPane");
        }
        else if (state.getPhase() == Phase.STOPPED) {
            componentManager.store(referencePanel, "PostRoastReferenceTitledPane");
            componentManager.store(commentsPanel, "PostRoastCommentsTitledPane");
        }
        if (!replayers.isEmpty()) {
            // cancel(false) does not interrupt a tick that is already running, but it stops later
            // ticks.
            controlFutures.forEach(f -> f.cancel(false));
            controlFutures.clear();
            replayers.clear();
            // Looks the replay roast up again from the roasting model's data with the currently
            // selected profile id, to rebuild the same channel map used when the replay started.
            Roast replayRoast = (Roast)roastingModel.getData().getReferences().get(appModel.getSelectedProfileId());
            Map<String, String> replayControlMeasurement = getReplayMeasurements(appModel.getActiveChannels(), replayRoast);
            for (Map.Entry<String, String> entry : replayControlMeasurement.entrySet()) {
                String controlMeasurement = entry.getKey();
                String replayMeasurement = entry.getValue();
                Unit sourceUnit = ((MeasurementSourceFactory)RoastingIntelligenceApp.retrieveSingleton(appModel.getChannel(controlMeasurement).
                        getSourceFactory())).getUnit(controlMeasurement);
                initWritableSource(replayMeasurement, controlMeasurement, sourceUnit, findWritableSource(controlMeasurement), appModel.getPreferences().getResetGasThreshold());
            }
        }
        // Both flags are cleared on every call, even when no replay ran.
        state.setReplaying(false);
        state.setReplayStarted(false);
    }

    /**
     * Asks for confirmation with the OK button relabelled "Discard"; any other answer leaves the
     * roast running. It then resets a pending stop handler on the primary button, suspends and
     * aborts the roast, and adjusts the between-batch model.
     */
    private void abortRoasting() {
        assert Platform.isFxApplicationThread();
        // Aborting needs a model, so a missing one raises IllegalStateException before any dialog
        // appears.
        if (this.roastingModel == null) {
            throw new IllegalStateException("No roasting model set");
        }
        Alert alert = JavaFxUtil.createAlert(AlertType.WARNING, Messages.m_("Abort roasting"),
                Messages.m_("Do you want to abort this roast and discard all recorded data?"),
                "button--warning", ButtonType.OK, ButtonType.CANCEL);
        Button okButton = (Button)alert.getDialogPane().lookupButton(ButtonType.OK);
        okButton.setText(Messages.m_("Discard")); 
        Optional<ButtonType> result = JavaFxUtil.center(application.getStage(), alert).showAndWait();
        if (result.get() != ButtonType.OK) {
            return;
        }
        // The primary button's action may be a ConfirmStopHandler. If so, it is reset with the
        // button before the roast is suspended.
        if (mainPanelController.getPrimaryButton().getOnAction() instanceof ConfirmStopHandler) {
            ConfirmStopHandler stopHandler = (ConfirmStopHandler)mainPanelController.getPrimaryButton().getOnAction();
            stopHandler.reset(mainPanelController.getPrimaryButton());
        }
        // suspendRoasting reads the current phase to pick the layout keys and cancels replay
        // ticks, so it runs before the manager aborts the roast.
        suspendRoasting();
        roastingManager.abortRoasting(roastingModel);
        // Only two combinations act: no log but a model closes the model, and a log but no model
        // opens a new one. When both or neither are present, the between-batch model is left as it
        // is.
        if (appModel.getBetweenBatchLog() == null && appModel.getBetweenBatchModel() != null) {
            // Batch finished
            finishBetweenBatchModel();
        }
        else if (appModel.getBetweenBatchLog() != null && appModel.getBetweenBatchModel() == null) {
            // New batch started
            Date startDate = new Date(MathUtil.floorLong(NanoTime.currentTimeMillis() + 1000, 1000));
            initBetweenBatchModel(startDate);
            if (appModel.getPreferences().isBetweenBatchProtocolEnabled()) {
                // The timer starts at 0 only when the between-batch protocol preference is on;
                // otherwise it is hidden.
                mainPanelController.showBetweenBatchTimer(0);
            }
            else {
                mainPanelController.hideBetweenBatchTimer();
            }
        }
        switchToStartPanel();
        // Marks the state consistent again after the abort has reset the UI to the start panel.
        state.setRoastConsistent(true);
    }

    /**
     * Clears the stopped flag, creates a fresh between-batch model and registers it with the
     * measurement hub so it receives live measurements. Its comment events are mirrored on the
     * between-batch chart against the "beanTemperature" curve.
     */
    private void initBetweenBatchModel(Date startDate) {
        state.setBetweenBatchStopped(false);
        appModel.setBetweenBatchModel(new BetweenBatchModel(appModel, startDate));
        measurementHub.addModel(appModel.getBetweenBatchModel());
        appModel.getBetweenBatchModel().addCommentListener(new CommentListener() {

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
    }

    /**
     * Does nothing when no model exists. The model is detached from the hub before its data is
     * written into the between-batch log, so no further measurements reach it. The log is updated
     * only when one exists, and the model reference is then cleared.
     */
    private void finishBetweenBatchModel() {
        if (appModel.getBetweenBatchModel() != null) {
            measurementHub.removeModel(appModel.getBetweenBatchModel());
            if (appModel.getBetweenBatchLog() != null) {
                roastingManager.updateBetweenBatchLog(appModel.getBetweenBatchLog(), appModel.getBetweenBatchModel());
            }
            appModel.setBetweenBatchModel(null);
        }
    }

    /**
     * Requires a between-batch model, such as the one stopRoasting creates, and compares root
     * curves channel by channel. Channels with an empty between-batch curve are skipped. When the
     * roast's last key reaches the between-batch start, the roast tail from one second after the
     * effective end is copied in. Otherwise between-batch points at or before the effective end
     * are removed. Example: end at T, roast last key T+5000, between-batch first key T+1000, so
     * the merge branch runs.
     */
    private void syncBetweenBatchModel() {
        for (Channel channel : roastingModel.getChannels()) {
            CurveModel roastCurve = roastingModel.getCurveModel(channel).getRootModel();
            CurveModel betweenBatchCurve = appModel.getBetweenBatchModel().getCurveModel(channel).getRootModel();
            if (betweenBatchCurve.getValues().isEmpty()) {
                continue;
            }
            if (roastCurve.getValues().lastKey() >= betweenBatchCurve.getValues().firstKey()) {
                // Merge roast model values
                betweenBatchCurve.getValues().putAll(roastCurve.tailCurve(roastingModel.getEffectiveEndDate().getTime() + 1000));
            }
            else {
                // Trim between batch log
                for (Iterator<Long> it = betweenBatchCurve.getValues().keySet().iterator(); it.hasNext();) {
                    if (it.next() <= roastingModel.getEffectiveEndDate().getTime()) {
                        it.remove();
                    }
                }
            }
        }
    }

    /**
     * Suspends replay and stores layouts first, then stops the roast. The between-batch model
     * begins one second after the model's end date, read after the manager has stopped the roast.
     * Finally it shows the finish panel.
     */
    @Override
    public void stopRoasting() {
        assert Platform.isFxApplicationThread();
        suspendRoasting();
        roastingManager.stopRoasting(roastingModel);
        initBetweenBatchModel(new Date(roastingModel.getEndDate().getTime() + 1000));
        switchToFinishPanel();
    }

    /**
     * Stores post-roast layouts, then validates the weights from the finish panel. Each failed
     * check shows an error and returns before the model changes. Offsets and out-of-range comments
     * are then confirmed, and the roast is finalized, uploaded and deducted from its source lots.
     * Last, the between-batch curves are synced and the start panel is shown.
     */
    @Override
    public void finishRoasting() {
        assert Platform.isFxApplicationThread();
        TitledPane referencePanel = mainPanelController.getReferencePanel();
        componentManager.store(referencePanel, "PostRoastReferenceTitledPane");
        TitledPane commentsPanel = mainPanelController.getCommentsPanel();
        componentManager.store(commentsPanel, "PostRoastCommentsTitledPane");
        Double maxStartWeight = roastingModel.getMaxStartWeight();
        double start = finishPanel.getStartWeight().doubleValue();
        double end = finishPanel.getEndWeight().doubleValue();
        // Checks run in order: negative start, negative end, start above machine capacity, end
        // above start. The capacity check applies only when a maximum is known. Equal weights
        // pass; start 10 with end 12 is rejected.
        if (start < 0) {
            JavaFxUtil.showAlert(AlertType.ERROR, application.getStage(), Messages.m_("Error"), Messages.m_("Start weight is negative!"));
            return;
        }
        if (end < 0) {
            JavaFxUtil.showAlert(AlertType.ERROR, application.getStage(), Messages.m_("Error"), Messages.m_("End weight is negative!"));
            return;
        }
        if (maxStartWeight != null && start > maxStartWeight) {
            JavaFxUtil.showAlert(AlertType.ERROR, application.getStage(), Messages.m_("Error"), Messages.m_("Start weight is larger than the machine's capacity!"));
            return;
        }
        if (start < end) {
            JavaFxUtil.showAlert(AlertType.ERROR, application.getStage(), Messages.m_("Error"), Messages.m_("End weight is greater than start weight!"));
            return;
        }
        Roast roast = roastingModel.getRoast();
        // The end offset is the finish panel's end time minus the recorded duration. With a
        // duration of 600 and an end time of 590, it is -10. The start offset is the start time
        // unchanged.
        roastingModel.setEndOffset(finishPanel.getEndTime() - roastingModel.getDuration());
        roastingModel.setStartOffset(finishPanel.getStartTime());
        // Only when an offset is non-zero, curves whose last key lies past the duration trigger
        // one warning. The loop breaks after the first such curve, and any answer but Yes aborts
        // finishing.
        if (roastingModel.getStartOffset() != 0 || roastingModel.getEndOffset() != 0) {
            for (CurveModel curve : roastingModel.getCurves().values()) {
                if (!curve.getValues().isEmpty() && curve.getValues().lastKey() > roastingModel.getDuration()) {
                    Alert alert = JavaFxUtil.createAlert(AlertType.WARNING, Messages.m_("Warning"),
                            Messages.m_("Some curves range past the end time of the roast and will be cropped!\nDo you want to proceed and trim the curves?"),
                            "button--warning", ButtonType.YES, ButtonType.NO);
                    alert.getDialogPane().setMinWidth(600);
                    Optional<ButtonType> result = JavaFxUtil.center(application.getStage(), alert).showAndWait();
                    if (result.get() != ButtonType.YES) {
                        return;
                    }
                    break;
                }
            }
        }
        // A different count between cropped and all comments means some comments fall outside the
        // roast range. Declining leaves the model for the user to adjust the comment times.
        if (roastingModel.getCroppedComments().size() != roastingModel.getComments().size()) {
            Alert alert = JavaFxUtil.createAlert(AlertType.WARNING, Messages.m_("Warning"),
                    Messages.m_("One or more comments are out of the time range and will be removed if you don't adjust their times in the comments window!\nOr do you want to proceed and drop them?"),
                    "button--warning", ButtonType.YES, ButtonType.NO);
            alert.getDialogPane().setMinWidth(600);
            Optional<ButtonType> result = JavaFxUtil.center(application.getStage(), alert).showAndWait();
            if (result.get() != ButtonType.YES) {
                return;
            }
        }
        // The start weight is recorded in the preference weight unit. The two roast values are put
        // under "roastValue" and "roastValue2" only when the panel has a number for them.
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
        // The finalized roast returned by the manager replaces the local reference, and that one
        // is added to the recent roasts.
        roast = roastingManager.finalizeRoasting(appModel, roastingModel, finishPanel.getEndWeight().doubleValue(), finishPanel.getNotes());
        appModel.addRecentRoast(roast);
        mainPanelController.populateProductionPanel(appModel.getRecentRoasts());
        syncService.uploadRoasts();
        // Each source transaction's weight is converted to the source lot's unit with toUnit and
        // subtracted from that lot. Lots missing from the data are skipped.
        for (LotTransaction transaction : roastingModel.getRoast().getLot().getSources()) {
            Lot sourceLot = roastingModel.getData().getLots().get(transaction.getLot());
            if (sourceLot != null) {
                sourceLot.setWeight(sourceLot.getWeight().subtract(transaction.getWeight().toUnit(sourceLot.getWeight().getUnit())));
            }
        }
        if (appModel.getCurrentScheduleId() != null) {
            // Queued with runLater, so it runs after this handler finishes, after resetSchedule
            // and the list repopulation below. It selects the first Scheduled entry found in the
            // refreshed production list.
            Platform.runLater(() -> {
                // Select again
                mainPanelController.getProductionList().getItems().stream()
                        .filter(e -> e instanceof Scheduled)
                        .findFirst().ifPresent(s -> selectSchedule((Scheduled)s));
            });
        }
        resetSchedule();
        mainPanelController.populateProductionPanel(appModel.getScheduledRoasts().values(), state);
        // Unbinds the primary button's disable property, so it no longer follows whatever it was
        // bound to.
        mainPanelController.getPrimaryButton().disableProperty().unbind();
        // Runs before switching panels, while the roasting model still describes the finished
        // roast.
        syncBetweenBatchModel();
        switchToStartPanel();
    }

    /**
     * Locks the window manager and hides all showing windows; the set is copied first so hiding
     * does not change the collection being walked. It then asks up to two questions, and any
     * answer but Yes returns false. The finally block re-enables the menu and unlocks on every
     * path, including exceptions.
     */
    private boolean confirmClose() {
        WindowManager wm = WindowManager.get();
        wm.lock();
        new HashSet<>(wm.showingWindows()).forEach(w -> w.hide());
        if (mainPanel != null) VeilSupport.disableApplicationMenu(mainPanel.getScene());
        try {
            if (state.getRoastInProgress()) {
                Alert alert = JavaFxUtil.createAlert(AlertType.WARNING, Messages.m_("Window closing"),
                        Messages.m_("A roast is in progress! Do you really want to close the application?"),
                        "button--warning", ButtonType.YES, ButtonType.NO);
                Optional<ButtonType> result = JavaFxUtil.center(application.getStage(), alert).showAndWait();
                if (result.get() != ButtonType.YES) {
                    return false;
                }
            }
            File[] unsynchedFiles =
                    appModel.getRoastPersister().getFilesToUpload(RoastFilters.FILE_FILTER);
            // The unsynchronized-files question is skipped when a restart is required, and when
            // the persister returns null or an empty array.
            if (!appModel.isRestartRequired() && unsynchedFiles != null && unsynchedFiles.length > 0) {
                Alert alert = JavaFxUtil.createAlert(AlertType.WARNING, Messages.m_("Synchronization pending"),
                        Messages.p_("An unsynchronized file is still waiting for upload!", "{0} unsynchronized files are still waiting for upload!", unsynchedFiles.length) + "\n" + Messages.m_("Do you really want to close the application?") + "\n\n" +
                        Messages.m_("Note: all data is stored locally on your computer and will be uploaded the next time you log on and are connected to the internet."),
                        "button--warning", ButtonType.YES, ButtonType.NO);
                Optional<ButtonType> result = JavaFxUtil.center(application.getStage(), alert).showAndWait();
                if (result.get() != ButtonType.YES) {
                    return false;
                }
            }
            return true;
        }
        finally {
            if (mainPanel != null) VeilSupport.enableApplicationMenu(mainPanel.getScene());
            wm.unlock();
        }
    }

    /**
     * Needs both confirmClose and an explicit OK. It then clears sync time, credentials,
     * selections, data and two stored preference entries before starting shutdown, so the next
     * start begins without them.
     */
    public void logout() {
        if (!confirmClose()) {
            return;
        }
        Alert alert = JavaFxUtil.createAlert(AlertType.WARNING, Messages.m_("Logout"),
                Messages.m_("By logging out personal data like user credentials and selected machine will be cleared! Do you want to proceed?"),
                "button--warning", ButtonType.CANCEL, ButtonType.OK);
        alert.getDialogPane().setPrefWidth(600);
        ((Button)alert.getDialogPane().lookupButton(ButtonType.OK)).setText(Messages.m_("Logout"));
        Optional<ButtonType> result = JavaFxUtil.center(application.getStage(), alert).showAndWait();
        if (result.get() != ButtonType.OK) {
            return;
        }
        log.info("Clearing preferences");
        appModel.setSyncTime(0);
        appModel.setUserName(null);
        appModel.setPassword(null);
        appModel.setRememberPassword(false);
        appModel.setSelectedRoastingPerson(null);
        appModel.setSelectedMachine(null);
        appModel.setSelectedProfile(null);
        appModel.setData(new Data());
        preferences.setId("selectedProfileId", null);
        preferences.setArray("RoastingStartPanel.selectedLots", null);
        startShutdown();
    }

    private void doClose() {
        if (confirmClose()) {
            startShutdown();
        }
    }

    @Override
    public void close() {
        // Defers to the FX thread because confirmClose creates and shows alerts, which JavaFX
        // requires on that thread.
        Platform.runLater(() -> doClose());
    }

    /**
     * Runs shutdown in a ProgressTask on a new "Shutdown" thread, so the FX thread stays free to
     * show the progress. Errors are only logged, and Platform.exit runs in finally so the
     * application quits either way.
     */
    public synchronized void startShutdown() {
        Task<Void> shutdownTask = new ProgressTask<Void>(application.getStage(), Messages.m_("Shutting down ...")) {
            @Override
            protected Void call() throws Exception {
                try {
                    shutdown();
                }
                catch (Exception ex) {
                    log.error("Error shutting down", ex);
                }
                finally {
                    Platform.exit();
                }
                return null;
            }
        };
        Thread thread = new Thread(shutdownTask, "Shutdown");
        thread.start();
    }

    /**
     * Stops the scheduler and both executors first. The UI-related teardown, which stores the
     * frame layout, stops the timers, removes listeners and stops the hub and sync service, runs
     * only when mainPanelController is set. A failed connection close is logged so the shutdown
     * hook still runs last.
     */
    protected synchronized void shutdown() throws Exception {
        PlatfromScheduler.shutdown();
        syncExecutor.shutdown();
        controlExecutor.shutdown();
        if (mainPanelController != null) {
            componentManager.store(application.getStage(), "RoastingIntelligenceFrame");
            stopTimeline();
            stopStopRoastingTimer();
            syncService.removeMessageListener(this);
            appModel.removeCsarDataListener(this);
            measurementHub.stop();
            syncService.shutdown();
        }
        try {
            connection.close();
        }
        catch (Exception ex) {
            log.error("Error closing connection", ex);
        }
        if (shutdownHook != null) {
            shutdownHook.run();
        }
    }
}
