/*
 * Drives the main roasting window loaded from FXML: initialize wires the bindings, listeners and
 * animations once, and the application then fills the window through the populate, set and show
 * methods. Production and task entries live in observable lists seen through filtered views, and
 * the toggle handlers swap the filter predicates. populateStatusPanel builds one readout per
 * status channel into a name-keyed map, and updateStatusPanels later pushes the latest curve
 * values into those readouts and the control sliders. setStartPanelReference fills the pre-roast
 * panels with statistics, a preview chart and an optional between-batch chart. settingsChanged
 * reruns those builders on the JavaFX thread after a settings change.
 */
package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.ui.JavaFxApplicationState;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.ChannelStatusLabel;
import com.pelviria.roastingintelligence.ui.components.CommentPopupContent;
import com.pelviria.roastingintelligence.ui.components.ControlSlider;
import com.pelviria.roastingintelligence.ui.components.ControlToggleBar;
import com.pelviria.roastingintelligence.ui.components.MessageBox;
import com.pelviria.roastingintelligence.ui.components.PercentageLabel;
import com.pelviria.roastingintelligence.ui.components.PopOverBubble;
import com.pelviria.roastingintelligence.ui.components.ReferenceInfoPanel;
import com.pelviria.roastingintelligence.ui.components.StatusDot;
import com.pelviria.roastingintelligence.ui.components.TimerLabel;
import com.pelviria.roastingintelligence.ui.components.ToggleSwitch;
import com.pelviria.roastingintelligence.ui.components.Tooltip;
import com.pelviria.roastingintelligence.ui.util.ChartUtils;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;
import com.pelviria.roastingintelligence.ui.util.PopOverHandler;
import com.pelviria.util.model.Unit;

import java.net.URL;
import java.text.NumberFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.ResourceBundle;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.ParallelTransition;
import javafx.animation.RotateTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.geometry.VPos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Separator;
import javafx.scene.control.Skin;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.skin.ScrollPaneSkin;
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
import javafx.scene.layout.TilePane;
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
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Goal;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.MeasurementModel;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.model.impl.ConverterCurveModel;
import org.pelviria.roastingintelligence.model.impl.OffsetCurveModel;
import org.pelviria.roastingintelligence.model.impl.StandardCurveModel;
import org.pelviria.roastingintelligence.ui.chart.CurveChart;
import org.pelviria.roastingintelligence.util.CollectionUtil;
import org.pelviria.roastingintelligence.util.Measures;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.NanoTime;
import org.jfree.chart.fx.ChartViewer;

/**
 * Each FXML field below is injected before initialize runs, so none of the bindings or listeners
 * set up there can be created in the constructor or the instance initializer.
 */
public class MainPanelController implements Initializable, SettingsListener {

    private final NumberFormat numberFormat;

    // FXML nodes
    @FXML
    private BorderPane mainContainer;
    @FXML private BorderPane centerPanel;
    @FXML private VBox messagePanel;
    @FXML private VBox statusPanel;
    @FXML private Pane rightPanel;
    @FXML private GridPane bottomPanel;
    @FXML private AnchorPane sidebarMenu;
    @FXML private Button commentsSidebarButton;
    @FXML private Button productionSidebarButton;
    @FXML private Button tasksSidebarButton;
    @FXML private Label tasksTodoTag;
    @FXML private SlidingPanel slidingPanel;
    @FXML private ProductionSidebar productionPanel;
    @FXML private CommentsPanel commentsSlidingPanel;
    @FXML private SupportSidebar supportSlidingPanel;
    @FXML private ToggleButton toggleButtonAll;
    @FXML private ToggleButton toggleButtonRoasted;
    @FXML private ToggleButton toggleButtonScheduled;
    @FXML private ToggleButton toggleButtonTasksAll;
    @FXML private ToggleButton toggleButtonTasksClosed;
    @FXML private ToggleButton toggleButtonTasksOpen;
    @FXML private ControlToggleBar controlToggleBar;
    @FXML private VBox syncPanel;
    @FXML private TasksPanel tasksSlidingPanel;
    @FXML private PreparationPanel preparationPanel;
    @FXML private Tab chartTab;
    @FXML private TitledPane commentsPanel;
    @FXML private Button supportButton;
    @FXML private Button syncButton;
    @FXML private Button preferencesButton;
    @FXML private Button primaryButton;
    @FXML private ToggleSwitch replaySwitch;
    @FXML private StatusDot replayStatusDot;
    @FXML private Label replayStatusLabel;
    @FXML private HBox replayStatusContainer;
    @FXML private Button secondaryButton;
    @FXML private HBox switchProfilePanel;
    @FXML private Button switchProfileButton;
    @FXML private Label profileLabel;
    @FXML private TextFlow statusLabel;
    @FXML private HBox sourceStatusPanel;
    @FXML private StatusDot sourceStatusDot;
    @FXML private Label sourceStatusLabel;
    @FXML private HBox timerPanel;
    @FXML private TimerLabel betweenBatchTimerLabel;
    @FXML private TimerLabel timerLabel;
    @FXML private TimerLabel secondaryTimerLabel;
    @FXML private PercentageLabel percentageLabel;
    @FXML private SplitPane startPanel;
    @FXML private BorderPane leftStartPanel;
    @FXML private BorderPane rightStartPanel;
    @FXML private ScrollPane profilePanel;
    @FXML private StatisticsPanel statisticsPanel;
    @FXML private QualityPanel qualityPanel;
    @FXML private CommentsGrid commentsPreviewPanel;
    @FXML private BetweenBatchPanel betweenBatchPanel;
    @FXML private VBox referenceSidebar;
    @FXML private VBox channelWrapper;
    @FXML private ScrollPane channelScrollPane;
    @FXML private TitledPane referencePanel;
    @FXML private TilePane referenceContentPanel;
    @FXML private Button commentConfigurationButton;
    @FXML private VBox upcomingCommentsPanel;
    @FXML private GridPane controlPanel;
    @FXML private ControlSlider gasControl;
    @FXML private ControlSlider airflowControl;
    @FXML private ControlSlider speedControl;
    @FXML private ControlSlider setTemperatureControl;
    @FXML private ScrollPane rightScroller;
    @FXML private Group scalableContent;
    @FXML private CurveChart betweenBatchChart;

    /**
     * Mouse handler attached to each between-batch chart viewer that setStartPanelReference
     * creates; it must be set before that method runs, since a later call only stores it for the
     * next rebuild.
     */
    private PopOverHandler<CommentPopupContent> betweenBatchChartHandler;
    /**
     * Kept after showMachineErrorPanel so that settingsChanged can remove this exact box once the
     * selected machine has channels.
     */
    private MessageBox machineErrorPanel;
    private RotateTransition syncAnimation;
    private MessageListener messageListener;
    /**
     * Connection state from setConnected and setDisconnected; with the override flag below it
     * feeds the disable bindings of the primary and secondary buttons built in populateStartPanel.
     */
    private final BooleanProperty connectedProperty = new SimpleBooleanProperty();
    private final BooleanProperty connectedOverrideProperty = new SimpleBooleanProperty();
    private String statusText;
    /**
     * Holds both Roast and Scheduled entries; the populate methods replace only the entries of
     * their own type, so the two kinds coexist in one list.
     */
    private final ObservableList<Object> observableProductionList = FXCollections.observableArrayList();
    /**
     * View shown by the production list; the predicate set in toggleProductionList picks roasted
     * entries, scheduled entries or everything (null predicate).
     */
    private final FilteredList<Object> filteredProductionList = new FilteredList<>(observableProductionList);
    private final ObservableList<WorkerTask> observableTasksList = FXCollections.observableArrayList();
    /**
     * View shown by the tasks panel; toggleTasksList swaps its predicate between closed, open and
     * all tasks.
     */
    private final FilteredList<WorkerTask> filteredTasksList = new FilteredList<>(observableTasksList);
    /**
     * Readouts keyed by channel name in insertion order, rebuilt by populateStatusPanel and looked
     * up by updateStatusPanels and propagateValueToSlider; a channel without an entry gets no
     * readout update.
     */
    private final Map<String, ChannelStatusLabel> channelStatusPanels = new LinkedHashMap<>();
    /**
     * Height of the channel wrapper not taken by the scalable readouts, captured when scaling
     * starts; a negative value means it has not been measured yet.
     */
    private double scalingResidualHeight;

