/*
 * Connects the JavaFX main window to the roasting application's state. setupAssistants works out
 * whether replay and tracking assistance are available from preferences, gas-control
 * configuration, the selected profile's reference curves and machine support. It then binds the
 * assist buttons, switch, tag text and tag icon to that result. switchToStartPanel returns the
 * window to the SETUP phase: it drops per-roast listeners and popovers, rebuilds the start/replay
 * buttons, and reloads profiles and lots. installWhatsNewHandler shows a What's-new dialog when
 * preferences record an older page than the newest one. setupAssistants dereferences
 * mainPanelController, appModel and connection, so these must be set before it runs.
 */
package com.pelviria.roastingintelligence.ui;
import com.pelviria.roastingintelligence.ui.JavaFxApplicationState.Phase;
import com.pelviria.roastingintelligence.ui.JavaFxApplicationState.TrackingPhase;
import com.pelviria.roastingintelligence.ui.components.CommentPopupContent;
import com.pelviria.roastingintelligence.ui.components.CommentPopupHeader;
import com.pelviria.roastingintelligence.ui.components.Tooltip;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;
import com.pelviria.roastingintelligence.ui.util.PlatfromScheduler;
import com.pelviria.roastingintelligence.ui.util.PopOverHandler;
import com.pelviria.roastingintelligence.ui.whatsnew.WhatsNewDialog;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Scene;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.MeasurementHub;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.ConnectionListener;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.TrackingListener;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * A single instance takes the measurement, remote data, roasting, analyzer, settings, auto-start,
 * tracking and connection callbacks, so all of them share the state fields below.
 */
