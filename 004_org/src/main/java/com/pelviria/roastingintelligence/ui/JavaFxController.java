/*
 * Connects the JavaFX user interface to the application model, the roasting manager and the remote
 * connection. The constructor builds a sync service and a component manager from these
 * collaborators. FXML pages load through a shared resource bundle. A one-second timeline drives
 * periodic ticks. Automatic event comments are placed in free time slots of the current roasting
 * model. The preferences window is filled from the stored preferences every time it opens, and
 * `isRestartRequired` later compares the edited pages against those same stored values.
 */
package com.pelviria.roastingintelligence.ui;

import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.task.Pausable;
import com.pelviria.roastingintelligence.ui.chart.RoastChartWrapper;
import com.pelviria.roastingintelligence.ui.components.ButtonBarWindow;
import com.pelviria.roastingintelligence.ui.components.CommentLabel;
import com.pelviria.roastingintelligence.ui.components.CommentPopupContent;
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
import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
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
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.ConnectionListener;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.TrackingListener;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.ui.chart.AreaAnnotation;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.MultiResourceBundle;
import org.ocpsoft.prettytime.PrettyTime;

/**
 * Receives measurement, remote data, roasting, analyzer, settings, auto-start, tracking and
 * connection callbacks through the interfaces it implements, and is itself the
 * `ApplicationController`.
 */
