/*
 * A JavaFX controller that receives roasting lifecycle events, curve-analyzer detections, remote
 * data and settings changes, and turns them into chart annotations, button states, panel contents
 * and an overrun timer. Callbacks that can arrive off the JavaFX thread wrap their UI work in
 * Platform.runLater, while roastingForced and roastingStopped assert they already run on it. The
 * roasting model, the application state object and the single overrun timer are shared by these
 * callbacks and the UI event handlers below. A second path gathers configuration, log, crash and
 * recently sent files into a zip archive, either saved where the user picks or uploaded with a
 * support request.
 */
package com.pelviria.roastingintelligence.ui;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.listener.CurvePredictionListener;
import com.pelviria.roastingintelligence.task.RoastReplayer;
import com.pelviria.roastingintelligence.ui.components.FlickPredictionPanel;
import com.pelviria.roastingintelligence.ui.components.MessageBox;
import com.pelviria.roastingintelligence.ui.components.PredictionPanel;
import com.pelviria.roastingintelligence.ui.components.ToastNotification;
import com.pelviria.roastingintelligence.ui.components.Tooltip;
import com.pelviria.roastingintelligence.ui.components.UserPanel;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.layout.SupportSidebar;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.text.MessageFormat;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.input.GestureEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TouchEvent;
import javafx.stage.FileChooser;
import javafx.stage.Popup;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.ui.chart.CurveChart;
import org.pelviria.roastingintelligence.util.FileComparator;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.RoastFilters;
import org.jfree.chart.fx.ChartViewer;

/**
 * One object serves as the measurement, remote-data, roasting, analyzer and settings listener, so
 * every callback shares the same chart, panels and timer fields.
 */
