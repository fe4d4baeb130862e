/*
 * Drives the roast lifecycle from the JavaFX side: replaying or reference-tracking the selected
 * profile, suspending, aborting, stopping and finishing a roast, and confirming that the
 * application may close. Replay and tracking schedule Pausable tasks every second on the roasting
 * manager's executor, and those tasks pass their control writes to a single-thread "Control"
 * executor. The tasks and their futures are kept in two sets so that suspendRoasting can cancel
 * them. Stopping opens a between-batch model one second after the roast's end date. Finishing
 * validates the weights and offsets, finalizes the roast, and then merges the roast tail into that
 * between-batch model.
 */
package com.pelviria.roastingintelligence.ui;

import static org.pelviria.roastingintelligence.util.Messages.m_;
import static org.pelviria.roastingintelligence.util.Messages.p_;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.model.alarms.AlarmTriggeringPhase;
import com.pelviria.roastingintelligence.task.Pausable;
import com.pelviria.roastingintelligence.task.ReferenceTracker;
import com.pelviria.roastingintelligence.task.RoastReplayer;
import com.pelviria.roastingintelligence.ui.layout.FinishPanel;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.util.VeilSupport;
import com.pelviria.roastingintelligence.util.RenamingThreadFactory;
import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.BorderPane;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.BetweenBatchModel;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.MeasurementHub;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.SyncService;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.CommentListener;
import org.pelviria.roastingintelligence.model.ConnectionListener;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.TrackingListener;
import org.pelviria.roastingintelligence.util.DateUtil;
import org.pelviria.roastingintelligence.util.MathUtil;
import org.pelviria.roastingintelligence.util.NanoTime;
import org.pelviria.roastingintelligence.util.RoastFilters;

