package com.pelviria.roastingintelligence.ui;
import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.model.notification.Notification;
import com.pelviria.roastingintelligence.model.notification.NotificationType;
import com.pelviria.roastingintelligence.remote.SegmentTracker;
import com.pelviria.roastingintelligence.service.LiveGoalService;
import com.pelviria.roastingintelligence.service.NotificationBusService;
import com.pelviria.roastingintelligence.system.SystemSupport;
import com.pelviria.roastingintelligence.ui.chart.RoastChartWrapper;
import com.pelviria.roastingintelligence.ui.components.CommentPopupContent;
import com.pelviria.roastingintelligence.ui.components.ControlSlider;
import com.pelviria.roastingintelligence.ui.components.ControlToggleBar;
import com.pelviria.roastingintelligence.ui.components.Tooltip;
import com.pelviria.roastingintelligence.ui.handler.measurement.ChannelStatusHandlerAutoMode;
import com.pelviria.roastingintelligence.ui.handler.measurement.ChannelStatusHandlerGiesen;
import com.pelviria.roastingintelligence.ui.handler.measurement.ControlHandlerAuto;
import com.pelviria.roastingintelligence.ui.handler.measurement.ControlHandlerBase;
import com.pelviria.roastingintelligence.ui.handler.measurement.ControlHandlerGiesenGas;
import com.pelviria.roastingintelligence.ui.handler.measurement.ControlHandlerGiesenGasControl;
import com.pelviria.roastingintelligence.ui.handler.measurement.ControlHandlerManual;
import com.pelviria.roastingintelligence.ui.handler.measurement.ControlHandlerManualMeasurement;
import com.pelviria.roastingintelligence.ui.handler.measurement.ControlHandlerMode;
import com.pelviria.roastingintelligence.ui.handler.measurement.MeasurementHandler;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.list.GridView;
import com.pelviria.roastingintelligence.ui.util.ActionBuilder;
import com.pelviria.roastingintelligence.ui.util.FxListenerUtil;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;
import com.pelviria.roastingintelligence.ui.util.PlatformScheduler;
import com.pelviria.roastingintelligence.ui.util.PopOverHandler;
import com.pelviria.roastingintelligence.ui.util.VeilSupport;
import com.pelviria.roastingintelligence.ui.util.WindowUtil;
import com.segment.analytics.Analytics;
import java.io.IOException;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.SplitPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.BetweenBatchManager;
import org.pelviria.roastingintelligence.MeasurementHub;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.GiesenPlcSourceFactory;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.util.Messages;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener, RoastingAnalyzerListener,
        SettingsListener, AutoStartListener
{
    private final Logger logger = LoggerFactory.getLogger(JavaFxController.class);

    /**
     * Owning application; supplies the stage used for alerts and window-close requests and the
     * update-check task.
     */
    private final RoastingIntelligenceApp application;

    /**
     * Tracks the UI phase and the replay flag; switchToStartPanel sets the phase back to SETUP and
     * binds the start buttons to its replay property.
     */
    private final JavaFxApplicationState state = new JavaFxApplicationState();

    private final AppModel appModel;

    private final RoastingManager roastingManager;

    private BetweenBatchManager betweenBatchManager;

    private final ComponentManager componentManager;

    private final ToastNotificationController toastNotificationController = new ToastNotificationController();

    private final SystemNotificationController systemNotificationController = new SystemNotificationController();

    private final PermissionNotificationController permissionNotificationController = new PermissionNotificationController();

    private final BlendNotificationController blendNotificationController = new BlendNotificationController();

    private final NotificationBusService notificationBusService = RoastingIntelligenceApp.retrieveSingleton(NotificationBusService.class);

    private MeasurementHub measurementHub;

    /**
     * Volatile so a thread other than the FX thread sees the latest model reference;
     * switchToStartPanel clears it to null when leaving a roast.
     */
    private volatile RoastingModel roastingModel;

    private MainPanelController mainPanelController;

    private RoastChartWrapper roastChartWrapper;

    /**
     * Lot ids handed back to the preparation panel when it is reset on return to the start panel.
     */
    private Long[] selectedLotIds;

    private Stage preferencesWindow;

    private AnchorPane mainPanel;

    private PopOverHandler<CommentPopupContent> commentPopOver;

    private BooleanProperty curvePredictionEnabledProperty;

    private BooleanProperty firstCrackPredictionEnabledProperty;

    private BooleanProperty flickPredictionEnabledProperty;

    /**
     * Each toggle listener is created once and kept in a field so FxListenerUtil.replaceListener
     * can swap it out instead of adding a duplicate when the sliders layout is initialised again.
     */
    private ChangeListener<Boolean> buttonsToggleButtonListener;

    private ChangeListener<Boolean> controlsToggleButtonListener;

    private ChangeListener<Boolean> slidersToggleButtonListener;

    /**
     * Publishes a warning that the group's permissions changed and then veils the main panel so
     * the user can only restart.
     */
    private void notifyPermissionRevoked()
    {
        NotificationBusService nbs = RoastingIntelligenceApp.retrieveSingleton(NotificationBusService.class);
        if (nbs != null) {
            Machine machine = appModel.getSelectedMachine();
            // The group name is wrapped in bold tags here and the message template wraps it again;
            // with no selected machine a dash is shown instead.
            String groupName = "<b>" + (machine == null ? "–" : machine.getGroup().getName()) + "</b>";
            nbs.publish(
                    Notification.builder(NotificationType.WARNING)
                    .withTitle(Messages.m_("User permissions have been changed"))
                    .withMessage(Messages.m_("The user permissions for the following group were modified: <b>{0}</b>", groupName))
                    .withPrerequisite(this::closePermissionDeniedToast)
                    .withProperty("tag", "system-status-permission-denied-tag")
                    .withProperty("action", new ActionBuilder(Messages.m_("Restart application"), () -> {}).build())
                    .withProperty("action-close", new ActionBuilder(Messages.m_("Restart application"), () -> {
                        // Marks a restart as required before shutdown starts, so the shutdown path
                        // sees the flag.
                        appModel.setRestartRequired(true);
                        startShutdown();
                    }).build())
                    .build(), "system-message");
        }

        // Runs even when no notification bus is registered, so the menu is disabled and the veil
        // applied in every case.
        VeilSupport.disableApplicationMenu(mainPanel.getScene());
        // The veil is stored in the panel's properties under "permissionVeil", so repeated
        // revocations reuse one veil rather than stacking new ones.
        VeilSupport veilSupport = (VeilSupport)mainPanel.getProperties().get("permissionVeil");
        if (veilSupport == null) {
            veilSupport = new VeilSupport(false);
            mainPanel.getProperties().put("permissionVeil", veilSupport);
            veilSupport.setVeiledScene(mainPanel, false);
        }
    }

    private void closePermissionDeniedToast()
    {
        ToastNotificationController tnc = RoastingIntelligenceApp.retrieveSingleton(ToastNotificationController.class);
        if (tnc != null) {
            tnc.hide("system-status-permission-denied-tag");
        }
        // The preferences window is hidden only while the window manager reports it showing, so
        // preferencesWindow is not touched when that window is closed.
        if (WindowManager.get().isShowing("PREFERENCES_WINDOW_ID")) {
            preferencesWindow.hide();
        }
    }

    /**
     * Builds the hub from every registered MeasurementSourceFactory, with this controller serving
     * as both listeners the constructor takes.
     */
    private void createMeasurementHub()
    {
        try {
            Set<MeasurementSourceFactory> sourceFactories = RoastingIntelligenceApp.retrieveService(MeasurementSourceFactory.class);
            measurementHub = new MeasurementHub(roastingManager, appModel, sourceFactories, this, this);
        } catch (IOException ex) {
            // A failure to read the source setup is rethrown unchecked, so start-up stops here.
            throw new RuntimeException("Error setting up measurement sources", ex);
        } catch (RuntimeException rex) {
            // A missing demo roast file shows up as a RuntimeException whose message is "Error
            // loading <path>" ending in demo-roast.json. The path after the prefix is shown to the
            // user before the window is asked to close.
            String messagePrefix = "Error loading ";
            String message = rex.getMessage();
            if (StringUtils.isNotBlank(message) && message.startsWith(messagePrefix) && message.endsWith("demo-roast.json")) {
                WindowUtil.showAlert(
                        Alert.AlertType.WARNING,
                        application.getStage(),
                        Messages.m_("Restart application"),
                        Messages.m_("No JSON file was found to start demo mode, so the application is now closed. Please add the missing file to the following folder and restart the application:\n\n{0}",
                                message.substring(messagePrefix.length())));
                Window window = application.getStage();
                // A close request is fired instead of closing the stage outright, so the normal
                // close handlers still run.
                window.fireEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSE_REQUEST));
            }
            // Rethrown in every case, including after the demo-file alert, so the caller never
            // goes on with a null hub.
            throw rex;
        }
    }

    /**
     * Update checks are scheduled only when a SystemSupport service can be loaded. The first check
     * runs after 5 minutes, then every 60 minutes.
     */
    private void startPeriodicUpdateCheck()
    {
        ServiceLoader<SystemSupport> serviceLoader = ServiceLoader.load(SystemSupport.class);
        SystemSupport systemSupport = serviceLoader.findFirst().orElse(null);
        if (systemSupport != null) {
            PlatformScheduler.schedulePeriodicBackgroundTask(application::checkForUpdate, 5L, 60L, TimeUnit.MINUTES);
        }
    }

    /**
     * Routes bus channels to the controllers. A channel can feed more than one of them:
     * "system-status-synchronization" reaches both toast and system notifications, and the blend
     * channels reach both toast and blend controllers.
     */
    private void initNotificationControllers()
    {
        toastNotificationController.subscribe(
                notificationBusService,
                "alarm",
                "between-batch",
                "blend-created",
                "blend-collection-downloaded",
                "roasting",
                "roast-batch-editing",
                "system-message",
                "system-status-connection-important",
                "system-status-synchronization",
                "system-connector-configuration");

        systemNotificationController.subscribe(
                notificationBusService,
                "system-status-connection",
                "system-status-ambient-temperature",
                "system-status-data-received",
                "system-status-synchronization",
                "system-status-synchronization-date",
                "system-update",
                "system-update-progress",
                "activity-insights");

        permissionNotificationController.subscribe(notificationBusService, "system-status-data-received");

        blendNotificationController.subscribe(notificationBusService, "blend-created", "blend-collection-downloaded");

        // Registered so other code, such as closePermissionDeniedToast, can look up this toast
        // controller to hide tagged toasts.
        RoastingIntelligenceApp.registerService(ToastNotificationController.class, toastNotificationController);
    }

    /**
     * Analytics is optional. With no Analytics singleton nothing is tracked, and any setup failure
     * is only logged so start-up goes on.
     */
    private void initSegment()
    {
        try {
            Analytics analytics = RoastingIntelligenceApp.retrieveSingleton(Analytics.class);
            if (analytics == null) {
                return;
            }
            SegmentTracker segmentTracker = new SegmentTracker(
                    analytics,
                    appModel.getClientId(),
                    appModel.getUserId(),
                    appModel.getData());
            // The tracker follows both roasting events and CSAR data changes, and is then
            // registered for lookup by other services.
            roastingManager.addRoastingListener(segmentTracker);
            appModel.addCsarDataListener(segmentTracker);
            RoastingIntelligenceApp.registerService(SegmentTracker.class, segmentTracker);
        } catch (Exception ex) {
            logger.error("Error initializing Segment", ex);
        }
    }

    private void initSlidersLayout()
    {
        BooleanProperty singleColumnProperty = mainPanelController.getSliderContainer().singleColumnProperty();
        // The single-column layout is restored before the listener is attached, so restoring does
        // not fire the listener; single column is the default.
        componentManager.restore(singleColumnProperty, "slidersContainer.singleColumn", true);
        singleColumnProperty.addListener((observable, oldValue, newValue) ->
                _lambda$initSlidersLayout$87(singleColumnProperty, observable, oldValue, newValue));
        ControlToggleBar controlToggleBar = mainPanelController.getControlToggleBar();
        ToggleButton slidersToggleButton = controlToggleBar.getSlidersToggleButton();
        if (slidersToggleButtonListener == null) {
            slidersToggleButtonListener = (observable, oldValue, newValue) ->
                    _lambda$initSlidersLayout$88(slidersToggleButton, observable, oldValue, newValue);
        }
        ToggleButton buttonsToggleButton = controlToggleBar.getButtonsToggleButton();
        if (buttonsToggleButtonListener == null) {
            buttonsToggleButtonListener = (observable, oldValue, newValue) ->
                    _lambda$initSlidersLayout$89(buttonsToggleButton, observable, oldValue, newValue);
        }
        ToggleButton controlsToggleButton = controlToggleBar.getControlsToggleButton();
        if (controlsToggleButtonListener == null) {
            controlsToggleButtonListener = (observable, oldValue, newValue) ->
                    _lambda$initSlidersLayout$90(controlsToggleButton, observable, oldValue, newValue);
        }
        // Runs 555 ms later so the toggle bar's visibility is settled first. Saved selection is
        // restored only for visible buttons, and each listener is attached after its restore so
        // the restore does not fire it.
        PlatformScheduler.schedule(() -> {
            if (slidersToggleButton.isVisible()) {
                componentManager.restore(slidersToggleButton.selectedProperty(), "controlToggleBar.slidersToggleButton.selected", false);
            }
            FxListenerUtil.replaceListener(slidersToggleButton.selectedProperty(), slidersToggleButtonListener);
            if (buttonsToggleButton.isVisible()) {
                componentManager.restore(buttonsToggleButton.selectedProperty(), "controlToggleBar.buttonsToggleButton.selected", false);
            }
            FxListenerUtil.replaceListener(buttonsToggleButton.selectedProperty(), buttonsToggleButtonListener);
            if (controlsToggleButton.isVisible()) {
                componentManager.restore(controlsToggleButton.selectedProperty(), "controlToggleBar.controlsToggleButton.selected", false);
            }
            FxListenerUtil.replaceListener(controlsToggleButton.selectedProperty(), controlsToggleButtonListener);
        }, 555, TimeUnit.MILLISECONDS);
    }

    /**
     * Position listeners are attached before the stored positions are restored. Defaults: 0.75 for
     * references/channels, 0.8 for center/right, 0.45 for start panel.
     */
    private void initSplittersPositionManagement()
    {
        final SplitPane splitterReferencesToChannels = mainPanelController.getReferencesToChannelsSplitter();
        final SplitPane splitterCenterToRight = mainPanelController.getCenterToRightSplitter();
        final SplitPane splitterBbpToStart = mainPanelController.getStartPanel();
        ChangeListener<Number> referencesToChannelsPositionListener = (observable, oldValue, newValue) ->
                _lambda$initSplittersPositionManagement$92(splitterReferencesToChannels, observable, oldValue, newValue);
        // Only the first divider of each splitter is tracked, so each splitter must have at least
        // one divider.
        splitterReferencesToChannels.getDividers().get(0).positionProperty().addListener(referencesToChannelsPositionListener);
        mainPanelController.getChannelGroupContainer().visibleProperty().addListener((observable, oldValue, newValue) ->
                _lambda$initSplittersPositionManagement$93(splitterReferencesToChannels, referencesToChannelsPositionListener,
                        observable, oldValue, newValue));

        ChangeListener<Number> splitterCenterToRightPositionListener = (observable, oldValue, newValue) ->
                _lambda$initSplittersPositionManagement$94(splitterCenterToRight, observable, oldValue, newValue);
        splitterCenterToRight.getDividers().get(0).positionProperty().addListener(splitterCenterToRightPositionListener);

        ChangeListener<Number> splitterBbpToStartPositionListener = (observable, oldValue, newValue) ->
                _lambda$initSplittersPositionManagement$95(splitterBbpToStart, observable, oldValue, newValue);
        splitterBbpToStart.getDividers().get(0).positionProperty().addListener(splitterBbpToStartPositionListener);

        componentManager.restore(splitterReferencesToChannels, "splitterReferencesToChannels", 0.75);

        // These two splitters are restored after a 111 ms delay, assumed to give their layout time
        // to settle before a divider position is applied.
        PlatformScheduler.schedule(() -> {
            componentManager.restore(splitterCenterToRight, "splitterCenterToRight", 0.8);
            componentManager.restore(splitterBbpToStart, "splitterBbpToStart", 0.45);
        }, 111, TimeUnit.MILLISECONDS);
    }

    /**
     * Fills the handler maps for one control. Giesen gas control is special-cased; other controls
     * get a plain handler unless the factory offers an auto mode. In that case the auto and manual
     * handlers are bound to each other in whichever order they arrive.
     */
    private void createMeasurementHandler(String controlMeasurement, ControlSlider control, AppModel appModel, Map<String, MeasurementHandler> controlHandlers, Map<String, MeasurementHandler> channelStatusHandlers)
    {
        MeasurementReaderWriter measurementReaderWriter = control.getSource();
        MeasurementSourceFactory sourceFactory = measurementReaderWriter.getFactory();
        if (GiesenPlcSourceFactory.class.equals(sourceFactory.getClass()) && "gasControl".equals(controlMeasurement)) {
            controlHandlers.put(controlMeasurement, new ControlHandlerGiesenGasControl(control));
            Channel measurementChannel = appModel.getChannel("gas");
            if (measurementChannel != null && measurementChannel.isActive()) {
                // An extra handler drives the active "gas" channel from the same slider.
                controlHandlers.put(measurementChannel.getName(), new ControlHandlerGiesenGas(control));
            }
            channelStatusHandlers.put(controlMeasurement, new ChannelStatusHandlerGiesen(mainPanelController.getChannelStatusPanels()));
        } else if (!sourceFactory.supportsAutoMode(controlMeasurement)) {
            controlHandlers.put(controlMeasurement, new ControlHandlerBase(control));
        } else if (sourceFactory.supportsAutoMode(controlMeasurement)) {
            String autoModeMeasurement = sourceFactory.getAutoModeMeasurement(controlMeasurement);
            String manualModeMeasurement = sourceFactory.getManualModeMeasurement(controlMeasurement);
            if (controlMeasurement.equals(autoModeMeasurement)) {
                ControlHandlerMode autoModeHandler = new ControlHandlerAuto(control);
                MeasurementHandler manualModeHandler = controlHandlers.get(manualModeMeasurement);
                // The partner handler exists only if its measurement was handled earlier; the
                // later of the pair does the binding.
                if (manualModeHandler != null) {
                    autoModeHandler.bind((ControlHandlerMode)manualModeHandler);
                }
                controlHandlers.put(controlMeasurement, autoModeHandler);
            } else if (controlMeasurement.equals(manualModeMeasurement)) {
                channelStatusHandlers.put(controlMeasurement, new ChannelStatusHandlerAutoMode(controlMeasurement, measurementReaderWriter, mainPanelController.getChannelStatusPanels()));
                ControlHandlerMode manualModeHandler = new ControlHandlerManual(control);
                MeasurementHandler autoModeHandler = controlHandlers.get(autoModeMeasurement);
                if (autoModeHandler != null) {
                    manualModeHandler.bind((ControlHandlerMode)autoModeHandler);
                }
                controlHandlers.put(controlMeasurement, manualModeHandler);
                // The measurement channel name is the control name with every "Control" removed;
                // "gasControl" gives "gas".
                Channel measurementChannel = appModel.getChannel(controlMeasurement.replaceAll("Control", ""));
                if (measurementChannel != null && measurementChannel.isActive()) {
                    // With an active measurement channel, that channel gets its own handler and
                    // the manual slider stops following the control measurement.
                    controlHandlers.put(measurementChannel.getName(), new ControlHandlerManualMeasurement(measurementChannel.getName(), control));
                    ((ControlHandlerManual)manualModeHandler).setSliderFollowsControlMeasurement(false);
                }
            }
        }
    }

    /**
     * Must run on the FX thread. Tears down the roast view and returns the UI to the SETUP phase.
     */
    private void switchToStartPanel()
    {
        assert Platform.isFxApplicationThread();
        // Called before roastingModel is cleared, so the hub is given the model being left, which
        // may already be null.
        measurementHub.removeModel(roastingModel);
        if (commentPopOver != null) {
            commentPopOver.hide();
            commentPopOver = null;
        }
        if (roastingModel != null) {
            roastingModel.removeCommentListener(mainPanelController.getCommentsSlidingPanel());
        }
        roastingModel = null;
        state.setPhase(JavaFxApplicationState.Phase.SETUP);
        mainPanelController.getCenterPanel().setLeft(null);
        mainPanelController.getCenterPanel().setCenter(mainPanelController.getStartPanel());
        mainPanelController.getMessagePanel().setVisible(true);
        mainPanelController.getMessagePanel().setManaged(true);
        mainPanelController.getCommentsPanel().setVisible(false);
        Preferences prefs = appModel.getPreferences();
        mainPanelController.getReferencePanel().setVisible(prefs.isSmartGoalsAndReferencesEnabled());
        if (roastChartWrapper != null) {
            mainPanelController.getCenterPanel().getChildren().removeAll(roastChartWrapper);
            roastChartWrapper.dispose();
            roastChartWrapper = null;
        }
        // Unbound so these properties stop following the disposed roast state.
        if (curvePredictionEnabledProperty != null) {
            curvePredictionEnabledProperty.unbind();
        }
        if (firstCrackPredictionEnabledProperty != null) {
            firstCrackPredictionEnabledProperty.unbind();
        }
        if (flickPredictionEnabledProperty != null) {
            flickPredictionEnabledProperty.unbind();
        }
        JavaFxUtil.bindButtonToBoolean(mainPanelController.getPrimaryButton(),
                state.replayAvailableProperty(),
                Icon.REPLAY.load(),
                Messages.m_("Replay"),
                event -> _lambda$switchToStartPanel$97((ActionEvent)event),
                null,
                Icon.START.load(),
                Messages.m_("Start"),
                event -> _lambda$switchToStartPanel$98((ActionEvent)event),
                new Tooltip(Messages.m_("Start"), KeyboardShortcut.CTRL_ENTER));
        // The plain style class is dropped so the secondary Start button keeps its normal look.
        mainPanelController.getSecondaryButton().getStyleClass().remove("button--plain");
        JavaFxUtil.bindButtonToBoolean(mainPanelController.getSecondaryButton(),
                state.replayAvailableProperty(),
                Icon.START.load(), Messages.m_("Start"), event -> _lambda$switchToStartPanel$99((ActionEvent)event),
                new Tooltip(Messages.m_("Start"), KeyboardShortcut.CTRL_ENTER));
        mainPanelController.getPrimaryButton().setOnMouseClicked(event -> _lambda$switchToStartPanel$100(event));
        mainPanelController.getTimerPanel().setVisible(false);
        mainPanelController.getSecondaryTimerLabel().setVisible(false);
        mainPanelController.getPercentageLabel().setVisible(false);
        mainPanelController.getSelectMachineButton().setOnAction(event -> _lambda$switchToStartPanel$101(event));

        Button lgcButton = mainPanelController.getLiveGoalConfigurationButton();
        lgcButton.setOnAction(event -> _lambda$switchToStartPanel$102(lgcButton, event));
        String activeGoalColumns = "activeGoalGrid.columns";
        Button lglButton = mainPanelController.getLiveGoalLayoutButton();
        GridView<LiveGoalService.ActiveGoal> gridView = mainPanelController.getActiveGoalEmptyStateGrid().getGridView();
        lglButton.setOnAction(event -> _lambda$switchToStartPanel$103(gridView, event));
        // The layout button is disabled while the goal grid has no items; two columns are the
        // default.
        lglButton.disableProperty().bind(Bindings.isEmpty(gridView.getItems()));
        componentManager.restore(gridView.columnsProperty(), activeGoalColumns, 2);

        // Opens the production panel on the next pulse only when it is hidden, because the call
        // toggles the panel.
        if (!mainPanelController.getProductionPanel().isVisible()) {
            Platform.runLater(() -> mainPanelController.getSlidingPanel().toggleSlidingPanel(mainPanelController.getProductionPanel()));
        }

        betweenBatchManager.switchToStartPanel();

        resetProfiles();
        mainPanelController.getPreparationPanel().resetLots(appModel, selectedLotIds);
    }
}
