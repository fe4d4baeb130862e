/*
 * Sets up and drives the JavaFX main window once login succeeds. proceedLogin creates the
 * measurement hub, registers this object as a listener on the app model, roasting manager and sync
 * service, and builds the windows and panels in initComponents. It then ties each control slider
 * to a writable measurement source, binds the replay and selection state held in
 * JavaFxApplicationState to the UI, and shows the scene with keyboard and touch handling. Last, it
 * runs the initial sync. switchToStartPanel returns the UI to the setup phase by dropping the
 * current roasting model and rebinding the start buttons. It needs measurementHub and
 * mainPanelController, so it can run only after proceedLogin has created them.
 */
package com.pelviria.roastingintelligence.ui;
import com.pelviria.roastingintelligence.ui.components.ButtonBarWindow;
import com.pelviria.roastingintelligence.ui.components.CommentPopupContent;
import com.pelviria.roastingintelligence.ui.components.CommentPopupHeader;
import com.pelviria.roastingintelligence.ui.components.ControlSlider;
import com.pelviria.roastingintelligence.ui.components.MessageBox;
import com.pelviria.roastingintelligence.ui.components.RoastInfoPanel;
import com.pelviria.roastingintelligence.ui.components.Tooltip;
import com.pelviria.roastingintelligence.ui.layout.FinishPanel;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.layout.PreferencesWindowController;
import com.pelviria.roastingintelligence.ui.layout.PrintWindowController;
import com.pelviria.roastingintelligence.ui.layout.SupportSidebar;
import com.pelviria.roastingintelligence.ui.layout.preferences.ConfigurationPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.LabelsPreferencesPage;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;
import com.pelviria.roastingintelligence.ui.util.PopOverHandler;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.TouchEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Popup;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.MeasurementHub;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.SyncService;
import org.pelviria.roastingintelligence.VersionChecker;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * Acts as the listener for measurements, data, roasting, analyzer and settings events;
 * proceedLogin registers it with the app model, roasting manager and sync service.
 */
