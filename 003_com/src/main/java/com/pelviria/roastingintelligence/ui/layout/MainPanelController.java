/*
 * Drives the main roasting window whose nodes the FXML loader injects into the annotated fields.
 * initialize wires the layout: it binds sizes, visibility and padding, sets up the sliding panels
 * and splitters, and creates the sync animation. Public populate and settingsChanged methods then
 * fill the start, status, production and tasks panels from an AppModel. A few observable
 * properties are shared between those steps: the connected flag, the connected override, the
 * auto-start source factory and auto-start readiness. They feed the status message, the disable
 * state of the player buttons and the warning style. The values-to-comments divider position is
 * persisted only through a ComponentManager. Its restore and its position listener take effect
 * only once setComponentManager has run, and updateReferencesContainer detaches and reattaches
 * that listener around each rebuild of the splitter.
 */
package com.pelviria.roastingintelligence.ui.layout;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.model.CombinedMeasure;
import com.pelviria.roastingintelligence.model.notification.Notification;
import com.pelviria.roastingintelligence.model.notification.NotificationType;
import com.pelviria.roastingintelligence.service.LiveGoalService;
import com.pelviria.roastingintelligence.service.NotificationBusService;
import com.pelviria.roastingintelligence.ui.ComponentManager;
import com.pelviria.roastingintelligence.ui.JavaFxApplicationState;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.PermissionNotificationController;
import com.pelviria.roastingintelligence.ui.ToastNotificationController;
import com.pelviria.roastingintelligence.ui.chart.BetweenBatchChartWrapper;
import com.pelviria.roastingintelligence.ui.components.ChannelStatusLabel;
import com.pelviria.roastingintelligence.ui.components.CommentPopupContent;
import com.pelviria.roastingintelligence.ui.components.ControlSlider;
import com.pelviria.roastingintelligence.ui.components.ControlSliderToggleBar;
import com.pelviria.roastingintelligence.ui.components.ControlStateBar;
import com.pelviria.roastingintelligence.ui.components.ControlToggleBar;
import com.pelviria.roastingintelligence.ui.components.HintsButton;
import com.pelviria.roastingintelligence.ui.components.MessageBox;
import com.pelviria.roastingintelligence.ui.components.PercentageLabel;
import com.pelviria.roastingintelligence.ui.components.PopOverBubble;
import com.pelviria.roastingintelligence.ui.components.RadioToggleButton;
import com.pelviria.roastingintelligence.ui.components.ReferenceInfoPanel;
import com.pelviria.roastingintelligence.ui.components.SidebarButton;
import com.pelviria.roastingintelligence.ui.components.StatusDot;
import com.pelviria.roastingintelligence.ui.components.TimerLabel;
import com.pelviria.roastingintelligence.ui.components.TitledPaneRight;
import com.pelviria.roastingintelligence.ui.components.ToggleSwitch;
import com.pelviria.roastingintelligence.ui.components.Tooltip;
import com.pelviria.roastingintelligence.ui.handler.measurement.HandlerChainManager;
import com.pelviria.roastingintelligence.ui.list.EmptyStateGrid;
import com.pelviria.roastingintelligence.ui.list.GridView;
import com.pelviria.roastingintelligence.ui.util.ActionBuilder;
import com.pelviria.roastingintelligence.ui.util.ChartUtils;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;
import com.pelviria.roastingintelligence.ui.util.PopOverHandler;
import com.pelviria.roastingintelligence.ui.util.SlidingAnimation;
import com.pelviria.roastingintelligence.ui.util.Styles;
import com.pelviria.util.model.Unit;

import java.net.URL;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.ParallelTransition;
import javafx.animation.RotateTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.event.WeakEventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MultipleSelectionModel;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TitledPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.util.Duration;

import org.controlsfx.control.PopOver;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.BetweenBatchModel;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Analysis;
import org.pelviria.roastingintelligence.model.BetweenBatchLog;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.ControlState;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Goal;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.MeasurementModel;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.model.impl.ConverterCurveModel;
import org.pelviria.roastingintelligence.model.impl.LinearInterpolationCurveModel;
import org.pelviria.roastingintelligence.model.impl.OffsetCurveModel;
import org.pelviria.roastingintelligence.model.impl.RemoveDuplicatesCurveModel;
import org.pelviria.roastingintelligence.model.impl.StandardCurveModel;
import org.pelviria.roastingintelligence.model.impl.TailCurveModel;
import org.pelviria.roastingintelligence.ui.chart.CurveChart;
import org.pelviria.roastingintelligence.util.CollectionUtil;
import org.pelviria.roastingintelligence.util.Measures;
import org.pelviria.roastingintelligence.util.NanoTime;

/**
 * Implements SettingsListener so that settingsChanged can rebuild the status panel, the start
 * panel, the live goals and the machine controls whenever the preferences change. Most other
 * callers reach the injected nodes through the getters below.
 */
public class MainPanelController implements Initializable, SettingsListener {

	public static final String ACTIVE_SLIDER_PROPERTY = "active-slider";
	/**
	 * Style class that updateAutoStartStyle adds to both the bottom panel and the control toggle
	 * bar while an auto-start source factory is set but auto-start is not yet ready.
	 */
	private static final String WARNING_PLAYER_BAR_STYLE = "player-bar--warning";
	/**
	 * Pixels subtracted from the available height both in the channel container's max-height
	 * binding and in handleChannelsStatusScaling, so the scaled status panel keeps this margin
	 * inside the container.
	 */
	private static final double BLUR_SHADOW_DIAMETER = 6;
	/**
	 * Key under which the component manager stores and restores the first divider position of
	 * valuesToCommentsSplitter; the default used on restore is 0.5.
	 */
	private static final String SPLITTER_VALUES_TO_COMMENTS_ID = "splitterValuesToComments";

	@FXML
	private AnchorPane mainContainer;
	@FXML
	private BorderPane contentPanel;
	@FXML
	private BorderPane playerbarContainer;
	@FXML
	private BorderPane centerPanel;
	@FXML
	private VBox messagePanel;

	@FXML
	private VBox statusPanel;
	@FXML
	private GridPane bottomPanel;

	// the left menubar
	@FXML
	private AnchorPane sidebarMenu;

	@FXML
	private Button systemSidebarButton;

	@FXML
	private Label systemNorificationTag;

	@FXML
	private Button commentsSidebarButton;

	@FXML
	private SidebarButton productionSidebarButton;

	@FXML
	private SidebarButton tasksSidebarButton;

	@FXML
	private Label tasksTodoTag;

	@FXML
	private Button alarmsSidebarButton;

	@FXML
	private Label unacknowledgedTriggeredAlarmsTag;

	// the left sliding panel
	@FXML
	private SlidingPanel slidingPanel;

	@FXML
	private SystemSidebar systemSidebar;

	@FXML
	private ProductionSidebar productionPanel;

	@FXML
	private CommentsSidebar commentsSlidingPanel;

	@FXML
	private SupportSidebar supportSlidingPanel;

	@FXML
	private ControlToggleBar controlToggleBar;

	// the cloud sync panel in the player bar
	@FXML
	private VBox syncPanel;

	@FXML
	private TasksSidebar tasksSlidingPanel;

	// the right sliding panel
	@FXML
	private PreparationPanel preparationPanel;

	@FXML
	private AlarmsSidebar alarmsSlidingPanel;

	@FXML
	private SlidingPanel rightSlidingPanel;

	@FXML
	private MachineControlSidebar machineControlSlidingPanel;

	@FXML
	private Tab chartTab;

	@FXML
	private TitledPaneRight commentsPanel;

	// the buttons in the playerbar
	@FXML
	private Button supportButton;
	@FXML
	private Button syncButton;
	@FXML
	private Button preferencesButton;

	@FXML
	private Button primaryButton;

	@FXML
	private ToggleSwitch replaySwitch;

	@FXML
	private StatusDot replayStatusDot;

	@FXML
	private Label replayStatusLabel;

	@FXML
	private HBox replayStatusContainer;

	@FXML
	private Button secondaryButton;

	@FXML
	private HBox switchProfilePanel;

	@FXML
	private Button switchProfileButton;

	@FXML
	private Label profileLabel;

	@FXML
	private TextFlow statusLabel;

	@FXML
	private HBox timerPanel;

	@FXML
	private TimerLabel betweenBatchTimerLabel;

	@FXML
	private TimerLabel timerLabel;

	@FXML
	private TimerLabel secondaryTimerLabel;

	@FXML
	private PercentageLabel percentageLabel;

	// the center panel
	@FXML
	private SplitPane startPanel;

	@FXML
	private BorderPane leftStartPanel;

	@FXML
	private BorderPane rightStartPanel;

	@FXML
	private ScrollPane profilePanel;

	@FXML
	private StatisticsPanel statisticsPanel;

	@FXML
	private QualityPanel qualityPanel;

	@FXML
	private CommentsGrid commentsPreviewPanel;

	@FXML
	private BetweenBatchPanel betweenBatchPanel;

	// the bottom panel

	@FXML
	private StackPane channelContainer;

	@FXML
	private SplitPane referencesToChannelsSplitter;

	@FXML
	private StackPane referencesContainer;

	@FXML
	private SplitPane valuesToCommentsSplitter;

	@FXML
	private BorderPane noMachineMessageContainer;

	@FXML
	private VBox channelGroupContainer;
	
	@FXML
	private Button selectMachineButton;

	@FXML
	private TitledPaneRight referencePanel;

	@FXML
	private EmptyStateGrid<LiveGoalService.ActiveGoal> activeGoalEmptyStateGrid;

	@FXML
	private HintsButton liveGoalHintsButton;

	@FXML
	private Button liveGoalLayoutButton;

	@FXML
	private Button liveGoalConfigurationButton;

	@FXML
	private VBox upcomingCommentsPanel;

	// the control panel

	@FXML
	private GridPane controlPanel;

	@FXML
	private ControlSliderToggleBar sliderContainer;

	@FXML
	private ControlStateBar controlStateContainer;

	@FXML
	private ControlSlider gasControl;

	@FXML
	private ControlSlider airflowControl;

	@FXML
	private ControlSlider speedControl;

	@FXML
	private ControlSlider setTemperatureControl;

	@FXML
	private Separator machineControlSeparator;

	@FXML
	private SplitPane centerToRightSplitter;

	@FXML
	private Group scalableContent;

	@FXML
	private Label autoStartReadyIcon;

