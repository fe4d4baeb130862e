package com.pelviria.roastingintelligence.ui;

import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.model.RoastingPhase;
import com.pelviria.roastingintelligence.model.livegoals.LiveGoalBetweenBatchModel;
import com.pelviria.roastingintelligence.model.notification.Notification;
import com.pelviria.roastingintelligence.model.notification.NotificationType;
import com.pelviria.roastingintelligence.service.NotificationBusService;
import com.pelviria.roastingintelligence.ui.components.ControlSlider;
import com.pelviria.roastingintelligence.ui.components.ControlToggleBar;
import com.pelviria.roastingintelligence.ui.components.MessageBox;
import com.pelviria.roastingintelligence.ui.handler.measurement.ChannelStatusHandler;
import com.pelviria.roastingintelligence.ui.handler.measurement.ControlStateBarHandler;
import com.pelviria.roastingintelligence.ui.handler.measurement.HandlerChainManager;
import com.pelviria.roastingintelligence.ui.handler.measurement.MeasurementHandler;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.layout.PreparationPanel;
import com.pelviria.roastingintelligence.ui.layout.ProductionSidebar;
import com.pelviria.roastingintelligence.ui.layout.SupportSidebar;
import com.pelviria.roastingintelligence.ui.util.ActionBuilder;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.PlatformScheduler;
import com.pelviria.roastingintelligence.ui.util.VeilSupport;
import com.pelviria.util.model.Unit;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.collections.transformation.FilteredList;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.TouchEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Popup;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;
import org.apache.commons.lang3.SystemUtils;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.BetweenBatchManager;
import org.pelviria.roastingintelligence.MeasurementHub;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.SyncService;
import org.pelviria.roastingintelligence.VersionChecker;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.util.Messages;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener, RoastingAnalyzerListener, SettingsListener, AutoStartListener {

    public static final String STYLE_SHEET = SystemUtils.IS_OS_MAC_OSX ? "/main-mac.css" : "/main.css";
    private final Logger logger = LoggerFactory.getLogger(JavaFxController.class);
    private final RoastingIntelligenceApp application;
    private final JavaFxApplicationState state = new JavaFxApplicationState();
    private final PreferencesStore preferences;
    private final AppModel appModel;
    private final RoastingManager roastingManager;
    private BetweenBatchManager betweenBatchManager;
    private final CsarConnection connection;
    private final SyncService syncService;
    private final ComponentManager componentManager;
    private final AlarmController alarmController = new AlarmController();
    private final LiveGoalController liveGoalController = new LiveGoalController();
    private final ToastNotificationController toastNotificationController = new ToastNotificationController();
    private final SystemNotificationController systemNotificationController = new SystemNotificationController();
    /**
     * Wired in proceedLogin once the main panel exists: its callback refreshes the status panel
     * and raises or clears the machine-invalid toast.
     */
    private final PermissionNotificationController permissionNotificationController = new PermissionNotificationController();
    private final BlendNotificationController blendNotificationController = new BlendNotificationController();
    private MeasurementHub measurementHub;
    private MainPanelController mainPanelController;
    private Long[] selectedLotIds;
    private AnchorPane mainPanel;
    private Popup profilePopup;
    private List<String> setupWarnings;

    private class TouchScreenDetector implements EventHandler<TouchEvent> {

		private final Scene scene;

    	TouchScreenDetector(final Scene scene) {
			this.scene = scene;
		}

		/**
		 * Fires on the first touch event reaching the scene, marks the touch screen as detected,
		 * then removes itself so later touches skip this work.
		 */
		@Override
		public void handle(final TouchEvent event) {
			JavaFxUtil.setTouchScreenDetected(true);
			scene.removeEventFilter(TouchEvent.ANY, this);
		}
    }


    /**
     * Runs once after a successful login: it restores the frame, wires all controllers and
     * listeners, starts the measurement hub and the sync work, and shows the main scene. Listeners
     * and bindings are set up before measurementHub.start() and fireSettingsChanged so the first
     * events and settings reach them.
     */
    public void proceedLogin() {
        // Saves preferences before the stage is hidden and the frame geometry is restored.
        preferences.save();

        final Stage stage = application.getStage();
        stage.hide();
        componentManager.restore(stage, "RoastingIntelligenceFrame");

        initNotificationControllers();
        startPeriodicUpdateCheck();

        // The hub must exist before the settings listener below registers it and before the
        // control sliders search its measurement sources.
        createMeasurementHub();

        appModel.addSettingsListener(this);
        appModel.addSettingsListener(this.measurementHub);
        appModel.addCsarDataListener(this);
        roastingManager.addRoastingListener(this);

        initSegment();

        alarmController.initializeAlarmSystem(appModel.getPreferences(), syncService, connection);
        liveGoalController.initializeLiveGoalSystem(syncService, connection);

        initComponents();

        // Notifications
        this.toastNotificationController.getHandler().setOwner(this.mainPanel);

        // Built only after initComponents and the alarm and live goal systems are set up, because
        // it takes the main panel controller and both of those controllers.
        this.betweenBatchManager =  new BetweenBatchManager(application, this.alarmController,
            this.liveGoalController, this.measurementHub, this.mainPanelController, state, appModel, this.toastNotificationController);
        
        mainPanelController.getSystemSidebar().visibleProperty().addListener(
            (observable, oldValue, newValue) -> _lambda$proceedLogin$56(observable, oldValue, newValue));

        systemNotificationController.getHandler().globalStatusProperty().addListener(
            (observable, oldValue, newValue) -> _lambda$proceedLogin$57(observable, oldValue, newValue));

        systemNotificationController.control(mainPanelController.getSystemSidebarButton(),
            mainPanelController.getSystemNorificationTag(),
            mainPanelController.getSystemSidebar(), this.application::checkForUpdate, this.appModel.getUserName());

        // Called once with null so the sidebar button, tag and status start from the current
        // global status before any status change arrives.
        statusChanged(null);

        mainPanelController.getProductionPanel().setVisible(false);
        this.mainPanelController.getProductionPanel().init(appModel, state,
                this.connection, this::updateFinalValues, this::updateRoastInfo);
        this.mainPanelController.getProductionPanel().initActions(this::markRoastAsReference, this::printRoastsCustom,
            this::openRoastOnline, this::showRoastInfo, this::printBlendsCustom, this::openBlendOnline);
        // Prints labels only for Roast items in the selection; other item types in the production
        // list are filtered out, and an empty selection prints nothing.
        this.mainPanelController.getProductionPanel().setPrintSelectedRoastLabelsConsumer(() -> {
            if (!this.mainPanelController.getProductionList().getSelectionModel().getSelectedIndices().isEmpty()) {
                final Roast[] selectedRoasts = this.mainPanelController.getProductionList().getSelectionModel()
                    .getSelectedItems().stream().filter(Roast.class::isInstance).map(Roast.class::cast).toArray(Roast[]::new);
                this.printRoastsCustom(selectedRoasts);
            }
        });

        this.mainPanelController.getProductionPanel().setPrintSelectedBlendLabelsConsumer(() -> {
            if (!this.mainPanelController.getBlendList().getSelectionModel().getSelectedIndices().isEmpty()) {
                final Lot[] selectedBlends = this.mainPanelController.getBlendList().getSelectionModel()
                        .getSelectedItems().stream().toArray(Lot[]::new);
                this.printBlendsCustom(selectedBlends);
            }
        });

        this.mainPanelController.getProductionPanel().blendsSelectedProperty().addListener(
            (observable, oldValue, newValue) -> _lambda$proceedLogin$64(observable, oldValue, newValue));
        
        blendNotificationController.control(this.mainPanelController.getProductionPanel());
        
        this.initPermissionController();

        mainPanelController.getPreparationPanel().getUserPanel().workerProperty().addListener(
            (observable, oldValue, newValue) -> _lambda$proceedLogin$65(observable, oldValue, newValue));

        mainPanelController.getProductionList().getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {

            // While a roast runs, a change of selection must not switch the schedule.
            if (state.getRoastInProgress()) {
                //  ignore changes when roast is in progress
                return;
            }

            if (mainPanelController.getProductionList().isDisabled()) {
                return;
            }

            // Clearing the selection that held the current schedule resets it; any other null or
            // non-Scheduled selection is ignored.
            if (newValue == null && oldValue == appModel.getCurrentScheduled()) {
                resetSchedule();
                return;
            }
            if (!(newValue instanceof Scheduled)) {
                return;
            }

            final Scheduled selectedSchedule = (Scheduled) newValue;

            logger.info("Selected scheduled id {}", selectedSchedule.getId());

            selectSchedule(selectedSchedule);
        });

        mainPanelController.getTasksSidebar().getTaskView().setOnEditCommit(event -> _lambda$proceedLogin$67(event));

        appModel.addSettingsListener(this.mainPanelController);

        // LinkedHashMap keeps the insertion order, so the handler chain follows the gas, air, drum
        // speed, set temperature order of the loop below.
        final Map<String, MeasurementHandler> controlHandlers = new LinkedHashMap<>();
        final Map<String, MeasurementHandler> channelStatusHandlers = new LinkedHashMap<>();

        // Use the first active air control channel, falling back to airflow
        final String airMeasurement = appModel.isChannelActive("drumPressureControl") ? "drumPressureControl" :
            appModel.isChannelActive("fanSpeedControl") ? "fanSpeedControl" :
                "airflowControl";

        // Prefer the custom control channel over gas when it is active
        final String gasMeasurement = appModel.isChannelActive("customControl") ? "customControl" : "gasControl";

        // Only active channels get a slider. Each is bound to the first read-write source whose
        // factory provides a unit for the channel and whose factory class matches the channel's
        // configured source factory. Channels with no such source are left unbound.
        for (final String controlMeasurement : new String[]{gasMeasurement, airMeasurement, "drumSpeedControl", "setTemperatureControl"}) {
            if (appModel.isChannelActive(controlMeasurement)) {
                final ControlSlider control = mainPanelController.getControlSlider(controlMeasurement);

                measurementHub.getMeasurementSources()
                    .stream()
                        .filter(s -> s instanceof MeasurementReaderWriter
                            && s.getFactory().getUnit(controlMeasurement) != null
                            && appModel.getChannel(controlMeasurement).getSourceFactory().equals(s.getFactory().getClass()))
                    .findFirst().ifPresent(s -> {
                        final Unit unit = s.getFactory().getUnit(controlMeasurement);
                        // Temperature-like units are shown in the user's preferred temperature
                        // unit; any other unit is used as the source reports it.
                        control.setSource((MeasurementReaderWriter) s, controlMeasurement,
                            unit.isCompatible(Unit.CELSIUS) ? appModel.getPreferences().getPreferredUnit(Unit.CELSIUS) : unit);
                        createMeasurementHandler(controlMeasurement, control, appModel, controlHandlers, channelStatusHandlers);
                    });
            }
        }

        this.mainPanelController.getControlStateContainer().setSources(this.measurementHub.getMeasurementSources());

        final HandlerChainManager handlerManager = new HandlerChainManager(
            new ChannelStatusHandler(mainPanelController.getChannelStatusPanels()),
            controlHandlers.values(),
            channelStatusHandlers.values(),
            List.of(new ControlStateBarHandler(mainPanelController.getControlStateContainer()))
        );

        this.mainPanelController.setMeasurementHandlerManager(handlerManager);

        mainPanelController.getSwitchProfileButton().setOnAction(event -> _lambda$proceedLogin$70(event));

        mainPanelController.getReplaySwitch().visibleProperty().bind(
            state.replayStartedProperty().and(state.roastInProgressProperty()));
        mainPanelController.getReplaySwitch().onProperty().bindBidirectional(state.replayingProperty());
        // Replay is available only when replay is enabled, the gas or set temperature control is
        // configured, and the app model reports a replay for the selected profile. The binding is
        // re-evaluated whenever the selected profile changes.
        state.replayAvailableProperty().bind(state.replayEnabledProperty()
            .and(this.mainPanelController.getGasControl().configuredProperty()
                .or(this.mainPanelController.getSetTemperatureControl().configuredProperty()))
            .and(Bindings.createBooleanBinding(() -> appModel.isReplayAvailable(
                this.mainPanelController.getPreparationPanel().getProfileSearch().selectedItemProperty().get()),
                this.mainPanelController.getPreparationPanel().getProfileSearch().selectedItemProperty())));

        initScene(stage);

        // With no stored lot selection, an empty array is used so later code never has to check
        // for null.
        selectedLotIds = preferences.getArray("RoastingStartPanel.selectedLots", Long[].class);

        if (selectedLotIds == null) {
            selectedLotIds = new Long[0];
        }

        mainPanelController.getPreparationPanel().getProfileSearch().selectedItemProperty().addListener(
            (ob, a, b) -> _lambda$proceedLogin$72(ob, a, b));

        final SupportSidebar supportSlidingPanel = this.mainPanelController.getSupportSlidingPanel();
        supportSlidingPanel.getSubmitButton().setOnAction(event -> _lambda$proceedLogin$73(supportSlidingPanel, event));

        mainPanelController.getSyncButton().setOnAction(this::syncAll);
        mainPanelController.getPreferencesButton().setOnAction(this::showPreferences);

        profilePopup = new Popup();
        profilePopup.getScene().getRoot().getStylesheets().add(STYLE_SHEET);
        profilePopup.setAnchorLocation(PopupWindow.AnchorLocation.WINDOW_BOTTOM_LEFT);
        profilePopup.setAutoHide(true);
        profilePopup.setConsumeAutoHidingEvents(true);
        profilePopup.setHideOnEscape(true);
        profilePopup.addEventFilter(KeyEvent.KEY_PRESSED, event -> _lambda$proceedLogin$74(event));

        switchToStartPanel();

        measurementHub.start();

        appModel.updateAutoStartMode();

        appModel.fireSettingsChanged();

        syncService.addMessageListener(this);
        appModel.activate();
        dataReceived(appModel.getData());

        // Without a token the first sync is skipped. Any failure here is rethrown unchecked and
        // ends the login flow.
        if (appModel.isTokenSet()) {
            try {
                syncService.loadMachines();
                syncService.uploadRoasts();
                syncService.syncDataNonBlocking();
                syncTasks();
                syncBlends();
            } catch (final Exception ex) {
                throw new RuntimeException(ex);
            }
        }

        syncService.execute(new VersionChecker(this, this.appModel.getVersion()));

        startTimeline();

        final Preferences prefs = appModel.getPreferences();

        // Alarm and live goal services are attached for the between-batch phase only when the
        // matching preference is on at login.
        if (prefs.isSoundAlarmOnEventsEnabled()) {
            alarmController.getAlarmService().attach(measurementHub, RoastingPhase.BETWEEN_BATCHES);
        }

        if (prefs.isSmartGoalsAndReferencesEnabled()) {
            final PreparationPanel pPanel = mainPanelController.getPreparationPanel();
            this.liveGoalController.getLiveGoalService().attach(new LiveGoalBetweenBatchModel(measurementHub,
                    pPanel.getStartWeightEditor()), RoastingPhase.BETWEEN_BATCHES);
        }

        state.roastInProgressProperty().addListener(
            (observable, oldValue, newValue) -> _lambda$proceedLogin$75(observable, oldValue, newValue));

        // Startup warnings are joined, with a heading, into one warning message box that has its
        // own close button.
        if (setupWarnings.size() > 0) {
            final Button closeButton = new Button();
            closeButton.setAlignment(Pos.TOP_LEFT);
            closeButton.setGraphic(Icon.CLOSE.load("icon--link"));
            closeButton.getStyleClass().add("button--transparent");

            final String message = Stream.concat(Stream.of(Messages.m_("The following errors occurred on application startup:")), setupWarnings.stream()).collect(Collectors.joining("\n\n"));
            final MessageBox warningPanel = mainPanelController.showMessagePanel(message.toString(), "info-message--warning", closeButton);
            warningPanel.setGraphic(Icon.WARNING.load("icon--warning"));

            closeButton.setOnAction(event -> _lambda$proceedLogin$76(warningPanel, event));
        }

        state.replayingProperty().addListener((ob, o, n) -> _lambda$proceedLogin$78(ob, o, n));

        // The auto-start icon is shown only when an auto-start source factory is set and no roast
        // is running. Managed follows visible so a hidden icon takes up no layout space.
        mainPanelController.getAutoStartReadyIcon().visibleProperty().bind(mainPanelController.autoStartSourceFactoryProperty().isNotNull().and(
            state.roastInProgressProperty().not()));
        mainPanelController.getAutoStartReadyIcon().managedProperty().bind(mainPanelController.getAutoStartReadyIcon().visibleProperty());

        // Deferred by 777 ms so that splitter positions, the focus request and the slider layout
        // run after the stage has been shown and laid out.
        PlatformScheduler.schedule(() -> {
            initSplittersPositionManagement();
            installWhatsNewHandler();
            mainPanelController.getPreparationPanel().requestFocus();
            initSlidersLayout();
        }, 777, TimeUnit.MILLISECONDS);
    }

    /**
     * Builds the window title from the version property (defaulting to 0.0), a demo marker and an
     * optional instance name, and then shows the main scene.
     */
    private void initScene(final Stage stage) {
        String titleSuffix = System.getProperty("org.pelviria.roastingintelligence.version");
        titleSuffix = (titleSuffix == null ? "0.0" : titleSuffix.trim()) + (appModel.isDemoMode() ? " - Demo" : "");

        final String instance = System.getProperty("org.pelviria.roastingintelligence.instance");

        if (instance != null) {
            titleSuffix += " - " + instance;
        }

        final Scene scene = application.switchScene(titleSuffix, mainPanel);
        stage.show();
        stage.setResizable(true);
        stage.setMinWidth(700);
        stage.setMinHeight(590);
        // The frame geometry is restored again after show and the minimum size are set, so the
        // saved bounds are applied to the visible stage.
        componentManager.restore(stage, "RoastingIntelligenceFrame");

        // Touch support is found from the first real touch event, not by asking the platform.
        scene.addEventFilter(TouchEvent.ANY, new TouchScreenDetector(scene));

        scene.setOnKeyPressed(event -> _lambda$initScene$80(event));
        scene.setOnKeyReleased(event -> _lambda$initScene$81(event));

        this.setupKeyboardShortcuts(scene);
    }

    private void initPermissionController() {
        this.permissionNotificationController.init(appModel, connection, this::notifyIfNotAuthorized);

        final ProductionSidebar productionSidebar = mainPanelController.getProductionPanel();
        productionSidebar.getMarkRoastAsReferenceAction().disabledProperty().bind(this.permissionNotificationController.
                markReferencePermissionGrantedProperty().not());

        // The blend actions need at least two selected Roast items; other selected item types do
        // not count toward that number.
        final FilteredList<Object> selectedRoasts = productionSidebar.getProductionView()
            .getSelectionModel().getSelectedItems().filtered(Roast.class::isInstance);

        productionSidebar.getBlendManuallyAction().disabledProperty().bind(this.permissionNotificationController.
            blendPermissionGrantedProperty().not().or(Bindings.size(selectedRoasts).lessThan(2)));

        productionSidebar.getBlendWithProfileAction().disabledProperty().bind(this.permissionNotificationController.
            blendPermissionGrantedProperty().not().or(Bindings.size(selectedRoasts).lessThan(2)));

        productionSidebar.getToggleButtonBar().visibleProperty().bind(this.permissionNotificationController.
            blendPermissionGrantedProperty());

        this.permissionNotificationController.taskModuleAvailableProperty().addListener(
            (observable, oldValue, newValue) -> _lambda$initPermissionController$82(observable, oldValue, newValue));

        final ChangeListener<? super Boolean> goalsModuleAvailableListener =
            (observable, oldValue, newValue) -> _lambda$initPermissionController$83(observable, oldValue, newValue);

        this.permissionNotificationController.goalsModuleAvailableProperty().addListener(goalsModuleAvailableListener);
        // Invoked once by hand with the current value, because addListener reports only later
        // changes and the goals module state must be applied at start.
        goalsModuleAvailableListener.changed(
            this.permissionNotificationController.goalsModuleAvailableProperty(),
            null,
            this.permissionNotificationController.goalsModuleAvailableProperty().get()
        );

        final ControlToggleBar controlToggleBar = this.mainPanelController.getControlToggleBar();

        // The toggle bar shows when RI permission is granted or a roast is running, and only while
        // at least one of its toggle buttons is visible.
        controlToggleBar.visibleProperty().bind(
                Bindings.or(this.permissionNotificationController.riPermissionGrantedProperty(), state.roastInProgressProperty())
                        .and(controlToggleBar.getSlidersToggleButton().visibleProperty().or(controlToggleBar.getButtonsToggleButton().visibleProperty()))
        );

        this.permissionNotificationController.riPermissionGrantedProperty().addListener(
            (observable, oldValue, newValue) -> _lambda$initPermissionController$84(controlToggleBar, observable, oldValue, newValue));
    }

    /**
     * With no RI permission at all, the revoked notice is shown; otherwise the machine-specific
     * check runs.
     */
    private void notifyIfNotAuthorized(final boolean authorized) {
        this.mainPanelController.populateStatusPanel(this.appModel);

        if (!PermissionNotificationController.isAnyRiPermissionGranted(this.appModel)) {
            notifyPermissionRevoked();
        } else {
            this.notifyInvalidMachine(authorized);
        }
    }

    private void notifyInvalidMachine(final boolean authorized) {
    	// The permission veil may be absent, so it is removed only when present; the application
    	// menu is re-enabled in both cases.
    	final VeilSupport veilSupport = (VeilSupport)mainPanel.getProperties().get("permissionVeil");

    	if (veilSupport != null) {
    		veilSupport.unveil();
    	}
    	VeilSupport.enableApplicationMenu(mainPanel.getScene());

        if (!authorized) {
            final NotificationBusService nbs = RoastingIntelligenceApp.retrieveSingleton(NotificationBusService.class);

            if (nbs != null) {
                final Machine machine = this.appModel.getSelectedMachine();
                // Shows an en dash when no machine is selected. The bold group name is passed into
                // a message that already wraps its placeholder in bold tags.
                final String groupName = "<b>" + (machine == null ? "\u2013" : machine.getGroup().getName()) + "</b>";

                nbs.publish(Notification.builder(NotificationType.WARNING)
                    .withTitle(Messages.m_("User permissions have been changed"))
                    .withMessage(Messages.m_("The user permissions for the following group were modified: <b>{0}</b>", groupName))
                    .withPrerequisite(this::closeMachineInvalidToast)
                    .withProperty("tag", "system-status-machine-invalid-tag")
                    .withProperty("action", new ActionBuilder(Messages.m_("Select another machine"),
                            this::showMachinePreferences).build())
                    .build(), "system-message");
            }
        } else {
            // Deferred to the FX thread, since this callback may run elsewhere and the toast lives
            // in the UI.
            Platform.runLater(() -> this.closeMachineInvalidToast());
        }
    }

    /**
     * Does nothing when no toast controller singleton is registered.
     */
    private void closeMachineInvalidToast() {
        final ToastNotificationController tnc = RoastingIntelligenceApp.retrieveSingleton(ToastNotificationController.class);

        if (tnc != null) {
            tnc.hide("system-status-machine-invalid-tag");
        }
    }
}
