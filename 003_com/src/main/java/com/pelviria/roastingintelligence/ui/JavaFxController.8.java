package com.pelviria.roastingintelligence.ui;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.model.RoastingPhase;
import com.pelviria.roastingintelligence.task.RoastReplayer;
import com.pelviria.roastingintelligence.task.control.WriteCommand;
import com.pelviria.roastingintelligence.ui.chart.RoastChartWrapper;
import com.pelviria.roastingintelligence.ui.components.Tooltip;
import com.pelviria.roastingintelligence.ui.layout.FinishPanel;
import com.pelviria.roastingintelligence.ui.layout.LoginWindowController;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.layout.PreparationPanel;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;
import com.pelviria.roastingintelligence.ui.util.WindowUtil;
import com.pelviria.roastingintelligence.util.RenamingThreadFactory;
import com.pelviria.util.model.Unit;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.text.Font;
import javafx.stage.Screen;
import javafx.stage.WindowEvent;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.MeasurementHub;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.CheckableSource;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.AutoStartListener;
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
import org.pelviria.roastingintelligence.util.BoolMap;
import org.pelviria.roastingintelligence.util.DateUtil;
import org.pelviria.roastingintelligence.util.MathUtil;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.NanoTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener, RoastingAnalyzerListener,
		SettingsListener, AutoStartListener {

	private final Logger logger = LoggerFactory.getLogger(JavaFxController.class);

	private final ExecutorService controlExecutor = Executors.newSingleThreadExecutor(new RenamingThreadFactory("Control"));
	private final Set<RoastReplayer> replayers = new CopyOnWriteArraySet<>();
	private final Set<ScheduledFuture<?>> controlFutures = new CopyOnWriteArraySet<>();

	private final RoastingIntelligenceApp application;

	private final JavaFxApplicationState state = new JavaFxApplicationState();
	private final PreferencesStore preferences;

	private final AppModel appModel;
	private final RoastingManager roastingManager;

	private final CsarConnection connection;
	private final ComponentManager componentManager;

	private final AlarmController alarmController = new AlarmController();
	private final LiveGoalController liveGoalController = new LiveGoalController();

	private MeasurementHub measurementHub;

	private volatile RoastingModel roastingModel;

	private MainPanelController mainPanelController;
	private RoastChartWrapper roastChartWrapper;
	private FinishPanel finishPanel;

	private Long[] selectedLotIds;

	private List<String> setupWarnings;

	private void switchToFinishPanel() {
		assert Platform.isFxApplicationThread();

		state.setRoastConsistent(false);

		// The end marker is placed at the roast duration before the finish fields are filled from
		// the same value.
		roastChartWrapper.getChart().setEndMarker(roastingModel.getDuration());

		Preferences preferences = appModel.getPreferences();
		if (preferences.isBetweenBatchProtocolEnabled()) {
			mainPanelController.showBetweenBatchTimer(NanoTime.currentTimeMillis() - appModel.getBetweenBatchModel().getStartDate().getTime());
		} else {
			mainPanelController.hideBetweenBatchTimer();
		}

		mainPanelController.getPrimaryButton().setGraphic(Icon.UPLOAD.load());
		mainPanelController.getPrimaryButton().setText(Messages.m_("Save"));
		mainPanelController.getPrimaryButton().setOnAction(e -> _lambda$switchToFinishPanel$118(e));
		// Save stays disabled until start and end time and start and end weight are all set.
		mainPanelController.getPrimaryButton().disableProperty().bind(finishPanel.startTimeProperty().isNull()
				.or(finishPanel.endTimeProperty().isNull())
				.or(finishPanel.startWeightProperty().isNull())
				.or(finishPanel.endWeightProperty().isNull()));
		mainPanelController.getPrimaryButton().setTooltip(new Tooltip(Messages.m_("Save"), KeyboardShortcut.SHIFT_CTRL_ENTER));

		// The finish form defaults to the whole roast, from 0 to its duration, with the recorded
		// weights; roast values and notes start empty.
		finishPanel.setStartTime(0L);
		finishPanel.setEndTime(roastingModel.getDuration());
		finishPanel.setUnit(roastingModel.getRoast().getStartWeight().getUnit());
		finishPanel.setStartWeight(roastingModel.getRoast().getStartWeight().getAmount());
		finishPanel.setEndWeight(roastingModel.getRoast().getEndWeight().getAmount());
		finishPanel.setRoastValue1(null);
		finishPanel.setRoastValue1Unit(preferences.getRoastValueUnit());
		finishPanel.setRoastValue2(null);
		finishPanel.setRoastValue2Unit(preferences.getRoastValue2Unit());
		finishPanel.setNotes(null);
		finishPanel.installValidators(roastingModel.getMaxStartWeight());
		finishPanel.endTimeProperty().addListener((s, o, n) -> _lambda$switchToFinishPanel$119(s, o, n));

		mainPanelController.getCenterPanel().setLeft(finishPanel);
	}

	private void resetProfiles() {
		PreparationPanel preparationPanel = mainPanelController.getPreparationPanel();
		Long selectedProfileId = appModel.getSelectedProfileId();

		preparationPanel.getProfileSearch().reset(appModel.getData().getProfiles().values());
		preparationPanel.getProfileSelect().getSelectionModel().select(appModel.getData().getProfiles().get(selectedProfileId));
	}

	private void selectSchedule(Scheduled s) {
		appModel.setCurrentScheduledId(s.getId());
		state.setScheduled(s.getId());
		mainPanelController.getPreparationPanel().setSelectedScheduled(s, appModel);
	}

	private void resetSchedule() {
		appModel.setCurrentScheduledId(null);
		state.setScheduled(null);
	}

	private MeasurementReaderWriter findWritableSource(String measurementName) {
		for (MeasurementSource source : measurementHub.getMeasurementSources()) {
			if (!(source instanceof MeasurementReaderWriter)) {
				continue;
			}
			CurveModel curve = roastingModel.getCurves().get(measurementName);
			MeasurementReaderWriter measurementReaderWriter = (MeasurementReaderWriter) source;
			// A source qualifies only if the model has a curve for the name and that curve already
			// has values or the source's factory supports auto mode for it. The first source in
			// hub order that qualifies wins; null means none did.
			if (curve != null && (!curve.getValues().isEmpty() || measurementReaderWriter.getFactory().supportsAutoMode(measurementName))) {
				return measurementReaderWriter;
			}
		}
		return null;
	}

	private void initWritableSource(String replayMeasurement, String controlMeasurement, Unit sourceUnit, MeasurementReaderWriter writableSource,
			long delayInSeconds) {
		// A negative delay disables the reset entirely.
		if (delayInSeconds < 0) {
			return;
		}
		Roast replayRoast = roastingModel.getData().getReferences().get(appModel.getSelectedProfileId());
		if (replayRoast == null) {
			return;
		}
		if (writableSource.getFactory().supportsAutoMode(controlMeasurement)) {
			Boolean autoMode = writableSource.getAutoMode(controlMeasurement);
			// An unknown mode (null) is treated as not writable and skips the reset.
			if (autoMode == null) {
				return;
			}
			// In auto mode the control name must equal the factory's auto-mode measurement,
			// otherwise its manual-mode one; a mismatch means the channel does not drive the
			// device in the current mode, so no reset is written.
			if (autoMode
					? !controlMeasurement.equals(writableSource.getFactory().getAutoModeMeasurement(controlMeasurement))
					: !controlMeasurement.equals(writableSource.getFactory().getManualModeMeasurement(controlMeasurement))) {
				return;
			}
		}
		Curve curve = replayRoast.getCurves().get(replayMeasurement);
		// The unit is read before the null check below, so a replay roast without this curve fails
		// here instead of being skipped.
		Unit replayUnit = curve.getUnit();
		// The replay value at time 0 becomes the reset target. Source units compatible with
		// Celsius are converted from the replay curve's unit; other values are written unchanged.
		if (curve != null && curve.containsKey(0L)) {
			Double value = sourceUnit.isCompatible(Unit.CELSIUS)
					? sourceUnit.from(BigDecimal.valueOf(curve.get(0L)), replayUnit).doubleValue()
					: curve.get(0L);
			logger.info("Scheduling {} reset to {} after {} seconds", controlMeasurement, value, delayInSeconds);
			// The future is kept in controlFutures so the scheduled write can be tracked with the
			// replay tasks.
			controlFutures.add(roastingManager.getExecutor().schedule(new WriteCommand(writableSource, controlMeasurement, value), delayInSeconds,
					TimeUnit.SECONDS));
		}
	}

	@Override
	public void statusChanged(MeasurementSource source) {
		Platform.runLater(() -> {
			BoolMap<MeasurementSource> ready = new BoolMap<>();
			for (MeasurementSource s : measurementHub.getMeasurementSources()) {
				if (s.isReady() && s instanceof CheckableSource) {
					Set<Channel> channels = appModel.getChannelsBySource(s.getFactory().getClass());
					String message = ((CheckableSource) s).checkVersion(channels);
					if (message != null) {
						publishMessage(MessageListener.MessageType.ERROR, message);
					}
				}
				ready.put(s, s.isReady());
			}
			// Connected means at least one source is ready; the ready/total count is shown only
			// when there are several sources.
			boolean connected = ready.getOr();
			String message = connected
					? Messages.p_("Connector operational", "Connectors operational", ready.size())
					: Messages.p_("Connector not operational", "Connectors not operational", ready.size());
			if (ready.size() > 1) {
				message += String.format(" (%d/%d)", ready.getTrueCount(), ready.size());
			}

			String machine = appModel.getSelectedMachine() != null ? appModel.getSelectedMachine().toString() : Messages.m_("No machine selected");
			message = machine + "\n" + message;

			if (connected) {
				mainPanelController.setConnected(message);
			} else {
				mainPanelController.setDisconnected(message);
			}
		});
	}

	@Override
	public void start(List<String> setupWarnings) throws Throwable {
		this.setupWarnings = setupWarnings;
		logger.info("Default font: {}", Font.getDefault());
		int i = 0;
		for (Screen screen : Screen.getScreens()) {
			logger.info("Screen {}: {}", i++, screen);
		}

		FXMLLoader fxmlLoader = loadPage("layout/LoginWindow.fxml");
		Parent root = fxmlLoader.getRoot();
		LoginWindowController loginController = fxmlLoader.getController();
		loginController.setAppModel(appModel);
		loginController.setConnection(connection);
		loginController.setSuccessAction(this::proceedLogin);
		application.getStage().setOnCloseRequest(new EventHandler<WindowEvent>() {
			private final AtomicBoolean quitting = new AtomicBoolean();

			@Override
			public void handle(WindowEvent e) {
				// The flag keeps a second close request from running doClose while one is still in
				// progress; it is cleared in finally so a close that throws or is declined can be
				// asked for again.
				if (quitting.compareAndSet(false, true)) {
					try {
						doClose();
					} finally {
						quitting.set(false);
					}
				}
				// The event is always consumed, so the window never closes on its own; closing is
				// left entirely to doClose.
				e.consume();
			}
		});
		application.switchScene(Messages.m_("Login"), root);
		application.getStage().show();
		Platform.runLater(() -> application.getStage().setResizable(false));
		componentManager.restore(application.getStage(), "LoginWindow");
		if (appModel.isTokenSet()) {
			loginController.handleAutoLogin();
		}
	}

	@Override
	public boolean startRoasting() {
		assert Platform.isFxApplicationThread();
		// Only one roast may run at a time; the model is cleared elsewhere before the next start.
		if (roastingModel != null) {
			throw new IllegalStateException("Roasting model already set");
		}

		// Time is synchronized before any curve is cleared or the model is created, so all
		// timestamps of the new roast share one base.
		NanoTime.sync();

		// The live curves are emptied even when the checks below then refuse to start.
		for (Channel channel : appModel.getActiveChannels()) {
			measurementHub.getCurveModel(channel).getRootModel().getValues().clear();
			measurementHub.getCurveModel(channel).getRootModel().fireCurveChanged();
		}

		if (appModel.getSelectedMachine() == null) {
			publishMessage(MessageListener.MessageType.CRITICAL, Messages.m_("Please select a machine first!"));
			return false;
		}
		Map<Lot, Measure> lotComponents = mainPanelController.getPreparationPanel().getLotComponents();
		if (lotComponents.isEmpty()) {
			publishMessage(MessageListener.MessageType.CRITICAL, Messages.m_("You have to select a lot for every component!"));
			return false;
		}
		BoolMap<Channel> channelsActive = new BoolMap<>();
		for (Channel channel : appModel.getActiveChannels()) {
			// A channel counts only when it is visible both on the chart and in the status
			// display; at least one such channel is needed to start.
			channelsActive.put(channel, channel.isVisible(Channel.Visibility.CHART) && channel.isVisible(Channel.Visibility.STATUS));
		}
		if (channelsActive.getTrueCount() == 0) {
			publishMessage(MessageListener.MessageType.CRITICAL,
					Messages.m_("Configure at least one channel to start roasting!\n" +
					"Open \"Preferences -> Machine\" and select a probe type, a curve name and enable visibility."));
			return false;
		}

		int i = 0;
		selectedLotIds = new Long[lotComponents.size()];
		for (Lot lot : lotComponents.keySet()) {
			selectedLotIds[i++] = lot.getId();
		}

		// The lot IDs and profile are stored so the next preparation can restore the selection.
		preferences.setArray("RoastingStartPanel.selectedLots", selectedLotIds);
		preferences.setId("selectedProfileId", appModel.getSelectedProfileId());

		Number startWeight = mainPanelController.getPreparationPanel().getStartWeight().doubleValue();
		roastingModel = roastingManager.startRoasting(appModel, measurementHub, startWeight, this);
		roastingModel.addCommentListener(new CommentListener() {
			@Override
			public void commentAdded(RoastingComment comment) {
				Platform.runLater(() -> addRoastingComment(comment));
			}

			@Override
			public void commentUpdated(RoastingComment comment) {
				Platform.runLater(() -> updateRoastingComment(comment));
			}

			@Override
			public void commentRemoved(RoastingComment comment) {
				Platform.runLater(() -> removeRoastingComment(comment));
			}
		});

		for (Map.Entry<Lot, Measure> entry : lotComponents.entrySet()) {
			roastingModel.addSelectedLot(entry.getKey(), entry.getValue());
			if (logger.isInfoEnabled()) {
				logger.info("Roasting {} / {}", entry.getKey(), entry.getValue());
			}
		}
		roastingModel.getRoast().getLot().getSources().addAll(roastingModel.createTransactions());

		state.setPhase(AppModel.AutoStartMode.AUTO_DETECTION.equals(appModel.getAutoStartMode())
				? JavaFxApplicationState.Phase.DETECTING
				: JavaFxApplicationState.Phase.ROASTING);

		// Each source's current values are fetched at most once and cached here, even if several
		// channels read from it.
		Map<MeasurementSource, Map<String, Double>> valuesBySource = new HashMap<>();
		for (Channel channel : roastingModel.getChannels()) {
			// Channels that already have a value at time 0 keep it; the rest are seeded from the
			// matching source, rounded to one decimal with half-to-even rounding, and only if the
			// source accepts the value.
			if (roastingModel.getCurveModel(channel).getValue(0L) != null) {
				continue;
			}
			for (MeasurementSource source : measurementHub.getMeasurementSources()) {
				Map<String, Double> values = valuesBySource.get(source);
				if (values == null) {
					values = source.getValues();
					valuesBySource.put(source, values);
				}
				if (values.containsKey(channel.getName()) && source.getFactory().getClass().equals(channel.getSourceFactory())) {
					double initialValue = MathUtil.roundHalfToEven(values.get(channel.getName()), 1);
					if (source.isValid(channel.getName(), initialValue)) {
						roastingModel.put(channel, roastingModel.getInitialDate(), initialValue);
					}
				}
			}
		}
		// The model is registered with the hub only after the initial values are seeded.
		measurementHub.addModel(roastingModel);

		Measure ambientTemperature = measurementHub.getAmbientTemperature();
		Preferences prefs = appModel.getPreferences();
		if (ambientTemperature != null) {
			roastingModel.getRoast().getMeasures().put(
					"ambientTemperature",
					ambientTemperature.toUnit(prefs.getPreferredUnit(Unit.CELSIUS)));
		}

		switchToProgressPanel();

		if (prefs.isSoundAlarmOnEventsEnabled()) {
			alarmController.getAlarmService().attach(roastingModel, RoastingPhase.ROASTING);
			// If the alarm panel is showing its manage view, the toggle is fired so the log is
			// shown during the roast.
			if (mainPanelController.getAlarmsSlidingPanel().isManageSelected()) {
				mainPanelController.getToggleButtonAlarmsLog().fire();
			}
		}

		if (prefs.isSmartGoalsAndReferencesEnabled()) {
			liveGoalController.getLiveGoalService().attach(roastingModel, RoastingPhase.ROASTING);
		}

		return true;
	}

	private Map<String, String> getReplayMeasurements(Collection<Channel> channels, Roast replayRoast) {
		List<Channel> controlChannels = new ArrayList<>();
		for (Channel channel : channels) {
			// Only active channels whose name ends in "control" or "Control" with at least one
			// preceding character are treated as control channels.
			if (channel.isActive() && channel.getName().matches(".+[cC]ontrol")) {
				controlChannels.add(channel);
			}
		}
		Map<String, String> replayControlMeasurement = new HashMap<>();
		for (Channel controlChannel : controlChannels) {
			// A replay curve with the channel's own name is preferred; otherwise the factory's
			// alias is used, but only if it differs from the name and exists in the replay roast.
			if (replayRoast.getCurves().containsKey(controlChannel.getName())) {
				replayControlMeasurement.put(controlChannel.getName(), controlChannel.getName());
				continue;
			}
			MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(controlChannel.getSourceFactory());
			if (sourceFactory == null) {
				continue;
			}
			String replayMeasurement = sourceFactory.getAlias(controlChannel.getName());
			if (!controlChannel.getName().equals(replayMeasurement) && replayRoast.getCurves().containsKey(replayMeasurement)) {
				replayControlMeasurement.put(controlChannel.getName(), replayMeasurement);
			}
		}
		return replayControlMeasurement;
	}

	private void replayRoasting() {
		assert Platform.isFxApplicationThread();
		Data data = appModel.getData();
		if (appModel.getSelectedProfileId() == null || !data.getReferences().containsKey(appModel.getSelectedProfileId())) {
			WindowUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("No profile"), Messages.m_("No profile loaded!"));
			return;
		}
		Roast replayRoast = data.getReferences().get(appModel.getSelectedProfileId());

		// The mapping is computed before startRoasting, so it uses the active channels as they
		// were before the roast was created.
		Map<String, String> replayControlMeasurement = getReplayMeasurements(appModel.getActiveChannels(), replayRoast);
		// If the roast cannot start, nothing is scheduled and no replay state is set.
		if (!startRoasting()) {
			return;
		}
		for (Map.Entry<String, String> entry : replayControlMeasurement.entrySet()) {
			String controlMeasurement = entry.getKey();
			String replayMeasurement = entry.getValue();
			if (!controlMeasurement.matches(".+[cC]ontrol")) {
				continue;
			}
			if (!appModel.isChannelActive(controlMeasurement)) {
				continue;
			}
			Unit sourceUnit = RoastingIntelligenceApp
					.<MeasurementSourceFactory> retrieveSingleton(appModel.getChannel(controlMeasurement).getSourceFactory())
					.getUnit(controlMeasurement);
			MeasurementReaderWriter writableSource = findWritableSource(controlMeasurement);
			if (writableSource == null) {
				WindowUtil.showAlert(Alert.AlertType.WARNING, application.getStage(),
						Messages.m_("Error starting replay for {0}", Messages.m_(controlMeasurement)),
						Messages.m_("No writable source found to control!"));
				continue;
			}
			// Delay 0 asks for the reset to the replay's start value to be scheduled at once,
			// before the replayer's first tick.
			initWritableSource(replayMeasurement, controlMeasurement, sourceUnit, writableSource, 0L);
			state.setReplayStarted(true);
			state.setReplaying(true);
			long time = NanoTime.currentTimeMillis();
			// first run 250 ms before the next full second
			int initialDelay = (int) (time / 1000L * 1000L + 1000L - time - 250L);
			RoastReplayer replayer = new RoastReplayer(
					replayMeasurement, controlMeasurement, sourceUnit, writableSource, roastingModel, replayRoast, c -> controlExecutor.execute(c));
			replayers.add(replayer);
			// Each replayer runs once per second on the roasting manager's executor while handing
			// its commands to the single control thread, so writes to devices run one at a time in
			// order.
			controlFutures.add(roastingManager.getExecutor().scheduleAtFixedRate(replayer, initialDelay, 1000L, TimeUnit.MILLISECONDS));
		}
	}

	private void forceStart() {
		roastingManager.forceStart(roastingModel, DateUtil.newDateTruncated(3L));
	}
}
