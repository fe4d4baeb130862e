package com.pelviria.roastingintelligence.ui;
import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.task.RoastReplayer;
import com.pelviria.roastingintelligence.ui.components.ButtonBarWindow;
import com.pelviria.roastingintelligence.ui.components.CommentLabel;
import com.pelviria.roastingintelligence.ui.components.CommentPopupContent;
import com.pelviria.roastingintelligence.ui.components.FlickPredictionPanel;
import com.pelviria.roastingintelligence.ui.components.MouseCoordinatesPane;
import com.pelviria.roastingintelligence.ui.components.PredictionPanel;
import com.pelviria.roastingintelligence.ui.components.ProductionEditor;
import com.pelviria.roastingintelligence.ui.components.RoastInfoPanel;
import com.pelviria.roastingintelligence.ui.layout.FinishPanel;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.layout.PreferencesWindowController;
import com.pelviria.roastingintelligence.ui.layout.PrintWindowController;
import com.pelviria.roastingintelligence.ui.layout.preferences.ChartPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.ConfigurationPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.GeneralPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.InterfacePreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.LabelsPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.RorPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.SmartPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.UnitsPreferencesPage;
import com.pelviria.roastingintelligence.ui.util.DelegatingBuilderFactory;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;
import com.pelviria.roastingintelligence.ui.util.PopOverHandler;
import com.pelviria.roastingintelligence.ui.whatsnew.WhatsNewDialog;
import com.pelviria.roastingintelligence.util.MinusPlusIterator;
import com.pelviria.roastingintelligence.util.RenamingThreadFactory;
import com.pelviria.util.model.Unit;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.BorderPane;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.MeasurementHub;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.SyncService;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.ui.chart.AreaAnnotation;
import org.pelviria.roastingintelligence.ui.chart.CurveChart;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.MultiResourceBundle;
import org.jfree.chart.fx.ChartCanvas;
import org.ocpsoft.prettytime.PrettyTime;

