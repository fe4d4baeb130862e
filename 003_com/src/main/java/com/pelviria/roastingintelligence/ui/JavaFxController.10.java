package com.pelviria.roastingintelligence.ui;
import com.pelviria.roastingintelligence.model.notification.Notification;
import com.pelviria.roastingintelligence.model.notification.NotificationType;
import com.pelviria.roastingintelligence.service.NotificationBusService;
import com.pelviria.roastingintelligence.ui.chart.RoastChartWrapper;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.layout.ProductionSidebar;
import com.pelviria.roastingintelligence.ui.util.ActionBuilder;
import com.pelviria.roastingintelligence.ui.util.AlarmsUtil;
import com.pelviria.roastingintelligence.ui.util.ProgressMonitor;
import com.pelviria.roastingintelligence.ui.util.ProgressTask;
import com.pelviria.roastingintelligence.ui.util.WindowUtil;
import com.pelviria.roastingintelligence.util.RenamingThreadFactory;
import com.pelviria.util.model.Unit;

import java.awt.Color;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.text.Font;
import javafx.stage.Stage;
import javafx.util.Duration;
import org.controlsfx.control.action.Action;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.BetweenBatchManager;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.SyncService;
import org.pelviria.roastingintelligence.VersionChecker;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.RoastingComment;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener, RoastingAnalyzerListener, SettingsListener, AutoStartListener {

	private final Logger logger = LoggerFactory.getLogger(JavaFxController.class);
	private final ExecutorService syncExecutor = Executors
			.newSingleThreadExecutor(new RenamingThreadFactory("BlockingSync"));

	private final RoastingIntelligenceApp application;
	private final AppModel appModel;
	private final RoastingManager roastingManager;
	private BetweenBatchManager betweenBatchManager;
	private final CsarConnection connection;
	private final SyncService syncService;
	private final AlarmController alarmController = new AlarmController();
	private volatile RoastingModel roastingModel;

	private MainPanelController mainPanelController;
	private RoastChartWrapper roastChartWrapper;
	private final Map<String, AreaAnnotation> eventAnnotations = new HashMap<>();

	private Runnable shutdownHook;

	private class TaskUpdateMonitor extends ProgressMonitor<Collection<WorkerTask>> {

		TaskUpdateMonitor(Stage stage, CompletableFuture<Collection<WorkerTask>> future) {
			super(stage, future);
		}

		@Override
		public void failed() {
			logger.error("Error updating tasks", getException());
			WindowUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error"),
					Messages.m_("Error updating task:") + " " + getException().getMessage());
		}
	}

	@Override
	public void publishMessage(MessageListener.MessageType type, String message) {
		// Alerts must be shown on the FX thread, so callers may publish from any thread.
		Platform.runLater(() -> {
			switch (type) {
			case FATAL:
				WindowUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Fatal error"),
						message);
				// A fatal message closes the controller after its alert has been shown.
				close();
				break;
			case CRITICAL:
				WindowUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Critical Error"),
						message);
				break;
			case ERROR:
				WindowUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error"), message);
				break;
			case WARN:
				WindowUtil.showAlert(Alert.AlertType.WARNING, application.getStage(), Messages.m_("Warning"),
						message);
				break;
			case SUCCESS:
				WindowUtil.showAlert(Alert.AlertType.CONFIRMATION, application.getStage(), Messages.m_("Success"),
						message);
				break;
			default:
				WindowUtil.showAlert(Alert.AlertType.INFORMATION, application.getStage(), Messages.m_("Information"),
						message);
				break;
			}
		});
	}

	public void openRoastOnline(Roast roast) {
		// The path starts with a slash, so it replaces any path on the base URI; only the scheme
		// and host are kept.
		String uri = appModel.getUri().resolve(String.format("/r/roast/%s", roast.getLot().getId())).toString();
		RoastingIntelligenceApp.showDocument(uri);
	}

	public void addRoastingComment(RoastingComment comment) {
		// Chart changes are only allowed on the FX thread; this is checked only when assertions
		// are enabled.
		assert Platform.isFxApplicationThread();
		roastChartWrapper.getChart().addComment(comment, "beanTemperature");
	}

	public void updateRoastingComment(RoastingComment comment) {
		assert Platform.isFxApplicationThread();
		roastChartWrapper.getChart().updateComment(comment);
		// clear the phase annotations; updateModulationStages() draws them again
		for (AreaAnnotation annotation : eventAnnotations.values()) {
			roastChartWrapper.getChart().removeAreaAnnotation(annotation);
		}
		eventAnnotations.clear();
	}

	public void removeRoastingComment(RoastingComment comment) {
		assert Platform.isFxApplicationThread();
		roastChartWrapper.getChart().removeComment(comment, "beanTemperature");
		// clear the phase annotations; updateModulationStages() draws them again
		for (AreaAnnotation annotation : eventAnnotations.values()) {
			roastChartWrapper.getChart().removeAreaAnnotation(annotation);
		}
		eventAnnotations.clear();
	}

	@Override
	public void setShutdownHook(Runnable shutdownHook) {
		this.shutdownHook = shutdownHook;
	}

	private void syncData() {
		if (appModel.getSelectedMachine() == null) {
			WindowUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error"),
					Messages.m_("Please select a machine first!"));
			showMachinePreferences();
			return;
		}
		
		// Sync needs a selected machine; without one the user is sent to the machine preferences
		// and nothing is queued.
		ProgressTask<Void> syncTask = new ProgressTask<>(application.getStage(), mainPanelController.getSyncAnimation()) {

			private String errorTitle;
			@Override
			protected Void call() throws Exception {
				errorTitle = Messages.m_("Upload sync failed");
				syncService.uploadRoastsBlocking();
				// An interrupt between steps ends the task quietly, and the later steps are
				// skipped.
				if (Thread.interrupted()) {
					return null;
				}
				errorTitle = Messages.m_("Download sync failed");
				syncService.syncDataBlocking();
				if (Thread.interrupted()) {
					return null;
				}
				// The version check runs only after both upload and download sync have completed.
				syncService.execute(new VersionChecker(JavaFxController.this, appModel.getVersion()));
				return null;
			}

			@Override
			protected void succeeded() {
				publishSynchronizationSuccessful(Messages.m_("Download sync successful"));
				logger.info("Sync done");
			}

			@Override
			protected void cancelled() {
				logger.info("Syncing data cancelled");
			}

			@Override
			protected void failed() {
				if (logger.isInfoEnabled()) {
					logger.info("Error syncing data: {}", getException().getMessage());
				} else if (logger.isDebugEnabled()) {
					logger.debug("Error syncing data", getException());
				}
				publishSynchronizationFailed(errorTitle, getException());
			}
		};
		// The executor has a single thread, so sync requests queue up and never run at the same
		// time.
		syncExecutor.execute(syncTask);
	}

	public void syncData(ActionEvent e) {
		syncData();
	}

	/**
	 * Sends the tasks currently in the list along with the machine id. With no machine, the result
	 * is an already completed empty set, and the model is not touched.
	 */
	private CompletableFuture<Collection<WorkerTask>> syncTasks() {
		
		Machine selectedMachine = appModel.getSelectedMachine();
		CompletableFuture<Collection<WorkerTask>> future = null;
		if (selectedMachine != null) {
			future = syncService.syncTasksAsync(selectedMachine.getId(),
					mainPanelController.getTasksList().toArray(new WorkerTask[0]));
			future.whenComplete((r, t) -> {
				if (t != null) {
					logger.error("Error loading tasks", t);
				} else {
					// Only a successful load replaces the model's tasks and notifies listeners; on
					// failure the existing tasks stay.
					appModel.setTasks(r);
					appModel.fireCsarTasksReceived();
				}
			});
		} else {
			future = CompletableFuture.completedFuture(Set.of());
		}
		return future;
	}

	private void syncTasksBlocking() {
		// The monitor shows an error alert if the task future fails.
		roastingManager.getExecutor().submit(new TaskUpdateMonitor(application.getStage(), syncTasks()));
	}

	/**
	 * With no machine selected, no request is made and an empty set is returned.
	 */
	private CompletableFuture<Collection<Lot>> syncBlends() {
		Machine selectedMachine = appModel.getSelectedMachine();
		CompletableFuture<Collection<Lot>> future = null;
		if (selectedMachine != null) {
			future = syncService.loadBlendsAsync(selectedMachine.getGroup().getCode(), appModel.getUserName());
			future.whenComplete((c, t) -> {
				if (t != null) {
					logger.error("Error loading blends", t);
					publishSynchronizationFailed(Messages.m_("Blends download sync failed"), t);
				} else {
					String title = Messages.m_("Blends list updated");
					NotificationBusService ns = RoastingIntelligenceApp.retrieveSingleton(NotificationBusService.class);
					ProductionSidebar productionPanel = mainPanelController.getProductionPanel();
					// Downloaded blends give a success notice with a "Show blends" action and
					// hide-after set to zero. An empty result warns only if the blend view still
					// shows items, so an empty list that stays empty stays silent.
					if (!c.isEmpty()) {
						String message = (c.size() == 1) ? Messages.m_("1 blend was downloaded from our servers")
								: Messages.m_("{0,number,#0} blends were downloaded from our servers", c.size());
						Action showBlendsAction = new ActionBuilder(Messages.m_("Show blends"), e -> {
							productionPanel.getToggleButtonBlends().fire();
						}).build();
						ns.publish(Notification.builder(NotificationType.SUCCESS).withTitle(title).withMessage(message)
								.withProperty("blend-lot-collection", c).withProperty("tag","blends-tag")
								.withProperty("action", showBlendsAction)
								.withProperty("hide-after", Duration.ZERO)
								.build(), "blend-collection-downloaded");
					} else if (!productionPanel.getBlendView().getItems().isEmpty()) {
						ns.publish(Notification.builder(NotificationType.WARNING).withTitle(title)
								.withMessage(Messages.m_(
										"Changes from the web platform (deletions or rollbacks) have been applied, and no blends remain."))
								.withProperty("blend-lot-collection", c).withProperty("tag","blends-tag")
								.withProperty("hide-after", ToastNotificationController.TOAST_NOTIFICATION_DURATION)
								.build(), "blend-collection-downloaded");
					}
				}
			});
		} else {
			future = CompletableFuture.completedFuture(Set.of());
		}
		return future;
	}

	/**
	 * The three syncs start one after another without waiting; tasks and blends do not wait for
	 * the data sync to finish.
	 */
	private void syncAll() {
		syncData();
		syncTasks();
		syncBlends();
	}

	private void syncAll(ActionEvent e) {
		syncAll();
	}

	/**
	 * Only roasts that are already synced may be updated; otherwise an IllegalArgumentException is
	 * thrown before anything is sent.
	 */
	public void updateFinalValues(Roast roast) {
		if (!roast.isSynced()) {
			throw new IllegalArgumentException("Roast not synced");
		}
		connection.update(roast);
		syncService.loadChecks(roast);
		// The list refresh is posted to the FX thread, while persisting continues on the calling
		// thread.
		Platform.runLater(() -> mainPanelController.getProductionList().refresh());
		try {
			appModel.persistRoast(roast);
		} catch (IOException ex) {
			// An IOException is wrapped so callers get an unchecked exception.
			throw new RuntimeException("Error persisting roast", ex);
		}
	}

	public void updateFinalValues(Double endWeight, Double roastValue1, Double roastValue2) {
	}

	/**
	 * Reference curves are named "Perfect " plus the translated channel key, the same names
	 * removeReference uses to remove them.
	 */
	public void setRoastingReference(RoastingModel roastingModel, Roast roast) {
		mainPanelController.getCommentsPanel().setVisible(roast != null);
		CurveChart chart = roastChartWrapper.getChart();
		Map<String, Curve> activeCurves = roast.getCurves(roastingModel.getChannels());
		for (Map.Entry<String, Curve> entry : activeCurves.entrySet()) {
			String modelName = "Perfect " + Messages.m_(entry.getKey());
			CurveModel model = new StandardCurveModel(modelName, roast.getStartDate(),
					entry.getValue().getUnit());
			model.getValues().putAll(entry.getValue());
			// The curve is converted only when the preferences name a preferred unit for it.
			Unit preferredUnit = roastingModel.getPreferences().getPreferredUnit(model.getUnit());
			if (preferredUnit != null) {
				model = new ConverterCurveModel(model, preferredUnit);
			}
			Channel listener = roastingModel.getChannel(entry.getKey());
			if (chart != null && listener != null && listener.isActive()
					&& listener.isVisible(Channel.Visibility.CHART)) {
				chart.putPrimaryCurveModel(model, Color.GRAY);
				// The RoR curve is derived from the (possibly converted) reference curve, scaled
				// by the RoR preference and smoothed with a moving average over 4 values.
				if (listener.isRorEnabled() && listener.isRorSupported()) {
					CurveModel rorModel = new RorCurveModel(model, roastingModel.getPreferences().getRorSmoothing());
					rorModel = new ScalingCurveModel(rorModel, roastingModel.getPreferences().getRor());
					rorModel = new MovingAverageCurveModel(rorModel, 4);
					chart.putSecondaryCurveModel(rorModel, Color.LIGHT_GRAY);
				}
			}
		}
		if (chart != null) {
			for (var comment : roast.getComments()) {
				if (appModel.isCommentEnabledInChart(comment)) {
					chart.addComment(comment, Color.GRAY, Defaults.COLOR_COMMENTS,
							"Perfect " + Messages.m_("beanTemperature"));
				}
			}
		}
	}

	public RoastChartWrapper createChartWrapper() {
		Font fxFont = Font.getDefault();
		// AWT needs an integer point size, so the JavaFX size is rounded down; for example, 13.5
		// becomes 13.
		java.awt.Font awtFont = new java.awt.Font(fxFont.getName(), java.awt.Font.PLAIN,
				(int) Math.floor(fxFont.getSize()));
		CurveChart roastingChart = new CurveChart(2, awtFont);
		roastingChart.setTimeAxisLabel(null);
		// A new chart holds none of the old annotations, so the cached entries are dropped.
		eventAnnotations.clear();
		RoastChartWrapper wrapper = new RoastChartWrapper();
		wrapper.init(roastingChart, isFlickPredictionPossible());
		wrapper.setOnResetAction(e -> _lambda$createChartWrapper$134((ActionEvent) e));
		AlarmsUtil.addAlarmsBorderHandler(wrapper, alarmController);
		return wrapper;
	}

	public void updateRoastChart() {
		CurveChart roastingChart = (roastChartWrapper != null) ? roastChartWrapper.getChart() : null;
		if (roastingChart != null) {
			Unit tempUnit = appModel.getPreferences().getPreferredUnit(Unit.CELSIUS);
			// with auto detection on, the time axis starts 60 s earlier
			long minTimeSecs = appModel.getPreferences().isAutoDetectionEnabled() ? -60 : 0;
			roastingChart.setTimeRange(minTimeSecs, appModel.getPreferences().getTime());
			roastingChart.setValueAxisLabel(tempUnit, Messages.m_(tempUnit));
			// Auto range is turned on first, and then the preferred temperature and rise-rate
			// ranges are applied in the preferred unit.
			roastingChart.setValueAutoRange(true);
			roastingChart.setValueRange(tempUnit, appModel.getPreferences().getMinTemp(),
					appModel.getPreferences().getMaxTemp());
			roastingChart.setSecondaryValueRange(tempUnit, appModel.getPreferences().getMinRiseRate(),
					appModel.getPreferences().getMaxRiseRate());
		}
	}

	public void resetChartAxes() {
		updateRoastChart();
		betweenBatchManager.resetChartAxes();
	}

	/**
	 * Removes both the main curve and its "RoR" counterpart for every curve the roast has, and all
	 * of its comments.
	 */
	public void removeReference(Roast roast) {
		CurveChart chart = roastChartWrapper.getChart();
		for (Map.Entry<String, Curve> entry : roast.getCurves().entrySet()) {
			String modelName = "Perfect " + Messages.m_(entry.getKey());
			chart.removeCurveModel(modelName);
			chart.removeCurveModel(modelName + "RoR");
		}
		for (var comment : roast.getComments()) {
			chart.removeComment(comment, "Perfect " + Messages.m_("beanTemperature"));
		}
		chart.resetMarkerOffset();
	}

	private void updateAnnotation(String event, Long start, Long end, Long referenceTime, String text, Color color) {
		// Annotations are keyed by the event that ends the phase: "colorChange" holds Drying,
		// "firstCrack" holds Maillard and "end" holds Development.
		AreaAnnotation annotation = eventAnnotations.get(event);
		if (annotation != null) {
			// If the phase already spans the same start and end, the chart is left untouched, so
			// repeated calls with unchanged times cost nothing and cause no flicker.
			if (annotation.getX1() == start.doubleValue() && annotation.getX2() == end.doubleValue()) {
				return;
			}
			eventAnnotations.remove(event);
			roastChartWrapper.getChart().removeAreaAnnotation(annotation);
		}
		// A failed annotateArea leaves no entry for this event, so the next call tries to draw the
		// phase again.
		try {
			annotation = roastChartWrapper.getChart().annotateArea(start, end, referenceTime, text, color);
			eventAnnotations.put(event, annotation);
		} catch (Exception ex) {
			throw new RuntimeException("Error adding annotation", ex);
		}
	}

	/**
	 * Draws up to three phase bands from the roast's event times; a phase with no closing event
	 * yet runs to the current duration. For example, with colour change at 300 s, no first crack
	 * yet and a duration of 420 s, Drying covers 0 to 300 and Maillard covers 300 to 420.
	 * Reference times come from the current reference's modulation phases and are null when no
	 * reference is set.
	 */
	public void updateModulationStages() {

		Long colorChangeTime = roastingModel.getEventTime("colorChange");
		Long firstCrackTime = roastingModel.getEventTime("firstCrack");
		Long referenceTime;
		Map<String, Long> modulationPhases = Collections.emptyMap();
		if (roastingModel.getCurrentReference() != null) {
			modulationPhases = roastingModel.getCurrentReference().getModulationPhases();
		}

		// With neither event known, the whole roast so far counts as drying.
		if (colorChangeTime == null && firstCrackTime == null) {
			referenceTime = modulationPhases.get("drying");
			updateAnnotation("colorChange", 0L, roastingModel.getDuration(), referenceTime, Messages.m_("Drying"),
					Defaults.COLOR_DRYING);
			return;
		}

		if (colorChangeTime != null) {
			referenceTime = modulationPhases.get("drying");
			updateAnnotation("colorChange", 0L, colorChangeTime, referenceTime, Messages.m_("Drying"),
					Defaults.COLOR_DRYING);
		} else if (firstCrackTime != null) {
			referenceTime = modulationPhases.get("drying");
			updateAnnotation("colorChange", 0L, firstCrackTime, referenceTime, Messages.m_("Drying"),
					Defaults.COLOR_DRYING);
		}

		if (colorChangeTime != null) {
			if (firstCrackTime != null) {
				referenceTime = modulationPhases.get("maillard");
				updateAnnotation("firstCrack", colorChangeTime, firstCrackTime, referenceTime,
						Messages.m_("Maillard"), Defaults.COLOR_MAILLARD);
			} else {
				referenceTime = modulationPhases.get("maillard");
				updateAnnotation("firstCrack", colorChangeTime, roastingModel.getDuration(), referenceTime,
						Messages.m_("Maillard"), Defaults.COLOR_MAILLARD);
			}
		}

		// Development starts at first crack whether or not colour change was recorded.
		if (firstCrackTime != null) {
			referenceTime = modulationPhases.get("development");
			updateAnnotation("end", firstCrackTime, roastingModel.getDuration(), referenceTime,
					Messages.m_("Development"), Defaults.COLOR_DEVELOPMENT);
		}
	}
}