public class JavaFxController implements ApplicationController , MeasurementListener, CsarDataListener, RoastingListener, RoastingAnalyzerListener ,
		SettingsListener {

	private final Log log = LogFactory.getLog(JavaFxController.class);

	/**
	 * Copy-on-write, so onPausedChanged can iterate while replayers are added or removed elsewhere
	 * without a ConcurrentModificationException.
	 */
	private final Set<RoastReplayer> replayers = new CopyOnWriteArraySet<>();

	/**
	 * Pending scheduled work; roastingStarted cancels every entry without interrupting it and then
	 * empties the set.
	 */
	private final Set<ScheduledFuture<?>> controlFutures = new CopyOnWriteArraySet<>();

	private final RoastingIntelligenceApp application;

	private final JavaFxApplicationState state = new JavaFxApplicationState();

	private final AppModel appModel;
	private final RoastingManager roastingManager;
	private final CsarConnection connection;

	/**
	 * Volatile so a model set on one thread is seen by callbacks and handlers running on others.
	 */
	private volatile RoastingModel roastingModel;

	private MainPanelController mainPanelController;
	private CurveChart roastingChart;
	/**
	 * At most one overrun timer is pending, because startStopRoastingTimer stops the previous one
	 * before creating a new one.
	 */
	private Timeline stopRoastingTimer;
	private Popup profilePopup;
	private FlickPredictionPanel flickPredictionPanel;
	private PredictionPanel predictionPanel;

	/**
	 * Draws up to three phase bands, keyed "colorChange", "firstCrack" and "end", each paired with
	 * the reference profile's duration for that phase. With color change at 240000, first crack at
	 * 480000 and duration 600000, the bands are drying 0–240000, maillard 240000–480000 and
	 * development 480000–600000.
	 */
	public void updateModulationStages() {
		Long colorChangeTime = roastingModel.getEventTime("colorChange");
		Long firstCrackTime = roastingModel.getEventTime("firstCrack");

		// Without a reference profile the empty map makes every reference time null.
		Map<String,Long> modulationPhases = Collections.emptyMap();
		if(roastingModel.getCurrentReference()!=null)
			modulationPhases = roastingModel.getCurrentReference().getModulationPhases();
		
		// Before either event, only a drying band up to the current duration is drawn, and the
		// early return skips the other bands.
		if (colorChangeTime == null && firstCrackTime == null) {
			// Drying
			Long referenceTime = modulationPhases.get("drying");
			this.updateAnnotation("colorChange", 0L, roastingModel.getDuration(), referenceTime, Messages.m_("Drying"),
					Defaults.COLOR_DRYING);
			return;
		}
		
		// color change is set; draw drying phase
		if (colorChangeTime != null) {
			Long referenceTime = modulationPhases.get("drying");
			this.updateAnnotation("colorChange", 0L, colorChangeTime, referenceTime, Messages.m_("Drying"),
					Defaults.COLOR_DRYING);
		}else
		if (firstCrackTime != null) {
			// First crack without a color change closes drying at first crack, and no maillard
			// band is drawn because that block needs a color change time.
			Long referenceTime = modulationPhases.get("drying");
			this.updateAnnotation("colorChange", 0L, firstCrackTime, referenceTime, Messages.m_("Drying"),
					Defaults.COLOR_DRYING);
		}

		// draw maillard phase
		if (colorChangeTime != null) {
			if (firstCrackTime != null) {
				Long referenceTime = modulationPhases.get("maillard");
				this.updateAnnotation("firstCrack", colorChangeTime, firstCrackTime, referenceTime, Messages.m_("Maillard"),
						Defaults.COLOR_MAILLARD);
			} else {
				// Maillard is still open, so its band grows with the current duration.
				Long referenceTime = modulationPhases.get("maillard");
				this.updateAnnotation("firstCrack", colorChangeTime, roastingModel.getDuration(), referenceTime,
						Messages.m_("Maillard"), Defaults.COLOR_MAILLARD);
			}
		}

		// Development runs from first crack to the current duration.
		if (firstCrackTime != null) {
			Long referenceTime = modulationPhases.get("development");
			this.updateAnnotation("end", firstCrackTime, roastingModel.getDuration(), referenceTime,
					Messages.m_("Development"), Defaults.COLOR_DEVELOPMENT);
		}
	}

	/**
	 * Files go into an insertion-ordered map from File to entry name, so the archive keeps the
	 * order in which they were added and a file added twice is written once.
	 */
	public void packFiles(File zipFile) throws IOException {
		// Names are resolved against the data directory, and missing ones are logged and skipped.
		String[] fileNames = { "logging.properties", "machine.json",
				"preferences.json", "cache", "log", "outbox" };
		Map<File, ZipEntry> files = new LinkedHashMap<File, ZipEntry>();
		for (String fileName : fileNames) {

			File file = new File(appModel.getDataDirectory(), fileName);
			if (!file.exists()) {
				log.warn(file.getAbsolutePath() + " not found");
				continue;
			}
			// A directory contributes only its direct child files, under "dir/child" names; nested
			// directories are left out.
			if (file.isDirectory()) {
				for (File child : file.listFiles()) {
					if (child.isFile())
						files.put(child, new ZipEntry(file.getName() + "/" + child.getName()));
				}
			} else {
				files.put(file, new ZipEntry(file.getName()));
			}

		}

		// JVM crash logs (hs_err_pid…) and replay files are searched in the working directory and,
		// when set and not blank, the temp directory.
		List<File> logDirectories = new ArrayList<>();
		logDirectories.add(new File("."));
		if (System.getProperty("java.io.tmpdir") != null && !StringUtils.isBlank(System.getProperty("java.io.tmpdir"))) {
			logDirectories.add(new File(System.getProperty("java.io.tmpdir")));
		}
		for (File logDirectory : logDirectories) {
			File[] crashFiles = logDirectory
					.listFiles(f -> f.getName().startsWith("hs_err_pid") || f.getName().startsWith("replay_pid"));
			// listFiles returns null when the path cannot be listed as a directory, so that
			// location is skipped.
			if (crashFiles == null) {
				log.warn("Could not resolve working directory " + logDirectory.getAbsolutePath());
				continue;
			}
			for (File file : crashFiles) {
				files.put(file, new ZipEntry(file.getName()));
			}
		}
		// At most five files from "sent" are included: the first five in the reverse of
		// FileComparator's order.
		File sentDirectory = new File(appModel.getDataDirectory(), "sent");
		if (sentDirectory.exists() && sentDirectory.isDirectory()) {
			File[] sentFiles = sentDirectory.listFiles(RoastFilters.FILE_FILTER);
			Arrays.sort(sentFiles, Collections.reverseOrder(new FileComparator()));
			for (int i = 0; i < sentFiles.length && i < 5; i++) {
				files.put(sentFiles[i], new ZipEntry("sent/" + sentFiles[i].getName()));
			}
		}

		// Contents are copied through a 1 KB buffer until read returns no more bytes.
		byte[] buffer = new byte[1024];
		FileInputStream inStream = null;
		ZipOutputStream zipStream = null;

		try {
			zipStream = new ZipOutputStream(new FileOutputStream(zipFile));
			for (Map.Entry<File, ZipEntry> entry : files.entrySet()) {
				File file = entry.getKey();
				// The filter is applied when writing, so it also drops matching files that came
				// from directory listings.
				if (file.getName().endsWith(".lck")) {
					continue;
				}
				// ZipOutputStream rejects a duplicate entry name, for example a crash file with
				// the same name in both the working and temp directories; that file is logged and
				// skipped, and the rest of the archive is still written.
				try {
					zipStream.putNextEntry(entry.getValue());
				} catch (ZipException ex) {
					log.error("Error adding file to archive", ex);
					continue;
				}
				// Each input is closed after its copy; the finally block quietly closes the last
				// input and the zip stream, which finishes the archive.
				inStream = new FileInputStream(file);
				int bytesRead;
				while ((bytesRead = inStream.read(buffer)) > 0) {
					zipStream.write(buffer, 0, bytesRead);
				}
				inStream.close();
				zipStream.closeEntry();
			}

		} finally {
			// Closing quietly keeps a close failure from hiding an exception thrown while writing.
			IOUtils.closeQuietly(inStream);
			IOUtils.closeQuietly(zipStream);
		}

	}

	/**
	 * The save dialog opens in the user's home directory. A cancelled dialog returns null and
	 * nothing is written, and any failure is logged and shown as a critical message.
	 */
	public void exportFiles() {
		try {
			FileChooser fileChooser = new FileChooser();
			fileChooser.setInitialDirectory(FileUtils.getUserDirectory());
			fileChooser.setInitialFileName("ri.log.zip");
			fileChooser.setSelectedExtensionFilter(
					new FileChooser.ExtensionFilter(Messages.m_("ZIP files (.zip)"), new String[] { "zip" }));
			File zipFile = fileChooser.showSaveDialog(application.getStage());
			if (zipFile != null)
				packFiles(zipFile);
		} catch (Exception ex) {
			log.error("Error zipping files", ex);
			publishMessage(MessageListener.MessageType.CRITICAL, Messages.m_("Error packing files"));
		}
	}

	/**
	 * Packs the files into a temp zip and uploads it with the subject and description. A non-null
	 * URL reports success, resets the support panel and returns; a null URL or any exception falls
	 * through to the critical failure message.
	 */
	public void createSupportTicket(String subject, String description) {
		try {
			File tempZipFile = File.createTempFile("ri.log.", ".zip");
			packFiles(tempZipFile);
			URL ticketUrl = connection.createSupportTicket(subject, description, tempZipFile);
			if (ticketUrl != null) {
				log.info(String.format("Support ticket created: %s", ticketUrl));
				String ticketId = "?";
				// matches() needs the whole URL to fit, and the greedy ".+" leaves the digits
				// after the last slash: a URL ending in "/42" yields "42", while one ending in a
				// slash or query string keeps "?".
				Matcher matcher = Pattern.compile(".+/(\\d+)").matcher(ticketUrl.toString());
				if (matcher.matches()) {
					ticketId = matcher.group(1);
				}
				publishMessage(MessageListener.MessageType.INFO,
						Messages.m_("A support ticket (#{0}) has been created. A support representative will send you a personal response.\n"
								+ "We have sent you a ticket confirmation email to {1}. If you want to add comments or an update, simply respond to the confirmation email.",
								ticketId, appModel.getUserName()));
				mainPanelController.getSupportSlidingPanel().reset();
				return;
			}
		} catch (Exception ex) {
			log.error("Error creating support ticket", ex);
		}
		publishMessage(MessageListener.MessageType.CRITICAL,
				Messages.m_("The support ticket could not be created!\nPlease try again or contact us directly\nby sending an email to support@vendor.example."));
	}

	@Override
	public void settingsChanged(AppModel appModel) {
		Platform.runLater(() -> {
			if (!state.getRoastInProgress()) {
				
			}
			// The replay preference is copied into the state so bound controls follow it.
			this.state.setReplayEnabled(appModel.getPreferences().isReplayEnabled());

			if (Objects.nonNull(roastingModel)) {
				// Restarts the overrun timer with the time left under the new maximum; if the roast
				// already exceeds it, the delay is zero.
				startStopRoastingTimer(Math.max(0,
						appModel.getPreferences().getMaxRoastingTime() - roastingModel.getDuration().intValue()));
			}
			// Redraws so chart-related settings take effect at once.
			updateChart();
		});
	}

	@Override
	public void tasksReceived(Collection<WorkerTask> tasks) {
		// The count is logged on the calling thread, and only the panel update goes to the JavaFX
		// thread.
		log.info(MessageFormat.format("{0} tasks received", tasks.size()));
		Platform.runLater(() -> {
			mainPanelController.populateTasksPanel(tasks);
		});
	}

	@Override
	public void dataReceived(final Data data) {
		Platform.runLater(() -> {
			mainPanelController.getPreparationPanel().getUserPanel().populateWorkerSelection(data.getWorkers(),
					appModel.getSelectedRoastingPerson() != null ? appModel.getSelectedRoastingPerson()
							: UserPanel.CURRENT_USER_SELECTION);

			Long lastScheduleId = appModel.getCurrentScheduleId();
			Scheduled lastSchedule = appModel.getScheduledRoasts().get(lastScheduleId);

			boolean scheduledSelected = false;
			// A selected schedule is cleared before repopulating and selected again afterwards, so
			// the list does not hold a stale item.
			if (mainPanelController.getProductionList().getSelectionModel().getSelectedItem() instanceof Scheduled) {
				scheduledSelected = true;
				mainPanelController.getProductionList().getSelectionModel().clearSelection();
			}

			mainPanelController.populateProductionPanel(appModel.getScheduledRoasts().values(), state);
			if (!state.getRoastInProgress()) {
				int i = 0;
				// Lot ids are taken before resetProfiles and resetLots so the same lots can be
				// restored; empty slots stay null to keep their positions.
				Long[] lotIds = new Long[mainPanelController.getPreparationPanel().getSelectedLots().length];
				for (Lot lot : mainPanelController.getPreparationPanel().getSelectedLots()) {
					lotIds[i++] = lot != null ? lot.getId() : null;
				}
				resetProfiles();
				mainPanelController.getPreparationPanel().resetLots(appModel, lotIds);
			}
			// If the remembered schedule still exists it is applied again; if only its id remains,
			// the schedule is reset and, outside a roast, the profile selection is cleared.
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
		});
	}

	@Override
	public void roastsUploaded(int count) {
		// A negative count marks a failed sync, and zero or more marks success.
		Platform.runLater(() -> {
			mainPanelController.getProductionPanel().setSyncSuccessful(count >= 0);
			mainPanelController.populateProductionPanel(appModel.getRecentRoasts());
		});
		// Runs on the calling thread right away, not inside runLater.
		syncTasks();
	}

	/**
	 * The delay is in milliseconds. The timeline fires once, and the toast appears only if a roast
	 * is still in progress at that moment.
	 */
	private void startStopRoastingTimer(int delay) {
		stopStopRoastingTimer();
		stopRoastingTimer = new Timeline(new KeyFrame(new Duration(delay), event -> {
			if (state.getRoastInProgress()) {
				ToastNotification.create().title(Messages.m_("Roast duration exceeded")).text(
						Messages.m_("This roast seems to have run past the set time! You may want to stop roasting."))
						.showInfo();
			}
		}));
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
		// With auto detection enabled, one extra minute is allowed: a 900000 ms maximum gives a
		// 960000 ms timer.
		startStopRoastingTimer(appModel.getPreferences().getMaxRoastingTime()
				+ (appModel.getPreferences().isAutoDetectionEnabled() ? 60000 : 0));
		controlFutures.stream().forEach(f -> f.cancel(false));
		controlFutures.clear();
	}

	@Override
	public void roastingForced(RoastingModel roastingModel) {
		// The assertion only runs when assertions are enabled.
		assert Platform.isFxApplicationThread();
		// The timer restarts with the time left: a 900000 ms maximum and 300000 ms already roasted
		// give 600000.
		startStopRoastingTimer(
				appModel.getPreferences().getMaxRoastingTime() - roastingModel.getDuration().intValue());
		// The primary button switches to Stop, with Shift+Enter shown as its shortcut.
		mainPanelController.getPrimaryButton().setGraphic(Icon.STOP.load());
		mainPanelController.getPrimaryButton().setText(Messages.m_("Stop"));
		mainPanelController.getPrimaryButton().setOnAction(createStopHandler());
		mainPanelController.getPrimaryButton()
				.setTooltip(new Tooltip(Messages.m_("Stop"),
						KeyboardShortcut.SHIFT_ENTER));
		roastingChart.setStartMarker(roastingModel.getStartOffset());
		state.setPhase(JavaFxApplicationState.Phase.ROASTING);

		finishBetweenBatchModel();
	}

	@Override
	public void roastingAborted(RoastingModel roastingModel) {
		stopStopRoastingTimer();
	}

	@Override
	public void roastingStopped(RoastingModel roastingModel) {
		assert Platform.isFxApplicationThread();
		// Stopping cancels the overrun timer before the end marker is placed.
		stopStopRoastingTimer();

		roastingChart.setEndMarker(roastingModel.getDuration());
		state.setPhase(JavaFxApplicationState.Phase.STOPPED);

		if (appModel.getPreferences().isBetweenBatchProtocolEnabled()) {
			// Chart bounds are in seconds: a 600000 ms roast needs an upper bound of at least 600
			// + 240 = 840, and the bound is only raised, never lowered.
			long minBetweenBatchUpperBound = ((roastingModel.getDuration() / 1000L) + (240L));
			if (roastingChart.getTimeRangeUpperBound() < minBetweenBatchUpperBound) {
				roastingChart.setTimeRangeUpperBound(minBetweenBatchUpperBound);
			}
			// The between-batch annotation spans 15 minutes (900000 ms) after the roast's end.
			roastingChart.setBetweenBatchAnnotation(roastingModel.getDuration(),
					roastingModel.getDuration() + (15 * 60000));
		}
		// All three predictions are switched off, which through onPredictionToggled removes their
		// listeners and annotation.
		predictionPanel.beanPredictionOnProperty().set(false);
		predictionPanel.firstCrackPredictionOnProperty().set(false);
		predictionPanel.flickPredictionOnProperty().set(false);
	}

	@Override
	public void roastingFinalized(RoastingModel roastingModel) {

	}

	@Override
	public void startDetected(RoastingModel model, Date startDate) {
		// A detected start is handled like a user-forced start at the detected time.
		roastingManager.forceStart(model, startDate);
	}

	@Override
	public void truningPointDetected(RoastingModel model, Date turningPointDate) {
		// The model is updated on the calling thread, and only the chart marker goes through
		// runLater; the offset is in milliseconds, so a turning point 90 seconds after start gives
		// 90000.
		model.setTurningPoint(turningPointDate);
		long time = turningPointDate.getTime() - model.getStartDate().getTime();
		Platform.runLater(() -> roastingChart.addTimeMarker(time, Messages.m_("Turning point")));
	}

	@Override
	public void endDetected(RoastingModel model, Date endDate) {
		// Answering YES sets the detected end date before stopping, so the roast ends at the
		// detected time rather than the click time; NO leaves the roast running.
		Platform.runLater(() -> {
			Alert alert = JavaFxUtil.createAlert(Alert.AlertType.WARNING, Messages.m_("Curve analyzer"),
					Messages.m_("End of roast detected! Do you want to stop roasting?"), "button--warning",
					ButtonType.YES, ButtonType.NO);
			alert.resultProperty().addListener(e -> {
				if (ButtonType.YES.equals(alert.getResult())) {
					model.setEndDate(endDate);
					stopRoasting();
				}
			});
			JavaFxUtil.center(application.getStage(), alert).show();
		});
	}

	/*
	 * Event handling
	 */

	private void onRoastingChartResized(ChartViewer roastingChartPanel, ObservableValue value, Number oldValue,
			Number newValue) {
		// Keeps the flick prediction panel placed relative to the chart whenever the chart is
		// resized.
		setFlickPredictionPanelPosition(roastingChartPanel, flickPredictionPanel);
	}

	private void onUpdateChartRequested(ActionEvent e) {
		updateChart();
	}

	/**
	 * Consumed so the gesture does not propagate to parent nodes.
	 */
	private static void consumeGestureEvent(GestureEvent event) {
		event.consume();
	}

	/**
	 * Consumed so the touch does not propagate to parent nodes.
	 */
	private static void consumeTouchEvent(TouchEvent event) {
		event.consume();
	}

	private void openPasswordForgottenPage(URI passwordForgottenUri, ActionEvent e) {
		application.getHostServices().showDocument(passwordForgottenUri.toString());
	}

	private void onOffsetChanged(ObservableValue observable, Long oldValue, Long newValue) {
		// The offset is stored relative to the roast's length: a new value of 660000 with a 600000
		// ms roast stores 60000.
		appModel.getBetweenBatchModel().setOffset(newValue - roastingModel.getDuration());
	}

	private void onFinishRequested(ActionEvent e) {
		finishRoasting();
	}

	private void onProfileSelected(ObservableValue observable, Profile oldValue, Profile newValue) {
		// Reference comparison, so choosing the same profile again does not switch; the popup is
		// hidden either way.
		if (oldValue != newValue) {
			switchProfile(newValue);
		}
		profilePopup.hide();
	}

	private void onAbortRequested(ActionEvent e) {
		abortRoasting();
	}

	private void onForceStartRequested(ActionEvent e) {
		forceStart();
	}

	private void onPredictionToggled(CurveModel curveModel, CurvePredictionListener predictionListener,
			ObservableValue value, Boolean oldValue, Boolean newValue) {
		// Turning off detaches the listener, clears its state and removes the chart annotation;
		// turning on only attaches the listener.
		if (!newValue) {
			curveModel.removeListener(predictionListener);
			predictionListener.clear();
			roastingChart.removePredictionAnnotation();
		} else {
			curveModel.addListener(predictionListener);
		}
	}

	private void onChartPreferencesRequested(ActionEvent e) {
		showChartPreferences();
	}

	private void onPrimaryButtonClicked(MouseEvent e) {
		// Only a primary-button click during SETUP with the connection overridden is consumed and
		// turned into a button action.
		if (e.getButton() == MouseButton.PRIMARY && mainPanelController.isConnectedOveride()
				&& JavaFxApplicationState.Phase.SETUP.equals(state.getPhase())) {
			e.consume();
			mainPanelController.getPrimaryButton().fire();
		}
	}

	private void onStartRequested(ActionEvent e) {
		startRoasting();
	}

	private void onStartRequestedAgain(ActionEvent e) {
		startRoasting();
	}

	private void onReplayRequested(ActionEvent e) {
		replayRoasting();
	}

	private void onLoginWindowShown(WindowEvent e) {
		mainPanelController.getPreparationPanel().requestFocus();
	}

	private void onPausedChanged(ObservableValue observable, Boolean oldValue, Boolean newValue) {
		// The property means running, so true calls setPaused(false) on every replayer.
		replayers.forEach(r -> r.setPaused(!newValue));
	}

	private void onWarningDismissed(MessageBox warningPanel, ActionEvent e) {
		mainPanelController.removeMessagePanel(warningPanel);
	}

	private void onRoastInProgressChanged(ObservableValue value, Boolean oldValue, Boolean newValue) {
		// Only the false-to-true change shows the roast's profile, looked up by the roast's
		// profile key in the model's data; any other change clears the status.
		if (!oldValue && newValue) {
			updateStatus(roastingModel.getData().getProfiles().get(roastingModel.getRoast().getProfile()));
		} else {
			updateStatus(null);
		}
	}

	private void onProfilePopupKeyPressed(KeyEvent e) {
		// Escape closes the popup and is consumed so no other handler acts on it.
		if (e.getCode() == KeyCode.ESCAPE) {
			profilePopup.hide();
			e.consume();
		}
	}

	private void onSupportTicketRequested(SupportSidebar supportSlidingPanel, ActionEvent e) {
		// The subject and description are read from the sidebar when the request is fired.
		createSupportTicket(supportSlidingPanel.getSubject(), supportSlidingPanel.getDescription());
	}

}