	/**
	 * Stays null until setStartPanelReference builds a chart for an active between-batch model. It
	 * is disposed and replaced on each rebuild and set back to null by disposeBetweenBatchChart,
	 * and getBetweenBatchChart returns null while it is null.
	 */
	private BetweenBatchChartWrapper betweenBatchChartWrapper = null;

	/**
	 * Must be set before setStartPanelReference builds the chart, because the handler is attached
	 * (wrapped weakly) to mouse pressed and released events only at build time.
	 */
	private PopOverHandler<CommentPopupContent> betweenBatchChartHandler = null;

	/**
	 * Created in initialize; it rotates the sync button's graphic without end and is handed out by
	 * getSyncAnimation for other code to play or stop.
	 */
	private RotateTransition syncAnimation;

	private MessageListener messageListener;

	/**
	 * Set to true by setConnected and to false by setDisconnected. Together with the override it
	 * decides the status message, the disable state of the primary and secondary buttons, and the
	 * auto-start readiness binding.
	 */
	private final BooleanProperty connectedProperty = new SimpleBooleanProperty();
	/**
	 * When true it counts as connected in every binding that checks connectedProperty, so the
	 * buttons can be enabled without a live connection.
	 */
	private final BooleanProperty connectedOverrideProperty = new SimpleBooleanProperty();
	private String statusText;

	/**
	 * Holds both Roast and Scheduled items in one list. replaceRoastItems and
	 * replaceScheduledItems each swap out only their own kind, so the other kind survives each
	 * update.
	 */
	private final ObservableList<Object> observableProductionList = FXCollections.observableArrayList();
	/**
	 * Handed to the production panel's blend view in initialize; the controller itself never adds
	 * to it.
	 */
	private final ObservableList<Lot> observableBlendList = FXCollections.observableArrayList();
	/**
	 * Shared with the tasks sidebar; every change recomputes the open-task count shown on the
	 * tasks tag.
	 */
	private final ObservableList<WorkerTask> observableTasksList = FXCollections.observableArrayList();
	/**
	 * Maps channel name to its status label, in the order the channels were laid out;
	 * populateStatusPanel clears it and fills it again on each call.
	 */
	private final Map<String, ChannelStatusLabel> channelStatusPanels = new LinkedHashMap<>();

	private double scalingResidualHeight = -1.0;

	/**
	 * Non-null only when the app model's auto-start mode is MACHINE_EVENT, which
	 * updateMachineControls decides; null means auto-start is off. Any change re-runs
	 * updateAutoStartStyle.
	 */
	private SimpleObjectProperty<Class<? extends MeasurementSourceFactory>> autoStartSourceFactory = new SimpleObjectProperty<>();
	/**
	 * Bound in populateStartPanel to factory set, connected or overridden, and preparation valid.
	 * Until then it can be set directly.
	 */
	private SimpleBooleanProperty autoStartReady = new SimpleBooleanProperty();

	/**
	 * Must be set before updateStatusPanels runs, since that method passes every channel's values
	 * and every control state to it without a null check.
	 */
	private HandlerChainManager measurementHandlerManager;

	/**
	 * Persists layout state such as divider positions and grid column counts. It stays null until
	 * setComponentManager, and every use is guarded against null.
	 */
	private ComponentManager componentManager;

	/**
	 * Stores the divider position on every move. It is attached only after a restore, so the
	 * stored value starts from the persisted one, and updateReferencesContainer detaches it while
	 * the splitter items are rebuilt.
	 */
	private final ChangeListener<Number> valuesToCommentsPositionListener = (observable, oldValue, newValue) -> {
		if (componentManager != null) {
			componentManager.store(valuesToCommentsSplitter, SPLITTER_VALUES_TO_COMMENTS_ID);
		}
	};