public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener,
		RoastingAnalyzerListener, SettingsListener, AutoStartListener, TrackingListener, ConnectionListener {

	private final RoastingIntelligenceApp application;
	/**
	 * A single thread runs the control writes handed over by replayers and trackers one at a time,
	 * in the order they are submitted.
	 */
	private final ExecutorService controlExecutor = Executors.newSingleThreadExecutor(new RenamingThreadFactory("Control"));
	/**
	 * Filled by replayRoasting and emptied by suspendRoasting, together with controlFutures.
	 * Copy-on-write sets let suspendRoasting iterate and clear them while tasks are being added.
	 */
	private final Set<Pausable> replayers = new CopyOnWriteArraySet<>();
	private final Set<ScheduledFuture<?>> controlFutures = new CopyOnWriteArraySet<>();
	private final JavaFxApplicationState state = new JavaFxApplicationState();
	private final AppModel appModel;
	private MeasurementHub measurementHub;
	private final RoastingManager roastingManager;
	private final SyncService syncService;
	private final ComponentManager componentManager;
	private final AlarmController alarmController = new AlarmController();
	/**
	 * Volatile because the scheduled replay and tracking tasks run off the FX thread, and the
	 * field is read when they are built.
	 */
	private volatile RoastingModel roastingModel;
	private MainPanelController mainPanelController;
	private FinishPanel finishPanel;
	private BorderPane mainPanel;

	/**
	 * Fails with an error dialog, before anything starts, when no profile is selected or the
	 * selection is not among the references. In tracking mode it collects the writable sources and
	 * schedules one ReferenceTracker after the loop. Otherwise it schedules one RoastReplayer per
	 * control channel.
	 */
	private void replayRoasting(final boolean referenceTrackerEnabled) {
		assert Platform.isFxApplicationThread();
		Data data = appModel.getData();
		if (appModel.getSelectedProfileId() == null || !data.getReferences().containsKey(appModel.getSelectedProfileId())) {
			JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), m_("No profile"), m_("No profile loaded!"));
			return;
		}
		Roast replayRoast = data.getReferences().get(appModel.getSelectedProfileId());

		// The control-to-replay mapping is built before startRoasting, so an unloaded profile is
		// reported before a roast begins. If startRoasting returns false, nothing is scheduled.
		Map<String, String> replayControlMeasurement = getReplayMeasurements(appModel.getActiveChannels(), replayRoast, referenceTrackerEnabled);

		if (!startRoasting()) return;

		Map<String, MeasurementReaderWriter> writableSources = new HashMap<>();

		for (Entry<String, String> entry : replayControlMeasurement.entrySet()) {
			String controlMeasurement = entry.getKey();
			String replayMeasurement = entry.getValue();
			// && binds tighter than ||. A channel is skipped if tracking is on and it is not a
			// tracking control, if its name does not match ".+[cC]ontrol", or if it is inactive.
			// For example, "airControl" passes the pattern, while "Control" alone fails because
			// ".+" needs at least one character first.
			if (referenceTrackerEnabled
					&& !Defaults.TRACKING_CONTROLS.contains(controlMeasurement)
					|| !controlMeasurement.matches(".+[cC]ontrol")
					|| !appModel.isChannelActive(controlMeasurement)) {
				continue;
			}

			MeasurementReaderWriter writableSource = findWritableSource(controlMeasurement);
			if (writableSource == null) {
				JavaFxUtil.showAlert(Alert.AlertType.WARNING, application.getStage(),
						m_("Error starting replay for {0}", m_(controlMeasurement)), m_("No writable source found to control!"));
				continue;
			}

			// Passes 0 as the last argument, where suspendRoasting passes the reset gas threshold
			// preference.
			initWritableSource(replayMeasurement, controlMeasurement, writableSource, 0);

			// These flags are set inside the loop, so they change only once at least one channel
			// passes the checks and has a writable source.
			state.setTracking(referenceTrackerEnabled);
			state.setTrackingPhase(JavaFxApplicationState.TrackingPhase.IDLE);
			state.setReplayStarted(true);
			state.setReplaying(true);
			if (referenceTrackerEnabled) {
				writableSources.put(controlMeasurement, writableSource);
			} else {
				long time = NanoTime.currentTimeMillis();
				// Computes the delay to 250 ms before the next whole second. At time 12_345_678
				// the next second is 12_346_000, the gap is 322, and the delay is 72 ms. Past 750
				// ms into a second the delay is negative, which the schedule methods treat as
				// immediate execution.
				int initialDelay = (int) (((time / 1000) * 1000) + 1000 - time - 250);
				Pausable replayer = new RoastReplayer(replayMeasurement, controlMeasurement, writableSource, roastingModel, replayRoast,
						c -> controlExecutor.execute(c));
				replayers.add(replayer);
				controlFutures.add(roastingManager.getExecutor().scheduleAtFixedRate(replayer, initialDelay, 1000, TimeUnit.MILLISECONDS));
			}
		}

		// One tracker drives every collected source, using the same sub-second alignment as the
		// replayers. This controller is passed to it twice.
		if (referenceTrackerEnabled) {
			long time = NanoTime.currentTimeMillis();
			int initialDelay = (int) (((time / 1000) * 1000) + 1000 - time - 250);
			Pausable replayer = new ReferenceTracker(writableSources, roastingModel, roastingManager,
					c -> controlExecutor.execute(c), this, this
			);
			replayers.add(replayer);
			controlFutures.add(roastingManager.getExecutor().scheduleAtFixedRate(
					replayer, initialDelay, 1000, TimeUnit.MILLISECONDS));
		}
	}

	/**
	 * Updates the internal model with the current time as the roast start information.
	 */
	private void forceStart() {
		roastingManager.forceStart(roastingModel, DateUtil.newDateTruncated(3));
	}

	/**
	 * Cancels all scheduled control tasks, resets the writable sources and clears the replay and tracking state.
	 */
	private void suspendRoasting() {
		// stores the reference and comments panels for the current phase
		TitledPane referencePanel = mainPanelController.getReferencePanel();
		TitledPane commentsPanel = mainPanelController.getCommentsPanel();
		// Only the ROASTING and STOPPED phases store the panels, each under its own keys. Any
		// other phase stores nothing.
		if (state.getPhase() == JavaFxApplicationState.Phase.ROASTING) {
			componentManager.store(referencePanel, "RoastReferenceTitledPane");
			componentManager.store(commentsPanel, "RoastCommentsTitledPane");
		} else if (state.getPhase() == JavaFxApplicationState.Phase.STOPPED) {
			componentManager.store(referencePanel, "PostRoastReferenceTitledPane");
			componentManager.store(commentsPanel, "PostRoastCommentsTitledPane");
		}

		// cancel(false) lets a run already in progress finish instead of interrupting it. Both
		// sets are cleared only when replayers exist.
		if (!replayers.isEmpty()) {
			controlFutures.forEach(f -> f.cancel(false));
			controlFutures.clear();
			replayers.clear();
		}

		Data data = appModel.getData();
		// Each control source of the selected profile is re-initialised with the reset gas
		// threshold. This happens before tracking is cleared below, so getReplayMeasurements sees
		// the same tracking flag that replayRoasting used and maps the same channels.
		if (appModel.getSelectedProfileId() != null && data.getReferences().containsKey(appModel.getSelectedProfileId())) {
			Roast profile = appModel.getData().getReferences().get(appModel.getSelectedProfileId());
			Map<String, String> replayControlMeasurement = getReplayMeasurements(appModel.getActiveChannels(), profile,
					state.isTracking());
			for (Entry<String, String> entry : replayControlMeasurement.entrySet()) {
				String controlMeasurement = entry.getKey();
				String replayMeasurement = entry.getValue();
				initWritableSource(replayMeasurement, controlMeasurement, findWritableSource(controlMeasurement),
						appModel.getPreferences().getResetGasThreshold());
			}
		}
		state.setReplaying(false);
		state.setReplayStarted(false);
		state.setTracking(false);
		state.setTrackingPhase(JavaFxApplicationState.TrackingPhase.IDLE);
		// Alarms attached for the roast are released when control stops.
		alarmController.getAlarmService().detach();
	}

	/**
	 * Asks for confirmation with the OK button relabelled "Discard". Any other answer returns with
	 * the roast untouched. The method throws if no roasting model is set.
	 */
	private void abortRoasting() {
		assert Platform.isFxApplicationThread();
		if (roastingModel == null) throw new IllegalStateException("No roasting model set");

		Alert alert = JavaFxUtil.createAlert(Alert.AlertType.WARNING,
				m_("Abort roasting"),
				m_("Do you want to abort this roast and discard all recorded data?"),
				"button--warning",
				ButtonType.OK, ButtonType.CANCEL);
		Button okButton = (Button) alert.getDialogPane().lookupButton(ButtonType.OK);
		okButton.setText(m_("Discard"));
		Optional<ButtonType> result = JavaFxUtil.center(application.getStage(), alert).showAndWait();

		if (result.get() != ButtonType.OK) {
			return;
		}
		// A primary button still holding a ConfirmStopHandler is reset so that it does not stay in
		// its confirm state after the abort.
		if (mainPanelController.getPrimaryButton().getOnAction() instanceof JavaFxController.ConfirmStopHandler) {
			ConfirmStopHandler stopHandler = (ConfirmStopHandler) mainPanelController.getPrimaryButton().getOnAction();
			stopHandler.reset(mainPanelController.getPrimaryButton());
		}
		// Control tasks are cancelled and sources reset before the manager discards the roast.
		suspendRoasting();

		roastingManager.abortRoasting(roastingModel);

		// Check if we're currently running a between batch recording
		if (appModel.getBetweenBatchLog() == null && appModel.getBetweenBatchModel() != null) {
			// With no log present, finishBetweenBatchModel skips the log update, so it only
			// detaches the model from the hub and clears it. If both a log and a model exist, or
			// neither does, nothing happens here.
			finishBetweenBatchModel();
		} else if (appModel.getBetweenBatchLog() != null && appModel.getBetweenBatchModel() == null) {
			// A between batch log exists but has no model yet, so start one now
			Date startDate = new Date(
					MathUtil.floorLong(NanoTime.currentTimeMillis() + 1000, 1000));
			initBetweenBatchModel(startDate);
			if (appModel.getPreferences().isBetweenBatchProtocolEnabled()) {
				// The timer is shown from 0 only when the between-batch protocol preference is on.
				mainPanelController.showBetweenBatchTimer(0);
			} else {
				mainPanelController.hideBetweenBatchTimer();
			}
		}
		switchToStartPanel();
		state.setRoastConsistent(true);
	}

	/**
	 * Creates the model, stores it on appModel and registers it with the measurement hub. Comment
	 * additions and removals are mirrored onto the between-batch chart's "beanTemperature" series.
	 * Alarms are attached only when the sound-on-events preference is enabled.
	 */
	private void initBetweenBatchModel(Date startDate) {
		BetweenBatchModel betweenBatchModel = new BetweenBatchModel(appModel, startDate);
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
		if (appModel.getPreferences().isSoundAlarmOnEventsEnabled()) {
			alarmController.getAlarmService().attach(betweenBatchModel, AlarmTriggeringPhase.BETWEEN_BATCHES);
		}
	}

	/**
	 * Does nothing without a model. The log is updated only when one exists, but the model is
	 * removed from the hub and cleared in either case.
	 */
	private void finishBetweenBatchModel() {
		BetweenBatchModel betweenBatchModel = appModel.getBetweenBatchModel();
		if (betweenBatchModel != null) {
			// Finish and save the model
			measurementHub.removeModel(betweenBatchModel);
			if (appModel.getBetweenBatchLog() != null) {
				roastingManager.updateBetweenBatchLog(appModel.getBetweenBatchLog(), betweenBatchModel);
			}
			appModel.setBetweenBatchModel(null);
		}
	}

	/**
	 * Expects a between-batch model to exist, as created by stopRoasting, because
	 * getBetweenBatchModel() is dereferenced directly. Curve keys are compared with the effective
	 * end date in epoch milliseconds.
	 */
	private void syncBetweenBatchModel() {
		for (Channel channel : roastingModel.getChannels()) {
			CurveModel roastCurve = roastingModel.getCurveModel(channel).getRootModel();
			CurveModel betweenBatchCurve = appModel.getBetweenBatchModel().getCurveModel(channel).getRootModel();
			// An empty between-batch curve is skipped, since firstKey cannot be taken from an
			// empty map.
			if (betweenBatchCurve.getValues().isEmpty()) continue;
			// When the roast curve reaches into the between-batch range, the roast data from
			// effective end + 1000 ms onward is copied over, and putAll overwrites any equal
			// timestamps. Otherwise, between-batch points at or before the effective end are
			// dropped.
			if (roastCurve.getValues().lastKey() >= betweenBatchCurve.getValues().firstKey()) {
				// Copy the roast data starting one second after the effective end into the between batch curve
				betweenBatchCurve.getValues().putAll(roastCurve.tailCurve(roastingModel.getEffectiveEndDate().getTime() + 1000));
			} else {
				// An explicit iterator lets entries be removed while iterating.
				Iterator<Long> it = betweenBatchCurve.getValues().keySet().iterator();
				while (it.hasNext()) {
					long t = it.next();
					if (t <= roastingModel.getEffectiveEndDate().getTime()) {
						it.remove();
					}
				}
			}
		}
	}

	@Override
	public void stopRoasting() {
		assert Platform.isFxApplicationThread();
		suspendRoasting();
		roastingManager.stopRoasting(roastingModel);

		initBetweenBatchModel(new Date(roastingModel.getEndDate().getTime() + 1000));
		switchToFinishPanel();
	}

	@Override
	public void finishRoasting() {
		assert Platform.isFxApplicationThread();

		// The post-roast panels are stored before validation, so they are kept even when a check
		// below rejects the input.
		TitledPane referencePanel = mainPanelController.getReferencePanel();
		componentManager.store(referencePanel, "PostRoastReferenceTitledPane");

		TitledPane commentsPanel = mainPanelController.getCommentsPanel();
		componentManager.store(commentsPanel, "PostRoastCommentsTitledPane");

		Double maxStartWeight = roastingModel.getMaxStartWeight();
		double start = finishPanel.getStartWeight().doubleValue();
		double end = finishPanel.getEndWeight().doubleValue();

		// Each check shows an error and returns before the model is changed. For example, start 10
		// and end 12 fails the last check, while equal weights pass.
		if (start < 0) {
			JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), m_("Error"), m_("Start weight is negative!"));
			return;
		}
		if (end < 0) {
			JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), m_("Error"), m_("End weight is negative!"));
			return;
		}
		if (maxStartWeight != null && start > maxStartWeight) {
			JavaFxUtil.showAlert(Alert.AlertType.ERROR,
					application.getStage(), m_("Error"),
					m_("Start weight is larger than the machine's capacity!"));
			return;
		}
		if (start < end) {
			JavaFxUtil.showAlert(Alert.AlertType.ERROR,
					application.getStage(), m_("Error"),
					m_("End weight is greater than start weight!"));
			return;
		}

		Roast roast = roastingModel.getRoast();

		// The end offset is the panel end time minus the recorded duration. For example, a
		// duration of 600_000 and an end time of 590_000 give an end offset of -10_000.
		roastingModel.setEndOffset(finishPanel.getEndTime() - roastingModel.getDuration());
		roastingModel.setStartOffset(finishPanel.getStartTime());
		// Curves are checked only when an offset is non-zero. The first curve extending past the
		// duration triggers a single confirmation, and break stops further prompts.
		if ((roastingModel.getStartOffset() != 0 || roastingModel.getEndOffset() != 0)) {
			for (CurveModel curve : roastingModel.getCurves().values()) {
				if (!curve.getValues().isEmpty() && curve.getValues().lastKey() > roastingModel.getDuration()) {
					Alert alert = JavaFxUtil.createAlert(Alert.AlertType.WARNING,
							m_("Warning"),
							m_("Some curves range past the end time of the roast and will be cropped!\n" +
									"Do you want to proceed and trim the curves?"),
							"button--warning",
							ButtonType.YES,
							ButtonType.NO);
					alert.getDialogPane().setMinWidth(600.0);
					Optional<ButtonType> result = JavaFxUtil.center(application.getStage(), alert).showAndWait();

					if (result.get() != ButtonType.YES) {
						return;
					}
					break;
				}
			}
		}
		// A size mismatch means some comments fall outside the cropped range and would be dropped.
		if (roastingModel.getCroppedComments().size() != roastingModel.getComments().size()) {
			Alert alert = JavaFxUtil.createAlert(Alert.AlertType.WARNING,
					m_("Warning"),
					m_("One or more comments are out of the time range and will be removed if you don't adjust their times in the comments window!\n" +
							"Or do you want to proceed and drop them?"),
					"button--warning",
					ButtonType.YES,
					ButtonType.NO);
			alert.getDialogPane().setMinWidth(600.0);
			Optional<ButtonType> result = JavaFxUtil.center(application.getStage(), alert).showAndWait();

			if (result.get() != ButtonType.YES) {
				return;
			}
		}
		// The start weight is stored in the preference's weight unit. Each roast value is added to
		// the measures only when the panel supplies an amount.
		roastingModel.getRoast().setStartWeight(new Measure(
				finishPanel.getStartWeight().doubleValue(), roastingModel.getPreferences().getWeightUnit()));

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

		// The roast returned by finalizeRoasting replaces the local one and is the one added to
		// the recent roasts.
		roast = roastingManager.finalizeRoasting(appModel, roastingModel, finishPanel.getEndWeight().doubleValue(),
				finishPanel.getNotes());
		appModel.addRecentRoast(roast);
		mainPanelController.populateProductionPanel(appModel.getRecentRoasts());

		syncService.uploadRoasts();
		// Each source lot found in the data has the transaction weight, converted to the lot's
		// unit, subtracted. Lots not in the data are skipped.
		for (LotTransaction transaction : roastingModel.getRoast().getLot().getSources()) {
			Lot sourceLot = roastingModel.getData().getLots().get(transaction.getLot());
			if (sourceLot != null) {
				sourceLot.setWeight(sourceLot.getWeight().subtract(transaction.getWeight().toUnit(sourceLot.getWeight().getUnit())));
			}
		}

		// Select the first scheduled entry of the production list
		if (appModel.getCurrentScheduleId() != null) {
			// runLater defers the selection until after this handler returns, so it runs after
			// resetSchedule and the repopulated production list below.
			Platform.runLater(() ->
					mainPanelController.getProductionList().getItems().stream()
							.filter(e -> e instanceof Scheduled)
							.findFirst().ifPresent(s -> selectSchedule((Scheduled) s)));
		}

		resetSchedule();
		mainPanelController.populateProductionPanel(appModel.getScheduledRoasts().values(), state);
		mainPanelController.getPrimaryButton().disableProperty().unbind();

		// Merging happens only after finalization, so it uses the final effective end date.
		syncBetweenBatchModel();
		switchToStartPanel();
	}

	/**
	 * Locks the window manager, hides every showing window, and disables the application menu. The
	 * finally block restores the menu and unlocks on every return path.
	 */
	private boolean confirmClose() {
		WindowManager wm = WindowManager.get();
		wm.lock();
		// Iterates over a copy so that hiding windows does not change the collection being walked.
		new HashSet<>(wm.showingWindows()).forEach(w -> w.hide());
		if (mainPanel != null) {
			VeilSupport.disableApplicationMenu(mainPanel.getScene());
		}
		try {
			// A roast in progress is confirmed first, and answering No keeps the application open.
			if (state.getRoastInProgress()) {
				Alert alert = JavaFxUtil.createAlert(Alert.AlertType.WARNING,
						m_("Window closing"),
						m_("A roast is in progress! Do you really want to close the application?"),
						"button--warning",
						ButtonType.YES,
						ButtonType.NO);
				Optional<ButtonType> result = JavaFxUtil.center(application.getStage(), alert).showAndWait();

				if (result.get() != ButtonType.YES) {
					return false;
				}
			}
			File[] unsynchedFiles = appModel.getRoastPersister().getFilesToUpload(RoastFilters.FILE_FILTER);
			// Closes without asking when a restart is required or no files await upload, including
			// when the list is null.
			if (appModel.isRestartRequired() || unsynchedFiles == null || unsynchedFiles.length <= 0) {
				return true;
			}

			Alert alert = JavaFxUtil.createAlert(Alert.AlertType.WARNING,
					m_("Synchronization pending"),
					p_(
							"An unsynchronized file is still waiting for upload!",
							"{0} unsynchronized files are still waiting for upload!",
							unsynchedFiles.length
					) + "\n" +
							m_("Do you really want to close the application?") + "\n\n" +
							m_("Note: all data is stored locally on your computer and will be uploaded the next time you log on and " +
									"are connected to the internet."),
					"button--warning",
					ButtonType.YES,
					ButtonType.NO);
			Optional<ButtonType> result = JavaFxUtil.center(application.getStage(), alert).showAndWait();
			// Only an explicit Yes allows closing.
			return result.get() == ButtonType.YES;
		} finally {
			if (mainPanel != null) {
				VeilSupport.enableApplicationMenu(mainPanel.getScene());
			}
			wm.unlock();
		}
	}
}