public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener, RoastingAnalyzerListener, SettingsListener {
    /**
     * Chosen once when the class loads: macOS gets its own style sheet, every other system uses
     * the default one.
     */
    public static final String STYLE_SHEET = SystemUtils.IS_OS_MAC_OSX ? "/main-mac.css" : "/main.css";
    public static final String PREF_SELECTED_LOTS = "RoastingStartPanel.selectedLots";
    public static final String PREF_NOTIFICATION_INDEX = "notificationIndex";
    public static final String PREF_WHATS_NEW_IDENTIFIER = "whatsNewIdentifier";
    /**
     * The bean-temperature label is looked up through Messages when the class initializes, so the
     * name follows the locale active at that moment.
     */
    public static final String REFERENCE_CURVE_NAME = "Perfect " + Messages.m_("beanTemperature");
    private static final int CHART_STORKE_WIDTH = 2;
    private static final String KEYBOARD_SHORTCUTS_WINDOW_ID = "KEYBOARD_SHORTCUTS_WINDOW_ID";
    private static final String PREFERENCES_WINDOW_ID = "PREFERENCES_WINDOW_ID";
    private static final String WHATS_NEW_WINDOW_ID = "WHATS_NEW_WINDOW_ID";
    private static final String BETWEEN_BATCH_TOAST_TAG = "BETWEEN_BATCH_TOAST_TAG";

    private final Log log = LogFactory.getLog(JavaFxController.class);
    private final PrettyTime prettyTime = new PrettyTime();
    /**
     * A single-thread executor runs submitted sync tasks one at a time in submission order, so two
     * blocking syncs never overlap.
     */
    private final ExecutorService syncExecutor = Executors.newSingleThreadExecutor(new RenamingThreadFactory("BlockingSync"));
    /**
     * Also single-threaded, so control tasks queued here run strictly in sequence on one worker.
     */
    private final ExecutorService controlExecutor = Executors.newSingleThreadExecutor(new RenamingThreadFactory("Control"));
    /**
     * Copy-on-write sets let other threads add or remove entries while another thread iterates,
     * without locking; adding an entry that is already present has no effect.
     */
    private final Set<RoastReplayer> replayers = new CopyOnWriteArraySet<>();
    private final Set<ScheduledFuture<?>> controlFutures = new CopyOnWriteArraySet<>();
    private final RoastingIntelligenceApp application;
    private final JavaFxApplicationState state = new JavaFxApplicationState();
    /**
     * Set when the shift state is recorded; showPreferences reads it to offer demo options and
     * resets it to false on every path through that method.
     */
    private final AtomicBoolean shiftDown = new AtomicBoolean();
    private final PreferencesStore preferences;
    private final AppModel appModel;
    private final RoastingManager roastingManager;
    private final CsarConnection connection;
    private final SyncService syncService;
    private final ComponentManager componentManager;
    private MeasurementHub measurementHub;
    /**
     * Volatile so that a model assigned on one thread is seen by others; addAutoComment reads it
     * without a null check, so it must be set before auto comments arrive.
     */
    private volatile RoastingModel roastingModel;
    private Timeline timeline;
    private MainPanelController mainPanelController;
    private final ProductionEditor productionEditor = new ProductionEditor();
    private Node chartPanel;
    private CurveChart roastingChart;
    private ChartCanvas roastingChartCanvas;
    private MouseCoordinatesPane mouseCoordinates;
    private final Map<String, AreaAnnotation> eventAnnotations = new HashMap<>();
    private Runnable shutdownHook;
    private FinishPanel finishPanel;
    private Timeline stopRoastingTimer;
    private Long[] selectedLotIds;
    private Stage preferencesWindow;
    private Stage printWindow;
    private ButtonBarWindow roastInfoWindow;
    private BorderPane mainPanel;
    private final RoastInfoPanel roastInfoPanel = new RoastInfoPanel();
    private PopOverHandler<CommentPopupContent> commentPopOver;
    private Popup profilePopup;
    private FlickPredictionPanel flickPredictionPanel;
    private PreferencesWindowController preferencesController;
    private PrintWindowController printWindowController;
    private BooleanProperty curvePredictionEnabledProperty;
    private BooleanProperty firstCrackPredictionEnabledProperty;
    private BooleanProperty flickPredictionEnabledProperty;
    private List<String> setupWarnings;
    private ButtonBarWindow keyboardShortcutsWindow;
    private WhatsNewDialog startUpWhatsNewDialog = null;
    private PredictionPanel predictionPanel;

    /**
     * Only the injected collaborators plus the SyncService and ComponentManager built from them
     * exist after construction; UI fields such as timeline, mainPanelController and
     * preferencesController stay null until they are assigned.
     */
    public JavaFxController(RoastingIntelligenceApp application, PreferencesStore preferences, AppModel appModel, RoastingManager roastingManager, CsarConnection connection) {
        this.application = application;
        this.preferences = preferences;
        this.appModel = appModel;
        this.roastingManager = roastingManager;
        this.connection = connection;
        this.syncService = new SyncService(connection, appModel);
        this.componentManager = new ComponentManager(preferences.getPreferences());
    }

    /**
     * Resolves the template relative to this class, gives the loader a bundle that merges the
     * message bundle with the Unit enum texts inside a FailSafeResourceBundle, and returns the
     * loader after load() so the caller can fetch its root and controller.
     */
    private FXMLLoader loadPage(String template) {
        try {
            URL fxml = getClass().getResource(template);
            FXMLLoader loader = new FXMLLoader(fxml, new JavaFxUtil.FailSafeResourceBundle(new MultiResourceBundle(Messages.getBundle(), Messages.forEnum(Unit.class))));
            loader.setBuilderFactory(new DelegatingBuilderFactory());
            loader.load();
            return loader;
        } catch (IOException e) {
            // A read failure becomes an unchecked exception, so callers need no throws clause but
            // a broken template stops whatever was building the page.
            throw new RuntimeException("Error loading page", e);
        }
    }

    // Places the comment at the first free second near its time, trying offsets alternately before and after it.
    private void addAutoComment(final RoastingComment comment) {
        // The first pass checks the comment's own time; every later candidate is the original time
        // plus the next offset in seconds. With a time of 65000 ms and an offset of 2, the
        // candidate is 67000 ms.
        MinusPlusIterator minusPlusIterator = new MinusPlusIterator(10);
        long commentTime = comment.getTime();
        while (minusPlusIterator.hasNext()) {
            // A slot counts as free only when the model has no comment at exactly that millisecond
            // value.
            if (roastingModel.getComment(commentTime) == null) {
                // A new comment is built at the chosen time, keeping the event and text, so the
                // argument object is never stored or changed.
                roastingModel.addComment(new RoastingComment(commentTime, comment.getEvent(), comment.getText()));
                // The event is recorded as auto-marked only when a slot was found; if every
                // candidate is taken, nothing is added and the event stays unrecorded.
                state.getAutoMarkedEvents().add(comment.getEvent());
                break;
            }
            // Offsets are multiplied by a long 1000L, so the seconds-to-milliseconds product is
            // computed in long arithmetic.
            commentTime = comment.getTime() + minusPlusIterator.next().intValue() * 1000L;
        }
    }

    /**
     * Stopping first keeps a single timeline ticking; without it, each call would add another
     * one-second tick source and onTimelineTick would fire several times per second.
     */
    private void startTimeline() {
        stopTimeline();
        timeline = new Timeline(new KeyFrame(Duration.seconds(1), e -> onTimelineTick(e)));
        // Runs until stopTimeline is called; the tick handler runs on the JavaFX application
        // thread.
        timeline.setCycleCount(Timeline.INDEFINITE);
        timeline.play();
    }

    /**
     * Safe to call before the first start and repeatedly; the stopped timeline is kept in the
     * field, not cleared.
     */
    public void stopTimeline() {
        if (timeline != null) {
            timeline.stop();
        }
    }

    /**
     * The confirmation preference is read when the handler is created, so a later change of the
     * preference affects only handlers created afterwards.
     */
    private EventHandler<ActionEvent> createStopHandler() {
        if (appModel.getPreferences().isStopRoastingConfirmationEnabled()) {
            // With confirmation on, the first request goes through ConfirmStopHandler to
            // onStopRequestedFirst; without it, a stop request goes straight to
            // onStopRequestedSecond.
            return new ConfirmStopHandler(e -> onStopRequestedFirst(e));
        } else {
            return e -> onStopRequestedSecond(e);
        }
    }

    /**
     * Reuses the panel's existing labels, trimming or adding so exactly commentsCount remain. With
     * 5 labels and a count of 3, the last two are removed and the first three restyled; a count of
     * 0 empties the panel.
     */
    private void initUpcomingCommentsPanel(int commentsCount) {
        ObservableList<Node> commentLabels = mainPanelController.getUpcomingCommentsPanel().getChildren();
        // Labels are removed from the end, so the ones kept keep their positions and order.
        while (commentLabels.size() > commentsCount) {
            commentLabels.remove(commentLabels.size() - 1);
        }
        for (int i = 0; i < commentsCount; i++) {
            // Every child already in the panel is cast to CommentLabel, so the panel must hold
            // nothing else or the cast fails.
            CommentLabel commentLabel = i < commentLabels.size()
                    ? (CommentLabel) commentLabels.get(i)
                    : new CommentLabel();
            // The list grows by one with each add, so this is true only for labels created just
            // above, never for reused ones.
            if (i >= commentLabels.size()) {
                commentLabels.add(commentLabel);
            }
            // Both state classes are cleared first so a reused label does not keep a style from
            // its previous position.
            commentLabel.removeContentStyleClass("comment-label--past");
            commentLabel.removeContentStyleClass("comment-label--current");
            // Index 0 is styled as past and index 1 as current; all later labels are left plain as
            // upcoming.
            if (i == 0) {
                commentLabel.addContentStyleClass("comment-label--past");
            } else if (i == 1) {
                commentLabel.addContentStyleClass("comment-label--current");
            }
        }
    }

    /**
     * The accelerator is set only when a key combination is given; the item is appended to the end
     * of the menu and returned so callers can adjust it further.
     */
    private MenuItem addMenuItem(Menu categoryMenu, String title, KeyCodeCombination keys, EventHandler<ActionEvent> handler) {
        MenuItem item = new MenuItem(title);
        if (keys != null) {
            item.setAccelerator(keys);
        }
        item.setOnAction(handler);
        categoryMenu.getItems().add(item);
        return item;
    }

    private MenuItem addMenuItem(Menu categoryMenu, String title, KeyboardShortcut keys, EventHandler<ActionEvent> handler) {
        // getKeyCodeCombination is called on keys without a null check, so this overload needs a
        // non-null shortcut.
        return addMenuItem(categoryMenu, title, keys.getKeyCodeCombination(), handler);
    }

    private MenuItem addMenuItem(Menu categoryMenu, String title, EventHandler<ActionEvent> handler) {
        // The cast picks the KeyCodeCombination overload; a bare null would match both overloads
        // and not compile.
        return addMenuItem(categoryMenu, title, (KeyCodeCombination) null, handler);
    }

    private MenuItem addMenuSeparator(Menu categoryMenu) {
        SeparatorMenuItem menuItem = new SeparatorMenuItem();
        categoryMenu.getItems().add(menuItem);
        return menuItem;
    }

    /**
     * The assertion only checks the thread when assertions are enabled; the method touches stages
     * and controls, so it belongs on the JavaFX thread either way.
     */
    private void showPreferences() {
        assert Platform.isFxApplicationThread();

        boolean showDemoOptions = (shiftDown.get());
        File demoFile = new File(FileUtils.getUserDirectory(), "demo-roast.json");
        // Demo options need demo-roast.json in the user's home directory; if it is missing, an
        // error is shown and the window does not open.
        if (showDemoOptions && !demoFile.exists()) {
            // Cleared before returning so the next opening does not retry demo mode.
            shiftDown.set(false);
            JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), "File not found", String.format("Demo file to  simulate roast curve not found!\nPut a roast file named \"%s\" in your home directory (%s).", "demo-roast.json", FileUtils.getUserDirectoryPath()));
            return;
        }

        Preferences preferences = appModel.getPreferences();

        UnitsPreferencesPage units = preferencesController.getPage(UnitsPreferencesPage.class);
        ConfigurationPreferencesPage config = preferencesController.getPage(ConfigurationPreferencesPage.class);
        // Resetting the units page and then setting every field from stored preferences discards
        // edits left from an earlier cancelled opening.
        units.reset();
        // Demo options appear either for a shift-triggered opening or when the application already
        // runs in demo mode.
        config.setShowDemoOptions(showDemoOptions || appModel.isDemoMode());
        config.setChannelOrder(appModel.getPreferences().getChannelOrder());
        config.setTimeLapseEnabled(preferences.isTimeLapseEnabled());
        units.setWeightUnit(preferences.getWeightUnit());
        // Temperature and pressure units are taken as the preferred unit for a Celsius and a
        // Pascal quantity, not from dedicated getters.
        units.setTemperatureUnit(preferences.getPreferredUnit(Unit.CELSIUS));
        units.setPressureUnit(preferences.getPreferredUnit(Unit.PASCAL));
        units.setRoastValueUnit(preferences.getRoastValueUnit());
        units.setRoastValue2Unit(preferences.getRoastValue2Unit());
        GeneralPreferencesPage general = preferencesController.getPage(GeneralPreferencesPage.class);
        general.setLocale(preferences.getLocale());
        ChartPreferencesPage chart = preferencesController.getPage(ChartPreferencesPage.class);
        InterfacePreferencesPage ip = preferencesController.getPage(InterfacePreferencesPage.class);
        SmartPreferencesPage sprefs = preferencesController.getPage(SmartPreferencesPage.class);
        RorPreferencesPage rorPrefs = preferencesController.getPage(RorPreferencesPage.class);
        chart.setCommentingByTempEnabled(preferences.isCommentingByTemp());
        ip.setTimerType(preferences.getTimerType());
        ip.setSoundAlarmOnEventsEnabled(preferences.isSoundAlarmOnEventsEnabled());
        ip.setStopRoastingConfirmationEnabled(preferences.isStopRoastingConfirmationEnabled());
        sprefs.setCurvePredictionEnabled(preferences.isCurvePredictionEnabled());
        sprefs.setFirstCrackEnabled(preferences.isFirstCrackPredictionEnabled());
        sprefs.setFlickPredictionEnabled(preferences.isFlickPredictionEnabled());
        ip.setBetweenBatchProtocolEnabled(preferences.isBetweenBatchProtocolEnabled());
        rorPrefs.setRorSmoothing(preferences.getRorSmoothing());
        rorPrefs.setRor(preferences.getRor());
        sprefs.setReplayEnabled(preferences.isReplayEnabled());
        sprefs.setResetGasThreshold(preferences.getResetGasThreshold());
        chart.setEventAutoMarkingEnabled(preferences.isEventAutoMarking());
        sprefs.setAutoDetectionEnabled(preferences.isAutoDetectionEnabled());
        // The threshold and axis values are narrowed to int for the page fields.
        sprefs.setStartThreshold((int) preferences.getStartThreshold());
        sprefs.setEndThreshold((int) preferences.getEndThreshold());
        chart.setChartXAxis(preferences.getTime());
        chart.setChartYAxisMin((int) preferences.getMinTemp());
        chart.setChartYAxisMax((int) preferences.getMaxTemp());
        chart.setChartRorMin((int) preferences.getMinRiseRate());
        chart.setChartRorMax((int) preferences.getMaxRiseRate());
        chart.setReferenceCommentHistoryHidden(preferences.isReferenceCommentHistoryHidden());
        chart.setGasCurveAsCommentsThreshold(preferences.getGasCurveAsCommentsThreshold());
        chart.setEnabledEventsPopup(preferences.getEnabledEventsPopup());
        chart.setEnabledEventsSidebar(preferences.getEnabledEventsSidebar());
        chart.setEnabledEventsChart(preferences.getEnabledEventsChart());
        chart.setPreFills(preferences.getPreFills());
        chart.setNumCommentsSidebar(preferences.getNumCommentsSidebar());
        // The machine list is set before the selected machine and before applyPreferences, so the
        // page can match the selection against the offered machines.
        config.setMachines(appModel.getData().getMachines().values());
        config.setMachine(appModel.getSelectedMachine());
        config.applyPreferences(appModel.getSelectedMachine(), preferences);
        LabelsPreferencesPage lp = preferencesController.getPage(LabelsPreferencesPage.class);
        lp.setPrintLabelFontSize(preferences.getPrintFontSize());
        lp.setPrintLabelQrCodePosition(preferences.getPrintQrCodePosition());
        lp.setPrintLabelStyle(preferences.getPrintLabelStyle());
        lp.setPrintLabelMapping(preferences.getPrintLabelMapping());
        // Handlers are attached again on each opening, replacing any earlier ones, so each save or
        // cancel refers to this controller's callbacks.
        general.setResetHintsHandler(event -> onClearHints(event));
        preferencesController.setSaveHandler(event -> onPreferencesSave(event));
        preferencesController.setCancelHandler(event -> onPreferencesCancel(event));
        // Outside the SETUP phase the window is partly disabled, so those settings can be edited
        // only during setup.
        preferencesController.setDisablePartially(!JavaFxApplicationState.Phase.SETUP.equals(state.getPhase()));
        preferencesController.resetChangeLabels();
        // The stage is shown only when WindowManager accepts the registration under the fixed id.
        if (WindowManager.get().register(preferencesWindow, PREFERENCES_WINDOW_ID)) {
            JavaFxUtil.showSafeStage(preferencesWindow, 870, 700, 0, 0, 32 );
        }
        // Reset after a successful opening too, so shift affects one opening at most.
        shiftDown.set(false);
    }

    /**
     * Event-handler adapter that ignores the event and opens the window as usual.
     */
    private void showPreferences(ActionEvent e) {
        showPreferences();
    }

    private void showChartPreferences() {
        // The page is selected before showPreferences refills and shows the window, so it opens on
        // the chart settings.
        preferencesController.selectPage(ChartPreferencesPage.class);
        showPreferences();
    }

    private void showMachinePreferences() {
        preferencesController.selectPage(ConfigurationPreferencesPage.class);
        showPreferences();
    }

    private void showMachinePreferences(ActionEvent e) {
        // Same as the no-argument variant but routed through the event adapter, for use as a menu
        // handler.
        preferencesController.selectPage(ConfigurationPreferencesPage.class);
        showPreferences(e);
    }

    /**
     * A restart is needed when any unit, the selected machine or a sourced channel differs from
     * the stored preferences; for example, stored Celsius against Fahrenheit on the page returns
     * true.
     */
    private boolean isRestartRequired() {
        UnitsPreferencesPage units = preferencesController.getPage(UnitsPreferencesPage.class);
        ConfigurationPreferencesPage config = preferencesController.getPage(ConfigurationPreferencesPage.class);
        appModel.getPreferences();
        // Units are compared with != by identity, which matches enum constants.
        boolean unitsChanged = appModel.getPreferences().getTemperatureUnit() != units.getTemperatureUnit()
                || appModel.getPreferences().getPressureUnit() != units.getPressureUnit()
                || appModel.getPreferences().getWeightUnit() != units.getWeightUnit();
        // A missing machine becomes a null id, and Objects.equals treats two nulls as unchanged,
        // so "no machine" on both sides needs no restart.
        Long selectedMachineId = config.getMachine() != null ? config.getMachine().getId() : null;
        boolean machineChanged = !Objects.equals(selectedMachineId, appModel.getPreferences().getSelectedMachineId());
        // Only channels with a source factory are checked; channels without one can never force a
        // restart.
        boolean channelsChanged = config.getChannels().stream()
                .filter(c -> Objects.nonNull(c.getSourceFactory()))
                .anyMatch(c -> isRestartRequired(c, appModel.getChannel(c.getName())));
        return unitsChanged || machineChanged || channelsChanged;
    }

    /**
     * Returns true if the time-lapse setting changed, the channel did not exist before, its source
     * factory differs by identity, or the page's device parameters differ from the factory
     * singleton's current ones.
     */
    private boolean isRestartRequired(Channel channel, Channel previousChannel) {
        if (channel.getSourceFactory() != null) {
            ConfigurationPreferencesPage config = preferencesController.getPage(ConfigurationPreferencesPage.class);
            MeasurementSourceFactory factory = RoastingIntelligenceApp.retrieveSingleton(channel.getSourceFactory());
            // This check does not depend on the channel, so any sourced channel reports a restart
            // when time lapse was toggled.
            if (appModel.getPreferences().isTimeLapseEnabled() != config.getTimeLapseEnabled()) {
                return true;
            }
            // Must precede the factory comparison, which dereferences previousChannel; a channel
            // newly added on the page always needs a restart.
            if (previousChannel == null) {
                return true;
            }
            if (channel.getSourceFactory() != previousChannel.getSourceFactory()) {
                return true;
            }
            // Parameters are compared with equals against the live factory's values, not against
            // the previous channel's stored ones.
            if (!config.getDeviceParameters(channel.getSourceFactory()).equals(factory.getParameters())) {
                return true;
            }
        }
        return false;
    }
}