public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener, RoastingAnalyzerListener, SettingsListener, AutoStartListener, TrackingListener, ConnectionListener {
	/**
	 * Preference key under which the selected roasting lots are stored.
	 */
	public static final String PREF_SELECTED_LOTS = "RoastingStartPanel.selectedLots";

	public static final String PREF_NOTIFICATION_INDEX = "notificationIndex";

	public static final String PREF_WHATS_NEW_IDENTIFIER = "whatsNewIdentifier";


	/**
	 * Built once when the class is initialized, so it uses the message text of the locale active
	 * at that moment and does not follow a later locale change.
	 */
	public static final String REFERENCE_CURVE_NAME = "Perfect " + Messages.m_("beanTemperature");

	/**
	 * Chosen once at class load from the operating system: macOS gets its own stylesheet and every
	 * other platform shares the default one.
	 */
	public static final String STYLE_SHEET = SystemUtils.IS_OS_MAC_OSX ? "/main-mac.css" : "/main.css";

	private static final int CHART_STORKE_WIDTH = 2;

	/**
	 * The identifier used to identify the keyboard shortcuts window via {@link WindowManager}.
	 */
	private static final String KEYBOARD_SHORTCUTS_WINDOW_ID = "KEYBOARD_SHORTCUTS_WINDOW_ID";

	/**
	 * The identifier used to identify the preferences window via {@link WindowManager}.
	 */
	private static final String PREFERENCES_WINDOW_ID = "PREFERENCES_WINDOW_ID";

	/**
	 * The identifier used to identify the whats-new window via {@link WindowManager}.
	 */
	private static final String WHATS_NEW_WINDOW_ID = "WHATS_NEW_WINDOW_ID";

	/**
	 * Identifier used to tag the between batch protocol toast.
	 */
	private static final String BETWEEN_BATCH_TOAST_TAG = "BETWEEN_BATCH_TOAST_TAG";

	private final Log log = LogFactory.getLog(JavaFxController.class);
	private final PrettyTime prettyTime = new PrettyTime();

	/**
	 * A single-thread executor runs submitted tasks one at a time, in the order they were
	 * submitted, on a thread named "BlockingSync".
	 */
	private final ExecutorService syncExecutor = Executors.newSingleThreadExecutor(new RenamingThreadFactory("BlockingSync"));
	/**
	 * Also a single thread, so control tasks never overlap each other and never overlap the sync
	 * tasks' thread.
	 */
	private final ExecutorService controlExecutor = Executors.newSingleThreadExecutor(new RenamingThreadFactory("Control"));
	/**
	 * Copy-on-write sets let one thread iterate while another adds or removes entries, without a
	 * `ConcurrentModificationException`.
	 */
	private final Set<Pausable> replayers = new CopyOnWriteArraySet<>();
	private final Set<ScheduledFuture<?>> controlFutures = new CopyOnWriteArraySet<>();

	private final RoastingIntelligenceApp application;
	private final JavaFxApplicationState state = new JavaFxApplicationState();
	/**
	 * Read by `showPreferences` to decide whether demo options appear, and cleared again at the
	 * end of every call to it.
	 */
	private final AtomicBoolean shiftDown = new AtomicBoolean();
	private final PreferencesStore preferences;
	private final AppModel appModel;
	private final RoastingManager roastingManager;
	private final CsarConnection connection;
	private final SyncService syncService;
	private final ComponentManager componentManager;

	private final AlarmController alarmController = new AlarmController();
	private MeasurementHub measurementHub;
	/**
	 * Volatile, so a model assigned on one thread is visible to code reading it on another, such
	 * as the executors' threads and the FX thread.
	 */
	private volatile RoastingModel roastingModel;
	private Timeline timeline;
	private MainPanelController mainPanelController;
	private final ProductionEditor productionEditor = new ProductionEditor();

	private RoastChartWrapper roastChartWrapper;
	/**
	 * A plain `HashMap` with no synchronization, so access to it has to stay on one thread.
	 */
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

	private PreferencesWindowController preferencesController;
	private PrintWindowController printWindowController;

	private BooleanProperty curvePredictionEnabledProperty;
	private BooleanProperty firstCrackPredictionEnabledProperty;
	private BooleanProperty flickPredictionEnabledProperty;

	private List<String> setupWarnings;

	private final SimpleBooleanProperty assistAvailable = new SimpleBooleanProperty();
	private final ObjectProperty<Profile> selectedProfileProperty = new SimpleObjectProperty<>();
	private BooleanBinding selectedProfileSupportsTracking;
	private final BooleanProperty machineConfigurationSupportsTracking = new SimpleBooleanProperty();

	private Popup manualControlChangePopOver;
	private Popup trackingProfileEndPopOver;
	private Popup trackingProfileInvalidPopOver;

	private ButtonBarWindow keyboardShortcutsWindow;

	private WhatsNewDialog startUpWhatsNewDialog = null;

	private PredictionPanel predictionPanel;

	/**
	 * Starts as null, which gives a third state, distinct from true and false, before any value
	 * has been assigned.
	 */
	private Boolean connected = null;

	/**
	 * Only stores and wires collaborators and builds no UI. The sync service shares the same
	 * connection and app model, and the component manager reads the raw preferences from the
	 * store.
	 */
	public JavaFxController(RoastingIntelligenceApp application, PreferencesStore preferences,
							AppModel appModel, RoastingManager roastingManager, CsarConnection connection) {
		this.application = application;
		this.preferences = preferences;
		this.appModel = appModel;
		this.roastingManager = roastingManager;
		this.connection = connection;
		this.syncService = new SyncService(connection, appModel);
		componentManager = new ComponentManager(preferences.getPreferences());
	}

	/**
	 * Resolves the template relative to this class and loads it immediately with a bundle that
	 * merges the general messages with the `Unit` enum messages, wrapped in a fail-safe bundle.
	 * The loader itself is returned so callers can reach its root and controller. A failing load
	 * surfaces as an unchecked `RuntimeException` that wraps the `IOException`.
	 */
	private FXMLLoader loadPage(String templateFile) {
		try {
			URL fxmlResource = getClass().getResource(templateFile);

			FXMLLoader fxmlLoader = new FXMLLoader(fxmlResource,
					new JavaFxUtil.FailSafeResourceBundle(new MultiResourceBundle(Messages.getBundle(), Messages.forEnum(Unit.class))));
			fxmlLoader.setBuilderFactory(new DelegatingBuilderFactory());
			fxmlLoader.load();
			return fxmlLoader;
		} catch (IOException ex) {
			throw new RuntimeException("Error loading page", ex);
		}
	}

	/**
	 * Needs a non-null `roastingModel`. The copy keeps the event and text but may carry a shifted
	 * time. If the iterator runs out before a free slot is found, the comment is dropped and its
	 * event is not recorded as auto-marked.
	 */
	private void addAutoComment(RoastingComment comment) {
		MinusPlusIterator minusPlusIterator = new MinusPlusIterator(10);
		long targetTime = comment.getTime();

		// try the original time first, then alternately earlier and later seconds until a free slot is found
		while (minusPlusIterator.hasNext()) {
			if (roastingModel.getComment(targetTime) == null) {
				roastingModel.addComment(new RoastingComment(targetTime, comment.getEvent(), comment.getText()));
				// Recording the event only after the comment is actually stored keeps the
				// auto-marked set in step with the model.
				state.getAutoMarkedEvents().add(comment.getEvent());
				return;
			}
			// The offset is always applied to the original time rather than to the last candidate,
			// so offsets never add up. For a comment at 60000 ms, an offset of -1 gives 59000 and
			// an offset of 1 gives 61000.
			targetTime = comment.getTime() + minusPlusIterator.next().intValue() * 1000L;
		}
	}

	/**
	 * Stopping first keeps repeated starts from leaving two timelines running. The new timeline
	 * calls `onTimelineTick` every second on the FX thread until `stopTimeline` is called.
	 */
	private void startTimeline() {
		stopTimeline();

		timeline = new Timeline(
			new KeyFrame(Duration.seconds(1), this::onTimelineTick)
		);
		timeline.setCycleCount(Animation.INDEFINITE);
		timeline.play();
	}

	/**
	 * Does nothing when no timeline exists yet. The stopped timeline stays referenced until the
	 * next start replaces it.
	 */
	public void stopTimeline() {
		if (timeline != null) {
			timeline.stop();
		}
	}

	/**
	 * The preference is read only when the handler is created, so changing the confirmation
	 * setting later does not alter a handler that is already installed.
	 */
	private EventHandler<ActionEvent> createStopHandler() {
		if (appModel.getPreferences().isStopRoastingConfirmationEnabled()) {
			return new ConfirmStopHandler(this::stopRoastingFromHandler);
		}
		return this::stopRoastingFromButton;
	}

	/**
	 * Brings the panel to exactly `commentsCount` labels by trimming from the end, reusing
	 * existing labels and appending new ones. For example, 5 children and a count of 3 removes two
	 * labels and restyles the remaining three. Every child is cast to `CommentLabel`, so the panel
	 * must contain nothing else.
	 */
	private void initUpcomingCommentsPanel(int commentsCount) {
		ObservableList<Node> commentLabels = mainPanelController.getUpcomingCommentsPanel().getChildren();

		while (commentLabels.size() > commentsCount) {
			commentLabels.remove(commentLabels.size() - 1);
		}

		for (int i = 0; i < commentsCount; ++i) {
			CommentLabel commentLabel;

			if (i < commentLabels.size()) {
				commentLabel = (CommentLabel) commentLabels.get(i);
			} else {
				commentLabel = new CommentLabel();
				commentLabels.add(commentLabel);
			}

			// Both state classes are removed first so a reused label does not keep a style from
			// its previous position.
			commentLabel.removeContentStyleClass("comment-label--past");
			commentLabel.removeContentStyleClass("comment-label--current");

			// Index 0 is styled as past, index 1 as current, and every later label carries neither
			// class.
			if (i == 0) {
				commentLabel.addContentStyleClass("comment-label--past");
			} else if (i == 1) {
				commentLabel.addContentStyleClass("comment-label--current");
			}
		}
	}

	/**
	 * The accelerator is set only when a combination is given. The item is returned so callers can
	 * adjust it, for example by disabling it.
	 */
	private MenuItem addMenuItem(Menu menu, String text, KeyCodeCombination keyCodeCombination, EventHandler<ActionEvent> event) {
		MenuItem menuItem = new MenuItem(text);
		if (keyCodeCombination != null) {
			menuItem.setAccelerator(keyCodeCombination);
		}
		menuItem.setOnAction(event);
		menu.getItems().add(menuItem);
		return menuItem;
	}

	/**
	 * Calls `shortcut.getKeyCodeCombination()` directly, so `shortcut` must not be null.
	 */
	private MenuItem addMenuItem(Menu menu, String text, KeyboardShortcut shortcut, EventHandler<ActionEvent> event) {
		return addMenuItem(menu, text, shortcut.getKeyCodeCombination(), event);
	}

	private MenuItem addMenuItem(Menu menu, String text, EventHandler<ActionEvent> event) {
		// The cast picks the `KeyCodeCombination` overload, because a bare null would be ambiguous
		// between it and the `KeyboardShortcut` overload.
		return addMenuItem(menu, text, (KeyCodeCombination) null, event);
	}

	private MenuItem addMenuSeparator(Menu menu) {
		SeparatorMenuItem separator = new SeparatorMenuItem();
		menu.getItems().add(separator);
		return separator;
	}

	private void showPreferences() {
		// This is an assertion, so the FX-thread check only runs when assertions are enabled. The
		// method touches stages and controls and must be called on the FX thread either way.
		assert Platform.isFxApplicationThread();

		// Holding shift while opening the window requests demo options. Those options need
		// `demo-roast.json` in the user's home directory.
		boolean showDemo = shiftDown.get();
		File demoFile = new File(FileUtils.getUserDirectory(), "demo-roast.json");

		// When demo options are requested but the file is missing, the flag is cleared and an
		// error is shown instead of the window.
		if (showDemo && !demoFile.exists()) {
			shiftDown.set(false);
			JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), "File not found", String.format("Demo file to " +
					" simulate roast curve not found!\nPut a roast file named \"%s\" in your home directory (%s).", "demo-roast.json", FileUtils.getUserDirectoryPath()));
			return;
		}

		Preferences jsonPreferences = appModel.getPreferences();
		UnitsPreferencesPage unitsPage = preferencesController.getPage(UnitsPreferencesPage.class);
		ConfigurationPreferencesPage configurationPage = preferencesController.getPage(ConfigurationPreferencesPage.class);
		// The units page is reset before new values are set, so values left from an earlier
		// opening are replaced.
		unitsPage.reset();
		// Demo options also appear whenever the app model is already in demo mode, even without
		// the shift request.
		configurationPage.setShowDemoOptions(showDemo || appModel.isDemoMode());
		configurationPage.setChannelOrder(appModel.getPreferences().getChannelOrder());
		configurationPage.setTimeLapseEnabled(jsonPreferences.isTimeLapseEnabled());
		unitsPage.setWeightUnit(jsonPreferences.getWeightUnit());
		unitsPage.setTemperatureUnit(jsonPreferences.getPreferredUnit(Unit.CELSIUS));
		unitsPage.setPressureUnit(jsonPreferences.getPreferredUnit(Unit.PASCAL));
		unitsPage.setRoastValueUnit(jsonPreferences.getRoastValueUnit());
		unitsPage.setRoastValue2Unit(jsonPreferences.getRoastValue2Unit());

		GeneralPreferencesPage generalPage = preferencesController.getPage(GeneralPreferencesPage.class);
		generalPage.setLocale(jsonPreferences.getLocale());

		ChartPreferencesPage chartPage = preferencesController.getPage(ChartPreferencesPage.class);
		InterfacePreferencesPage interfacePage = preferencesController.getPage(InterfacePreferencesPage.class);
		SmartPreferencesPage smartPage = preferencesController.getPage(SmartPreferencesPage.class);
		RorPreferencesPage rorPage = preferencesController.getPage(RorPreferencesPage.class);

		chartPage.setCommentingByTempEnabled(jsonPreferences.isCommentingByTemp());
		interfacePage.setTimerType(jsonPreferences.getTimerType());
		interfacePage.setStopRoastingConfirmationEnabled(jsonPreferences.isStopRoastingConfirmationEnabled());
		smartPage.setCurvePredictionEnabled(jsonPreferences.isCurvePredictionEnabled());
		smartPage.setFirstCrackEnabled(jsonPreferences.isFirstCrackPredictionEnabled());
		smartPage.setFlickPredictionEnabled(jsonPreferences.isFlickPredictionEnabled());

		smartPage.setSoundAlarmOnEventsEnabled(jsonPreferences.isSoundAlarmOnEventsEnabled());
		smartPage.setAlarmsToastNotificationEnabled(jsonPreferences.isAlarmsToastNotificationEnabled());
		smartPage.setAlarmSoundRepetitions(jsonPreferences.getAlarmsSoundRepetitions());
		smartPage.setAlarmSoundVolume(jsonPreferences.getAlarmsSoundVolume());
		interfacePage.setBetweenBatchProtocolEnabled(jsonPreferences.isBetweenBatchProtocolEnabled());
		interfacePage.setBetweenBatchProtocolEnabled(jsonPreferences.isBetweenBatchProtocolEnabled());
		rorPage.setRorSmoothing(jsonPreferences.getRorSmoothing());
		rorPage.setRor(jsonPreferences.getRor());


		// The machine list is set before the selection, and `applyPreferences` is called last,
		// with the selected machine and the stored preferences.
		configurationPage.setMachines(appModel.getData().getMachines().values());
		configurationPage.setMachine(appModel.getSelectedMachine());
		configurationPage.applyPreferences(appModel.getSelectedMachine(), jsonPreferences);

		smartPage.setTrackingSupported(state.isTrackingSupported());
		smartPage.setTrackingEnabled(jsonPreferences.isTrackingEnabled());
		smartPage.setReplayEnabled(jsonPreferences.isReplayEnabled());
		smartPage.setResetGasThreshold(jsonPreferences.getResetGasThreshold());
		chartPage.setEventAutoMarkingEnabled(jsonPreferences.isEventAutoMarking());
		smartPage.setAutoDetectionEnabled(jsonPreferences.isAutoDetectionEnabled());
		smartPage.setAutoStartEnabled(jsonPreferences.isAutoStartEnabled());
		// The cast drops the fraction: a stored threshold of 150.7 shows as 150.
		smartPage.setStartThreshold((int) jsonPreferences.getStartThreshold());
		smartPage.setEndThreshold((int) jsonPreferences.getEndThreshold());

		chartPage.setChartXAxis(jsonPreferences.getTime());
		chartPage.setChartYAxisMin((int) jsonPreferences.getMinTemp());
		chartPage.setChartYAxisMax((int) jsonPreferences.getMaxTemp());
		chartPage.setChartRorMin((int) jsonPreferences.getMinRiseRate());
		chartPage.setChartRorMax((int) jsonPreferences.getMaxRiseRate());
		chartPage.setReferenceCommentHistoryHidden(jsonPreferences.isReferenceCommentHistoryHidden());
		chartPage.setGasCurveAsCommentsThreshold(jsonPreferences.getGasCurveAsCommentsThreshold());
		chartPage.setEnabledEventsPopup(jsonPreferences.getEnabledEventsPopup());
		chartPage.setEnabledEventsSidebar(jsonPreferences.getEnabledEventsSidebar());
		chartPage.setEnabledEventsChart(jsonPreferences.getEnabledEventsChart());
		chartPage.setPreFills(jsonPreferences.getPreFills());
		chartPage.setNumCommentsSidebar(jsonPreferences.getNumCommentsSidebar());

		LabelsPreferencesPage labelsPage = preferencesController.getPage(LabelsPreferencesPage.class);
		labelsPage.setPrintLabelFontSize(jsonPreferences.getPrintFontSize());
		labelsPage.setPrintLabelQrCodePosition(jsonPreferences.getPrintQrCodePosition());
		labelsPage.setPrintLabelStyle(jsonPreferences.getPrintLabelStyle());
		labelsPage.setPrintLabelMapping(jsonPreferences.getPrintLabelMapping());

		// The handlers are set again on every opening and point at this controller's methods for
		// clearing hints, saving, and hiding the window.
		generalPage.setResetHintsHandler(this::clearHintsFromDialog);

		preferencesController.setSaveHandler(this::savePreferencesFromDialog);
		preferencesController.setCancelHandler(this::hidePreferencesWindow);
		// Outside the setup phase the window is opened only partially editable.
		preferencesController.setDisablePartially(!JavaFxApplicationState.Phase.SETUP.equals(state.getPhase()));
		// Change labels are reset after all values are set, so filling the pages does not show up
		// as user edits.
		preferencesController.resetChangeLabels();

		// The window is shown only when the window manager accepts the registration under this
		// identifier. The shift flag is cleared whether or not the window is shown.
		if (WindowManager.get().register(preferencesWindow, PREFERENCES_WINDOW_ID)) {
			JavaFxUtil.showSafeStage(preferencesWindow, 870, 700, 0, 0, 32);
		}
		shiftDown.set(false);
	}

	/**
	 * Adapts the method to the `EventHandler` signature for menu actions; the event itself is
	 * ignored.
	 */
	private void showPreferences(ActionEvent e) {
		showPreferences();
	}

	private void showChartPreferences() {
		// The page is selected before the window is shown, so the window opens on the chart page.
		preferencesController.selectPage(ChartPreferencesPage.class);
		showPreferences();
	}

	private void showMachinePreferences() {
		preferencesController.selectPage(ConfigurationPreferencesPage.class);
		showPreferences();
	}

	/**
	 * The same behavior as the no-argument version, but with an event parameter so it can serve
	 * directly as a menu action.
	 */
	private void showMachinePreferences(ActionEvent e) {
		preferencesController.selectPage(ConfigurationPreferencesPage.class);
		showPreferences(e);
	}

	/**
	 * Compares the stored preferences with the values currently on the pages. The result is true
	 * if any unit, the selected machine, or a sourced channel differs.
	 */
	private boolean isRestartRequired() {
		UnitsPreferencesPage unitsPage = preferencesController.getPage(UnitsPreferencesPage.class);
		ConfigurationPreferencesPage configurationPage = preferencesController.getPage(ConfigurationPreferencesPage.class);

		Preferences jsonPreferences = appModel.getPreferences();

		// Units are compared with `!=`, so any unit that differs from the stored one on any of the
		// three pages counts as a change.
		boolean unitsChanged = jsonPreferences.getTemperatureUnit() != unitsPage.getTemperatureUnit()
				|| jsonPreferences.getPressureUnit() != unitsPage.getPressureUnit()
				|| jsonPreferences.getWeightUnit() != unitsPage.getWeightUnit();
		// Stays null when no machine is chosen on the page. `Objects.equals` then reports a change
		// only if a machine id is stored; for example, stored id 7 against no selection gives
		// true.
		Long machineId = null;

		if (configurationPage.getMachine() != null) {
			machineId = configurationPage.getMachine().getId();
		}

		boolean machineChanged = !Objects.equals(machineId, jsonPreferences.getSelectedMachineId());
		// Only channels with a source factory are checked, each against the app model's channel of
		// the same name, through the overload that takes a channel pair.
		boolean channelsChanged = configurationPage.getChannels().stream()
				.filter(c -> Objects.nonNull(c.getSourceFactory()))
				.anyMatch(c -> isRestartRequired(c, appModel.getChannel(c.getName())));

		return unitsChanged || machineChanged || channelsChanged;
	}

}