	/**
	 * Called by the FXML loader once all annotated fields are injected. Everything here only wires
	 * bindings and listeners; the content itself comes later from the populate methods.
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Keeps the content panel's bottom anchor equal to the player bar's height, so the content
		// always ends where the player bar begins, even as the bar grows or shrinks.
		playerbarContainer.heightProperty()
				.addListener((ChangeListener<Number>) (observable, oldValue, newValue) -> {
					if (newValue != null) {
						AnchorPane.setBottomAnchor(contentPanel, newValue.doubleValue());
					}
				});

		// lookupAll matches by the ".button" style class, and the cast assumes each match is a
		// Button. Only buttons without a tooltip get one, and its text follows the button's text.
		sidebarMenu.lookupAll(".button").forEach(b -> {
			final Button button = (Button) b;
			if (button.getTooltip() == null) {
				final Tooltip tooltip = new Tooltip();
				tooltip.textProperty().bind(button.textProperty());
				button.setTooltip(tooltip);
			}
		});

		// The padding depends only on the children list, so it is recomputed when message boxes
		// are added or removed, not when an existing child changes its visibility.
		messagePanel.paddingProperty()
				.bind(Bindings.createObjectBinding(() -> messagePanel.getChildren().stream().anyMatch(Node::isVisible)
						? Styles.INSETS_SMALL
						: Styles.INSETS_EMPTY,
						messagePanel.getChildren()));

		// One cycle turns the graphic by -350 degrees over 3.5 seconds and repeats without end
		// until stopped.
		syncAnimation = new RotateTransition(Duration.millis(3500), syncButton.getGraphic());
		syncAnimation.setCycleCount(Animation.INDEFINITE);
		syncAnimation.setByAngle(-350);

		// The panels receive the controller's own observable lists, so the later setAll calls show
		// up in the views with no further hand-off.
		productionPanel.setProductionViewItems(observableProductionList);
		productionPanel.setBlendViewItems(observableBlendList);

		tasksSlidingPanel.setTaskViewItems(observableTasksList);

		// Recounts open tasks on any change to the list, for example 5 tasks of which 2 are open
		// gives "2". At zero the tag is hidden.
		observableTasksList.addListener((ListChangeListener<WorkerTask>) c -> {
			final long todoCount = observableTasksList.stream().filter(WorkerTask::isOpen).count();
			tasksTodoTag.setText(String.valueOf(todoCount));
			tasksTodoTag.setVisible(todoCount > 0);
		});

		// Binding managed to visible means a hidden button gives up its layout space instead of
		// leaving a gap; the same pattern is used for the timers and panels below.
		primaryButton.managedProperty().bind(primaryButton.visibleProperty());
		secondaryButton.managedProperty().bind(secondaryButton.visibleProperty());

		// The supplier is evaluated per slide: while the start panel is the center content the
		// left panel pushes it aside, otherwise it slides over it.
		slidingPanel.setShrinkingPane(centerPanel,
				() -> centerPanel.getCenter() == startPanel ? SlidingAnimation.SlidingMode.SLIDE_AND_PUSH
						: SlidingAnimation.SlidingMode.SLIDE_OVER);
		// The right panel always slides from the right and pushes the center-to-right splitter.
		rightSlidingPanel.setShrinkingPane(centerToRightSplitter, SlidingAnimation.SlidingDirection.RTL,
				() -> SlidingAnimation.SlidingMode.SLIDE_AND_PUSH);
		// The separator between sliders and state buttons shows only when both groups are visible.
		machineControlSeparator.visibleProperty()
				.bind(sliderContainer.visibleProperty().and(controlStateContainer.visibleProperty()));

		// Freezes the splitter's width at its current value for the duration of the slide. The
		// original min and max widths are kept in the node's properties, so the post-sliding hook
		// can put them back.
		controlToggleBar.setOnPreSliding(() -> {
			// prevent ignoring of invisible nodes causing the position to be restored wrongly
			ObservableMap<Object, Object> properties = referencesToChannelsSplitter.getProperties();
			properties.put("minWidth", referencesToChannelsSplitter.getMinWidth());
			properties.put("maxWidth", referencesToChannelsSplitter.getMaxWidth());
			referencesToChannelsSplitter.setMinWidth(referencesToChannelsSplitter.getWidth());
			referencesToChannelsSplitter.setMaxWidth(referencesToChannelsSplitter.getWidth());
		});
		// Reads the values stored by the pre-sliding hook, so it relies on that hook having run
		// first; a missing entry would yield null for the Double cast.
		controlToggleBar.setOnPostSliding(() -> {
			ObservableMap<Object, Object> properties = referencesToChannelsSplitter.getProperties();
			referencesToChannelsSplitter.setMinWidth((Double) properties.get("minWidth"));
			referencesToChannelsSplitter.setMaxWidth((Double) properties.get("maxWidth"));
		});

		// Called after both sliding hooks are registered, so any slide the toggle bar triggers
		// already has them.
		controlToggleBar.init(rightSlidingPanel, machineControlSlidingPanel, sliderContainer, controlStateContainer);

		switchProfileButton.setGraphic(Icon.EDIT.load());

		// The switch text, the status dot and the status label all derive from the switch's on
		// state, and the status row is visible exactly when the switch is.
		replaySwitch.managedProperty().bind(replaySwitch.visibleProperty());
		replaySwitch.textProperty().bind(Bindings.createStringBinding(
				() -> replaySwitch.isOn() ? m_("Replay on") : m_("Replay off"),
				replaySwitch.onProperty()));

		replayStatusContainer.visibleProperty().bind(replaySwitch.visibleProperty());
		replayStatusDot.statusProperty().bind(
				Bindings.createObjectBinding(() -> replaySwitch.isOn() ? StatusDot.Status.ON : StatusDot.Status.OFF,
						replaySwitch.onProperty()));
		replayStatusLabel.textProperty()
				.bind(Bindings.createStringBinding(
						() -> replaySwitch.isOn() ? m_("Replay on") : m_("Replay off"),
						replaySwitch.onProperty()));

		// Hidden timers and the percentage label drop out of the player bar layout instead of
		// reserving space.
		timerPanel.managedProperty().bind(timerPanel.visibleProperty());
		timerLabel.managedProperty().bind(timerLabel.visibleProperty());
		secondaryTimerLabel.managedProperty().bind(secondaryTimerLabel.visibleProperty());
		percentageLabel.managedProperty().bind(percentageLabel.visibleProperty());

		upcomingCommentsPanel.managedProperty().bind(upcomingCommentsPanel.visibleProperty());

		// Defers the rebuild with runLater so it runs after the current visibility change has been
		// delivered to all listeners.
		final ChangeListener<Boolean> updateStructureListener = (observable, oldValue, newValue) -> {
			Platform.runLater(this::updateReferencesContainer);
		};

		referencePanel.visibleProperty().addListener(updateStructureListener);
		commentsPanel.visibleProperty().addListener(updateStructureListener);
		// Called directly once so that the container matches the panels' initial visibility before
		// any change arrives.
		updateReferencesContainer();

		JavaFxUtil.configureTooltips(sidebarMenu);
		JavaFxUtil.configureTooltips(slidingPanel);
		JavaFxUtil.configureTooltips(rightSlidingPanel);

		// recompute the scale when the channel container height changes
		channelContainer.heightProperty()
				.addListener((ChangeListener<Number>) (observable, oldValue, newValue) -> {
					// Rescales only while the channel grid is shown. The deferral lets the
					// container's new height settle before it is read.
					if (channelGroupContainer.isVisible()) {
						Platform.runLater(MainPanelController.this::handleChannelsStatusScaling);
					}
				});

		// While the grid is visible, the maximum height is the unscaled status panel plus vertical
		// insets, plus the replay row and its spacing, minus the shadow margin. For example 300 +
		// 10 + (16 + 30) - 6 = 350. Otherwise the container matches the no-machine message.
		channelContainer.maxHeightProperty().bind(Bindings.createDoubleBinding(() -> {
			if (channelGroupContainer.isVisible()) {
				final double snappedVerticalInsets =
						channelGroupContainer.snappedTopInset() + channelGroupContainer.snappedBottomInset();
				final double replayStatusHeight = replayStatusContainer.isVisible()
						? channelGroupContainer.getSpacing() + replayStatusContainer.getHeight()
						: 0;
				return statusPanel.getHeight() + snappedVerticalInsets + replayStatusHeight - BLUR_SHADOW_DIAMETER;
			}
			else {
				return noMachineMessageContainer.getHeight();
			}
		}, statusPanel.heightProperty(), noMachineMessageContainer.heightProperty(),
				channelGroupContainer.visibleProperty()));

		// While the grid is visible, the minimum is three quarters of the grid's minimum height
		// but never under 80. For example a grid minimum of 240 gives 180, and a minimum of 100
		// gives 80.
		channelContainer.minHeightProperty().bind(Bindings.createDoubleBinding(() -> {
			if (channelGroupContainer.isVisible()) {
				return Math.max(channelGroupContainer.getMinHeight() * 0.75, 80);
			}
			else {
				return noMachineMessageContainer.getHeight();
			}
		}, noMachineMessageContainer.heightProperty(), channelGroupContainer.minHeightProperty(),
				channelGroupContainer.visibleProperty()));

		// reset scaling when the status grid is re-enabled
		channelGroupContainer.visibleProperty().addListener((ChangeListener<Object>) (observable, oldValue, newValue) -> {
			// Rescales each time the grid becomes visible, because its height may have changed
			// while it was hidden.
			if ((Boolean) newValue) {
				Platform.runLater(MainPanelController.this::handleChannelsStatusScaling);
			}
		});

		// define the minHeight of the channelGroupContainer
		statusPanel.heightProperty().addListener((ChangeListener<Object>) (observable, oldValue, newValue) -> {
			// The minimum height is the status panel's height plus 10 and the replay row, capped
			// at 240. For example 200 + 10 + 40 = 250 becomes 240; without the replay row, a
			// 150-high panel gives 150.
			if (replayStatusContainer.isVisible()) {
				final double h = statusPanel.getHeight() + 10 + replayStatusContainer.getHeight();
				channelGroupContainer.setMinHeight(h < 240 ? h : 240);
			}
			else {
				channelGroupContainer
						.setMinHeight(statusPanel.getHeight() < 240 ? statusPanel.getHeight() : 240);
			}
		});

		// handle double click on the divider between references and channel grid
		JavaFxUtil.addDividerDoubleClickHandler(referencesToChannelsSplitter, 0,
				() -> referencesToChannelsSplitter.getDividers().get(0).setPosition(0));

		// handle double click on the divider between center panel and right sliding panel
		JavaFxUtil.addDividerDoubleClickHandler(centerToRightSplitter, 0,
				() -> centerToRightSplitter.getDividers().get(0).setPosition(1));

		// Double-clicking the start panel's divider resets it to 45 percent.
		JavaFxUtil.addDividerDoubleClickHandler(startPanel, 0,
				() -> startPanel.getDividers().get(0).setPosition(0.45));

		// The between-batch timer fades together with the between-batch chart.
		betweenBatchTimerLabel.opacityProperty().bind(betweenBatchPanel.chartOpacityProperty());

		JavaFxUtil.setDefaultLineSpacing(mainContainer);

		// A change to either auto-start property re-evaluates the warning style on the player bar.
		autoStartReady.addListener((ChangeListener<Object>) (observable, oldValue, newValue) -> updateAutoStartStyle());
		autoStartSourceFactory.addListener((ChangeListener<Object>) (observable, oldValue, newValue) -> updateAutoStartStyle());

		// Shows a success icon while auto-start is ready and a warning icon otherwise.
		autoStartReadyIcon.graphicProperty().bind(Bindings.createObjectBinding(() -> getAutoStartReady()
				? Icon.SUCCESS.load("icon--success")
				: Icon.WARNING.load("icon--warning"),
				autoStartReady));

		// Registers Ctrl+R on the new scene only if the left start panel has content and a chart
		// viewer already exists at that moment. The shortcut reads the current chart viewer at
		// each key press.
		leftStartPanel.sceneProperty().addListener((ChangeListener<Scene>) (observable, oldValue, newValue) -> {
			if (newValue != null && leftStartPanel.getCenter() != null && betweenBatchPanel.getChartViewer() != null) {
				newValue.getAccelerators().put(KeyboardShortcut.CTRL_R.getKeyCodeCombination(),
						() -> ChartUtils.restoreZoom(betweenBatchPanel.getChartViewer()));
			}
		});

		// Ensure we do not handle changes that are triggered by divider position binding before managers are initialized
		// by registering handlers only afterwards.
		if (componentManager != null) {
			// Runs only if a component manager was set before initialize; otherwise
			// setComponentManager performs the divider restore later.
			componentManager.restore(valuesToCommentsSplitter, SPLITTER_VALUES_TO_COMMENTS_ID, 0.5);

			GridView<LiveGoalService.ActiveGoal> gridView = activeGoalEmptyStateGrid.getGridView();
			// Stores the active-goal grid's column count each time it changes to a non-null value.
			gridView.columnsProperty().addListener(((ChangeListener<Object>)(observable, oldValue, newValue) -> {
				if (newValue != null) {
					componentManager.store(gridView.columnsProperty(), "activeGoalGridColumns");
				}
			}));
		}
	}

	/**
	 * Rebuilding the splitter's items can remove and recreate its divider, so the persisting
	 * listener is taken off first. That keeps the rebuild's position changes from being stored.
	 * The finally block restores the saved position onto whatever divider exists afterwards and
	 * reattaches the listener, even if the rebuild throws.
	 */
	private void updateReferencesContainer() {
		// detach the position listener while the splitter items are rebuilt
		if (componentManager != null && !valuesToCommentsSplitter.getDividers().isEmpty()) {
			valuesToCommentsSplitter.getDividers().get(0).positionProperty().removeListener(valuesToCommentsPositionListener);
		}

		try {
			performUpdateReferencesContainer();
		} finally {
			// If the divider has been recreated, restore old position and hook up position listener again
			if (componentManager != null && !valuesToCommentsSplitter.getDividers().isEmpty()) {
				componentManager.restore(valuesToCommentsSplitter, SPLITTER_VALUES_TO_COMMENTS_ID, 0.5);
				valuesToCommentsSplitter.getDividers().get(0).positionProperty().addListener(valuesToCommentsPositionListener);
			}
		}
	}

	/**
	 * Chooses one of four layouts. With both panels visible they sit in the splitter, and the
	 * splitter is rebuilt only if it is not already shown, which keeps the divider in place. With
	 * one panel visible it goes straight into the container and the splitter is emptied. With
	 * neither, the container is empty.
	 */
	private void performUpdateReferencesContainer() {
		ObservableList<Node> containerChildren = referencesContainer.getChildren();
		ObservableList<Node> splitterItems = valuesToCommentsSplitter.getItems();

		boolean valuesVisible = referencePanel.isVisible();
		boolean commentsVisible = commentsPanel.isVisible();

		if (valuesVisible && commentsVisible) {
			if (!containerChildren.contains(valuesToCommentsSplitter)) {
				containerChildren.clear();
				splitterItems.clear();
				splitterItems.addAll(referencePanel, commentsPanel);
				containerChildren.add(valuesToCommentsSplitter);
			}
		} else if (valuesVisible) {
			containerChildren.clear();
			splitterItems.clear();
			containerChildren.add(referencePanel);
		} else if (commentsVisible) {
			containerChildren.clear();
			splitterItems.clear();
			containerChildren.add(commentsPanel);
		} else {
			containerChildren.clear();
		}
	}

	/**
	 * Shrinks the status panel uniformly to fit the channel container, but never enlarges it. For
	 * example, a 250-high container with 10 of insets and no replay row leaves 250 - 10 - 6 = 234;
	 * against a 300-high panel that gives a scale of 0.78. A panel height of 0 makes the ratio
	 * infinite, which clamps to 1.0.
	 */
	private void handleChannelsStatusScaling() {
		final double snappedVerticalInsets =
				channelGroupContainer.snappedTopInset() + channelGroupContainer.snappedBottomInset();
		final double replayStatusHeight = replayStatusContainer.isVisible()
				? channelGroupContainer.getSpacing() + replayStatusContainer.getHeight()
				: 0;
		final double newGroupHeight = channelContainer.getHeight() - snappedVerticalInsets - replayStatusHeight
				- BLUR_SHADOW_DIAMETER;
		final double scale = Math.min(1.0, newGroupHeight / statusPanel.getHeight());
		statusPanel.setScaleX(scale);
		statusPanel.setScaleY(scale);
	}

	public RadioToggleButton getToggleButtonAlarmsManage() {
		return alarmsSlidingPanel.getToggleButtonAlarmsManage();
	}

	public RadioToggleButton getToggleButtonAlarmsLog() {
		return alarmsSlidingPanel.getToggleButtonAlarmsLog();
	}

	public BorderPane getContentPanel() {
		return contentPanel;
	}

	public GridPane getControlPanel() {
		return controlPanel;
	}

	public BorderPane getCenterPanel() {
		return centerPanel;
	}

	public VBox getMessagePanel() {
		return messagePanel;
	}

	public VBox getChannelStatusPanel() {
		return statusPanel;
	}

