/*
 * Builds the JavaFX pieces of the desktop UI: the menu bar, the keyboard shortcut and what's-new
 * windows, the roast info window, and the preview and printing of roast labels. The controller
 * holds the app model, the roasting manager, a volatile current roasting model and several windows
 * that are created once and then reused. Printing happens in two stages. Label nodes are built and
 * laid out on the FX thread after the print dialog closes, then the pages go to the printer on the
 * roasting manager's executor. On Windows, size limits are set through Platform.runLater after a
 * window is shown; on other systems they are set before it is shown.
 */
package com.pelviria.roastingintelligence.ui;
import com.pelviria.roastingintelligence.ui.components.ButtonBarWindow;
import com.pelviria.roastingintelligence.ui.components.CommentPopupContent;
import com.pelviria.roastingintelligence.ui.components.KeyCodeCombinationLabel;
import com.pelviria.roastingintelligence.ui.components.QrCodeRenderer;
import com.pelviria.roastingintelligence.ui.components.RoastInfoPanel;
import com.pelviria.roastingintelligence.ui.components.RoastLabel;
import com.pelviria.roastingintelligence.ui.layout.PrintWindowController;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;
import com.pelviria.roastingintelligence.ui.util.Tours;
import com.pelviria.roastingintelligence.ui.whatsnew.WhatsNewDialog;
import com.sun.javafx.print.PrintHelper;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.PageRange;
import javafx.print.Paper;
import javafx.print.PrintResolution;
import javafx.print.PrinterJob;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Scale;
import javafx.stage.Modality;
import javafx.stage.Stage;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.ConnectionListener;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.TrackingListener;
import org.pelviria.roastingintelligence.util.Messages;

