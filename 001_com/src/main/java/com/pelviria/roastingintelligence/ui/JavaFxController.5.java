/*
 * Builds and drives the live roasting view of a JavaFX controller that listens to measurement,
 * roasting, analyzer and settings events. switchToProgressPanel does most of the work on the FX
 * thread. It turns each visible chart channel's curve model into chart curves, hangs optional
 * prediction listeners on the bean temperature curve, and reassigns the main panel's buttons,
 * labels and sidebars for a running roast. The volatile roastingModel, the predictionPanel toggles
 * and the phase held in state are shared by all these steps and by the comment and profile popups,
 * the profile switch and the status label refresh. The what's-new dialog is scheduled separately
 * and shows only while the app is still in setup.
 */
package com.pelviria.roastingintelligence.ui;

import com.pelviria.roastingintelligence.listener.CurvePredictionListener;
import com.pelviria.roastingintelligence.listener.FirstCrackPredictionListener;
import com.pelviria.roastingintelligence.listener.FlickPredictionListener;
import com.pelviria.roastingintelligence.ui.components.CommentPopupContent;
import com.pelviria.roastingintelligence.ui.components.CommentPopupHeader;
import com.pelviria.roastingintelligence.ui.components.FlickPredictionPanel;
import com.pelviria.roastingintelligence.ui.components.MouseCoordinatesPane;
import com.pelviria.roastingintelligence.ui.components.PredictionPanel;
import com.pelviria.roastingintelligence.ui.components.ToastNotification;
import com.pelviria.roastingintelligence.ui.components.Tooltip;
import com.pelviria.roastingintelligence.ui.components.skin.AccessibleListViewSkin;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;
import com.pelviria.roastingintelligence.ui.util.PlatfromScheduler;
import com.pelviria.roastingintelligence.ui.util.PopOverHandler;
import com.pelviria.roastingintelligence.ui.whatsnew.WhatsNewDialog;
import com.pelviria.roastingintelligence.util.DataUtil;
import com.pelviria.util.model.Unit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ListView;
import javafx.scene.control.Skin;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;
import javafx.stage.Popup;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.impl.CombinedCurveModel;
import org.pelviria.roastingintelligence.model.impl.LinearInterpolationCurveModel;
import org.pelviria.roastingintelligence.model.impl.MovingAverageCurveModel;
import org.pelviria.roastingintelligence.model.impl.RorCurveModel;
import org.pelviria.roastingintelligence.model.impl.ScalingCurveModel;
import org.pelviria.roastingintelligence.model.impl.SkipCurveModel;
import org.pelviria.roastingintelligence.model.impl.StandardCurveModel;
import org.pelviria.roastingintelligence.model.impl.TailCurveModel;
import org.pelviria.roastingintelligence.ui.chart.CurveChart;
import org.pelviria.roastingintelligence.util.Messages;

