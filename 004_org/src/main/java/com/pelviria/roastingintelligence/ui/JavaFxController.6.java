/*
 * Builds and drives the roast-in-progress view of the JavaFX controller. switchToProgressPanel
 * creates a new chart wrapper and plots each visible channel's curve models on it. It attaches
 * curve, first-crack and flick prediction listeners whose enabled flags are bound to the
 * prediction panel toggles, then rewires the main panel's buttons, timers and comment panels. The
 * remaining methods use the shared roastingModel, roastChartWrapper and mainPanelController
 * fields: they open the comment popups for a roast or between batches, show a profile picker, and
 * switch the roast's profile and reference curve. switchToProgressPanel must run before
 * showCommentPopup, because the popup is placed on the chart viewer it creates.
 */
package com.pelviria.roastingintelligence.ui;
import com.pelviria.roastingintelligence.listener.CurvePredictionListener;
import com.pelviria.roastingintelligence.listener.FirstCrackPredictionListener;
import com.pelviria.roastingintelligence.listener.FlickPredictionListener;
import com.pelviria.roastingintelligence.ui.chart.RoastChartWrapper;
import com.pelviria.roastingintelligence.ui.components.CommentPopupContent;
import com.pelviria.roastingintelligence.ui.components.CommentPopupHeader;
import com.pelviria.roastingintelligence.ui.components.PredictionPanel;
import com.pelviria.roastingintelligence.ui.components.ToastNotification;
import com.pelviria.roastingintelligence.ui.components.Tooltip;
import com.pelviria.roastingintelligence.ui.components.skin.AccessibleListViewSkin;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;
import com.pelviria.roastingintelligence.ui.util.PopOverHandler;
import com.pelviria.roastingintelligence.util.DataUtil;
import com.pelviria.util.model.Unit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.WeakEventHandler;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.ListView;
import javafx.scene.control.Skin;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;
import javafx.stage.Popup;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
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
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.TrackingListener;
import org.pelviria.roastingintelligence.model.impl.CombinedCurveModel;
import org.pelviria.roastingintelligence.model.impl.LinearInterpolationCurveModel;
import org.pelviria.roastingintelligence.model.impl.MovingAverageCurveModel;
import org.pelviria.roastingintelligence.model.impl.RorCurveModel;
import org.pelviria.roastingintelligence.model.impl.ScalingCurveModel;
import org.pelviria.roastingintelligence.model.impl.SkipCurveModel;
import org.pelviria.roastingintelligence.model.impl.StandardCurveModel;
import org.pelviria.roastingintelligence.model.impl.TailCurveModel;
import org.pelviria.roastingintelligence.util.Messages;

