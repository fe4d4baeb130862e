/*
 * JavaFX controller that links the app model, measurement hub, roasting manager and the main
 * window's panels. start shows the login window and sends every window close request through
 * doClose. startRoasting checks the machine, lots and channels, builds a RoastingModel, seeds it
 * with current source values, registers it with the hub and switches to the progress panel;
 * switchToFinishPanel later fills the finish panel from that same model. The roastingModel field,
 * the JavaFxApplicationState object and the between-batch model are shared by these steps. Most UI
 * methods assert that they run on the FX thread, while statusChanged moves its work there with
 * Platform.runLater.
 */
package com.pelviria.roastingintelligence.ui;
import com.pelviria.roastingintelligence.model.alarms.AlarmTriggeringPhase;
import com.pelviria.roastingintelligence.task.control.WriteCommand;
import com.pelviria.roastingintelligence.ui.chart.RoastChartWrapper;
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
import java.net.URI;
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
import org.pelviria.roastingintelligence.model.ConnectionListener;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.TrackingListener;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.util.BoolMap;
import org.pelviria.roastingintelligence.util.MathUtil;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.NanoTime;

/**
 * Implements the application controller plus several listener interfaces, so one object receives
 * model, connection and measurement callbacks and updates the panels in response.
 */
public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener,
		RoastingAnalyzerListener, SettingsListener, AutoStartListener, TrackingListener, ConnectionListener {

	private final Log log = LogFactory.getLog(JavaFxController.class);
	/**
	 * Holds the futures of WriteCommands scheduled by initWritableSource; a copy-on-write set lets
	 * other threads iterate it without locking while new futures are added.
	 */
	private final Set<ScheduledFuture<?>> controlFutures = new CopyOnWriteArraySet<>();

	private final RoastingIntelligenceApp application;
	private final JavaFxApplicationState state = new JavaFxApplicationState();
	private final PreferencesStore preferences;
	private final AppModel appModel;
	private final RoastingManager roastingManager;
	private final CsarConnection connection;
	private final ComponentManager componentManager;

	private final AlarmController alarmController = new AlarmController();

	private MeasurementHub measurementHub;

	/**
	 * Stays null until startRoasting creates the model, and startRoasting throws if it is already
	 * set; volatile so a model assigned on the FX thread is visible to other threads reading it.
	 */
	private volatile RoastingModel roastingModel;

	// Main
	private MainPanelController mainPanelController;
	private RoastChartWrapper roastChartWrapper;

	// End
	private FinishPanel finishPanel;

	/**
	 * Filled by startRoasting in the lot-component map's iteration order and also written to
	 * preferences under "RoastingStartPanel.selectedLots".
	 */
	private Long[] selectedLotIds;

	// other
	private List<String> setupWarnings;
	/**
	 * Boxed so it can start as null, a third state besides true and false.
	 */
	private Boolean connected = null;

	// --------------------------------------------------------------

	/**
	 * Switches to the panel shown directly after roasting.
	 */
	private void switchToFinishPanel() {
		// Only checked when assertions are enabled; the panel calls below must run on the FX
		// thread.
		assert Platform.isFxApplicationThread();

		// Clears the consistency flag in the shared state before the finish panel starts editing
		// the roast values.
		state.setRoastConsistent(false);

		// The end marker and the default end time below both come from the model's duration, so
		// they start out equal.
		roastChartWrapper.getChart().setEndMarker(roastingModel.getDuration());

		// Elapsed time is now minus the between-batch start date in milliseconds; a protocol
		// started 90 seconds ago passes 90000.
		if(appModel.getPreferences().isBetweenBatchProtocolEnabled()) {
			// update ongoing clock
			mainPanelController.showBetweenBatchTimer(NanoTime.currentTimeMillis() - appModel.getBetweenBatchModel().getStartDate().getTime());
		} else {
			// hide ongoing clock
			mainPanelController.hideBetweenBatchTimer();	
		}
		
		// define primary
		mainPanelController.getPrimaryButton().setGraphic(Icon.UPLOAD.load());
		mainPanelController.getPrimaryButton().setText(Messages.m_("Save"));
		mainPanelController.getPrimaryButton().setOnAction(e -> onFinishRequested((ActionEvent)e));
		// Save stays disabled while any of start time, end time, start weight or end weight is
		// null; the binding re-evaluates whenever one of those properties changes.
		mainPanelController.getPrimaryButton().disableProperty().bind(finishPanel.startTimeProperty().isNull().or(finishPanel.endTimeProperty().isNull()).or(finishPanel.startWeightProperty().isNull()).or(finishPanel.endWeightProperty().isNull()));
		mainPanelController.getPrimaryButton().setTooltip(new Tooltip(Messages.m_("Save"), KeyboardShortcut.SHIFT_CTRL_ENTER));
		
		// configure finish panel
		finishPanel.setStartTime(0L);
		// Start 0 and end at the full duration, so the whole roast is selected at first.
		finishPanel.setEndTime(roastingModel.getDuration());
		// Only amounts are passed for the weights, so the end weight is shown in the start
		// weight's unit.
		finishPanel.setUnit(roastingModel.getRoast().getStartWeight().getUnit());
		finishPanel.setStartWeight(roastingModel.getRoast().getStartWeight().getAmount());
		finishPanel.setEndWeight(roastingModel.getRoast().getEndWeight().getAmount());
		// Both roast values and the notes are cleared each time, while their units come from the
		// preferences.
		finishPanel.setRoastValue1(null);
		finishPanel.setRoastValue1Unit(appModel.getPreferences().getRoastValueUnit());
		finishPanel.setRoastValue2(null);
		finishPanel.setRoastValue2Unit(appModel.getPreferences().getRoastValue2Unit());
		finishPanel.setNotes(null);

		// Each end-time change is forwarded to onEndTimeChanged with the observable, old value and
		// new value.
		finishPanel.endTimeProperty().addListener((s, o, n) -> onEndTimeChanged(s, o, n));
		
		// show finish panel
		mainPanelController.getCenterPanel().setLeft(finishPanel);

		// load panel states
		// give the system a bit of time to show the panel before configuring it
		PlatfromScheduler.schedule(() -> {
			// Restores the post-roast layout only for panels that are visible, using keys separate
			// from the "Roast..." keys used during roasting.
			TitledPane referencePanel = mainPanelController.getReferencePanel();
			if(referencePanel.isVisible()) {
				componentManager.restore(referencePanel, "PostRoastReferenceTitledPane");
			}
			TitledPane commentsPanel = mainPanelController.getCommentsPanel();
			if(commentsPanel.isVisible()) {
				componentManager.restore(commentsPanel, "PostRoastCommentsTitledPane");
			}
		}, 500, TimeUnit.MILLISECONDS);
	}

	/**
	 * Refills the profile search with all loaded profiles, then reselects the stored profile id;
	 * an id not found in the map selects null.
	 */
	private void resetProfiles() {
		Long selectedProfileId = appModel.getSelectedProfileId();
		mainPanelController.getPreparationPanel().getProfileSearch().reset(appModel.getData().getProfiles().values());
		mainPanelController.getPreparationPanel().getProfileSelect().getSelectionModel()
		      .select((Profile) appModel.getData().getProfiles().get(selectedProfileId));
	}

	/**
	 * Keeps the app model, the shared state and the preparation panel on the same scheduled id.
	 */
	private void selectSchedule(Scheduled scheduled) {
		appModel.setCurrentScheduledId(scheduled.getId());
		state.setScheduled(scheduled.getId());
		mainPanelController.getPreparationPanel().setSelectedScheduled(scheduled, appModel);
	}

	/**
	 * Clears the scheduled id in the model and the state only; the preparation panel keeps its
	 * current selection.
	 */
	private void resetSchedule() {
		appModel.setCurrentScheduledId(null);
		state.setScheduled(null);
	}

	/**
	 * Asks for confirmation only while the timer is still running; the result listener resets only
	 * on OK, so Cancel or closing the dialog keeps the recorded data.
	 */
	private void resetBetweenBatchLog(ActionEvent ae) {
		if(!state.isBetweenBatchStopped()) {
			// show warning before resetting the timer
			Alert alert = JavaFxUtil.createAlert(Alert.AlertType.WARNING,
		         Messages.m_("Reset between batch timer"),
		         Messages.m_("Are you sure you want to continue?\n\nThe timer will start again from 00:00 and the between batch data recorded so far will be lost."),
		         "button--warning", ButtonType.CANCEL, ButtonType.OK);
			// A fixed maximum width makes the long warning text wrap.
			alert.getDialogPane().setMaxWidth(400);
			((Button) alert.getDialogPane().lookupButton(ButtonType.OK)).setText(Messages.m_("Reset timer"));
			alert.resultProperty().addListener((e) -> {
				if(ButtonType.OK.equals(alert.getResult())) {
					resetBetweenBatchLog();
				}
			});
			JavaFxUtil.applyButtonStyles(alert, "button--warning");
			// showAndWait blocks until the dialog closes, by which time the result listener has
			// already acted.
			JavaFxUtil.center(application.getStage(), alert).showAndWait();
		} else {
			// timer was already stopped -> reset immediately
			resetBetweenBatchLog();
		}
	}

	/**
	 * Clears the model, the stopped flag and the exceeded-limit toast, and re-attaches
	 * between-batch alarms when sound alarms are enabled.
	 */
	private void resetBetweenBatchLog() {
		appModel.getBetweenBatchModel().reset();
		state.setBetweenBatchStopped(false);
		ToastNotification.hide("BETWEEN_BATCH_TOAST_TAG");
		if(appModel.getPreferences().isSoundAlarmOnEventsEnabled()) {
			alarmController.getAlarmService().attach(appModel.getBetweenBatchModel(), AlarmTriggeringPhase.BETWEEN_BATCHES);
		}
	}

	/**
	 * Event-handler form that ignores the event and delegates.
	 */
	private void stopBetweenBatchLog(ActionEvent ae) {
		stopBetweenBatchLog();
	}

	/**
	 * Sets the stopped flag in both the state and the model; the state flag is what lets
	 * resetBetweenBatchLog(ActionEvent) skip its confirmation dialog.
	 */
	private void stopBetweenBatchLog() {
		state.setBetweenBatchStopped(true);
		appModel.getBetweenBatchModel().setStopped(true);
	}
	
	/**
	 * The toast carries the tag that resetBetweenBatchLog hides, and its action calls the model's
	 * reset directly rather than resetBetweenBatchLog.
	 */
	private void stopBetweenBatchLogAndNotify() {
		stopBetweenBatchLog();
		if(appModel.getPreferences().isBetweenBatchProtocolEnabled()) {
			ToastNotification.create().tag("BETWEEN_BATCH_TOAST_TAG")
				.title(Messages.m_("Between batch time exceeded"))
				.text(Messages.m_("The recording limit of {0} minutes was exceeded and the between batch protocol is now stopped.", 15L))
				.action(new ActionBuilder(Messages.m_("Restart between batch protocol"), e -> appModel.getBetweenBatchModel().reset()).build())
				.showWarning();
		}
	}
	
	/**
	 * Returns the first hub source that implements MeasurementReaderWriter, but only if the named
	 * curve exists with values; that curve check does not depend on the source, so a missing or
	 * empty curve gives null whatever the sources are.
	 */
	private MeasurementReaderWriter findWritableSource(String measurementName) {
		for(MeasurementSource source : measurementHub.getMeasurementSources()) {
			if(!(source instanceof MeasurementReaderWriter)) {
				continue;
			}
			
			// only usable if the curve already holds values
			CurveModel curve = roastingModel.getCurves().get(measurementName);
			if(curve == null || curve.getValues().isEmpty()) {
				continue;
			}
			
			return ((MeasurementReaderWriter)source);
		}
		
		return null;
	}
	
	/**
	 * A negative delay disables the reset; otherwise the value at time 0 of the reference curve
	 * for the selected profile is written to the control measurement after the delay, e.g. delay
	 * 30 writes it 30 seconds later.
	 */
	private void initWritableSource(String replayMeasurement, String controlMeasurement, MeasurementReaderWriter writableSource, long delayInSeconds) {
		if(delayInSeconds < 0) {
			return;
		}
		
		Roast replayRoast = roastingModel.getData().getReferences().get(appModel.getSelectedProfileId());
		if(replayRoast == null) {
			return;
		}
		
		Curve curve = replayRoast.getCurves().get(replayMeasurement);
		// Nothing is scheduled when the reference lacks the curve or the curve has no point at
		// time 0.
		if(curve != null && curve.containsKey(0L)) {
			log.info(String.format("Scheduling %s reset to %s after %s seconds", controlMeasurement, curve.get(0L), delayInSeconds));
			controlFutures.add(roastingManager.getExecutor().schedule(new WriteCommand(writableSource, controlMeasurement, curve.get(0L)), delayInSeconds, TimeUnit.SECONDS));
		}
	}

	/**
	 * Rebuilds readiness for every hub source on each call, not only for the source that reported.
	 */
	@Override
	public void statusChanged(MeasurementSource source) {
		// process on JavaFX application thread only
		Platform.runLater(() -> {
			// collect source availability info
			BoolMap<MeasurementSource> ready = new BoolMap<>();
			for(MeasurementSource measurementSource : measurementHub.getMeasurementSources()) {
				// The version check runs only for ready CheckableSources and gets the channels
				// mapped to that source's factory class; a non-null message is published as an
				// error.
				if(measurementSource.isReady() && measurementSource instanceof CheckableSource) {
					// find channels mapped to source
					Set<Channel> channels = appModel.getChannelsBySource(measurementSource.getFactory().getClass());
					String message = ((CheckableSource) measurementSource).checkVersion(channels);
					if(message != null) {
						// inform about version and/or update
						publishMessage(MessageListener.MessageType.ERROR, message);
					}
				}

				ready.put(measurementSource, measurementSource.isReady());
			}

			// The aggregate from getOr picks between the connected and disconnected display.
			boolean connected = ready.getOr();
			if(connected) {
				// show active connections
				String connectedText = Messages.p_("Source connected", "Sources connected", ready.size());
				// calculate number of active connections
				if(ready.size() > 1) {
					// The count suffix appears only when there is more than one source, e.g. two
					// of three ready shows " (2/3)"; the singular or plural label follows the
					// total number of sources.
					connectedText += String.format(" (%d/%d)", ready.getTrueCount(), ready.size());
				}
				mainPanelController.setConnected(connectedText);
			} else {
				// show no active connections
				mainPanelController.setDisconnected();
			}
		});
	}

	/**
	 * Stores the warnings, logs the default font and each screen, then builds the login window
	 * from FXML and wires its controller to proceedLogin on success.
	 */
	@Override
	public void start(List<String> setupWarnings) throws Throwable {
		this.setupWarnings = setupWarnings;

		log.info("Default font: " + Font.getDefault());

		int i = 0;
		for(Screen screen : Screen.getScreens()) {
			log.info(String.format("Screen %d: %s", i++, screen));
		}

		// render login page
		URI passwordForgottenUri = appModel.getUri().resolve("/registration/passwordforgotten");
		FXMLLoader fxmlLoader = loadPage("layout/LoginWindow.fxml");

		Parent root = fxmlLoader.getRoot();
		LoginWindowController loginController = fxmlLoader.getController();
		loginController.setUserName(appModel.getUserName());
		loginController.setPassword(appModel.getPassword());
		loginController.setRememberMe(appModel.getRememberPassword());
		loginController.setAppModel(appModel);
		loginController.setConnection(connection);
		loginController.setSuccessAction(this::proceedLogin);
		// The forgotten-password URI resolves an absolute path against the app URI, so any path
		// already in that URI is replaced.
		loginController.setPasswordForgottenAction(e -> onPasswordForgottenRequested(passwordForgottenUri, (ActionEvent)e));

		// route close requests through doClose, guarding against re-entrant requests
		application.getStage().setOnCloseRequest(new EventHandler<WindowEvent>() {
			// Ignores a close request that arrives while doClose is still running; the finally
			// block clears the flag so a later request can try again.
			private final AtomicBoolean quitting = new AtomicBoolean();
			public void handle(final WindowEvent e) {
				if(quitting.compareAndSet(false, true)) {
					try {
						doClose();
					} finally {
						quitting.set(false);
					}
				}
				// The event is always consumed, so the window never closes by default handling and
				// any closing must happen inside doClose.
				e.consume();
			}
		});

		// switch to scene
		application.switchScene(Messages.m_("Login"), root);
		application.getStage().show();

		// Resizing is turned off in a later FX pulse, after the stage has been shown.
		Platform.runLater(() -> application.getStage().setResizable(false));

		// restore component state
		componentManager.restore(application.getStage(), "LoginWindow");

		// check if we can start the application automatically
		if(appModel.areCredentialsSet()) {
			// Stored credentials start the login without user input.
			loginController.handleAutoLogin();
		}
	}

	/**
	 * Starts the roasting process.
	 */
	@Override
	public boolean startRoasting() {
		// Must run on the FX thread with no active roast.
		assert Platform.isFxApplicationThread();
		if(roastingModel != null) {
			throw new IllegalStateException("Roasting model already set");
		}

		NanoTime.sync();

		// clear all roasting curves
		for(Channel channel : appModel.getActiveChannels()) {
			// Curves are cleared before the checks below, so a start that then fails still leaves
			// them empty; values are cleared directly, hence the manual change event.
			measurementHub.getCurveModel(channel).getRootModel().getValues().clear();
			// sync listeners manually
			measurementHub.getCurveModel(channel).getRootModel().fireCurveChanged();
		}

		// make sure a machine is selected
		if(appModel.getSelectedMachine() == null) {
			// Returning false leaves roastingModel null, so the user can fix the problem and start
			// again.
			publishMessage(MessageListener.MessageType.CRITICAL, Messages.m_("Please select a machine first!"));
			return false;
		}

		// get lot components
		Map<Lot, Measure> lotComponents = mainPanelController.getPreparationPanel().getLotComponents();

		// lot component map cannot be empty
		if(lotComponents.isEmpty()) {
			publishMessage(MessageListener.MessageType.CRITICAL, Messages.m_("You have to select a lot for every component!"));
			return false;
		}

		// verify if we have some visible channels
		BoolMap<Channel> channelsActive = new BoolMap<>();
		for(Channel channel : appModel.getActiveChannels()) {
			// A channel counts only when it is visible on both the chart and the status display.
			channelsActive.put(channel, channel.isVisible(Channel.Visibility.CHART) && channel.isVisible(Channel.Visibility.STATUS));
		}
		if(channelsActive.getTrueCount() == 0) {
			publishMessage(MessageListener.MessageType.CRITICAL, Messages.m_(
			      "Configure at least one channel to start roasting!\nOpen \"Preferences -> Machine\" and select a probe type, a curve name and enable visibility."));
			return false;
		}

		// convert selected lot components to lot IDs
		int i = 0;
		// Array order follows the map's key iteration order.
		selectedLotIds = new Long[lotComponents.size()];
		for(Lot lot : lotComponents.keySet()) {
			selectedLotIds[i++] = lot.getId();
		}
		preferences.setArray("RoastingStartPanel.selectedLots", selectedLotIds);
		preferences.setId("selectedProfileId", appModel.getSelectedProfileId());

		// start roasting (make sure we're running in UI thread!)
		Number startWeight = mainPanelController.getPreparationPanel().getStartWeight().doubleValue();
		// The start weight is read as a double from the preparation panel, and this controller is
		// passed to the manager as the roast's listener.
		roastingModel = roastingManager.startRoasting(appModel, measurementHub, startWeight, this);
		// Comment changes on the new model are routed to the add, update and remove handlers.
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

		for(Map.Entry<Lot, Measure> entry : lotComponents.entrySet()) {
			roastingModel.addSelectedLot(entry.getKey(), entry.getValue());
			if(log.isInfoEnabled()) {
				log.info("Roasting " + entry.getKey() + " / " + entry.getValue());
			}
		}

		// set crossreferenced sources
		roastingModel.getRoast().getLot().getSources().addAll(roastingModel.createTransactions());

		// check if we're detecting the preheating
		state.setPhase(AppModel.AutoStartMode.AUTO_DETECTION.equals(appModel.getAutoStartMode()) ? JavaFxApplicationState.Phase.DETECTING : JavaFxApplicationState.Phase.ROASTING);

		// Add all currently relevant measurements to model
		Map<MeasurementSource, Map<String, Double>> valuesBySource = new HashMap<>();
		// Seeds channels without a value at time 0: each source's getValues is fetched once and
		// cached, only sources whose factory class matches the channel are used, and values are
		// rounded half-even to one decimal, e.g. 182.46 becomes 182.5. Every matching source is
		// tried, with no break after the first valid value.
		for(Channel channel : roastingModel.getChannels()) {
			// skip channels that already have an initial value
			if(roastingModel.getCurveModel(channel).getValue(0L) != null) {
				continue;
			}

			// check each source for valid data
			for(MeasurementSource source : measurementHub.getMeasurementSources()) {
				// grab current values
				Map<String, Double> values = valuesBySource.get(source);
				if(values == null) {
					// fill cache
					values = source.getValues();
					valuesBySource.put(source, values);
				}
				if(values.containsKey(channel.getName()) && source.getFactory().getClass().equals(channel.getSourceFactory())) {
					// extract value and round to 1 digit
					double initialValue = MathUtil.roundHalfToEven(values.get(channel.getName()), 1);
					// use source to validate value, put into model if valid
					if(source.isValid(channel.getName(), initialValue)) {
						roastingModel.put(channel, roastingModel.getInitialDate(), initialValue);
					}
				}
			}
		}

		// Registered with the hub only after seeding, so live measurements follow the initial
		// values.
		measurementHub.addModel(roastingModel);

		// copy ambient temperature from measurement hub
		Measure ambientTemperature = measurementHub.getAmbientTemperature();
		if(ambientTemperature != null) {
			// Stored under "ambientTemperature" in the preferred unit, with Celsius as the
			// fallback.
			roastingModel.getRoast().getMeasures().put("ambientTemperature", ambientTemperature.toUnit(appModel.getPreferences().getPreferredUnit(Unit.CELSIUS)));
		}

		// show roasting panel
		switchToProgressPanel();
		
		// register alarm on the roasting model
		if(appModel.getPreferences().isSoundAlarmOnEventsEnabled()) {
			alarmController.getAlarmService().attach(roastingModel, AlarmTriggeringPhase.ROASTING);
			// When the alarms panel shows its manage view, firing the log toggle switches it to
			// the alarm log.
			if (mainPanelController.getAlarmsSlidingPanel().isManageSelected()) {
				mainPanelController.getToggleButtonAlarmsLog().fire();
			}
		}		
		// load panel states
		// give the system a bit of time to show the panel before configuring it
		PlatfromScheduler.schedule(() -> {
			// Restored unconditionally, unlike the visibility checks in switchToFinishPanel.
			componentManager.restore(mainPanelController.getReferencePanel(), "RoastReferenceTitledPane");
			componentManager.restore(mainPanelController.getCommentsPanel(), "RoastCommentsTitledPane");
		}, 500, TimeUnit.MILLISECONDS);
		return true;
	}
	
	/**
	 * Maps active channels whose names end in "control" or "Control" after at least one character
	 * to a replay curve name: the same name if the replay roast has it, else the factory alias if
	 * different and present, else the same name when the reference tracker is enabled; otherwise
	 * the channel is left out. Example: "airControl" missing from the replay but with an alias
	 * "air" present maps to "air".
	 */
	private Map<String, String> getReplayMeasurements(Collection<Channel> channels, Roast replayRoast, boolean referenceTrackerEnabled) {
		// identify active control measurements
		List<Channel> controlChannels = new ArrayList<>();
		for(Channel channel : channels) {
			if(channel.isActive() && channel.getName().matches(".+[cC]ontrol")) {
				controlChannels.add(channel);
			}
		}
		
		Map<String, String> replayControlMeasurement = new HashMap<>();

		// map each of those channels to an available replay roast
		outer:
		for(Channel controlChannel : controlChannels) {
			if(replayRoast.getCurves().containsKey(controlChannel.getName())) {
				replayControlMeasurement.put(controlChannel.getName(), controlChannel.getName());
				continue;
			}
			
			// With no factory singleton the channel is skipped, even when the reference tracker is
			// enabled.
			MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(controlChannel.getSourceFactory());
			if(sourceFactory == null) {
				continue;
			}
			
			String replayMeasurement = sourceFactory.getAlias(controlChannel.getName()); // fallback
			if(!(controlChannel.getName().equals(replayMeasurement)) && replayRoast.getCurves().containsKey(replayMeasurement)) {
				replayControlMeasurement.put(controlChannel.getName(), replayMeasurement);
				// Continuing the labelled outer loop here has the same effect as a plain continue.
				continue outer;
				
			}
			
			if(referenceTrackerEnabled) {
				replayControlMeasurement.put(controlChannel.getName(), controlChannel.getName());
			}
		}
		
		return replayControlMeasurement;
	}

}
