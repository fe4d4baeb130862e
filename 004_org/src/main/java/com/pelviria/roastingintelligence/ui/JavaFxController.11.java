/*
 * Acts as the JavaFX side of the roasting application: it receives measurement, connection,
 * tracking and settings callbacks and turns user events from the main panel into calls such as
 * starting, replaying, aborting or finishing a roast. Handlers read and update one shared
 * JavaFxApplicationState and drive the widgets exposed by mainPanelController, so that controller
 * must be set before any handler runs. Callbacks that may arrive off the FX thread either wrap
 * their UI work in Platform.runLater or only change plain fields. The registered replayers are
 * paused, resumed and enabled as a group when the pause state or the selected profile changes.
 */
package com.pelviria.roastingintelligence.ui;
import com.pelviria.roastingintelligence.listener.CurvePredictionListener;
import com.pelviria.roastingintelligence.task.Pausable;
import com.pelviria.roastingintelligence.task.ReferenceTracker;
import com.pelviria.roastingintelligence.ui.audio.SoundManager;
import com.pelviria.roastingintelligence.ui.chart.BetweenBatchChartWrapper;
import com.pelviria.roastingintelligence.ui.chart.RoastChartWrapper;
import com.pelviria.roastingintelligence.ui.components.ButtonBarWindow;
import com.pelviria.roastingintelligence.ui.components.MessageBox;
import com.pelviria.roastingintelligence.ui.components.PopOverBubble;
import com.pelviria.roastingintelligence.ui.components.ToastNotification;
import com.pelviria.roastingintelligence.ui.components.UserPanel;
import com.pelviria.roastingintelligence.ui.layout.BetweenBatchPanel;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.layout.SupportSidebar;
import com.pelviria.roastingintelligence.ui.util.AlarmsUtil;
import com.pelviria.roastingintelligence.ui.util.Icon;
import java.net.URI;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import javafx.application.Platform;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Popup;
import javafx.stage.WindowEvent;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.controlsfx.control.PopOver;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.BlendComponent;
import org.pelviria.roastingintelligence.model.ConnectionListener;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.TrackingListener;
import org.pelviria.roastingintelligence.util.Messages;

