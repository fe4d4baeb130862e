package com.pelviria.roastingintelligence.ui;
import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.ui.components.ButtonBarWindow;
import com.pelviria.roastingintelligence.ui.components.LineBreak;
import com.pelviria.roastingintelligence.ui.components.RoastInfoPanel;
import com.pelviria.roastingintelligence.ui.layout.FinishPanel;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.layout.PreferencesWindowController;
import com.pelviria.roastingintelligence.ui.layout.PrintWindowController;
import com.pelviria.roastingintelligence.ui.layout.preferences.PrintPreferencesPage;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.WindowUtil;
import com.pelviria.util.model.Unit;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.print.PageOrientation;
import javafx.print.Paper;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import org.apache.commons.lang3.SystemUtils;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.SyncService;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.util.MathUtil;
import org.pelviria.roastingintelligence.util.Messages;

@SuppressWarnings("unchecked")
public class JavaFxController implements ApplicationController,
        MeasurementListener, CsarDataListener, RoastingListener,
        RoastingAnalyzerListener, SettingsListener, AutoStartListener {

    public static final String STYLE_SHEET = SystemUtils.IS_OS_MAC_OSX ? "/main-mac.css" : "/main.css";

    private final RoastingIntelligenceApp application;

    private final PreferencesStore preferences;
    private final AppModel appModel;
    private final SyncService syncService;
    private final ComponentManager componentManager;
    private final AlarmController alarmController = new AlarmController();
    private final LiveGoalController liveGoalController = new LiveGoalController();
    private final PermissionNotificationController permissionNotificationController = new PermissionNotificationController();

    private MainPanelController mainPanelController;

    private FinishPanel finishPanel;
    private Stage preferencesWindow;
    private Stage printWindow;
    private ButtonBarWindow roastInfoWindow;

    private AnchorPane mainPanel;

    private final RoastInfoPanel roastInfoPanel = new RoastInfoPanel();

    private PreferencesWindowController preferencesController;
    private PrintWindowController printWindowController;

    private void printRoastsCustom(AppModel model, Roast ... roasts) {
        // Must run on the JavaFX thread, because it configures and then shows the modal print
        // window, which blocks here in showAndWait until closed.
        assert Platform.isFxApplicationThread();
        printWindowController.init(Printer.getAllPrinters());
        PrinterJob pj = null;

        // The orientation is stored by enum name and defaults to PORTRAIT. PageOrientation.valueOf
        // throws if the stored string is not a valid constant name.
        String orientation = preferences.getPreferences().get("PrinterJob.orientation", PageOrientation.PORTRAIT.name());
        printWindowController.setOrientation(PageOrientation.valueOf(orientation));

        // The stored printer name is looked up among the printers now attached. If it is absent or
        // unmatched, the platform default printer is used, so a removed printer never blocks
        // printing.
        String printerName = preferences.getPreferences().get("PrinterJob.printer", null);
        Printer defaultPrinter = Printer.getAllPrinters().stream()
            .filter(p -> p.getName().equals(printerName))
            .findFirst().orElse(null);

        if (defaultPrinter == null) {
            defaultPrinter = Printer.getDefaultPrinter();
        }

        if (defaultPrinter != null) {
            pj = PrinterJob.createPrinterJob(defaultPrinter);
            printWindowController.setSelectedPrinter(defaultPrinter);
        }

        // Fallback chain when no job exists yet: the system's default job, then a job on the first
        // listed printer. Only when all three fail is the error shown and printing abandoned.
        if (pj == null) {
            pj = PrinterJob.createPrinterJob();
            if (pj == null) {
                pj = Printer.getAllPrinters().stream().findFirst().map(PrinterJob::createPrinterJob).orElse(null);
            }
            if (pj == null) {
                WindowUtil.showAlert(
                        Alert.AlertType.ERROR,
                        application.getStage(),
                        Messages.m_("Error"),
                        Messages.m_("No printer found!")
                );

                return;
            }
        }

        // -1 marks "no saved label size". Both dimensions must be positive for the saved size to
        // win over the printer's paper size.
        double labelWidth = preferences.getPreferences().getDouble("PrintDialog.pageFormat.width", -1);
        double labelHeight = preferences.getPreferences().getDouble("PrintDialog.pageFormat.height", -1);

        if (labelWidth > 0 && labelHeight > 0) {
            printWindowController.setWidth(labelWidth);
            printWindowController.setHeight(labelHeight);
        } else if (defaultPrinter != null) {
            Paper paper = defaultPrinter.getDefaultPageLayout().getPaper();

            // Paper sizes come in points, so dividing by 72 gives inches. For example, US Letter
            // at 612 x 792 points is 8.5 x 11 in, which is then converted to the window's unit and
            // rounded half-to-even to whole units.
            Measure w = new Measure(paper.getWidth() / 72d, Unit.IN); // FX uses "points" (72/inch)
            Measure h = new Measure(paper.getHeight() / 72d, Unit.IN); // FX uses "points" (72/inch)
            printWindowController.setWidth(MathUtil.roundHalfToEven(w.toUnit(printWindowController.getUnit()).getAmount(), 0));
            printWindowController.setHeight(MathUtil.roundHalfToEven(h.toUnit(printWindowController.getUnit()).getAmount(), 0));
        }

        printWindowController.setOnSwitchToSystemDialogue(event -> _lambda$printRoastsCustom$46(model, roasts, (ActionEvent) event));
        // The preferences are read once here, so the preview and print handlers share the same
        // snapshot for this dialog session.
        Preferences prefs = model.getPreferences();
        printWindowController.setOnPreview(event -> _lambda$printRoastsCustom$47(model, roasts, prefs, (ActionEvent) event));
        printWindowController.setOnPrint(event -> _lambda$printRoastsCustom$48(roasts, model, prefs, (ActionEvent) event));
        printWindow.showAndWait();
    }

    private void printBlendsCustom(Lot ... blends) {
        printBlendsCustom(appModel, blends);
    }

    private void printBlendsCustom(AppModel model, Lot ... blends) {

    }

    public void openBlendOnline(Lot blend) {
        // Builds a link relative to the app model's base URI from the blend id. The leading slash
        // makes the path replace any path on the base URI rather than append to it.
        String uri = appModel.getUri().resolve(String.format("/r/roast/%s", blend.getId())).toString();
        RoastingIntelligenceApp.showDocument(uri);
    }

    private void initComponents() {
        finishPanel = new FinishPanel();
        // Both times start at 0 before the listeners are attached, so these initial values do not
        // trigger the change handlers.
        finishPanel.setStartTime(0);
        finishPanel.setEndTime(0);
        finishPanel.startTimeProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> _lambda$initComponents$49(
            observable,
            (Long) oldValue,
            (Long) newValue
        ));

        finishPanel.endTimeProperty().addListener((ChangeListener) (observable, oldValue, newValue) -> _lambda$initComponents$50(
            observable,
            (Long) oldValue,
            (Long) newValue
        ));

        preferencesController = new PreferencesWindowController();
        preferencesController.setCsarConnection(syncService.getConnection());
        // The print preferences page prints through the same custom dialog as everything else, so
        // it must be wired after the controller exists. printWindowController itself is only
        // assigned further down, which is fine because the function is called later, not now.
        preferencesController.getPage(PrintPreferencesPage.class).setPrintFunction((model, roasts) -> printRoastsCustom(model, roasts));

        preferencesWindow = new Stage();
        // The owner and APPLICATION_MODAL are set before the stage is shown, as JavaFX requires.
        // This blocks input to the main stage while preferences are open.
        preferencesWindow.initOwner(application.getStage());
        preferencesWindow.initModality(Modality.APPLICATION_MODAL);
        preferencesWindow.setTitle(Messages.m_("Preferences"));
        preferencesWindow.setMinWidth(800);
        preferencesWindow.setMinHeight(600);
        preferencesWindow.setScene(new Scene(preferencesController.getPreferencesPanel()));
        preferencesWindow.getScene().getStylesheets().add(STYLE_SHEET);
        preferencesWindow.setOnHiding(event -> _lambda$initComponents$52((WindowEvent) event));

        roastInfoWindow = new ButtonBarWindow().withButton(Messages.m_("Close"), event -> _lambda$initComponents$53((ActionEvent) event));
        // The roast info window is non-modal and not pinned on top, so it can stay open beside the
        // main window.
        roastInfoWindow.initModality(Modality.NONE);
        roastInfoWindow.setAlwaysOnTop(false);
        roastInfoWindow.getRoot().setCenter(roastInfoPanel);

        JavaFxUtil.reverseButtonBars(roastInfoWindow.getRoot());

        // The print window's FXML is loaded before the main panel's. The same loader variable is
        // reused, so the main panel's root must be read from the second loader only.
        FXMLLoader fxmlLoader = loadPage("layout/PrintWindow.fxml");
        printWindowController = (PrintWindowController) fxmlLoader.getController();

        printWindow = new Stage();
        printWindow.initOwner(application.getStage());
        printWindow.initModality(Modality.APPLICATION_MODAL);
        printWindow.setTitle(Messages.m_("Print"));
        printWindow.setResizable(false);
        printWindow.setScene(new Scene(fxmlLoader.getRoot()));
        printWindow.getScene().getStylesheets().add(STYLE_SHEET);

        fxmlLoader = loadPage("layout/MainPanel.fxml");
        mainPanelController = (MainPanelController) fxmlLoader.getController();
        mainPanelController.setMessageListener(this);

        // Every shortcut pane opens the same keyboard shortcut overview.
        mainPanelController.getProductionPanel().getRandomShortcutPane().setButtonEventHandler(event -> showKeyboardShortcuts((ActionEvent) event));
        mainPanelController.getCommentsSlidingPanel().getRandomShortcutPane().setButtonEventHandler(event -> showKeyboardShortcuts((ActionEvent) event));
        mainPanelController.getAlarmsSlidingPanel().getAlarmsRandomShortcutPane().setButtonEventHandler(event -> showKeyboardShortcuts((ActionEvent) event));
        mainPanelController.getAlarmsSlidingPanel().getTriggeredAlarmsRandomShortcutPane().setButtonEventHandler(event -> showKeyboardShortcuts((ActionEvent) event));

        mainPanelController.setComponentManager(componentManager);

        // Alarms
        alarmController.initSidebar(mainPanelController.getAlarmsSlidingPanel());
        // The tag is shown only when unacknowledged alarms exist and the alarm sidebar is either
        // hidden or on its manage view. If the triggered list is already visible, the tag stays
        // hidden. All three inputs are dependencies, so any change re-evaluates it.
        mainPanelController.getUnacknowledgedTriggeredAlarmsTag().visibleProperty().bind(
                Bindings.createBooleanBinding(() -> {
                            return (alarmController.getUnacknowledgedTriggeredAlarms() > 0) &&
                                    (!mainPanelController.getAlarmsSlidingPanel().isVisible() || mainPanelController.getAlarmsSlidingPanel().isManageSelected());
                        },
                        alarmController.unacknowledgedTriggeredAlarmsProperty(),
                        mainPanelController.getAlarmsSlidingPanel().visibleProperty(),
                        mainPanelController.getAlarmsSlidingPanel().manageSelectedProperty()
                )
        );

        // The count stays blank at zero, so the tag never shows "0".
        mainPanelController.getUnacknowledgedTriggeredAlarmsTag().textProperty().bind(Bindings.createStringBinding(() -> {
                    String text = "";

                    if (alarmController.getUnacknowledgedTriggeredAlarms() > 0) {
                        text = String.valueOf(alarmController.getUnacknowledgedTriggeredAlarms());
                    }

                    return text;
                },
                alarmController.unacknowledgedTriggeredAlarmsProperty()
        ));

        // Live Goals
        liveGoalController.initActiveGoalsView(mainPanelController.getActiveGoalEmptyStateGrid(), appModel);

        // The listener is registered and then called once by hand with the current value, so the
        // panel title and hints are correct even if the permission never changes.
        permissionNotificationController.goalsModuleAvailableProperty().addListener((ChangeListener) this::onPermissionsChanged);
        onPermissionsChanged(null, false, permissionNotificationController.goalsModuleAvailableProperty().get());

        // The main panel's root must come from the MainPanel loader, after the controller wiring
        // above.
        mainPanel = (AnchorPane) fxmlLoader.getRoot();

        mainPanelController.getContentPanel().setTop(createMenuBar());
    }

    /**
     * This fully rebuilds the title and hint footer on each call. The footer is cleared first so
     * repeated permission changes do not stack duplicate hints.
     */
    private void onPermissionsChanged(ObservableValue<? extends Boolean> s, Boolean o, Boolean n) {
        mainPanelController.getReferencePanel().setText(Messages.m_("Parameters"));

        TextFlow flow = new TextFlow();
        flow.getChildren().setAll(
                new Text(Messages.m_("To ensure all information is displayed, note the following:\n")),
                new LineBreak(),
                new Label(" ", Icon.TARGET.load("icon--muted")),
                (Node) JavaFxUtil.parseHtmlToTextNodes("<b>" + Messages.m_("Reference parameters") + "</b>").get(0),
                new LineBreak(),
                new Text(Messages.m_("The selected profile must have a reference value assigned for the parameter."))
        );

        // A null value counts as "goals module unavailable", which shows only the
        // reference-parameter hint.
        if (n != null && n) {
            mainPanelController.getReferencePanel().setText(Messages.m_("Parameters and goals"));

            flow.getChildren().addAll(
                    new LineBreak(),
                    new LineBreak(),
                    new Label(" ", Icon.PROFILE.load("icon--muted")),
                    (Node) JavaFxUtil.parseHtmlToTextNodes("<b>" + Messages.m_("Relative smart goals") + "</b>").get(0),
                    new LineBreak(),
                    new Text(Messages.m_("The selected profile must have a reference value assigned for the parameter, and a pre-set goal matching the selected profile and parameter.\n")),
                    new LineBreak(),
                    new Label(" ", Icon.GOAL.load("icon--muted")),
                    (Node) JavaFxUtil.parseHtmlToTextNodes("<b>" + Messages.m_("Absolute smart goals") + "</b>").get(0),
                    new LineBreak(),
                    new Text(Messages.m_("A pre-set goal matching the selected profile and parameter is required."))
            );
        }

        ObservableList<Node> footer = mainPanelController.getLiveGoalHintsButton().getFooter();
        footer.clear();
        footer.add(flow);
    }

}