public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener, RoastingAnalyzerListener, SettingsListener {

    /**
     * The OS-specific stylesheet is added to the preferences and print window scenes and to the
     * profile popup, so all of them share the main look.
     */
    public static final String STYLE_SHEET = SystemUtils.IS_OS_MAC_OSX ? "/main-mac.css" : "/main.css";

    private final Log log = LogFactory.getLog(JavaFxController.class);

    private final RoastingIntelligenceApp application;
    /**
     * Observable flags such as roast in progress, replay started, replaying and last synced; UI
     * controls bind to these instead of polling.
     */
    private final JavaFxApplicationState state = new JavaFxApplicationState();
    private final PreferencesStore preferences;
    private final AppModel appModel;
    private final RoastingManager roastingManager;
    private final SyncService syncService;
    private final ComponentManager componentManager;

    /**
     * Stays null until proceedLogin builds it, so switchToStartPanel and the slider wiring can
     * only run after that step.
     */
    private MeasurementHub measurementHub;
    /**
     * Volatile, so a thread reading the field sees the latest reference after switchToStartPanel
     * clears it to null.
     */
    private volatile RoastingModel roastingModel;

    private MainPanelController mainPanelController;

    /* Start and End Panel */
    private FinishPanel finishPanel;
    /**
     * Lot ids read from the preferences key "RoastingStartPanel.selectedLots"; never null after
     * proceedLogin, because a missing entry becomes an empty array.
     */
    private Long[] selectedLotIds;

    /* Preferences Window */
    private Stage preferencesWindow;

    /* Print Window */
    private Stage printWindow;

    /* RoastInfo Window */
    private ButtonBarWindow roastInfoWindow;

    private BorderPane mainPanel;

    private final RoastInfoPanel roastInfoPanel = new RoastInfoPanel();

    private PopOverHandler<CommentPopupContent> commentPopOver;

    private Popup profilePopup;
    private PreferencesWindowController preferencesController;
    private PrintWindowController printWindowController;
    /**
     * These three prediction properties may be bound to a previous model; switchToStartPanel
     * unbinds each one that is non-null.
     */
    private BooleanProperty curvePredictionEnabledProperty;
    private BooleanProperty firstCrackPredictionEnabledProperty;
    private BooleanProperty flickPredictionEnabledProperty;
    /**
     * proceedLogin calls isEmpty on this list, so it must be non-null by the time the startup
     * warnings are checked.
     */
    private List<String> setupWarnings;

    /**
     * Builds the finish panel, the preferences, roast info and print windows, and the main panel.
     * It runs during proceedLogin after the listeners are registered, and every later use of
     * mainPanelController depends on it having run.
     */
    private void initComponents() {
        finishPanel = new FinishPanel();
        // Both times are set to zero before the listeners below are attached, so these first
        // values do not fire onStartTimeChanged or onEndTimeChanged.
        finishPanel.setStartTime(0L);
        finishPanel.setEndTime(0L);
        // The raw listener receives untyped values and casts them to Long before passing them to
        // the typed handler.
        finishPanel.startTimeProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> onStartTimeChanged(observable, (Long) oldValue, (Long) newValue));
        finishPanel.endTimeProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> onEndTimeChanged(observable, (Long) oldValue, (Long) newValue));

        FXMLLoader fxmlLoader = loadPage("layout/PreferencesWindow.fxml");
        preferencesController = fxmlLoader.getController();
        // The configuration page uses the sync service's current connection, so syncService must
        // exist before this call.
        preferencesController.getPage(ConfigurationPreferencesPage.class).setConnection(syncService.getConnection());
        // Printing from the labels page goes through printRoastsCustom with the machine and roast
        // the page supplies.
        preferencesController.getPage(LabelsPreferencesPage.class).setPrintFunction((machine, roast) -> printRoastsCustom(machine, roast));

        preferencesWindow = new Stage();
        // Having the main stage as owner, together with application-modal mode, blocks input to
        // the other application windows while preferences are open.
        preferencesWindow.initOwner(application.getStage());
        preferencesWindow.initModality(Modality.APPLICATION_MODAL);
        preferencesWindow.setTitle(Messages.m_("Preferences"));
        preferencesWindow.setMinWidth(800);
        preferencesWindow.setMinHeight(600);
        preferencesWindow.setScene(new Scene(fxmlLoader.getRoot()));
        preferencesWindow.getScene().getStylesheets().add(STYLE_SHEET);

        // The roast info window is non-modal and not always on top, so the main window stays
        // usable beside it; Close routes to hideRoastInfo.
        roastInfoWindow = new ButtonBarWindow()
                .withButton(Messages.m_("Close"), (e) -> hideRoastInfo(e));
        roastInfoWindow.initModality(Modality.NONE);
        roastInfoWindow.setAlwaysOnTop(false);
        roastInfoWindow.getRoot().setCenter(roastInfoPanel);
        JavaFxUtil.reverseButtonBars(roastInfoWindow.getRoot());

        // The loader variable is reused; the preferences controller has already been taken from
        // the previous loader.
        fxmlLoader = loadPage("layout/PrintWindow.fxml");
        printWindowController = fxmlLoader.getController();
        printWindow = new Stage();
        printWindow.initOwner(application.getStage());
        printWindow.initModality(Modality.APPLICATION_MODAL);
        printWindow.setTitle(Messages.m_("Print"));
        printWindow.setResizable(false);
        printWindow.setScene(new Scene(fxmlLoader.getRoot()));
        printWindow.getScene().getStylesheets().add(STYLE_SHEET);

        final FXMLLoader mainPanelLoader = loadPage("layout/MainPanel.fxml");
        mainPanelController = mainPanelLoader.getController();
        // Setting this controller as the message listener lets the main panel report messages back
        // through it.
        mainPanelController.setMessageListener(this);
        // The production panel and the comments sidebar each have a shortcut pane, and both open
        // the same keyboard shortcut overview.
        mainPanelController.getProductionPanel().getRandomShortcutPane().setButtonEventHandler(this::showKeyboardShortcuts);
        mainPanelController.getCommentsSlidingPanel().getRandomShortcutPane().setButtonEventHandler(this::showKeyboardShortcuts);
        // The FXML root must be a BorderPane, otherwise this cast throws; the menu bar is placed
        // in its top slot.
        mainPanel = (BorderPane)mainPanelLoader.getRoot();
        mainPanel.setTop(createMenuBar());
    }

    /**
     * Runs once login succeeds. The order matters: the hub, listeners and components come first,
     * then the scene is shown, then the hub starts, the model is activated and data is synced.
     */
    @Override
    public void proceedLogin() {
        // The stage is hidden while its size limits and scene are replaced, and shown again once
        // the main panel is in place.
        application.getStage().hide();
        application.getStage().setResizable(true);
        application.getStage().setMinWidth(700);
        application.getStage().setMinHeight(500);

        // Setup MeasurementHub
        try {
            // A failure to load the measurement source factories is rethrown unchecked, which
            // aborts the rest of the login setup.
            final Set<MeasurementSourceFactory> sourceFactories = RoastingIntelligenceApp.retrieveService(MeasurementSourceFactory.class);
            measurementHub = new MeasurementHub(roastingManager, appModel, sourceFactories, this);
        } catch (IOException ex) {
            throw new RuntimeException("Error setting up measurement sources", ex);
        }
        // The hub is registered as a settings listener as well, so setting changes reach the
        // measurement sources along with this controller.
        appModel.addSettingsListener(this);
        appModel.addSettingsListener(measurementHub);
        appModel.addCsarDataListener(this);
        roastingManager.addRoastingListener(this);
        initComponents();

        // The production panel starts hidden; switchToStartPanel then slides it in because it is
        // not visible.
        mainPanelController.getProductionPanel().setVisible(false);

        // cellfactory for displaying scheduleds
        mainPanelController.getProductionList().setCellFactory(p -> createProductionCell(p));
        // One-way binding, so the panel's last-synced value follows the application state.
        mainPanelController.getProductionPanel().lastSyncedProperty().bind(state.lastSyncedProperty());
        mainPanelController.getProductionPanel().getBulkPrintButton().setOnAction(event -> printSelectedRoasts(event));

        mainPanelController.getPreparationPanel().getUserPanel().workerProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> onRoastingPersonChanged(observable, (String) oldValue, (String) newValue));

        // track changes in the scheduled list (selection of a scheduled)
        mainPanelController.getProductionList().getSelectionModel().selectedItemProperty().addListener((ChangeListener)(v, o, n) -> {
            // The guards run in order: ignore selection while a roast runs or the list is
            // disabled, reset when the current schedule is deselected, and ignore non-Scheduled
            // items.
            if (state.getRoastInProgress()) {
                /* Do not set a different roast or profile if a roast is currently active */
                return;
            }
            if (mainPanelController.getProductionList().isDisabled()) {
                return;
            }
            // For example, clearing the selection while the old item is appModel's current
            // scheduled gives n null and o equal to current, so resetSchedule runs; clearing any
            // other item changes nothing.
            if (n == null && o == appModel.getCurrentScheduled()) {
                resetSchedule();
                return;
            }
            if (!(n instanceof Scheduled)) {
                return;
            }
            final Scheduled selectedSchedule = (Scheduled)n;
            log.info("Selected scheduled id "+selectedSchedule.getId());
            selectSchedule(selectedSchedule);
        });
        mainPanelController.getTasksPanel().getListView().setOnEditCommit(event -> onListEditCommit(event));
        // register main panel for settings changes
        appModel.addSettingsListener(mainPanelController);

        // Each pair picks its first name when that channel is active: drum pressure wins over
        // airflow, and custom wins over gas.
        String airMeasurement = appModel.isChannelActive("drumPressureControl") ? "drumPressureControl" : "airflowControl";
        String gasMeasurement = appModel.isChannelActive("customControl") ? "customControl" : "gasControl";

        // Four candidates at most; channels that are not active are skipped, so their sliders keep
        // no source.
        for (String controlMeasurement : new String[]{gasMeasurement, airMeasurement, "drumSpeedControl", "setTemperatureControl"}) {
            if (appModel.isChannelActive(controlMeasurement)) {
                final ControlSlider control;
                // Both names of a pair map to the same slider; any other name would reach the
                // default and be skipped.
                switch (controlMeasurement) {
                    case "airflowControl":
                    case "drumPressureControl":
                        control = mainPanelController.getAirflowControl();
                        break;
                    case "gasControl":
                    case "customControl":
                        control = mainPanelController.getGasControl();
                        break;
                    case "drumSpeedControl":
                        control = mainPanelController.getSpeedControl();
                        break;
                    case "setTemperatureControl":
                        control = mainPanelController.getSetTemperatureControl();
                        break;
                    default:
                        continue;
                }
                // The source must be a reader/writer, its factory must report a unit for this
                // channel, and its factory class must equal the channel's configured source
                // factory. If none matches, the slider gets no source and is not registered as a
                // settings listener.
                measurementHub.getMeasurementSources().stream()
                        .filter(s -> s instanceof MeasurementReaderWriter
                                && s.getFactory().getUnit(controlMeasurement) != null
                                && appModel.getChannel(controlMeasurement).getSourceFactory().equals(s.getFactory().getClass()))
                        .findFirst()
                        .ifPresent(s -> {
                            appModel.addSettingsListener(control);
                            control.setSource((MeasurementReaderWriter)s, controlMeasurement, s.getFactory().getUnit(controlMeasurement));
                        });
            }
        }
        mainPanelController.getSwitchProfileButton().setOnAction((e) -> onProfileButtonAction(e));

        // The replay switch shows only while both a replay has started and a roast is in progress.
        mainPanelController.getReplaySwitch().visibleProperty().bind(state.replayStartedProperty().and(state.roastInProgressProperty()));
        // Bidirectional, so flipping the switch changes the replaying state and a change in that
        // state moves the switch.
        mainPanelController.getReplaySwitch().onProperty().bindBidirectional(state.replayingProperty());
        // Replay is available only when it is enabled, at least one of the gas and set-temperature
        // sliders is configured, and the app model accepts the selected profile. The last part is
        // recomputed only when the selected profile changes.
        state.replayAvailableProperty().bind(
                state.replayEnabledProperty()
                        .and((mainPanelController.getGasControl().configuredProperty().or(mainPanelController.getSetTemperatureControl().configuredProperty())))
                        .and(Bindings.createBooleanBinding(() -> appModel.isReplayAvailable((Profile) mainPanelController.getPreparationPanel().getProfileSearch().selectedItemProperty().get())
                                , mainPanelController.getPreparationPanel().getProfileSearch().selectedItemProperty()
                        ))
        );


        // determine application version
        String version = System.getProperty("org.pelviria.roastingintelligence.version");
        // For example, a property value " 2.1 " in demo mode with instance "Lab" gives "2.1 - Demo
        // - Lab"; with no version property the text starts with "0.0".
        version = version == null ? "0.0" : version.trim();
        version += appModel.isDemoMode() ? " - Demo" : "";
        // determine instance name
        final String instance = System.getProperty("org.pelviria.roastingintelligence.instance");
        if (instance != null) {
            version += " - "+instance;
        }

        // render title
        application.getStage().hide();
        // The version text is passed as the window title together with the main panel; the
        // returned scene gets the input handlers below.
        final Scene scene = application.switchScene(version, mainPanel);

        // display
        application.getStage().show();
        // The frame state is restored under the key "RoastingIntelligenceFrame" after the stage is
        // shown.
        componentManager.restore(application.getStage(), "RoastingIntelligenceFrame");

        // determine touch screen support
        // we do this by observing touch events, i.e. if a touch event occurs the touch screen is there and used, and we no longer need the event filter
        scene.addEventFilter(TouchEvent.ANY, new TouchScreenDetector(scene));

        // key pressed handler
        scene.setOnKeyPressed((k) -> onOverrideKeyPressed(k));

        // key released handler
        scene.setOnKeyReleased((k) -> onOverrideKeyReleased(k));
        // Shortcuts are installed on this scene after the general key handlers are set.
        setupKeyboardShortcuts(scene);

        // load stored selected lot ids
        selectedLotIds = preferences.getArray("RoastingStartPanel.selectedLots", Long[].class);
        // An empty array replaces a missing entry, so resetLots always receives a non-null array.
        if (selectedLotIds == null) {
            selectedLotIds = new Long[0];
        }

        // profile search changed listener
        mainPanelController.getPreparationPanel().getProfileSearch().selectedItemProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> onSelectedProfileChanged(observable, (Profile) oldValue, (Profile) newValue));

        /* Support side bar / SUBMIT Button */
        final SupportSidebar supportSlidingPanel = mainPanelController.getSupportSlidingPanel();
        // The sidebar is passed along so the handler can read the support form it holds.
        supportSlidingPanel.getSubmitButton().setOnAction(event -> onSupportTicketRequested(supportSlidingPanel, event));

        mainPanelController.getSyncButton().setOnAction(this::syncAll);

        mainPanelController.getPreferencesButton().setOnAction(this::showPreferences);

        // The restart and stop items control the between-batch log, and the panel dims while that
        // log is stopped.
        mainPanelController.getBetweenBatchPanel().getRestartMenuItem().setOnAction(this::resetBetweenBatchLog);
        mainPanelController.getBetweenBatchPanel().getStopMenuItem().setOnAction(this::stopBetweenBatchLog);
        mainPanelController.getBetweenBatchPanel().dimmedProperty().bind(state.betweenBatchStoppedProperty());

        // Auto-hide with consumed auto-hiding events means the click that closes the popup does
        // not also reach the control beneath it; Escape closes it as well.
        profilePopup = new Popup();
        profilePopup.getScene().getRoot().getStylesheets().add(STYLE_SHEET);
        profilePopup.setAnchorLocation(PopupWindow.AnchorLocation.WINDOW_BOTTOM_LEFT);
        profilePopup.setAutoHide(true);
        profilePopup.setConsumeAutoHidingEvents(true);
        profilePopup.setHideOnEscape(true);
        profilePopup.addEventFilter(KeyEvent.KEY_PRESSED, k -> onProfilePopupKeyPressed(k));

        /* Initially, switch to start panel */
        switchToStartPanel();

        // start the measurement hub
        measurementHub.start();
        // Settings are fired after the hub starts, so every listener registered above, the sliders
        // included, receives the current settings once.
        appModel.fireSettingsChanged();

        // Added after the UI exists, so messages from the sync service can be shown.
        syncService.addMessageListener(this);

        // activate model
        appModel.activate();
        // force data to be accepted as initial model
        dataReceived(appModel.getData());

        // initial sync
        if (appModel.areCredentialsSet()) {
            // Runs only when credentials are set. Any exception here is rethrown unchecked, so the
            // version check, the timeline and the startup warnings below are not reached.
            try {
                syncService.loadMachines();
                syncService.uploadRoasts();
                syncService.syncDataNonBlocking();
                syncTasks();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        // The version check is handed to the sync service to run.
        syncService.execute(new VersionChecker(this, appModel.getVersion()));

        // start the timeline
        startTimeline();

        // Registered only after setup, so changes made to the roast-in-progress flag during
        // startup do not reach onRoastInProgressChanged.
        state.roastInProgressProperty().addListener((observable, oldValue, newValue) -> onRoastInProgressChanged(observable, oldValue, newValue));

        // Show warnings
        if (!setupWarnings.isEmpty()) {
            // The transparent close button dismisses the warning panel through onWarningDismissed.
            final Button closeButton = new Button();
            closeButton.setAlignment(Pos.TOP_LEFT);
            closeButton.setGraphic(Icon.CLOSE.load("icon--link"));
            closeButton.getStyleClass().add("button--transparent");
            // The header and each warning are joined with blank lines; for warnings "A" and "B"
            // the text is the header, then "A", then "B", each separated by "\n\n".
            final MessageBox warningPanel = mainPanelController.showMessagePanel(
                    Stream.concat(
                            Stream.of(Messages.m_("The following errors occurred on application startup:")),
                            setupWarnings.stream()
                    )
                            .collect(Collectors.joining("\n\n"))
                            .toString(),
                    "info-message--warning", closeButton
            );
            warningPanel.setGraphic(Icon.WARNING.load("icon--warning"));
            closeButton.setOnAction(event -> onWarningDismissed(warningPanel, event));
        }
        state.replayingProperty().addListener((observable, oldValue, newValue) -> onPausedChanged(observable, oldValue, newValue));
        application.getStage().show();
        application.getStage().setOnShown(evt -> onLoginWindowShown(evt));

        // Deferred with runLater so the handler is installed after the current FX event, once the
        // window has been set up.
        Platform.runLater(this::installWhatsNewHandler);
    }

    /**
     * Must run on the FX thread; the assertion checks this only when assertions are enabled. It
     * drops the current roast model and comment popup and puts the UI back into the setup phase.
     */
    private void switchToStartPanel() {
        assert Platform.isFxApplicationThread();

        // The model is detached from the hub before the field is cleared, so the hub stops feeding
        // it.
        measurementHub.removeModel(roastingModel);
        // The comment popover belongs to the old roast, so it is hidden and the reference dropped.
        if (commentPopOver != null) {
            commentPopOver.hide();
            commentPopOver = null;
        }
        // The comments sidebar stops listening to the old model before that model's reference is
        // lost.
        if (roastingModel != null) {
            roastingModel.removeCommentListener(mainPanelController.getCommentsSlidingPanel());
        }
        roastingModel = null;
        state.setPhase(JavaFxApplicationState.Phase.SETUP);

        // The left slot is cleared and the start panel fills the center, with the message panel
        // shown and the reference and comments panels hidden.
        mainPanelController.getCenterPanel().setLeft(null);
        mainPanelController.getCenterPanel().setCenter(mainPanelController.getStartPanel());
        mainPanelController.getMessagePanel().setVisible(true);
        mainPanelController.getMessagePanel().setManaged(true);
        mainPanelController.getReferencePanel().setVisible(false);
        mainPanelController.getCommentsPanel().setVisible(false);

        // remove chart predictor bindings on previous model
        if (curvePredictionEnabledProperty != null) {
            curvePredictionEnabledProperty.unbind();
        }
        if (firstCrackPredictionEnabledProperty != null) {
            firstCrackPredictionEnabledProperty.unbind();
        }
        if (flickPredictionEnabledProperty != null) {
            flickPredictionEnabledProperty.unbind();
        }

        // The primary button follows replayAvailable: Replay when it is true, otherwise Start with
        // the Ctrl+Enter tooltip.
        JavaFxUtil.bindButtonToBoolean(mainPanelController.getPrimaryButton(),
                state.replayAvailableProperty(),
                Icon.REPLAY.load(),
                Messages.m_("Replay"),
                (e) -> onReplayRequested(e),
                null,
                Icon.START.load(),
                Messages.m_("Start"),
                (e) -> onStartRequested(e),
                new Tooltip(Messages.m_("Start"), KeyboardShortcut.CTRL_ENTER)
        );
        // The plain style is removed before rebinding, so the secondary button takes its normal
        // style in the setup phase.
        mainPanelController.getSecondaryButton().getStyleClass().remove("button--plain");
        JavaFxUtil.bindButtonToBoolean(mainPanelController.getSecondaryButton(),
                state.replayAvailableProperty(),
                Icon.START.load(),
                Messages.m_("Start"),
                (e) -> onStartRequestedAgain(e),
                new Tooltip(Messages.m_("Start"), KeyboardShortcut.CTRL_ENTER)
        );

        mainPanelController.getPrimaryButton().setOnMouseClicked((e) -> onPrimaryButtonClicked(e));

        // With no roast active, the source status is shown and the timer, secondary timer and
        // percentage are hidden.
        mainPanelController.getSourceStatusPanel().setVisible(true);
        mainPanelController.getSourceStatusPanel().setManaged(true);
        mainPanelController.getTimerPanel().setVisible(false);
        mainPanelController.getSecondaryTimerLabel().setVisible(false);
        mainPanelController.getPercentageLabel().setVisible(false);
        mainPanelController.getCommentConfigurationButton().setOnAction(event -> onChartPreferencesRequested(event));

        // Deferred with runLater so the slide runs after this method finishes. On the first call
        // the panel is always hidden, because proceedLogin hid it.
        if (!mainPanelController.getProductionPanel().isVisible()) {
            Platform.runLater(() -> mainPanelController.getSlidingPanel().toggleSlidingPanel(mainPanelController.getProductionPanel()));
        }

        // set between batch model if available
        if (appModel.getBetweenBatchModel() != null) {
            // Comment popups on the between-batch chart get their own header and content built
            // over the between-batch model, and the comments sidebar is initialised with the same
            // model.
            final CommentPopupHeader header = new CommentPopupHeader();
            final CommentPopupContent commentContent = new CommentPopupContent(appModel.getPreferences(), appModel.getBetweenBatchModel(), header);
            final PopOverHandler<CommentPopupContent> betweenBatchEventHandler = new PopOverHandler<>(header, commentContent, this::showBetweenBatchCommentPopup);
            mainPanelController.setBetweenBatchChartHandler(betweenBatchEventHandler);
            mainPanelController.getCommentsSlidingPanel().init(appModel.getBetweenBatchModel());
        }
        // The sidebar button shows only when the between-batch protocol preference is on, and is
        // disabled while no between-batch model exists.
        mainPanelController.getCommentsSidebarButton().setVisible(appModel.getPreferences().isBetweenBatchProtocolEnabled());
        mainPanelController.getCommentsSidebarButton().setDisable(appModel.getBetweenBatchModel() == null);

        // reset lot and profile selection
        resetProfiles();
        // The lot list is restored from the ids loaded in proceedLogin.
        mainPanelController.getPreparationPanel().resetLots(appModel, selectedLotIds);
        // A machine counts as invalid when it is null, has null channels or has zero channels; the
        // error panel then offers a link to the machine preferences.
        if (appModel.getSelectedMachine() == null || appModel.getSelectedMachine().getChannels() == null || appModel.getSelectedMachine().getChannels().length == 0) {
            // machine is invalid, show error panel
            mainPanelController.showMachineErrorPanel(this::showMachinePreferences);
        }
    }

    /**
     * One-shot filter: the first touch event of any type marks a touch screen as present and
     * removes this filter, so later touch events skip it.
     */
    private class TouchScreenDetector implements EventHandler<TouchEvent> {

        private final Scene scene;

        TouchScreenDetector(Scene scene) {
            this.scene = scene;
        }

        @Override
        public void handle(TouchEvent event) {
            JavaFxUtil.setTouchScreenDetected(true);
            scene.removeEventFilter(TouchEvent.ANY, this);
        }

    }

}
