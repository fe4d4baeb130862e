package com.pelviria.roastingintelligence.ui;
import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.ui.chart.RoastChartWrapper;
import com.pelviria.roastingintelligence.ui.components.CommentPopupContent;
import com.pelviria.roastingintelligence.ui.components.CommentPopupHeader;
import com.pelviria.roastingintelligence.ui.components.PredictionPanel;
import com.pelviria.roastingintelligence.ui.components.Tooltip;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.list.skin.AccessibleListViewSkin;
import com.pelviria.roastingintelligence.ui.listener.CurvePredictionListener;
import com.pelviria.roastingintelligence.ui.listener.FirstCrackPredictionListener;
import com.pelviria.roastingintelligence.ui.listener.FlickPredictionListener;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;
import com.pelviria.roastingintelligence.ui.util.PlatformScheduler;
import com.pelviria.roastingintelligence.ui.util.PopOverHandler;
import com.pelviria.roastingintelligence.ui.whatsnew.WhatsNewDialog;
import com.pelviria.roastingintelligence.util.DataUtil;
import com.pelviria.util.model.Unit;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.event.WeakEventHandler;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ListView;
import javafx.scene.control.Skin;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;
import javafx.stage.Popup;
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
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.impl.CombinedCurveModel;
import org.pelviria.roastingintelligence.model.impl.LinearInterpolationCurveModel;
import org.pelviria.roastingintelligence.model.impl.MovingAverageCurveModel;
import org.pelviria.roastingintelligence.model.impl.OverwriteCurveModel;
import org.pelviria.roastingintelligence.model.impl.RemoveDuplicatesCurveModel;
import org.pelviria.roastingintelligence.model.impl.RorCurveModel;
import org.pelviria.roastingintelligence.model.impl.ScalingCurveModel;
import org.pelviria.roastingintelligence.model.impl.SkipCurveModel;
import org.pelviria.roastingintelligence.model.impl.SnapshotCurveModel;
import org.pelviria.roastingintelligence.model.impl.StandardCurveModel;
import org.pelviria.roastingintelligence.model.impl.TailCurveModel;
import org.pelviria.roastingintelligence.util.Messages;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The controller of the JavaFX user interface.
 */
