/*
 * Main-window JavaFX controller for the roasting application, which also receives measurement,
 * data, roasting, analysis and settings callbacks through the interfaces it implements. Its
 * private handlers react to UI events. A profile selection writes the profile into appModel and
 * rebuilds the start and preparation panels from it. Key presses are routed by the roast phase
 * held in state. Print actions lay out one RoastLabel per roast on user-sized paper and store the
 * print settings in preferences. Menu and button handlers forward to the controller's own action
 * methods. The mutable roastingModel is volatile, and shiftDown is atomic, because both are read
 * outside the setter's context.
 */
package com.pelviria.roastingintelligence.ui;
import com.pelviria.roastingintelligence.ui.components.ButtonBarWindow;
import com.pelviria.roastingintelligence.ui.components.QrCodeRenderer;
import com.pelviria.roastingintelligence.ui.components.RoastLabel;
import com.pelviria.roastingintelligence.ui.components.UserPanel;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.layout.PrintWindowController;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;
import com.sun.javafx.print.PrintHelper;
import java.awt.Toolkit;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.print.PageLayout;
import javafx.print.Paper;
import javafx.print.PrintQuality;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Region;
import javafx.stage.Stage;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.model.BlendComponent;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.ui.chart.CurveChart;
import org.pelviria.roastingintelligence.util.Messages;

