package com.pelviria.roastingintelligence.ui;
import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.model.notification.Notification;
import com.pelviria.roastingintelligence.model.notification.NotificationType;
import com.pelviria.roastingintelligence.service.NotificationBusService;
import com.pelviria.roastingintelligence.task.RoastReplayer;
import com.pelviria.roastingintelligence.ui.audio.SoundManager;
import com.pelviria.roastingintelligence.ui.chart.BetweenBatchChartWrapper;
import com.pelviria.roastingintelligence.ui.chart.RoastChartWrapper;
import com.pelviria.roastingintelligence.ui.components.ButtonBarWindow;
import com.pelviria.roastingintelligence.ui.components.ControlToggleBar;
import com.pelviria.roastingintelligence.ui.components.MessageBox;
import com.pelviria.roastingintelligence.ui.components.QrCodeRenderer;
import com.pelviria.roastingintelligence.ui.components.RoastLabel;
import com.pelviria.roastingintelligence.ui.components.SidebarButton;
import com.pelviria.roastingintelligence.ui.components.UserPanel;
import com.pelviria.roastingintelligence.ui.layout.BetweenBatchPanel;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.layout.PrintWindowController;
import com.pelviria.roastingintelligence.ui.layout.SupportSidebar;
import com.pelviria.roastingintelligence.ui.list.GridView;
import com.pelviria.roastingintelligence.ui.listener.CurvePredictionListener;
import com.pelviria.roastingintelligence.ui.util.AlarmsUtil;
import com.pelviria.roastingintelligence.ui.util.ProgressTask;
import com.pelviria.roastingintelligence.ui.util.WindowUtil;
import com.sun.javafx.print.PrintHelper;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.print.PageLayout;
import javafx.print.Paper;
import javafx.print.PrintQuality;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.SplitPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import org.apache.commons.lang3.SystemUtils;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.BetweenBatchManager;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.BlendComponent;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.util.Messages;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller that wires the JavaFX UI to the roasting, measurement, CSAR-data, analyzer, settings
 * and auto-start callbacks. Handlers named on... are bound as listeners and delegate to the actual
 * operations.
 */