public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener, RoastingAnalyzerListener, SettingsListener,
        AutoStartListener, TrackingListener, ConnectionListener {

    private final Log log = LogFactory.getLog(JavaFxController.class);

    /**
     * Copy-on-write set, so forEach in the pause and profile handlers can iterate while replayers
     * are added or removed from another thread.
     */
    private final Set<Pausable> replayers = new CopyOnWriteArraySet<>();
    private final RoastingIntelligenceApp application;
    /**
     * Holds the phase, tracking and replay flags that most handlers test before touching the UI.
     */
    private final JavaFxApplicationState state = new JavaFxApplicationState();
    /**
     * Refreshed from every key press and release, whichever key was involved, so it shows whether
     * Shift was held at the most recent key event.
     */
    private final AtomicBoolean shiftDown = new AtomicBoolean();
    private final AppModel appModel;
    private final AlarmController alarmController = new AlarmController();

    /**
     * Volatile because roast callbacks may replace it from a non-FX thread while FX handlers read
     * its duration, data and roast.
     */
    private volatile RoastingModel roastingModel;

    private MainPanelController mainPanelController;
    private RoastChartWrapper roastChartWrapper;
    private ButtonBarWindow roastInfoWindow;
    private Popup profilePopup;
    /**
     * Set in onProfileChanged, so it always holds the most recently chosen profile.
     */
    private final ObjectProperty<Profile> selectedProfileProperty = new SimpleObjectProperty<>();
    private BooleanBinding selectedProfileSupportsTracking;

    /**
     * Kept so onManualControlChanged can hide this toast once the watched value turns back on.
     */
    private Popup manualControlChangePopOver;
    /**
     * Kept so onProfileSelected can hide a leftover end-of-reference toast when the profile
     * changes.
     */
    private Popup trackingProfileEndPopOver;
    private Popup trackingProfileInvalidPopOver;

    /**
     * Three states: null means no connection result has been reported yet, so the first report
     * updates the flag without showing a toast.
     */
    private Boolean connected = null;

    /**
     * The returned popup is stored so a later profile switch can close it.
     */
    public void showReferenceEndNotification() {
        trackingProfileEndPopOver = ToastNotification.create().title("Reference curve\u2019s end reached")
                .text("The Tracking Assist is now disabled and the roast will continue in manual mode" +
                        " because the end of the reference curve was reached.").position(Pos.TOP_RIGHT).showWarning();
    }

    private void showManualChangeNotification() {
        manualControlChangePopOver = ToastNotification.create().title("Manual slider control change detected")
                .text("The Tracking Assist is now disabled and the roast will continue in manual mode" +
                        " to prevent the Tracking Assist from conflicting with or overwriting manual changes.").position(Pos.TOP_RIGHT).showWarning();
    }

    /**
     * Each style class is removed before it is added, so repeated calls never stack duplicates.
     * The tracking button is highlighted as primary only while replay is unavailable, and the
     * primary button gets the player-last class only while tracking is unavailable.
     */
    public void updateTrackingButtonStyle() {
        if (state.isReplayAvailable()) {
            mainPanelController.getTrackingButton().getStyleClass().removeIf(c -> "button--primary".equals(c));
        } else {
            mainPanelController.getTrackingButton().getStyleClass().removeIf(c -> "button--primary".equals(c));
            mainPanelController.getTrackingButton().getStyleClass().add("button--primary");
        }

        mainPanelController.getPrimaryButton().getStyleClass().removeIf(c -> "button--player-last".equals(c));
        if (!state.isTrackingAvailable()) {
            mainPanelController.getPrimaryButton().getStyleClass().add("button--player-last");
        }
    }

    /**
     * Every class starting with "tag--" is removed first, so at most one tag style is left. When
     * not tracking, the active style is used whatever the phase. When tracking, IDLE, REPLAY and
     * TRACKING each map to one style, and any other phase, such as FINISHED, leaves the tag
     * unstyled.
     */
    private void updateAssistTagStyle(JavaFxApplicationState.TrackingPhase trackingPhase, boolean trackingEnabled) {
        mainPanelController.getAssistTag().getStyleClass().removeIf(s -> s.startsWith("tag--"));
        if (!state.isTracking()) {
            mainPanelController.getAssistTag().getStyleClass().add("tag--assist-active");
            return;
        }
        if (JavaFxApplicationState.TrackingPhase.IDLE.equals(trackingPhase)) {
            mainPanelController.getAssistTag().getStyleClass().add("tag--assist-idle");
        } else if (JavaFxApplicationState.TrackingPhase.REPLAY.equals(trackingPhase)) {
            mainPanelController.getAssistTag().getStyleClass().add("tag--assist-ready");
        } else if (JavaFxApplicationState.TrackingPhase.TRACKING.equals(trackingPhase)) {
            mainPanelController.getAssistTag().getStyleClass().add("tag--assist-active");
        }
    }

    /**
     * Runs through Platform.runLater, so it can be called from any thread and the popover still
     * opens on the FX thread, anchored below the assist hint label.
     */
    public void showTrackingInfoPopup() {
        Platform.runLater(() ->
                PopOverBubble.builder()
                        .closable(true)
                        .detachable(false)
                        .maximumWidth(360)
                        .withHeader("About this assist", Icon.INFO.load("icon--muted"))
                        .withContent("The Assist tracks the reference and makes gas changes accordingly. To prevent it from interfering with manual gas changes, it is disabled if a manual gas change is detected while the reference is being tracked." +
                                "\n\nDuring the first roughly 90 seconds, Replay Assist is used to manage changes while the Tracking Assist analyses the roast.")
                        .build()
                        .showAt(mainPanelController.getAssistHintLabel(), PopOver.ArrowLocation.BOTTOM_CENTER)
        );
    }

    public void showReplayInfoPopup() {
        Platform.runLater(() ->
                PopOverBubble.builder()
                        .closable(true)
                        .detachable(false)
                        .maximumWidth(360)
                        .withHeader("About this assist", Icon.INFO.load("icon--muted"))
                        .withContent("The Assist replays the Slider control changes made when the reference was roasted." +
                                "\nFind the replayed changes in the reference comments box marked with the Replay icon." +
                                "\nManual changes can be made at any time using the Slider controls in RI (recommended) or the machine's control board.", "\n\n",
                                "Manage the Assist state using the toggle switch located on the player bar below.", "\n\n",
                                "The Assist will be disabled once the roast reaches the end of the reference curve.")
                        .build()
                        .showAt(mainPanelController.getAssistHintLabel(), PopOver.ArrowLocation.BOTTOM_CENTER)
        );
    }


    /**
     * The phase property is set on the FX thread, so its listener, onTrackingPhaseChanged, also
     * runs there.
     */
    @Override
    public void updateTrackingPhase(JavaFxApplicationState.TrackingPhase trackingPhase) {
        Platform.runLater(() -> state.trackingPhaseProperty().set(trackingPhase));
    }

    /**
     * All three conditions are checked on the caller's thread before anything is queued. A manual
     * change only turns the assist off while replaying, tracking and in an active phase. Otherwise
     * it is ignored.
     */
    @Override
    public void fireGasControlChanged() {
        if (!state.isReplaying() || !state.isTracking() || !state.getTrackingPhase().isActive()) {
            return;
        }
        Platform.runLater(() -> {
            log.info("Disable tracking due to manual gas change");
            mainPanelController.getReplaySwitch().setOn(false);
            showManualChangeNotification();
        });
    }

    /**
     * The switch is turned off on the FX thread, while the connection flag and any lost-connection
     * toast are handled right away on the calling thread.
     */
    @Override
    public void trackingAssistConnectionError() {
        Platform.runLater(() -> mainPanelController.getReplaySwitch().setOn(false));
        connectionError();
    }

    /**
     * A toast appears only on a change from connected to disconnected. Repeated errors, or an
     * error before any success, just keep the flag false.
     */
    @Override
    public void connectionError() {
        if (connected != null && connected) {
            showConnectionLostNotification();
        }
        connected = false;
    }

    /**
     * Example: null, then an error, then a success gives no toast, then false, then a recovered
     * toast, then true. A success after null only sets the flag.
     */
    @Override
    public void connectionSuccessful() {
        if (connected != null && !connected) {
            showConnectionRecoveredNotification();
        }
        connected = true;
    }

    /**
     * The warning is shown only while a roast is in progress, so a timer firing after the roast
     * has ended shows nothing.
     */
    private void onRoastDurationExceeded(ActionEvent e) {
        if (state.getRoastInProgress()) {
            ToastNotification.create()
                    .title(Messages.m_("Roast duration exceeded"))
                    .text(Messages.m_("This roast seems to have run past the set time! You may want to stop roasting."))
                    .showInfo();
        }
    }

    private void onChartAxesReset(ActionEvent e) {
        resetChartAxes();
    }

    private void onPasswordForgottenRequested(URI passwordForgottenUri, ActionEvent e) {
        application.getHostServices().showDocument(passwordForgottenUri.toString());
    }

    /**
     * The between-batch offset is the new end time minus the roast duration. For example, an end
     * time of 600 and a duration of 540 give an offset of 60, and a negative result is passed on
     * unchanged.
     */
    private void onEndTimeChanged(ObservableValue observable, Long oldValue, Long newValue) {
        appModel.getBetweenBatchModel().setOffset(newValue - roastingModel.getDuration());
    }

    private void onFinishRequested(ActionEvent e) {
        finishRoasting();
    }

    /**
     * The profiles are compared by reference, so reselecting the same object skips the switch. The
     * popup is hidden in every case.
     */
    private void onProfileSelected(ObservableValue observable, Profile oldProfile, Profile newProfile) {
        if (oldProfile != newProfile) {
            switchProfile(newProfile);

            // Only while tracking: stale tracking toasts are closed, the phase goes back to IDLE,
            // and each ReferenceTracker is enabled only if the new profile supports tracking. If
            // it does not, the replay switch is also turned off.
            if (state.isTracking()) {
                if (trackingProfileInvalidPopOver != null && trackingProfileInvalidPopOver.isShowing()) {
                    ToastNotification.hide(trackingProfileInvalidPopOver);
                }
                if (trackingProfileEndPopOver != null && trackingProfileEndPopOver.isShowing()) {
                    ToastNotification.hide(trackingProfileEndPopOver);
                }
                state.trackingPhaseProperty().set(JavaFxApplicationState.TrackingPhase.IDLE);

                if (!selectedProfileSupportsTracking.get()) {
                    showProfileWithoutReferenceNotification();
                    mainPanelController.getReplaySwitch().setOn(false);
                }

                replayers.forEach(replayer -> {
                    if (replayer instanceof ReferenceTracker) {
                        ((ReferenceTracker) replayer).setEnabled(selectedProfileSupportsTracking.get());
                    }
                });
            }
        }
        profilePopup.hide();
    }

    private void onAbortRequested(ActionEvent e) {
        abortRoasting();
    }

    private void onForceStartRequested(ActionEvent e) {
        forceStart();
    }

    /**
     * Turning prediction off detaches the listener, clears its stored prediction and removes the
     * chart annotation. Turning it on only reattaches the listener, so the annotation comes back
     * with the next curve update.
     */
    private void onPredictionEnabledChanged(CurveModel curveModel, CurvePredictionListener predictionListener, ObservableValue observable, Boolean oldValue, Boolean newValue) {
        if (!newValue) {
            curveModel.removeListener(predictionListener);
            predictionListener.clear();
            roastChartWrapper.getChart().removePredictionAnnotation();
        } else {
            curveModel.addListener(predictionListener);
        }
    }

    private void onChartPreferencesRequested(ActionEvent e) {
        showChartPreferences();
    }

    /**
     * A primary click starts the roast only if the connection override is on and the phase is
     * SETUP. The event is consumed and the primary button is fired, so the button's own action
     * handler does the start.
     */
    private void onStartPanelClicked(MouseEvent e) {
        if (e.getButton() == MouseButton.PRIMARY && mainPanelController.isConnectedOveride() && JavaFxApplicationState.Phase.SETUP.equals(state.getPhase())) {
            e.consume();
            mainPanelController.getPrimaryButton().fire();
        }
    }

    private void onStartButtonPressed(ActionEvent e) {
        startRoasting();
    }

    private void onStartMenuSelected(ActionEvent e) {
        startRoasting();
    }

    private void onReplayRequested(ActionEvent e) {
        replayRoasting(false);
    }

    /**
     * Nothing opens until replay has started. After that, exactly one popover is shown: the
     * tracking one while tracking, otherwise the replay one.
     */
    private void onAssistHintClicked(MouseEvent e) {
        if (!state.isReplayStarted()) {
            return;
        }
        if (!state.isTracking()) {
            showReplayInfoPopup();
        }
        if (state.isTracking()) {
            showTrackingInfoPopup();
        }
    }

    /**
     * Only the move into FINISHED, not a repeated FINISHED, stops replaying and shows the
     * end-of-reference toast.
     */
    private void onTrackingPhaseChanged(ObservableValue observable, JavaFxApplicationState.TrackingPhase oldPhase, JavaFxApplicationState.TrackingPhase newPhase) {
        updateAssistTagStyle(newPhase, mainPanelController.getReplaySwitch().isOn());
        if (!JavaFxApplicationState.TrackingPhase.FINISHED.equals(oldPhase) && JavaFxApplicationState.TrackingPhase.FINISHED.equals(newPhase)) {
            state.setReplaying(false);
            showReferenceEndNotification();
        }
    }

    /**
     * The manual-change toast is hidden only on a false-to-true change. The tag is then restyled
     * from the current tracking phase.
     */
    private void onManualControlChanged(ObservableValue observable, Boolean oldValue, Boolean newValue) {
        if (!oldValue && newValue && manualControlChangePopOver != null && manualControlChangePopOver.isShowing()) {
            ToastNotification.hide(manualControlChangePopOver);
        }
        updateAssistTagStyle((JavaFxApplicationState.TrackingPhase) state.trackingPhaseProperty().get(), newValue);
    }

    private void onReplaySwitchChanged(ObservableValue observable, Boolean oldValue, Boolean newValue) {
        updateTrackingButtonStyle();
    }

    private void onTrackingAvailabilityChanged(ObservableValue observable, Boolean oldValue, Boolean newValue) {
        updateTrackingButtonStyle();
    }

    private void onReplayWithReferenceRequested(ActionEvent e) {
        replayRoasting(true);
    }

    private void onLoginWindowShown(WindowEvent e) {
        mainPanelController.getPreparationPanel().requestFocus();
    }

    /**
     * Each replayer is paused when the new value is false and resumed when it is true.
     */
    private void onPausedChanged(ObservableValue observable, Boolean oldValue, Boolean newValue) {
        replayers.forEach(r -> {
            r.setPaused(!newValue);
        });
    }

    private void onMessagePanelDismissed(MessageBox warningPanel, ActionEvent e) {
        mainPanelController.removeMessagePanel(warningPanel);
    }

    /**
     * Only a false-to-true change looks up the roast's profile in the loaded profiles and shows
     * it. Any other change clears the status with null.
     */
    private void onRoastingOpenChanged(ObservableValue observable, Boolean oldValue, Boolean newValue) {
        if (!oldValue && newValue) {
            updateStatus((Profile) roastingModel.getData().getProfiles().get(roastingModel.getRoast().getProfile()));
        } else {
            updateStatus(null);
        }
    }

    private void onProfilePopupKeyPressed(KeyEvent e) {
        if (e.getCode() == KeyCode.ESCAPE) {
            profilePopup.hide();
            e.consume();
        }
    }

    private void onSupportTicketSubmitted(SupportSidebar supportSlidingPanel, ActionEvent e) {
        createSupportTicket(supportSlidingPanel.getSubject(), supportSlidingPanel.getDescription());
    }

    /**
     * Updates the app model and the selected-profile property before the start panel is rebuilt,
     * so the panel reads the new profile. It then seeds the start weight, the lot choices and the
     * between-batch menu handlers.
     */
    private void onProfileChanged(ObservableValue observable, Profile oldProfile, Profile newProfile) {
        Profile profile = newProfile;
        appModel.setSelectedProfile(profile);
        selectedProfileProperty.set(profile);
        mainPanelController.populateStartPanel(appModel);
        Long[] componentLotIds;

        if (profile != null) {
            // The batch size is converted to the user's preferred weight unit. If there is no
            // batch size, the previous start weight is left as it is.
            if (profile.getBatchSize() != null) {
                mainPanelController.getPreparationPanel().setStartWeight(
                        profile.getBatchSize().toUnit(appModel.getPreferences().getWeightUnit()).getAmount());
            }
            // The array has at least one slot, and each component with lots adds its first lot in
            // order. Components without lots leave trailing nulls. For example, three components
            // where the second has no lots give [lotA, lotC, null], and zero components give
            // [null].
            componentLotIds = new Long[Math.max(1, profile.getComponents().size())];
            int i = 0;
            for (final BlendComponent component : profile.getComponents()) {
                if (!component.getLotIds().isEmpty()) {
                    componentLotIds[i++] = (Long) component.getLotIds().iterator().next();
                }
            }
        } else {
            // With no profile, one empty slot is passed, so resetLots still gets a one-element
            // array.
            componentLotIds = new Long[1];
        }
        mainPanelController.getPreparationPanel().resetLots(appModel, componentLotIds);
        mainPanelController.setStartPanelReference(profile, appModel);

        final BetweenBatchPanel bbp = mainPanelController.getBetweenBatchPanel();
        final BetweenBatchChartWrapper bbpcw = bbp.getChartWrapper();
        // Handlers are wired only when the between-batch panel has a chart wrapper. They are
        // assigned again on each profile change, and setOnAction replaces the previous ones.
        if (bbpcw != null) {
            bbp.getRestartMenuItem().setOnAction(event -> resetBetweenBatchLog((ActionEvent) event));
            bbp.getStopMenuItem().setOnAction(event -> stopBetweenBatchLog((ActionEvent) event));
            bbp.dimmedProperty().bind((ObservableValue) state.betweenBatchStoppedProperty());
            AlarmsUtil.addAlarmsBorderHandler(bbpcw.getChartViewer(), alarmController);
        }
    }

    /**
     * The override is kept only if Ctrl and Alt are both still held and the released key is not R.
     * Any other release turns it off.
     */
    private void onShiftKeyReleased(KeyEvent keyEvent) {
        shiftDown.set(keyEvent.isShiftDown());
        if (!keyEvent.isControlDown() || !keyEvent.isAltDown() || KeyCode.R == keyEvent.getCode()) {
            mainPanelController.setConnectedOveride(false);
        }
    }

    private void onShiftKeyPressed(KeyEvent keyEvent) {
        shiftDown.set(keyEvent.isShiftDown());
        // Ctrl+Alt or Ctrl+R turns on the connection override
        if (keyEvent.isControlDown() && (keyEvent.isAltDown() || KeyCode.R == keyEvent.getCode())) {
            mainPanelController.setConnectedOveride(true);
        }
    }

    private void onProfileButtonClicked(ActionEvent e) {
        showProfilePopup((Node) e.getSource());
    }

    /**
     * Blocks the FX thread until the task sync finishes after a list edit is committed.
     */
    private void onEditCommitted(ListView.EditEvent e) {
        syncTasksBlocking();
    }

    /**
     * The value is compared by reference, so only that exact CURRENT_USER_SELECTION instance is
     * stored as null, meaning the current user. The user panel is then refreshed from the model.
     */
    private void onRoastingPersonChanged(ObservableValue observable, String oldValue, String newValue) {
        appModel.setSelectedRoastingPerson(UserPanel.CURRENT_USER_SELECTION == newValue ? null : newValue);
        mainPanelController.getPreparationPanel().getUserPanel().setUserInfo(appModel.getUserInfo());
        mainPanelController.getPreparationPanel().getUserPanel().setUserEmail(appModel.getUserName());
    }

    private void onPrintSelectedRequested(ActionEvent e) {
        // With nothing selected, nothing is printed. Otherwise the selected items are cast and
        // collected, in the selection model's order, into a Roast array for custom printing.
        if (mainPanelController.getProductionList().getSelectionModel().getSelectedIndices().size() > 0) {
            final Roast[] selectedRoasts = (Roast[]) mainPanelController.getProductionList().getSelectionModel().getSelectedItems().stream()
                    .map(item -> (Roast) item)
                    .toArray(size -> new Roast[size]);
            printRoastsCustom(selectedRoasts);
        }
    }

    private ListCell createProductionListCell(ListView listView) {
        return new ProductionListCell();
    }

    private void onRoastInfoCloseRequested(ActionEvent e) {
        roastInfoWindow.hide();
    }

    /**
     * Static, since it only uses the SoundManager singleton. Playback is stopped only if the test
     * sound is the one playing, so closing the window does not cut off other sounds.
     */
    private static void onTestSoundWindowHidden(WindowEvent e) {
        final SoundManager soundManager = SoundManager.get();
        if (soundManager.isPlaying("test-sound-identifier")) {
            soundManager.stop();
        }
    }

    /**
     * The marker value is unboxed before use, so a null newValue throws here rather than being
     * passed to the chart.
     */
    private void onEndMarkerChanged(ObservableValue observable, Long oldValue, Long newValue) {
        roastChartWrapper.getChart().setEndMarker(newValue.longValue());
    }

    private void onStartMarkerChanged(ObservableValue observable, Long oldValue, Long newValue) {
        roastChartWrapper.getChart().setStartMarker(newValue);
    }
}