	public VBox getChannelGroupContainer() {
		return channelGroupContainer;
	}

	public SplitPane getStartPanel() {
		return startPanel;
	}

	public BetweenBatchPanel getBetweenBatchPanel() {
		return betweenBatchPanel;
	}

	public Button getSupportButton() {
		return supportButton;
	}

	public Button getSyncButton() {
		return syncButton;
	}

	public Button getPreferencesButton() {
		return preferencesButton;
	}

	public Button getPrimaryButton() {
		return primaryButton;
	}

	public Button getSecondaryButton() {
		return secondaryButton;
	}

	public Button getCommentsSidebarButton() {
		return commentsSidebarButton;
	}

	/**
	 * Returns null whenever no between-batch chart has been built or the last one was disposed.
	 */
	public CurveChart getBetweenBatchChart() {
		return betweenBatchChartWrapper != null
				? betweenBatchChartWrapper.getChart()
				: null;
	}

	public SystemSidebar getSystemSidebar() {
		return systemSidebar;
	}

	public Button getSystemSidebarButton() {
		return systemSidebarButton;
	}

	public Label getSystemNorificationTag() {
		return systemNorificationTag;
	}

	public SlidingPanel getSlidingPanel() {
		return slidingPanel;
	}

	public ProductionSidebar getProductionPanel() {
		return productionPanel;
	}

	public CommentsSidebar getCommentsSlidingPanel() {
		return commentsSlidingPanel;
	}

	public AlarmsSidebar getAlarmsSlidingPanel() {
		return alarmsSlidingPanel;
	}

	public SupportSidebar getSupportSlidingPanel() {
		return supportSlidingPanel;
	}

	/**
	 * Delegates to the production sidebar; the view's items are the shared production list.
	 */
	public ListView<Object> getProductionList() {
		return productionPanel.getProductionView();
	}

	public ListView<Lot> getBlendList() {
		return productionPanel.getBlendView();
	}

	public TasksSidebar getTasksSidebar() {
		return tasksSlidingPanel;
	}

	/**
	 * Returns the live list, so changes made by callers also update the open-task tag.
	 */
	public ObservableList<WorkerTask> getTasksList() {
		return observableTasksList;
	}

	public SplitPane getCenterToRightSplitter() {
		return centerToRightSplitter;
	}

	public SplitPane getReferencesToChannelsSplitter() {
		return referencesToChannelsSplitter;
	}

	public SplitPane getValuesToCommentsSplitter() {
		return valuesToCommentsSplitter;
	}

	public TitledPane getReferencePanel() {
		return referencePanel;
	}

	public EmptyStateGrid<LiveGoalService.ActiveGoal> getActiveGoalEmptyStateGrid() {
		return activeGoalEmptyStateGrid;
	}

	public TitledPane getCommentsPanel() {
		return commentsPanel;
	}

	public HintsButton getLiveGoalHintsButton() {
		return liveGoalHintsButton;
	}

	public Button getLiveGoalLayoutButton() {
		return liveGoalLayoutButton;
	}

	public Button getLiveGoalConfigurationButton() {
		return liveGoalConfigurationButton;
	}

	public VBox getUpcomingCommentsPanel() {
		return upcomingCommentsPanel;
	}

	public Animation getSyncAnimation() {
		return syncAnimation;
	}

	public HBox getTimerPanel() {
		return timerPanel;
	}

	public Label getUnacknowledgedTriggeredAlarmsTag() {
		return unacknowledgedTriggeredAlarmsTag;
	}

	public Button getAlarmsSidebarButton() {
		return alarmsSidebarButton;
	}

	public SidebarButton getTasksSidebarButton() {
		return tasksSidebarButton;
	}

	public Button getSelectMachineButton() {
		return selectMachineButton;
	}



	/**
	 * Plays a 500 ms parallel animation. It shrinks the timer panel to 80 percent, moves it from
	 * an offset of 120 to 10 percent of its width, and fades the main timer to half opacity. The
	 * between-batch label takes layout space at once but becomes visible only when the animation
	 * finishes. initialTime is the elapsed time in milliseconds, as computed by
	 * setStartPanelReference.
	 */
	public void showBetweenBatchTimer(long initialTime) {
		final Duration duration = Duration.millis(500);

		final ScaleTransition shrinkTransition = new ScaleTransition(duration, timerPanel);
		shrinkTransition.setToX(0.8);
		shrinkTransition.setToY(0.8);

		betweenBatchTimerLabel.setTime(initialTime);
		betweenBatchTimerLabel.setManaged(true);

		timerPanel.setTranslateX(120);
		final TranslateTransition shiftTransition = new TranslateTransition(duration, timerPanel);
		shiftTransition.setToX(0.1 * timerPanel.getWidth());

		final FadeTransition fadeTransition = new FadeTransition(duration, timerLabel);
		fadeTransition.setToValue(0.5);

		final ParallelTransition parallelTransition = new ParallelTransition(shrinkTransition, shiftTransition, fadeTransition);

		parallelTransition.setOnFinished(e -> betweenBatchTimerLabel.setVisible(true));
		parallelTransition.play();
	}

	/**
	 * Undoes the effects of showBetweenBatchTimer at once, without animation, and resets the
	 * between-batch time to zero.
	 */
	public void hideBetweenBatchTimer() {
		betweenBatchTimerLabel.setVisible(false);
		betweenBatchTimerLabel.setManaged(false);
		betweenBatchTimerLabel.setTime(0L);

		timerPanel.setScaleX(1);
		timerPanel.setScaleY(1);
		timerPanel.setTranslateX(0);

		timerLabel.setOpacity(1);
	}

	public TimerLabel getBetweenBatchTimerLabel() {
		return betweenBatchTimerLabel;
	}

	public TimerLabel getTimerLabel() {
		return timerLabel;
	}

	public TimerLabel getSecondaryTimerLabel() {
		return secondaryTimerLabel;
	}

	public PercentageLabel getPercentageLabel() {
		return percentageLabel;
	}

	public HBox getSwitchProfilePanel() {
		return switchProfilePanel;
	}

	public Button getSwitchProfileButton() {
		return switchProfileButton;
	}

	public Label getProfileLabel() {
		return profileLabel;
	}

	public TextFlow getStatusLabel() {
		return statusLabel;
	}

	public ToggleSwitch getReplaySwitch() {
		return replaySwitch;
	}

	public ControlSlider getGasControl() {
		return gasControl;
	}

	public ControlSlider getAirflowControl() {
		return airflowControl;
	}

	public ControlSlider getSpeedControl() {
		return speedControl;
	}

	public ControlSliderToggleBar getSliderContainer() {
		return sliderContainer;
	}

	public ControlStateBar getControlStateContainer() {
		return controlStateContainer;
	}

	public ControlSlider getSetTemperatureControl() {
		return setTemperatureControl;
	}

	public PreparationPanel getPreparationPanel() {
		return preparationPanel;
	}

	public void setMessageListener(MessageListener messageListener) {
		this.messageListener = messageListener;
	}

	public ControlToggleBar getControlToggleBar() {
		return controlToggleBar;
	}

	/**
	 * Marks the connection as up and publishes a success notification on the
	 * "system-status-connection" key, the same key setDisconnected uses for its error
	 * notification.
	 */
	public void setConnected(String text) {
		this.connectedProperty.set(true);
		RoastingIntelligenceApp.retrieveSingleton(NotificationBusService.class)
				.publish(Notification.of(NotificationType.SUCCESS, text), "system-status-connection");
	}

	public void setDisconnected(String text) {
		this.connectedProperty.set(false);
		RoastingIntelligenceApp.retrieveSingleton(NotificationBusService.class)
				.publish(Notification.of(NotificationType.ERROR, text), "system-status-connection");
	}

	/**
	 * Getter for the override that lets the connection count as up even when connectedProperty is
	 * false.
	 */
	public boolean isConnectedOveride() {
		return connectedOverrideProperty.get();
	}

	public void setConnectedOveride(boolean connectedOveride) {
		this.connectedOverrideProperty.set(connectedOveride);
	}

	public Label getAutoStartReadyIcon() {
		return autoStartReadyIcon;
	}

	public SimpleBooleanProperty autoStartReadyProperty() {
		return autoStartReady;
	}

	public boolean getAutoStartReady() {
		return autoStartReady.get();
	}

	/**
	 * Only takes effect before populateStartPanel binds autoStartReady, since JavaFX refuses a set
	 * on a bound property.
	 */
	public void setAutoStartReady(boolean autoStartReady) {
		this.autoStartReady.set(autoStartReady);
	}

	public SimpleObjectProperty<Class<? extends MeasurementSourceFactory>> autoStartSourceFactoryProperty() {
		return autoStartSourceFactory;
	}

	public Class<? extends MeasurementSourceFactory> getAutoStartSourceFactory() {
		return autoStartSourceFactory.get();
	}

	/**
	 * Setting the factory re-runs the warning style, feeds the preparation panel's bound property
	 * and changes which branch the status message takes.
	 */
	public void setAutoStartSourceFactory(Class<? extends MeasurementSourceFactory> autoStartSourceFactory) {
		this.autoStartSourceFactory.set(autoStartSourceFactory);
	}

	public Map<String, ChannelStatusLabel> getChannelStatusPanels() {
		return channelStatusPanels;
	}

	/**
	 * Maps a control measurement name to its slider: airflow, fan speed and drum pressure share
	 * the airflow slider. Any unrecognized name falls back to the gas slider, while a null name
	 * makes the String switch throw a NullPointerException.
	 */
	public ControlSlider getControlSlider(String controlMeasurement) {
		switch (controlMeasurement) {
			case "airflowControl":
			case "fanSpeedControl":
			case "drumPressureControl": return getAirflowControl();
			case "drumSpeedControl": return getSpeedControl();
			case "setTemperatureControl": return getSetTemperatureControl();
			case "gasControl": // fall through
			default: return getGasControl();
		}
	}

	public HandlerChainManager getMeasurementHandlerManager() {
		return measurementHandlerManager;
	}

	public void setMeasurementHandlerManager(HandlerChainManager measurementHandlerManager) {
		this.measurementHandlerManager = measurementHandlerManager;
	}