public class JavaFxController
        implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener, RoastingAnalyzerListener, SettingsListener {

    /**
     * Resolved once at class load: macOS gets its own stylesheet, every other system the default
     * one; printed label scenes reuse it.
     */
    public static final String STYLE_SHEET = SystemUtils.IS_OS_MAC_OSX ? "/main-mac.css" : "/main.css";

    private final Log log = LogFactory.getLog(JavaFxController.class);
    private final RoastingIntelligenceApp application;
    /**
     * Holds the roast-in-progress flag, the current phase and the replay flag that decide which
     * keyboard shortcuts are active.
     */
    private final JavaFxApplicationState state = new JavaFxApplicationState();
    /**
     * Mirrors the Shift modifier from the last override key event, pressed or released.
     */
    private final AtomicBoolean shiftDown = new AtomicBoolean();
    private final PreferencesStore preferences;
    private final AppModel appModel;
    /**
     * Volatile so that a model swapped in by one thread is seen by the shortcut handler on the UI
     * thread.
     */
    private volatile RoastingModel roastingModel;
    private MainPanelController mainPanelController;
    private CurveChart roastingChart;
    private Stage preferencesWindow;
    private Stage printWindow;
    private ButtonBarWindow roastInfoWindow;
    private PrintWindowController printWindowController;
    private ButtonBarWindow keyboardShortcutsWindow;

    /**
     * Order matters: the profile is stored in appModel first, because populateStartPanel,
     * resetLots and setStartPanelReference all read appModel afterwards. A null profile clears the
     * batch weight path and resets the preparation panel with a single empty lot slot.
     */
    private void onSelectedProfileChanged(ObservableValue c, Profile oldProfile, Profile newProfile) {
        Profile profile = newProfile;
        appModel.setSelectedProfile(profile);
        mainPanelController.populateStartPanel(appModel);
        Long[] componentLotIds;
        if (profile != null) {
            if (profile.getBatchSize() != null) {
                // The batch size is converted to the weight unit chosen in preferences before its
                // amount is shown. A profile without a batch size leaves the current start weight
                // untouched.
                mainPanelController.getPreparationPanel()
                        .setStartWeight(profile.getBatchSize().toUnit(appModel.getPreferences().getWeightUnit()).getAmount());
            }
            // At least one slot is kept even for a profile without components, so resetLots always
            // gets a non-empty array. Components without lots leave their slot null, so each
            // lot id stays at the index of its component.
            componentLotIds = new Long[Math.max(1, profile.getComponents().size())];
            int i = 0;
            for (BlendComponent component : profile.getComponents()) {
                if (!component.getLotIds().isEmpty()) {
                    // Only the first lot id of a component is taken. For components [A with lots
                    // {7, 9}, B with none], the array becomes [7, null].
                    componentLotIds[i] = component.getLotIds().iterator().next();
                }
                i++;
            }
        } else {
            componentLotIds = new Long[1];
        }
        mainPanelController.getPreparationPanel().resetLots(appModel, componentLotIds);
        mainPanelController.setStartPanelReference(profile, appModel);
    }

    /**
     * The connected override is switched off on release unless Ctrl and Alt are both still held.
     * Releasing R always switches it off.
     */
    private void onOverrideKeyReleased(KeyEvent event) {
        shiftDown.set(event.isShiftDown());
        if (!event.isControlDown() || !event.isAltDown() || KeyCode.R == event.getCode()) {
            mainPanelController.setConnectedOveride(false);
        }
    }

    private void onOverrideKeyPressed(KeyEvent event) {
        shiftDown.set(event.isShiftDown());
        // The override turns on for Ctrl+Alt, or for Ctrl+R.
        if ((event.isControlDown() && (event.isAltDown() || KeyCode.R == event.getCode()))) {
            mainPanelController.setConnectedOveride(true);
        }
    }

    private void onProfileButtonAction(ActionEvent event) {
        showProfilePopup((Node) event.getSource());
    }

    private void onListEditCommit(ListView.EditEvent event) {
        syncTasksBlocking();
    }

    private void onRoastingPersonChanged(ObservableValue observable, String oldPerson, String newPerson) {
        // The CURRENT_USER_SELECTION sentinel entry maps to null in the model. The user info and
        // email are then re-read from appModel, so they reflect whatever the model resolves for
        // that choice.
        appModel.setSelectedRoastingPerson(UserPanel.CURRENT_USER_SELECTION == newPerson ? null : newPerson);
        mainPanelController.getPreparationPanel().getUserPanel().setUserInfo(appModel.getUserInfo());
        mainPanelController.getPreparationPanel().getUserPanel().setUserEmail(appModel.getUserName());
    }

    private void printSelectedRoasts(ActionEvent event) {
        // With nothing selected, nothing happens. Otherwise the selected items are cast to Roast
        // and passed on in list selection order.
        if (mainPanelController.getProductionList().getSelectionModel().getSelectedIndices().size() > 0) {
            Roast[] selectedRoasts = mainPanelController.getProductionList().getSelectionModel().getSelectedItems().stream()
                    .map(i -> (Roast) i).toArray(s -> new Roast[s]);
            printRoastsCustom(selectedRoasts);
        }
    }

    private ListCell createProductionCell(ListView listView) {
        return new ProductionListCell();
    }

    private void hideRoastInfo(ActionEvent event) {
        roastInfoWindow.hide();
    }

    private void onEndTimeChanged(ObservableValue observable, Long oldTime, Long newTime) {
        // The boxed value is unboxed and reboxed before it becomes the chart's end marker.
        Long endTime = newTime.longValue();
        roastingChart.setEndMarker(endTime);
    }

    private void onStartTimeChanged(ObservableValue observable, Long oldTime, Long newTime) {
        Long startTime = newTime.longValue();
        roastingChart.setStartMarker(startTime);
    }

    /**
     * Requires a non-empty roasts array, since the job name is built from the first roast's lot
     * tag. For three roasts whose first lot tag is L12, the name is the localized "Roast" followed
     * by " L12 + 2".
     */
    private void printCustomLabels(Roast[] roasts, AppModel model, ActionEvent event) {
        printWindow.hide();
        Printer printer = printWindowController.getSelectedPrinter();
        PrinterJob printerJob = PrinterJob.createPrinterJob(printer);
        String jobName = Messages.m_("Roast") + " " + roasts[0].getLot().getIdTag();
        if (roasts.length > 1) {
            jobName += " + " + (roasts.length - 1);
        }
        printerJob.getJobSettings().setJobName(jobName);
        printerJob.getJobSettings().setPrintQuality(PrintQuality.HIGH);
        // The paper is built from the width, height and unit typed in the print window, and the
        // page layout uses zero margins, so the printable area equals the whole custom paper.
        Paper paper = PrintHelper.createPaper("CustomLabel", printWindowController.getWidth().doubleValue(),
                printWindowController.getHeight().doubleValue(), JavaFxUtil.toPrintUnit(printWindowController.getUnit()));
        PageLayout pageLayout = printer.createPageLayout(paper, printWindowController.getOrientation(), 0, 0, 0, 0);
        printerJob.getJobSettings().setPageLayout(pageLayout);
        log.info(String.format("Printing job %s to %s ", printerJob.getJobSettings().getJobName(), printerJob.getPrinter()));

        List<RoastLabel> labels = new ArrayList<>();
        for (Roast roast : roasts) {
            // The QR code side is the print font size times 30: a font size of 10 gives a 300 by
            // 300 code. Each label is sized to the printable width and height.
            RoastLabel roastLabel = new RoastLabel(RoastLabel.toData(model, roast),
                    new QrCodeRenderer(model.getPreferences().getPrintFontSize().intValue() * 30, model.getPreferences().getPrintFontSize().intValue()
                            * 30, 0.25));
            roastLabel.setPrefWidth(pageLayout.getPrintableWidth());
            roastLabel.setPrefHeight(pageLayout.getPrintableHeight());
            Scene scene = new Scene(roastLabel, pageLayout.getPrintableWidth(), pageLayout.getPrintableHeight());
            scene.getStylesheets().add(STYLE_SHEET);
            scene.getRoot().setStyle(String.format("-fx-font-size: %spt", model.getPreferences().getPrintFontSize()));
            // The label's scene is put on a stage that is shown and hidden at once, so the
            // stylesheet and font size are applied and the label is laid out before printRegions
            // renders it.
            Stage stage = new Stage();
            stage.setScene(scene);
            stage.show();
            stage.hide();
            labels.add(roastLabel);
        }
        // save
        preferences.getPreferences().put("PrinterJob.printer", printerJob.getPrinter().getName());
        preferences.getPreferences().put("PrinterJob.orientation", pageLayout.getPageOrientation().name());
        preferences.getPreferences().putDouble("PrintDialog.pageFormat.width", printWindowController.getWidth().doubleValue());
        preferences.getPreferences().putDouble("PrintDialog.pageFormat.height", printWindowController.getHeight().doubleValue());
        printRegions(printerJob, labels.toArray(new Region[labels.size()]));
    }

    private void previewCustomLabel(AppModel model, Roast[] roasts, ActionEvent event) {
        // Only the first roast is previewed, with the font size from preferences.
        previewRoast(RoastLabel.toData(model, roasts[0]), model.getPreferences().getPrintFontSize());
    }

    private void printLabelsFromWindow(AppModel model, Roast[] roasts, ActionEvent event) {
        printWindow.hide();
        printRoasts(model, roasts);
    }

    private void closeKeyboardShortcuts(ActionEvent event) {
        keyboardShortcutsWindow.close();
    }

    /**
     * Roast-phase shortcuts come first, and only while a roast is in progress. The print,
     * control-toggle and gas shortcuts that follow are checked for every event, in any phase.
     * Matched handlers consume the event, which stops it reaching other handlers.
     */
    private void handleRoastingShortcuts(KeyEvent event) {
        // roast in progress
        if (state.getRoastInProgress()) {
            // abort roast
            if (KeyboardShortcut.CTRL_ESC.match(event)) {
                abortRoasting();
                event.consume();
            } else if (KeyboardShortcut.CTRL_R.match(event)) {
                resetChartAxes();
                event.consume();
            } else if (state.getPhase().equals(JavaFxApplicationState.Phase.DETECTING)) {
                // force start of roast
                if (KeyboardShortcut.CTRL_ENTER.match(event)) {
                    forceStart();
                    event.consume();
                }
            } else if (state.getPhase().equals(JavaFxApplicationState.Phase.ROASTING)) {
                if (KeyboardShortcut.SHIFT_ENTER.match(event)) {
                    mainPanelController.getPrimaryButton().fire();
                    event.consume();
                } else if (KeyboardShortcut.CTRL_1.match(event)) {
                    // The comment is stamped with the current roast duration. Ctrl+1 to Ctrl+3 do
                    // not consume the event.
                    roastingModel.addComment(new RoastingComment(roastingModel.getDuration(), "firstCrack", null));
                } else if (KeyboardShortcut.CTRL_2.match(event)) {
                    roastingModel.addComment(new RoastingComment(roastingModel.getDuration(), "secondCrack", null));
                } else if (KeyboardShortcut.CTRL_3.match(event)) {
                    roastingModel.addComment(new RoastingComment(roastingModel.getDuration(), "colorChange", null));
                } else if (KeyboardShortcut.CTRL_4.match(event)) {
                    // commentForMeasure yields an Optional. When it is empty, a system beep
                    // signals that no comment was added.
                    commentForMeasure("gas").ifPresentOrElse(c -> roastingModel.addComment(c), Toolkit.getDefaultToolkit()::beep);
                } else if (KeyboardShortcut.CTRL_5.match(event)) {
                    commentForMeasure("airflow").ifPresentOrElse(c -> roastingModel.addComment(c), Toolkit.getDefaultToolkit()::beep);
                }
            } else if (state.getPhase().equals(JavaFxApplicationState.Phase.STOPPED)) {
                if (KeyboardShortcut.SHIFT_CTRL_ENTER.match(event)) {
                    finishRoasting();
                    event.consume();
                }
            }
            // Checked after the phase branches, so Shift+Ctrl+A toggles replay in any in-progress
            // phase once replay has started.
            if (state.isReplayStarted() && KeyboardShortcut.SHIFT_CTRL_A.match(event)) {
                mainPanelController.getReplaySwitch().toggle();
                event.consume();
            }
        } else {
            // Outside a roast, Ctrl+Enter only acts in the SETUP phase, where it presses the
            // primary button.
            if (KeyboardShortcut.CTRL_ENTER.match(event)) {
                if (state.getPhase().equals(JavaFxApplicationState.Phase.SETUP)) {
                    mainPanelController.getPrimaryButton().fire();
                    event.consume();
                }
            }
        }
        // production list print
        if (KeyboardShortcut.CTRL_P.match(event)) {
            mainPanelController.getProductionPanel().getBulkPrintButton().fire();
        } else if (KeyboardShortcut.CTRL_ARROW_LEFT.match(event)) {
            if (mainPanelController.getControlToggleBar().getToggleButtonShowAll().isSelected()) {
                mainPanelController.getControlToggleBar().getToggleButtonGas().fire();
            } else if (mainPanelController.getControlToggleBar().getToggleButtonGas().isSelected()) {
                mainPanelController.getControlToggleBar().getToggleButtonHideAll().fire();
            } else {
                mainPanelController.getControlToggleBar().getToggleButtonShowAll().fire();
            }
            event.consume();
        } else if (KeyboardShortcut.CTRL_ARROW_RIGHT.match(event)) {
            if (mainPanelController.getControlToggleBar().getToggleButtonHideAll().isSelected()) {
                mainPanelController.getControlToggleBar().getToggleButtonGas().fire();
            } else if (mainPanelController.getControlToggleBar().getToggleButtonGas().isSelected()) {
                mainPanelController.getControlToggleBar().getToggleButtonShowAll().fire();
            } else {
                mainPanelController.getControlToggleBar().getToggleButtonHideAll().fire();
            }
            event.consume();
        }
        // gas shortcuts
        if (mainPanelController.getGasControl().isVisible()) {
            if (KeyboardShortcut.ADD.match(event)
                    || (JavaFxApplicationState.Phase.ROASTING.equals(state.getPhase()) && KeyboardShortcut.ARROW_UP.match(event))) {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Increasing gas manually by shortcut %s", event.getCode()));
                }
                event.consume();
                mainPanelController.getGasControl().inc();
            } else if (KeyboardShortcut.SUBTRACT.match(event)
                    || (JavaFxApplicationState.Phase.ROASTING.equals(state.getPhase()) && KeyboardShortcut.ARROW_DOWN.match(event))) {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Decreasing gas manually by shortcut %s", event.getCode()));
                }
                event.consume();
                mainPanelController.getGasControl().dec();
            }
        }
    }

    private void openReleaseNotes(ActionEvent event) {
        application.getHostServices().showDocument("https://download.roastery.example/releasenotes.html");
    }

    private void openHelp(ActionEvent event) {
        application.getHostServices().showDocument("https://help.roastery.example");
    }

    private void exportFromMenu(ActionEvent event) {
        exportFiles();
    }

    /**
     * The URI is handed to the platform's host services as a string, which opens it outside the
     * application.
     */
    private void openUri(URI uri, ActionEvent event) {
        application.getHostServices().showDocument(uri.toString());
    }

    private void closeFromMenu(ActionEvent event) {
        close();
    }

    private void logoutFromMenu(ActionEvent event) {
        logout();
    }

    private void showPreferencesFromMenu(ActionEvent event) {
        showPreferences(event);
    }

    private void syncFromMenu(ActionEvent event) {
        syncAll();
    }

    /**
     * Cancel only hides the preferences window; saving is a separate path through savePreferences.
     */
    private void onPreferencesCancel(ActionEvent event) {
        preferencesWindow.hide();
    }

    private void onPreferencesSave(ActionEvent event) {
        savePreferences();
    }

    private void onClearHints(ActionEvent event) {
        appModel.getHints().clear();
    }

    /**
     * Both stop handlers end in the same stopRoasting call, so either button stops the roast.
     */
    private void onStopRequestedFirst(ActionEvent event) {
        stopRoasting();
    }

    private void onStopRequestedSecond(ActionEvent event) {
        stopRoasting();
    }
}