public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener, RoastingAnalyzerListener,
		SettingsListener, AutoStartListener, TrackingListener, ConnectionListener {

	private final Log log = LogFactory.getLog(JavaFxController.class);

	private final RoastingIntelligenceApp application;
	private final JavaFxApplicationState state = new JavaFxApplicationState();
	private final PreferencesStore preferences;

	private final AppModel appModel;
	private final CsarConnection connection;
	private MeasurementHub measurementHub;
	/**
	 * Volatile so a write on one thread is seen by others; switchToStartPanel sets it to null, and
	 * isFlickPredictionPossible dereferences it without a check.
	 */
	private volatile RoastingModel roastingModel;

	private MainPanelController mainPanelController;
	/**
	 * Passed to resetLots each time the start panel is rebuilt.
	 */
	private Long[] selectedLotIds;
	private PopOverHandler<CommentPopupContent> commentPopOver;

	/**
	 * These three are only unbound in switchToStartPanel, and there only when non-null.
	 */
	private BooleanProperty curvePredictionEnabledProperty;
	private BooleanProperty firstCrackPredictionEnabledProperty;
	private BooleanProperty flickPredictionEnabledProperty;
	/**
	 * True when replay or tracking assistance is available; switchToStartPanel uses it to switch
	 * the primary and secondary buttons between a Replay and a Start configuration.
	 */
	private final SimpleBooleanProperty assistAvailable = new SimpleBooleanProperty();

	// the selected profile, checked for tracking support
	private final ObjectProperty<Profile> selectedProfileProperty = new SimpleObjectProperty<Profile>();
	// is the selected profile supports tracking (has all required references)
	private BooleanBinding selectedProfileSupportsTracking;
	// Whether the machine configuration supports roast tracking
	private final BooleanProperty machineConfigurationSupportsTracking = new SimpleBooleanProperty();

	/**
	 * Builds the availability bindings first, because the button, switch and tag bindings further
	 * down are composed from them. It ends by querying the connection for control-prediction
	 * support.
	 */
	private void setupAssistants() {
		// Replay assistance is only allowed if gas control is active and when the reference of the selected profile
		// has a gas control curve and when it is allowed according to preferences
		state.replayAvailableProperty().bind(state.replayEnabledProperty().and(mainPanelController.getGasControl().configuredProperty())
			.and(Bindings.createBooleanBinding(() -> {
				Profile profile = mainPanelController.getPreparationPanel().getProfileSearch().selectedItemProperty().get();
				// Short-circuit order matters: a null profile stops before the id lookup, and a
				// missing reference stops before getCurves() is called on null.
				return (profile != null) &&
						(appModel.getData().getReferences().get(profile.getId()) != null) &&
						appModel.getData().getReferences().get(profile.getId()).getCurves().containsKey("gasControl") &&
						appModel.isControlActive();
			}, mainPanelController.getPreparationPanel().getProfileSearch().selectedItemProperty())));

		// Example: a reference with non-empty beanTemperature and exhaustTemperature curves, an
		// empty gasControl curve and a non-empty gas curve gives true; if the gas curve is also
		// missing it gives false.
		selectedProfileSupportsTracking = Bindings.createBooleanBinding(() -> {
			Profile profile = selectedProfileProperty.get();
			if (profile == null) {
				return false;
			}
			Roast referenceRoast = appModel.getData().getReferences().get(profile.getId());
			if (referenceRoast == null) {
				return false;
			}
			Map<String, Curve> referenceCurves = referenceRoast.getCurves();
			Curve beanTemperatureCurve = referenceCurves.get("beanTemperature");
			Curve exhaustTemperatureCurve = referenceCurves.get("exhaustTemperature");
			Curve gasCurve = referenceCurves.get("gasControl");
			// A missing or empty gasControl curve falls back to the plain gas curve.
			if (gasCurve == null || gasCurve.isEmpty()) {
				gasCurve = referenceCurves.get("gas");
			}
			return beanTemperatureCurve != null && !beanTemperatureCurve.isEmpty() &&
					exhaustTemperatureCurve != null && !exhaustTemperatureCurve.isEmpty() &&
					gasCurve != null && !gasCurve.isEmpty();
		}, selectedProfileProperty);

		// Evaluated once here rather than bound, so the property keeps its setup-time value unless
		// it is set again.
		machineConfigurationSupportsTracking.set(machineConfigurationSupportsTracking());

		// Tracking assistance is only allowed if gas control is active and when a supported profile is
		// selected, and when it is allowed according to preferences, and when control prediction is supported by
		// the selected machine, and when the selected machine's configuration supports tracking
		state.trackingAvailableProperty().bind(state.trackingEnabledProperty().and(state.trackingSupportedProperty())
			.and(mainPanelController.getGasControl().configuredProperty())
			.and(selectedProfileSupportsTracking)
			.and(machineConfigurationSupportsTracking));

		assistAvailable.bind(state.replayAvailableProperty().or(state.trackingAvailableProperty()));
		// Visible during a roast, when replay is available, or when no assist is available.
		// Outside a roast with tracking available but replay not, it hides, and the tracking
		// button bound below appears in its place.
		mainPanelController.getPrimaryButton().visibleProperty().bind(state.roastInProgressProperty()
				.or(state.replayAvailableProperty().or(assistAvailable.not())));

		mainPanelController.getTrackingButton().setGraphic(Icon.TRACK.load());
		mainPanelController.getTrackingButton().setOnAction(event -> onReplayWithReferenceRequested(event));
		mainPanelController.getTrackingButton().visibleProperty()
			.bind(state.trackingAvailableProperty().and(state.roastInProgressProperty().not()));
		// Binding managed to visible keeps a hidden button from taking layout space.
		mainPanelController.getTrackingButton().managedProperty().bind(mainPanelController.getTrackingButton().visibleProperty());

		// Change listeners fire only on transitions, not for the value held when they are added.
		state.replayAvailableProperty().addListener((observable, oldValue, newValue) ->
				onReplaySwitchChanged(observable, oldValue, newValue));
		state.trackingAvailableProperty().addListener((observable, oldValue, newValue) ->
				onTrackingAvailabilityChanged(observable, oldValue, newValue));

		mainPanelController.getAssistStatusContainer().visibleProperty().bind(state.replayStartedProperty().and(state.roastInProgressProperty()));
		mainPanelController.getAssistStatusContainer().managedProperty().bind(mainPanelController.getAssistStatusContainer().visibleProperty());
		
		mainPanelController.getAssistStatusContainer().visibleProperty().bind(state.replayStartedProperty().and(state.roastInProgressProperty()));
		mainPanelController.getAssistStatusContainer().managedProperty().bind(mainPanelController.getAssistStatusContainer().visibleProperty());
		
		// Bidirectional: flipping the switch sets the replaying state, and setting that state from
		// code moves the switch.
		mainPanelController.getReplaySwitch().onProperty().bindBidirectional(state.replayingProperty());
		
		mainPanelController.getReplaySwitch().textProperty().bind(Bindings.createStringBinding(() -> {
			if (state.isTracking()) {
				return "Tracking Assist";
			} else {
				return "Replay Assist";
			}
		}, mainPanelController.getReplaySwitch().onProperty(), state.trackingProperty()));
		mainPanelController.getReplaySwitch().onProperty().addListener((observable, oldValue, newValue) ->
				onManualControlChanged(observable, oldValue, newValue));

		// In replay mode the switch is never disabled by this binding. In tracking mode it is
		// disabled when the profile lacks the required curves or tracking has reached FINISHED.
		mainPanelController.getReplaySwitch().disableProperty().bind(
			state.trackingProperty().and(
				selectedProfileSupportsTracking.not()
					.or(state.trackingPhaseProperty().isEqualTo(TrackingPhase.FINISHED))
			));
		// The tag shows only with non-null text and a visible status container. It also needs
		// either replay mode while replaying, or tracking mode that is not FINISHED with a
		// supported profile.
		mainPanelController.getAssistTag().visibleProperty().bind(mainPanelController.getAssistTag().textProperty().isNotNull().and(
			mainPanelController.getAssistStatusContainer().visibleProperty().and(
				// replay assist, and replaying
				(state.trackingProperty().not().and(state.replayingProperty()))
					// track assist, and tracking not finished
					.or(state.trackingProperty().and(state.trackingPhaseProperty().isNotEqualTo(TrackingPhase.FINISHED))
								// profile supports tracking (has all required curves)
					.and(selectedProfileSupportsTracking)))));
		mainPanelController.getAssistTag().graphicProperty().bind(Bindings.createObjectBinding(() -> {
			// Tracking in TRACKING phase gets the active track icon, tracking in any other
			// non-REPLAY phase gets the idle time icon, and replay mode or the REPLAY phase gets
			// the replay icon.
			if (state.isTracking() && !TrackingPhase.REPLAY.equals(state.getTrackingPhase())) {
				if (TrackingPhase.TRACKING.equals(state.getTrackingPhase())) {
					return Icon.TRACK.load("tracking-icon--active", 0.75);
				} else {
					return Icon.TIME.load("tracking-icon--idle", 0.75);
				}
			} else {
				return Icon.REPLAY.load("tracking-icon--active", 0.75);
			}
		}, state.trackingProperty(), state.trackingPhaseProperty(), mainPanelController.getReplaySwitch().onProperty()));
		mainPanelController.getAssistTag().textProperty().bind(Bindings.createStringBinding(() -> {
			// Replay mode always reads "Replaying". In tracking mode with the switch off, or in a
			// phase other than REPLAY or TRACKING, the text is null, and the visibility binding
			// above then hides the tag.
			if (!state.isTracking()) {
				return "Replaying";
			} else if(!mainPanelController.getReplaySwitch().isOn()) {
				return null;
			} else {
				switch (state.trackingPhaseProperty().get()) {
					case REPLAY:
						return "Analysing - Replay Assist active";
					case TRACKING:
						return "Tracking roast";
					default:
						return null;
				}
			}
		}, state.trackingProperty(), state.trackingPhaseProperty(), mainPanelController.getReplaySwitch().onProperty()));

		state.trackingPhaseProperty().addListener((observable, oldValue, newValue) ->
				onTrackingPhaseChanged(observable, oldValue, newValue));

		mainPanelController.getAssistHintLabel().setOnMouseClicked(event -> onAssistHintClicked(event));
		// remove the tooltip placed in FXML
		mainPanelController.getAssistHintLabel().setTooltip(null);

		/* Tracking */
		try {
			// Each failure path (no machine, a null answer or an exception) leaves tracking marked
			// unsupported, so the tracking availability binding stays false.
			if (appModel.getSelectedMachine() == null) {
				// No machine selected: control prediction is not supported
				state.trackingSupportedProperty().setValue(false);
			} else {
				Boolean isTrackingSupported = connection.isControlPredictionSupported(appModel.getSelectedMachine());
				// An unknown (null) answer counts as not supported
				state.trackingSupportedProperty().setValue(isTrackingSupported != null ? isTrackingSupported : false);
				// %b prints a null answer as false, the same value the property receives.
				log.info(String.format("Control prediction supported %b for Machine ID %d", isTrackingSupported, appModel.getSelectedMachine().getId()));
			}
		} catch (Exception e) {
			log.error("Error checking machine support for control prediction", e);
			state.trackingSupportedProperty().setValue(false);
		}
	}

	/**
	 * Must run on the FX thread; the assert checks this only when assertions are enabled.
	 */
	private void switchToStartPanel() {
		assert Platform.isFxApplicationThread();
		measurementHub.removeModel(roastingModel);
		// remove old data
		if (commentPopOver != null) {
			// Hidden before the reference is dropped, so the popover does not stay on screen.
			commentPopOver.hide();
			commentPopOver = null;
		}
		if (roastingModel != null) {
			// The comment listener is detached from the old model before it is released, so that
			// model no longer updates the comments sliding panel.
			roastingModel.removeCommentListener(mainPanelController.getCommentsSlidingPanel());
		}
		roastingModel = null;
		state.setPhase(Phase.SETUP);
		mainPanelController.getCenterPanel().setLeft(null);
		mainPanelController.getCenterPanel().setCenter(mainPanelController.getStartPanel());
		mainPanelController.getMessagePanel().setVisible(true);
		mainPanelController.getMessagePanel().setManaged(true);
		mainPanelController.getReferencePanel().setVisible(false);
		mainPanelController.getCommentsPanel().setVisible(false);
		// Each property is null-checked because it is not assigned in this code; unbinding removes
		// any binding left from the previous roast.
		if (curvePredictionEnabledProperty != null) {
			curvePredictionEnabledProperty.unbind();
		}
		if (firstCrackPredictionEnabledProperty != null) {
			firstCrackPredictionEnabledProperty.unbind();
		}
		if (flickPredictionEnabledProperty != null) {
			flickPredictionEnabledProperty.unbind();
		}
		// Passes a Replay configuration with no tooltip and a Start configuration with a
		// Ctrl+Enter tooltip, and the button switches between them as assistAvailable changes.
		JavaFxUtil.bindButtonToBoolean(mainPanelController.getPrimaryButton(), assistAvailable,
				Icon.REPLAY.load(), Messages.m_("Replay"), event -> onReplayRequested(event), null,
				Icon.START.load(), Messages.m_("Start"), event -> onStartButtonPressed(event),
				new Tooltip(Messages.m_("Start"), KeyboardShortcut.CTRL_ENTER));
		
		mainPanelController.getSecondaryButton().getStyleClass().remove("button--plain");
		JavaFxUtil.bindButtonToBoolean(mainPanelController.getSecondaryButton(), assistAvailable,
				Icon.START.load(), Messages.m_("Start"), event -> onStartMenuSelected(event),
				new Tooltip(Messages.m_("Start"), KeyboardShortcut.CTRL_ENTER));

		// Set as a mouse-click handler, separate from the action handlers supplied above.
		mainPanelController.getPrimaryButton().setOnMouseClicked(event -> onStartPanelClicked(event));
		mainPanelController.getSourceStatusPanel().setVisible(true);
		mainPanelController.getSourceStatusPanel().setManaged(true);
		mainPanelController.getTimerPanel().setVisible(false);
		mainPanelController.getSecondaryTimerLabel().setVisible(false);
		mainPanelController.getPercentageLabel().setVisible(false);
		mainPanelController.getCommentConfigurationButton().setOnAction(event -> onChartPreferencesRequested(event));

		// Deferred with runLater so the toggle runs after this method has finished rebuilding the
		// panel.
		if (!mainPanelController.getProductionPanel().isVisible()) {
			Platform.runLater(() -> {
				mainPanelController.getSlidingPanel().toggleSlidingPanel(mainPanelController.getProductionPanel());
			});
		}

		// The popup handler and sliding panel are initialised only when a between-batch model
		// exists; otherwise the sidebar button below stays disabled, though the preference can
		// still make it visible.
		if (appModel.getBetweenBatchModel() != null) {
			CommentPopupHeader header = new CommentPopupHeader();
			CommentPopupContent content = new CommentPopupContent(appModel.getPreferences(), appModel.getBetweenBatchModel(), header);
			PopOverHandler<CommentPopupContent> eventHandler = new PopOverHandler<>(header, content, this::showBetweenBatchCommentPopup);
			mainPanelController.setBetweenBatchChartHandler(eventHandler);
			mainPanelController.getCommentsSlidingPanel().init(appModel.getBetweenBatchModel());
		}
		mainPanelController.getCommentsSidebarButton().setVisible(appModel.getPreferences().isBetweenBatchProtocolEnabled());
		mainPanelController.getCommentsSidebarButton().setDisable(appModel.getBetweenBatchModel() == null);
		resetProfiles();
		mainPanelController.getPreparationPanel().resetLots(appModel, selectedLotIds);

		// Any of three cases shows the machine error panel: no selected machine, a null channel
		// array, or an empty one.
		if (appModel.getSelectedMachine() == null
				|| appModel.getSelectedMachine().getChannels() == null
				|| appModel.getSelectedMachine().getChannels().length == 0) {
			mainPanelController.showMachineErrorPanel(event -> showMachinePreferences(event));
		}
	}

	private void installWhatsNewHandler() {
		// -1 is the default when no page has been recorded.
		int lastSeenPageIdentifier = preferences.getPreferences().getInt("whatsNewIdentifier", -1);
		// The getter and setter work on the same preference key, so the dialog can store the last
		// page it showed.
		WhatsNewDialog whatsNewDialog = WhatsNewDialog
			.builder(() -> preferences.getPreferences().getInt("whatsNewIdentifier", -1),
					p -> preferences.getPreferences().putInt("whatsNewIdentifier", p))
			.withTitle("Roasting Intelligence 5.0: What\u2019s new?")
			.centered(true)
			.build()
			.lookupPages("com.pelviria.roastingintelligence.ui.whatsnew.pages");
		// Example: a stored 3 with a newest page of 4 schedules the dialog; a stored 4 does not.
		if (lastSeenPageIdentifier == -1 || lastSeenPageIdentifier < whatsNewDialog.lastPageIdentifier()) {
			Scene scene = application.getStage().getScene();
			// Runs after 777 ms and shows the dialog only if no other window is showing, the phase
			// is still SETUP, and register returns true for the window id.
			PlatfromScheduler.schedule(() -> {
				final WindowManager wm = WindowManager.get();
				if (wm.showingWindows().isEmpty() && state.getPhase() == Phase.SETUP) {
					if (wm.register(whatsNewDialog, "WHATS_NEW_WINDOW_ID")) {
						whatsNewDialog.showAt(scene);
					}
				}
			}, 777, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Requires a non-null roastingModel. All four checks must pass: both prediction preferences
	 * enabled, plus beanTemperature and gas curves present in the current model.
	 */
	private boolean isFlickPredictionPossible() {
		return appModel.getPreferences().isFirstCrackPredictionEnabled() &&
				appModel.getPreferences().isFlickPredictionEnabled() &&
				roastingModel.getCurves().containsKey("beanTemperature") &&
				roastingModel.getCurves().containsKey("gas");
	}
}