	/**
	 * Takes effect on the layout only once a divider exists. In that case it restores the saved
	 * divider position (0.5 by default) and only then attaches the persisting listener, so the
	 * restore itself is not mistaken for a user move.
	 */
	public void setComponentManager(ComponentManager componentManager) {
		this.componentManager = componentManager;

		// Ensure we do not handle changes that are triggered by divider position binding before managers are initialized
		// by registering handlers only afterwards.
		if (componentManager != null && !valuesToCommentsSplitter.getDividers().isEmpty()) {
			componentManager.restore(valuesToCommentsSplitter, SPLITTER_VALUES_TO_COMMENTS_ID, 0.5);
			valuesToCommentsSplitter.getDividers().get(0).positionProperty().addListener(valuesToCommentsPositionListener);
		}

		if (componentManager != null) {
			componentManager.restore(valuesToCommentsSplitter, SPLITTER_VALUES_TO_COMMENTS_ID, 0.5);
		}

		// Restores the active-goal grid's column count, defaulting to 2, which initialize's
		// listener keeps stored from then on.
		if (componentManager != null) {
			componentManager.restore(activeGoalEmptyStateGrid.getGridView().columnsProperty(), "activeGoalGridColumns", 2);
		}

	}

	/**
	 * Replaces only the scheduled entries while keeping the user's selection, matched by schedule
	 * id.
	 */
	public void populateProductionPanel(Collection<Scheduled> scheduledRoasts, JavaFxApplicationState state) {
		updateProductionPanelAndRestoreSelection(productionPanel.getProductionView(),
			() -> replaceScheduledItems(observableProductionList, scheduledRoasts, state));
	}

	/**
	 * Replaces only the roast entries while keeping the user's selection, matched by lot id.
	 */
	public void populateProductionPanel(Collection<Roast> roasts) {
		updateProductionPanelAndRestoreSelection(productionPanel.getProductionView(),
			() -> replaceRoastItems(observableProductionList, roasts));
	}

	/**
	 * Performs updateAction while restoring the selection state over at the ListView.
	 */
	static void updateProductionPanelAndRestoreSelection(ListView<Object> productionView, Runnable updateAction) {
		// The snapshot is taken before the update, because setAll on the items can clear or shift
		// the selected indices.
		MultipleSelectionModel<Object> selectionModel = productionView.getSelectionModel();
		Set<SelectionSnapshot> selectedSnapshots = snapshotSelection(selectionModel.getSelectedItems());

		updateAction.run();

		// Selection is matched again against the new items, not by old index, so it follows items
		// that moved.
		restoreSelection(selectionModel, productionView.getItems(), selectedSnapshots);
	}

	/**
	 * A LinkedHashSet merges equal snapshots, for example two selected roasts of the same lot,
	 * into one entry.
	 */
	private static Set<SelectionSnapshot> snapshotSelection(Collection<Object> selectedItems) {
		Set<SelectionSnapshot> selectedSnapshots = new LinkedHashSet<>();
		selectedItems.forEach(item -> selectedSnapshots.add(SelectionSnapshot.of(item)));
		return selectedSnapshots;
	}

	/**
	 * Restores the selection state after a change in MultipleSelectionModel.items. The restored selection only depends
	 * on the value of selectedSnapshots and is independent of the indices of the selected items before updating the items.
	 * Hence, this method is independent of the concrete sorting of the items.
	 */
	private static void restoreSelection(
			MultipleSelectionModel<Object> selectionModel,
			ObservableList<Object> currentItems,
			Set<SelectionSnapshot> selectedSnapshots) {
				// With nothing selected before the update, the selection model is left untouched
				// rather than cleared.
				if (selectedSnapshots.isEmpty()) {
				return;
			}
			// Clears, then selects every index whose snapshot equals a saved one. For example, a
			// schedule with id 7 selected at index 3 that moves to index 1 is reselected at index
			// 1. Several items can be reselected if they share a key.
			selectionModel.clearSelection();
			for (int i = 0; i < currentItems.size(); i++) {
				if (selectedSnapshots.contains(SelectionSnapshot.of(currentItems.get(i)))) {
					selectionModel.select(i);
				}
			}
	}

	/**
	 * Keeps every non-Scheduled item in its old order and drops all Scheduled ones. It then
	 * appends each schedule that is not done, or whose id equals the application state's current
	 * schedule, so that schedule stays listed even when finished. A single setAll fires one
	 * change.
	 */
	static void replaceScheduledItems(ObservableList<Object> productionList, Collection<Scheduled> scheduledRoasts, JavaFxApplicationState state) {
		List<Object> updatedItems = new ArrayList<>(productionList);
		updatedItems.removeIf(Scheduled.class::isInstance);
		scheduledRoasts.stream()
				.filter(e -> !e.isDone() || e.getId().equals(state.getScheduled()))
				.forEach(updatedItems::add);
		productionList.setAll(updatedItems);
	}

	/**
	 * Keeps roasts that started at or after local midnight today, plus any roast not yet synced
	 * regardless of date. Sorting in reverse and then inserting each at index 0 puts them at the
	 * head of the list in the DateComparator's own order. For example, a < b < c sorts to c, b, a,
	 * and the inserts give a, b, c.
	 */
	static void replaceRoastItems(ObservableList<Object> productionList, Collection<Roast> roasts) {
		final Instant midnight = LocalDate.now().atStartOfDay(ZoneOffset.systemDefault()).toInstant();
		List<Object> updatedItems = new ArrayList<>(productionList);
		updatedItems.removeIf(Roast.class::isInstance);
		roasts.stream()
				.filter(e -> !e.getStartDate().toInstant().isBefore(midnight) || !e.isSynced())
				.sorted(Collections.reverseOrder(new Roast.DateComparator()))
				.forEach(e -> updatedItems.add(0, e));

		productionList.setAll(updatedItems);
	}

	/**
	 * Identity key for a selected item that survives a list rebuild. Roasts are keyed by their lot
	 * id, schedules by their id, and anything else, or a roast without a lot, by object identity.
	 */
	private static final class SelectionSnapshot {
		private enum Kind {
			ROAST,
			SCHEDULED,
			OTHER
		}

		private final Kind kind;
		private final Long id;
		private final Object item;

		private SelectionSnapshot(Kind kind, Long id, Object item) {
			this.kind = kind;
			this.id = id;
			this.item = item;
		}

		/**
		 * A Roast with no lot gets a null id, so it matches only the very same object afterwards.
		 */
		static SelectionSnapshot of(Object item) {
			if (item instanceof Roast) {
				Roast roast = (Roast) item;
				Long lotId = roast.getLot() != null ? roast.getLot().getId() : null;
				return new SelectionSnapshot(Kind.ROAST, lotId, item);
			}
			if (item instanceof Scheduled) {
				Scheduled scheduled = (Scheduled) item;
				return new SelectionSnapshot(Kind.SCHEDULED, scheduled.getId(), item);
			}
			return new SelectionSnapshot(Kind.OTHER, null, item);
		}

		/**
		 * Kinds must agree. When both ids are null the items must be the same object; otherwise
		 * both ids must be non-null and equal, so a null id never equals a set one.
		 */
		@Override
		public boolean equals(Object other) {
			if (this == other) {
				return true;
			}
			if (!(other instanceof SelectionSnapshot)) {
				return false;
			}
			SelectionSnapshot snapshot = (SelectionSnapshot) other;
			if (kind != snapshot.kind) {
				return false;
			}
			if (id == null && snapshot.id == null) {
				return item == snapshot.item;
			}
			return id != null && id.equals(snapshot.id);
		}

		/**
		 * Consistent with equals: equal snapshots with ids share the id's hash, and equal
		 * snapshots without ids share the same object and thus its identity hash.
		 */
		@Override
		public int hashCode() {
			int result = kind.hashCode();
			result = 31 * result + (id != null ? id.hashCode() : System.identityHashCode(item));
			return result;
		}
	}

	/**
	 * setAll fires one list change, which updates the open-task tag.
	 */
	public void populateTasksPanel(Collection<WorkerTask> tasks) {
		observableTasksList.setAll(tasks);
	}

	// initialize the preparation panel
	public void populateStartPanel(AppModel appModel, Runnable showMachinePreferences, ReadOnlyBooleanProperty riPermissionGranted) {

		// Bound before init so the preparation panel sees the current auto-start factory from the
		// start.
		preparationPanel.autoStartSourceFactoryProperty().bind(autoStartSourceFactory);
		preparationPanel.init(appModel);

		// The status message is recomputed when any of these five observables change. The selected
		// machine is read inside the binding but is not among them.
		ObservableValue<? extends String> preparationValidationMessage = preparationPanel.createValidationMessageBinding();
		Collection<Observable> dependencies = new ArrayList<>();
		dependencies.add(preparationValidationMessage);
		dependencies.add(autoStartReady);
		dependencies.add(autoStartSourceFactory);
		dependencies.add(connectedProperty);
		dependencies.add(connectedOverrideProperty);

		// Checks in this order. A missing or deleted machine comes first. Without auto-start, the
		// preparation message is shown, or "not connected" if that message is empty and there is
		// neither a connection nor an override. With auto-start, a non-empty preparation message
		// is prefixed, then a missing connection, then missing readiness are reported. A ready
		// auto-start shows the plain ready text, followed by ": " and the factory-specific text
		// when that translation differs.
		ObservableValue<? extends String> validationMessage = Bindings.createStringBinding(() -> {
				Machine machine = appModel.getSelectedMachine();
				final boolean deletedMachine = machine != null && !appModel.getData().getMachines().containsKey(machine.getId());
				final boolean noMachine = machine == null;
				if (deletedMachine || noMachine) {
					return m_("NoMachineAccess");
				}

				final Class<? extends MeasurementSourceFactory> sourceFactory = getAutoStartSourceFactory();
				if (sourceFactory == null) {
					if (preparationValidationMessage.getValue().isEmpty() && !connectedProperty.get() && !connectedOverrideProperty.get()) {
						return m_("MachineNotConnected");
					}
					return preparationValidationMessage.getValue();
				}

				if (!preparationValidationMessage.getValue().isEmpty()) {
					return m_("AutoStartNotReadyMessage") + ": " + preparationValidationMessage.getValue();
				}

				if (!connectedProperty.get() && !connectedOverrideProperty.get()) {
					return m_("MachineNotConnected");
				}

				if (!getAutoStartReady()) {
					return m_("AutoStartNotReadyMessage");
				}

				final String autoStartReadyMessage = m_("AutoStartReadyMessage", sourceFactory);
				if (autoStartReadyMessage.equals(m_("AutoStartReadyMessage"))) {
					return m_("AutoStartReadyMessage");
				}

				return m_("AutoStartReadyMessage") + ": " + autoStartReadyMessage;
			}, dependencies.toArray(new Observable[0]));

		// Checked once per call; the status text above still reports the missing machine access on
		// every recompute.
		notifyIfDeletedMachine(appModel, showMachinePreferences);

		// Replaces the status label's content with a single heading Text whose content follows the
		// message binding.
		final Text text = new Text();
		text.getStyleClass().add("heading");
		text.textProperty().bind(validationMessage);
		statusLabel.getChildren().clear();
		statusLabel.getChildren().add(text);

		// The primary button is disabled when there is neither a connection nor an override, when
		// the preparation validation reports a problem, or when the permission is missing. The
		// secondary button uses the same conditions without the permission check.
		primaryButton.disableProperty().bind(Bindings.and(connectedProperty.not(), connectedOverrideProperty.not())
				.or(preparationPanel.createValidationBinding(appModel))
				.or(riPermissionGranted.not()));
		secondaryButton.disableProperty().bind(Bindings.and(connectedProperty.not(), connectedOverrideProperty.not())
				.or(preparationPanel.createValidationBinding(appModel)));

		// Ready means a source factory is set, the machine is connected or overridden, and the
		// preparation validation reports no problem; warning style and icon follow from this.
		autoStartReady.bind(
				autoStartSourceFactory.isNotNull()
						.and(Bindings.or(connectedProperty, connectedOverrideProperty))
						.and(preparationPanel.createValidationBinding(appModel).not()));

		preparationPanel.requestFocus();
	}