public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener, RoastingAnalyzerListener, SettingsListener, AutoStartListener {

  public static final String STYLE_SHEET = SystemUtils.IS_OS_MAC_OSX ? "/main-mac.css" : "/main.css";

  private final Logger logger = LoggerFactory.getLogger(JavaFxController.class);
  /**
   * Copy-on-write so replayers can be added or removed while onReplayersPausedChanged iterates
   * them without a ConcurrentModificationException.
   */
  private final Set<RoastReplayer> replayers = new CopyOnWriteArraySet<>();

  private final RoastingIntelligenceApp application;
  private final JavaFxApplicationState state = new JavaFxApplicationState();
  private final AtomicBoolean shiftDown = new AtomicBoolean();

  private final PreferencesStore preferences;
  private final AppModel appModel;
  private final RoastingManager roastingManager;
  private BetweenBatchManager betweenBatchManager;
  private final CsarConnection connection;
  private final ComponentManager componentManager;
  private final AlarmController alarmController = new AlarmController();
  private final LiveGoalController liveGoalController = new LiveGoalController();
  private final ToastNotificationController toastNotificationController = new ToastNotificationController();
  private final PermissionNotificationController permissionNotificationController = new PermissionNotificationController();

  private final NotificationBusService notificationBusService = RoastingIntelligenceApp.retrieveSingleton(NotificationBusService.class);

  /**
   * Volatile because listener callbacks may run off the FX thread while handlers read it; it stays
   * null until a roast model exists, which the time handlers check.
   */
  private volatile RoastingModel roastingModel;
  private MainPanelController mainPanelController;
  private RoastChartWrapper roastChartWrapper;
  private Stage printWindow;
  private ButtonBarWindow roastInfoWindow;
  private Popup profilePopup;
  private PrintWindowController printWindowController;

  /**
   * Runs on the roasting executor behind a progress task so the remote call and disk write do not
   * block the FX thread. succeeded and failed run back on the FX thread.
   */
  private void markRoastAsReference(final Roast roast) {
    roastingManager.getExecutor().submit(new ProgressTask<Void>(application.getStage()) {
      @Override
      protected Void call() throws Exception {
        // Taken before the remote call, so the stored date is when marking began, not when the
        // server answered.
        Date markDate = new Date();
        connection.markReference(roast.getProfile(), roast.getLot().getId());
        roast.setMarkedAsReferenceDate(markDate);
        // The roast is persisted only after markReference returns, so a remote failure leaves the
        // local roast without a reference date.
        try {
          appModel.persistRoast(roast);
        } catch (IOException ex) {
          // Wrapped so the failure reaches failed() and shows the alert instead of being lost.
          throw new RuntimeException("Error persisting roast", ex);
        }

        return null;
      }

      @Override
      protected void succeeded() {
        updateRoastInfo(roast);
        syncData();
      }

      @Override
      protected void failed() {
        logger.error("Error marking reference", getException());
        WindowUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error"), Messages.m_("Error marking reference:") + " " + getException().getMessage());
      }
    });
  }

  private void onRoastDurationExceeded(ActionEvent e) {
    // Only warns while a roast is running; a timer firing after the roast finished publishes
    // nothing.
    if (state.getRoastInProgress()) {
      notificationBusService.publish(Notification.of(NotificationType.INFO, Messages.m_("Roast duration exceeded"),
              Messages.m_("This roast seems to have run past the set time! You may want to stop roasting.")), "roasting");
    }
  }

  private void onResetAxesRequested(ActionEvent e) {
    resetChartAxes();
  }

  private void onOffsetChanged(ObservableValue<? extends Long> observable, Long oldValue, Long newValue) {
    // Stores the offset relative to the roast duration. With a new value of 600000 and a duration
    // of 540000 the offset is 60000.
    appModel.getBetweenBatchModel().setOffset(newValue - roastingModel.getDuration());
  }

  private void onFinishRequested(ActionEvent e) {
    finishRoasting();
  }

  private void onProfilePopupSelected(ObservableValue<? extends Profile> observable, Profile oldValue, Profile newValue) {
    // Compared by reference; choosing the profile that is already selected only closes the popup.
    if (oldValue != newValue) {
      switchProfile(newValue);
    }
    profilePopup.hide();
  }

  private void onAbortRequested(ActionEvent e) {
    abortRoasting();
  }

  private void onForceStartRequested(ActionEvent e) {
    forceStart();
  }

  private void onPredictionToggled(CurveModel curveModel, CurvePredictionListener predictionListener, ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
    // Turning prediction off detaches the listener first so no late update redraws the annotation
    // that is then cleared.
    if (!newValue) {
      curveModel.removeListener(predictionListener);
      predictionListener.clear();
      roastChartWrapper.getChart().removePredictionAnnotation();
    } else {
      curveModel.addListener(predictionListener);
    }
  }

  private void onGoalGridColumnsToggled(GridView gridView, ActionEvent e) {
    // Toggles between one and two columns; any other value becomes 1.
    gridView.setColumns(gridView.getColumns() == 1 ? 2 : 1);
    liveGoalController.getLiveGoalService().refresh();
    componentManager.store(gridView.columnsProperty(), "activeGoalGrid.columns");
  }

  private void onLiveGoalConfigClicked(final Button lgcButton, ActionEvent e) {
    liveGoalController.showConfigurationPopup(lgcButton);
  }

  private void onMachinePreferencesClicked(ActionEvent e) {
    showMachinePreferences();
  }

  private void onStartPanelMouseClicked(MouseEvent e) {
    // A primary click on the start panel acts as the primary button only while the Ctrl-key
    // override is active and the app is in SETUP. Consuming it keeps the panel's own click
    // handling from also running.
    if (e.getButton() == MouseButton.PRIMARY && mainPanelController.isConnectedOveride() && JavaFxApplicationState.Phase.SETUP.equals(state.getPhase())) {
      e.consume();
      mainPanelController.getPrimaryButton().fire();
    }
  }

  private void onStartButtonPressed(ActionEvent e) {
    startRoasting();
  }

  private void onStartButtonActivated(ActionEvent e) {
    startRoasting();
  }

  private void onReplayClicked(ActionEvent e) {
    replayRoasting();
  }

  private void onBbpToStartSplitChanged(SplitPane splitterBbpToStart, ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
    componentManager.store(splitterBbpToStart, "splitterBbpToStart");
  }

  private void onCenterToRightSplitChanged(SplitPane splitterCenterToRight, ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
    componentManager.store(splitterCenterToRight, "splitterCenterToRight");
  }

  private void onReferencesSplitVisibilityChanged(SplitPane splitterReferencesToChannels, ChangeListener referencesToChannelsPositionListener, ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
    if (newValue) {
      // Restores the stored divider before the listener is attached, so the restore is not written
      // straight back as a user change.
      componentManager.restore(splitterReferencesToChannels, "splitterReferencesToChannels", 0.0D);
      splitterReferencesToChannels.getDividers().get(0).positionProperty().addListener(referencesToChannelsPositionListener);
    } else {
      splitterReferencesToChannels.getDividers().get(0).positionProperty().removeListener(referencesToChannelsPositionListener);
    }
  }

  private void onReferencesSplitChanged(SplitPane splitterReferencesToChannels, ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
    componentManager.store(splitterReferencesToChannels, "splitterReferencesToChannels");
  }

  private void onControlsToggleSelectedChanged(ToggleButton controlsToggleButton, ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
    componentManager.store(controlsToggleButton.selectedProperty(), "controlToggleBar.controlsToggleButton.selected");
  }

  private void onButtonsToggleSelectedChanged(ToggleButton buttonsToggleButton, ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
    componentManager.store(buttonsToggleButton.selectedProperty(), "controlToggleBar.buttonsToggleButton.selected");
  }

  private void onSlidersToggleSelectedChanged(ToggleButton slidersToggleButton, ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
    componentManager.store(slidersToggleButton.selectedProperty(), "controlToggleBar.slidersToggleButton.selected");
  }

  private void onSingleColumnChanged(BooleanProperty singleColumnProperty, ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
    componentManager.store(singleColumnProperty, "slidersContainer.singleColumn");
  }

  private static void onSidebarPermissionChanged(ControlToggleBar controlToggleBar, ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
    // A null value counts as a revoked permission and closes the sidebar.
    if (newValue == null || !newValue) {
      controlToggleBar.closeSidebar();
    }
  }

  private void onSmartGoalsChanged(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
    boolean smartGoalsEnabled = newValue != null && newValue;
    liveGoalController.updateSmartGoals(smartGoalsEnabled);
    mainPanelController.getActiveGoalEmptyStateGrid().setEmptyStateMessage(smartGoalsEnabled ? Messages.m_("No parameters or smart goals to display") :
            Messages.m_("No parameters to display"));
    String message = Messages.m_("Reference parameters are only shown if the selected profile has a reference and there is a value for the parameter.");
    if (smartGoalsEnabled) {
      message += "\n\n" + Messages.m_("Smart goals are only shown if the selected profile is affected by them or if they apply to all profiles.");
    }
    mainPanelController.getActiveGoalEmptyStateGrid().setEmptyStateNote(message);
  }

  private void onTasksPermissionChanged(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
    SidebarButton tasksSidebarButton = mainPanelController.getTasksSidebarButton();
    if (newValue != null && newValue) {
      tasksSidebarButton.setVisible(true);
    } else {
      // The panel is closed before the button is hidden so it is not left open with no way to
      // reach it.
      tasksSidebarButton.closePanel();
      tasksSidebarButton.setVisible(false);
    }
  }

  private void onKeyReleased(KeyEvent k) {
    shiftDown.set(k.isShiftDown());
    // Clears the override as soon as Ctrl or Alt is let go, or when R is released.
    if (!k.isControlDown() || !k.isAltDown() || KeyCode.R == k.getCode()) {
      mainPanelController.setConnectedOveride(false);
    }
  }

  private void onKeyPressed(KeyEvent k) {
    shiftDown.set(k.isShiftDown());
    // Sets the override for Ctrl+Alt or Ctrl+R. onKeyReleased clears it again.
    if (k.isControlDown() && (k.isAltDown() || KeyCode.R == k.getCode())) {
      mainPanelController.setConnectedOveride(true);
    }
  }

  private void onReplayersPausedChanged(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
    // The observed value is inverted: true resumes the replayers, false pauses them.
    replayers.forEach(r -> r.setPaused(!newValue));
  }

  private void onWarningDismissed(MessageBox warningPanel, ActionEvent e) {
    mainPanelController.removeMessagePanel(warningPanel);
  }

  private void onConnectedChanged(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
    // A status is shown only on a false-to-true change; any other change, including true to true,
    // clears it with null.
    if (!oldValue && newValue) {
      updateStatus(roastingModel.getData().getProfiles().get(roastingModel.getRoast().getProfile()));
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

  private void onSupportTicketRequested(SupportSidebar supportSlidingPanel, ActionEvent e) {
    createSupportTicket(supportSlidingPanel.getSubject(), supportSlidingPanel.getDescription());
  }

  private void onProfileChanged(ObservableValue<? extends Profile> observable, Profile oldValue, Profile newValue) {
    Profile p = newValue;
    appModel.setSelectedProfile(p);
    mainPanelController.populateStartPanel(appModel, this::showMachinePreferences, permissionNotificationController.riPermissionGrantedProperty());
    final Long[] componentLotIds;
    if (p != null) {
      if (p.getBatchSize() != null) {
        mainPanelController.getPreparationPanel().setStartWeight(p.getBatchSize().toUnit(appModel.getPreferences().getWeightUnit()).getAmount());
      }
      // The array has at least one slot, so a profile with no components still gets one empty lot
      // entry. Components without lots leave trailing null slots. For three components where only
      // the first and third have lots, the result is [lot1, lot3, null].
      componentLotIds = new Long[Math.max(1, p.getComponents().size())];
      int i = 0;
      for (BlendComponent component : p.getComponents()) {
        if (!component.getLotIds().isEmpty()) {
          // Only the first lot of each component is taken.
          componentLotIds[i++] = component.getLotIds().iterator().next();
        }
      }
    } else {
      componentLotIds = new Long[1];
    }
    mainPanelController.getPreparationPanel().resetLots(appModel, componentLotIds);
    mainPanelController.setStartPanelReference(p, appModel);

    BetweenBatchPanel bbp = mainPanelController.getBetweenBatchPanel();
    BetweenBatchChartWrapper bbpcw = bbp.getChartWrapper();
    // Between-batch handlers are wired only once the panel has a chart wrapper. This runs on every
    // profile change, so setOnAction replaces the previous handlers while bind rebinds to the same
    // property.
    if (bbpcw != null) {
      bbp.getRestartMenuItem().setOnAction(betweenBatchManager::resetBetweenBatchLog);
      bbp.getStopMenuItem().setOnAction(betweenBatchManager::stopBetweenBatchLog);
      bbp.dimmedProperty().bind(state.betweenBatchStoppedProperty());
      AlarmsUtil.addAlarmsBorderHandler(bbpcw, alarmController);
    }

    liveGoalController.getLiveGoalService().setCurrentProfile(appModel);
  }

  private void onProfileButtonClicked(ActionEvent e) {
    showProfilePopup((Node) e.getSource());
  }

  private void onTasksEditCommitted(ListView.EditEvent e) {
    syncTasksBlocking();
  }

  private void onRoastingPersonChanged(ObservableValue<? extends String> observable, String oldValue, String newValue) {
    // Compared by reference against the sentinel, so only that exact object maps to null, meaning
    // the current user.
    appModel.setSelectedRoastingPerson(UserPanel.CURRENT_USER_SELECTION == newValue ? null : newValue);
    mainPanelController.getPreparationPanel().getUserPanel().setUserInfo(appModel.getUserInfo());
    mainPanelController.getPreparationPanel().getUserPanel().setUserEmail(appModel.getUserName());
  }

  private void onBlendsTagVisibleChanged(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
    if (newValue != null && newValue) {
      toastNotificationController.hide("blends-tag");
    }
  }

  private void onConnectionTypeChanged(ObservableValue<? extends NotificationType> observable, NotificationType oldValue, NotificationType newValue) {
    if (newValue != null && newValue != NotificationType.ERROR) {
      toastNotificationController.hide("system-status-connection-important-tag");
    }
  }

  private void onConnectionVisibleChanged(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean visible) {
    if (visible) {
      toastNotificationController.hide("system-status-connection-important-tag");
    }
  }

  private void onRoastInfoCloseRequested(ActionEvent e) {
    roastInfoWindow.hide();
  }

  private static void onSoundWindowClosed(WindowEvent e) {
    SoundManager soundManager = SoundManager.get();
    if (soundManager.isPlaying("test-sound-identifier")) {
      soundManager.stop();
    }
  }

  private void onEndTimeChanged(ObservableValue<? extends Long> observable, Long oldValue, Long newValue) {
    // When smart goals and references are enabled, chart marker drags do not change the roast
    // offsets.
    if (appModel.getPreferences().isSmartGoalsAndReferencesEnabled()) {
      return;
    }
    Long endTime = newValue.longValue();
    if (roastingModel == null) {
      return;
    }
    // The end offset is the marker time minus the recorded roast length. For an end marker at
    // 700000 and a roast that ran 660000, the offset is 40000.
    roastingModel.setEndOffset(endTime - (roastingModel.getEndDate().getTime() - roastingModel.getStartDate().getTime()));
    roastChartWrapper.getChart().setEndMarker(endTime);
  }

  private void onStartTimeChanged(ObservableValue<? extends Long> observable, Long oldValue, Long newValue) {
    if (appModel.getPreferences().isSmartGoalsAndReferencesEnabled()) {
      return;
    }
    Long startTime = newValue.longValue();
    if (roastingModel == null) {
      return;
    }
    roastingModel.setStartOffset(startTime);
    roastChartWrapper.getChart().setStartMarker(startTime);
  }

  private void onPrintRequested(Roast[] roasts, AppModel model, Preferences prefs, ActionEvent e) {
    // The print dialog is hidden before the job starts so it does not stay on screen during
    // printing.
    printWindow.hide();
    Printer printer = printWindowController.getSelectedPrinter();
    PrinterJob printerJob = PrinterJob.createPrinterJob(printer);

    // The job name uses the first roast's tag, plus the count of the others. For three roasts it
    // is "Roast <tag> + 2". At least one roast is required.
    String jobName = Messages.m_("Roast") + " " + roasts[0].getLot().getIdTag();
    if (roasts.length > 1) {
      jobName += " + " + (roasts.length - 1);
    }
    printerJob.getJobSettings().setJobName(jobName);
    printerJob.getJobSettings().setPrintQuality(PrintQuality.HIGH);

    // Builds a paper from the user's label size and uses zero margins, so the whole label area is
    // printable.
    Paper paper = PrintHelper.createPaper("CustomLabel", printWindowController.getWidth(), printWindowController.getHeight(), JavaFxUtil.toPrintUnit(printWindowController.getUnit()));
    PageLayout pageLayout = printer.createPageLayout(paper, printWindowController.getOrientation(), 0, 0, 0, 0);
    printerJob.getJobSettings().setPageLayout(pageLayout);
    logger.info("Printing job {} to {}", printerJob.getJobSettings().getJobName(), printerJob.getPrinter());

    List<RoastLabel> labels = new ArrayList<>();
    for (Roast roast : roasts) {
      // The QR code side is 30 times the font size. A 10 pt font gives a 300 by 300 code.
      RoastLabel roastLabel = new RoastLabel(RoastLabel.toData(model, roast, prefs.getPrintDateFormatter()),
              new QrCodeRenderer((int) (prefs.getPrintFontSize() * 30), (int) (prefs.getPrintFontSize() * 30), 0.25), prefs.isPrintTitleVisible());
      roastLabel.setPrefWidth(pageLayout.getPrintableWidth());
      roastLabel.setPrefHeight(pageLayout.getPrintableHeight());
      Scene scene = new Scene(roastLabel, pageLayout.getPrintableWidth(), pageLayout.getPrintableHeight());
      scene.getStylesheets().add(STYLE_SHEET);
      scene.getRoot().setStyle(String.format("-fx-font-size: %spt", prefs.getPrintFontSize()));

      // Fake-show to allow for printing
      Stage stage = new Stage();
      stage.setScene(scene);
      stage.show();
      stage.hide();
      labels.add(roastLabel);
    }

    // The chosen printer, orientation and page size are stored for the next print dialog. They are
    // saved before printing, so they are kept even if the print fails.
    preferences.getPreferences().put("PrinterJob.printer", printerJob.getPrinter().getName());
    preferences.getPreferences().put("PrinterJob.orientation", pageLayout.getPageOrientation().name());
    preferences.getPreferences().putDouble("PrintDialog.pageFormat.width", printWindowController.getWidth());
    preferences.getPreferences().putDouble("PrintDialog.pageFormat.height", printWindowController.getHeight());

    printRegions(printerJob, labels.toArray(new Region[labels.size()]));
  }

  private void onPreviewRequested(AppModel model, Roast[] roasts, Preferences prefs, ActionEvent e) {
    // Only the first roast is previewed.
    previewRoast(RoastLabel.toData(model, roasts[0], prefs.getPrintDateFormatter()), prefs.getPrintFontSize(), prefs.isPrintTitleVisible());
  }

  private void onPrintWindowRoastsRequested(AppModel model, Roast[] roasts, ActionEvent e) {
    printWindow.hide();
    printRoasts(model, roasts);
  }

  /**
   * Escape closes the preview window and is consumed so it does not reach other handlers.
   */
  private static void onPreviewKeyPressed(Stage window, KeyEvent e) {
    if (e.getCode() == KeyCode.ESCAPE) {
      window.close();
      e.consume();
    }
  }
}