public class JavaFxController
        implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener,
        RoastingAnalyzerListener, SettingsListener, AutoStartListener {

    private final Logger logger = LoggerFactory.getLogger(JavaFxController.class);

    private final RoastingIntelligenceApp application;

    // application state
    private final JavaFxApplicationState state = new JavaFxApplicationState();

    private final PreferencesStore preferences;

    // application model
    private final AppModel appModel;
    private final RoastingManager roastingManager;
    private BetweenBatchManager betweenBatchManager;
    private final AlarmController alarmController = new AlarmController();
    private final LiveGoalController liveGoalController = new LiveGoalController();

    private volatile RoastingModel roastingModel;

    // JavaFX components
    private MainPanelController mainPanelController;
    private RoastChartWrapper roastChartWrapper;
    private PopOverHandler<CommentPopupContent> commentPopOver;
    private Popup profilePopup;
    private BooleanProperty curvePredictionEnabledProperty;
    private BooleanProperty firstCrackPredictionEnabledProperty;
    private BooleanProperty flickPredictionEnabledProperty;

    // What's New

    private void installWhatsNewHandler() {
        // Read once here to decide whether to schedule at all; the dialog itself re-reads and
        // writes the same preference key through the two lambdas below.
        int lastSeenPageIdentifier = this.preferences.getPreferences().getInt("whatsNewIdentifier", -1);
        WhatsNewDialog whatsNewDialog =
                WhatsNewDialog.builder(() -> this.preferences.getPreferences().getInt("whatsNewIdentifier", -1),
                        i -> this.preferences.getPreferences().putInt("whatsNewIdentifier", i))
                        .withTitle("Roasting Intelligence 5.0: What’s new?")
                        .centered(true)
                        .build()
                        .lookupPages("com.pelviria.roastingintelligence.ui.whatsnew.pages");
        // The dialog appears only when the stored identifier is -1 (never seen) or older than the
        // newest page found; later runs skip it until a page with a higher identifier is added.
        if (lastSeenPageIdentifier == -1 || lastSeenPageIdentifier < whatsNewDialog.lastPageIdentifier()) {
            Scene scene = this.application.getStage().getScene();
            // The check runs again after the 777 ms delay because by then another window may be
            // open or the phase may have left SETUP; the dialog is shown only if neither happened.
            PlatformScheduler.schedule(() -> {
                WindowManager wm = WindowManager.get();
                if (wm.showingWindows().isEmpty() && this.state.getPhase() == JavaFxApplicationState.Phase.SETUP) {
                    // register returns false when the window id is already registered, so the
                    // dialog is never shown twice.
                    if (wm.register(whatsNewDialog, "WHATS_NEW_WINDOW_ID")) {
                        whatsNewDialog.showAt(scene);
                    }
                }
            }, 777, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Flick prediction builds on first crack prediction, so both preferences must be on, and it
     * needs both the bean temperature and gas curves to be present in the roasting model.
     */
    private boolean isFlickPredictionPossible() {
        return this.appModel.getPreferences().isFirstCrackPredictionEnabled()
                && this.appModel.getPreferences().isFlickPredictionEnabled()
                && this.roastingModel.getCurves().containsKey("beanTemperature")
                && this.roastingModel.getCurves().containsKey("gas");
    }

    // Change main panel to progress charts

    private void switchToProgressPanel() {
        // Builds and binds JavaFX nodes, so it must run on the FX application thread.
        assert Platform.isFxApplicationThread();

        // The between-batch chart is released before the progress chart replaces it in the center
        // panel further down.
        this.mainPanelController.disposeBetweenBatchChart();

        this.roastChartWrapper = createChartWrapper();

        CommentPopupHeader header = new CommentPopupHeader();
        CommentPopupContent commentPopupContent = new CommentPopupContent(this.roastingModel.getPreferences(), this.roastingModel, header);
        if (this.roastingModel.getPreferences().isCommentingByTemp()) {
            commentPopupContent.initTempInput(this.roastingModel.getPreferences().getPreferredUnit(Unit.CELSIUS));
        }
        commentPopupContent.setCommentValueProvider(new CommentPopupContent.RoastingModelValueProvider(this.roastingModel));

        this.commentPopOver = new PopOverHandler<>(header, commentPopupContent, this::showCommentPopup);
        // Both press and release go to the same handler. The weak wrapper keeps the chart viewer
        // from holding the handler alive; the strong reference lives in the commentPopOver field.
        this.roastChartWrapper.getChartViewer()
                .addEventHandler(MouseEvent.MOUSE_PRESSED, new WeakEventHandler<>(this.commentPopOver));
        this.roastChartWrapper.getChartViewer()
                .addEventHandler(MouseEvent.MOUSE_RELEASED, new WeakEventHandler<>(this.commentPopOver));

        Preferences prefs = this.appModel.getPreferences();
        PredictionPanel predictionPanel = this.roastChartWrapper.getPredictionPanel();
        predictionPanel.beanPredictionOnProperty().set(prefs.isCurvePredictionEnabled());
        predictionPanel.firstCrackPredictionOnProperty().set(prefs.isFirstCrackPredictionEnabled());
        // Flick is shown as on only when first crack prediction is also on, the same rule as
        // isFlickPredictionPossible.
        predictionPanel.flickPredictionOnProperty().set(prefs.isFirstCrackPredictionEnabled() && prefs.isFlickPredictionEnabled());

        for (Channel channel : this.appModel.getVisibleChannels(Channel.Visibility.CHART)) {
            CurveModel curveModel = this.roastingModel.getCurveModel(channel);
            this.roastChartWrapper.getChart().putPrimaryCurveModel(curveModel, channel.getColor());
            CurveModel riseRateModel = null;
            if (channel.isRorEnabled() && channel.isRorSupported()) {
                riseRateModel = this.roastingModel.getRorModel(channel);
                this.roastChartWrapper.getChart().putSecondaryCurveModel(riseRateModel, channel.getColor()
                        .brighter());
            }

            // Curve prediction is wired only for the bean temperature channel and only with a
            // positive request interval; an interval of 0 turns it off even if it is enabled.
            if (prefs.isCurvePredictionEnabled() && prefs.getCurvePredictionRequestInterval() > 0
                    && curveModel.getName()
                            .equals("beanTemperature")) {
                this.roastChartWrapper.getChart()
                        .setPredictionColor(channel.getColor());

                StandardCurveModel predictionModel = new StandardCurveModel("beanTemperaturePrediction", curveModel.getUnit());
                CurveModel filterModel = this.roastingModel.getFilteredModels()
                        .get("beanTemperature");

                // If the filtered bean temperature model contains a duplicate-removal stage,
                // predictions are fed from an overwrite model that merges the filtered curve with
                // cached prediction values. Otherwise the raw curve model is used directly.
                CurveModel sourceModel = Optional.ofNullable(filterModel)
                        .map(model -> (RemoveDuplicatesCurveModel) model.getModel(RemoveDuplicatesCurveModel.class))
                        .<CurveModel>map(duplicateModel -> {
                            SnapshotCurveModel predictionCacheModel = new SnapshotCurveModel(predictionModel);
                            // The two suppliers give the overwrite window: it starts one time unit
                            // after the last deduplicated step and ends at the last raw source
                            // key. Either bound is null while its curve is still empty.
                            OverwriteCurveModel overwriteCurveModel = new OverwriteCurveModel(filterModel,
                                    predictionCacheModel,
                                    () -> duplicateModel.getValues()
                                            .isEmpty() ? null : duplicateModel.getLastStepTime() + 1,
                                    () -> duplicateModel.getSource()
                                            .getValues()
                                            .isEmpty() ? null : duplicateModel.getSource()
                                                    .getValues()
                                                    .lastKey());
                            // Each new deduplicated step makes the cached predictions stale, so
                            // the cache is cleared whenever the last step time changes.
                            duplicateModel.setLastStepTimeListener((lastStepTime) -> predictionCacheModel.clear());

                            return overwriteCurveModel;
                        })
                        .orElse(curveModel);

                CurvePredictionListener predictionListener = new CurvePredictionListener(this.roastingManager,
                        this.roastingModel,
                        predictionModel,
                        sourceModel);
                // The preference is in seconds and the listener takes milliseconds; for example 5
                // becomes 5000.
                predictionListener.setRequestInterval(prefs.getCurvePredictionRequestInterval() * 1000L);
                // The listener's enabled state follows the panel toggle, so switching the toggle
                // off pauses requests without removing the listener.
                predictionListener.getEnabledProperty()
                        .bind(predictionPanel.beanPredictionOnProperty());
                sourceModel.addListener(predictionListener);

                // The prediction curve is drawn in the channel color but wrapped in a
                // SkipCurveModel, so the chart does not show it directly.
                this.roastChartWrapper.getChart()
                        .putPrimaryCurveModel(new SkipCurveModel(predictionModel), channel.getColor());
                predictionListener.getEnabledProperty()
                        .addListener((observable, oldValue,
                                newValue) -> _lambda$switchToProgressPanel$113(curveModel, predictionListener, observable, oldValue, newValue));
                // Kept so code outside this method can read or observe the current curve
                // prediction state.
                this.curvePredictionEnabledProperty = predictionListener.getEnabledProperty();

                if (channel.isRorEnabled() && channel.isRorSupported()) {
                    // The rate-of-rise prediction is computed over the measured curve joined with
                    // the predicted one, so the slope stays continuous where measurement ends and
                    // prediction starts. The listener keeps the combined model updated as
                    // predictions arrive.
                    CombinedCurveModel combinedModel = new CombinedCurveModel(curveModel, predictionModel);
                    predictionModel.addListener(combinedModel);

                    // This uses the same smoothing and scaling preferences as the channel's own
                    // rate-of-rise curve, plus a 4-point moving average.
                    CurveModel riseRatePredictionModel = new RorCurveModel(combinedModel, prefs.getRorSmoothing());
                    riseRatePredictionModel = new ScalingCurveModel(riseRatePredictionModel, prefs.getRor());
                    riseRatePredictionModel = new MovingAverageCurveModel(riseRatePredictionModel, 4);
                    // Only the part from the first predicted time onward is drawn. The tail start
                    // is null while no prediction exists.
                    TailCurveModel tailCurveModel = new TailCurveModel(riseRatePredictionModel,
                            () -> predictionModel.getValues()
                                    .isEmpty() ? null : predictionModel.getValues()
                                            .firstKey());

                    this.roastChartWrapper.getChart()
                            .putSecondaryCurveModel(new SkipCurveModel(tailCurveModel), channel.getColor()
                                    .brighter());
                }
            }

            if (prefs.isFirstCrackPredictionEnabled() && curveModel.getName()
                    .equals("beanTemperature")) {
                // First crack prediction needs a gap-free curve, so linear interpolation is added
                // unless the model already contains it, which avoids interpolating twice.
                CurveModel filledCurve = curveModel.getModel(LinearInterpolationCurveModel.class) == null
                        ? new LinearInterpolationCurveModel(curveModel)
                        : curveModel;
                FirstCrackPredictionListener firstCrackPredictionListener = new FirstCrackPredictionListener(this.roastingManager,
                        this.roastingModel,
                        this.roastChartWrapper.getChart(),
                        filledCurve);
                filledCurve.addListener(firstCrackPredictionListener);
                firstCrackPredictionListener.getSmartPredictionsEnabledProperty()
                        .bind(predictionPanel.firstCrackPredictionOnProperty());
                this.firstCrackPredictionEnabledProperty = firstCrackPredictionListener.getSmartPredictionsEnabledProperty();

                // Flick prediction reuses the first crack listener, so it can only be created
                // inside this branch.
                if (isFlickPredictionPossible()) {
                    try {
                        FlickPredictionListener flickPredictionListener = new FlickPredictionListener(this.roastingManager,
                                this.roastingModel,
                                firstCrackPredictionListener,
                                this.roastChartWrapper.getFlickPredictionPanel());
                        filledCurve.addListener(flickPredictionListener);
                        flickPredictionListener.getSmartPredictionsEnabledProperty()
                                .bind(predictionPanel.flickPredictionOnProperty());
                        this.flickPredictionEnabledProperty = flickPredictionListener.getSmartPredictionsEnabledProperty();
                    }
                    catch (IllegalArgumentException e) {
                        logger.error("Error enabling flick prediction", e);
                    }
                }
            }
        }

        updateRoastChart();
        this.roastChartWrapper.updateCrosshairs();

        // In auto-detection mode the time axis starts at -60 so the data before the detected start
        // stays visible.
        if (AppModel.AutoStartMode.AUTO_DETECTION.equals(this.appModel.getAutoStartMode())) {
            this.roastChartWrapper.getChart()
                    .setTimeRange(-60L, prefs.getTime());
            this.roastChartWrapper.getChart()
                    .setDetectingMarker();
        }

        // A reference chosen before this panel existed is applied now that the chart is in place.
        if (this.roastingModel.getCurrentReference() != null) {
            setRoastingReference(this.roastingModel, this.roastingModel.getCurrentReference());
        }

        this.mainPanelController.getCenterPanel()
                .setCenter(this.roastChartWrapper);

        this.mainPanelController.getMessagePanel()
                .setVisible(false);

        this.mainPanelController.getCommentsPanel()
                .setVisible(true);
        predictionPanel.beanPredictionVisibleProperty().set(prefs.isCurvePredictionEnabled());
        predictionPanel.firstCrackPredictionVisibleProperty().set(prefs.isFirstCrackPredictionEnabled());
        predictionPanel.flickPredictionVisibleProperty().set(prefs.isFirstCrackPredictionEnabled() && prefs.isFlickPredictionEnabled());
        // The prediction toggles are greyed out, not hidden, once the roast has stopped.
        predictionPanel.beanPredictionDisableProperty().bind(this.state.phaseProperty().isEqualTo(JavaFxApplicationState.Phase.STOPPED));
        predictionPanel.firstCrackPredictionDisableProperty().bind(this.state.phaseProperty().isEqualTo(JavaFxApplicationState.Phase.STOPPED));
        predictionPanel.flickPredictionDisableProperty().bind(this.state.phaseProperty().isEqualTo(JavaFxApplicationState.Phase.STOPPED));

        // Earlier panels may have bound these button properties. They are unbound first, because
        // calling set on a bound property throws.
        this.mainPanelController.getPrimaryButton()
                .disableProperty()
                .unbind();
        this.mainPanelController.getPrimaryButton()
                .graphicProperty()
                .unbind();
        this.mainPanelController.getPrimaryButton()
                .textProperty()
                .unbind();
        this.mainPanelController.getPrimaryButton()
                .tooltipProperty()
                .unbind();
        this.mainPanelController.getPrimaryButton()
                .onActionProperty()
                .unbind();
        this.mainPanelController.getPrimaryButton()
                .setDisable(false);
        // Until the start is detected, the primary button forces a start; after that it becomes
        // the Stop button.
        if (AppModel.AutoStartMode.AUTO_DETECTION.equals(this.appModel.getAutoStartMode())) {
            this.mainPanelController.getPrimaryButton()
                    .setGraphic(Icon.FORCE_START.load());
            this.mainPanelController.getPrimaryButton()
                    .setText(Messages.m_("Force start"));
            this.mainPanelController.getPrimaryButton()
                    .setOnAction(event -> _lambda$switchToProgressPanel$115(event));
            this.mainPanelController.getPrimaryButton()
                    .setTooltip(new Tooltip(Messages.m_("Force start"), KeyboardShortcut.CTRL_ENTER));
        }
        else {
            this.mainPanelController.getPrimaryButton()
                    .setGraphic(Icon.STOP.load());
            this.mainPanelController.getPrimaryButton()
                    .setText(Messages.m_("Stop"));
            this.mainPanelController.getPrimaryButton()
                    .setOnAction(createStopHandler());
            this.mainPanelController.getPrimaryButton()
                    .setTooltip(new Tooltip(Messages.m_("Stop"), KeyboardShortcut.SHIFT_ENTER));
        }
        this.mainPanelController.getPrimaryButton()
                .setOnMouseClicked(null);

        this.mainPanelController.getSecondaryButton()
                .disableProperty()
                .unbind();
        this.mainPanelController.getSecondaryButton()
                .visibleProperty()
                .unbind();
        this.mainPanelController.getSecondaryButton()
                .graphicProperty()
                .unbind();
        this.mainPanelController.getSecondaryButton()
                .textProperty()
                .unbind();
        this.mainPanelController.getSecondaryButton()
                .tooltipProperty()
                .unbind();
        this.mainPanelController.getSecondaryButton()
                .onActionProperty()
                .unbind();
        this.mainPanelController.getSecondaryButton()
                .setGraphic(Icon.CLOSE.load());
        this.mainPanelController.getSecondaryButton()
                .setText(Messages.m_("Abort"));
        this.mainPanelController.getSecondaryButton()
                .setTooltip(new Tooltip(Messages.m_("Abort"), KeyboardShortcut.CTRL_ESC));
        // The style class is added each time this method runs, so repeated calls can add duplicate
        // entries to the list.
        this.mainPanelController.getSecondaryButton()
                .getStyleClass()
                .add("button--plain");
        this.mainPanelController.getSecondaryButton()
                .setOnAction(event -> _lambda$switchToProgressPanel$116(event));
        this.mainPanelController.getSecondaryButton()
                .setDisable(false);
        this.mainPanelController.getSecondaryButton()
                .setVisible(true);

        this.mainPanelController.getTimerPanel()
                .setVisible(true);
        this.mainPanelController.getTimerLabel()
                .setVisible(true);
        this.mainPanelController.getSecondaryTimerLabel()
                .setText(Messages.m_("n/a"));
        this.mainPanelController.getSecondaryTimerLabel()
                .setTime(null);
        this.mainPanelController.getPercentageLabel()
                .setText(Messages.m_("Dev. time ratio"));
        this.mainPanelController.getPercentageLabel()
                .setPercentage(0D);

        this.mainPanelController.initCommentsPanel(this.appModel.getHints());
        this.mainPanelController.hideBetweenBatchTimer();
        if (this.mainPanelController.getSlidingPanel()
                .isVisible()) {
            this.mainPanelController.getSlidingPanel()
                    .toggleSlidingPanel(this.mainPanelController.getProductionPanel());
        }

        // The between-batch manager is notified only after the progress panel is fully built.
        this.betweenBatchManager.switchToProgressPanel();

        this.mainPanelController.getCommentsSidebarButton()
                .setVisible(true);
        this.mainPanelController.getCommentsSidebarButton()
                .setDisable(false);
        this.mainPanelController.getCommentsSlidingPanel()
                .init(this.roastingModel);

        this.mainPanelController.getReferencePanel()
                .setVisible(prefs.isSmartGoalsAndReferencesEnabled());
    }

    private void showCommentPopup(PopOverHandler<CommentPopupContent> popup, Point2D location) {
        // A negative duration, as before the roast has started, is clamped to 0 in the time input.
        // When no temperature is known at that time, the temperature input is emptied and hidden.
        long time = this.roastingModel.getDuration();
        Measure temp = this.roastingModel.getTempAtTime(time);
        CommentPopupContent commentPopupContent = popup.getContentNode();
        commentPopupContent.getTimeInput()
                .setValue(time > 0 ? time : 0L);
        commentPopupContent.getTempInput()
                .setValue(temp != null ? temp.getAmount() : null);
        commentPopupContent.getTempInput()
                .setVisible(this.appModel.getPreferences()
                        .isCommentingByTemp() && temp != null);
        commentPopupContent.updateEventButtons(this.appModel.getPreferences()
                .getEnabledEventsPopup());
        commentPopupContent.toFront();
        popup.show(this.roastChartWrapper.getChartViewer(), location);
    }

    private void showProfilePopup(Node node) {
        // A second click on the anchor closes an already open popup instead of opening another
        // one.
        if (this.profilePopup.isShowing()) {
            this.profilePopup.hide();
            return;
        }

        ListView<Profile> profileView = new ListView<>() {
            @Override
            protected Skin<?> createDefaultSkin() {
                return new AccessibleListViewSkin<>(this);
            }
        };
        profileView.getStyleClass()
                .add("selectable-list-view");
        profileView.setFixedCellSize(24);
        profileView.setPrefWidth(300);
        // Each row is 24 px, plus 2 px for the border. The height is capped at 362, about 15 rows;
        // for example 3 profiles give 74.
        profileView.setPrefHeight(Math.min(362, 24D * this.roastingModel.getData()
                .getProfiles()
                .size() + 2));

        for (Profile profile : this.roastingModel.getData()
                .getProfiles()
                .values()) {
            profileView.getItems()
                    .add(profile);
            // The profile of the current roast is preselected, which happens before the selection
            // listener is added so this does not count as a switch.
            if (profile.getId()
                    .equals(this.roastingModel.getRoast()
                            .getProfile())) {
                profileView.getSelectionModel()
                        .select(profile);
            }
        }
        profileView.getSelectionModel()
                .selectedItemProperty()
                .addListener((observable, oldValue, newValue) -> _lambda$showProfilePopup$117(observable, oldValue, newValue));

        this.profilePopup.getContent()
                .add(profileView);
        this.profilePopup.sizeToScene();
        Point2D offset = node.localToScreen(0, -2);
        this.profilePopup.show(node, offset.getX(), offset.getY());
        profileView.requestFocus();
        int selectedIndex = profileView.getSelectionModel()
                .getSelectedIndex();
        // The list scrolls only when its scrollbar is visible; the skin must be the accessible one
        // created above for this cast to work.
        if (selectedIndex >= 0 && ((AccessibleListViewSkin<?>) profileView.getSkin()).accessVbar()
                .isVisible()) {
            profileView.scrollTo(selectedIndex);
        }
    }

    /**
     * Order matters here. The old reference is removed before the roast's profile changes, then
     * the new profile's reference, if any, is applied. Alarms and live goals are refreshed last,
     * once the new profile and reference are in place.
     */
    private synchronized void switchProfile(Profile profile) {
        logger.info("Switching profile to {}", profile);
        Roast currentReference = this.roastingModel.getCurrentReference();
        if (currentReference != null) {
            removeReference(currentReference);
        }
        this.roastingModel.getRoast()
                .setProfile(profile.getId());
        Roast newReference = this.roastingModel.getData()
                .getReferences()
                .get(profile.getId());
        if (newReference != null) {
            setRoastingReference(this.roastingModel, newReference);
        }
        updateStatus(profile);
        this.alarmController.getAlarmService()
                .refresh();
        this.liveGoalController.getLiveGoalService()
                .setCurrentProfile(profile, newReference, this.roastingModel.getData()
                        .getGoals());
    }

    /**
     * Profile and lot information is shown only while a roast is in progress. A null profile is
     * displayed as "No profile".
     */
    private synchronized void updateStatus(Profile profile) {
        assert Platform.isFxApplicationThread();

        this.mainPanelController.getStatusLabel()
                .getChildren()
                .clear();
        this.mainPanelController.getSwitchProfilePanel()
                .setVisible(this.state.getRoastInProgress());
        if (this.state.getRoastInProgress()) {
            this.mainPanelController.getProfileLabel()
                    .setText(profile != null ? profile.getName() : Messages.m_("No profile"));
            Text lotText = new Text(DataUtil.formatSourceLotsInfo(this.roastingModel.getData(), this.roastingModel.getRoast()));
            this.mainPanelController.getStatusLabel()
                    .getChildren()
                    .add(lotText);
        }
    }

}
