/*
 * Drives the JavaFX side of the roasting application. It handles logout and close requests and
 * runs the shutdown sequence on its own thread. It turns published messages into alert dialogs and
 * starts data and task synchronization in the background. It also keeps the reference roast's
 * curves, its comments and the event area annotations on the roast chart. Work started from
 * background threads reaches the UI through Platform.runLater, while the comment-editing methods
 * assert they already run on the FX thread. Event annotations are cached by event name in a map
 * that is emptied when comments change or a new chart is built.
 */
package com.pelviria.roastingintelligence.ui;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.ui.chart.BetweenBatchChartWrapper;
import com.pelviria.roastingintelligence.ui.chart.RoastChartWrapper;
import com.pelviria.roastingintelligence.ui.components.TitledValueLabel;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.util.AlarmsUtil;
import com.pelviria.roastingintelligence.ui.util.ChartUtils;
import com.pelviria.roastingintelligence.ui.util.PlatfromScheduler;
import com.pelviria.roastingintelligence.ui.util.ProgressMonitor;
import com.pelviria.roastingintelligence.ui.util.ProgressTask;
import com.pelviria.roastingintelligence.util.RenamingThreadFactory;
import com.pelviria.util.model.Unit;

import jakarta.ws.rs.NotAuthorizedException;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.text.Font;
import javafx.stage.Stage;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.MeasurementHub;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.SyncService;
import org.pelviria.roastingintelligence.VersionChecker;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.MessageListener.MessageType;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.ConnectionListener;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.TrackingListener;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.model.impl.ConverterCurveModel;
import org.pelviria.roastingintelligence.model.impl.MovingAverageCurveModel;
import org.pelviria.roastingintelligence.model.impl.RorCurveModel;
import org.pelviria.roastingintelligence.model.impl.ScalingCurveModel;
import org.pelviria.roastingintelligence.model.impl.StandardCurveModel;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.ui.chart.AreaAnnotation;
import org.pelviria.roastingintelligence.ui.chart.CurveChart;
import org.pelviria.roastingintelligence.util.Messages;
import org.jfree.chart.fx.ChartViewer;

/**
 * JavaFX controller of the roasting application.
 */