public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener,
  RoastingListener, RoastingAnalyzerListener, SettingsListener, AutoStartListener, TrackingListener,
  ConnectionListener {

  private final Log log = LogFactory.getLog(JavaFxController.class);

  /**
   * Holds the UI phase and the roast-in-progress flag: the STOPPED phase disables the prediction
   * toggles, and updateStatus reads the flag.
   */
  private final JavaFxApplicationState state = new JavaFxApplicationState();
  private final AppModel appModel;
  private final RoastingManager roastingManager;
  private final AlarmController alarmController = new AlarmController();

  /**
   * Volatile, so a new model assigned on one thread is seen by reads on other threads without
   * extra locking.
   */
  private volatile RoastingModel roastingModel;

  private MainPanelController mainPanelController;
  private RoastChartWrapper roastChartWrapper;

  /**
   * The chart viewer keeps this handler only through a WeakEventHandler, so this field is what
   * keeps it from being garbage collected.
   */
  private PopOverHandler<CommentPopupContent> commentPopOver;
  /**
   * Must exist before showProfilePopup is called; a second call while it is showing hides it.
   */
  private Popup profilePopup;

  // Prediction adjustment
  private BooleanProperty curvePredictionEnabledProperty;
  /**
   * Stays null unless first-crack prediction is enabled and a channel whose curve model is named
   * beanTemperature is on the chart; the same holds for the flick property below, which also needs
   * the flick listener to be built without error.
   */
  private BooleanProperty firstCrackPredictionEnabledProperty;
  private BooleanProperty flickPredictionEnabledProperty;

  // Live updated properties
  private final ObjectProperty<Profile> selectedProfileProperty = new SimpleObjectProperty<>();

  /**
   * Must run on the FX thread and needs roastingModel, appModel and mainPanelController already
   * set, because each of them is dereferenced without a null check.
   */
  private void switchToProgressPanel() {
    assert Platform.isFxApplicationThread();

    // Each call builds a fresh wrapper, so the curves, listeners and handlers below are attached
    // to the new chart, not the previous one.
    roastChartWrapper = createChartWrapper();

    CommentPopupHeader header = new CommentPopupHeader();
    CommentPopupContent commentPopupContent = new CommentPopupContent(roastingModel.getPreferences(), roastingModel,
      header);

    // The temperature input is set up only when commenting by temperature, in the preferred unit
    // with Celsius as the default.
    if (roastingModel.getPreferences().isCommentingByTemp()) {
      commentPopupContent.initTempInput(roastingModel.getPreferences().getPreferredUnit(Unit.CELSIUS));
    }

    commentPopupContent.setCommentValueProvider(new CommentPopupContent.RoastingModelValueProvider(roastingModel));
    // showCommentPopup is passed as the callback that positions and fills the popup when the
    // handler fires.
    commentPopOver = new PopOverHandler<>(header, commentPopupContent, this::showCommentPopup);

    // Press and release both reach the same handler, wrapped weakly so the chart viewer alone does
    // not keep it alive.
    roastChartWrapper.getChartViewer().addEventHandler(MouseEvent.MOUSE_PRESSED, new WeakEventHandler(commentPopOver));
    roastChartWrapper.getChartViewer().addEventHandler(MouseEvent.MOUSE_RELEASED,
      new WeakEventHandler(commentPopOver));

    PredictionPanel predictionPanel = roastChartWrapper.getPredictionPanel();
    predictionPanel.beanPredictionOnProperty().set(appModel.getPreferences().isCurvePredictionEnabled());
    predictionPanel.firstCrackPredictionOnProperty().set(appModel.getPreferences().isFirstCrackPredictionEnabled());
    // Flick prediction starts switched on only when both the first-crack and flick preferences are
    // set.
    predictionPanel.flickPredictionOnProperty().set(appModel.getPreferences().isFirstCrackPredictionEnabled()
      && appModel.getPreferences().isFlickPredictionEnabled());

    // Each visible chart channel gets its measured curve in its own color and, if RoR is enabled,
    // a rate-of-rise curve in a brighter shade on the secondary axis.
    for (Channel channel : appModel.getVisibleChannels(Channel.Visibility.CHART)) {
      CurveModel curveModel = roastingModel.getCurveModel(channel);
      roastChartWrapper.getChart().putPrimaryCurveModel(curveModel, channel.getColor());
      CurveModel riseRateModel = null;
      if (channel.isRorEnabled()) {
        riseRateModel = roastingModel.getRorModel(channel);
        roastChartWrapper.getChart().putSecondaryCurveModel(riseRateModel, channel.getColor().brighter());
      }
      // Curve prediction is wired only for the curve named beanTemperature, and only when the
      // request interval is positive; with an interval of 5 the listener below gets 5 * 1000 =
      // 5000.
      if (appModel.getPreferences().isCurvePredictionEnabled()
          && appModel.getPreferences().getCurvePredictionRequestInterval() > 0
          && curveModel.getName().equals("beanTemperature")) {
        roastChartWrapper.getChart().setPredictionColor(channel.getColor());

        StandardCurveModel predictionModel = new StandardCurveModel("beanTemperaturePrediction",
          curveModel.getUnit());
        final CurvePredictionListener predictionListener = new CurvePredictionListener(roastingManager, roastingModel,
          predictionModel);

        predictionListener.setRequestInterval(appModel.getPreferences().getCurvePredictionRequestInterval() * 1000L);
        // Binding makes the panel's bean-prediction toggle the single source of the listener's
        // enabled state.
        predictionListener.getEnabledProperty().bind(predictionPanel.beanPredictionOnProperty());

        // Each change to the measured curve reaches the prediction listener, which writes its
        // results into predictionModel.
        curveModel.addListener(predictionListener);
        roastChartWrapper.getChart().putPrimaryCurveModel(new SkipCurveModel(predictionModel), channel.getColor());
        predictionListener.getEnabledProperty().addListener((observable, oldValue, newValue) ->
          onPredictionEnabledChanged(curveModel, predictionListener, observable, oldValue, newValue));
        // If more than one channel matched, this field holds the property of the last listener
        // created.
        curvePredictionEnabledProperty = predictionListener.getEnabledProperty();

        if (channel.isRorEnabled()) {
          // The RoR prediction is computed over the measured curve combined with the prediction;
          // the combined model listens to predictionModel so it sees each new predicted value.
          CombinedCurveModel combinedModel = new CombinedCurveModel(curveModel, predictionModel);
          predictionModel.addListener(combinedModel);

          // The pipeline applies RoR with the preferred smoothing, then scales it by the RoR
          // preference, then takes a moving average over 4.
          CurveModel riseRatePredictionModel = new RorCurveModel(combinedModel,
            appModel.getPreferences().getRorSmoothing());
          riseRatePredictionModel = new ScalingCurveModel(riseRatePredictionModel, appModel.getPreferences().getRor());
          riseRatePredictionModel = new MovingAverageCurveModel(riseRatePredictionModel, 4);

          // Show the RoR prediction only from the first predicted value on
          TailCurveModel tailCurveModel = new TailCurveModel(riseRatePredictionModel,
            () -> predictionModel.getValues().isEmpty() ? null : predictionModel.getValues().firstKey());
          roastChartWrapper.getChart().putSecondaryCurveModel(new SkipCurveModel(tailCurveModel),
            channel.getColor().brighter());
        }
      }
      // First-crack prediction depends only on its own preference and the beanTemperature name,
      // not on curve prediction being on.
      if (appModel.getPreferences().isFirstCrackPredictionEnabled()
          && curveModel.getName().equals("beanTemperature")) {
        // The linearly interpolated bean curve feeds both the first-crack and the flick listeners.
        LinearInterpolationCurveModel filledCurve = new LinearInterpolationCurveModel(curveModel);

        final FirstCrackPredictionListener firstCrackPredictionListener = new FirstCrackPredictionListener(
          roastingManager, roastingModel, roastChartWrapper.getChart(), filledCurve);
        filledCurve.addListener(firstCrackPredictionListener);
        firstCrackPredictionListener.getSmartPredictionsEnabledProperty()
          .bind(predictionPanel.firstCrackPredictionOnProperty());
        firstCrackPredictionEnabledProperty = firstCrackPredictionListener.getSmartPredictionsEnabledProperty();

        // initialize flick prediction
        if (isFlickPredictionPossible()) {
          try {
            // The flick listener builds on the first-crack listener, so it is created only inside
            // this branch.
            FlickPredictionListener flickPredictionListener = new FlickPredictionListener(roastingManager,
              roastingModel, firstCrackPredictionListener, roastChartWrapper.getFlickPredictionPanel());
            filledCurve.addListener(flickPredictionListener);
            flickPredictionListener.getSmartPredictionsEnabledProperty()
              .bind(predictionPanel.flickPredictionOnProperty());
            flickPredictionEnabledProperty = flickPredictionListener.getSmartPredictionsEnabledProperty();
          } catch (IllegalArgumentException e) {
            log.error("Error enabling flick prediction", e);
          }
        }
      }
    }

    // Runs after every curve model is registered, so the first update already includes them all.
    updateRoastChart();
    roastChartWrapper.updateCrosshairs();

    // show the detecting marker while waiting for auto start
    if (AppModel.AutoStartMode.AUTO_DETECTION.equals(appModel.getAutoStartMode())) {
      roastChartWrapper.getChart().setTimeRange(-60L, appModel.getPreferences().getTime());
      roastChartWrapper.getChart().setDetectingMarker();
    }

    // A reference chosen before this view opened is applied to the new chart.
    if (roastingModel.getCurrentReference() != null) {
      setRoastingReference(roastingModel, roastingModel.getCurrentReference());
    }

    // update center panel
    mainPanelController.getCenterPanel().setCenter(roastChartWrapper);
    mainPanelController.getMessagePanel().setVisible(false);
    mainPanelController.getCommentsPanel().setVisible(true);

    // Toggle visibility follows the same preferences that set the toggles' initial on-state above.
    predictionPanel.beanPredictionVisibleProperty().set(appModel.getPreferences().isCurvePredictionEnabled());
    predictionPanel.firstCrackPredictionVisibleProperty()
      .set(appModel.getPreferences().isFirstCrackPredictionEnabled());
    predictionPanel.flickPredictionVisibleProperty()
      .set(appModel.getPreferences().isFirstCrackPredictionEnabled()
        && appModel.getPreferences().isFlickPredictionEnabled());
    // Once the phase becomes STOPPED, all three toggles are disabled through these bindings.
    predictionPanel.beanPredictionDisableProperty()
      .bind(state.phaseProperty().isEqualTo(JavaFxApplicationState.Phase.STOPPED));
    predictionPanel.firstCrackPredictionDisableProperty()
      .bind(state.phaseProperty().isEqualTo(JavaFxApplicationState.Phase.STOPPED));
    predictionPanel.flickPredictionDisableProperty()
      .bind(state.phaseProperty().isEqualTo(JavaFxApplicationState.Phase.STOPPED));

    // Any earlier bindings are removed first, because JavaFX throws when a bound property is set
    // directly.
    mainPanelController.getPrimaryButton().disableProperty().unbind();
    mainPanelController.getPrimaryButton().graphicProperty().unbind();
    mainPanelController.getPrimaryButton().textProperty().unbind();
    mainPanelController.getPrimaryButton().tooltipProperty().unbind();
    mainPanelController.getPrimaryButton().onActionProperty().unbind();
    mainPanelController.getPrimaryButton().setDisable(false);
    // In auto-detection mode the primary button forces the start; otherwise it stops the roast.
    if (AppModel.AutoStartMode.AUTO_DETECTION.equals(appModel.getAutoStartMode())) {
      mainPanelController.getPrimaryButton().setGraphic(Icon.FORCE_START.load());
      mainPanelController.getPrimaryButton().setText(Messages.m_("Force start"));
      mainPanelController.getPrimaryButton().setOnAction((t) -> onForceStartRequested(t));
      mainPanelController.getPrimaryButton()
        .setTooltip(new Tooltip(Messages.m_("Force start"), KeyboardShortcut.CTRL_ENTER));
    } else {
      mainPanelController.getPrimaryButton().setGraphic(Icon.STOP.load());
      mainPanelController.getPrimaryButton().setText(Messages.m_("Stop"));
      mainPanelController.getPrimaryButton().setOnAction(createStopHandler());
      mainPanelController.getPrimaryButton().setTooltip(new Tooltip(Messages.m_("Stop"), KeyboardShortcut.SHIFT_ENTER));
    }
    // Clears a click handler left over from another view, so only onAction reacts.
    mainPanelController.getPrimaryButton().setOnMouseClicked(null);
    mainPanelController.getSecondaryButton().disableProperty().unbind();
    mainPanelController.getSecondaryButton().visibleProperty().unbind();
    mainPanelController.getSecondaryButton().graphicProperty().unbind();
    mainPanelController.getSecondaryButton().textProperty().unbind();
    mainPanelController.getSecondaryButton().tooltipProperty().unbind();
    mainPanelController.getSecondaryButton().onActionProperty().unbind();
    mainPanelController.getSecondaryButton().setGraphic(Icon.CLOSE.load());
    mainPanelController.getSecondaryButton().setText(Messages.m_("Abort"));
    mainPanelController.getSecondaryButton().setTooltip(new Tooltip(Messages.m_("Abort"), KeyboardShortcut.CTRL_ESC));
    mainPanelController.getSecondaryButton().getStyleClass().add("button--plain");
    mainPanelController.getSecondaryButton().setOnAction((t) -> onAbortRequested(t));
    mainPanelController.getSecondaryButton().setDisable(false);
    mainPanelController.getSecondaryButton().setVisible(true);

    mainPanelController.getSourceStatusPanel().setVisible(false);
    mainPanelController.getSourceStatusPanel().setManaged(false);
    mainPanelController.getTimerPanel().setVisible(true);
    mainPanelController.getTimerLabel().setVisible(true);
    // The secondary timer shows n/a with no time until there is something to display.
    mainPanelController.getSecondaryTimerLabel().setText(Messages.m_("n/a"));
    mainPanelController.getSecondaryTimerLabel().setTime(null);

    // The development time ratio starts at 0 for the new roast.
    mainPanelController.getPercentageLabel().setText(Messages.m_("Dev. time ratio"));
    mainPanelController.getPercentageLabel().setPercentage(0.0);

    mainPanelController.initCommentsPanel(appModel.getHints());

    mainPanelController.hideBetweenBatchTimer();

    // If the sliding panel is open, the production panel is toggled so the chart is not covered.
    if (mainPanelController.getSlidingPanel().isVisible()) {
      mainPanelController.getSlidingPanel().toggleSlidingPanel(mainPanelController.getProductionPanel());
    }

    // comments on between batch view are not needed anymore
    if (appModel.getBetweenBatchModel() != null) {
      ToastNotification.hide("BETWEEN_BATCH_TOAST_TAG");
      appModel.getBetweenBatchModel().removeCommentListener(mainPanelController.getCommentsSlidingPanel());
    }
    mainPanelController.getCommentsSidebarButton().setVisible(true);
    mainPanelController.getCommentsSidebarButton().setDisable(false);
    mainPanelController.getCommentsSlidingPanel().init(roastingModel);
  }

  /**
   * Opens the comment popup at the current roast time and the temperature at that time. A negative
   * duration such as -3 becomes 0. The temperature input is hidden when no temperature exists at
   * that time or commenting by temperature is off.
   */
  private void showCommentPopup(PopOverHandler<CommentPopupContent> popup, Point2D location) {
    long time = roastingModel.getDuration();
    Measure temp = roastingModel.getTempAtTime(time);

    CommentPopupContent commentPopupContent = popup.getContentNode();
    commentPopupContent.getTimeInput().setValue(time > 0 ? time : 0);
    commentPopupContent.getTempInput().setValue(temp != null ? temp.getAmount() : null);
    commentPopupContent.getTempInput()
      .setVisible(appModel.getPreferences().isCommentingByTemp() && temp != null);
    commentPopupContent.updateEventButtons(appModel.getPreferences().getEnabledEventsPopup());
    commentPopupContent.toFront();

    popup.show(roastChartWrapper.getChartViewer(), location);
  }

  /**
   * Between batches only the gas and airflow events can be offered, and only if they are enabled
   * in the popup preferences; enabled events of gas and fan give the button list [gas].
   */
  private void showBetweenBatchCommentPopup(PopOverHandler<CommentPopupContent> popup, Point2D position) {
    long time = appModel.getBetweenBatchModel().getDuration();
    List<String> events = new ArrayList<>(Arrays.asList("gas", "airflow"));
    events.retainAll(Arrays.asList(appModel.getPreferences().getEnabledEventsPopup()));

    CommentPopupContent commentPopupContent = popup.getContentNode();
    commentPopupContent.getTimeInput().setValue(time > 0 ? time : 0);
    commentPopupContent.updateEventButtons(events.toArray(new String[0]));
    commentPopupContent.toFront();

    popup.show(mainPanelController.getBetweenBatchPanel(), position);
  }

  /**
   * Acts as a toggle: a call while the popup is showing only hides it.
   */
  private void showProfilePopup(Node node) {
    if (profilePopup.isShowing()) {
      profilePopup.hide();
      return;
    }

    // The accessible skin exposes the vertical scroll bar, which is checked before scrolling
    // further down.
    ListView<Profile> profileView = new ListView<Profile>() {
      // Use accessible skin to reach the vertical scroll bar
      @Override
      protected Skin<?> createDefaultSkin() {
        return new AccessibleListViewSkin<>(this);
      }
    };

    profileView.setFixedCellSize(24);
    profileView.setPrefWidth(300);

    // The height is 24 px per profile plus 2, capped at 362: 5 profiles give 122, and 20 profiles
    // would give 482 but are capped at 362, about 15 rows.
    profileView.setPrefHeight(Math.min(362, 24 * roastingModel.getData().getProfiles().size() + 2));

    for (Profile profile : roastingModel.getData().getProfiles().values()) {
      profileView.getItems().add(profile);
      // The roast's current profile is preselected before the selection listener is added, so the
      // preselection does not trigger onProfileSelected.
      if (profile.getId().equals(roastingModel.getRoast().getProfile())) {
        profileView.getSelectionModel().select(profile);
      }
    }

    // Listen to selection change
    profileView.getSelectionModel().selectedItemProperty()
      .addListener((ChangeListener<Profile>) (observable, oldValue, newValue) ->
        onProfileSelected(observable, oldValue, newValue));

    // Add content and set size
    profilePopup.getContent().add(profileView);
    profilePopup.sizeToScene();

    // Show positioned at the top left corner of the node
    Point2D offset = node.localToScreen(0, -2);
    profilePopup.show(node, offset.getX(), offset.getY());
    profileView.requestFocus();
    // The skin exists only once the popup is shown. Scrolling is done only when a profile is
    // selected and the scroll bar is visible, that is, when the list overflows its height. The
    // cast relies on the createDefaultSkin override above.
    int selectedIndex = profileView.getSelectionModel().getSelectedIndex();
    if (selectedIndex >= 0 && ((AccessibleListViewSkin<?>) profileView.getSkin()).accessVbar().isVisible()) {
      profileView.scrollTo(selectedIndex);
    }
  }

  /**
   * Order matters: the old reference is removed while the roast still points at the old profile,
   * and the new reference is then looked up by the new profile's id; a profile with no stored
   * reference leaves the chart with none. Because updateStatus asserts the FX thread, this method
   * must also be called on it.
   */
  private synchronized void switchProfile(Profile profile) {
    log.info("Switching profile to " + profile);

    selectedProfileProperty.set(profile);
    Roast currentReference = roastingModel.getCurrentReference();

    if (currentReference != null) {
      removeReference(currentReference);
    }

    roastingModel.getRoast().setProfile(profile.getId());

    Roast newReference = roastingModel.getData().getReferences().get(profile.getId());
    if (newReference != null) {
      setRoastingReference(roastingModel, newReference);
    }

    updateStatus(profile);

    // refresh alarms for the new profile
    alarmController.getAlarmService().refresh();
  }

  /**
   * Clears the status line and then rebuilds it. The profile name, or No profile when profile is
   * null, and the lot information are shown only while a roast is in progress. The profile switch
   * panel is visible only in that same state.
   */
  private synchronized void updateStatus(Profile profile) {
    assert Platform.isFxApplicationThread();

    mainPanelController.getStatusLabel().getChildren().clear();
    mainPanelController.getSwitchProfilePanel().setVisible(state.getRoastInProgress());

    if (state.getRoastInProgress()) {
      mainPanelController.getProfileLabel().setText(profile != null ? profile.getName() : Messages.m_("No profile"));
      Text lotText = new Text(DataUtil.formatSourceLotsInfo(roastingModel.getData(), roastingModel.getRoast()));
      mainPanelController.getStatusLabel().getChildren().add(lotText);
    }
  }
}