	/**
	 * Publishes a warning with a "select another machine" action only when the selected machine no
	 * longer exists in the model's machine map. It is skipped while a toast with the same tag is
	 * open, so repeated calls do not stack the notice.
	 */
	private static void notifyIfDeletedMachine(final AppModel appModel, Runnable showMachinePreferences) {
		boolean toastAlreadyOpen = false;
		final ToastNotificationController tnc = RoastingIntelligenceApp.retrieveSingleton(ToastNotificationController.class);
		if (tnc != null) {
			toastAlreadyOpen = tnc.isOpen("system-status-machine-deleted-tag");
		}

		if (!toastAlreadyOpen) {
			Machine machine = appModel.getSelectedMachine();
			final String mName = "<b>" + (machine == null ? "\u2013" : machine.getName()) + "</b>";
			final boolean deletedMachine = machine != null && !appModel.getData().getMachines().containsKey(machine.getId());
			if (deletedMachine) {
				final NotificationBusService nbs = RoastingIntelligenceApp.retrieveSingleton(NotificationBusService.class);
				if (nbs != null) {
					//@formatter:off
					nbs.publish(Notification.builder(NotificationType.WARNING)
							.withTitle(m_("Machine deleted"))
							.withMessage(m_("The following machine was deleted from the web platform: {0}", mName))
							.withProperty("tag", "system-status-machine-deleted-tag")
							.withProperty("action", new ActionBuilder(m_("Select another machine"), showMachinePreferences).build())
							.build(), "system-message");

					//@formatter:on
				}
			}
		}
	}

	// initialize the channels panel
	public void populateStatusPanel(AppModel appModel) {

		// Clears both the map and the panel's children, so each call rebuilds the channel layout
		// from scratch.
		channelStatusPanels.clear();
		statusPanel.getChildren().clear();

		// main spacing of status grid and loading grid
		boolean condensedChannelStatus = appModel.getPreferences().isCondensedChannelStatus();
		// Condensed mode halves the spacing from 16 to 8 for both the status panel and its
		// surrounding group.
		statusPanel.setSpacing(condensedChannelStatus ? 8.0 : 16.0);
		channelGroupContainer.setSpacing(condensedChannelStatus ? 8.0 : 16.0);

		// Primary channels and channels with RoR values each get a row of their own; all other channels are
		// paired up, two per row.

		int items = 0;
		// Holds a paired channel until its partner arrives. For example primary A, plain B, plain
		// C, RoR D and plain E lay out as A, separator, [B|C], separator, D, separator, E.
		ChannelStatusLabel firstOfAPair = null;
		for (Channel channel : appModel.getVisibleChannels(Channel.Visibility.STATUS)) {
			Color javaFxColor = Color.rgb(channel.getColor().getRed(), channel.getColor().getGreen(), channel.getColor().getBlue());

			// create the channel status panel
			ChannelStatusLabel channelStatusPanel = new ChannelStatusLabel(condensedChannelStatus);
			channelStatusPanel.setValueColor(javaFxColor);
			channelStatusPanel.setPrimaryValue(channel.isPrimary());
			channelStatusPanel.setRorVisible(channel.isRorEnabled() && channel.isRorSupported());

			// Built-in channel names are translated directly; the two custom names are translated
			// with the class of their source factory as an argument.
			if (!"custom".equals(channel.getName()) && !"customControl".equals(channel.getName())) {
				channelStatusPanel.setName(m_(channel.getName()));
			}
			else {
				MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(channel.getSourceFactory());
				channelStatusPanel.setName(m_(channel.getName(), sourceFactory.getClass()));
			}

			if (channel.isRorEnabled() && channel.isRorSupported()) {
				channelStatusPanel.setRorColor(javaFxColor);
			}

			// if this is an RoR channel or a primary we must add a separator if needed and then add it as a row
			if (channel.isRorEnabled() && channel.isRorSupported() || channel.isPrimary()) {
				// add a separator if there are items before
				addChannelSeparator(items++);

				// the previous one has no partner, add it in a single row
				if (firstOfAPair != null) {
					// The pending channel is flushed into its own row before the full-width row,
					// so the channel order on screen matches the iteration order.
					statusPanel.getChildren().add(firstOfAPair);
					// add a separator
					addChannelSeparator(items++);
					firstOfAPair = null;
				}

				statusPanel.getChildren().add(channelStatusPanel);
			}
			// add a paired value
			else {
				// the pair's grid will take up two columns. if this is the first of the two, it is saved
				// for when we discover the 2nd; if it is the second, a grid is created and added.
				if (firstOfAPair == null) {
					// if this is the first of a pair, save it for later
					firstOfAPair = channelStatusPanel;
				}
				else {
					// if this is a second of a pair, add all
					// add a separator
					addChannelSeparator(items++);

					// add the pair
					final GridPane channelsGrid = createChannelsGrid(firstOfAPair, channelStatusPanel);
					statusPanel.getChildren().add(channelsGrid);
					firstOfAPair = null;
				}
			}

			// Every label is registered by channel name, including those placed inside a pair
			// grid.
			channelStatusPanels.put(channel.getName(), channelStatusPanel);
		}

		// add the last one if it was not used
		if (firstOfAPair != null) {
			// A single channel left without a partner at the end gets its own row, after a
			// separator if anything comes before it.
			addChannelSeparator(items);
			statusPanel.getChildren().add(firstOfAPair);
		}

		// The grid shows only when a machine is selected, it has at least one channel, something
		// was rendered and the permission is granted; otherwise the no-machine message takes its
		// place.
		boolean permissionGranted = PermissionNotificationController.isRiPermissionGrantedForCurrentMachine(appModel);
		boolean showStatusPanel = appModel.getSelectedMachine() != null
				&& appModel.getSelectedMachine().getChannels() != null && appModel.getSelectedMachine().getChannels().length > 0 && !statusPanel.getChildren().isEmpty() && permissionGranted;
		channelGroupContainer.setVisible(showStatusPanel);

		// The button text reflects what is missing: measurements when a machine is selected and
		// permitted, otherwise a machine.
		selectMachineButton.setText(appModel.getSelectedMachine() != null && permissionGranted ? m_("Select measurements") : m_("Select machine"));

		// The condensed flag is remembered in the splitter's properties. The first call only
		// records it; a later change of the flag resets the divider to 0 after the layout pass,
		// because the panel's height changes with the spacing.
		String propertyKey = "condensed-channel-status";
		ObservableMap<Object, Object> properties = referencesToChannelsSplitter.getProperties();
		if (!properties.containsKey(propertyKey)) {
			properties.put(propertyKey, condensedChannelStatus);
		}
		else if ((Boolean) properties.get(propertyKey) != condensedChannelStatus) {
			// reset the divider position later, once the layout has been updated
			Platform.runLater(() -> referencesToChannelsSplitter.getDividers().get(0).setPosition(0));
			properties.put(propertyKey, condensedChannelStatus);
		}
	}

	/**
	 * For each channel the current time relative to the curve's zero point is looked up in the
	 * curve values. getProximateKey receives twice the source's sampling interval as its limit, so
	 * a 500 ms interval gives 1000. The value found, and the RoR value when available, are
	 * combined and passed to the handler chain.
	 */
	public void updateStatusPanels(MeasurementModel model) {
		// update the view with the latest values
		for (Channel channel : model.getChannels()) {

			CurveModel curveModel = model.getCurveModel(channel);
			final Long referenceTime = NanoTime.currentTimeMillis() - curveModel.getZeroPoint().getTime();
			MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(channel.getSourceFactory());

			Long proximateKey = CollectionUtil.getProximateKey(curveModel.getValues(), referenceTime,
					2 * sourceFactory.getSamplingInterval());

			Measure measure = null;
			if (proximateKey != null && curveModel.getValue(proximateKey) != null) {
				final Double amount = curveModel.getValue(proximateKey);
				measure = new Measure(amount, curveModel.getUnit());
			}

			Measure rorMeasure = null;
			// The RoR lookup runs only when a main value was found. It prefers the last step time
			// of a RemoveDuplicatesCurveModel in the RoR chain, and uses the main key when there
			// is none.
			if (measure != null && channel.isRorEnabled() && channel.isRorSupported()) {
				CurveModel rorModel = model.getRorModel(channel);
				proximateKey = Optional.ofNullable(rorModel.getModel(RemoveDuplicatesCurveModel.class))
						.map(RemoveDuplicatesCurveModel::getLastStepTime)
						.orElse(proximateKey);

				if (rorModel.getValue(proximateKey) != null) {
					final Double rorAmount = rorModel.getValue(proximateKey);
					rorMeasure = new Measure(rorAmount, rorModel.getUnit());
				}
			}

			// A CombinedMeasure is propagated even when both parts are null, which lets handlers
			// show the absence of data.
			CombinedMeasure combinedMeasure = new CombinedMeasure(measure, rorMeasure);
			measurementHandlerManager.propagateValues(channel, combinedMeasure);

		}

		// trigger ui state propagation for control state
		for (ControlState controlState : model.getControlStates()) {
			// Control states are propagated on every update, just like the channel values.
			measurementHandlerManager.propagateValues(controlState, model.getState(controlState));
		}
	}

