/*
 * Builds and drives the JavaFX desktop interface once login succeeds, connecting the app model,
 * roasting manager, measurement hub and sync service to the panels and windows. proceedLogin is
 * the main path. It creates the measurement hub, registers the controller as a listener, and calls
 * initComponents to build the preferences, roast-info, print and main windows. It then wires the
 * list selection, control sliders, title, scene filters and profile popup, and finally starts
 * measurements, fires settings and syncs. printRoastsCustom is reached through the labels
 * preferences page; it fills the print window from stored preferences and the printer list, then
 * blocks until that window closes.
 */
package com.pelviria.roastingintelligence.ui;
import com.pelviria.roastingintelligence.ui.components.ButtonBarWindow;
import com.pelviria.roastingintelligence.ui.components.ControlSlider;
import com.pelviria.roastingintelligence.ui.components.MessageBox;
import com.pelviria.roastingintelligence.ui.components.RoastInfoPanel;
import com.pelviria.roastingintelligence.ui.layout.FinishPanel;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.layout.PreferencesWindowController;
import com.pelviria.roastingintelligence.ui.layout.PrintWindowController;
import com.pelviria.roastingintelligence.ui.layout.SupportSidebar;
import com.pelviria.roastingintelligence.ui.layout.preferences.ConfigurationPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.LabelsPreferencesPage;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.util.model.Unit;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.print.PageOrientation;
import javafx.print.Paper;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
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
import org.pelviria.roastingintelligence.SyncService;
import org.pelviria.roastingintelligence.VersionChecker;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.ConnectionListener;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.TrackingListener;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.util.MathUtil;
import org.pelviria.roastingintelligence.util.Messages;