public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener, RoastingAnalyzerListener,
        SettingsListener, AutoStartListener, TrackingListener, ConnectionListener {
    /**
     * Chosen once when the class loads, based on the OS. The preview and print scenes add it so
     * labels get the same styling rules as the main UI.
     */
    public static final String STYLE_SHEET = SystemUtils.IS_OS_MAC_OSX ? "/main-mac.css" : "/main.css";
    private final Log log = LogFactory.getLog(JavaFxController.class);
    private final RoastingIntelligenceApp application;
    /**
     * Holds the roast-in-progress and phase properties that menu items bind their disabled state
     * to.
     */
    private final JavaFxApplicationState state = new JavaFxApplicationState();
    private final PreferencesStore preferences;

    private final AppModel appModel;
    private final RoastingManager roastingManager;
    /**
     * Volatile so a thread that reads it sees the latest model reference. commentForMeasure uses
     * it without a null check, so it must be set before comments are requested.
     */
    private volatile RoastingModel roastingModel;

    private ButtonBarWindow roastInfoWindow;
    
    private BorderPane mainPanel;

    /**
     * One panel instance, re-initialised with each roast that is shown in the roast info window.
     */
    private final RoastInfoPanel roastInfoPanel = new RoastInfoPanel();

    /**
     * Supplies the orientation, width, height and unit used both for the preview and for the
     * custom paper when printing.
     */
    private PrintWindowController printWindowController;
    /**
     * Built lazily on the first call to showKeyboardShortcuts and reused after that.
     */
    private ButtonBarWindow keyboardShortcutsWindow;

    /**
     * Builds the Account menu, a Links menu only when host services exist, and the Help menu. On
     * macOS the bar moves into the system menu bar and Exit is left out.
     */
    private MenuBar createMenuBar() {
        MenuBar menuBar = new MenuBar();
        menuBar.setUseSystemMenuBar(SystemUtils.IS_OS_MAC);

        // Account menu
        Menu menuAccount = new Menu(Messages.m_("_Account"));
        // The binding keeps Synchronize disabled for as long as a roast is in progress and
        // re-enables it as soon as the property turns false.
        addMenuItem(menuAccount, Messages.m_("_Synchronize"), KeyboardShortcut.CTRL_S, event -> syncAllFromMenu(event)).disableProperty().bind(state.roastInProgressProperty());
        addMenuItem(menuAccount, Messages.m_("_Preferences"), KeyboardShortcut.CTRL_COMMA, event -> showPreferencesFromMenu(event));
        addMenuItem(menuAccount, Messages.m_("_Logout"), event -> logoutFromMenu(event));
        if (!SystemUtils.IS_OS_MAC) {
            addMenuItem(menuAccount, Messages.m_("_Exit"), event -> closeFromMenu(event));
        }
        menuBar.getMenus().addAll(menuAccount);

        // Links menu
        if (application.getHostServices() != null) {
            Menu menuLinks = new Menu(Messages.m_("_Links"));
            // LINK_URLS and LINK_LABELS are paired by index, so LINK_LABELS needs at least as many
            // entries as LINK_URLS. Each entry is resolved against the app model URI, and each
            // item captures its own uri local.
            for (int i = 0; i < Defaults.LINK_URLS.length; i++) {
                URI uri = appModel.getUri().resolve(Defaults.LINK_URLS[i]);
                addMenuItem(menuLinks, Defaults.LINK_LABELS[i], event -> openDocument(uri, event));
            }
            menuBar.getMenus().add(menuLinks);
        }

        // Help menu
        Menu menuHelp = new Menu(Messages.m_("_Help"));
        addMenuItem(menuHelp, Messages.m_("Keyboard shortcuts"), KeyboardShortcut.SHIFT_CTRL_COMMA, this::showKeyboardShortcuts);
        addMenuSeparator(menuHelp);
        addMenuItem(menuHelp, Messages.m_("Export log files"), KeyboardShortcut.CTRL_E, event -> exportFromMenu(event));
        addMenuSeparator(menuHelp);
        addMenuItem(menuHelp, Messages.m_("Online help"), KeyboardShortcut.F1, event -> openHelp(event));
        // The tour and What's New items are enabled only in the SETUP phase. Each binding is
        // re-evaluated whenever the phase property changes.
        addMenuItem(menuHelp, Messages.m_("Interface Tour"), this::showInterfaceTour).disableProperty()
                .bind(Bindings.createBooleanBinding(() -> state.getPhase() != JavaFxApplicationState.Phase.SETUP, state.phaseProperty()));
        addMenuItem(menuHelp, Messages.m_("What's New?"), this::showWhatsNew).disableProperty()
                .bind(Bindings.createBooleanBinding(() -> state.getPhase() != JavaFxApplicationState.Phase.SETUP, state.phaseProperty()));
        addMenuSeparator(menuHelp);
        addMenuItem(menuHelp, Messages.m_("Release notes"), event -> openReleaseNotes(event));
        menuBar.getMenus().add(menuHelp);

        return menuBar;
    }

    /**
     * Stamps a comment with the roast's current duration and the channel's curve value at that
     * same moment, formatted with NUMBER_FORMAT. The result is empty when the measure has no
     * channel or the channel has no curve model.
     */
    private Optional<RoastingComment> commentForMeasure(String measure) {
        final Channel channel = roastingModel.getChannel(measure);
        if (channel != null) {
            CurveModel curveModel = roastingModel.getCurveModel(channel);
            if (curveModel != null) {
                // The same time is used for the stamp and for the curve lookup, so the value text
                // matches the comment's position.
                final long time = roastingModel.getDuration();
                return Optional.of(new RoastingComment(time, measure, CommentPopupContent.NUMBER_FORMAT.format(curveModel.getValue(time))));
            }
        }
        return Optional.empty();
    }

    private void setupKeyboardShortcuts(Scene scene) {
        // An event filter runs in the capture phase, so shortcuts are seen before the focused
        // control can consume the key press.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, (KeyEvent event) -> handleKeyboardShortcut(event));
    }

    /**
     * Reloads the shared panel with the app data and the roast, titles the window with the lot's
     * id tag and raises it. The size limits (min 600x300, max 800x600) are applied only when the
     * window is not already showing.
     */
    private void showRoastInfo(Roast roast) {
        roastInfoPanel.init(appModel.getData(), roast);
        roastInfoWindow.setTitle(roast.getLot().getIdTag());
        roastInfoWindow.toFront();
        if (!roastInfoWindow.isShowing()) {
            // On Windows the size limits are only applied after the window has been shown.
            Runnable sizeSetter = () -> {
                roastInfoWindow.setMinWidth(600);
                roastInfoWindow.setMinHeight(300);
                roastInfoWindow.setMaxWidth(800);
                roastInfoWindow.setMaxHeight(600);
            };
            if (!SystemUtils.IS_OS_WINDOWS) {
                sizeSetter.run();
            }
            roastInfoWindow.show();
            if (SystemUtils.IS_OS_WINDOWS) {
                // Queued after show(), so the limits are set once the window exists on screen.
                Platform.runLater(sizeSetter);
            }
        }
    }

    /**
     * Builds the grouped shortcut list only once. The assert is checked only when assertions are
     * enabled. The window is shown only when WindowManager.register returns true for the shortcuts
     * window id.
     */
    public void showKeyboardShortcuts() {
        assert Platform.isFxApplicationThread();
        if (keyboardShortcutsWindow == null) {
            // LinkedHashMap keeps insertion order, so the headings appear as General, Roasting,
            // Slider controls, Charts, Comments.
            Map<String, Collection<KeyboardShortcut>> shortcuts = new LinkedHashMap<>();
            // On macOS, CTRL_F11 is listed instead of F11.
            shortcuts.put(Messages.m_("General"), Arrays.asList(KeyboardShortcut.ESC, KeyboardShortcut.F1,
                    SystemUtils.IS_OS_MAC ? KeyboardShortcut.CTRL_F11 : KeyboardShortcut.F11, KeyboardShortcut.CTRL_E,
                    KeyboardShortcut.CTRL_P, KeyboardShortcut.CTRL_S, KeyboardShortcut.CTRL_COMMA,
                    KeyboardShortcut.SHIFT_CTRL_COMMA));
            shortcuts.put(Messages.m_("Roasting"), Arrays.asList(KeyboardShortcut.CTRL_ENTER, KeyboardShortcut.SHIFT_ENTER,
                    KeyboardShortcut.SHIFT_CTRL_ENTER, KeyboardShortcut.CTRL_ESC, KeyboardShortcut.SHIFT_CTRL_A));
            shortcuts.put(Messages.m_("Slider controls"), Arrays.asList(KeyboardShortcut.ADD, KeyboardShortcut.SUBTRACT,
                    KeyboardShortcut.ARROW_UP, KeyboardShortcut.ARROW_DOWN, KeyboardShortcut.CTRL_ARROW_LEFT,
                    KeyboardShortcut.CTRL_ARROW_RIGHT, KeyboardShortcut.CTRL_WHEEL_SLIDER));
            shortcuts.put(Messages.m_("Charts"), Arrays.asList(KeyboardShortcut.CTRL_R, KeyboardShortcut.CTRL_WHEEL_CHART));
            shortcuts.put(Messages.m_("Comments"), Arrays.asList(KeyboardShortcut.CTRL_1, KeyboardShortcut.CTRL_2,
                    KeyboardShortcut.CTRL_3, KeyboardShortcut.CTRL_4, KeyboardShortcut.CTRL_5));
            VBox shortcutList = new VBox();
            shortcutList.getStyleClass().add("keyboard-shortcut-list");
            // Each group adds one heading label followed by one KeyCodeCombinationLabel per
            // shortcut, all in a single VBox. The ScrollPane lets a long list scroll once the
            // window reaches its maximum height of 800.
            for (Map.Entry<String, Collection<KeyboardShortcut>> e : shortcuts.entrySet()) {
                Node headingLabel = new Label(e.getKey());
                headingLabel.getStyleClass().add("keyboard-shortcut-heading");
                shortcutList.getChildren().add(headingLabel);
                for (KeyboardShortcut shortcut : e.getValue()) {
                    shortcutList.getChildren().add(new KeyCodeCombinationLabel(shortcut));
                }
            }
            ScrollPane shortcutsContainer = new ScrollPane(shortcutList);
            shortcutsContainer.getStyleClass().add("keyboard-shortcut-container");
            keyboardShortcutsWindow = new ButtonBarWindow()
                    .withButton(Messages.m_("Close"), true, true, event -> closeShortcutsWindow(event));
            keyboardShortcutsWindow.initOwner(application.getStage());
            keyboardShortcutsWindow.setMinWidth(520);
            keyboardShortcutsWindow.setMaxHeight(800);
            keyboardShortcutsWindow.setTitle(Messages.m_("Keyboard shortcuts"));
            keyboardShortcutsWindow.getRoot().setCenter(shortcutsContainer);
        }
        if (WindowManager.get().register(keyboardShortcutsWindow, "KEYBOARD_SHORTCUTS_WINDOW_ID")) {
            JavaFxUtil.showSafeStage(keyboardShortcutsWindow, 520, 600, 0d, 1d, 32d);
        }
    }

    /**
     * Adapter that lets a menu item use a method reference; the event is ignored.
     */
    public void showKeyboardShortcuts(ActionEvent e) {
        showKeyboardShortcuts();
    }

    public void showInterfaceTour(ActionEvent e) {
        // A new tour is built from the preferences on every call and shown over the main panel.
        Tours.onboardingTour(appModel.getPreferences()).show(mainPanel);
    }

    public void showWhatsNew(ActionEvent e) {
        // The builder receives a getter and a setter for the int preference "whatsNewIdentifier",
        // and the getter returns -1 when nothing is stored. Pages are looked up by package name.
        WhatsNewDialog whatsNewDialog = WhatsNewDialog.builder(
                () -> preferences.getPreferences().getInt("whatsNewIdentifier", -1),
                i -> preferences.getPreferences().putInt("whatsNewIdentifier", i))
                .withTitle("Roasting Intelligence 5.0: What\u2019s new?")
                .centered(true).build()
                .lookupPages("com.pelviria.roastingintelligence.ui.whatsnew.pages");
        // As with the shortcuts window, the dialog is shown only when registration succeeds.
        if (WindowManager.get().register(whatsNewDialog, "WHATS_NEW_WINDOW_ID")) {
            whatsNewDialog.showAt(application.getStage().getScene());
        }
    }

    /**
     * Portrait keeps the controller's width and height; any other orientation swaps them. For
     * example, a landscape label of width 150 and height 80 gives pageWidth 80 and pageHeight 150,
     * so scaleFactor is 4 and the window is 320x600. baseFontSize is unboxed, so it must not be
     * null.
     */
    private void previewRoast(Map<String, RoastLabel.RoastLabelData> data, Integer baseFontSize) {
            boolean portraitMode = PageOrientation.PORTRAIT.equals(printWindowController.getOrientation());
            double pageWidth = portraitMode ? printWindowController.getWidth() : printWindowController.getHeight();
            double pageHeight = portraitMode ? printWindowController.getHeight() : printWindowController.getWidth();
            // The third QR argument grows by 0.01 per font point above 6. For example, a base of
            // 10 gives 0.2 + 4 * 0.01 = 0.24.
            RoastLabel roastLabel = new RoastLabel(data, new QrCodeRenderer(100, 100,
                    0.2 + (baseFontSize - 6) * 0.01));
            roastLabel.setPrefWidth(pageWidth);
            roastLabel.setPrefHeight(pageHeight);
            // Avoid flickering while the window is created on the screen.
            Runnable sizeSetter = () -> {
                roastLabel.setMinWidth(pageWidth);
                roastLabel.setMinHeight(pageHeight);
                roastLabel.setMaxWidth(pageWidth);
                roastLabel.setMaxHeight(pageHeight);
            };
            if (!SystemUtils.IS_OS_WINDOWS) {
                sizeSetter.run();
            }
            /*
             * Scale small labels up in the preview, based on their page width. Labels 300 wide or more are shown
             * unscaled (factor 1.0).
             */
            double scaleFactor = 1;
            // Thresholds are checked from smallest upward: below 100 gives 4, below 200 gives 3,
            // below 300 gives 2, and 300 or more keeps 1.
            if (pageWidth < 100) {
                scaleFactor = 4;
            } else if (pageWidth < 200) {
                scaleFactor = 3;
            } else if (pageWidth < 300) {
                scaleFactor = 2;
            }
            roastLabel.getTransforms().add(Scale.scale(scaleFactor, scaleFactor));
            if (PageOrientation.REVERSE_LANDSCAPE.equals(printWindowController.getOrientation())) {
                // The pivot is the label's own centre, so the label turns upside down in place and
                // stays inside its page area.
                roastLabel.getTransforms().add(Rotate.rotate(180, pageWidth / 2, pageHeight / 2));
            }
            Stage window = new Stage();
            window.initOwner(application.getStage());
            // Application-modal, so other windows of the application cannot be used until the
            // preview is closed.
            window.initModality(Modality.APPLICATION_MODAL);
            window.setTitle(Messages.m_("Print preview"));
            // The window's minimum and initial size equal the scaled page, so the enlarged label
            // fits exactly.
            window.setMinWidth(pageWidth * scaleFactor);
            window.setWidth(pageWidth * scaleFactor);
            window.setMinHeight(pageHeight * scaleFactor);
            window.setHeight(pageHeight * scaleFactor);
            window.setScene(new Scene(new AnchorPane(roastLabel)));
            window.getScene().getStylesheets().add(STYLE_SHEET);
            // The preview font is baseFontSize * 0.29 pt. For example, 10 becomes 2.9pt before the
            // scale transform enlarges it.
            window.getScene().getRoot().setStyle(String.format("-fx-font-size: %spt", baseFontSize * 0.29));
            window.show();
            if (SystemUtils.IS_OS_WINDOWS) {
                Platform.runLater(sizeSetter);
            }
    }

    /**
     * Pages are printed and the job is ended on the roasting manager's executor, not on the FX
     * thread. Regions print in the given order, one page each. A page that fails is skipped
     * without logging, and endJob is still called after the loop.
     */
    private void printRegions(PrinterJob printerJob, Region... regions) {
        roastingManager.getExecutor().submit(() -> {
            for (Region region : regions) {
                if (printerJob.printPage(region)) {
                    // Settings are read after each successful page so the log shows the resolution
                    // and layout the job actually used.
                    PrintResolution resolution = printerJob.getJobSettings().getPrintResolution();
                    PageLayout pageLayout = printerJob.getJobSettings().getPageLayout();
                    log.info(String.format("Printing %s %s x %s to %s %s x %s w/ print res %s x %s",
                            region.getClass().getSimpleName(), region.getWidth(), region.getHeight(),
                            pageLayout.getPaper(), pageLayout.getPrintableWidth(), pageLayout.getPrintableHeight(),
                            resolution.getFeedResolution(), resolution.getCrossFeedResolution()));
                }
            }
            if (printerJob.endJob()) {
                log.info("Printing done");
            }
        });
    }

    private void printRoasts(AppModel model, Roast... roasts) {
    	// Runs on the FX thread, because the dialog, the scenes and the stages must be created
    	// there. roasts must hold at least one entry, since roasts[0] names the job.
    	Platform.runLater(() -> {
    		PrinterJob printerJob = PrinterJob.createPrinterJob();
            String jobName = Messages.m_("Roast") + " " + roasts[0].getLot().getIdTag();
            // The job name counts the extra roasts. For example, three roasts whose first lot tag
            // is A1 give "Roast A1 + 2".
            if (roasts.length > 1) {
                jobName += " + " + (roasts.length - 1);
            }
            printerJob.getJobSettings().setJobName(jobName);
            // Pre-selects pages 1 to n so that by default the dialog offers every roast.
            printerJob.getJobSettings().setPageRanges(new PageRange[] { new PageRange(1, roasts.length) });
            // Create custom paper
            Paper paper = PrintHelper.createPaper("CustomLabel", printWindowController.getWidth(), printWindowController.getHeight(),
                    JavaFxUtil.toPrintUnit(printWindowController.getUnit()));
            // Create page layout based on paper size and orientation (and use zero margin)
            PageLayout pageLayout = printerJob.getPrinter().createPageLayout(paper, printWindowController.getOrientation(), 0, 0, 0, 0);
            printerJob.getJobSettings().setPageLayout(pageLayout);
            if (printerJob.showPrintDialog(application.getStage())) {
                List<RoastLabel> labels = new ArrayList<>();
                // Pull the selected page layout again as the user might have made modifications in the print dialog
                pageLayout = printerJob.getJobSettings().getPageLayout();
                // Each selected range maps to array indexes. For example, the range 2–3 gives i =
                // 1 and 2, so roasts[1] and roasts[2] are printed.
                for (PageRange range : printerJob.getJobSettings().getPageRanges()) {
                    // Print range pages are 1-based but the array is 0-based.
                    for (int i = range.getStartPage() - 1; i < range.getEndPage(); i++) {
                        Roast roast = roasts[i];
                        // The QR area is square and sized at 30 times the print font size. For
                        // example, size 8 gives 240x240.
                        RoastLabel roastLabel = new RoastLabel(RoastLabel.toData(model, roast), new QrCodeRenderer(model.getPreferences().getPrintFontSize() * 30, model.getPreferences().getPrintFontSize() * 30, 0.25));
                        roastLabel.setPrefWidth(pageLayout.getPrintableWidth());
                        roastLabel.setPrefHeight(pageLayout.getPrintableHeight());
                        
                        // The scene matches the printable area, so the label fills the page the
                        // user chose.
                        Scene scene = new Scene(new AnchorPane(roastLabel), pageLayout.getPrintableWidth(), pageLayout.getPrintableHeight());
                        scene.getStylesheets().add(STYLE_SHEET);
                        scene.getRoot().setStyle(String.format("-fx-font-size: %spt", model.getPreferences().getPrintFontSize()));
                        
                        // Show the node on a stage once before printing it.
                        Stage stage = new Stage();
                        stage.setScene(scene);
                        // Showing and then hiding the stage applies the stylesheet and a layout
                        // pass, so the label has its final size when printPage renders it.
                        stage.show();
                        stage.hide();
                        labels.add(roastLabel);
                    }
                }
                // Only after every label has been laid out on the FX thread does printing move to
                // the executor.
                printRegions(printerJob, labels.toArray(new Region[labels.size()]));
            }
        });
    }
    
    private void printRoastsCustom(Roast... roasts) {
    	// Delegates to the overload that takes a model, passing this controller's app model.
    	printRoastsCustom(appModel, roasts);
    }
}
