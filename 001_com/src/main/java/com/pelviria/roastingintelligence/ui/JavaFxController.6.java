/*
 * Drives the JavaFX side of a roasting session. It builds the login window, validates the
 * preparation form before starting a roast, switches the main panel to the finish form, runs the
 * between-batch timer dialogs and toasts, reports measurement-source readiness, and schedules
 * writes that replay a reference roast's control values. The methods share `state`,
 * `mainPanelController` and the volatile `roastingModel`. `startRoasting` must run on the FX
 * thread and only while no model exists. `switchToFinishPanel` and the control helpers rely on the
 * model it creates.
 */
package com.pelviria.roastingintelligence.ui;
import com.pelviria.roastingintelligence.task.control.WriteCommand;
import com.pelviria.roastingintelligence.ui.components.ToastNotification;
import com.pelviria.roastingintelligence.ui.components.Tooltip;
import com.pelviria.roastingintelligence.ui.layout.FinishPanel;
import com.pelviria.roastingintelligence.ui.layout.LoginWindowController;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.util.ActionBuilder;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;
import com.pelviria.roastingintelligence.ui.util.PlatfromScheduler;
import com.pelviria.util.model.Unit;
import java.math.BigDecimal;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TitledPane;
import javafx.scene.text.Font;
import javafx.stage.Screen;
import javafx.stage.WindowEvent;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.MeasurementHub;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.BeepListener;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.GiesenPlcSource;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.CommentListener;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.ui.chart.CurveChart;
import org.pelviria.roastingintelligence.util.BoolMap;
import org.pelviria.roastingintelligence.util.MathUtil;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.NanoTime;

