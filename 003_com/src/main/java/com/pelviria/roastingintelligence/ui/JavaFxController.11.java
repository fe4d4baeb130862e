package com.pelviria.roastingintelligence.ui;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.config.FileSystemConfiguration;
import com.pelviria.roastingintelligence.model.notification.Notification;
import com.pelviria.roastingintelligence.model.notification.NotificationType;
import com.pelviria.roastingintelligence.service.AlarmService;
import com.pelviria.roastingintelligence.service.LiveGoalService;
import com.pelviria.roastingintelligence.service.NotificationBusService;
import com.pelviria.roastingintelligence.ui.audio.SoundManager;
import com.pelviria.roastingintelligence.ui.chart.RoastChartWrapper;
import com.pelviria.roastingintelligence.ui.components.ButtonBarWindow;
import com.pelviria.roastingintelligence.ui.components.PredictionPanel;
import com.pelviria.roastingintelligence.ui.components.RoastInfoPanel;
import com.pelviria.roastingintelligence.ui.components.Tooltip;
import com.pelviria.roastingintelligence.ui.components.UserPanel;
import com.pelviria.roastingintelligence.ui.layout.AlarmsSidebar;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.util.ActionBuilder;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;
import com.pelviria.roastingintelligence.ui.util.WindowUtil;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ScheduledFuture;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TitledPane;
import javafx.stage.FileChooser;
import javafx.util.Duration;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.action.Action;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.BetweenBatchManager;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.util.FileComparator;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.RoastFilters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({"ConstantConditions", "TryFinallyCanBeTryWithResources"})
public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener, RoastingAnalyzerListener, SettingsListener, AutoStartListener {
	private final Logger logger = LoggerFactory.getLogger(JavaFxController.class);
	private final Set<ScheduledFuture<?>> controlFutures = new CopyOnWriteArraySet<>();
	private final RoastingIntelligenceApp application;
	private final JavaFxApplicationState state = new JavaFxApplicationState();
	private final AppModel appModel;
	private final RoastingManager roastingManager;
	private BetweenBatchManager betweenBatchManager;
	private final CsarConnection connection;
	private final AlarmController alarmController = new AlarmController();
	private final LiveGoalController liveGoalController = new LiveGoalController();
	private final ToastNotificationController toastNotificationController = new ToastNotificationController();
	private final NotificationBusService notificationBusService = RoastingIntelligenceApp.retrieveSingleton(NotificationBusService.class);
	private volatile RoastingModel roastingModel;
	private MainPanelController mainPanelController;
	private RoastChartWrapper roastChartWrapper;
	private Timeline stopRoastingTimer;
	private ButtonBarWindow roastInfoWindow;
	private final RoastInfoPanel roastInfoPanel = new RoastInfoPanel();

	// Writes a diagnostic archive of selected data files, crash dumps and recent sent roasts into
	// zipFile. Missing files are only logged, but I/O failures while writing propagate to the
	// caller.
	public void packFiles(File zipFile) throws IOException {
		String[] fileNames = {"alarms.json", "alarms.json.bak", "livegoals.json", "livegoals.json.bak", "log4j2.yaml", "machine.json", "preferences.json", "cache", "log", "outbox"};
		FileSystemConfiguration.Directories directories = appModel.getDirectories();
		// A LinkedHashMap keeps entries in the order they were collected, so the archive lists
		// data files first, then crash dumps, then sent roasts. A file found twice is zipped once,
		// under the last entry name assigned to it.
		Map<File, ZipEntry> files = new LinkedHashMap<>();
		for (String fileName : fileNames) {
			File file = new File(directories.dataDirectory(), fileName);
			if (!file.exists()) {
				logger.warn("{} not found", file.getAbsolutePath());
			} else if (file.isDirectory()) {
				// Only direct children that are regular files are included, and nested directories
				// are ignored. listFiles returns null if the directory cannot be read, which would
				// throw here.
				for (File child : file.listFiles()) {
					if (child.isFile()) {
						files.put(child, new ZipEntry(file.getName() + "/" + child.getName()));
					}
				}
			} else {
				files.put(file, new ZipEntry(file.getName()));
			}
		}
		List<File> logDirectories = new ArrayList<>();
		logDirectories.add(new File("."));
		if (System.getProperty("java.io.tmpdir") != null && !StringUtils.isBlank(System.getProperty("java.io.tmpdir"))) {
			logDirectories.add(new File(System.getProperty("java.io.tmpdir")));
		}
		for (File logDirectory : logDirectories) {
			// JVM crash dumps and replay files are picked up from the working directory and the
			// temp directory. A null result means the directory could not be listed, and that
			// directory is skipped.
			File[] crashFiles = logDirectory.listFiles(f -> f.getName().startsWith("hs_err_pid") || f.getName().startsWith("replay_pid"));
			if (crashFiles == null) {
				logger.warn("Could not resolve working directory {}", logDirectory.getAbsolutePath());
				continue;
			}
			for (File file : crashFiles) {
				files.put(file, new ZipEntry(file.getName()));
			}
		}
		File sentDirectory = new File(directories.dataDirectory(), "sent");
		if (sentDirectory.exists() && sentDirectory.isDirectory()) {
			File[] sentFiles = sentDirectory.listFiles(RoastFilters.FILE_FILTER);
			// Sorting in reverse comparator order puts the highest-ranked files first, so the loop
			// below takes at most the first five. With eight files, for example, only the first
			// five after sorting are archived, under "sent/".
			Arrays.sort(sentFiles, Collections.reverseOrder(new FileComparator()));
			for (int i = 0; i < sentFiles.length && i < 5; i++) {
				files.put(sentFiles[i], new ZipEntry("sent/" + sentFiles[i].getName()));
			}
		}
		byte[] buffer = new byte[1024];
		FileInputStream inStream = null;
		ZipOutputStream zipStream = null;
		try {
			zipStream = new ZipOutputStream(new FileOutputStream(zipFile));
			for (Map.Entry<File, ZipEntry> entry : files.entrySet()) {
				File file = entry.getKey();
				// Lock files are skipped, so their entries are never added to the archive.
				if (file.getName().endsWith(".lck")) {
					continue;
				}
				// A duplicate or rejected entry name only skips that file; the rest of the archive
				// is still written.
				try {
					zipStream.putNextEntry(entry.getValue());
				} catch (ZipException ex) {
					logger.error("Error adding file to archive", ex);
					continue;
				}
				// Only one input stream is open at a time, and it is closed before the next entry
				// starts. The finally block catches the one left open when a read fails partway.
				inStream = new FileInputStream(file);
				int bytesRead;
				// Reads stop on the first non-positive count. FileInputStream returns -1 at end of
				// file, so an empty file yields an empty entry.
				while ((bytesRead = inStream.read(buffer)) > 0) {
					zipStream.write(buffer, 0, bytesRead);
				}
				inStream.close();
				zipStream.closeEntry();
			}
		} finally {
			IOUtils.closeQuietly(inStream);
			IOUtils.closeQuietly(zipStream);
		}
	}

	// Any failure here, including dialog errors, is logged and shown as a critical message rather
	// than thrown.
	public void exportFiles() {
		try {
			FileChooser fileChooser = new FileChooser();
			fileChooser.setInitialDirectory(FileUtils.getUserDirectory());
			fileChooser.setInitialFileName("ri.log.zip");
			fileChooser.setSelectedExtensionFilter(new FileChooser.ExtensionFilter(Messages.m_("ZIP files (.zip)"), "zip"));
			File zipFile = fileChooser.showSaveDialog(application.getStage());
			if (zipFile != null) {
				packFiles(zipFile);
			}
		} catch (Exception ex) {
			logger.error("Error zipping files", ex);
			publishMessage(MessageListener.MessageType.CRITICAL, Messages.m_("Error packing files"));
		}
	}

	// Every path that fails ends in the single critical message at the bottom: an exception, or a
	// null URL from the connection. Only a non-null URL returns early.
	public void createSupportTicket(String subject, String description) {
		try {
			File tempZipFile = File.createTempFile("ri.log.", ".zip");
			packFiles(tempZipFile);
			URL ticketUrl = connection.createSupportTicket(subject, description, tempZipFile);
			if (ticketUrl != null) {
				logger.info("Support ticket created: {}", ticketUrl);
				String ticketId = "?";
				// The ticket number is taken as the trailing digits after the last slash. For
				// ".../tickets/4521" it is "4521". If the URL does not match, "?" is shown
				// instead.
				Matcher matcher = Pattern.compile(".+/(\\d+)").matcher(ticketUrl.toString());
				if (matcher.matches()) {
					ticketId = matcher.group(1);
				}
				publishMessage(MessageListener.MessageType.INFO, Messages.m_("A support ticket (#{0}) has been created. A support representative will send you a personal response.\n" +
						"We have sent you a ticket confirmation email to {1}. If you want to add comments or an update, simply respond to the confirmation email.", ticketId, appModel.getUserName()));
				mainPanelController.getSupportSlidingPanel().reset();
				return;
			}
		} catch (Exception ex) {
			logger.error("Error creating support ticket", ex);
		}
		publishMessage(MessageListener.MessageType.CRITICAL, Messages.m_("The support ticket could not be created!\nPlease try again or contact us directly\nby sending an email to support@helpdesk.example."));
	}

	@Override
	public void settingsChanged(AppModel appModel) {
		// The whole update runs on the FX thread, because it touches controls and bindings.
		Platform.runLater(() -> {
			if (!state.getRoastInProgress()) {
			}
			Preferences prefs = appModel.getPreferences();
			state.setReplayEnabled(prefs.isReplayEnabled());
			if (Objects.nonNull(roastingModel)) {
				// Rearms the stop timer with the remaining time of the current roast. For example,
				// a 900000 ms maximum with 300000 ms already elapsed gives 600000 ms. A result of
				// zero or less leaves no timer running.
				startStopRoastingTimer((prefs.getMaxRoastingTime() - roastingModel.getDuration().intValue()));
			}
			updateRoastChart();
			AlarmService alarmService = alarmController.getAlarmService();
			Button alarmsSidebarButton = mainPanelController.getAlarmsSidebarButton();
			AlarmsSidebar alarmsSlidingPanel = mainPanelController.getAlarmsSlidingPanel();
			boolean alarmsEnabled = prefs.isSoundAlarmOnEventsEnabled();
			// Closing the open sidebar through its button keeps the toggle state consistent before
			// the button is hidden.
			if (!alarmsEnabled && alarmsSlidingPanel.isVisible()) {
				alarmsSidebarButton.fire();
			}
			alarmsSidebarButton.setVisible(alarmsEnabled);
			SoundManager soundManager = SoundManager.get();
			soundManager.setRepetitions(prefs.getAlarmsSoundRepetitions());
			soundManager.setVolume(prefs.getAlarmsSoundVolume());
			if (alarmsEnabled) {
				alarmService.resume();
			} else {
				alarmService.suspend();
			}
			alarmController.setToastNotificationEnabled(prefs.isAlarmsToastNotificationEnabled());
			alarmController.setToastNotificationAction(new ActionBuilder(Messages.m_("Show alerts log"), event -> {
				alarmsSlidingPanel.setManageSelected(false);
				if (!alarmsSlidingPanel.isVisible()) {
					alarmsSidebarButton.fire();
				}
			}).build());
			// The binding is removed first because bind throws if the property is already bound to
			// something else. Repeated settings changes therefore rebind cleanly.
			alarmController.toastNotificationSuspendedProperty().unbind();
			alarmController.toastNotificationSuspendedProperty().bind(alarmsSlidingPanel.visibleProperty());
			betweenBatchManager.settingsChanged(appModel);
			LiveGoalService liveGoalService = liveGoalController.getLiveGoalService();
			boolean liveGoalsEnabled = prefs.isSmartGoalsAndReferencesEnabled();
			TitledPane referenceBox = mainPanelController.getReferencePanel();
			referenceBox.setVisible(liveGoalsEnabled);
			if (liveGoalsEnabled) {
				liveGoalService.resume();
			} else {
				liveGoalService.suspend();
			}
		});
	}

	@Override
	public void tasksReceived(Collection<WorkerTask> tasks) {
		logger.info("{} tasks received", tasks.size());
		Platform.runLater(() -> mainPanelController.populateTasksPanel(tasks));
	}

	@Override
	public void dataReceived(Data data) {
		Platform.runLater(() -> {
			mainPanelController.getPreparationPanel().getUserPanel().populateWorkerSelection(data.getWorkers(), (appModel.getSelectedRoastingPerson() != null ? appModel.getSelectedRoastingPerson() : UserPanel.CURRENT_USER_SELECTION));
			Long lastScheduleId = appModel.getCurrentScheduleId();
			Scheduled lastSchedule = appModel.getScheduledRoasts().get(lastScheduleId);
			boolean scheduledSelected = false;
			// The selection is cleared before the list is repopulated and restored afterwards, but
			// only if a scheduled roast had been selected.
			if (mainPanelController.getProductionList().getSelectionModel().getSelectedItem() instanceof Scheduled) {
				scheduledSelected = true;
				mainPanelController.getProductionList().getSelectionModel().clearSelection();
			}
			mainPanelController.populateProductionPanel(appModel.getScheduledRoasts().values(), state);
			// While a roast is running, the selected lots and profiles are left untouched.
			// Otherwise the lot IDs are captured before the reset so the same lots can be
			// reselected; an empty slot stays null.
			if (!state.getRoastInProgress()) {
				int i = 0;
				Long[] lotIds = new Long[mainPanelController.getPreparationPanel().getSelectedLots().length];
				for (Lot lot : mainPanelController.getPreparationPanel().getSelectedLots()) {
					lotIds[i++] = (lot != null ? lot.getId() : null);
				}
				resetProfiles();
				mainPanelController.getPreparationPanel().resetLots(appModel, lotIds);
			}
			if (lastSchedule != null) {
				if (scheduledSelected) {
					mainPanelController.getProductionList().getSelectionModel().select(lastSchedule);
				}
				selectSchedule(lastSchedule);
			} else if (lastScheduleId != null) {
				resetSchedule();
				if (!state.getRoastInProgress()) {
					mainPanelController.getPreparationPanel().getProfileSelect().getSelectionModel().clearSelection();
				}
			}
			mainPanelController.getProductionList().refresh();
			Notification notification = Notification.builder(NotificationType.SUCCESS)
				.withBinding(state.roastInProgressProperty().not()) // Show notifications only when system is idle
				.build();
			notificationBusService.publish(notification, "system-status-data-received");
		});
	}

	@Override
	public void roastsUploaded(int count, Throwable ex) {
		// A positive count reports success and a negative one reports failure. Zero publishes
		// nothing but still refreshes the panel and syncs tasks.
		if (count > 0) {
			publishSynchronizationSuccessful(Messages.m_("Upload sync successful"));
		} else if (count < 0) {
			publishSynchronizationFailed(Messages.m_("Upload sync failed"), ex);
		}
		Platform.runLater(() -> mainPanelController.populateProductionPanel(appModel.getRecentRoasts()));
		syncTasks();
	}

	private void publishSynchronizationSuccessful(String title) {
		Notification notification = Notification.builder(NotificationType.SUCCESS)
			.withTitle(title)
			.withMessage(Messages.m_("Roasting Intelligence has been successfully synchronized with our servers."))
			.withPrerequisite(() -> toastNotificationController.hide("synchronization-tag"))
			.withProperty("hide-after", ToastNotificationController.TOAST_NOTIFICATION_DURATION)
			.withProperty("tag", "synchronization-tag")
			.build();
		notificationBusService.publish(notification, "system-status-synchronization");
	}

	private void publishSynchronizationFailed(String title, Throwable ex) {
		Action action = new ActionBuilder(Messages.m_("Open the System sidebar"), (Runnable) mainPanelController.getSystemSidebarButton()::fire).build();
		Notification notification = Notification.builder(NotificationType.WARNING)
			.withTitle(title)
			.withMessage(Messages.m_("The synchronization could not be completed at the moment. Please, try again later or check for more information on the System sidebar."))
			.withPrerequisite(() -> toastNotificationController.hide("synchronization-tag"))
			.withProperty("hide-after", ToastNotificationController.TOAST_NOTIFICATION_DURATION)
			.withProperty("exception", ex)
			.withProperty("tag", "synchronization-tag")
			.withProperty("action", action)
			.withProperty("show-boolean-supplier", (BooleanSupplier) () -> !mainPanelController.getSystemSidebar().isVisible() || mainPanelController.getSystemSidebar().isDetached())
			.build();
		notificationBusService.publish(notification, "system-status-synchronization");
	}

	// Any existing timer is always cancelled first, so at most one stop timer exists at a time. A
	// delay of zero or less leaves no timer at all.
	private void startStopRoastingTimer(int delay) {
		stopStopRoastingTimer();
		Duration duration = new Duration(delay);
		if (duration.lessThanOrEqualTo(Duration.ZERO) || duration.equals(Duration.UNKNOWN)) {
			return;
		}
		stopRoastingTimer = new Timeline(new KeyFrame(duration, this::_lambda$startStopRoastingTimer$144));
		stopRoastingTimer.play();
	}

	private void stopStopRoastingTimer() {
		if (stopRoastingTimer != null) {
			stopRoastingTimer.stop();
			stopRoastingTimer = null;
		}
	}

	@Override
	public void roastingStarted(RoastingModel roastingModel) {
		// In auto-detection mode 60000 ms are added to the maximum roasting time. For example,
		// 900000 becomes 960000.
		startStopRoastingTimer(appModel.getPreferences().getMaxRoastingTime() + (AppModel.AutoStartMode.AUTO_DETECTION.equals(appModel.getAutoStartMode()) ? 60000 : 0));
		// Pending control tasks are cancelled without interrupting ones that are already running.
		controlFutures.stream().forEach(f -> f.cancel(false));
		controlFutures.clear();
	}

	@Override
	public void roastingForced(RoastingModel roastingModel) {
		// This must be called on the FX thread, because it changes controls directly.
		assert Platform.isFxApplicationThread();
		startStopRoastingTimer(appModel.getPreferences().getMaxRoastingTime() - roastingModel.getDuration().intValue());
		// setGraphic throws on a bound property, so any binding is released first.
		if (mainPanelController.getPrimaryButton().graphicProperty().isBound()) {
			mainPanelController.getPrimaryButton().graphicProperty().unbind();
		}
		mainPanelController.getPrimaryButton().setGraphic(Icon.STOP.load());
		mainPanelController.getPrimaryButton().setText(Messages.m_("Stop"));
		mainPanelController.getPrimaryButton().setOnAction(createStopHandler());
		mainPanelController.getPrimaryButton().setTooltip(new Tooltip(Messages.m_("Stop"), KeyboardShortcut.SHIFT_ENTER));
		roastChartWrapper.getChart().setStartMarker(roastingModel.getStartOffset());
		state.setPhase(JavaFxApplicationState.Phase.ROASTING);
		betweenBatchManager.finishBetweenBatchModel();
	}

	@Override
	public void roastingAborted(RoastingModel roastingModel) {
		stopStopRoastingTimer();
	}

	@Override
	public void roastingStopped(RoastingModel roastingModel) {
		// This must be called on the FX thread.
		assert Platform.isFxApplicationThread();
		stopStopRoastingTimer();
		roastChartWrapper.getChart().setEndMarker(roastingModel.getDuration());
		state.setPhase(JavaFxApplicationState.Phase.STOPPED);
		betweenBatchManager.roastingStopped(roastChartWrapper, roastingModel);
		PredictionPanel predictionPanel = roastChartWrapper.getPredictionPanel();
		predictionPanel.beanPredictionOnProperty().set(false);
		predictionPanel.firstCrackPredictionOnProperty().set(false);
		predictionPanel.flickPredictionOnProperty().set(false);
	}

	@Override
	public void roastingFinalized(final RoastingModel roastingModel) {
	}

	@Override
	public void startDetected(RoastingModel model, Date startDate) {
		roastingManager.forceStart(model, startDate);
	}

	@Override
	public void truningPointDetected(RoastingModel model, Date turningPointDate) {
		model.setTurningPoint(turningPointDate);
		// The marker time is in milliseconds after the roast start. It requires the model to
		// already have a start date.
		long time = turningPointDate.getTime() - model.getStartDate().getTime();
		Platform.runLater(() -> roastChartWrapper.getChart().addTimeMarker(time, Messages.m_("Turning point")));
	}

	@Override
	public void endDetected(RoastingModel model, Date endDate) {
		Platform.runLater(() -> {
			Alert alert = WindowUtil.createAlert(Alert.AlertType.WARNING, Messages.m_("Curve analyzer"), Messages.m_("End of roast detected! Do you want to stop roasting?"), "button--warning", ButtonType.YES, ButtonType.NO);
			// The roast is stopped only when YES is chosen. Closing the dialog any other way
			// leaves it running.
			alert.resultProperty().addListener((InvalidationListener) e -> {
				if (ButtonType.YES.equals(alert.getResult())) {
					model.setEndDate(endDate);
					stopRoasting();
				}
			});
			WindowUtil.center(application.getStage(), alert).show();
		});
	}

	@Override
	public void autoStart() {
		if (!mainPanelController.getAutoStartReady()) {
			return;
		}
		logger.info("Roast Auto Start detected");
		// The in-progress check runs on the calling thread, so a start may still be queued just as
		// another begins.
		if (state.getRoastInProgress()) {
			return;
		}
		Platform.runLater(() -> {
			mainPanelController.getPrimaryButton().requestFocus();
			startRoasting();
		});
	}

	@Override
	public void autoStop() {
		if (!mainPanelController.getAutoStartReady()) {
			return;
		}
		logger.info("Roast Auto End detected");
		// Auto stop acts only during the roasting phase with an active model.
		if (roastingModel == null || !JavaFxApplicationState.Phase.ROASTING.equals(state.getPhase())) {
			return;
		}
		Platform.runLater(() -> stopRoasting());
	}

	private void updateRoastInfo(Roast roast) {
		// This only acts while the info window is showing. A different lot sends the window to the
		// back instead of replacing its content.
		if (roastInfoWindow.isShowing()) {
			if (roast.getLot().getIdTag().equals(roastInfoPanel.getIdTag())) {
				showRoastInfo(roast);
			} else {
				Platform.runLater(() -> roastInfoWindow.toBack());
			}
		}
	}
}