public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener, RoastingAnalyzerListener, SettingsListener {
   private final Log log = LogFactory.getLog(JavaFxController.class);
   private final RoastingIntelligenceApp application;
   /**
    * Holds the phase and the roast-in-progress flag that the delayed what's-new check, the
    * prediction disable bindings and updateStatus all read.
    */
   private final JavaFxApplicationState state = new JavaFxApplicationState();

   private final PreferencesStore preferences;
   private final AppModel appModel;

   private final RoastingManager roastingManager;

   /**
    * Volatile, so a reassignment made on one thread is visible to the others. Nearly every method
    * here dereferences it without a null check, so it must be set before they run.
    */
   private volatile RoastingModel roastingModel;

   // UI
   private MainPanelController mainPanelController;
   private Node chartPanel;
   private CurveChart roastingChart;
   private MouseCoordinatesPane mouseCoordinates;
   /**
    * Created in switchToProgressPanel and registered for both mouse press and release on the chart
    * panel. It calls showCommentPopup when the popup should open.
    */
   private PopOverHandler<CommentPopupContent> commentPopOver;
   /**
    * Reused across calls to showProfilePopup, which toggles it and dereferences it without a null
    * check. It must therefore exist before that method is called.
    */
   private Popup profilePopup;

   private FlickPredictionPanel flickPredictionPanel;

   // Prediction stuff
   private BooleanProperty curvePredictionEnabledProperty;
   private BooleanProperty firstCrackPredictionEnabledProperty;
   private BooleanProperty flickPredictionEnabledProperty;
   /**
    * Must be non-null before switchToProgressPanel, which sets its toggle values first so the
    * listeners bound to them start in the preferred state.
    */
   private PredictionPanel predictionPanel;

   private void installWhatsNewHandler() {
      // first, read the last seen page identifier to determine if
      // the whats new panel should be shown
      final int lastSeenPageIdentifier = preferences.getPreferences().getInt("whatsNewIdentifier", -1);

      // The dialog gets a reader and a writer for the same preference key, so it can check and
      // store the last seen page itself once the user has viewed it.
      WhatsNewDialog whatsNewDialog = WhatsNewDialog.builder(
            () -> preferences.getPreferences().getInt("whatsNewIdentifier", -1),
            i -> preferences.getPreferences().putInt("whatsNewIdentifier", i))
            .withTitle("Roasting Intelligence 5.0: What’s new?")
            .centered(true)
            .build()
            .lookupPages("com.pelviria.roastingintelligence.ui.whatsnew.pages");

      // The dialog is scheduled only when nothing is stored or the stored page is older than the
      // newest page. For example, stored 3 with a last page of 5 schedules it, while stored 5 does
      // not.
      if (lastSeenPageIdentifier == -1 || lastSeenPageIdentifier < whatsNewDialog.lastPageIdentifier()) {
         // The scene is taken now, so the delayed task shows the dialog on the stage's current
         // scene.
         Scene scene = application.getStage().getScene();
         PlatfromScheduler.schedule(() -> {
            WindowManager wm = WindowManager.get();
            // The conditions are checked again after the 777 ms delay because the state may have
            // changed. The dialog opens only if no other window is showing and the phase is still
            // SETUP. Because of short-circuit evaluation, registration with the window manager is
            // only attempted when both hold, and a failed registration suppresses the dialog.
            if (wm.showingWindows().isEmpty() && state.getPhase() == JavaFxApplicationState.Phase.SETUP &&
                  wm.register(whatsNewDialog, "WHATS_NEW_WINDOW_ID")) {
               whatsNewDialog.showAt(scene);
            }
         }, 777, TimeUnit.MILLISECONDS);
      }
   }


   /**
    * True only when first crack and flick prediction are both enabled in the preferences and the
    * current roasting model has both a beanTemperature and a gas curve. The flick listener is only
    * built when this holds.
    */
   private boolean isFlickPredictionPossible() {
      return appModel.getPreferences().isFirstCrackPredictionEnabled() &&
            appModel.getPreferences().isFlickPredictionEnabled() &&
            roastingModel.getCurves().containsKey("beanTemperature") &&
            roastingModel.getCurves().containsKey("gas");
   }


   /* modeswitching */
   private void switchToProgressPanel() {
      // This check only runs when assertions are enabled. All of the scene graph changes below
      // must happen on the FX thread.
      assert Platform.isFxApplicationThread();

      /* init chart stuff */
      chartPanel = createChartPanel(); // chartPanel must be active here because we attach the
                                       // events for the comment popup directly here

      CommentPopupHeader header = new CommentPopupHeader();
      // The same header instance goes to both the content and the pop-over handler, so the two
      // share it.
      CommentPopupContent commentPopupContent = new CommentPopupContent(roastingModel.getPreferences(), roastingModel, header);
      if (roastingModel.getPreferences().isCommentingByTemp()) {
         commentPopupContent.initTempInput(roastingModel.getPreferences().getPreferredUnit(Unit.CELSIUS));
      }
      // The value provider reads from the current roasting model, so the popup reflects this
      // roast's data.
      commentPopupContent.setCommentValueProvider(new CommentPopupContent.RoastingModelValueProvider(roastingModel));

      // showCommentPopup is the callback the handler uses to fill in and position the popup.
      commentPopOver = new PopOverHandler<>(header, commentPopupContent, this::showCommentPopup);
      chartPanel.addEventHandler(MouseEvent.MOUSE_PRESSED, commentPopOver);
      chartPanel.addEventHandler(MouseEvent.MOUSE_RELEASED, commentPopOver);

      // The toggles are set before any listener binds to them, so each bound enabled property
      // starts from the preferences. Flick prediction starts on only when first crack prediction
      // is on as well.
      predictionPanel.beanPredictionOnProperty().set(appModel.getPreferences().isCurvePredictionEnabled());
      predictionPanel.firstCrackPredictionOnProperty().set(appModel.getPreferences().isFirstCrackPredictionEnabled());
      predictionPanel.flickPredictionOnProperty().set(appModel.getPreferences().isFirstCrackPredictionEnabled() &&
            appModel.getPreferences().isFlickPredictionEnabled());

      // Each channel visible on the chart adds its curve as a primary curve. Its rate-of-rise
      // curve is added as a secondary curve, in a brighter shade of the same colour, only if the
      // channel enables it.
      for (Channel channel : appModel.getVisibleChannels(Channel.Visibility.CHART)) {
         CurveModel curveModel = roastingModel.getCurveModel(channel);
         roastingChart.putPrimaryCurveModel(curveModel, channel.getColor());

         // only enable ror for those channels that are explicitly enabled for it
         CurveModel riseRateModel = null;
         if (channel.isRorEnabled()) {
            riseRateModel = roastingModel.getRorModel(channel);
            roastingChart.putSecondaryCurveModel(riseRateModel, channel.getColor().brighter());
         }

         // Bean Temperatur Prediction:
         if (appModel.getPreferences().isCurvePredictionEnabled() &&
               appModel.getPreferences().getCurvePredictionRequestInterval() > 0 &&
               curveModel.getName().equals("beanTemperature")) {

            // currently support prediction only for bean temperature
            roastingChart.setPredictionColor(channel.getColor());
            // This model is empty at first and is filled by the prediction listener. It keeps the
            // measured curve's unit.
            StandardCurveModel predictionModel = new StandardCurveModel("beanTemperaturePrediction", curveModel.getUnit());

            // prediction model listener
            CurvePredictionListener predictionListener = new CurvePredictionListener(roastingManager, roastingModel, predictionModel);
            // The preference value is in seconds and is converted to milliseconds, so 5 becomes
            // 5000. The long literal keeps the multiplication from overflowing an int.
            predictionListener.setRequestInterval(appModel.getPreferences().getCurvePredictionRequestInterval() * 1000L);
            // Binding makes the listener's enabled state follow the panel toggle.
            predictionListener.getEnabledProperty().bind(predictionPanel.beanPredictionOnProperty());

            // add prediction listener to curve model
            curveModel.addListener(predictionListener);

            // show the prediction curve in the chart
            roastingChart.putPrimaryCurveModel(new SkipCurveModel(predictionModel), channel.getColor());

            // Each toggle of the bound enabled state is forwarded to onPredictionToggled together
            // with the curve and listener it belongs to.
            predictionListener.getEnabledProperty().addListener((observable, oldValue, newValue) ->
                  onPredictionToggled(curveModel, predictionListener, observable, oldValue, newValue));
            // If several channels were named beanTemperature, only the last one's property would
            // remain stored here.
            curvePredictionEnabledProperty = predictionListener.getEnabledProperty();

            if (channel.isRorEnabled()) {
               // Joins the measured and predicted curves. It is registered on the prediction model
               // so that it refreshes when new predictions arrive.
               CombinedCurveModel combinedModel = new CombinedCurveModel(curveModel, predictionModel);
               predictionModel.addListener(combinedModel);

               // show ror for prediction chart
               CurveModel riseRatePredictionModel = new RorCurveModel(combinedModel, appModel.getPreferences().getRorSmoothing());
               riseRatePredictionModel = new ScalingCurveModel(riseRatePredictionModel, appModel.getPreferences().getRor());
               riseRatePredictionModel = new MovingAverageCurveModel(riseRatePredictionModel, 4);
               // The tail starts at the first predicted key. While the prediction is empty the
               // supplier returns null.
               TailCurveModel tailCurveModel = new TailCurveModel(riseRatePredictionModel, () ->
                     predictionModel.getValues().isEmpty() ? null : predictionModel.getValues().firstKey());

               roastingChart.putSecondaryCurveModel(new SkipCurveModel(tailCurveModel), channel.getColor().brighter());
            }
         }

         // Dev.Time Ratio / First Crack Prediction and Flick Prediction
         if (appModel.getPreferences().isFirstCrackPredictionEnabled() &&
               curveModel.getName().equals("beanTemperature")) {

            // Both the first crack listener and the flick listener observe this interpolated view
            // of the measured curve, not the raw curve.
            LinearInterpolationCurveModel filledCurve = new LinearInterpolationCurveModel(curveModel);
            FirstCrackPredictionListener firstCrackPredictionListener = new FirstCrackPredictionListener(roastingManager, roastingModel,
                  roastingChart, filledCurve);
            filledCurve.addListener(firstCrackPredictionListener);
            // Binding makes the listener follow the panel's first crack toggle.
            firstCrackPredictionListener.getSmartPredictionsEnabledProperty().bind(predictionPanel.firstCrackPredictionOnProperty());
            firstCrackPredictionEnabledProperty = firstCrackPredictionListener.getSmartPredictionsEnabledProperty();

            // Flick Prediction:
            if (isFlickPredictionPossible()) {
               // If the flick listener throws IllegalArgumentException, the error is only logged.
               // First crack prediction stays wired and the flick property keeps its earlier
               // value.
               try {
                  FlickPredictionListener flickPredictionListener = new FlickPredictionListener(roastingManager, roastingModel, firstCrackPredictionListener, flickPredictionPanel);
                  filledCurve.addListener(flickPredictionListener);
                  flickPredictionListener.getSmartPredictionsEnabledProperty().bind(predictionPanel.flickPredictionOnProperty());
                  flickPredictionEnabledProperty = flickPredictionListener.getSmartPredictionsEnabledProperty();
               } catch (IllegalArgumentException e) {
                  log.error("Error enabling flick prediction", e);
               }
            }
         }
      }

      // Runs only after every curve model has been added, so the chart is updated with the full
      // set.
      updateChart();
      mouseCoordinates.updateCrosshairs();

      if (roastingModel.getPreferences().isAutoDetectionEnabled()) {
         // With auto detection, the time axis starts 60 before zero so data from before the
         // detected start is still shown. The range ends at the preferred roast time.
         roastingChart.setTimeRange(-60L, appModel.getPreferences().getTime());

         // mark that the roast start is still being detected
         roastingChart.setDetectingMarker();
      }

      // reference model
      if (roastingModel.getCurrentReference() != null) {
         // The reference is applied after the chart curves exist, so it is drawn alongside them.
         setRoastingReference(roastingModel, roastingModel.getCurrentReference());
      }

      mainPanelController.getCenterPanel().setCenter(chartPanel);
      mainPanelController.getMessagePanel().setVisible(false);
      mainPanelController.getCommentsPanel().setVisible(true);
      predictionPanel.beanPredictionVisibleProperty().set(appModel.getPreferences().isCurvePredictionEnabled());
      predictionPanel.firstCrackPredictionVisibleProperty().set(appModel.getPreferences().isFirstCrackPredictionEnabled());
      predictionPanel.flickPredictionVisibleProperty().set(appModel.getPreferences().isFirstCrackPredictionEnabled() &&
            appModel.getPreferences().isFlickPredictionEnabled());

      // Each prediction toggle becomes disabled automatically once the phase becomes STOPPED, and
      // enabled again if the phase leaves STOPPED.
      predictionPanel.beanPredictionDisableProperty().bind(state.phaseProperty().isEqualTo(JavaFxApplicationState.Phase.STOPPED));
      predictionPanel.firstCrackPredictionDisableProperty().bind(state.phaseProperty().isEqualTo(JavaFxApplicationState.Phase.STOPPED));
      predictionPanel.flickPredictionDisableProperty().bind(state.phaseProperty().isEqualTo(JavaFxApplicationState.Phase.STOPPED));

      // A bound JavaFX property cannot be set directly, so any bindings left by the previous mode
      // must be removed before the setters below run.
      mainPanelController.getPrimaryButton().disableProperty().unbind();
      mainPanelController.getPrimaryButton().graphicProperty().unbind();
      mainPanelController.getPrimaryButton().textProperty().unbind();
      mainPanelController.getPrimaryButton().tooltipProperty().unbind();
      mainPanelController.getPrimaryButton().onActionProperty().unbind();

      mainPanelController.getPrimaryButton().setDisable(false);
      // With auto detection, the primary button forces the start, and its tooltip shows
      // Ctrl+Enter. Otherwise it stops the roast immediately, and its tooltip shows Shift+Enter.
      if (appModel.getPreferences().isAutoDetectionEnabled()) {
         mainPanelController.getPrimaryButton().setGraphic(Icon.FORCE_START.load());
         mainPanelController.getPrimaryButton().setText(Messages.m_("Force start"));
         mainPanelController.getPrimaryButton().setOnAction(event -> onForceStartRequested(event));
         mainPanelController.getPrimaryButton().setTooltip(new Tooltip(
               Messages.m_("Force start"), KeyboardShortcut.CTRL_ENTER));
      } else {
         mainPanelController.getPrimaryButton().setGraphic(Icon.STOP.load());
         mainPanelController.getPrimaryButton().setText(Messages.m_("Stop"));
         mainPanelController.getPrimaryButton().setOnAction(createStopHandler());
         mainPanelController.getPrimaryButton().setTooltip(new Tooltip(
               Messages.m_("Stop"),
               KeyboardShortcut.SHIFT_ENTER));
      }
      // Clears any click handler left from the previous mode, so only the action handler fires.
      mainPanelController.getPrimaryButton().setOnMouseClicked(null);

      // The same rule applies to the secondary button: its bindings are removed before it is
      // turned into a visible, enabled Abort button.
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
      mainPanelController.getSecondaryButton().setOnAction(event -> onAbortRequested(event));

      mainPanelController.getSecondaryButton().setDisable(false);
      mainPanelController.getSecondaryButton().setVisible(true);

      mainPanelController.getSourceStatusPanel().setVisible(false);
      mainPanelController.getSourceStatusPanel().setManaged(false);
      mainPanelController.getTimerPanel().setVisible(true);
      mainPanelController.getTimerLabel().setVisible(true);
      // Shows n/a and clears the secondary time, and resets the development time ratio to 0 for
      // the new roast.
      mainPanelController.getSecondaryTimerLabel().setText(Messages.m_("n/a"));
      mainPanelController.getSecondaryTimerLabel().setTime(null);
      mainPanelController.getPercentageLabel().setText(Messages.m_("Dev. time ratio"));
      mainPanelController.getPercentageLabel().setPercentage(0.0);

      // comments panel
      mainPanelController.initCommentsPanel(appModel.getHints());

      // hide the between batch timer
      mainPanelController.hideBetweenBatchTimer();

      if (mainPanelController.getSlidingPanel().isVisible()) {
         // An open sliding panel is toggled closed using the production panel.
         mainPanelController.getSlidingPanel().toggleSlidingPanel(mainPanelController.getProductionPanel());
      }

      // Before the comments panel is re-initialised with the roasting model, it is detached from
      // the between-batch model and the between-batch toast is hidden, so the two models do not
      // both feed it.
      if (appModel.getBetweenBatchModel() != null) {
         ToastNotification.hide("BETWEEN_BATCH_TOAST_TAG");
         appModel.getBetweenBatchModel().removeCommentListener(mainPanelController.getCommentsSlidingPanel());
      }
      mainPanelController.getCommentsSidebarButton().setVisible(true);
      mainPanelController.getCommentsSidebarButton().setDisable(false);
      mainPanelController.getCommentsSlidingPanel().init(roastingModel);
   }

   /**
    * Fills the popup with the current roast duration, shown as 0 when it is not positive, and the
    * temperature at that time. The temperature input stays hidden when commenting by temperature
    * is off or no temperature exists at that time.
    */
   private void showCommentPopup(PopOverHandler<CommentPopupContent> popup, Point2D location) {
      long time = roastingModel.getDuration();
      Measure temp = roastingModel.getTempAtTime(time);
      CommentPopupContent commentPopupContent = popup.getContentNode();
      commentPopupContent.getTimeInput().setValue(time > 0 ? time : 0);
      commentPopupContent.getTempInput().setValue(temp != null ? Double.valueOf(temp.getAmount()) : null);
      commentPopupContent.getTempInput().setVisible(appModel.getPreferences().isCommentingByTemp() && temp != null);
      commentPopupContent.updateEventButtons(appModel.getPreferences().getEnabledEventsPopup());
      commentPopupContent.toFront();
      popup.show(chartPanel, location);
   }

   /**
    * Prepares the same kind of popup for the gap between batches and anchors it to the
    * between-batch panel instead of the chart.
    */
   private void showBetweenBatchCommentPopup(PopOverHandler<CommentPopupContent> popup, Point2D position) {
      // get time
      long time = appModel.getBetweenBatchModel().getDuration();

      // filter for event buttons:
      List<String> events = new ArrayList<>(Arrays.asList("gas", "airflow"));
      // Keeps only gas and airflow, in that order, and only if they are enabled for the popup. For
      // example, if only airflow and another event are enabled, the result is just airflow.
      events.retainAll(Arrays.asList(appModel.getPreferences().getEnabledEventsPopup()));

      // get and manipulate comment popup content
      CommentPopupContent commentPopupContent = popup.getContentNode();
      commentPopupContent.getTimeInput().setValue(time > 0 ? time : 0);
      commentPopupContent.updateEventButtons(events.toArray(new String[events.size()]));
      commentPopupContent.toFront();

      // set desired position and show popup
      popup.show(mainPanelController.getBetweenBatchPanel(), position);
   }

   /**
    * Calling this while the popup is showing hides it, so the same control both opens and closes
    * it.
    */
   private void showProfilePopup(Node node) {
      if (profilePopup.isShowing()) {
         profilePopup.hide();
         return;
      }

      // The anonymous subclass installs AccessibleListViewSkin so that the vertical scroll bar can
      // be checked further down.
      ListView<Profile> profileView = new ListView<Profile>() {
         @Override
         protected Skin<?> createDefaultSkin() {
            return new AccessibleListViewSkin<>(this);
         }
      };
      profileView.setFixedCellSize(24.0);
      profileView.setPrefWidth(300.0);
      // Each row is 24 px plus 2 px in total, capped at 362. Five profiles give 122 px, while
      // twenty would give 482 and are capped at 362.
      profileView.setPrefHeight(Math.min(362.0, 24.0 * roastingModel.getData().getProfiles().size() + 2.0));
      for (Profile profile : roastingModel.getData().getProfiles().values()) {
         profileView.getItems().add(profile);
         if (profile.getId().equals(roastingModel.getRoast().getProfile())) {
            // The roast's current profile is pre-selected before the selection listener is added,
            // so this initial selection does not trigger a profile switch.
            profileView.getSelectionModel().select(profile);
         }
      }

      profileView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) ->
            onProfileSelected(observable, oldValue, newValue));

      profilePopup.getContent().add(profileView);
      profilePopup.sizeToScene();
      // Places the popup 2 px above the top-left corner of the node, in screen coordinates.
      Point2D offset = node.localToScreen(0.0, -2.0);
      profilePopup.show(node, offset.getX(), offset.getY());

      // focus
      profileView.requestFocus();
      // The skin exists once the list is shown, so the cast below can inspect its scroll bar. The
      // list scrolls only when there is a selection and the vertical bar is visible, which means
      // the list is taller than the popup.
      int selectedIndex = profileView.getSelectionModel().getSelectedIndex();

      // scroll to the selected item
      if (selectedIndex >= 0 && ((AccessibleListViewSkin<?>) profileView.getSkin()).accessVbar().isVisible()) {
         profileView.scrollTo(selectedIndex);
      }
   }

   /**
    * Synchronized on the controller. The old reference is removed before the roast's profile id
    * changes, and the reference stored under the new id is applied if one exists. The profile must
    * be non-null because its id is read.
    */
   private synchronized void switchProfile(Profile profile) {
      log.info("Switching profile to " + profile);
      Roast currentReference = roastingModel.getCurrentReference();
      if (currentReference != null) {
         removeReference(currentReference);
      }
      // switch the profile on the roast
      roastingModel.getRoast().setProfile(profile.getId());

      // check if a reference is defined
      Roast newReference = roastingModel.getData().getReferences().get(profile.getId());
      if (newReference != null) {
         setRoastingReference(roastingModel, newReference);
      }

      updateStatus(profile);
   }

   /**
    * Clears the status label before rebuilding it, so repeated calls do not stack text. While no
    * roast is in progress, the label stays empty and the profile switch panel is hidden. A null
    * profile is shown as No profile.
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