public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener,
		RoastingAnalyzerListener, SettingsListener {
	private final Log log = LogFactory.getLog(JavaFxController.class);

	/**
	 * Holds the futures of the control writes scheduled by initWritableSource; a copy-on-write set
	 * can be iterated without locking while other threads add to it.
	 */
	private final Set<ScheduledFuture<?>> controlFutures = new CopyOnWriteArraySet<ScheduledFuture<?>>();

	private final RoastingIntelligenceApp application;
	/**
	 * Shared UI state: phase, current scheduled id, whether the between-batch timer is stopped,
	 * and the roast-consistent flag.
	 */
	private final JavaFxApplicationState state = new JavaFxApplicationState();
	private final PreferencesStore preferences;
	private final AppModel appModel;
	private final RoastingManager roastingManager;
	private final CsarConnection connection;
	private final ComponentManager componentManager;
	private MeasurementHub measurementHub;
	/**
	 * Stays null until startRoasting creates it, and startRoasting refuses to run while it is set;
	 * volatile so a value written on the FX thread is visible to other threads.
	 */
	private volatile RoastingModel roastingModel;
	private MainPanelController mainPanelController;

	private CurveChart roastingChart;

	private FinishPanel finishPanel;
	/**
	 * Filled by startRoasting in the key order of the preparation panel's lot map, and persisted
	 * under "RoastingStartPanel.selectedLots".
	 */
	private Long[] selectedLotIds;

	private List<String> setupWarnings;

	/**
	 * Must run on the FX thread once a roast has ended, and relies on roastingModel and
	 * finishPanel being set.
	 */
	private void switchToFinishPanel() {
		assert Platform.isFxApplicationThread();
		// Clears the roast-consistent flag before the finish form is shown.
		state.setRoastConsistent(false);

		roastingChart.setEndMarker(roastingModel.getDuration());

		// The between-batch timer starts from the time elapsed since the between-batch model
		// began; a start 90 000 ms ago shows 90000.
		if (appModel.getPreferences().isBetweenBatchProtocolEnabled()) {
			mainPanelController.showBetweenBatchTimer(NanoTime
					.currentTimeMillis()
					- appModel.getBetweenBatchModel().getStartDate().getTime());
		} else {
			mainPanelController.hideBetweenBatchTimer();
		}
		// The primary button is repurposed as Save: icon, text and action are all replaced.
		mainPanelController.getPrimaryButton().setGraphic(Icon.UPLOAD.load());
		mainPanelController.getPrimaryButton().setText(Messages.m_("Save"));
		mainPanelController.getPrimaryButton().setOnAction(
				e -> onFinishRequested(e));
		// Save stays disabled while any of the four form fields is null, so a roast whose end
		// weight amount is null cannot be saved until one is entered.
		mainPanelController
				.getPrimaryButton()
				.disableProperty()
				.bind(finishPanel
						.startTimeProperty()
						.isNull()
						.or(finishPanel.endTimeProperty().isNull())
						.or(finishPanel.startWeightProperty().isNull())
						.or(finishPanel.endWeightProperty().isNull()));

		mainPanelController.getPrimaryButton().setTooltip(
				new Tooltip(Messages.m_("Save"),
						KeyboardShortcut.SHIFT_CTRL_ENTER));

		// The form is prefilled with start 0, end at the roast duration, and the start weight's
		// unit for both weights.
		finishPanel.setStartTime(0L);
		finishPanel.setEndTime(roastingModel.getDuration());
		finishPanel.setUnit(roastingModel.getRoast().getStartWeight()
				.getUnit());
		finishPanel.setStartWeight(roastingModel.getRoast().getStartWeight()
				.getAmount());
		finishPanel.setEndWeight(roastingModel.getRoast().getEndWeight()
				.getAmount());
		// Both roast values and the notes are cleared, so entries from an earlier roast do not
		// carry over.
		finishPanel.setRoastValue1(null);
		finishPanel.setRoastValue1Unit(appModel.getPreferences()
				.getRoastValueUnit());
		finishPanel.setRoastValue2(null);
		finishPanel.setRoastValue2Unit(appModel.getPreferences()
				.getRoastValue2Unit());
		finishPanel.setNotes(null);

		// End-time edits are passed to onOffsetChanged, with the old and new values cast to Long.
		finishPanel.endTimeProperty().addListener(
				(ChangeListener) (observable, oldValue, newValue) -> onOffsetChanged(
						observable, (Long) oldValue, (Long) newValue));
		mainPanelController.getCenterPanel().setLeft(finishPanel);
		// Titled panes are restored 500 ms later, and only while visible, under post-roast keys
		// that differ from the keys startRoasting uses.
		PlatfromScheduler
				.schedule(
						() -> {
							TitledPane referencePanel = mainPanelController
									.getReferencePanel();
							if (referencePanel.isVisible())
								componentManager
										.restore(
												referencePanel,
												"PostRoastReferenceTitledPane");
							TitledPane commentsPanel = mainPanelController
									.getCommentsPanel();
							if (commentsPanel.isVisible())
								componentManager
										.restore(
												commentsPanel,
												"PostRoastCommentsTitledPane");
						}, 500, TimeUnit.MILLISECONDS);
	}

	/**
	 * The selected id is read before the search is reset, so the same profile is re-selected from
	 * the freshly loaded list.
	 */
	private void resetProfiles() {
		Long selectedProfileId = appModel.getSelectedProfileId();
		mainPanelController.getPreparationPanel().getProfileSearch()
				.reset(appModel.getData().getProfiles().values());
		mainPanelController
				.getPreparationPanel()
				.getProfileSelect()
				.getSelectionModel()
				.select(
						appModel.getData().getProfiles().get(selectedProfileId));
	}

	/**
	 * Records the scheduled id in both the app model and the UI state before showing it in the
	 * preparation panel.
	 */
	private void selectSchedule(Scheduled scheduled) {
		appModel.setCurrentScheduledId(scheduled.getId());
		state.setScheduled(scheduled.getId());
		mainPanelController.getPreparationPanel().setSelectedScheduled(
				scheduled, appModel);
	}

	/**
	 * Clears the scheduled id in both places but leaves the preparation panel as it is.
	 */
	private void resetSchedule() {
		appModel.setCurrentScheduledId(null);
		state.setScheduled(null);
	}

	/**
	 * A running timer needs confirmation before it is reset; a stopped one is reset at once
	 * without a dialog.
	 */
	private void resetBetweenBatchLog(ActionEvent ae) {
		if (!state.isBetweenBatchStopped()) {
			Alert alert = JavaFxUtil.createAlert(Alert.AlertType.WARNING,
					Messages.m_("Reset between batch timer"), Messages.m_(
					"Are you sure you want to continue?\n\n"
					+ "The timer will start again from 00:00 and the between batch data recorded so far will be lost."), "button--warning",
					ButtonType.CANCEL, ButtonType.OK);
			alert.getDialogPane().setMaxWidth(400);
			((Button) alert.getDialogPane().lookupButton(ButtonType.OK))
					.setText(Messages.m_("Reset timer"));
			// Only an OK result resets the timer; Cancel or closing the dialog leaves the recorded
			// data in place.
			alert.resultProperty().addListener(e -> {
				if (ButtonType.OK.equals(alert.getResult())) {
					resetBetweenBatchLog();
				}
			});
			JavaFxUtil.applyButtonStyles(alert, "button--warning");
			// showAndWait blocks the caller until the dialog closes, so the reset, if any, has run
			// by the time this returns.
			JavaFxUtil.center(application.getStage(), alert).showAndWait();
		} else {
			resetBetweenBatchLog();
		}
	}

	/**
	 * Resets the model, clears the stopped flag and hides the "time exceeded" toast by the same
	 * tag that stopBetweenBatchLogAndNotify gives it.
	 */
	private void resetBetweenBatchLog() {
		appModel.getBetweenBatchModel().reset();
		state.setBetweenBatchStopped(false);
		ToastNotification.hide("BETWEEN_BATCH_TOAST_TAG");
	}

	private void stopBetweenBatchLog(ActionEvent ae) {
		stopBetweenBatchLog();
	}

	/**
	 * The stopped flag is set in both the UI state and the between-batch model.
	 */
	private void stopBetweenBatchLog() {
		state.setBetweenBatchStopped(true);
		appModel.getBetweenBatchModel().setStopped(true);
	}

	/**
	 * Stops the timer and shows a warning toast stating a 15-minute limit; the toast's action
	 * calls the model's reset directly.
	 */
	private void stopBetweenBatchLogAndNotify() {
		stopBetweenBatchLog();
		ToastNotification
				.create()
				.tag("BETWEEN_BATCH_TOAST_TAG")
				.title(Messages.m_("Between batches time exceeded"))
				.text(Messages.m_(
						"The recording limit of {0} minutes was exceeded and the between batch protocol is now stopped.",
						15L))
				.action(
						new ActionBuilder(Messages.m_("Restart between batch protocol"), e -> appModel.getBetweenBatchModel().reset()).build())
				.showWarning();
	}

	/**
	 * The curve check does not depend on the source, so a missing or empty curve makes this return
	 * null for every source; otherwise the first MeasurementReaderWriter is returned.
	 */
	private MeasurementReaderWriter findWritableSource(String measurementName) {
		for (MeasurementSource source : measurementHub.getMeasurementSources()) {
			if (!(source instanceof MeasurementReaderWriter))
				continue;

			CurveModel curve = roastingModel.getCurves().get(measurementName);
			if (curve == null || curve.getValues().isEmpty())
				continue;

			return (MeasurementReaderWriter) source;
		}

		return null;
	}

	/**
	 * Schedules one write that sets a control measurement to the reference roast's starting value
	 * after delayInSeconds. It returns silently on a negative delay or when the selected profile
	 * has no reference roast.
	 */
	private void initWritableSource(String replayMeasurement,
			String controlMeasurement, Unit sourceUnit,
			MeasurementReaderWriter writableSource, long delayInSeconds) {
		if (delayInSeconds < 0)
			return;

		Roast replayRoast = roastingModel.getData().getReferences()
				.get(appModel.getSelectedProfileId());
		if (replayRoast == null)
			return;

		// When the source supports auto mode, the write proceeds only if the current mode is known
		// and controlMeasurement is the measurement for that mode; a null mode aborts.
		if (writableSource.getFactory().supportsAutoMode(controlMeasurement)) {
			Boolean autoMode = writableSource.getAutoMode(controlMeasurement);
			if (autoMode == null)
				return;
			if (autoMode) {
				if (!controlMeasurement.equals(writableSource.getFactory()
						.getAutoModeMeasurement(controlMeasurement)))
					return;
			} else {
				if (!controlMeasurement.equals(writableSource.getFactory()
						.getManualModeMeasurement(controlMeasurement)))
					return;
			}
		}

		// A missing replay curve leaves replayUnit null, and then nothing is scheduled, because
		// the guard below also needs the curve.
		Curve curve = replayRoast.getCurves().get(replayMeasurement);
		Unit replayUnit = curve != null ? curve.getUnit() : null;

		// A write needs a point at key 0 but prefers the point at key 1000; for a curve {0: 50,
		// 1000: 55} the value 55 is converted from the replay unit to the source unit and written.
		if (curve != null && curve.containsKey(0L)) {
			Double value = curve.containsKey(1000L) ? sourceUnit.from(
					BigDecimal.valueOf(curve.get(1000L)), replayUnit)
					.doubleValue() : sourceUnit.from(
					BigDecimal.valueOf(curve.get(0L)), replayUnit).doubleValue();
			log.info(String.format("Scheduling %s reset to %s after %s seconds",
					controlMeasurement, value, delayInSeconds));
			// The WriteCommand runs on the roasting manager's executor, and its future is kept in
			// controlFutures.
			controlFutures
					.add(roastingManager.getExecutor().schedule(
							new WriteCommand(writableSource, controlMeasurement,
									value), delayInSeconds, TimeUnit.SECONDS));
		}
	}

	/**
	 * Reads a PLC version encoded as major*100+minor and reports versions older than
	 * NON_LEGACY_VERSION.
	 */
	private void checkGiesenVersion(GiesenPlcSource giesenSource) {
		int plcVersionNr = 0;
		Version version = null;
		try {
			plcVersionNr = giesenSource.getVersion();
			// For example, 312 becomes "3.12" and 305 becomes "3.5", because the minor part is
			// printed without padding.
			version = new Version(String.format("%d.%d", plcVersionNr / 100,
					plcVersionNr % 100));
		} catch (Exception ex) {
			// On failure, version stays null and the method falls through to the plain "Connected"
			// log, showing the raw number (0 if getVersion itself threw).
			log.error("Error checking Giesen PLC version", ex);
		}
		if (version != null
				&& version.compareTo(GiesenPlcSource.NON_LEGACY_VERSION) < 0) {
			log.warn(MessageFormat.format(
					"{0}: Version {1} (< {2}) not supported!", giesenSource
							.getClass().getSimpleName(), version,
					GiesenPlcSource.NON_LEGACY_VERSION));
			// Besides the log, an ERROR message naming the source's factory class is sent to the
			// user.
			publishMessage(
					MessageListener.MessageType.ERROR,
					Messages.m_(
							"{0}: Version {1} (< {2}) not supported!",
							Messages.m_(giesenSource.getFactory().getClass()
									.getSimpleName()), version,
							GiesenPlcSource.NON_LEGACY_VERSION));

		} else {
			if (version != null) {
				log.info(String.format("Connected to Giesen PLC version %s",
						version));
			} else {
				log.info(String.format("Connected to Giesen PLC %s",
						plcVersionNr));
			}
		}

	}

	@Override
	public void statusChanged(MeasurementSource source) {
		// The argument is ignored: readiness of every source is rebuilt on the FX thread, and each
		// ready Giesen source has its version rechecked on every status change.
		Platform.runLater(() -> {
			BoolMap<MeasurementSource> ready = new BoolMap<MeasurementSource>();

			for (MeasurementSource source1 : measurementHub
					.getMeasurementSources()) {
				if (source1.isReady() && source1 instanceof GiesenPlcSource) {
					checkGiesenVersion((GiesenPlcSource) source1);
				}
				ready.put(source1, source1.isReady());
			}

			// Connected when the BoolMap's getOr over the ready flags reports true.
			boolean connected = ready.getOr();

			if (connected) {
				// The plural form depends on the total number of sources, not the ready ones; with
				// 2 of 3 ready the text becomes "Sources connected (2/3)".
				String connectedText = Messages.p_("Source connected",
						"Sources connected", ready.size());
				if (ready.size() > 1) {
					connectedText += String.format(" (%d/%d)",
							ready.getTrueCount(), ready.size());
				}
				mainPanelController.setConnected(connectedText);
			} else {
				mainPanelController.setDisconnected();
			}
		});
	}

	@Override
	public void start(List<String> setupWarnings) throws Throwable {
		this.setupWarnings = setupWarnings;

		log.info("Default font: " + Font.getDefault());
		int i = 0;
		for (Screen screen : Screen.getScreens()) {
			log.info(String.format("Screen %d: %s", i++, screen));
		}

		// Resolving an absolute path replaces the path of the app URI while keeping its scheme and
		// host.
		URI passwordForgottenUri = appModel.getUri().resolve(
				"/registration/passwordforgotten");

		FXMLLoader fxmlLoader = loadPage("layout/LoginWindow.fxml");

		Parent root = fxmlLoader.getRoot();
		LoginWindowController loginController = fxmlLoader.getController();
		loginController.setUserName(appModel.getUserName());
		loginController.setPassword(appModel.getPassword());
		loginController.setRememberMe(appModel.getRememberPassword());
		loginController.setAppModel(appModel);
		loginController.setConnection(connection);
		// A successful login continues in proceedLogin.
		loginController.setSuccessAction(this::proceedLogin);
		loginController.setPasswordForgottenAction(
				e -> openPasswordForgottenPage(passwordForgottenUri, e));

		application.getStage().setOnCloseRequest(
				new EventHandler<WindowEvent>() {
					private final AtomicBoolean quitting = new AtomicBoolean();

					@Override
					public void handle(WindowEvent e) {
						// compareAndSet ignores a second close request while doClose is still
						// running; the finally block reopens the guard even if doClose throws.
						if (quitting.compareAndSet(false, true)) {
							try {
								doClose();
							} finally {
								quitting.set(false);
							}
						}
						// Every close request is consumed, so JavaFX never closes the window on
						// its own and closing is left to doClose.
						e.consume();
					}
				});
		application.switchScene(Messages.m_("Login"), root);
		application.getStage().show();
		// Resizing is disabled in a later FX pulse, after the stage has been shown.
		Platform.runLater(() -> application.getStage().setResizable(false));
		componentManager.restore(application.getStage(),
				"LoginWindow");

		// Auto-login only runs when the app model reports stored credentials.
		if (appModel.areCredentialsSet()) {
			loginController.handleAutoLogin();
		}
	}

	@Override
	public boolean startRoasting() {
		// Must run on the FX thread; returns false after a critical message when validation fails,
		// and true once the progress panel is shown.
		assert Platform.isFxApplicationThread();
		if (roastingModel != null)
			throw new IllegalStateException("Roasting model already set");

		NanoTime.sync();

		// Live curves of all active channels are cleared before validation, so they are emptied
		// even when the start is then refused.
		for (Channel channel : appModel.getActiveChannels()) {
			measurementHub.getCurveModel(channel).getRootModel().getValues()
					.clear();
			measurementHub.getCurveModel(channel).getRootModel()
					.fireCurveChanged();
		}

		if (appModel.getSelectedMachine() == null) {
			publishMessage(MessageListener.MessageType.CRITICAL,
					Messages.m_("Please select a machine first!"));
			return false;
		}

		Map<Lot, Measure> lotComponents = mainPanelController
				.getPreparationPanel().getLotComponents();

		if (lotComponents.isEmpty()) {
			publishMessage(MessageListener.MessageType.CRITICAL,
					Messages.m_("You have to select a lot for every component!"));
			return false;
		}

		// available channel check
		BoolMap<Channel> channelsActive = new BoolMap<>();
		// A channel counts only if it is visible both on the chart and in the status display.
		for (Channel channel : appModel.getActiveChannels()) {
			channelsActive.put(
					channel,
					channel.isVisible(Channel.Visibility.CHART)
							&& channel.isVisible(Channel.Visibility.STATUS));
		}

		if (channelsActive.getTrueCount() == 0) {
			publishMessage(
					MessageListener.MessageType.CRITICAL,
					Messages.m_("Configure at least one channel to start roasting!\nOpen \"Preferences -> Machine\" and select a probe type, a curve name and enable visibility."));
			return false;
		}

		int i = 0;
		// Lot ids are captured in the map's key order and saved together with the selected profile
		// id.
		selectedLotIds = new Long[lotComponents.size()];
		for (Lot lot : lotComponents.keySet()) {
			selectedLotIds[i++] = lot.getId();
		}

		preferences.setArray("RoastingStartPanel.selectedLots", selectedLotIds);
		preferences.setId("selectedProfileId", appModel.getSelectedProfileId());

		Number startWeight = mainPanelController.getPreparationPanel()
				.getStartWeight().doubleValue();

		roastingModel = roastingManager.startRoasting(appModel,
				measurementHub, startWeight, this);
		// Comment events from the new model are forwarded to the matching UI add, update and
		// remove methods.
		roastingModel.addCommentListener(new CommentListener() {
			@Override
			public void commentAdded(RoastingComment comment) {
				addRoastingComment(comment);
			}

			@Override
			public void commentUpdated(RoastingComment comment) {
				updateRoastingComment(comment);
			}

			@Override
			public void commentRemoved(RoastingComment comment) {
				removeRoastingComment(comment);
			}
		});

		for (Map.Entry<Lot, Measure> entry : lotComponents.entrySet()) {
			roastingModel.addSelectedLot(entry.getKey(), entry.getValue());
			if (log.isInfoEnabled()) {
				log.info("Roasting " + entry.getKey() + " / " + entry.getValue());
			}
		}

		roastingModel.getRoast().getLot().getSources()
				.addAll(roastingModel.createTransactions());

		// With auto detection enabled, the roast begins in DETECTING; otherwise it goes straight
		// to ROASTING.
		state.setPhase(appModel.getPreferences().isAutoDetectionEnabled() ? JavaFxApplicationState.Phase.DETECTING
				: JavaFxApplicationState.Phase.ROASTING);

		// Gives each channel that lacks a value at key 0 a starting value from a source whose
		// factory class matches the channel's and which reports the channel's name. Each source's
		// values are read once and cached in valuesBySource.
		Map<MeasurementSource, Map<String, Double>> valuesBySource = new HashMap<>();
		for (Channel channel : roastingModel.getChannels()) {
			if (roastingModel.getCurveModel(channel).getValue(0L) != null)
				continue;

			for (MeasurementSource source : measurementHub
					.getMeasurementSources()) {
				Map<String, Double> values = valuesBySource.get(source);
				if (values == null) {
					values = source.getValues();
					valuesBySource.put(source, values);
				}

				if (!values.containsKey(channel.getName()))
					continue;

				if (!source.getFactory().getClass()
						.equals(channel.getSourceFactory()))
					continue;

				// Rounded half-even to one decimal and kept only strictly between -500 and 3000;
				// 201.25 becomes 201.2, and 3000.0 is dropped.
				double initialValue = MathUtil.roundHalfToEven(
						values.get(channel.getName()), 1);
				if (initialValue > -500 && initialValue < 3000) {
					roastingModel.put(channel, roastingModel.getInitialDate(),
							initialValue);
				}
			}
		}

		// The model is registered with the hub only after the initial values have been inserted.
		measurementHub.addModel(roastingModel);

		Measure ambientTemperature = measurementHub.getAmbientTemperature();

		// Ambient temperature, when the hub has one, is stored in the preferred unit, with Celsius
		// as the default.
		if (ambientTemperature != null) {
			roastingModel
					.getRoast()
					.getMeasures()
					.put("ambientTemperature",
							ambientTemperature.toUnit(appModel.getPreferences()
									.getPreferredUnit(Unit.CELSIUS)));
		}

		switchToProgressPanel();

		// Beeping needs the preference, a current reference and a beanTemperature curve; the
		// listener is attached to that curve.
		if (appModel.getPreferences().isSoundAlarmOnEventsEnabled()
				&& appModel.getCurrentReference() != null
				&& roastingModel.getCurves().containsKey("beanTemperature")) {
			BeepListener beepListener = new BeepListener(roastingManager
					.getExecutor(), roastingModel, appModel
					.getCurrentReference());
			roastingModel.getCurves().get("beanTemperature")
					.addListener(beepListener);
		}
		// During-roast pane layouts are restored 500 ms later under the roast keys.
		PlatfromScheduler
				.schedule(
						() -> {
							componentManager
									.restore(
											mainPanelController
													.getReferencePanel(),
											"RoastReferenceTitledPane");
							componentManager
									.restore(
											mainPanelController
													.getCommentsPanel(),
											"RoastCommentsTitledPane");
						}, 500, TimeUnit.MILLISECONDS);

		return true;
	}

	/**
	 * Maps each active channel whose name ends in "control" or "Control" after at least one
	 * character to the reference curve it should replay.
	 */
	private Map<String, String> getReplayMeasurements(
			Collection<Channel> channels, Roast replayRoast) {
		List<Channel> controlChannels = new ArrayList<>();
		for (Channel channel : channels) {
			if (!channel.isActive())
				continue;
			if (channel.getName().matches(".+[cC]ontrol")) {
				controlChannels.add(channel);
			}
		}

		Map<String, String> replayControlMeasurement = new HashMap<>();
		for (Channel controlChannel : controlChannels) {
			// A reference curve with the channel's own name wins; "burnerControl" then maps to
			// itself.
			if (replayRoast.getCurves().containsKey(controlChannel.getName())) {
				replayControlMeasurement.put(controlChannel.getName(),
						controlChannel.getName());
				continue;
			}

			// Otherwise the factory's alias is used, but only when it differs from the name and
			// the reference has that curve; without a factory singleton the channel is skipped.
			MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp
					.retrieveSingleton(controlChannel.getSourceFactory());
			if (sourceFactory == null)
				continue;
			String replayMeasurement = sourceFactory.getAlias(controlChannel
					.getName());
			if (!controlChannel.getName().equals(replayMeasurement)
					&& replayRoast.getCurves().containsKey(replayMeasurement)) {
				replayControlMeasurement.put(controlChannel.getName(),
						replayMeasurement);
			}
		}

		return replayControlMeasurement;
	}
}