	/**
	 * No separator is added before the first row, because the count is still zero then.
	 */
	private void addChannelSeparator(int itmesCount) {
		// add a separator
		if (itmesCount > 0) {
			final Separator separator = new Separator(Orientation.HORIZONTAL);
			separator.getStyleClass().add("temperature-box-separator");
			
			statusPanel.getChildren().add(separator);
			
		}
	}

	/**
	 * Places two labels in equal 50 percent columns with a 16 px gap. The grid takes over the
	 * first label's preferred width, and both labels reset theirs to the computed size so they
	 * fill their columns.
	 */
	private GridPane createChannelsGrid(ChannelStatusLabel firstChannel, ChannelStatusLabel secondChannel) {
		firstChannel.makeValueSpanColumns();
		secondChannel.makeValueSpanColumns();

		final GridPane gridpane = new GridPane();
		gridpane.setHgap(16);
		gridpane.setVgap(0);
		gridpane.setPadding(Styles.INSETS_EMPTY);
		// Min, preferred and max sizes are all computed; the column always grows, aligns right and
		// fills its width.
		final ColumnConstraints col0 = new ColumnConstraints(-1, -1, -1, javafx.scene.layout.Priority.ALWAYS, javafx.geometry.HPos.RIGHT, true);
		col0.setPercentWidth(50);
		final ColumnConstraints col1 = new ColumnConstraints(-1, -1, -1, javafx.scene.layout.Priority.ALWAYS, javafx.geometry.HPos.RIGHT, true);
		col1.setPercentWidth(50);
		gridpane.getColumnConstraints().addAll(col0, col1);

		final RowConstraints row = new RowConstraints(-1, -1, -1, javafx.scene.layout.Priority.NEVER, javafx.geometry.VPos.CENTER, true);
		gridpane.getRowConstraints().add(row);

		gridpane.setPrefWidth(firstChannel.getPrefWidth());
		firstChannel.setPrefWidth(-1);
		secondChannel.setPrefWidth(-1);

		gridpane.add(firstChannel, 0, 0);
		gridpane.add(secondChannel, 1, 0);

		return gridpane;
	}

	public void setBetweenBatchChartHandler(PopOverHandler<CommentPopupContent> betweenBatchChartHandler) {
		this.betweenBatchChartHandler = betweenBatchChartHandler;
	}

	/**
	 * A null profile returns at once and leaves the current start panel as it is. Otherwise the
	 * right top and left center are cleared before rebuilding.
	 */
	public void setStartPanelReference(Profile profile, AppModel appModel) {
		if (profile == null) {
			return;
		}

		rightStartPanel.setTop(null);
		leftStartPanel.setCenter(null);

		Unit tempUnit = appModel.getPreferences().getPreferredUnit(Unit.CELSIUS);

		Roast roast = appModel.getCurrentReference();
		// The profile's goals are collected into one queue, and the same queue is handed to the
		// statistic calls below and finally to addOtherGoals.
		Queue<Goal> goals = new LinkedList<>();
		if (appModel.getData().getGoals().containsKey(profile.getId())) {
			goals.addAll(appModel.getData().getGoals().get(profile.getId()));
		}

		BetweenBatchLog betweenBatchLog = null;
		BetweenBatchModel betweenBatchModel = appModel.getBetweenBatchModel();

		statisticsPanel.reset(tempUnit);
		if (roast != null) {
			// Assumes the reference roast has a lot; its id keys the between-batch log and the
			// analysis.
			betweenBatchLog = appModel.getData().getBetweenBatchLogs().get(roast.getLot().getId());

			statisticsPanel.init(roast);

			statisticsPanel.setNotes(roast.getNotes());
			statisticsPanel.setProfileNotes(profile.getNotes());

			statisticsPanel.addStatisticMeasure("chargeTemperature", roast, goals, m_("Charge") + " " + m_("beanTemperature"));

			for (String curveName : roast.getCurves().keySet()) {
				final String chargeTemp = "chargeTemperature-" + curveName;
				statisticsPanel.addStatisticMeasure(chargeTemp, roast, m_("Charge") + " " + m_(curveName));
			}

			statisticsPanel.addStatisticCurveStart("gas", roast);
			statisticsPanel.addStatisticCurveStart("airflow", roast);
			statisticsPanel.addStatisticMeasure("ambientTemperature", roast);

			RoastingComment firstCrackComment = roast.getComments().stream().filter(c -> "firstCrack".equals(c.getEvent()))
					.findFirst().orElse(null);
			if (firstCrackComment != null) {
				statisticsPanel.addTime("firstCrack", firstCrackComment.getTime(), goals);
			}

			statisticsPanel.addTime("developmentTime", roast, goals);
			statisticsPanel.addStatisticMeasure("developmentTimeRatio", roast, goals);
			statisticsPanel.addTime("duration", roast.getDuration().longValue(), goals);

			statisticsPanel.addStatisticMeasure("endTemperature", roast, goals, m_("End") + " " + m_("beanTemperature"));

			for (String curveName : roast.getCurves().keySet()) {
				final String endTemp = "endTemperature-" + curveName;
				statisticsPanel.addStatisticMeasure(endTemp, roast, m_("End") + " " + m_(curveName));
			}

			statisticsPanel.addStatisticMeasure("startWeight", roast.getStartWeight(), goals);
			statisticsPanel.addStatisticMeasure("endWeight", roast.getEndWeight(), goals);
			// Weight loss in percent is the negated weight change times 100, so a change of -0.15
			// shows as 15 percent.
			statisticsPanel.addStatisticMeasure("weightLoss", new Measure(-roast.getWeightChange() * 100, Unit.PERCENT), goals);

			statisticsPanel.addStatisticMeasure("roastValue", roast, goals);
			statisticsPanel.addStatisticMeasure("roastValue2", roast, goals);

			statisticsPanel.addOtherGoals(goals);

			commentsPreviewPanel.setTemperatureUnit(appModel.getPreferences().getUnit(Unit.CELSIUS));
			commentsPreviewPanel.reset();
			if (!roast.getComments().isEmpty()) {
				// The bean temperature curve may be absent from the map, in which case null is
				// passed along with the comments.
				final Curve curve = roast.getCurves().get("beanTemperature");
				commentsPreviewPanel.setComments(roast.getComments(), curve);
				commentsPreviewPanel.setVisible(true);
			}
			else {
				commentsPreviewPanel.setVisible(false);
			}

			Analysis analysis = appModel.getData().getAnalyses().get(roast.getLot().getId());
			qualityPanel.setAnalysis(analysis, roast);

			qualityPanel.setBlendComponents(profile.getComponents(), appModel.getData());

			// The profile statistics panel is shown only when a reference roast exists; otherwise
			// a reference info panel takes its place.
			rightStartPanel.setCenter(profilePanel);
		} else {
			ReferenceInfoPanel referenceInfoPanel = new ReferenceInfoPanel();
			referenceInfoPanel.getStyleClass().add("padding-top-right");
			rightStartPanel.setCenter(referenceInfoPanel);
		}

		// The preview button is offered only when the reference roast has curves; otherwise any
		// open preview window is hidden.
		if (roast != null && !roast.getCurves().isEmpty()) {
			ReferenceChartPanel.updateWindow(appModel, roast);
			final Button previewButton = statisticsPanel.getPreviewChartButton();
			previewButton.setVisible(true);
			previewButton.setOnAction(e -> ReferenceChartPanel.showWindow(appModel, roast, previewButton));
		} else {
			statisticsPanel.getPreviewChartButton().setVisible(false);
			ReferenceChartPanel.hideWindow();
		}

		// set up the between batch panel
		if (appModel.getPreferences().isBetweenBatchProtocolEnabled()) {
			// With the between-batch protocol on, preparation moves to the top of the right panel
			// and the between-batch panel takes the left center; with it off, preparation fills
			// the left center.
			rightStartPanel.setTop(preparationPanel);

			if (betweenBatchModel != null) {
				// dispose of any existing chart
				if (betweenBatchChartWrapper != null) {
					// The previous chart is disposed before a new one is built, so only one chart
					// is alive at a time.
					betweenBatchChartWrapper.dispose();
				}

				CurveChart betweenBatchChart = new CurveChart(1, null);
				betweenBatchChart.setValueAxisLabel(tempUnit, m_(tempUnit));

				betweenBatchChartWrapper = new BetweenBatchChartWrapper();
				betweenBatchChartWrapper.init(betweenBatchChart);
				// The chart is shown only while a profile is selected.
				betweenBatchChartWrapper.setVisible(appModel.getSelectedProfile() != null);

				if (betweenBatchChartHandler != null) {
					betweenBatchChartWrapper.getChartViewer().addEventHandler(MouseEvent.MOUSE_PRESSED, new WeakEventHandler<>(betweenBatchChartHandler));
					betweenBatchChartWrapper.getChartViewer().addEventHandler(MouseEvent.MOUSE_RELEASED, new WeakEventHandler<>(betweenBatchChartHandler));
				}

				// Only channels visible on charts are plotted. Each curve is shifted by the
				// between-batch start time, so a sample 90 s after the start plots at 90000 ms.
				for (Channel channel : betweenBatchModel.getChannels()) {
					if (!channel.isVisible(Channel.Visibility.CHART)) {
						continue;
					}

					CurveModel curveModel = betweenBatchModel.getCurveModel(channel);
					if (curveModel.getModel(LinearInterpolationCurveModel.class) != null) {
						// Add tail curve model to ensure that interpolation shows end of between batch phase
						final CurveModel betweenBatchEnd = new TailCurveModel(curveModel,
								() -> betweenBatchModel.getStartDate().getTime());
						curveModel = betweenBatchEnd;
					}
					// display the time since the start of the between batch phase
					final CurveModel startDatePredecessor = new OffsetCurveModel(curveModel,
							t -> t - betweenBatchModel.getStartDate().getTime());
					curveModel = startDatePredecessor;
					betweenBatchChart.putPrimaryCurveModel(curveModel, channel.getColor());
				}

				// overlay the reference curves
				if (betweenBatchLog != null && !betweenBatchLog.isEmpty()) {
					// The between-batch log is only set when a reference roast exists, so roast is
					// non-null here. Reference curves are drawn in gray, anchored at the roast's
					// start date, and converted to the preferred unit when one is configured.
					final Map<String, Curve> bblCurves = betweenBatchLog.getCurves(appModel.getActiveChannels());
					for (Map.Entry<String, Curve> entry : bblCurves.entrySet()) {
						final java.awt.Color color = java.awt.Color.GRAY;

						StandardCurveModel rootModel = new StandardCurveModel(Measures.curveNameForReference(Measures.curveNameForBetweenBatch(entry.getKey())),
								roast.getStartDate(), entry.getValue().getUnit());

						rootModel.setValues(entry.getValue());

						CurveModel model = rootModel;

						final Unit preferredUnit = appModel.getPreferences().getPreferredUnit(rootModel.getUnit());

						if (preferredUnit != null) {
							model = new ConverterCurveModel(model, preferredUnit);
						}

						betweenBatchChart.putPrimaryCurveModel(model, color);
					}

					betweenBatchChart.setPrimaryCurveName(Measures.curveNameForReference(Measures.curveNameForBetweenBatch("beanTemperature")));

					// Markers sit at 0 for the end of the previous roast, at the recorded
					// lowest-temperature time if any, and at the log's duration for the start of
					// the next roast.
					betweenBatchChart.addTimeMarker(0L, m_("End of roast"));

					if (betweenBatchLog.getLowestTemperatureTime() != null) {
						betweenBatchChart.addTimeMarkerAtCenter(betweenBatchLog.getLowestTemperatureTime(), m_("Lowest temperature"));
					}

					betweenBatchChart.addTimeMarkerAtBottom(betweenBatchLog.getDuration(), m_("Start of roast"));

					for (RoastingComment comment : betweenBatchLog.getComments()) {
						betweenBatchChart.addComment(comment, Defaults.COLOR_COMMENTS, "beanTemperature");
					}
				}

				// The timer starts from the time elapsed since the between-batch phase began.
				showBetweenBatchTimer(NanoTime.currentTimeMillis() - appModel.getBetweenBatchModel().getStartDate().getTime());
				betweenBatchPanel.setChart(betweenBatchChartWrapper);
			} else {
				// With the protocol enabled but no active between-batch model, the panel is shown
				// without a chart.
				betweenBatchPanel.setChart(null);
			}
			leftStartPanel.setCenter(betweenBatchPanel);
		} else {
			// Without the protocol, any between-batch timer animation is undone.
			hideBetweenBatchTimer();
			leftStartPanel.setCenter(preparationPanel);
		}
	}