    {
        // Starts at -1 so the first scaling pass in handleReadoutsScaling measures the residual
        // height instead of using a stale value.
        scalingResidualHeight = -1;
        numberFormat = NumberFormat.getNumberInstance();
    }

    @Override
    public void initialize(final URL location, final ResourceBundle resources) {
        // Every sidebar button without its own tooltip gets one whose text is bound to the button
        // text, so a later text change also updates the tooltip.
        sidebarMenu.lookupAll(".button").forEach(b -> {
            final Button button = (Button) b;
            if (button.getTooltip() == null) {
                final Tooltip tooltip = new Tooltip();
                tooltip.textProperty().bind(button.textProperty());
                button.setTooltip(tooltip);
            }
        });
        // ------------------------------------------ STATUS MESSAGES PADDING
        //
        messagePanel.paddingProperty().bind(Bindings.createObjectBinding(() -> {
            // The message area gets 8 px padding only while at least one child is visible, so an
            // empty panel takes no space; the binding depends on the child list, so it is
            // recomputed when boxes are added or removed.
            return messagePanel.getChildren().stream().anyMatch(Node::isVisible) ? new Insets(8) : new Insets(0);
        }, messagePanel.getChildren()));
        // ------------------------------------------ SYNC BUTTON
        //
        syncAnimation = new RotateTransition(Duration.millis(3500), syncButton.getGraphic());
        // The rotation repeats until stopped, turning the sync icon 350 degrees every 3.5 seconds;
        // callers start and stop it through getSyncAnimation.
        syncAnimation.setCycleCount(Animation.INDEFINITE);
        syncAnimation.setByAngle(350);
        // ------------------------------------------ PRODUCTION LIST
        //
        toggleButtonAll.textProperty().bind(Bindings.createStringBinding(() -> {
            // The three toggle labels count the unfiltered list, so with 3 roasts and 2 scheduled
            // entries they read "5 Total", "3 Roasted" and "2 Remaining" whichever filter is
            // active.
            return observableProductionList.size() + " " + Messages.m_("Total");
        }, observableProductionList));
        toggleButtonRoasted.textProperty().bind(Bindings.createStringBinding(() -> {
            return observableProductionList.stream().filter(e -> e instanceof Roast).count() + " " + Messages.m_("Roasted");
        }, observableProductionList));
        toggleButtonScheduled.textProperty().bind(Bindings.createStringBinding(() -> {
            return observableProductionList.stream().filter(e -> e instanceof Scheduled).count() + " " + Messages.m_("Remaining");
        }, observableProductionList));
        productionPanel.getListView().setItems(filteredProductionList);
        // The list view is hidden when there is nothing at all or when the current filter leaves
        // nothing, so an empty list is never drawn.
        productionPanel.getListView().visibleProperty().bind(Bindings.createBooleanBinding(() -> {
            return !observableProductionList.isEmpty() && !filteredProductionList.isEmpty();
        }, observableProductionList, filteredProductionList));
        // ------------------------------------------ TASKS LIST
        //
        tasksSidebarButton.managedProperty().bind(tasksSidebarButton.visibleProperty());
        tasksSlidingPanel.getListView().setItems(filteredTasksList);
        // Counts and labels are recomputed on every change to the full task list; the to-do tag
        // shows the open count and is hidden at zero, so 4 tasks with 1 open give "4 Total", "3
        // Closed" only if the other three report closed.
        observableTasksList.addListener((ListChangeListener.Change<? extends WorkerTask> c) -> {
            toggleButtonTasksAll.setText(observableTasksList.size() + " " + Messages.m_("Total"));
            toggleButtonTasksClosed.setText(observableTasksList.stream().filter(e -> e.isClosed()).count() + " " + Messages.m_("Closed"));
            final long todoCount = observableTasksList.stream().filter(e -> e.isOpen()).count();
            toggleButtonTasksOpen.setText(todoCount + " " + Messages.m_("Open"));
            tasksTodoTag.setText(String.valueOf(todoCount));
            tasksTodoTag.setVisible(todoCount > 0);
        });
        // ------------------------------------------ MAIN BUTTONS
        //
        primaryButton.managedProperty().bind(primaryButton.visibleProperty());
        secondaryButton.managedProperty().bind(secondaryButton.visibleProperty());
        // The sliding panel shrinks the center panel only while the start panel is showing there,
        // as the supplier is evaluated against the current center node.
        slidingPanel.setShrinkingPane(centerPanel, () -> centerPanel.getCenter() == startPanel);
        // ------------------------------------------ CONTROL TOGGLE BAR
        //
        controlToggleBar.init(controlPanel, rightPanel, gasControl, setTemperatureControl, airflowControl, speedControl);
        // ------------------------------------------ SWITCH PROFILE BUTTON
        //
        switchProfileButton.setGraphic(Icon.SWITCH.load());
        // ------------------------------------------ INFOPANELS....
        replaySwitch.managedProperty().bind(replaySwitch.visibleProperty());
        // Switch label, status dot and status label all follow the switch's on property, so the
        // three stay in step without extra listeners.
        replaySwitch.textProperty().bind(Bindings.createStringBinding(() -> {
            return replaySwitch.isOn() ? Messages.m_("Replay on") : Messages.m_("Replay off");
        }, replaySwitch.onProperty()));
        replayStatusContainer.visibleProperty().bind(replaySwitch.visibleProperty());
        replayStatusDot.statusProperty().bind(Bindings.createObjectBinding(() -> {
            return replaySwitch.isOn() ? StatusDot.Status.ON : StatusDot.Status.OFF;
        }, replaySwitch.onProperty()));
        replayStatusLabel.textProperty().bind(Bindings.createStringBinding(() -> {
            return replaySwitch.isOn() ? Messages.m_("Replay on") : Messages.m_("Replay off");
        }, replaySwitch.onProperty()));
        timerPanel.managedProperty().bind(timerPanel.visibleProperty());
        timerLabel.managedProperty().bind(timerLabel.visibleProperty());
        secondaryTimerLabel.managedProperty().bind(secondaryTimerLabel.visibleProperty());
        percentageLabel.managedProperty().bind(percentageLabel.visibleProperty());
        upcomingCommentsPanel.managedProperty().bind(upcomingCommentsPanel.visibleProperty());
        // The reference sidebar stays visible while either the reference panel or the comments
        // panel is visible and hides only when both are hidden.
        referenceSidebar.visibleProperty().bind(referencePanel.visibleProperty().or(commentsPanel.visibleProperty()));
        // ------------------------------------------ REFERENCE CONTENT PANEL COLUMNS ADJUSTMENT
        //
        referenceContentPanel.widthProperty().addListener((ChangeListener<Number>) (s, o, n) -> {
            final Insets padding = referenceContentPanel.getPadding();
            final double columWidth = (n.doubleValue() - 1.0 - padding.getLeft() - padding.getRight()
                - referenceContentPanel.getHgap() * (referenceContentPanel.getPrefColumns() - 1)) / referenceContentPanel.getPrefColumns();
            referenceContentPanel.getChildren().stream().filter((Node t) -> t instanceof Region).map((Node t) -> (Region) t)
                .forEach(region -> {
                    // Setting both preferred and maximum width to the column width keeps each tile
                    // from growing past its column.
                    region.setPrefWidth(columWidth);
                    region.setMaxWidth(columWidth);
                });
        });
        // //////////////////////////////////////////////////////////////////////
        // TOOLTIPS
        //
        JavaFxUtil.configureTooltips(sidebarMenu);
        JavaFxUtil.configureTooltips(slidingPanel);
        // -------------------------------------------------------------------------
        // Main scroller binding for scaling readouts
        //
        channelScrollPane.skinProperty().addListener((ChangeListener<Skin<?>>) (s, o, n) -> {
            Platform.runLater(() -> {
                final ScrollBar verticalScrollBar = ((ScrollPaneSkin) channelScrollPane.getSkin()).getVerticalScrollBar();
                verticalScrollBar.visibleProperty().addListener((b, o2, n2) -> {
                    // Redo the scaling step later, once the layout has been updated
                    Platform.runLater(this::handleReadoutsScaling);
                });
                channelScrollPane.heightProperty().addListener((ChangeListener<Number>) (s2, o2, n2) -> {
                    Platform.runLater(this::handleReadoutsScaling);
                });
            });
        });
        // The right-hand scroller gets the same listeners, because its scroll bar and height
        // changes also alter the space left for the readouts.
        rightScroller.skinProperty().addListener((ChangeListener<Skin<?>>) (s, o, n) -> {
            Platform.runLater(() -> {
                final ScrollBar verticalScrollBar = ((ScrollPaneSkin) rightScroller.getSkin()).getVerticalScrollBar();
                verticalScrollBar.visibleProperty().addListener((b, o2, n2) -> {
                    // If the scrollbar becomes visible, the layout might change
                    Platform.runLater(this::handleReadoutsScaling);
                });
                rightScroller.heightProperty().addListener((ChangeListener<Number>) (s2, o2, n2) -> {
                    Platform.runLater(this::handleReadoutsScaling);
                });
            });
        });
        // -------------------------------------------------------------------------
        // Adjust the height in case the status panel has changed geometry (capped at 240)
        //
        statusPanel.heightProperty().addListener((ChangeListener<Number>) (s, o, n) -> {
            // The scroll pane's minimum height follows the status panel, adding the replay
            // container and 10 px when it is visible, and never exceeds 240; for example 180 + 10
            // + 30 = 220 is used as is, while 300 becomes 240.
            if (replayStatusContainer.isVisible()) {
                final double h = statusPanel.getHeight() + 10 + replayStatusContainer.getHeight();
                channelScrollPane.setMinHeight(h < 240 ? h : 240);
            } else {
                channelScrollPane.setMinHeight(statusPanel.getHeight() < 240 ? statusPanel.getHeight() : 240);
            }
        });
        // -------------------------------------------------------------------------
        // Between-batch timer follows the opacity of the between-batch chart
        betweenBatchTimerLabel.opacityProperty().bind(betweenBatchPanel.chartOpacityProperty());
        JavaFxUtil.setDefaultLineSpacing(mainContainer);
    }

