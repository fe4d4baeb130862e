package com.pelviria.roastingintelligence.ui;

import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.service.NotificationBusService;
import com.pelviria.roastingintelligence.task.RoastReplayer;
import com.pelviria.roastingintelligence.ui.chart.RoastChartWrapper;
import com.pelviria.roastingintelligence.ui.components.ButtonBarWindow;
import com.pelviria.roastingintelligence.ui.components.CommentLabel;
import com.pelviria.roastingintelligence.ui.components.CommentPopupContent;
import com.pelviria.roastingintelligence.ui.components.NewBadge;
import com.pelviria.roastingintelligence.ui.components.RoastInfoPanel;
import com.pelviria.roastingintelligence.ui.layout.FinishPanel;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.layout.PreferencesWindowController;
import com.pelviria.roastingintelligence.ui.layout.PrintWindowController;
import com.pelviria.roastingintelligence.ui.layout.preferences.ChartPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.ConfigurationPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.GeneralPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.InterfacePreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.PrintPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.RorPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.SmartPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.UnitPreferencesPage;
import com.pelviria.roastingintelligence.ui.util.DelegatingBuilderFactory;
import com.pelviria.roastingintelligence.ui.util.KeyboardShortcut;
import com.pelviria.roastingintelligence.ui.util.PopOverHandler;
import com.pelviria.roastingintelligence.ui.util.WindowUtil;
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
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.BetweenBatchManager;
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
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.ui.chart.AreaAnnotation;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.MultiResourceBundle;
import org.ocpsoft.prettytime.PrettyTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener, RoastingAnalyzerListener, SettingsListener, AutoStartListener {

	/**
	 * The style sheet is chosen once, when the class is loaded, based on the operating system.
	 */
	public static final String STYLE_SHEET = SystemUtils.IS_OS_MAC_OSX ? "/main-mac.css" : "/main.css";
	public static final String PREF_SELECTED_LOTS = "RoastingStartPanel.selectedLots";
	public static final String PREF_NOTIFICATION_INDEX = "notificationIndex";
	public static final String PREF_WHATS_NEW_IDENTIFIER = "whatsNewIdentifier";

	public static final String REFERENCE_CURVE_NAME = "Perfect " + Messages.m_("beanTemperature");

	private static final int CHART_STROKE_WIDTH = 2;
	private static final String KEYBOARD_SHORTCUTS_WINDOW_ID = "KEYBOARD_SHORTCUTS_WINDOW_ID";
	private static final String PREFERENCES_WINDOW_ID = "PREFERENCES_WINDOW_ID";
	private static final String WHATS_NEW_WINDOW_ID = "WHATS_NEW_WINDOW_ID";

	private static final String RESTART_APPLICATION_TITLE = "Restart application";

	private final Logger logger = LoggerFactory.getLogger(JavaFxController.class);
	private final PrettyTime prettyTime = new PrettyTime();

	/**
	 * Sync and control work each run on their own single thread. Tasks in each queue execute in
	 * order and never overlap.
	 */
	private final ExecutorService syncExecutor = Executors.newSingleThreadExecutor(new RenamingThreadFactory("BlockingSync"));
	private final ExecutorService controlExecutor = Executors.newSingleThreadExecutor(new RenamingThreadFactory("Control"));

	/**
	 * Copy-on-write sets let these collections be iterated while other threads add or remove
	 * entries.
	 */
	private final Set<RoastReplayer> replayers = new CopyOnWriteArraySet<>();
	private final Set<ScheduledFuture<?>> controlFutures = new CopyOnWriteArraySet<>();

	private final RoastingIntelligenceApp application;
	private final JavaFxApplicationState state = new JavaFxApplicationState();

	private final AtomicBoolean shiftDown = new AtomicBoolean();

	private final PreferencesStore preferences;
	private final AppModel appModel;
	private final RoastingManager roastingManager;
	private BetweenBatchManager betweenBatchManager;
	private final CsarConnection connection;
	private final SyncService syncService;
	private final ComponentManager componentManager;
	private final AlarmController alarmController = new AlarmController();
	private final LiveGoalController liveGoalController = new LiveGoalController();
	private final ToastNotificationController toastNotificationController = new ToastNotificationController();
	private final SystemNotificationController systemNotificationController = new SystemNotificationController();
	private final PermissionNotificationController permissionNotificationController = new PermissionNotificationController();
	private final BlendNotificationController blendNotificationController = new BlendNotificationController();
	private final NotificationBusService notificationBusService = RoastingIntelligenceApp.retrieveSingleton(NotificationBusService.class);

	private MeasurementHub measurementHub;
	/**
	 * Volatile because the model is read from executor threads as well as the FX thread. A null
	 * model would make addAutoComment fail.
	 */
	private volatile RoastingModel roastingModel;

	private Timeline timeline;

	private MainPanelController mainPanelController;

	private RoastChartWrapper roastChartWrapper;
	private final Map<String, AreaAnnotation> eventAnnotations = new HashMap<>();

	private Runnable shutdownHook;

	private FinishPanel finishPanel;
	private Timeline stopRoastingTimer;

	private Long[] selectedLotIds;

	private Stage preferencesWindow;
	private Stage printWindow;
	private ButtonBarWindow roastInfoWindow;
	private AnchorPane mainPanel;

	private final RoastInfoPanel roastInfoPanel = new RoastInfoPanel();

	private PopOverHandler<CommentPopupContent> commentPopOver;
	private Popup profilePopup;

	private PreferencesWindowController preferencesController;
	private PrintWindowController printWindowController;

	private BooleanProperty curvePredictionEnabledProperty;
	private BooleanProperty firstCrackPredictionEnabledProperty;
	private BooleanProperty flickPredictionEnabledProperty;

	private List<String> setupWarnings;

	private ButtonBarWindow keyboardShortcutsWindow;
	private WhatsNewDialog startUpWhatsNewDialog = null;

	private ChangeListener<Boolean> buttonsToggleButtonListener;
	private ChangeListener<Boolean> controlsToggleButtonListener;
	private ChangeListener<Boolean> slidersToggleButtonListener;

	public JavaFxController(final RoastingIntelligenceApp application, final PreferencesStore preferences, final AppModel appModel, final RoastingManager roastingManager,
							final CsarConnection connection) {
		this.application = application;
		this.preferences = preferences;
		this.appModel = appModel;
		this.roastingManager = roastingManager;
		this.connection = connection;
		syncService = new SyncService(connection, appModel);
		// The component manager is built from the preferences as they are at construction time.
		componentManager = new ComponentManager(preferences.getPreferences());
	}

	private FXMLLoader loadPage(String templateFile) {
		try {
			URL fxmlResource = getClass().getResource(templateFile);
			// Messages and Unit enum names are resolved from one combined bundle. The fail-safe
			// wrapper is used for keys that neither bundle holds.
			FXMLLoader fxmlLoader = new FXMLLoader(fxmlResource, new JavaFxUtil.FailSafeResourceBundle(new MultiResourceBundle(Messages.getBundle(), Messages.forEnum(Unit.class))));
			// Any IOException while reading the template is rethrown unchecked. A missing or
			// broken FXML file therefore fails the caller immediately.
			fxmlLoader.setBuilderFactory(new DelegatingBuilderFactory());
			fxmlLoader.load();
			return fxmlLoader;
		} catch (IOException ex) {
			throw new RuntimeException("Error loading page", ex);
		}
	}

	private void addAutoComment(final RoastingComment comment) {
		// Searches for a free timestamp near the requested one. Each offset from the iterator is
		// in seconds and is turned into milliseconds below. If every slot in the range is taken,
		// the comment is dropped silently and the event is not recorded as auto-marked.
		MinusPlusIterator minusPlusIterator = new MinusPlusIterator(10);
		long targetTime = comment.getTime();

		// find a free slot where we can add the event (maximal 10s before or after the requested time)
		while (minusPlusIterator.hasNext()) {
			// return if a free slot is found
			if (roastingModel.getComment(targetTime) == null) {
				// The comment is copied with the free timestamp instead of the requested one. The
				// caller's object keeps its original time.
				roastingModel.addComment(new RoastingComment(targetTime, comment.getEvent(), comment.getText()));
				// The event is recorded only when a comment was actually added. This lets the
				// state tell auto-marked events apart from ones that found no slot.
				state.getAutoMarkedEvents().add(comment.getEvent());
				return;
			} else {
				// new targetTime
				targetTime = comment.getTime() + (minusPlusIterator.next() * 1000L);
			}
		}

	}

	private void startTimeline() {
		// Stops any running timeline first, so only one one-second ticker drives updates. Without
		// this, repeated starts would stack tickers that fire in parallel.
		stopTimeline();
		timeline = new Timeline(new KeyFrame(Duration.seconds(1), event -> _lambda$startTimeline$8(event)));
		// Runs until stopTimeline is called. The field is not cleared there, so a later start
		// simply replaces it.
		timeline.setCycleCount(Timeline.INDEFINITE);
		timeline.play();
	}

	/**
	 * Safe to call before any timeline exists and safe to call repeatedly.
	 */
	public void stopTimeline() {
		if (timeline != null) {
			timeline.stop();
		}
	}

	private EventHandler<ActionEvent> createStopHandler() {
		// The confirmation preference is read when the handler is created. Changing the preference
		// later has no effect until a new handler is built.
		if (appModel.getPreferences().isStopRoastingConfirmationEnabled()) {
			return new ConfirmStopHandler(event -> _lambda$createStopHandler$9(event));
		}
		return event -> _lambda$createStopHandler$10(event);
	}

	private void initUpcomingCommentsPanel(int commentsCount) {
		// Labels are reused rather than rebuilt. Surplus labels are removed from the end, and
		// missing ones are appended. A count of zero empties the panel.
		ObservableList<Node> commentLabels = mainPanelController.getUpcomingCommentsPanel().getChildren();

		while (commentLabels.size() > commentsCount) {
			commentLabels.remove(commentLabels.size() - 1);
		}
		for (int i = 0; i < commentsCount; i++) {
			CommentLabel commentLabel;
			if (i < commentLabels.size()) {
				// Assumes every child of the panel is a CommentLabel. Adding any other node type
				// here would fail this cast.
				commentLabel = (CommentLabel) commentLabels.get(i);
			} else {
				commentLabel = new CommentLabel();
				commentLabels.add(commentLabel);
			}

			// reset the style classes
			commentLabel.removeContentStyleClass("comment-label--past");
			commentLabel.removeContentStyleClass("comment-label--current");

			// mark the past and the current comment
			if (i == 0) { // if the commentlabel is the first one (oldest)
				commentLabel.addContentStyleClass("comment-label--past");
			} else if (i == 1) { // if the commentlabel is the second one
				commentLabel.addContentStyleClass("comment-label--current");
			}
		}
	}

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
	 * The shortcut must not be null here, because its key combination is read before delegating.
	 */
	private MenuItem addMenuItem(Menu menu, String text, KeyboardShortcut shortcut, EventHandler<ActionEvent> event) {
		return addMenuItem(menu, text, shortcut.getKeyCodeCombination(), event);
	}

	private MenuItem addMenuItem(Menu menu, String text, EventHandler<ActionEvent> event) {
		// The cast to KeyCodeCombination selects that overload. A bare null would be ambiguous
		// between it and the KeyboardShortcut overload and would not compile.
		return addMenuItem(menu, text, (KeyCodeCombination) null, event);
	}

	private MenuItem addMenuSeparator(Menu menu) {
		SeparatorMenuItem separator = new SeparatorMenuItem();
		menu.getItems().add(separator);
		return separator;
	}

	private void showPreferences() {
		assert Platform.isFxApplicationThread();
		// Holding Shift while opening the dialog requests the demo options. The flag is reset on
		// every path out of this method, so it applies to one opening only.
		boolean showDemo = shiftDown.get();

		// The demo roast is read from a fixed file name in the user's home directory. Demo options
		// are refused when that file is absent.
		File demoFile = new File(FileUtils.getUserDirectory(), "demo-roast.json");
		if (showDemo && !demoFile.exists()) {
			shiftDown.set(false);
			WindowUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), "File not found",
								 String.format("Demo file to  simulate roast curve not found!\nPut a roast file named \"%s\" in your home directory (%s).", demoFile.getName(),
											   FileUtils.getUserDirectoryPath()));
			return;
		}

		// Group members are refreshed from the server while the dialog is open. The Task callbacks
		// below run on the FX thread, so they may touch the preferences panel directly.
		Task<Void> groupMemberUpdater = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				PermissionNotificationController.updateGroupsMembers(appModel, connection);
				logger.info("Group members synced from server");
				appModel.fireCsarDataReceived();
				return null;
			}

			@Override
			protected void cancelled() {
				// Cancel and failure both restore the configuration item from its waiting state.
				// Otherwise it would stay on wait.
				preferencesController.getPreferencesPanel().resetConfigurationItem();
			}

			@Override
			protected void failed() {
				preferencesController.getPreferencesPanel().resetConfigurationItem();
			}

			@Override
			protected void succeeded() {
				// Refreshes the machine list again once the freshly synced group data is
				// available.
				updateMachine();
			}

			@Override
			protected void running() {
				// Puts the configuration item into its waiting state while the sync runs.
				preferencesController.getPreferencesPanel().putConfigurationItemOnWait();
			}
		};

		// The single-thread sync executor runs these updates one after another in submission
		// order.
		syncExecutor.execute(groupMemberUpdater);

		Preferences jsonPreferences = appModel.getPreferences();
		UnitPreferencesPage unitPage = preferencesController.getPage(UnitPreferencesPage.class);
		ConfigurationPreferencesPage configurationPage = preferencesController.getPage(ConfigurationPreferencesPage.class);
		// The unit page is reset before being filled, so values from an earlier opening do not
		// remain.
		unitPage.reset();

		preferencesController.setChannelOrder(jsonPreferences.getChannelOrder());

		// Demo options also appear when the app is already in demo mode, even without Shift.
		configurationPage.setShowDemoOptions(showDemo || appModel.isDemoMode());
		configurationPage.setTimeLapseEnabled(jsonPreferences.isTimeLapseEnabled());

		unitPage.setWeightUnit(jsonPreferences.getWeightUnit());
		unitPage.setTemperatureUnit(jsonPreferences.getPreferredUnit(Unit.CELSIUS));
		unitPage.setPressureUnit(jsonPreferences.getPreferredUnit(Unit.PASCAL));
		unitPage.setRoastValueUnit(jsonPreferences.getRoastValueUnit());
		unitPage.setRoastValue2Unit(jsonPreferences.getRoastValue2Unit());

		GeneralPreferencesPage generalPage = preferencesController.getPage(GeneralPreferencesPage.class);
		generalPage.setLocale(jsonPreferences.getLocale());

		ChartPreferencesPage chartPage = preferencesController.getPage(ChartPreferencesPage.class);
		InterfacePreferencesPage interfacePage = preferencesController.getPage(InterfacePreferencesPage.class);
		SmartPreferencesPage smartPage = preferencesController.getPage(SmartPreferencesPage.class);
		RorPreferencesPage rorPage = preferencesController.getPage(RorPreferencesPage.class);

		chartPage.setCommentingByTempEnabled(jsonPreferences.isCommentingByTemp());
		interfacePage.setTimerType(jsonPreferences.getTimerType());
		interfacePage.setStopRoastingConfirmationEnabled(jsonPreferences.isStopRoastingConfirmationEnabled());
		interfacePage.setSliderControlButtonsOnTop(jsonPreferences.isSliderControlButtonsOnTop());
		interfacePage.setCondensedChannelStatus(jsonPreferences.isCondensedChannelStatus());

		smartPage.setCurvePredictionEnabled(jsonPreferences.isCurvePredictionEnabled());
		smartPage.setFirstCrackEnabled(jsonPreferences.isFirstCrackPredictionEnabled());
		smartPage.setFlickPredictionEnabled(jsonPreferences.isFlickPredictionEnabled());
		smartPage.setSoundAlarmOnEventsEnabled(jsonPreferences.isSoundAlarmOnEventsEnabled());
		smartPage.setAlarmsToastNotificationEnabled(jsonPreferences.isAlarmsToastNotificationEnabled());
		smartPage.setAlarmSoundRepetitions(jsonPreferences.getAlarmsSoundRepetitions());
		smartPage.setAlarmSoundVolume(jsonPreferences.getAlarmsSoundVolume());
		interfacePage.setAutomaticallyReplaceLotEnabled(jsonPreferences.isAutomaticallyReplaceLotEnabled());
		interfacePage.setBetweenBatchProtocolEnabled(jsonPreferences.isBetweenBatchProtocolEnabled());
		rorPage.setRorSmoothing(jsonPreferences.getRorSmoothing());
		rorPage.setRor(jsonPreferences.getRor());

		Label rlsFormTitleLabel = interfacePage.getReplacementLotsSelectionForm().getTitleLabel();
		rlsFormTitleLabel.setContentDisplay(ContentDisplay.RIGHT);
		// Marks the replacement lots form with a badge tied to version 5.13.
		rlsFormTitleLabel.setGraphic(new NewBadge(appModel, new Version("5.13")));

		smartPage.setSmartGoalsAndReferencesEnabled(jsonPreferences.isSmartGoalsAndReferencesEnabled());
		smartPage.setHideLiveGoalCurrentValueEnabled(jsonPreferences.isHideLiveGoalCurrentValueEnabled());
		smartPage.setHideGoalStatisticsEnabled(jsonPreferences.isHideGoalStatisticsEnabled());

		// Smart goals need both the user preference and the goals module permission. Turning on
		// only one of them leaves goals disabled.
		smartPage.setSmartGoalsEnabled((jsonPreferences.isSmartGoalsAndReferencesEnabled() && permissionNotificationController.goalsModuleAvailableProperty().get()));

		// Fills the machine data immediately from what is cached. The sync task calls this again
		// when it succeeds.
		updateMachine();

		smartPage.setReplayEnabled(jsonPreferences.isReplayEnabled());
		smartPage.setResetGasThreshold(jsonPreferences.getResetGasThreshold());
		chartPage.setEventAutoMarkingEnabled(jsonPreferences.isEventAutoMarking());
		smartPage.setAutoDetectionEnabled(jsonPreferences.isAutoDetectionEnabled());
		smartPage.setAutoStartEnabled(jsonPreferences.isAutoStartEnabled());
		// The thresholds and chart limits are truncated to whole numbers for the pages. Fractional
		// parts are dropped, not rounded.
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

		PrintPreferencesPage printPage = preferencesController.getPage(PrintPreferencesPage.class);
		printPage.setPrintLabelFontSize(jsonPreferences.getPrintFontSize());
		printPage.setPrintLabelQrCodePosition(jsonPreferences.getPrintQrCodePosition());
		printPage.setPrintLabelStyle(jsonPreferences.getPrintLabelStyle());
		printPage.setPrintTitleVisible(jsonPreferences.isPrintTitleVisible());
		printPage.setPrintDateFormatter(jsonPreferences.getPrintDateFormatter());
		printPage.setPrintLabelMapping(jsonPreferences.getPrintLabelMapping());

		generalPage.setResetHintsHandler(event -> _lambda$showPreferences$11(event));

		preferencesController.setSaveHandler(event -> _lambda$showPreferences$12(event));

		preferencesController.setCancelHandler(event -> _lambda$showPreferences$13(event));

		// Outside the SETUP phase only part of the dialog stays editable.
		preferencesController.setDisablePartially(!JavaFxApplicationState.Phase.SETUP.equals(state.getPhase()));

		preferencesController.resetChangeLabels();
		// The window is shown only when registration succeeds.
		if (WindowManager.get().register(preferencesWindow, PREFERENCES_WINDOW_ID)) {
			WindowUtil.showSafeStage(preferencesWindow, 870.0, 700.0, 0.0, 0.0, 32.0);
		}

		shiftDown.set(false);

	}

	/**
	 * Synchronized because it is reached both from this method and from the sync task's success
	 * callback.
	 */
	private synchronized void updateMachine() {
		preferencesController.setMachines(appModel.getData().getMachines().values(), appModel.getData().getGroupMembers());
		preferencesController.setMachine(appModel.getSelectedMachine(), PermissionNotificationController.isRiPermissionGrantedForCurrentMachine(appModel));
		preferencesController.applyPreferences(appModel.getSelectedMachine(), appModel.getPreferences());
		preferencesController.getObservableConnectors().addAll(appModel.getUnconnectedConnectors());
		preferencesController.getPreferencesPanel().resetConfigurationItem();
	}

	private void showPreferences(ActionEvent e) {
		showPreferences();
	}
}
