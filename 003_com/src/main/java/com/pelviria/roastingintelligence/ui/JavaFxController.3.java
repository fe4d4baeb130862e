package com.pelviria.roastingintelligence.ui;
import static com.pelviria.roastingintelligence.ui.util.KeyboardShortcut.*;

import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.ui.components.ButtonBarWindow;
import com.pelviria.roastingintelligence.ui.components.CommentPopupContent;
import com.pelviria.roastingintelligence.ui.components.KeyCodeCombinationLabel;
import com.pelviria.roastingintelligence.ui.components.QrCodeRenderer;
import com.pelviria.roastingintelligence.ui.components.RoastInfoPanel;
import com.pelviria.roastingintelligence.ui.components.RoastLabel;
import com.pelviria.roastingintelligence.ui.layout.PrintWindowController;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;
import com.pelviria.roastingintelligence.ui.util.PlatformScheduler;
import com.pelviria.roastingintelligence.ui.util.Tours;
import com.pelviria.roastingintelligence.ui.util.WindowUtil;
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
import java.util.concurrent.TimeUnit;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.geometry.Rectangle2D;
import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.PageRange;
import javafx.print.Paper;
import javafx.print.PrintResolution;
import javafx.print.PrinterJob;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.transform.Rotate;
import javafx.stage.Modality;
import javafx.stage.Stage;
import org.apache.commons.lang3.SystemUtils;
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
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.RoastingComment;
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

    private volatile RoastingModel roastingModel;

    private ButtonBarWindow roastInfoWindow;

    private AnchorPane mainPanel;

    private final RoastInfoPanel roastInfoPanel = new RoastInfoPanel();

    private PrintWindowController printWindowController;

    private ButtonBarWindow keyboardShortcutsWindow;

    private MenuBar createMenuBar() {
        MenuBar menuBar = new MenuBar();
        menuBar.setUseSystemMenuBar(SystemUtils.IS_OS_MAC);

        // Account
        Menu menuAccount = new Menu(Messages.m_("_Account"));

        // Synchronize stays disabled for as long as a roast is in progress.
        addMenuItem(menuAccount, Messages.m_("_Synchronize"), KeyboardShortcut.CTRL_S, e -> _lambda$createMenuBar$19(e)).disableProperty().bind(state.roastInProgressProperty());
        addMenuItem(menuAccount, Messages.m_("_Preferences"), KeyboardShortcut.CTRL_COMMA, e -> _lambda$createMenuBar$20(e));
        addMenuItem(menuAccount, Messages.m_("_Logout"), e -> _lambda$createMenuBar$21(e));
        if (!SystemUtils.IS_OS_MAC) {
            addMenuItem(menuAccount, Messages.m_("_Exit"), e -> _lambda$createMenuBar$22(e));
        }

        menuBar.getMenus().addAll(menuAccount);

        // Links
        if (application.getHostServices() != null) {
            Menu menuLinks = new Menu(Messages.m_("_Links"));
            for (int i = 0; i < Defaults.LINK_URLS.length; ++i) {
                // LINK_LABELS is indexed in step with LINK_URLS, so it must be at least as long.
                URI uri = appModel.getUri().resolve(Defaults.LINK_URLS[i]);
                addMenuItem(menuLinks, Defaults.LINK_LABELS[i], e -> _lambda$createMenuBar$23(uri, e));
            }
            menuBar.getMenus().add(menuLinks);
        }

        // Help
        Menu menuHelp = new Menu(Messages.m_("_Help"));

        addMenuItem(menuHelp, Messages.m_("Keyboard shortcuts"), KeyboardShortcut.SHIFT_CTRL_COMMA, this::showKeyboardShortcuts);

        addMenuSeparator(menuHelp);

        addMenuItem(menuHelp, Messages.m_("Export log files"), KeyboardShortcut.CTRL_E, e -> _lambda$createMenuBar$24(e));

        addMenuSeparator(menuHelp);

        addMenuItem(menuHelp, Messages.m_("Online help"), KeyboardShortcut.F1, e -> _lambda$createMenuBar$25(e));

        // Interface Tour and What's New are enabled only during the SETUP phase, and re-evaluate
        // whenever the phase changes.
        addMenuItem(menuHelp, Messages.m_("Interface Tour"), this::showInterfaceTour).disableProperty()
                .bind(Bindings.createBooleanBinding(() -> state.getPhase() != JavaFxApplicationState.Phase.SETUP, state.phaseProperty()));
        addMenuItem(menuHelp, Messages.m_("What's New?"), this::showWhatsNew).disableProperty()
                .bind(Bindings.createBooleanBinding(() -> state.getPhase() != JavaFxApplicationState.Phase.SETUP, state.phaseProperty()));

        addMenuSeparator(menuHelp);

        addMenuItem(menuHelp, Messages.m_("Release notes"), e -> _lambda$createMenuBar$28(e));

        menuBar.getMenus().add(menuHelp);

        return menuBar;
    }

    /**
     * This yields empty when the measure has no channel or the channel has no curve. Otherwise the
     * value is taken at the current roast duration.
     */
    private Optional<RoastingComment> commentForMeasure(String measure) {
        Channel channel = roastingModel.getChannel(measure);
        if (channel != null) {
            CurveModel curveModel = roastingModel.getCurveModel(channel);
            if (curveModel != null) {
                long time = roastingModel.getDuration();
                return Optional.of(new RoastingComment(time, measure, CommentPopupContent.NUMBER_FORMAT.format(curveModel.getValue(time))));
            }
        }
        return Optional.empty();
    }

    private void setupKeyboardShortcuts(Scene scene) {
        scene.addEventFilter(KeyEvent.KEY_PRESSED, k -> _lambda$setupKeyboardShortcuts$33(k));
    }

    private void showRoastInfo(Roast roast) {
        roastInfoPanel.init(appModel.getData(), roast);
        roastInfoWindow.setTitle(roast.getLot().getIdTag());
        roastInfoWindow.toFront();

        if (!roastInfoWindow.isShowing()) {
            // On Windows, size limits are applied only after show(), on a later pulse. Everywhere
            // else they are set before the window appears.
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
                Platform.runLater(sizeSetter);
            }
        }
    }

    public void showKeyboardShortcuts() {
        assert Platform.isFxApplicationThread();

        if (keyboardShortcutsWindow == null) {
            Map<String, Collection<KeyboardShortcut>> shortcuts = new LinkedHashMap<>();
            shortcuts.put(Messages.m_("General"), Arrays.asList(
                    ESC,
                    F1,
                    SystemUtils.IS_OS_MAC ? CTRL_F11 : F11,
                    CTRL_E,
                    CTRL_P,
                    CTRL_S,
                    CTRL_COMMA,
                    SHIFT_CTRL_COMMA
            ));
            shortcuts.put(Messages.m_("Roasting"), Arrays.asList(
                    CTRL_ENTER,
                    SHIFT_ENTER,
                    SHIFT_CTRL_ENTER,
                    CTRL_ESC,
                    SHIFT_CTRL_A
            ));
            shortcuts.put(Messages.m_("Slider controls"), Arrays.asList(
                    ADD,
                    SUBTRACT,
                    ARROW_UP,
                    ARROW_DOWN,
                    CTRL_ARROW_LEFT,
                    CTRL_ARROW_RIGHT,
                    CTRL_WHEEL_SLIDER
            ));
            shortcuts.put(Messages.m_("Charts"), Arrays.asList(
                    CTRL_R,
                    CTRL_WHEEL_CHART
            ));
            shortcuts.put(Messages.m_("Comments"), Arrays.asList(
                    CTRL_1,
                    CTRL_2,
                    CTRL_3,
                    CTRL_4,
                    CTRL_5
            ));

            VBox shortcutList = new VBox();
            shortcutList.getStyleClass().add("keyboard-shortcut-list");
            for (Map.Entry<String, Collection<KeyboardShortcut>> e : shortcuts.entrySet()) {
                Label headingLabel = new Label(e.getKey());
                headingLabel.getStyleClass().add("keyboard-shortcut-heading");
                shortcutList.getChildren().add(headingLabel);

                for (KeyboardShortcut shortcut : e.getValue()) {
                    shortcutList.getChildren().add(new KeyCodeCombinationLabel(shortcut));
                }
            }

            ScrollPane shortcutsContainer = new ScrollPane(shortcutList);
            shortcutsContainer.getStyleClass().add("keyboard-shortcut-container");

            keyboardShortcutsWindow = new ButtonBarWindow().withButton(Messages.m_("Close"), true, true, e -> _lambda$showKeyboardShortcuts$35(e));
            keyboardShortcutsWindow.initOwner(application.getStage());
            keyboardShortcutsWindow.setMinWidth(520);
            keyboardShortcutsWindow.setMaxHeight(800);
            keyboardShortcutsWindow.setTitle(Messages.m_("Keyboard shortcuts"));
            keyboardShortcutsWindow.getRoot().setCenter(shortcutsContainer);
        }
        // The window is shown only when registration succeeds, and it is built only once, then
        // reused on later calls.
        if (WindowManager.get().register( keyboardShortcutsWindow, "KEYBOARD_SHORTCUTS_WINDOW_ID") ) {
            WindowUtil.showSafeStage(keyboardShortcutsWindow, 520, 600, 0, 1, 32);
        }
    }

    public void showKeyboardShortcuts(ActionEvent e) {
        showKeyboardShortcuts();
    }

    public void showInterfaceTour(ActionEvent e) {
        Tours.onboardingTour(appModel.getPreferences()).show(mainPanel);
    }

    public void showWhatsNew(ActionEvent e) {
        // The last seen page identifier is stored in preferences, and -1 means none has been seen
        // yet.
        WhatsNewDialog whatsNewDialog = WhatsNewDialog.builder(() -> preferences.getPreferences().getInt("whatsNewIdentifier", -1), i -> preferences.getPreferences().putInt("whatsNewIdentifier", i))
                .withTitle("Roasting Intelligence 5.0: What\u2019s new?")
                .centered(true)
                .build().lookupPages("com.pelviria.roastingintelligence.ui.whatsnew.pages");

        if (WindowManager.get().register(whatsNewDialog, "WHATS_NEW_WINDOW_ID")) {
            whatsNewDialog.showAt(application.getStage().getScene());
        }
    }

    private void previewRoast(Map<String, RoastLabel.RoastLabelData> data, Integer baseFontSize, boolean printTitleVisible) {
        // In landscape the controller's width and height are swapped, so pageWidth is always the
        // horizontal extent of the label as previewed.
        boolean portraitMode = PageOrientation.PORTRAIT.equals(printWindowController.getOrientation());
        double pageWidth = portraitMode ? printWindowController.getWidth() : printWindowController.getHeight();
        double pageHeight = portraitMode ? printWindowController.getHeight() : printWindowController.getWidth();

        // The QR margin grows by 0.01 per font size point above 6: size 6 gives 0.2, size 16 gives
        // 0.3. A null baseFontSize throws here on unboxing.
        QrCodeRenderer qrCodeRenderer = new QrCodeRenderer(100, 100, 0.2 + (baseFontSize - 6) * 0.01);
        RoastLabel roastLabel = new RoastLabel(data, qrCodeRenderer, printTitleVisible);
        roastLabel.setPrefWidth(pageWidth);
        roastLabel.setPrefHeight(pageHeight);

        // Reverse landscape only rotates the label 180 degrees about its centre. Width and height
        // are already swapped like plain landscape.
        if (PageOrientation.REVERSE_LANDSCAPE.equals(printWindowController.getOrientation())) {
            roastLabel.getTransforms().add(Rotate.rotate(180, pageWidth / 2, pageHeight / 2));
        }
        Group group = new Group(roastLabel);

        StackPane rootPane = new StackPane();
        rootPane.getChildren().add(group);

        Scene scene = new Scene(rootPane, pageWidth, pageHeight);
        double aspectRatio = pageWidth / pageHeight;

        scene.widthProperty().addListener((ChangeListener<Number>) (s, o, n) ->
                _lambda$previewRoast$38(scene, group, aspectRatio, pageHeight, pageWidth, s, o, n));
        scene.heightProperty().addListener((ChangeListener<Number>) (s, o, n) ->
                _lambda$previewRoast$39(scene, group, aspectRatio, pageWidth, pageHeight, s, o, n));

        Stage window = new Stage();
        window.initOwner(application.getStage());
        window.initModality(Modality.APPLICATION_MODAL);
        window.setTitle(Messages.m_("Print preview"));
        window.setScene(scene);
        window.getScene().getStylesheets().add(JavaFxController.STYLE_SHEET);
        // The base font size is scaled by 0.29 for the preview: a print size of 10 becomes 2.9pt
        // on screen.
        window.getScene().getRoot().setStyle(String.format("-fx-font-size: %spt", baseFontSize.doubleValue() * 0.29));

        window.addEventFilter(KeyEvent.KEY_PRESSED, k -> _lambda$previewRoast$40(window, k));

        window.sizeToScene();
        window.show();

        // Compute room for window, min = 200 px in width, max = 70% of screen
        Rectangle2D screenBounds = WindowUtil.getScreenBounds(window);
        double possibleWidth = screenBounds.getWidth() * 0.7;
        double possibleHeight = screenBounds.getHeight() * 0.7;

        // The border size is only known once the window has been shown, which is why show() comes
        // before this measurement.
        double windowBorderW = window.getWidth() - scene.getWidth();
        double windowBorderH = window.getHeight() - scene.getHeight();

        double ww = possibleWidth - windowBorderW;
        double wh = possibleHeight - windowBorderH;

        // Compute scale of inner group
        double gsx = 1.0;
        double gsy = 1.0;

        // Compute scaling in horizontal
        double gh = group.getBoundsInLocal().getHeight();

        // Try fitting the full usable width first: the height that width implies at this page's
        // aspect ratio must, with the window border, stay within 70% of the screen height.
        double sy = ww / aspectRatio / pageHeight;
        if (gh * sy + windowBorderH <= possibleHeight) {
            gsx = ww / pageWidth;
            gsy = sy;
            wh = gh * sy;
        } else { // else compute scaling in vertical
            double gw = group.getBoundsInLocal().getWidth();
            // Width-based fit is too tall, so fit the usable height instead and derive the width
            // from the aspect ratio. If neither fits, both scales stay 1.0 and the fallback below
            // applies.
            double sx = wh * aspectRatio / pageWidth;
            if (gw * sx + windowBorderW <= possibleWidth) {
                gsx = sx;
                gsy = wh / pageHeight;
                ww = gw * sx;
            }
        }

        // Scale 1.0 on both axes means no fit was found, so the preview falls back to a 200 px
        // wide window. For a 2:1 page the scene area is 200 x 100 px, plus the window border.
        if (gsx == 1.0 && gsy == 1.0) {
            window.setWidth(200.0 + windowBorderW);
            window.setHeight(200.0 / aspectRatio + windowBorderH);
            window.centerOnScreen();

            TimeUnit unit = TimeUnit.MILLISECONDS;
            // The scale is applied after a delay rather than at once, so it lands after the resize
            // and centering above have been handled. The same 333 ms delay is used in both
            // branches.
            PlatformScheduler.schedule(() -> {
                group.setScaleX(200.0 / pageWidth);
                group.setScaleY(200.0 / aspectRatio / pageHeight);
            }, 333, unit);
        } else {
            window.setWidth(ww + windowBorderW);
            window.setHeight(wh + windowBorderH);
            window.centerOnScreen();
            TimeUnit unit = TimeUnit.MILLISECONDS;
            // Copies into effectively final locals are needed because gsx and gsy are reassigned
            // above, and a lambda can only capture effectively final variables.
            double finalGsx = gsx;
            double finalGsy = gsy;
            PlatformScheduler.schedule(() -> {
                group.setScaleX(finalGsx);
                group.setScaleY(finalGsy);
            }, 333, unit);
        }
    }

    private void printRegions(PrinterJob printerJob, Region... regions) {
        // Pages are sent to the printer on the roasting manager's executor, not on the FX thread.
        // endJob runs once after all regions, even when a page fails to print.
        roastingManager.getExecutor().submit(() -> {

            for (Region region : regions) {
                if (printerJob.printPage(region)) {
                    PrintResolution resolution = printerJob.getJobSettings().getPrintResolution();
                    PageLayout pageLayout = printerJob.getJobSettings().getPageLayout();
                    logger.info("Printing {} {} x {} to {} {} x {} w/ print res {} x {}", region.getClass().getSimpleName(), region.getWidth(), region.getHeight(),
                            pageLayout.getPaper(), pageLayout.getPrintableWidth(), pageLayout.getPrintableHeight(), resolution.getFeedResolution(), resolution.getCrossFeedResolution());
                }
            }
            if (printerJob.endJob()) {
                logger.info("Printing done");
            }
        });
    }

    private void printRoasts(AppModel model, Roast... roasts) {
        Platform.runLater(() -> {
            PrinterJob printerJob = PrinterJob.createPrinterJob();
            // roasts must hold at least one element, otherwise indexing [0] throws. With three
            // roasts the job is named "Roast <id> + 2".
            String jobName = Messages.m_("Roast") + " " + roasts[0].getLot().getIdTag();
            if (roasts.length > 1) {
                jobName += " + " + (roasts.length - 1);
            }
            printerJob.getJobSettings().setJobName(jobName);
            // The page range is one page per roast, so the page numbers chosen in the dialog map
            // directly onto the roasts array indices.
            printerJob.getJobSettings().setPageRanges(new PageRange[] { new PageRange(1, roasts.length) });

            Paper paper = PrintHelper.createPaper("CustomLabel", printWindowController.getWidth(), printWindowController.getHeight(), JavaFxUtil.toPrintUnit(printWindowController.getUnit()));
            // A zero margin on every side lets the label use the whole custom paper.
            PageLayout pageLayout = printerJob.getPrinter().createPageLayout(paper, printWindowController.getOrientation(), 0, 0, 0, 0);
            printerJob.getJobSettings().setPageLayout(pageLayout);

            if (printerJob.showPrintDialog(application.getStage())) {
                Preferences prefs = model.getPreferences();

                List<RoastLabel> labels = new ArrayList<>();
                // The layout is read again after the dialog because the user may have changed it
                // there. Labels are sized to whatever layout the dialog returns.
                pageLayout = printerJob.getJobSettings().getPageLayout();

                for (PageRange range : printerJob.getJobSettings().getPageRanges()) {
                    // Page ranges are 1-based and inclusive. Index i = start - 1 up to end - 1
                    // turns pages 1..3 into roasts[0..2].
                    for (int i = range.getStartPage() - 1; i < range.getEndPage(); ++i) {
                        Roast roast = roasts[i];
                        RoastLabel roastLabel = new RoastLabel(
                                RoastLabel.toData(model, roast, prefs.getPrintDateFormatter()),
                                new QrCodeRenderer(prefs.getPrintFontSize() * 30, prefs.getPrintFontSize() * 30, 0.25),
                                prefs.isPrintTitleVisible());
                        roastLabel.setPrefWidth(pageLayout.getPrintableWidth());
                        roastLabel.setPrefHeight(pageLayout.getPrintableHeight());

                        Scene scene = new Scene(new AnchorPane(roastLabel), pageLayout.getPrintableWidth(), pageLayout.getPrintableHeight());
                        scene.getStylesheets().add(JavaFxController.STYLE_SHEET);
                        scene.getRoot().setStyle(String.format("-fx-font-size: %spt", prefs.getPrintFontSize()));

                        Stage stage = new Stage();
                        stage.setScene(scene);
                        stage.show(); // Show and hide once so the label is laid out before printing
                        stage.hide();

                        labels.add(roastLabel);
                    }
                }

                printRegions(printerJob, labels.toArray(new Region[labels.size()]));
            }
        });
    }

    private void printRoastsCustom(Roast... roasts) {
        printRoastsCustom(appModel, roasts);
    }
}