	/**
	 * Shows the comment hint once. Closing the bubble adds the hint to the set, so later calls
	 * skip it. The anchor is taken in screen coordinates now, which needs the center panel to be
	 * in a window, since localToScreen otherwise returns null. The bubble is shown later via
	 * runLater.
	 */
	public void initCommentsPanel(EnumSet<AppModel.Hint> hints) {
		if (!hints.contains(AppModel.Hint.COMMENTS)) {

			final Point2D anchor = centerPanel.localToScreen(centerPanel.getWidth() / 2, centerPanel.getHeight() / 2);
			Platform.runLater(() -> PopOverBubble.builder()
					.closable(true)
					.withoutDetachable()
					.onClose(() -> hints.add(AppModel.Hint.COMMENTS))
					.maximumWidth(360)
					.withHeader(m_("Click anywhere on the chart to add a comment"), Icon.TIP.load("icon--muted"))
					.withContent(m_(
							"To add a comment simply click on the chart. The comment will appear at the exact time where you clicked. You can of course change the time if you want!"))
					.build()
					.showAt(centerPanel, PopOver.ArrowLocation.BOTTOM_CENTER, anchor.getX(), anchor.getY()));
		}
	}

	/**
	 * Divider positions are read before populateStatusPanel, which may schedule a reset of the
	 * references divider. The restore here is queued after that reset, so the saved positions are
	 * applied last. Both splitters must already have a divider.
	 */
	@Override
	public void settingsChanged(AppModel appModel) {

		final double ctrPosition = centerToRightSplitter.getDividers().get(0).getPosition();
		final double rtcPosition = referencesToChannelsSplitter.getDividers().get(0).getPosition();
		populateStatusPanel(appModel);

		Platform.runLater(() -> {
			referencesToChannelsSplitter.getDividers().get(0).setPosition(rtcPosition);
			centerToRightSplitter.getDividers().get(0).setPosition(ctrPosition);
		});

		Preferences preferences = appModel.getPreferences();
		final Unit weightUnit = preferences.getWeightUnit();
		preparationPanel.setUnit(weightUnit);
		preparationPanel.updateLotLabels(appModel);
		preparationPanel.refreshReplacementLots();

		Profile profile = appModel.getSelectedProfile();
		Machine machine = appModel.getSelectedMachine();
		// The start weight comes from the profile's batch size, or else from the machine's
		// capacity, converted to the preferred weight unit. When neither is available it is left
		// unchanged.
		if (profile != null && profile.getBatchSize() != null) {
			preparationPanel.setStartWeight(profile.getBatchSize().toUnit(weightUnit).getAmount());
		}
		else if (machine != null && machine.getCapacity() != null) {
			preparationPanel.setStartWeight(machine.getCapacity().toUnit(weightUnit).getAmount());
		}
		// Rebuilds the start panel from the currently selected profile, which also rebuilds the
		// between-batch chart.
		setStartPanelReference(appModel.getSelectedProfile(), appModel);

		updateLiveGoalsAndStatistics(preferences);

		updateMachineControls(appModel);
	}

	/**
	 * Hides or shows the goal statistics according to the preference and refreshes the goal grid
	 * so its cells pick up changed settings.
	 */
	private void updateLiveGoalsAndStatistics(Preferences preferences) {
		statisticsPanel.setGoalStstisticsVisible(!preferences.isHideGoalStatisticsEnabled());
		getActiveGoalEmptyStateGrid().getGridView().refresh();
	}

	/**
	 * Each slider is re-initialized and then shown only if one of its channels is active; the
	 * grouping matches getControlSlider, with customControl driving the gas slider. The toggle bar
	 * learns whether sliders or state buttons exist. The auto-start factory is set only in
	 * MACHINE_EVENT mode and cleared otherwise.
	 */
	private void updateMachineControls(AppModel appModel) {
		gasControl.init(appModel);
		setTemperatureControl.init(appModel);
		airflowControl.init(appModel);
		speedControl.init(appModel);

		final boolean gasControlVisible = appModel.isChannelActive("gasControl") || appModel.isChannelActive("customControl");
		final boolean setTemperatureControlVisible = appModel.isChannelActive("setTemperatureControl");
		final boolean airflowControlVisible = appModel.isChannelActive("airflowControl")
				|| appModel.isChannelActive("drumPressureControl")
				|| appModel.isChannelActive("fanSpeedControl");
		final boolean speedControlVisible = appModel.isChannelActive("drumSpeedControl");

		final boolean slidersVisible = gasControlVisible || setTemperatureControlVisible || airflowControlVisible
				|| speedControlVisible;
		final boolean buttonsVisible = controlStateContainer.updateControls(appModel);
		controlToggleBar.controlsChanged(slidersVisible, buttonsVisible);

		gasControl.getToggle().setDisplayable(gasControlVisible);
		setTemperatureControl.getToggle().setDisplayable(setTemperatureControlVisible);
		airflowControl.getToggle().setDisplayable(airflowControlVisible);
		speedControl.getToggle().setDisplayable(speedControlVisible);

		airflowControl.initButtons();
		speedControl.initButtons();

		setAutoStartSourceFactory(AppModel.AutoStartMode.MACHINE_EVENT.equals(appModel.getAutoStartMode())
				? appModel.getAutoStartSourceFactory()
				: null);

		boolean buttonsOnTop = appModel.getPreferences().isSliderControlButtonsOnTop();
		gasControl.setButtonsOnTop(buttonsOnTop);
		setTemperatureControl.setButtonsOnTop(buttonsOnTop);
		airflowControl.setButtonsOnTop(buttonsOnTop);
		speedControl.setButtonsOnTop(buttonsOnTop);
	}

	/**
	 * A message box with the same text is removed first, so showing a message again moves it to
	 * the end instead of duplicating it. The box's style classes are replaced with info-message
	 * plus the given class. A button, if given, is pushed to the right edge by a growing spacer.
	 * The returned box is what removeMessagePanel expects.
	 */
	public MessageBox showMessagePanel(String message, String styleClass, Button button) {
		for (Iterator<Node> it = messagePanel.getChildren().iterator(); it.hasNext();) {
			Node node = it.next();
			if (node instanceof MessageBox) {
				MessageBox messageBox = (MessageBox) node;
				if (messageBox.getText().equals(message)) {
					// if this message already existed previously, remove it
					it.remove();
				}
			}
		}

		MessageBox messageBox = new MessageBox();
		messageBox.getStyleClass().clear();
		messageBox.getStyleClass().add("info-message");
		messageBox.getStyleClass().add(styleClass);
		messageBox.setText(message);

		if (button != null) {
			final Region spacer = new Region();
			spacer.setMinWidth(10);
			spacer.setMaxWidth(Double.MAX_VALUE);
			HBox.setHgrow(spacer, Priority.ALWAYS);

			button.setMinWidth(Region.USE_PREF_SIZE);
			button.getStyleClass().add("button--plain");
			messageBox.getChildren().add(spacer);
			messageBox.getChildren().add(button);
		}

		messagePanel.getChildren().add(messageBox);
		return messageBox;
	}

	public void removeMessagePanel(Pane messageBox) {
		messagePanel.getChildren().remove(messageBox);
	}

	/**
	 * The warning style applies only while a source factory is set and auto-start is not ready; a
	 * null factory always clears it.
	 */
	private void updateAutoStartStyle() {
		if (getAutoStartSourceFactory() != null && !getAutoStartReady()) {
			bottomPanel.getStyleClass().add(WARNING_PLAYER_BAR_STYLE);
			controlToggleBar.getStyleClass().add(WARNING_PLAYER_BAR_STYLE);
		} else {
			bottomPanel.getStyleClass().remove(WARNING_PLAYER_BAR_STYLE);
			controlToggleBar.getStyleClass().remove(WARNING_PLAYER_BAR_STYLE);
		}
	}

	/**
	 * Detaches the chart from the panel before disposing it, then clears the field so
	 * getBetweenBatchChart returns null and the next rebuild has nothing to dispose.
	 */
	public void disposeBetweenBatchChart() {
		if (betweenBatchChartWrapper != null) {
			betweenBatchPanel.setChart(null);

			betweenBatchChartWrapper.dispose();
			betweenBatchChartWrapper = null;
		}
	}

}