    /**
     * Shrinks the readouts so they fit the viewport without scrolling: once scaled, or once the
     * scroll bar's visible amount drops under 1.0 (content taller than the viewport), the scale
     * becomes (viewport height - residual height) / readout height, clamped to 1 by scaleReadouts.
     * With a 400 px viewport, 60 px residual and 500 px readouts the scale is 340 / 500 = 0.68.
     */
    private void handleReadoutsScaling() {
        final ScrollBar verticalScrollBar = ((ScrollPaneSkin) channelScrollPane.getSkin()).getVerticalScrollBar();
        final double vpH = channelScrollPane.getViewportBounds().getHeight();
        final double currentScaleY = statusPanel.getScaleY();
        if (currentScaleY < 1.0) {
            // The residual is measured once when scaling starts and reused afterwards, because the
            // wrapper's height changes as the readouts are scaled down.
            if (scalingResidualHeight < 0.0) {
                // We just scaled: we need to compute the offset
                scalingResidualHeight = channelWrapper.getHeight() - scalableContent.getBoundsInLocal().getHeight();
            }
            scaleReadouts((vpH - scalingResidualHeight) / statusPanel.getHeight());
        } else if (verticalScrollBar.getVisibleAmount() < 1.0) {
            // We need to scale too
            scalingResidualHeight = channelWrapper.getHeight() - scalableContent.getBoundsInLocal().getHeight();
            scaleReadouts((vpH - scalingResidualHeight) / statusPanel.getHeight());
        } else {
            // No need to scale, but we probably need to cancel scaling
            scalingResidualHeight = -1.0;
            if (currentScaleY < 1) {
                scaleReadouts(1.0); // Restore readouts to actual size...
            }
        }
    }

    private void scaleReadouts(final double scale) {
        // The scale is capped at 1, so the readouts are only shrunk, never enlarged beyond their
        // natural size; both axes get the same factor to keep proportions.
        final double s = Math.min(1.0, scale);
        statusPanel.setScaleX(s);
        statusPanel.setScaleY(s);
    }

    @FXML
    protected void showHomepage(final Event event) {
        // Opens the product page through the application's document opener.
        RoastingIntelligenceApp.showDocument("https://homepage.example");
    }

    @FXML
    protected void toggleProductionList(final ActionEvent event) {
        // The list view is disabled while the predicate and selection mode change and re-enabled
        // afterwards.
        productionPanel.getListView().setDisable(true);
        if (toggleButtonRoasted.isSelected()) {
            // Only the roasted view allows multiple selection; the scheduled and full views fall
            // back to single selection.
            productionPanel.getListView().getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
            filteredProductionList.setPredicate((Object e) -> e instanceof Roast);
        } else if (toggleButtonScheduled.isSelected()) {
            productionPanel.getListView().getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
            filteredProductionList.setPredicate((Object e) -> e instanceof Scheduled);
        } else {
            productionPanel.getListView().getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
            // A null predicate shows every entry, which is the case when neither the roasted nor
            // the scheduled toggle is selected.
            filteredProductionList.setPredicate(null);
        }
        productionPanel.getListView().setDisable(false);
    }