public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener,
                                         RoastingListener, RoastingAnalyzerListener, SettingsListener, AutoStartListener,
                                         TrackingListener, ConnectionListener {

    private final Log log = LogFactory.getLog(JavaFxController.class);

    // Used for sync tasks - only one may run at a time
    private final ExecutorService syncExecutor =
            Executors.newSingleThreadExecutor(new RenamingThreadFactory("BlockingSync"));

    // Used for control tasks - only one may run at a time
    private final ExecutorService controlExecutor =
            Executors.newSingleThreadExecutor(new RenamingThreadFactory("Control"));

    // Collaborators
    private final RoastingIntelligenceApp application;
    private final PreferencesStore preferences;
    private final AppModel appModel;
    private final RoastingManager roastingManager;
    private final CsarConnection connection;
    private final SyncService syncService;
    private final ComponentManager componentManager;
    /**
     * Owned by this controller and handed to the alarm border handler of every chart wrapper that
     * createChartWrapper builds.
     */
    private final AlarmController alarmController = new AlarmController();

    // Data...
    private MeasurementHub measurementHub;

    // View...
    private MainPanelController mainPanelController;
    /**
     * Every method here except updateRoastChart dereferences this wrapper without a null check, so
     * it must be set before comments, references or annotations are changed.
     */
    private RoastChartWrapper roastChartWrapper;

    // Event annotations
    private final Map<String, AreaAnnotation> eventAnnotations = new HashMap<>();

    /**
     * Runs as the very last step of shutdown, after the connection is closed; if it is null,
     * nothing extra runs.
     */
    private Runnable shutdownHook;

    /**
     * Cleared on logout together with the model's selected profile, so anything bound to it sees
     * no profile.
     */
    private final ObjectProperty<Profile> selectedProfileProperty = new SimpleObjectProperty<>();

    /**
     * Operation to reload only the tasks.
     */
    private class TaskUpdateMonitor extends ProgressMonitor<Collection<WorkerTask>> {
        /**
         * Hands the stage and the pending task-sync future to ProgressMonitor; failed below
         * reports the future's error.
         */
        TaskUpdateMonitor(Stage stage, CompletableFuture<Collection<WorkerTask>> future) {
            super(stage, future);
        }

        @Override
        public void failed() {
            // The error is logged with its stack trace and shown on the application stage,
            // whichever stage was passed to the constructor.
            log.error("Error updating tasks", getException());
            JavaFxUtil.showAlert(AlertType.ERROR, application.getStage(), m_("Error"), m_("Error updating task:") + " " + getException().getMessage());
        }
    }

    /**
     * Asks confirmClose first, then shows a second, warning dialog whose OK button is relabelled
     * "Logout". Only after OK are the user's credentials, selections, sync time and data cleared,
     * and then the whole application shuts down.
     */
    public void logout() {
        if (!confirmClose()) {
            return;
        }

        Alert alert = JavaFxUtil.createAlert(AlertType.WARNING, Messages.m_("Logout"),
                Messages.m_("By logging out personal data like user credentials and selected machine will be cleared! Do you want to proceed?"),
                    "button--warning", ButtonType.CANCEL, ButtonType.OK);

        alert.getDialogPane().setPrefWidth(600);
        ((Button) alert.getDialogPane().lookupButton(ButtonType.OK)).setText(Messages.m_("Logout"));
        Optional<ButtonType> result = JavaFxUtil.center(application.getStage(), alert).showAndWait();

        // Cancel, or any button other than OK, returns here before anything has been cleared.
        if (result.get() != ButtonType.OK) {
            return;
        }

        log.info("Clearing preferences");

        // The sync time is reset to zero along with the credentials and selections, so no state of
        // the previous user stays in the model.
        appModel.setSyncTime(0);
        appModel.setUserName(null);
        appModel.setPassword(null);
        appModel.setRememberPassword(false);
        appModel.setSelectedRoastingPerson(null);
        appModel.setSelectedMachine(null);
        appModel.setSelectedProfile(null);
        selectedProfileProperty.set(null);
        appModel.setData(new Data());
        // These two entries live in the preferences store rather than the app model, so they are
        // cleared there separately.
        preferences.setId("selectedProfileId", null);
        preferences.setArray("RoastingStartPanel.selectedLots", null);

        // Logout ends the application right away, without asking confirmClose a second time.
        startShutdown();
    }

    private void doClose() {
        if (confirmClose()) {
            startShutdown();
        }
    }

    @Override
    public void close() {
        // Deferred to the FX thread because doClose may show a confirmation dialog, which lets
        // close be called from any thread.
        Platform.runLater(() -> doClose());
    }

    /**
     * Wraps shutdown in a ProgressTask that shows a "Shutting down" message and runs it on a new
     * thread named "Shutdown". This keeps the blocking teardown off the FX thread.
     */
    public synchronized void startShutdown() {
        Task<Void> shutdownTask = new ProgressTask<Void>(application.getStage(), m_("Shutting down ...")) {
            @Override
            protected Void call() throws Exception {
                try {
                    shutdown();
                } catch (Exception ex) {
                    log.error("Error shutting down", ex);
                    return null;
                } finally {
                    // Sits in finally so that Platform.exit runs whether shutdown succeeds or
                    // throws; a failure is only logged.
                    Platform.exit();
                }

                return null;
            }
        };

        Thread thread = new Thread(shutdownTask, "Shutdown");
        thread.start();
    }

    /**
     * The steps run in this order: stop the scheduler; stop both executors, which take no new
     * tasks; then do the UI-dependent cleanup; then close the connection; then run the hook.
     */
    protected synchronized void shutdown() throws Exception {
        PlatfromScheduler.shutdown();

        syncExecutor.shutdown();
        controlExecutor.shutdown();

        // A null main panel means the UI was never built, so there is no window state to store and
        // no timers or listeners to remove.
        if (mainPanelController != null) {
            componentManager.store(application.getStage(), "RoastingIntelligenceFrame");

            stopTimeline();
            stopStopRoastingTimer();
            syncService.removeMessageListener(this);
            appModel.removeCsarDataListener(this);
            // Measurement is stopped before syncService.shutdown, which waits for the sync
            // service's background tasks to finish.
            measurementHub.stop();

            // Wait for sync service to finish its background tasks
            syncService.shutdown();
        }

        try {
            // A failure to close the connection is logged rather than thrown, so the shutdown hook
            // still runs.
            connection.close();
        } catch (Exception ex) {
            log.error("Error closing connection", ex);
        }

        if (shutdownHook != null) {
            shutdownHook.run();
        }
    }

    // MessageListener.
    @Override
    public void publishMessage(MessageType type, String message) {
        // May be called from any thread; the dialog is shown later on the FX thread. FATAL maps to
        // an error alert followed by close. CRITICAL and ERROR show error alerts, WARN shows a
        // warning and SUCCESS shows a confirmation; any other type shows an information alert.
        Platform.runLater(() -> {
            switch (type) {
                case FATAL: {
                    JavaFxUtil.showAlert(AlertType.ERROR, application.getStage(), m_("Fatal error"), message);
                    // close goes through doClose, which asks confirmClose, so even after a fatal
                    // error the user can still decline to quit.
                    close();
                    break;
                }

                case CRITICAL: {
                    JavaFxUtil.showAlert(AlertType.ERROR, application.getStage(), m_("Critical Error"), message);
                    break;
                }

                case ERROR:
                    JavaFxUtil.showAlert(AlertType.ERROR, application.getStage(), m_("Error"), message);
                    break;

                case WARN:
                    JavaFxUtil.showAlert(AlertType.WARNING, application.getStage(), m_("Warning"), message);
                    break;

                case SUCCESS:
                    JavaFxUtil.showAlert(AlertType.CONFIRMATION, application.getStage(), m_("Success"), message);
                    break;

                default:
                    JavaFxUtil.showAlert(AlertType.INFORMATION, application.getStage(), m_("Information"), message);
                    break;
            }
        });
    }

    /**
     * Builds a site path from the roast's lot id and opens it in the browser; for lot id 42 the
     * path is "/r/roast/42", resolved against the model's URI.
     */
    public void openOnline(Roast roast) {
        String uri = appModel.getUri().resolve(String.format("/r/roast/%s", roast.getLot().getId())).toString();
        RoastingIntelligenceApp.showDocument(uri);
    }

    public void addRoastingComment(RoastingComment comment) {
        // The assert only checks the thread when assertions are enabled with -ea.
        assert Platform.isFxApplicationThread();
        roastChartWrapper.getChart().addComment(comment, "beanTemperature");
    }

    /**
     * Besides updating the comment, this drops every cached event annotation from the chart.
     */
    public void updateRoastingComment(RoastingComment comment) {
        assert Platform.isFxApplicationThread();
        roastChartWrapper.getChart().updateComment(comment);
        // Clear all event annotations
        for (AreaAnnotation annotation : eventAnnotations.values()) {
            roastChartWrapper.getChart().removeAreaAnnotatation(annotation);
        }
        // With the map empty, the next updateAnnotation for each event cannot take its early
        // return and draws the annotation again.
        eventAnnotations.clear();
    }

    public void removeRoastingComment(RoastingComment comment) {
        assert Platform.isFxApplicationThread();
        roastChartWrapper.getChart().removeComment(comment, "beanTemperature");
        // Clear all event annotations
        for (AreaAnnotation annotation : eventAnnotations.values()) {
            roastChartWrapper.getChart().removeAreaAnnotatation(annotation);
        }
        eventAnnotations.clear();
    }

    @Override
    public void setShutdownHook(Runnable shutdownHook) {
        this.shutdownHook = shutdownHook;
    }

    /**
     * Needs a selected machine; without one it shows an error, opens the machine preferences and
     * stops. Otherwise it uploads roasts, then syncs data, then queues a version check. The whole
     * task goes to the single-thread syncExecutor, so sync runs never overlap.
     */
    private void syncData() {
        if (appModel.getSelectedMachine() == null) {
            JavaFxUtil.showAlert(AlertType.ERROR, application.getStage(), m_("Error"), m_("Please select a machine first!"));
            showMachinePreferences();
            return;
        }

        ProgressTask<Void> syncTask = new ProgressTask<Void>(application.getStage(), mainPanelController.getSyncAnimation()) {
            @Override
            protected Void call() throws Exception {
                syncService.uploadRoastsBlocking();
                // Thread.interrupted also clears the flag. Checking between the blocking steps
                // lets a cancelled task stop before it starts the next step.
                if (Thread.interrupted()) {
                    return null;
                }

                syncService.syncDataBlocking();
                if (Thread.interrupted()) {
                    return null;
                }

                // The version check is handed to the sync service's own executor rather than run
                // on this thread.
                syncService.execute(new VersionChecker(JavaFxController.this, appModel.getVersion()));

                return null;
            }

            @Override
            protected void succeeded() {
                log.info("Sync done");
            }

            @Override
            protected void cancelled() {
                log.info("Syncing data cancelled");
            }

            @Override
            protected void failed() {
                // Only the message is logged when info is enabled; the full stack trace is logged
                // only when info is off but debug is on.
                if (log.isInfoEnabled()) {
                    log.info("Error syncing data: " + getException().getMessage());
                } else if (log.isDebugEnabled()) {
                    log.debug("Error syncing data", getException());
                }
                // indexOfThrowable looks through the whole cause chain for exactly this class, so
                // an authorization failure wrapped at any depth yields the forgotten-password
                // message.
                if (ExceptionUtils.indexOfThrowable(getException(), NotAuthorizedException.class) >= 0) {
                    publishMessage(MessageType.ERROR, Messages.PASSWORD_FORGOTTEN_MESSAGE);
                } else {
                    publishMessage(MessageType.ERROR, m_("Error syncing data!"));
                }
            }
        };

        syncExecutor.execute(syncTask);
    }

    /**
     * FX action handler; the event itself is ignored.
     */
    public void syncData(ActionEvent e) {
        syncData();
    }

    /**
     * With a selected machine, starts an async task sync for that machine, passing the tasks
     * currently listed in the panel. On success the tasks are stored in the model and listeners
     * are notified; on failure the error is only logged. The future from syncTasksAsync is
     * returned, not the whenComplete stage, so a waiter is not ordered after setTasks.
     */
    private CompletableFuture<Collection<WorkerTask>> syncTasks() {
        CompletableFuture<Collection<WorkerTask>> future = null;

        Machine selectedMachine = appModel.getSelectedMachine();
        if (selectedMachine != null) {
            future = syncService.syncTasksAsync(selectedMachine.getId(), mainPanelController.getTasksList()
                     .toArray(new WorkerTask[0]));
            future.whenComplete((r, t) -> {
                if (t != null) {
                    log.error("Error loading tasks", t);
                } else {
                    appModel.setTasks(r);
                    appModel.fireCsarTasksReceived();
                }
            });
        } else {
            // Without a machine the result is an already completed, immutable empty set.
            future = CompletableFuture.completedFuture(Set.of());
        }

        return future;
    }

    private void syncTasksBlocking() {
        // The monitor runs on the roasting manager's executor and reports a failed future in an
        // error dialog.
        roastingManager.getExecutor().submit(new TaskUpdateMonitor(application.getStage(), syncTasks()));
    }

    /**
     * The data sync is queued on syncExecutor while the task sync starts at once, so the two may
     * run at the same time; the task future is discarded.
     */
    private void syncAll() {
        syncData();
        syncTasks();
    }

    private void syncAll(ActionEvent e) {
        syncAll();
    }

    /**
     * The roast must already be synced, or IllegalArgumentException is thrown. The update is
     * pushed to the connection first, then the checks are reloaded and the production list is
     * refreshed on the FX thread. Last, the roast is persisted locally; an IOException from that
     * step is rethrown unchecked.
     */
    public void updateFinalValues(Roast roast) {
        if (!roast.isSynced()) {
            throw new IllegalArgumentException("Roast not synced");
        }

        connection.update(roast);

        // Reload checks
        syncService.loadChecks(roast);

        Platform.runLater(() -> {
            mainPanelController.getProductionList().refresh();
        });

        try {
            appModel.persistRoast(roast);
        } catch (IOException ex) {
            throw new RuntimeException("Error persisting roast", ex);
        }
    }

    public void updateFinalValues(Double endWeight, Double roastValue1, Double roastValue2) {
    }

    /**
     * Resets the reference view, then fills it from the roast's summary. With a non-null roast it
     * also adds the roast's curves and enabled comments to the chart in gray. The comments panel
     * is shown only when a roast is given.
     */
    public void setRoastingReference(RoastingModel roastingModel, Roast roast) {
        // Update reference panel
        mainPanelController.getCommentsPanel().setVisible(roast != null);
        mainPanelController.getReferencePanel().setVisible(false);
        mainPanelController.getReferenceContentPanel().getChildren().clear();

        if (roast != null) {
            List<TitledValueLabel> titledValueLabels = new ArrayList<>();
            for (String line : roast.toSummary()) {
                int separatorIndex = line.indexOf(':');

                // An index of -1 (no colon) and an index of 0 (empty title) both count as a
                // missing separator here.
                if (separatorIndex <= 0) {
                    log.warn(String.format("Invalid reference string: missing ':' separator [%s].", line));
                } else if (separatorIndex == line.length() - 1) {
                    log.warn(String.format("Invalid reference string: missing value [%s].", line));
                } else {
                    String title = line.substring(0, separatorIndex).trim();
                    // For example, the line "Charge: 200 g" gives the title "Charge" and the value
                    // "200 g"; "Charge:" is rejected by the branch above.
                    String value = line.substring(1 + separatorIndex).trim();
                    titledValueLabels.add(new TitledValueLabel(title, value));
                }
            }

            // The panel is made visible right away, but the labels are added later on the FX
            // thread.
            if (!titledValueLabels.isEmpty()) {
                mainPanelController.getReferencePanel().setVisible(true);
                Platform.runLater(() -> {
                    titledValueLabels.forEach((ip) -> mainPanelController.getReferenceContentPanel()
                             .getChildren().add(ip));
                });
            }
        }

        // Without a reference there are no curves or comments to add
        if (roast == null) {
            return;
        }

        // Add curves from perfect roast to chart
        CurveChart chart = roastChartWrapper.getChart();
        Map<String, Curve> activeCurves = roast.getCurves(roastingModel.getChannels());

        for (Map.Entry<String, Curve> entry : activeCurves.entrySet()) {
            // These names must match those in removeReference, which also removes the same name
            // with a "RoR" suffix.
            String modelName = "Perfect " + m_(entry.getKey());

            CurveModel model = new StandardCurveModel(modelName, roast.getStartDate(), entry.getValue().getUnit());
            model.getValues().putAll(entry.getValue());

            // When the preferences name a preferred unit, the curve is wrapped so that it is
            // displayed in that unit.
            Unit preferredUnit = roastingModel.getPreferences().getPreferredUnit(model.getUnit());

            if (preferredUnit != null) {
                model = new ConverterCurveModel(model, preferredUnit);
            }

            Channel channel = roastingModel.getChannel(entry.getKey());

            if (chart != null) {
                // Only active channels that are visible on the chart get a reference curve. The
                // rise-rate curve is built from that curve in layers: a rise-rate model with the
                // preferred smoothing, then scaling by the rise-rate preference, then a moving
                // average over 4.
                if (channel != null && channel.isActive()) {
                    if (channel.isVisible(Channel.Visibility.CHART)) {
                        chart.putPrimaryCurveModel(model, Color.GRAY);

                        if (channel.isRorEnabled()) {
                            CurveModel rorModel = new RorCurveModel(model,
                                    roastingModel.getPreferences().getRorSmoothing());
                            rorModel = new ScalingCurveModel(rorModel, roastingModel.getPreferences().getRor());
                            rorModel = new MovingAverageCurveModel(rorModel, 4);
                            chart.putSecondaryCurveModel(rorModel, Color.LIGHT_GRAY);
                        }
                    }
                }
            }
        }

        if (chart != null) {
            // Add comments
            for (RoastingComment comment : roast.getComments()) {
                // Only comments the model enables for the chart are drawn, each attached to the
                // reference bean temperature curve.
                if (appModel.isCommentEnabledInChart(comment)) {
                    chart.addComment(comment, Color.GRAY, Defaults.COLOR_COMMENTS, "Perfect " + m_("beanTemperature"));
                }
            }
        }
    }

    /**
     * Builds a new chart and wrapper and returns it without storing it in the field. The AWT font
     * takes the FX default font's name, with its size floored, so 13.33 becomes 13. The annotation
     * cache is emptied because the new chart carries none of the old annotations.
     */
    public RoastChartWrapper createChartWrapper() {
        // Initialize chart
        Font fxFont = Font.getDefault();
        java.awt.Font awtFont = new java.awt.Font(fxFont.getName(), java.awt.Font.PLAIN, (int) Math.floor(fxFont.getSize()));
        CurveChart roastingChart = new CurveChart(2, awtFont);
        roastingChart.setTimeAxisLabel(null);
        eventAnnotations.clear();

        RoastChartWrapper roastChartWrapper = new RoastChartWrapper();
        roastChartWrapper.init(roastingChart, isFlickPredictionPossible());
        // The wrapper's reset action reapplies the preference ranges and restores the zoom of the
        // between-batch chart.
        roastChartWrapper.setOnResetAction(e -> resetChartAxes());

        AlarmsUtil.addAlarmsBorderHandler(roastChartWrapper.getChartViewer(), alarmController);

        return roastChartWrapper;
    }

    /**
     * Does nothing if no chart exists yet. The time axis starts at -60 seconds when auto-detection
     * is enabled and at 0 otherwise, and ends at the preferred time. Both value axes use the
     * preferred unit for Celsius, with ranges taken from the preferences.
     */
    public void updateRoastChart() {
        CurveChart roastingChart = roastChartWrapper != null ? roastChartWrapper.getChart() : null;

        if (roastingChart != null) {
            Unit tempUnit = appModel.getPreferences().getPreferredUnit(Unit.CELSIUS);

            long minTimeSecs = appModel.getPreferences().isAutoDetectionEnabled() ? -60 : 0;
            roastingChart.setTimeRange(minTimeSecs, appModel.getPreferences().getTime());
            roastingChart.setValueAxisLabel(tempUnit, m_(tempUnit));
            roastingChart.setValueAutoRange(true);

            roastingChart.setValueRange(tempUnit, appModel.getPreferences().getMinTemp(),
                    appModel.getPreferences().getMaxTemp());

            roastingChart.setSecondaryValueRange(tempUnit, appModel.getPreferences().getMinRiseRate(),
                    appModel.getPreferences().getMaxRiseRate());
        }
    }

    public void resetChartAxes() {
        updateRoastChart();

        // The between-batch wrapper or its viewer may be missing, in which case only the roast
        // chart is reset.
        BetweenBatchChartWrapper wrapper = mainPanelController.getBetweenBatchPanel().getChartWrapper();

        if (wrapper != null) {
            ChartViewer viewer = wrapper.getChartViewer();

            if (viewer != null) {
                ChartUtils.restoreZoom(viewer);
            }
        }
    }

    /**
     * Undoes setRoastingReference by the same curve names, plus their "RoR" variants and the
     * reference comments. Here every curve of the roast is removed, not only those of the active
     * channels. Finally the chart's marker offset is reset.
     */
    public void removeReference(Roast roast) {
        CurveChart chart = roastChartWrapper.getChart();

        for (Map.Entry<String, Curve> entry : roast.getCurves().entrySet()) {
            String modelName =  "Perfect " + m_(entry.getKey());
            chart.removeCurveModel(modelName);
            chart.removeCurveModel(modelName + "RoR");
        }

        for (RoastingComment comment : roast.getComments()) {
            chart.removeComment(comment, "Perfect " + m_("beanTemperature"));
        }

        chart.resetMarkerOffset();
    }

    /**
     * Keeps at most one annotation per event name. If the cached annotation already spans the same
     * start and end it is kept, even when the text, color or reference time differ. Otherwise the
     * old one is removed and a new one is drawn and cached. For example, an event cached at 0..240
     * is left alone for 0..240 and replaced for 0..250.
     */
    private void updateAnnotation(String event, Long start, Long end, Long referenceTime, String text, Color color) {
        AreaAnnotation annotation = eventAnnotations.get(event);

        if (annotation != null) {
            // start and end are unboxed here, so they must be non-null whenever an annotation for
            // the event is already cached.
            if (annotation.getX1() == start.doubleValue() && annotation.getX2() == end.doubleValue()) {
                return;
            }

            eventAnnotations.remove(event);
            roastChartWrapper.getChart().removeAreaAnnotatation(annotation);
        }

        try {
            annotation = roastChartWrapper.getChart().annotateArea(start, end, referenceTime, text, color);
        } catch (Exception ex) {
            // A failure to draw the annotation is rethrown unchecked; the old annotation has
            // already been removed from the chart and the map.
            throw new RuntimeException("Error adding annotation", ex);
        }

        eventAnnotations.put(event, annotation);
    }
}