public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener, RoastingAnalyzerListener, SettingsListener, AutoStartListener, TrackingListener, ConnectionListener {

    /**
     * Chosen once when the class loads: macOS gets its own stylesheet and every other system uses
     * main.css; the preferences, print and profile-popup scenes all add it.
     */
    public static final String STYLE_SHEET = (SystemUtils.IS_OS_MAC_OSX ? "/main-mac.css" : "/main.css");

    private final Log log = LogFactory.getLog(JavaFxController.class);

    private final RoastingIntelligenceApp application;

    /**
     * Holds the observable roast-in-progress, replaying and last-synced flags that proceedLogin
     * binds panels, icons and listeners to.
     */
    private final JavaFxApplicationState state = new JavaFxApplicationState();

    private final PreferencesStore preferences;

    private final AppModel appModel;
    private final RoastingManager roastingManager;
    private final CsarConnection connection;

    private final SyncService syncService;
    private final ComponentManager componentManager;

    /**
     * Created eagerly, but its alarm system is only initialized in proceedLogin, before
     * initComponents binds the alarm tag to its unacknowledged-alarm count.
     */
    private final AlarmController alarmController = new AlarmController();

    /**
     * Stays null until proceedLogin assigns it, which happens before the control-slider loop and
     * measurementHub.start read it.
     */
    private MeasurementHub measurementHub;

    private MainPanelController mainPanelController;
    private FinishPanel finishPanel;

    /**
     * Restored from preferences in proceedLogin and replaced by an empty array when nothing was
     * stored.
     */
    private Long[] selectedLotIds;

    private Stage preferencesWindow;
    private Stage printWindow;
    private ButtonBarWindow roastInfoWindow;
    private BorderPane mainPanel;

    private final RoastInfoPanel roastInfoPanel = new RoastInfoPanel();

    private Popup profilePopup;

    private PreferencesWindowController preferencesController;
    private PrintWindowController printWindowController;

    /**
     * Read in proceedLogin; when it has entries they are shown together in a dismissible warning
     * panel.
     */
    private List<String> setupWarnings;

    // removes itself after the first touch event and marks the touch screen as detected
    private class TouchScreenDetector implements EventHandler<TouchEvent> {

        /**
         * Kept so the handler can remove itself from the same scene it was registered on.
         */
        private final Scene scene;

        TouchScreenDetector(Scene scene) {
            this.scene = scene;
        }

        @Override
        public void handle(TouchEvent event) {
            JavaFxUtil.setTouchScreenDetected(true);
            // Removing the filter after the first touch means the flag is set once and later touch
            // events no longer pass through this handler.
            scene.removeEventFilter(TouchEvent.ANY, this);
        }
    }

    /**
     * Must run on the FX thread; prepares the shared print window for the given roasts and blocks
     * in showAndWait, while the actual printing happens in the handlers installed below.
     */
    private void printRoastsCustom(AppModel model, Roast... roasts) {

        assert Platform.isFxApplicationThread();

        // The printer list is passed in again on every call, so printers added since the last call
        // appear in the dialog.
        printWindowController.init(Printer.getAllPrinters());

        PrinterJob defaultPrinterJob = null;

        // set orientation
        String orientation = preferences.getPreferences().get("PrinterJob.orientation", PageOrientation.PORTRAIT.name());
        // The stored value is an enum constant name; PageOrientation.valueOf throws
        // IllegalArgumentException if the stored text matches no constant.
        printWindowController.setOrientation(PageOrientation.valueOf(orientation));

        // preselect the remembered printer, falling back to the default printer
        String printerName = preferences.getPreferences().get("PrinterJob.printer", null);

        // When no printer name is stored, printerName is null, so equals never matches, and the
        // code falls back to the system default printer.
        Printer defaultPrinter = Printer.getAllPrinters().stream().filter(p -> p.getName().equals(printerName)).findFirst().orElse(null);

        if (defaultPrinter == null) {
            defaultPrinter = Printer.getDefaultPrinter();
        }

        // Only a found printer is preselected in the dialog; the fallbacks below create a job but
        // leave the dialog selection untouched.
        if (defaultPrinter != null) {
            defaultPrinterJob = PrinterJob.createPrinterJob(defaultPrinter);
            printWindowController.setSelectedPrinter(defaultPrinter);
        }

        // Fallback chain: a job for the chosen printer, then the platform's default job, then a
        // job for the first listed printer; if all three are null, an error is shown and the
        // window is never opened.
        if (defaultPrinterJob == null) {
            defaultPrinterJob = PrinterJob.createPrinterJob();
            if (defaultPrinterJob == null) {
                defaultPrinterJob = Printer.getAllPrinters().stream().findFirst().map(PrinterJob::createPrinterJob).orElse(null);
                if (defaultPrinterJob == null) {
                    JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error"), Messages.m_("No printer found!"));
                    return;
                }
            }
        }

        // -1 marks "no stored size"; the stored label size is used only when both width and height
        // are positive, otherwise the printer's default paper is used.
        double labelWidth = preferences.getPreferences().getDouble("PrintDialog.pageFormat.width", -1);
        double labelHeight = preferences.getPreferences().getDouble("PrintDialog.pageFormat.height", -1);

        if (labelWidth > 0 && labelHeight > 0) {
            printWindowController.setWidth(labelWidth);
            printWindowController.setHeight(labelHeight);
        } else if (defaultPrinter != null) {
            // JavaFX paper sizes are in points, 72 to the inch, so US Letter at 612 x 792 points
            // becomes 8.5 x 11 inches before conversion to the dialog's unit and rounding; with no
            // printer found, the dialog's size is left as it was.
            Paper paper = defaultPrinter.getDefaultPageLayout().getPaper();
            Measure w = new Measure(paper.getWidth() / 72d, Unit.IN);
            Measure h = new Measure(paper.getHeight() / 72d, Unit.IN);
            printWindowController.setWidth(MathUtil.roundHalfToEven(w.toUnit(printWindowController.getUnit()).getAmount(), 0));
            printWindowController.setHeight(MathUtil.roundHalfToEven(h.toUnit(printWindowController.getUnit()).getAmount(), 0));
        }

        // Each handler captures this call's model and roasts, so preview, custom print and the
        // switch to the system dialog all act on the same selection.
        printWindowController.setOnSwitchToSystemDialogue(e -> hideWindowAndPrint(model, roasts, e));

        printWindowController.setOnPreview(e -> previewCustomLabel(model, roasts, e));

        printWindowController.setOnPrint(e -> printCustomLabelJob(roasts, model, e));

        // Blocks the caller until the modal print window is closed.
        printWindow.showAndWait();
    }

    /**
     * Runs once from proceedLogin after the alarm system is initialized, because the alarm-tag
     * bindings below read the alarm controller's count property.
     */
    private void initComponents() {
        finishPanel = new FinishPanel();

        // The markers are set to 0 before the listeners are attached, so these initial values do
        // not reach onStartMarkerChanged or onEndMarkerChanged.
        finishPanel.setStartTime(0L);
        finishPanel.setEndTime(0L);

        // bindings
        finishPanel.startTimeProperty().addListener((observable, oldValue, newValue) -> onStartMarkerChanged(observable, (Long) oldValue, (Long) newValue));
        finishPanel.endTimeProperty().addListener((observable, oldValue, newValue) -> onEndMarkerChanged(observable, (Long) oldValue, (Long) newValue));

        // Preferences dialog
        var fxmlLoader = loadPage("layout/PreferencesWindow.fxml");
        preferencesController = fxmlLoader.getController();

        preferencesController.getPage(ConfigurationPreferencesPage.class).setConnection(syncService.getConnection());
        // The print function calls printRoastsCustom only when invoked later, by which time
        // printWindowController, assigned further down in this method, is already set.
        preferencesController.getPage(LabelsPreferencesPage.class).setPrintFunction((m, r) -> printRoastsCustom(m, r));

        preferencesWindow = new Stage();
        preferencesWindow.initOwner(application.getStage());
        // Owned by the main stage and application-modal, so the main window takes no input while
        // preferences are open; the same applies to the print window.
        preferencesWindow.initModality(Modality.APPLICATION_MODAL);
        preferencesWindow.setTitle(Messages.m_("Preferences"));
        preferencesWindow.setMinWidth(800);
        preferencesWindow.setMinHeight(600);
        preferencesWindow.setScene(new Scene(fxmlLoader.getRoot()));
        preferencesWindow.getScene().getStylesheets().add(STYLE_SHEET);
        preferencesWindow.setOnHiding(event -> onTestSoundWindowHidden(event));

        // Roast dialog
        roastInfoWindow = new ButtonBarWindow().withButton(Messages.m_("Close"), e -> onRoastInfoCloseRequested(e));

        // Non-modal and not kept on top, so the roast info can stay open while the main window
        // remains usable.
        roastInfoWindow.initModality(Modality.NONE);
        roastInfoWindow.setAlwaysOnTop(false);
        roastInfoWindow.getRoot().setCenter(roastInfoPanel);
        JavaFxUtil.reverseButtonBars(roastInfoWindow.getRoot());

        // Print dialog
        fxmlLoader = loadPage("layout/PrintWindow.fxml");
        printWindowController = (PrintWindowController) fxmlLoader.getController();

        printWindow = new Stage();
        printWindow.initOwner(application.getStage());
        printWindow.initModality(Modality.APPLICATION_MODAL);
        printWindow.setTitle(Messages.m_("Print"));
        printWindow.setResizable(false);
        printWindow.setScene(new Scene(fxmlLoader.getRoot()));
        printWindow.getScene().getStylesheets().add(STYLE_SHEET);

        // main window
        FXMLLoader mainPanelLoader = loadPage("layout/MainPanel.fxml");
        mainPanelController = mainPanelLoader.getController();
        mainPanelController.setMessageListener(this);

        mainPanelController.getProductionPanel().getRandomShortcutPane().setButtonEventHandler(this::showKeyboardShortcuts);
        mainPanelController.getCommentsSlidingPanel().getRandomShortcutPane().setButtonEventHandler(this::showKeyboardShortcuts);
        mainPanelController.getAlarmsSlidingPanel().getAlarmsRandomShortcutPane().setButtonEventHandler(this::showKeyboardShortcuts);
        mainPanelController.getAlarmsSlidingPanel().getTriggeredAlarmsRandomShortcutPane().setButtonEventHandler(this::showKeyboardShortcuts);

        alarmController.initSidebar(mainPanelController.getAlarmsSlidingPanel());

        // The tag shows only when triggered alarms remain unacknowledged and the alarm panel is
        // either hidden or on its manage view; for example, with 2 such alarms and the panel open
        // on the triggered list it hides, and switching to manage shows it again. All three
        // dependencies are listed so any change recomputes it.
        mainPanelController.getUnacknowledgedTriggeredAlarmsTag().visibleProperty().bind(Bindings.createBooleanBinding(
            () -> alarmController.getUnacknowledgedTriggeredAlarms() > 0 && (
                !mainPanelController.getAlarmsSlidingPanel().isVisible() ||
                mainPanelController.getAlarmsSlidingPanel().isManageSelected()
            ),
            alarmController.unacknowledgedTriggeredAlarmsProperty(),
            mainPanelController.getAlarmsSlidingPanel().visibleProperty(),
            mainPanelController.getAlarmsSlidingPanel().manageSelectedProperty()
        ));

        // A count of zero gives empty text, and any other count is shown as its number, e.g. 3
        // gives "3".
        mainPanelController.getUnacknowledgedTriggeredAlarmsTag().textProperty().bind(Bindings.createStringBinding(
            () -> {
                String text = "";
                if (alarmController.getUnacknowledgedTriggeredAlarms() > 0) {
                    text = String.valueOf(alarmController.getUnacknowledgedTriggeredAlarms());
                }
                return text;
            },
            alarmController.unacknowledgedTriggeredAlarmsProperty()
        ));

        mainPanel = mainPanelLoader.getRoot();
        // The menu bar occupies the top region of the main BorderPane loaded from FXML.
        mainPanel.setTop(createMenuBar());
    }

    /**
     * Called after a successful login; the order matters, because the hub must exist before
     * listeners and sliders use it, and settings are fired only after every panel and slider is
     * registered.
     */
    public void proceedLogin() {
        // The login stage is hidden and made resizable with a 700 x 500 minimum before its scene
        // is swapped for the main panel.
        application.getStage().hide();
        application.getStage().setResizable(true);
        application.getStage().setMinWidth(700);
        application.getStage().setMinHeight(500);

        try {
            final Set<MeasurementSourceFactory> sourceFactories = RoastingIntelligenceApp.retrieveService(MeasurementSourceFactory.class);

            measurementHub = new MeasurementHub(roastingManager, appModel, sourceFactories, this, this);
        } catch (IOException ex) {
            // A failure to load the measurement source factories aborts login with an unchecked
            // exception.
            throw new RuntimeException("Error setting up measurement sources", ex);
        }

        // The controller, the hub and later the main panel and sliders all receive settings;
        // registering them before fireSettingsChanged ensures none misses the first update.
        appModel.addSettingsListener(this);
        appModel.addSettingsListener(measurementHub);
        appModel.addCsarDataListener(this);

        roastingManager.addRoastingListener(this);

        alarmController.initializeAlarmSystem(appModel.getPreferences(), syncService, connection);

        initComponents();

        // hide profile list at first
        mainPanelController.getProductionPanel().setVisible(false);

        mainPanelController.getProductionList().setCellFactory(param -> createProductionListCell(param));

        mainPanelController.getProductionPanel().lastSyncedProperty().bind(state.lastSyncedProperty());

        mainPanelController.getProductionPanel().getBulkPrintButton().setOnAction(e -> onPrintSelectedRequested(e));

        mainPanelController.getPreparationPanel().getUserPanel().workerProperty().addListener((observable, oldValue, newValue) -> onRoastingPersonChanged(observable, (String) oldValue, (String) newValue));

        // listen to changes of selected schedule in list
        mainPanelController.getProductionList().getSelectionModel().selectedItemProperty().addListener((v, o, n) -> {
            // Selection changes are ignored while a roast is running or the list is disabled, so a
            // running roast cannot be switched to another schedule.
            if (state.getRoastInProgress()) {
                return;
            }
            if (mainPanelController.getProductionList().isDisabled()) {
                return;
            }
            // Clearing the selection of the schedule currently in use (same object) resets it,
            // while clearing any other selection does nothing.
            if (n == null && o == appModel.getCurrentScheduled()) {
                resetSchedule();
                return;
            }
            if (!(n instanceof Scheduled selectedSchedule)) {
                return;
            }

            log.info("Selected scheduled id " + selectedSchedule.getId());

            selectSchedule(selectedSchedule);
        });

        mainPanelController.getTasksPanel().getListView().setOnEditCommit(e -> onEditCommitted(e));

        appModel.addSettingsListener(mainPanelController);

        // control sliders for the active control channels
        String airMeasurement = "airflowControl";
        // Only one air slider exists, so the air channel is picked by priority: drum pressure,
        // then fan speed, else airflow; if both drum pressure and fan speed are active, drum
        // pressure wins.
        if (appModel.isChannelActive("drumPressureControl")) {
            airMeasurement = "drumPressureControl";
        } else if (appModel.isChannelActive("fanSpeedControl")) {
            airMeasurement = "fanSpeedControl";
        }
        for (String controlMeasurement : new String[]{"gasControl", airMeasurement, "drumSpeedControl"}) {
            if (appModel.isChannelActive(controlMeasurement)) {
                ControlSlider control;
                switch (controlMeasurement) {
                case "airflowControl":
                case "fanSpeedControl":
                case "drumPressureControl":
                    control = mainPanelController.getAirflowControl();
                    break;
                case "drumSpeedControl":
                    control = mainPanelController.getSpeedControl();
                    break;
                // Only "gasControl" can reach this branch, since the air and drum speed names are
                // matched above.
                default:
                    control = mainPanelController.getGasControl();
                    break;
                }
                // The slider binds to the first source that is a reader-writer, has a unit for
                // this channel, and whose factory class equals the channel's configured factory;
                // with no match the slider is left unbound and is not added as a settings
                // listener.
                measurementHub.getMeasurementSources().stream()
                    .filter(s -> s instanceof MeasurementReaderWriter &&
                            s.getFactory().getUnit(controlMeasurement) != null &&
                            appModel.getChannel(controlMeasurement).getSourceFactory().equals(s.getFactory().getClass())
                            )
                    .findFirst()
                    .ifPresent(s -> {
                        appModel.addSettingsListener(control);
                        control.setSource((MeasurementReaderWriter) s, controlMeasurement, s.getFactory().getUnit(controlMeasurement));
                        if ("gasControl".equals(controlMeasurement)) {
                            // Only the gas slider reports tracking changes back to this
                            // controller.
                            control.setTrackingListener(this);
                        }
                    });
            }
        }

        mainPanelController.getSwitchProfileButton().setOnAction(e -> onProfileButtonClicked(e));

        String titleSuffix = System.getProperty("org.pelviria.roastingintelligence.version");
        // A missing version becomes "0.0" and a present one is trimmed; in demo mode with an
        // instance set, the suffix reads "<version> - Demo - <instance>".
        titleSuffix = titleSuffix == null ? "0.0" : titleSuffix.trim();
        titleSuffix += appModel.isDemoMode() ? " - Demo" : "";

        String instance = System.getProperty("org.pelviria.roastingintelligence.instance");
        if (instance != null) {
            titleSuffix += " - " + instance;
        }

        application.getStage().hide();

        Scene scene = application.switchScene(titleSuffix, mainPanel);

        application.getStage().show();
        // Stored window state is restored under the "RoastingIntelligenceFrame" key after the
        // stage is shown.
        componentManager.restore(application.getStage(), "RoastingIntelligenceFrame");

        // An event filter sees touch events before any node handles them, so the first touch
        // anywhere in the scene is detected.
        scene.addEventFilter(TouchEvent.ANY, new TouchScreenDetector(scene));

        scene.setOnKeyPressed(e -> onShiftKeyPressed(e));

        scene.setOnKeyReleased(k -> onShiftKeyReleased(k));

        setupKeyboardShortcuts(scene);

        // restore previously selected lots
        selectedLotIds = preferences.getArray("RoastingStartPanel.selectedLots", Long[].class);
        // When nothing is stored, an empty array is used so later code never sees null.
        if (selectedLotIds == null) {
            selectedLotIds = new Long[0];
        }

        mainPanelController.getPreparationPanel().getProfileSearch().selectedItemProperty().addListener((c, o, n) -> onProfileChanged(c, (Profile) o, (Profile) n));

        SupportSidebar supportSlidingPanel = mainPanelController.getSupportSlidingPanel();
        supportSlidingPanel.getSubmitButton().setOnAction(e -> onSupportTicketSubmitted(supportSlidingPanel, e));

        mainPanelController.getSyncButton().setOnAction(e -> syncAll(e));

        mainPanelController.getPreferencesButton().setOnAction(e -> showPreferences(e));

        // The popup hides on outside clicks or Escape, and it consumes the click that closes it so
        // that click does not also reach the control underneath.
        profilePopup = new Popup();

        profilePopup.getScene().getRoot().getStylesheets().add(STYLE_SHEET);
        profilePopup.setAnchorLocation(PopupWindow.AnchorLocation.WINDOW_BOTTOM_LEFT);
        profilePopup.setAutoHide(true);
        profilePopup.setConsumeAutoHidingEvents(true);
        profilePopup.setHideOnEscape(true);
        profilePopup.addEventFilter(KeyEvent.KEY_PRESSED, e -> onProfilePopupKeyPressed(e));

        setupAssistants();

        switchToStartPanel();

        // Measurements start only after the whole interface and every slider are wired.
        measurementHub.start();

        // fire settings only after the main interface is set up
        appModel.updateAutoStartMode();

        appModel.fireSettingsChanged();

        syncService.addMessageListener(this);
        appModel.activate();
        // Passes the model's current data straight to dataReceived so the interface shows it
        // without waiting for the next update.
        dataReceived(appModel.getData());

        // Machines, roast uploads, data and tasks sync only when credentials exist; any failure is
        // rethrown unchecked.
        if (appModel.areCredentialsSet()) {
            try {
                syncService.loadMachines();
                syncService.uploadRoasts();
                syncService.syncDataNonBlocking();
                syncTasks();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }

        syncService.execute(new VersionChecker(this, appModel.getVersion()));

        startTimeline();

        // This listener is added only after startup wiring, so roast-state changes made earlier do
        // not reach onRoastingOpenChanged.
        state.roastInProgressProperty().addListener((observable, oldValue, newValue) -> onRoastingOpenChanged(observable, (Boolean) oldValue, (Boolean) newValue));

        if (!setupWarnings.isEmpty()) {
            Button closeButton = new Button();
            closeButton.setAlignment(Pos.TOP_LEFT);
            closeButton.setGraphic(Icon.CLOSE.load("icon--link"));
            closeButton.getStyleClass().add("button--transparent");

            // The header and each warning are joined with blank lines between them; two warnings
            // give the header, a blank line, the first warning, a blank line, then the second.
            MessageBox warningPanel = mainPanelController.showMessagePanel(Stream.concat(
                    Stream.of(Messages.m_("The following errors occurred on application startup:")),
                    setupWarnings.stream()
                ).collect(Collectors.joining("\n\n")).toString(),
                "info-message--warning",
                closeButton);

            warningPanel.setGraphic(Icon.WARNING.load("icon--warning"));
            closeButton.setOnAction(e -> onMessagePanelDismissed(warningPanel, e));
        }

        state.replayingProperty().addListener((observable, oldValue, newValue) -> onPausedChanged(observable, (Boolean) oldValue, (Boolean) newValue));

        // The auto-start icon shows only when an auto-start source factory is set and no roast is
        // running; binding managed to visible stops the hidden icon from taking layout space.
        mainPanelController.getAutoStartReadyIcon().visibleProperty().bind(mainPanelController.autoStartSourceFactoryProperty().isNotNull().and(state.roastInProgressProperty().not()));
        mainPanelController.getAutoStartReadyIcon().managedProperty().bind(mainPanelController.getAutoStartReadyIcon().visibleProperty());

        application.getStage().show();

        // Installed after show has already run, so onLoginWindowShown fires on later showings of
        // the stage, not on this one.
        application.getStage().setOnShown(e -> onLoginWindowShown(e));

        // Deferred with runLater so the handler is installed after the current FX event finishes.
        Platform.runLater(this::installWhatsNewHandler);

        JavaFxUtil.setupTouchSupport(mainPanel);
    }

}