    @FXML
    protected void toggleTasksList() {
        // Closed is checked before open, so if both toggles were selected the closed filter wins;
        // with neither selected all tasks are shown.
        if (toggleButtonTasksClosed.isSelected()) {
            filteredTasksList.setPredicate(t -> t.isClosed());
        } else if (toggleButtonTasksOpen.isSelected()) {
            filteredTasksList.setPredicate(t -> t.isOpen());
        } else {
            filteredTasksList.setPredicate(null);
        }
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

    public CurveChart getBetweenBatchChart() {
        return betweenBatchChart;
    }

    public SlidingPanel getSlidingPanel() {
        return slidingPanel;
    }

    public ProductionSidebar getProductionPanel() {
        return productionPanel;
    }

    public CommentsPanel getCommentsSlidingPanel() {
        return commentsSlidingPanel;
    }

    public SupportSidebar getSupportSlidingPanel() {
        return supportSlidingPanel;
    }

    public ListView<Object> getProductionList() {
        return productionPanel.getListView();
    }

    public TasksPanel getTasksPanel() {
        return tasksSlidingPanel;
    }

    public ObservableList<WorkerTask> getTasksList() {
        // Returns the unfiltered list, so callers that change it also update the counts and the
        // filtered view shown in the tasks panel.
        return observableTasksList;
    }

    public TitledPane getReferencePanel() {
        return referencePanel;
    }

    public TilePane getReferenceContentPanel() {
        return referenceContentPanel;
    }

    public TitledPane getCommentsPanel() {
        return commentsPanel;
    }

    public Button getCommentConfigurationButton() {
        return commentConfigurationButton;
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

    /**
     * Shrinks the timer panel to 80 %, starts it 120 px to the right and slides it to 10 % of its
     * width (30 px for a 300 px panel) while the main timer fades to half opacity, all over 500
     * ms; the between-batch label is managed at once but becomes visible only when the animation
     * ends.
     */
    public void showBetweenBatchTimer(final long initialTime) {
        final Duration duration = Duration.millis(500);
        final ScaleTransition shrinkTransition = new ScaleTransition(duration, timerPanel);
        shrinkTransition.setToX(0.80);
        shrinkTransition.setToY(0.80);
        betweenBatchTimerLabel.setTime(initialTime);
        betweenBatchTimerLabel.setManaged(true);
        timerPanel.setTranslateX(120);
        final TranslateTransition shiftTransition = new TranslateTransition(duration, timerPanel);
        shiftTransition.setToX(0.10 * timerPanel.getWidth());
        final FadeTransition fadeTransition = new FadeTransition(duration, timerLabel);
        fadeTransition.setToValue(0.5);
        final ParallelTransition parallelTransition = new ParallelTransition(shrinkTransition, shiftTransition, fadeTransition);
        parallelTransition.setOnFinished(e -> betweenBatchTimerLabel.setVisible(true));
        parallelTransition.play();
    }

    /**
     * Undoes every effect of showBetweenBatchTimer immediately, without animation, and zeroes the
     * between-batch time.
     */
    public void hideBetweenBatchTimer() {
        betweenBatchTimerLabel.setVisible(false);
        betweenBatchTimerLabel.setManaged(false);
        betweenBatchTimerLabel.setTime(0);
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

    public HBox getSourceStatusPanel() {
        return sourceStatusPanel;
    }

    public Label getSourceStatusLabel() {
        return sourceStatusLabel;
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

    public ControlSlider getSetTemperatureControl() {
        return setTemperatureControl;
    }

    public PreparationPanel getPreparationPanel() {
        return preparationPanel;
    }

    public void setMessageListener(final MessageListener messageListener) {
        this.messageListener = messageListener;
    }

    public ControlToggleBar getControlToggleBar() {
        return controlToggleBar;
    }

    /**
     * The text is kept in statusText so setSourceStatusValue can later append a live value below
     * it.
     */
    public void setConnected(final String text) {
        statusText = text;
        connectedProperty.set(true);
        sourceStatusDot.setStatus(StatusDot.Status.SUCCESS);
        sourceStatusLabel.setText(statusText);
    }

    public void setDisconnected() {
        statusText = Messages.m_("No sources connected");
        connectedProperty.set(false);
        sourceStatusDot.setStatus(StatusDot.Status.ERROR);
        sourceStatusLabel.setText(statusText);
    }

    /**
     * Writes the stored status text, a line break and the value with one decimal and its
     * translated unit; an amount of 201.26 gives " 201.3" followed by the unit, formatted with the
     * default locale.
     */
    public void setSourceStatusValue(final Measure value) {
        sourceStatusLabel.setText(statusText + "\n" + String.format(" %.1f %s", value.getAmount(), Messages.m_(value.getUnit())));
    }

    public boolean isConnectedOveride() {
        return connectedOverrideProperty.get();
    }

    public void setConnectedOveride(final boolean connectedOveride) {
        connectedOverrideProperty.set(connectedOveride);
    }

    /**
     * Replaces only the scheduled entries, keeping those not yet done plus the one whose id
     * matches the scheduled id in the application state even if done, then reapplies the current
     * filter through toggleProductionList.
     */
    public void populateProductionPanel(final Collection<Scheduled> scheduledRoasts, final JavaFxApplicationState state) {
        observableProductionList.removeIf(e -> e instanceof Scheduled);
        scheduledRoasts.stream().filter(e -> !e.isDone() || e.getId().equals(state.getScheduled()))
            .forEach(e -> observableProductionList.add(e));
        toggleProductionList(null);
    }

    public void populateProductionPanel(final Collection<Roast> roasts) {
        // Local midnight of today in the system zone; roasts started at or after it, and any roast
        // not yet synced regardless of date, are kept.
        final Instant midnight = LocalDate.now().atStartOfDay(ZoneOffset.systemDefault()).toInstant();
        observableProductionList.removeIf(e -> e instanceof Roast);
        // The stream is sorted by the reversed date comparator, and since each roast is inserted
        // at index 0 the final list holds the roasts in the comparator's own order, ahead of any
        // scheduled entries.
        roasts.stream().filter(e -> !e.getStartDate().toInstant().isBefore(midnight) || !e.isSynced())
            .sorted(Collections.reverseOrder(new Roast.DateComparator()))
            .forEach(e -> observableProductionList.add(0, e));
    }

    /**
     * Replaces all tasks in one step, so the change listener recounts once; the sidebar button is
     * shown when tasks arrive but is never hidden here.
     */
    public void populateTasksPanel(final Collection<WorkerTask> tasks) {
        observableTasksList.setAll(tasks);
        if (!tasks.isEmpty()) {
            tasksSidebarButton.setVisible(true);
        }
    }

    public void populateStartPanel(final AppModel appModel) {
        preparationPanel.init(appModel);
        final Text text = new Text();
        text.getStyleClass().add("heading");
        // The status heading shows the preparation panel's validation message and follows it as
        // the inputs change.
        text.textProperty().bind(preparationPanel.createValidationMessageBinding());
        statusLabel.getChildren().clear();
        statusLabel.getChildren().add(text);
        // Each button is disabled while neither a connection nor the override is present, or while
        // the validation binding is true; it is enabled when connected or overridden and
        // validation passes.
        primaryButton.disableProperty().bind(Bindings.and(connectedProperty.not(), connectedOverrideProperty.not())
            .or(preparationPanel.createValidationBinding(appModel)));
        secondaryButton.disableProperty().bind(Bindings.and(connectedProperty.not(), connectedOverrideProperty.not())
            .or(preparationPanel.createValidationBinding(appModel)));
        preparationPanel.requestFocus();
    }

    /**
     * Rebuilds the readouts from scratch: primary and rate-of-rise channels get a full-width
     * readout, while other channels are paired two per grid row, with separators between items.
     * For channels A primary, B and C plain, D with rate of rise and E plain, the result is A,
     * separator, grid of B and C, separator, D, separator, E.
     */
    public void populateStatusPanel(final AppModel appModel) {
        channelStatusPanels.clear();
        statusPanel.getChildren().clear();

        int items = 0;
        ChannelStatusLabel firstOfAPair = null;

        for (final Channel channel : appModel.getVisibleChannels(Channel.Visibility.STATUS)) {
            // Converts the channel's AWT color into a JavaFX color from its red, green and blue
            // components.
            final Color javaFxColor = Color.rgb(channel.getColor().getRed(), channel.getColor().getGreen(), channel
                .getColor().getBlue());
            final ChannelStatusLabel channelStatusPanel = new ChannelStatusLabel();
            channelStatusPanel.setValueColor(javaFxColor);
            channelStatusPanel.setPrimaryValue(channel.isPrimary());
            channelStatusPanel.setRorVisible(channel.isRorEnabled());
            // Set up the name of the status panel
            if ("custom".equals(channel.getName()) || "customControl".equals(channel.getName())) {
                final MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(channel
                    .getSourceFactory());
                channelStatusPanel.setName(Messages.m_(channel.getName(), sourceFactory.getClass()));
            } else {
                channelStatusPanel.setName(Messages.m_(channel.getName()));
            }
            if (channel.isRorEnabled()) {
                // The rate-of-rise value is drawn in a brighter shade of the channel color to set
                // it apart from the main value.
                channelStatusPanel.setRorColor(javaFxColor.brighter());
            }
            if (!channel.isRorEnabled() && !channel.isPrimary()) {
                // The first plain channel waits here until a second one arrives to share a grid
                // row.
                if (firstOfAPair == null) {
                    firstOfAPair = channelStatusPanel;
                } else {
                    addReadoutsSeparator(items++);
                    statusPanel.getChildren().add(createReadoutsGrid(firstOfAPair, channelStatusPanel));
                    firstOfAPair = null;
                }
            } else {
                addReadoutsSeparator(items++);
                // A plain channel left waiting when a full-width channel arrives is added alone
                // before it, so the display order still follows the channel order.
                if (firstOfAPair != null) {
                    statusPanel.getChildren().add(firstOfAPair);
                    addReadoutsSeparator(items++);
                    firstOfAPair = null;
                }
                statusPanel.getChildren().add(channelStatusPanel);
            }
            channelStatusPanels.put(channel.getName(), channelStatusPanel);
        }
        // An odd plain channel left at the end is added alone after a separator.
        if (firstOfAPair != null) {
            addReadoutsSeparator(items++);
            statusPanel.getChildren().add(firstOfAPair);
        }
    }

    /**
     * For each channel, finds the curve point nearest the current elapsed time and shows it;
     * readouts and sliders get a null measure when no value is found, which clears them.
     */
    public void updateStatusPanels(final MeasurementModel model) {
        for (final Channel channel : model.getChannels()) {
            final CurveModel curveModel = model.getCurveModel(channel);
            // Elapsed milliseconds since the curve's zero point, the same time base as the curve's
            // keys.
            final Long referenceTime = NanoTime.currentTimeMillis() - curveModel.getZeroPoint().getTime();
            // Looks up a key near the elapsed time with a 3000 ms bound; a null key means no
            // recent value, for example after data stops arriving.
            final Long proximateKey = CollectionUtil.getProximateKey(curveModel.getValues(), referenceTime, 3000L);
            Measure measure = null;
            if (proximateKey != null && curveModel.getValue(proximateKey) != null) {
                final Double amount = curveModel.getValue(proximateKey);
                measure = new Measure(amount, curveModel.getUnit());
            }
            // Take care of the sliders
            propagateValueToSlider(channel, measure);
            // Take care of the status panels
            if (!channelStatusPanels.containsKey(channel.getName())) {
                continue;
            }
            final ChannelStatusLabel channelStatusPanel = channelStatusPanels.get(channel.getName());
            if (measure != null) {
                channelStatusPanel.setValue(measure);
                if (channel.isRorEnabled()) {
                    final CurveModel rorModel = model.getRorModel(channel);
                    // The rate-of-rise value is read at the same key as the main value so both
                    // readouts describe the same instant; if it is missing only the rate readout
                    // is cleared.
                    if (proximateKey != null && rorModel.getValue(proximateKey) != null) {
                        final Double rorAmount = rorModel.getValue(proximateKey);
                        final Measure rorMeasure = new Measure(rorAmount, rorModel.getUnit());
                        channelStatusPanel.setRorValue(rorMeasure);
                    } else {
                        channelStatusPanel.setRorValue(null);
                    }
                }
            } else {
                channelStatusPanel.setValue(null);
            }
        }
    }

    /**
     * No separator goes before the first item, so the panel never starts with one.
     */
    private void addReadoutsSeparator(final int itmesCount) {
        if (itmesCount > 0) {
            final Separator separator = new Separator(Orientation.HORIZONTAL);
            separator.setMinHeight(18);
            statusPanel.getChildren().add(separator);
        }
    }

    /**
     * Places two readouts side by side in equal 50 % columns, right-aligned, with the grid taking
     * the first readout's preferred width; both readouts then have their preferred width reset to
     * computed so they fill their column.
     */
    private GridPane createReadoutsGrid(final ChannelStatusLabel firstChannel, final ChannelStatusLabel secondChannel) {
        final GridPane gridpane = new GridPane();
        gridpane.setHgap(16);
        gridpane.setVgap(0);
        gridpane.setPadding(new Insets(0, 0, 0, 0));
        final ColumnConstraints col0 = new ColumnConstraints(-1, -1, -1, Priority.ALWAYS, HPos.RIGHT, true);
        col0.setPercentWidth(50);
        final ColumnConstraints col1 = new ColumnConstraints(-1, -1, -1, Priority.ALWAYS, HPos.RIGHT, true);
        col1.setPercentWidth(50);
        gridpane.getColumnConstraints().addAll(col0, col1);
        final RowConstraints row = new RowConstraints(-1, -1, -1, Priority.NEVER, VPos.CENTER, true);
        gridpane.getRowConstraints().add(row);
        gridpane.setPrefWidth(firstChannel.getPrefWidth());
        firstChannel.setPrefWidth(-1);
        secondChannel.setPrefWidth(-1);
        gridpane.add(firstChannel, 0, 0);
        gridpane.add(secondChannel, 1, 0);
        return gridpane;
    }

    /**
     * Control channels are matched by name to a slider and drive its control value, which may also
     * switch the readout's auto-mode flag; measurement channels only update the slider's displayed
     * value. Names matching no slider are ignored.
     */
    private void propagateValueToSlider(final Channel channel, final Measure measure) {
        if (channel.isControlChannel()) {
            ControlSlider control = null;
            // Select the appropriate Slider
            if ("gasControl".equals(channel.getName()) || "customControl".equals(channel.getName())) {
                control = gasControl;
            } else if ("setTemperatureControl".equals(channel.getName())) {
                control = setTemperatureControl;
            } else if ("airflowControl".equals(channel.getName()) || "drumPressureControl".equals(channel.getName())) {
                control = airflowControl;
            } else if ("drumSpeedControl".equals(channel.getName())) {
                control = speedControl;
            }
            if (control == null) {
                return;
            }
            // Now update control
            control.processControlValue(measure);
            // The auto-mode flag on the readout is only touched when the slider supports auto
            // mode.
            if (!control.autoModePossibleProperty().get()) {
                return;
            }
            // Update status label
            final ChannelStatusLabel channelStatusPanel = channelStatusPanels.get(channel.getName());
            if (channelStatusPanel != null) {
                // The readout shows auto mode only while the slider is enabled, its source runs in
                // auto mode and the slider does not show an auto-mode measurement.
                channelStatusPanel.setAutoMode(!control.isDisabled() && control.isSourceInAutoMode() && !control.isAutoModeMeasurement());
            }
        } else {
            if ("gas".equals(channel.getName()) || "custom".equals(channel.getName())) {
                gasControl.processValue(measure);
            } else if ("airflow".equals(channel.getName()) || "drumPressure".equals(channel.getName())) {
                airflowControl.processValue(measure);
            } else if ("drumSpeed".equals(channel.getName())) {
                speedControl.processValue(measure);
            }
        }
    }

    public void setBetweenBatchChartHandler(final PopOverHandler<CommentPopupContent> betweenBatchChartHandler) {
        this.betweenBatchChartHandler = betweenBatchChartHandler;
    }

    /**
     * Rebuilds the start panels for the given profile: the right side shows the reference roast's
     * statistics and quality or an info panel, the preview chart shows the roast curves, and the
     * left side shows either the between-batch panel or the preparation panel. A null profile
     * leaves the panels untouched.
     */
    public void setStartPanelReference(final Profile profile, final AppModel appModel) {
        if (profile == null) {
            return;
        }
        // Both slots are cleared first so nothing from an earlier reference remains if a branch
        // below does not refill them.
        rightStartPanel.setTop(null);
        leftStartPanel.setCenter(null);
        final Unit tempUnit = appModel.getPreferences().getPreferredUnit(Unit.CELSIUS);
        // Prepare data
        final Roast roast = appModel.getCurrentReference();
        // A fresh queue holds a copy of the profile's goals, so whatever the statistics panel does
        // with it leaves the stored goal collection unchanged.
        final Queue<Goal> goals = new LinkedList<>();
        if (appModel.getData().getGoals().containsKey(profile.getId())) {
            goals.addAll(appModel.getData().getGoals().get(profile.getId()));
        }
        BetweenBatchLog betweenBatchLog = null;
        final BetweenBatchModel betweenBatchModel = appModel.getBetweenBatchModel();
        statisticsPanel.reset(tempUnit);
        if (roast != null) {
            // The between-batch log is looked up by the roast's lot id and is only ever set when a
            // reference roast exists.
            betweenBatchLog = appModel.getData().getBetweenBatchLogs().get(roast.getLot().getId());
            // -------------- STATISTICS PANEL --------------
            //
            statisticsPanel.init(roast);
            statisticsPanel.setNotes(roast.getNotes());
            statisticsPanel.setProfileNotes(profile.getNotes());
            // Charge temperatures
            statisticsPanel.addStatisticMeasure("chargeTemperature", roast, goals, Messages.m_("Charge") + " "
                + Messages.m_("beanTemperature"));
            // Each stored curve gets its own charge-temperature row, keyed as "chargeTemperature-"
            // followed by the curve name.
            for (final String curveName : roast.getCurves().keySet()) {
                final String chargeTemp = "chargeTemperature" + "-" + curveName;
                statisticsPanel.addStatisticMeasure(chargeTemp, roast, Messages.m_("Charge") + " " + Messages.m_(curveName));
            }
            statisticsPanel.addStatisticCurveStart("gas", roast);
            statisticsPanel.addStatisticCurveStart("airflow", roast);
            statisticsPanel.addStatisticMeasure("ambientTemperature", roast);
            // First crack
            final RoastingComment firstCrackComment = roast.getComments().stream().filter(c -> "firstCrack".equals(c.getEvent()))
                .findFirst().orElse(null);
            if (firstCrackComment != null) {
                statisticsPanel.addTime("firstCrack", firstCrackComment.getTime(), goals);
            }
            statisticsPanel.addTime("developmentTime", roast, goals);
            statisticsPanel.addStatisticMeasure("developmentTimeRatio", roast, goals);
            statisticsPanel.addTime("duration", (long) roast.getDuration(), goals);
            statisticsPanel.addStatisticMeasure("endTemperature", roast, goals, Messages.m_("End") + " " + Messages.m_("beanTemperature"));
            for (final String curveName : roast.getCurves().keySet()) {
                final String endTemp = "endTemperature" + "-" + curveName;
                statisticsPanel.addStatisticMeasure(endTemp, roast, Messages.m_("End") + " " + Messages.m_(curveName));
            }
            statisticsPanel.addStatisticMeasure("startWeight", roast.getStartWeight(), goals);
            statisticsPanel.addStatisticMeasure("endWeight", roast.getEndWeight(), goals);
            // The weight change is multiplied by 100 to show a percentage, so 0.145 is shown as
            // 14.5 %.
            statisticsPanel.addStatisticMeasure("weightLoss", new Measure(roast.getWeightChange() * 100d, Unit.PERCENT), goals);
            statisticsPanel.addStatisticMeasure("roastValue", roast, goals);
            statisticsPanel.addStatisticMeasure("roastValue2", roast, goals);
            statisticsPanel.addOtherGoals(goals);
            // -------------- COMMENTS PREVIEW PANEL --------------
            //
            commentsPreviewPanel.setTemperatureUnit(appModel.getPreferences().getUnit(Unit.CELSIUS));
            commentsPreviewPanel.reset();
            // The comments preview is shown only when the roast has comments and is placed on the
            // bean temperature curve.
            if (!roast.getComments().isEmpty()) {
                final Curve curve = roast.getCurves().get("beanTemperature");
                commentsPreviewPanel.setComments(roast.getComments(), curve);
                commentsPreviewPanel.setVisible(true);
            } else {
                commentsPreviewPanel.setVisible(false);
            }
            // -------------- ROAST QUALITY REFERENCE --------------
            //
            final Analysis analysis = appModel.getData().getAnalyses().get(roast.getLot().getId());
            qualityPanel.setAnalysis(analysis, roast);
            qualityPanel.setBlendComponents(profile.getComponents(), appModel.getData());
            rightStartPanel.setCenter(profilePanel);
        } else {
            ReferenceInfoPanel referenceInfoPanel = new ReferenceInfoPanel();
            referenceInfoPanel.getStyleClass().add("padding-top-right");
            rightStartPanel.setCenter(referenceInfoPanel);
        }
        // -------------- CHART PANEL --------------
        //
        if (roast != null && !roast.getCurves().isEmpty()) {
            final CurveChart previewChart = new CurveChart(1, null);
            previewChart.setValueAxisLabel(tempUnit, Messages.m_(tempUnit));
            // Finish statistics panel
            statisticsPanel.init(appModel, roast, previewChart.getJFreeChart());
            final Map<String, Curve> activeCurves = roast.getCurves(appModel.getActiveChannels());
            for (final Map.Entry<String, Curve> entry : activeCurves.entrySet()) {
                final java.awt.Color color = java.awt.Color.GRAY;
                // Always a new model for each show
                final StandardCurveModel rootModel = new StandardCurveModel(entry.getKey(), roast.getStartDate(), entry.getValue()
                    .getUnit());
                rootModel.setValues(entry.getValue().clone());
                CurveModel model = rootModel;
                final Unit preferredUnit = appModel.getPreferences().getPreferredUnit(rootModel.getUnit());
                if (preferredUnit != null) {
                    model = new ConverterCurveModel(model, preferredUnit);
                }
                previewChart.putPrimaryCurveModel(model, color);
                // Prepend the between-batch log curve if available
                if (betweenBatchLog != null) {
                    // Shift the between-batch log so that it ends where the roast starts
                    final long offset = -betweenBatchLog.getDuration();
                    final Curve bblCurve = betweenBatchLog.getCurves().get(entry.getKey());
                    if (bblCurve != null) {
                        for (final Map.Entry<Long, Double> e : bblCurve.entrySet()) {
                            // Log points are written into the roast model's values and the change
                            // is fired so the chart redraws with the prepended segment.
                            rootModel.getValues().put(e.getKey() + offset, e.getValue());
                        }
                        rootModel.fireCurveChanged();
                    }
                    // In addition to the warm-up curve, we also plot the between-batch curve
                    if (betweenBatchModel != null) {
                        for (final Channel channel : betweenBatchModel.getChannels()) {
                            if (!channel.isVisible(Channel.Visibility.CHART)) {
                                continue;
                            }
                            CurveModel curveModel = betweenBatchModel.getCurveModel(channel);
                            // The live between-batch curves are moved to the same axis: time since
                            // the model's start plus the negative offset.
                            curveModel = new OffsetCurveModel(curveModel, t -> t - appModel.getBetweenBatchModel().getStartDate()
                                .getTime() + offset);
                            previewChart.putPrimaryCurveModel(curveModel, channel.getColor());
                        }
                    }
                }
            }
            roast.getComments().stream().filter(c -> appModel.isCommentEnabledInChart(c))
                .forEach(c -> previewChart.addComment(c, null));
            if (betweenBatchLog != null) {
                // With a between-batch log, a start marker at 0 shows where the roast began, since
                // earlier times now hold the log.
                previewChart.setStartMarker(0L);
            }
        } else {
            // Just reset the panel
            statisticsPanel.reset();
        }
        // Keyboard: clear the restore zoom shortcut
        leftStartPanel.getScene().getAccelerators().put(KeyboardShortcut.CTRL_R.getKeyCodeCombination(), null);
        // -------------- BETWEEN BATCH CHART --------------
        // If the between-batch protocol is enabled, show the between-batch chart
        //
        if (appModel.getPreferences().isBetweenBatchProtocolEnabled()) {
            rightStartPanel.setTop(preparationPanel);
            if (betweenBatchModel != null) {
                // A new between-batch chart replaces the field each time, so getBetweenBatchChart
                // returns the one built by the latest call.
                betweenBatchChart = new CurveChart(1, null);
                betweenBatchChart.setValueAxisLabel(tempUnit, Messages.m_(tempUnit));
                final ChartViewer betweenBatchChartPanel = new ChartViewer(betweenBatchChart.getJFreeChart());
                // The chart viewer is shown only while a profile is selected.
                betweenBatchChartPanel.setVisible(appModel.getSelectedProfile() != null);
                if (betweenBatchChartHandler != null) {
                    betweenBatchChartPanel.addEventHandler(MouseEvent.MOUSE_PRESSED, betweenBatchChartHandler);
                    betweenBatchChartPanel.addEventHandler(MouseEvent.MOUSE_RELEASED, betweenBatchChartHandler);
                }
                for (final Channel channel : betweenBatchModel.getChannels()) {
                    if (!channel.isVisible(Channel.Visibility.CHART)) {
                        continue;
                    }
                    CurveModel curveModel = betweenBatchModel.getCurveModel(channel);
                    // Live curves are shifted so time 0 is the start of the between-batch model.
                    curveModel = new OffsetCurveModel(curveModel, t -> t - betweenBatchModel.getStartDate().getTime());
                    betweenBatchChart.putPrimaryCurveModel(curveModel, channel.getColor());
                }
                if (betweenBatchLog != null) {
                    final Map<String, Curve> bblCurves = betweenBatchLog.getCurves(appModel.getActiveChannels());
                    for (final Map.Entry<String, Curve> entry : bblCurves.entrySet()) {
                        final java.awt.Color color = java.awt.Color.GRAY;
                        // Always a new model for each show
                        final StandardCurveModel rootModel = new StandardCurveModel(Measures.curveNameForReference(Measures
                            .curveNameForBetweenBatch(entry.getKey())), roast.getStartDate(), entry.getValue().getUnit());
                        rootModel.setValues(entry.getValue());
                        CurveModel model = rootModel;
                        final Unit preferredUnit = appModel.getPreferences().getPreferredUnit(rootModel.getUnit());
                        if (preferredUnit != null) {
                            model = new ConverterCurveModel(model, preferredUnit);
                        }
                        betweenBatchChart.putPrimaryCurveModel(model, color);
                    }
                    // The markers span the log: end of roast at 0, the lowest temperature when
                    // recorded, and start of roast at the log duration.
                    betweenBatchChart.setPrimaryCurveName(Measures.curveNameForReference(Measures.curveNameForBetweenBatch("beanTemperature")));
                    betweenBatchChart.addTimeMarker(0L, Messages.m_("End of roast"));
                    if (betweenBatchLog.getLowestTemperatureTime() != null) {
                        betweenBatchChart.addTimeMarkerAtCenter(betweenBatchLog.getLowestTemperatureTime(),
                            Messages.m_("Lowest temperature"));
                    }
                    betweenBatchChart.addTimeMarkerAtBottom(betweenBatchLog.getDuration(), Messages.m_("Start of roast"));
                    for (final RoastingComment comment : betweenBatchLog.getComments()) {
                        // It makes sense to put all the betweenBatchLog comments on the bean Temp. curve
                        betweenBatchChart.addComment(comment, Defaults.COLOR_COMMENTS, "beanTemperature");
                    }
                }
                // The timer starts from the time already passed since the between-batch model
                // began.
                showBetweenBatchTimer(NanoTime.currentTimeMillis() - appModel.getBetweenBatchModel().getStartDate().getTime());
                betweenBatchPanel.init(betweenBatchChartPanel);
                // Keyboard: restore zoom of the between-batch chart
                leftStartPanel.getScene().getAccelerators().put(KeyboardShortcut.CTRL_R.getKeyCodeCombination(), () -> {
                    ChartUtils.restoreZoom(betweenBatchChartPanel);
                });
                final MenuItem resetMenuItem = new MenuItem(Messages.m_("Reset axes"));
                resetMenuItem.setAccelerator(KeyboardShortcut.CTRL_R.getKeyCodeCombination());
                resetMenuItem.setOnAction(e -> ChartUtils.restoreZoom(betweenBatchChartPanel));
                betweenBatchChartPanel.getContextMenu().getItems().add(resetMenuItem);
            } else {
                // With the protocol enabled but no between-batch model, the panel is initialized
                // without a chart.
                betweenBatchPanel.init(null);
            }
            leftStartPanel.setCenter(betweenBatchPanel);
        } else {
            // Without the between-batch protocol the timer is reset and the preparation panel
            // takes the left side.
            hideBetweenBatchTimer();
            leftStartPanel.setCenter(preparationPanel);
        }
    }

    /**
     * Shows a one-time hint bubble over the center panel unless the comments hint is already
     * recorded; closing the bubble adds the hint to the given set, so a later call with that set
     * shows nothing.
     */
    public void initCommentsPanel(final EnumSet<AppModel.Hint> hints) {
        if (!hints.contains(AppModel.Hint.COMMENTS)) {
            // Position of the popover
            final Point2D anchor = centerPanel.localToScreen(centerPanel.getWidth() / 2.0, centerPanel.getHeight() / 2.0);
            Platform.runLater(() -> {
                PopOverBubble.builder().closable(true).detachable(false).onClose(() -> hints.add(AppModel.Hint.COMMENTS))
                    .maximumWidth(360d)
                    .withHeader(Messages.m_("Click anywhere on the chart to add a comment"), Icon.TIP.load("icon--muted"))
                    .withContent(Messages.m_("To add a comment simply click on the chart. The comment will appear at the exact time where you clicked. You can of course change the time if you want!"))
                .build()
                .showAt(centerPanel, PopOver.ArrowLocation.BOTTOM_CENTER, anchor.getX(), anchor.getY());
            });
        }
    }

    @Override
    public void settingsChanged(final AppModel appModel) {
        // All work runs on the JavaFX thread because settings may change from elsewhere and the
        // nodes touched here belong to the scene.
        Platform.runLater(() -> {
            populateStatusPanel(appModel);
            final Unit weightUnit = appModel.getPreferences().getWeightUnit();
            preparationPanel.setUnit(weightUnit);
            preparationPanel.updateLotLabels(appModel);
            // Batch size for white beans
            final Profile profile = appModel.getSelectedProfile();
            final Machine machine = appModel.getSelectedMachine();
            // The profile's batch size wins over the machine capacity as start weight, both
            // converted to the current weight unit; without either the start weight is left as is.
            if (profile != null && profile.getBatchSize() != null) {
                preparationPanel.setStartWeight(profile.getBatchSize().toUnit(weightUnit).getAmount());
            } else if (machine != null && machine.getCapacity() != null) {
                preparationPanel.setStartWeight(machine.getCapacity().toUnit(weightUnit).getAmount());
            }
            // Remove message panel for unconfigured machine...
            if (appModel.getSelectedMachine() != null && appModel.getSelectedMachine().getChannels() != null
                && appModel.getSelectedMachine().getChannels().length > 0) {
                messagePanel.getChildren().remove(machineErrorPanel);
            }
            // The start panel is rebuilt after the status panel so it reflects the new units and
            // selection.
            setStartPanelReference(appModel.getSelectedProfile(), appModel);
            final boolean airflowControlVisible = appModel.isChannelActive("airflowControl")
                || appModel.isChannelActive("drumPressureControl");
            final boolean speedControlVisible = appModel.isChannelActive("drumSpeedControl");
            final boolean gasControlVisible = appModel.isChannelActive("gasControl") || appModel.isChannelActive("customControl");
            final boolean tempControlVisible = appModel.isChannelActive("setTemperatureControl");
            if (tempControlVisible) {
                // The set temperature control uses the preferred temperature unit
                setTemperatureControl.setUnit(appModel.getPreferences().getPreferredUnit(Unit.CELSIUS));
            }
            // Handle the case where a machine has set temperature but no gas control.
            gasControl.managedProperty().bind(gasControl.configuredProperty().and(
                gasControl.autoModeProperty().not().or(setTemperatureControl.configuredProperty().not())
            ));
            gasControl.visibleProperty().bind(gasControl.managedProperty());
            setTemperatureControl.managedProperty().bind(setTemperatureControl.configuredProperty().and(gasControl.managedProperty().not()));
            setTemperatureControl.visibleProperty().bind(setTemperatureControl.managedProperty());
            // Existing bidirectional bindings are removed first so repeated settings changes do
            // not stack bindings, and they are restored only when both gas and set temperature
            // controls are active.
            gasControl.autoModeProperty().unbindBidirectional(setTemperatureControl.autoModeProperty());
            gasControl.autoToggleChangedProperty().unbindBidirectional(setTemperatureControl.autoToggleChangedProperty());
            if (gasControlVisible && tempControlVisible) {
                // We only need to propagate auto-mode if the machine can control both gas and temperature
                gasControl.autoModeProperty().bindBidirectional(setTemperatureControl.autoModeProperty());
                gasControl.autoToggleChangedProperty().bindBidirectional(setTemperatureControl.autoToggleChangedProperty());
            }
            // Some machine simply can't set the speed or the airflow
            airflowControl.setVisible(airflowControlVisible);
            speedControl.setVisible(speedControlVisible);
            // Readjust the position of the sliders depending on which of them are visible
            GridPane.setRowSpan(airflowControl, speedControlVisible ? 1 : 2);
            GridPane.setRowIndex(speedControl, airflowControlVisible ? 1 : 0);
            GridPane.setRowSpan(speedControl, airflowControlVisible ? 1 : 2);

            // Buttons are initialized after visibility and layout have been set for all four
            // sliders.
            gasControl.initButtons();
            setTemperatureControl.initButtons();
            airflowControl.initButtons();
            speedControl.initButtons();
        });
    }

    /**
     * Adds a message box to the message area, first removing any existing box with the same text
     * so a repeated message moves to the end instead of appearing twice.
     */
    public MessageBox showMessagePanel(final String message, final String styleClass, final Button button) {
        // Remove the message if it exists
        for (final Iterator<Node> it = messagePanel.getChildren().iterator(); it.hasNext();) {
            final Node n = it.next();
            if (n instanceof MessageBox) {
                final MessageBox messageBox = (MessageBox) n;
                if (messageBox.getText().equals(message)) {
                    it.remove();
                }
            }
        }
        final MessageBox messageBox = new MessageBox();
        // Default style classes are cleared so the box carries only the base info class and the
        // caller's class.
        messageBox.getStyleClass().clear();
        messageBox.getStyleClass().add("info-message");
        messageBox.getStyleClass().add(styleClass);
        messageBox.setText(message);
        if (button != null) {
            // The growing spacer pushes the optional button to the right edge of the box, and the
            // button's minimum width lets it keep its computed size.
            final Region spacer = new Region();
            spacer.setMinWidth(10);
            spacer.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(spacer, Priority.ALWAYS);
            button.setMinWidth(Double.NEGATIVE_INFINITY);
            button.getStyleClass().add("button--plain");
            messageBox.getChildren().add(spacer);
            messageBox.getChildren().add(button);
        }
        messagePanel.getChildren().add(messageBox);
        return messageBox;
    }

    public void removeMessagePanel(final Pane messageBox) {
        messagePanel.getChildren().remove(messageBox);
    }

    /**
     * Shows a warning whose button runs the given handler; the box is stored so settingsChanged
     * can remove it once a configured machine is selected.
     */
    public void showMachineErrorPanel(final EventHandler<ActionEvent> handler) {
        final Button button = new Button(Messages.m_("Select machine"));
        button.setOnAction(handler);
        machineErrorPanel = showMessagePanel(Messages.m_("Before starting to roast you have to select a machine in the preferences!"),
            "info-message--warning", button);
        machineErrorPanel.setGraphic(Icon.ERROR.load("icon--warning"));
    }
}
