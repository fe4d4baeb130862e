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
import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.config.FileSystemConfiguration;
import com.pelviria.roastingintelligence.model.ControlStateConfiguration;
import com.pelviria.roastingintelligence.model.RoastingPhase;
import com.pelviria.roastingintelligence.model.livegoals.LiveGoalBetweenBatchModel;
import com.pelviria.roastingintelligence.model.livegoals.LiveGoalPostRoastingModel;
import com.pelviria.roastingintelligence.model.notification.Notification;
import com.pelviria.roastingintelligence.model.notification.NotificationType;
import com.pelviria.roastingintelligence.remote.SegmentTracker;
import com.pelviria.roastingintelligence.service.AlarmService;
import com.pelviria.roastingintelligence.service.LiveGoalService;
import com.pelviria.roastingintelligence.service.StorageService;
import com.pelviria.roastingintelligence.system.SystemSupport;
import com.pelviria.roastingintelligence.task.control.WriteCommand;
import com.pelviria.roastingintelligence.ui.audio.SoundManager;
import com.pelviria.roastingintelligence.ui.chart.BetweenBatchChartWrapper;
import com.pelviria.roastingintelligence.ui.components.CommentPopupHeader;
import com.pelviria.roastingintelligence.ui.components.ControlSlider;
import com.pelviria.roastingintelligence.ui.components.ControlToggleBar;
import com.pelviria.roastingintelligence.ui.components.KeyCodeCombinationLabel;
import com.pelviria.roastingintelligence.ui.components.LineBreak;
import com.pelviria.roastingintelligence.ui.components.MessageBox;
import com.pelviria.roastingintelligence.ui.components.PredictionPanel;
import com.pelviria.roastingintelligence.ui.components.QrCodeRenderer;
import com.pelviria.roastingintelligence.ui.components.RoastLabel;
import com.pelviria.roastingintelligence.ui.components.SidebarButton;
import com.pelviria.roastingintelligence.ui.components.Tooltip;
import com.pelviria.roastingintelligence.ui.components.UserPanel;
import com.pelviria.roastingintelligence.ui.handler.measurement.ChannelStatusHandler;
import com.pelviria.roastingintelligence.ui.handler.measurement.ChannelStatusHandlerAutoMode;
import com.pelviria.roastingintelligence.ui.handler.measurement.ChannelStatusHandlerGiesen;
import com.pelviria.roastingintelligence.ui.handler.measurement.ControlHandlerAuto;
import com.pelviria.roastingintelligence.ui.handler.measurement.ControlHandlerBase;
import com.pelviria.roastingintelligence.ui.handler.measurement.ControlHandlerGiesenGas;
import com.pelviria.roastingintelligence.ui.handler.measurement.ControlHandlerGiesenGasControl;
import com.pelviria.roastingintelligence.ui.handler.measurement.ControlHandlerManual;
import com.pelviria.roastingintelligence.ui.handler.measurement.ControlHandlerManualMeasurement;
import com.pelviria.roastingintelligence.ui.handler.measurement.ControlHandlerMode;
import com.pelviria.roastingintelligence.ui.handler.measurement.ControlStateBarHandler;
import com.pelviria.roastingintelligence.ui.handler.measurement.HandlerChainManager;
import com.pelviria.roastingintelligence.ui.handler.measurement.MeasurementHandler;
import com.pelviria.roastingintelligence.ui.layout.AlarmsSidebar;
import com.pelviria.roastingintelligence.ui.layout.BetweenBatchPanel;
import com.pelviria.roastingintelligence.ui.layout.LoginWindowController;
import com.pelviria.roastingintelligence.ui.layout.PreparationPanel;
import com.pelviria.roastingintelligence.ui.layout.ProductionSidebar;
import com.pelviria.roastingintelligence.ui.layout.SupportSidebar;
import com.pelviria.roastingintelligence.ui.layout.preferences.MeasurementPreferencesPage;
import com.pelviria.roastingintelligence.ui.list.GridView;
import com.pelviria.roastingintelligence.ui.list.skin.AccessibleListViewSkin;
import com.pelviria.roastingintelligence.ui.listener.CurvePredictionListener;
import com.pelviria.roastingintelligence.ui.listener.FirstCrackPredictionListener;
import com.pelviria.roastingintelligence.ui.listener.FlickPredictionListener;
import com.pelviria.roastingintelligence.ui.util.ActionBuilder;
import com.pelviria.roastingintelligence.ui.util.AlarmsUtil;
import com.pelviria.roastingintelligence.ui.util.FxListenerUtil;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.PlatformScheduler;
import com.pelviria.roastingintelligence.ui.util.ProgressMonitor;
import com.pelviria.roastingintelligence.ui.util.ProgressTask;
import com.pelviria.roastingintelligence.ui.util.Tours;
import com.pelviria.roastingintelligence.ui.util.VeilSupport;
import com.pelviria.roastingintelligence.util.DataUtil;
import com.segment.analytics.Analytics;
import com.sun.javafx.print.PrintHelper;
import jakarta.ws.rs.WebApplicationException;
import java.awt.Color;
import java.awt.Toolkit;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;
import javafx.animation.Animation;
import javafx.animation.SequentialTransition;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;
import javafx.collections.transformation.FilteredList;
import javafx.event.WeakEventHandler;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.PageRange;
import javafx.print.Paper;
import javafx.print.PrintQuality;
import javafx.print.PrintResolution;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.Group;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Skin;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TouchEvent;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.scene.transform.Rotate;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.PopupWindow;
import javafx.stage.Screen;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.controlsfx.control.action.Action;
import org.pelviria.roastingintelligence.BetweenBatchModel;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.VersionChecker;
import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.measurement.CheckableSource;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.measurement.impl.GiesenPlcSourceFactory;
import org.pelviria.roastingintelligence.model.BlendComponent;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.CommentListener;
import org.pelviria.roastingintelligence.model.ControlState;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.model.impl.CombinedCurveModel;
import org.pelviria.roastingintelligence.model.impl.ConverterCurveModel;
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
import org.pelviria.roastingintelligence.ui.chart.CurveChart;
import org.pelviria.roastingintelligence.util.BoolMap;
import org.pelviria.roastingintelligence.util.DateUtil;
import org.pelviria.roastingintelligence.util.FileComparator;
import org.pelviria.roastingintelligence.util.MathUtil;
import org.pelviria.roastingintelligence.util.NanoTime;
import org.pelviria.roastingintelligence.util.RoastFilters;
import static com.pelviria.roastingintelligence.ui.util.KeyboardShortcut.*;
import static org.pelviria.roastingintelligence.util.Messages.m_;
import static org.pelviria.roastingintelligence.util.Messages.p_;

public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener, RoastingAnalyzerListener, SettingsListener, AutoStartListener {

	/**
	 * Chosen once when the class loads: macOS gets its own stylesheet, and every other OS shares
	 * main.css. Every stage and popup built here adds this sheet.
	 */
	public static final String STYLE_SHEET = SystemUtils.IS_OS_MAC_OSX ? "/main-mac.css" : "/main.css";
	/**
	 * Key in the PreferencesStore under which the lot ids of the last started roast are kept as a
	 * Long array. proceedLogin restores it and startRoasting rewrites it.
	 */
	public static final String PREF_SELECTED_LOTS = "RoastingStartPanel.selectedLots";
	public static final String PREF_NOTIFICATION_INDEX = "notificationIndex";
	/**
	 * Preference key holding the identifier of the last What's New page the user saw. -1 means
	 * none was seen, which is the default the readers pass.
	 */
	public static final String PREF_WHATS_NEW_IDENTIFIER = "whatsNewIdentifier";

	/**
	 * Display name of the reference bean temperature curve. setRoastingReference builds the same
	 * "Perfect " plus localized key string on each call, and refreshStatus removes reference
	 * comments under this name, so the two spellings must stay identical.
	 */
	public static final String REFERENCE_CURVE_NAME = "Perfect " + Messages.m_("beanTemperature");

	private static final int CHART_STROKE_WIDTH = 2;
	/**
	 * IDs under which windows are registered with WindowManager. Each window is shown only when
	 * register returns true, and closePermissionDeniedToast uses the preferences ID to check
	 * whether that window is showing.
	 */
	private static final String KEYBOARD_SHORTCUTS_WINDOW_ID = "KEYBOARD_SHORTCUTS_WINDOW_ID";
	private static final String PREFERENCES_WINDOW_ID = "PREFERENCES_WINDOW_ID";
	private static final String WHATS_NEW_WINDOW_ID = "WHATS_NEW_WINDOW_ID";

	private static final String RESTART_APPLICATION_TITLE = "Restart application";

	private final Logger logger = LoggerFactory.getLogger(JavaFxController.class);
	private final PrettyTime prettyTime = new PrettyTime();

	/**
	 * Single worker thread, so the group-member refresh in showPreferences and the manual data
	 * sync in syncData run one at a time, in the order they were submitted, off the FX thread.
	 */
	private final ExecutorService syncExecutor = Executors.newSingleThreadExecutor(new RenamingThreadFactory("BlockingSync"));
	/**
	 * Single thread that runs the control writes handed over by RoastReplayer instances, so writes
	 * to a device are serialized apart from the scheduling thread.
	 */
	private final ExecutorService controlExecutor = Executors.newSingleThreadExecutor(new RenamingThreadFactory("Control"));

	/**
	 * Replayers of the running replay. onReplayingChanged pauses and resumes them, and
	 * suspendRoasting clears them. The copy-on-write set can be iterated while another thread adds
	 * to it.
	 */
	private final Set<RoastReplayer> replayers = new CopyOnWriteArraySet<>();
	/**
	 * Futures of scheduled control writes and replayer runs. roastingStarted and suspendRoasting
	 * cancel them without interrupting and then empty the set.
	 */
	private final Set<ScheduledFuture<?>> controlFutures = new CopyOnWriteArraySet<>();

	private final RoastingIntelligenceApp application;
	private final JavaFxApplicationState state = new JavaFxApplicationState();

	/**
	 * Set by every key press and key release in the main scene. showPreferences reads it to reveal
	 * the demo options when Shift is held while opening preferences, and then clears it.
	 */
	private final AtomicBoolean shiftDown = new AtomicBoolean();

	private final PreferencesStore preferences;
	private final AppModel appModel;
	private final RoastingManager roastingManager;
	/**
	 * Not final: it needs the main panel controller and the measurement hub, so proceedLogin
	 * creates it only after initComponents and createMeasurementHub.
	 */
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

	/**
	 * Created by createMeasurementHub during proceedLogin. Every method that runs before login
	 * completes must not touch it.
	 */
	private MeasurementHub measurementHub;
	/**
	 * The roast being recorded, or null outside a roast. startRoasting sets it and
	 * switchToStartPanel clears it. It is volatile because analyzer and auto-start callbacks read
	 * it from non-FX threads.
	 */
	private volatile RoastingModel roastingModel;

	/**
	 * One-second repeating timeline that calls refreshStatus. startTimeline replaces it and
	 * stopTimeline halts it.
	 */
	private Timeline timeline;

	private MainPanelController mainPanelController;

	private RoastChartWrapper roastChartWrapper;
	/**
	 * Phase band annotations on the roast chart, keyed by "colorChange", "firstCrack" and "end".
	 * updateAnnotation fills it. Comment updates, comment removals and a new chart clear it so the
	 * bands are drawn again from scratch.
	 */
	private final Map<String, AreaAnnotation> eventAnnotations = new HashMap<>();

	/**
	 * Run as the very last step of shutdown(), after the connection is closed.
	 */
	private Runnable shutdownHook;

	private FinishPanel finishPanel;
	/**
	 * One-shot timeline that fires onRoastDurationExceeded once the maximum roasting time has
	 * passed. startStopRoastingTimer always stops the previous one before creating a new one.
	 */
	private Timeline stopRoastingTimer;

	/**
	 * Lot ids to preselect in the preparation panel. It is restored from preferences at login,
	 * replaced on every start, and passed to resetLots in switchToStartPanel.
	 */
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

	/**
	 * Enabled properties of the prediction listeners of the current chart. They are kept only so
	 * switchToStartPanel can unbind them from the prediction panel of the discarded chart; each is
	 * null until a chart has used that prediction.
	 */
	private BooleanProperty curvePredictionEnabledProperty;
	private BooleanProperty firstCrackPredictionEnabledProperty;
	private BooleanProperty flickPredictionEnabledProperty;

	/**
	 * Startup errors handed to start(). proceedLogin shows them in a message box, so start() must
	 * run before proceedLogin.
	 */
	private List<String> setupWarnings;

	private ButtonBarWindow keyboardShortcutsWindow;
	private WhatsNewDialog startUpWhatsNewDialog = null;

	/**
	 * The three listeners below are created once and then kept, so FxListenerUtil can replace or
	 * remove exactly the same instance instead of stacking duplicates.
	 */
	private ChangeListener<Boolean> buttonsToggleButtonListener;
	private ChangeListener<Boolean> controlsToggleButtonListener;
	private ChangeListener<Boolean> slidersToggleButtonListener;

	/**
	 * Only stores the collaborators and builds the sync service and the component manager. No
	 * window or FX node is created until start() runs.
	 */
	public JavaFxController(final RoastingIntelligenceApp application, final PreferencesStore preferences, final AppModel appModel, final RoastingManager roastingManager,
							final CsarConnection connection) {
		this.application = application;
		this.preferences = preferences;
		this.appModel = appModel;
		this.roastingManager = roastingManager;
		this.connection = connection;
		syncService = new SyncService(connection, appModel);
		componentManager = new ComponentManager(preferences.getPreferences());
	}

	/**
	 * Loads an FXML template with a resource bundle that merges the general messages with the Unit
	 * enum messages, wrapped so missing keys do not fail. Callers take the controller and root
	 * from the returned loader. An IOException becomes an unchecked exception, because a missing
	 * layout leaves the UI unusable.
	 */
	private FXMLLoader loadPage(String templateFile) {
		try {
			URL fxmlResource = getClass().getResource(templateFile);
			FXMLLoader fxmlLoader = new FXMLLoader(fxmlResource, new JavaFxUtil.FailSafeResourceBundle(new MultiResourceBundle(Messages.getBundle(), Messages.forEnum(Unit.class))));
			fxmlLoader.setBuilderFactory(new DelegatingBuilderFactory());
			fxmlLoader.load();
			return fxmlLoader;
		} catch (IOException ex) {
			throw new RuntimeException("Error loading page", ex);
		}
	}

	private void addAutoComment(final RoastingComment comment) {
		// Searches for a free one-second slot near the requested time; the existing note gives the
		// 10 s range. It first tries the exact time, then the comment time plus each offset from
		// the iterator times 1000 ms. If every slot is taken, the comment is dropped and the event
		// is not recorded, so refreshStatus tries again on a later tick.
		MinusPlusIterator minusPlusIterator = new MinusPlusIterator(10);
		long targetTime = comment.getTime();

		// find a free slot where we can add the event (maximal 10s before or after the requested time)
		while (minusPlusIterator.hasNext()) {
			// return if a free slot is found
			if (roastingModel.getComment(targetTime) == null) {
				// The copy takes the free slot time rather than the requested one. Event and text
				// are carried over.
				roastingModel.addComment(new RoastingComment(targetTime, comment.getEvent(), comment.getText()));
				// Recording the event stops refreshStatus from auto-marking it a second time
				// during this roast.
				state.getAutoMarkedEvents().add(comment.getEvent());
				return;
			} else {
				// new targetTime
				targetTime = comment.getTime() + (minusPlusIterator.next() * 1000L);
			}
		}

	}

	/**
	 * Stops any running timeline first, so repeated calls never leave two timelines refreshing at
	 * once.
	 */
	private void startTimeline() {
		stopTimeline();
		timeline = new Timeline(new KeyFrame(Duration.seconds(1), event -> refreshStatus(event)));
		timeline.setCycleCount(Timeline.INDEFINITE);
		timeline.play();
	}

	public void stopTimeline() {
		if (timeline != null) {
			timeline.stop();
		}
	}

	/**
	 * The preference is read each time a handler is built, so changing it affects the next Stop
	 * button set up by switchToProgressPanel or roastingForced. With confirmation on, the first
	 * press only arms a countdown and a second press stops.
	 */
	private EventHandler<ActionEvent> createStopHandler() {
		if (appModel.getPreferences().isStopRoastingConfirmationEnabled()) {
			return new ConfirmStopHandler(event -> onStopRoastingPrimary(event));
		}
		return event -> onStopRoastingSecondary(event);
	}

	/**
	 * Resizes the upcoming-comments box to exactly commentsCount CommentLabels. Surplus labels are
	 * removed from the end and missing ones appended, and existing ones are reused. Index 0 is
	 * styled as past and index 1 as current. For example, with 5 children and a count of 3, the
	 * last two are dropped and the first two restyled. Every child is assumed to be a
	 * CommentLabel.
	 */
	private void initUpcomingCommentsPanel(int commentsCount) {
		ObservableList<Node> commentLabels = mainPanelController.getUpcomingCommentsPanel().getChildren();

		while (commentLabels.size() > commentsCount) {
			commentLabels.remove(commentLabels.size() - 1);
		}
		for (int i = 0; i < commentsCount; i++) {
			CommentLabel commentLabel;
			if (i < commentLabels.size()) {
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

	/**
	 * A null combination leaves the item without an accelerator. The item is returned so callers
	 * can bind its disable property.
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

	private MenuItem addMenuItem(Menu menu, String text, KeyboardShortcut shortcut, EventHandler<ActionEvent> event) {
		return addMenuItem(menu, text, shortcut.getKeyCodeCombination(), event);
	}

	private MenuItem addMenuItem(Menu menu, String text, EventHandler<ActionEvent> event) {
		// The cast picks the KeyCodeCombination overload; a bare null would be ambiguous between
		// the two overloads.
		return addMenuItem(menu, text, (KeyCodeCombination) null, event);
	}

	private MenuItem addMenuSeparator(Menu menu) {
		SeparatorMenuItem separator = new SeparatorMenuItem();
		menu.getItems().add(separator);
		return separator;
	}

	/**
	 * Fills every preferences page from the current Preferences and shows the modal window. It
	 * must run on the FX thread. A group-member refresh is started in the background first. The
	 * state of the Shift key decides whether demo options are offered, and Shift is cleared again
	 * at the end.
	 */
	private void showPreferences() {
		assert Platform.isFxApplicationThread();
		boolean showDemo = shiftDown.get();

		// The demo options need a roast file in the user's home directory. Without it, the demo
		// path is refused before anything is shown.
		File demoFile = new File(FileUtils.getUserDirectory(), "demo-roast.json");
		if (showDemo && !demoFile.exists()) {
			// Shift is cleared so the next plain opening of preferences is not treated as a demo
			// request.
			shiftDown.set(false);
			WindowUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), "File not found",
								 String.format("Demo file to  simulate roast curve not found!\nPut a roast file named \"%s\" in your home directory (%s).", demoFile.getName(),
											   FileUtils.getUserDirectoryPath()));
			return;
		}

		// Refreshes the group members on syncExecutor. The cancelled, failed, succeeded and
		// running callbacks of a JavaFX Task run on the FX thread. running() puts the
		// configuration item on wait, and every end state resets it: directly on cancel or
		// failure, and through updateMachine on success.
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
				preferencesController.getPreferencesPanel().resetConfigurationItem();
			}

			@Override
			protected void failed() {
				preferencesController.getPreferencesPanel().resetConfigurationItem();
			}

			@Override
			protected void succeeded() {
				// Machines and permissions may have changed with the refreshed group members, so
				// the machine selector is rebuilt.
				updateMachine();
			}

			@Override
			protected void running() {
				preferencesController.getPreferencesPanel().putConfigurationItemOnWait();
			}
		};

		// Submitted before the pages are filled, so the pages are populated while the refresh
		// still runs.
		syncExecutor.execute(groupMemberUpdater);

		Preferences jsonPreferences = appModel.getPreferences();
		UnitPreferencesPage unitPage = preferencesController.getPage(UnitPreferencesPage.class);
		ConfigurationPreferencesPage configurationPage = preferencesController.getPage(ConfigurationPreferencesPage.class);
		// The unit page is reset before its values are set, so stale choices from an earlier
		// opening do not survive.
		unitPage.reset();

		preferencesController.setChannelOrder(jsonPreferences.getChannelOrder());

		// Demo options appear either for a Shift-opening with the demo file present or when the
		// app already runs in demo mode.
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
		rlsFormTitleLabel.setGraphic(new NewBadge(appModel, new Version("5.13")));

		smartPage.setSmartGoalsAndReferencesEnabled(jsonPreferences.isSmartGoalsAndReferencesEnabled());
		smartPage.setHideLiveGoalCurrentValueEnabled(jsonPreferences.isHideLiveGoalCurrentValueEnabled());
		smartPage.setHideGoalStatisticsEnabled(jsonPreferences.isHideGoalStatisticsEnabled());

		// Smart goals can be switched on only when the preference is set and the goals module
		// permission is currently granted.
		smartPage.setSmartGoalsEnabled((jsonPreferences.isSmartGoalsAndReferencesEnabled() && permissionNotificationController.goalsModuleAvailableProperty().get()));

		// Runs at once with the data already loaded, so the machine list is usable before the
		// background refresh finishes; the refresh calls it again on success.
		updateMachine();

		smartPage.setReplayEnabled(jsonPreferences.isReplayEnabled());
		smartPage.setResetGasThreshold(jsonPreferences.getResetGasThreshold());
		chartPage.setEventAutoMarkingEnabled(jsonPreferences.isEventAutoMarking());
		smartPage.setAutoDetectionEnabled(jsonPreferences.isAutoDetectionEnabled());
		smartPage.setAutoStartEnabled(jsonPreferences.isAutoStartEnabled());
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

		generalPage.setResetHintsHandler(event -> onClearHints(event));

		preferencesController.setSaveHandler(event -> onSavePreferences(event));

		preferencesController.setCancelHandler(event -> hidePreferences(event));

		// Outside the SETUP phase, for example during a roast, parts of the window are disabled.
		preferencesController.setDisablePartially(!JavaFxApplicationState.Phase.SETUP.equals(state.getPhase()));

		preferencesController.resetChangeLabels();
		// The window is shown only if WindowManager accepts the registration. The size arguments
		// give the stage size and placement used by showSafeStage.
		if (WindowManager.get().register(preferencesWindow, PREFERENCES_WINDOW_ID)) {
			WindowUtil.showSafeStage(preferencesWindow, 870.0, 700.0, 0.0, 0.0, 32.0);
		}

		shiftDown.set(false);

	}

	/**
	 * Pushes the machine list, the group members, the selected machine with its permission flag,
	 * the current preferences and the unconnected connectors into the preferences window, then
	 * clears the wait state. It is synchronized because both showPreferences and the refresh task
	 * call it.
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

    /**
     * Opens preferences on the measurement page when a machine is selected and the current user
     * may use it. Otherwise the invalid-machine toast is closed and the configuration page opens,
     * where a machine can be chosen.
     */
    private void showMachinePreferences() {
        if (appModel.getSelectedMachine() != null && PermissionNotificationController.isRiPermissionGrantedForCurrentMachine(appModel)) {

            preferencesController.selectPage(MeasurementPreferencesPage.class);

        } else {
            closeMachineInvalidToast();
            preferencesController.selectPage(ConfigurationPreferencesPage.class);
        }
        showPreferences();
    }

    /**
     * Checks, if the restart of RI is required or not.
     * @return true when a restart is required
     */
    private boolean isRestartRequired() {
        UnitPreferencesPage unitPage = preferencesController.getPage(UnitPreferencesPage.class);
        appModel.getPreferences();
        boolean unitsChanged = appModel.getPreferences().getTemperatureUnit() != unitPage.getTemperatureUnit() ||
                appModel.getPreferences().getPressureUnit() != unitPage.getPressureUnit() ||
                appModel.getPreferences().getWeightUnit() != unitPage.getWeightUnit();
        Long machineId = preferencesController.getMachine() != null ? preferencesController.getMachine().getId() : null;
        boolean machineChanged = !Objects.equals(machineId, appModel.getPreferences().getSelectedMachineId());
        boolean channelsChanged = preferencesController.getChannels().stream()
                .filter(c -> Objects.nonNull(c.getSourceFactory()))
                .anyMatch(c -> isRestartRequired(c, appModel.getChannel(c.getName())));
        boolean statesChanged = !preferencesController.getStates().stream().filter(ControlStateConfiguration::isEnabled)
                .allMatch(csc -> measurementHub.getMeasurementSources().stream()
                        .map(MeasurementSource::getFactory)
                        .anyMatch(f -> List.of(f.getSupportedStates(f.getParameters())).contains(csc.getState()))
                );
        return unitsChanged || machineChanged || channelsChanged || statesChanged;
    }

    /**
     * Only channels with a source factory can require a restart. Such a channel requires one when
     * time lapse was toggled, when it is new, when its factory class changed, or when the device
     * parameters on the page differ from those the factory currently holds.
     */
    private boolean isRestartRequired(Channel channel, Channel previousChannel) {
        if (channel.getSourceFactory() != null) {
            ConfigurationPreferencesPage configurationPage = preferencesController.getPage(ConfigurationPreferencesPage.class);
            // The singleton factory holds the parameters in use now, and the last check compares
            // the page's parameters against them.
            MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(channel.getSourceFactory());
            if (appModel.getPreferences().isTimeLapseEnabled() != configurationPage.isTimeLapseEnabled()) {
                /* When time lapse has been turned on/off, restart is needed */
                return true;
            }
            if (previousChannel == null) {
                /* New configured channel needs restart */
                return true;
            }
            if (channel.getSourceFactory() != previousChannel.getSourceFactory()) {
                /* Another type of a measurement source factory needs restart */
                return true;
            }
            if (!preferencesController.getDeviceParameters(channel.getSourceFactory()).equals(sourceFactory.getParameters())) {
                /* The device configuration changed and requires restart */
                return true;
            }
        }
        return false;
    }

    /**
     * Copy the current preferences and save them.
     */
    private void savePreferences() {
        // Computed before anything is changed, because isRestartRequired compares the pages with
        // the preferences that updateAppModel will overwrite later.
        appModel.setRestartRequired(isRestartRequired());

        Machine selectedMachine = appModel.getSelectedMachine();
        try {
            // Holds a combined hash per channel index and factory class, so a second channel with
            // the same pair is found in one pass.
            Set<Integer> hashCodes = new HashSet<>();
            Set<String> channelOrder = new LinkedHashSet<>();

            /* validate settings */
            for (Channel channel : preferencesController.getChannels()) {
                channelOrder.add(channel.getName());
                if (channel.getSourceFactory() != null) {
                    /* skip sources without channels */
                    MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(channel.getSourceFactory());
                    // Factories that provide no channels cannot clash and are left out of the
                    // duplicate check.
                    if (sourceFactory.getChannelCount() == 0) {
                        continue;
                    }
                    // Combines the channel index and the factory class. For index 2 this is 31 *
                    // 33 + hash = 1023 + the class hash, so two channels wired to index 2 of the
                    // same factory produce the same value and trigger the error below.
                    int hashCode = 31 * (31 + channel.getIndex()) + channel.getSourceFactory().hashCode();
                    if (hashCodes.contains(hashCode)) {
                        WindowUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error saving preferences"),
                                Messages.m_("{0}: Duplicate use of channel {1} of {2}!", Messages.m_(channel.getName()),
                                        Integer.valueOf(channel.getIndex()), Messages.m_(channel.getSourceFactory().getSimpleName())));
                        // Returning here leaves the preferences window open with nothing saved.
                        return;
                    }
                    hashCodes.add(hashCode);
                }
            }
            // Factories set up in the channel loop go into this set, so the control-state loop
            // does not set them up a second time, and only these factories get their configuration
            // warnings published.
            Set<MeasurementSourceFactory> alreadySetup = new HashSet<>();
            Map<String, Set<SourceParameter>> sourceConfigurations = new LinkedHashMap<>();
            /* change settings on devices/api */
            for (Channel channel : preferencesController.getChannels()) {
                if (channel.getSourceFactory() == null) {
                    continue;
                }
                MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(channel.getSourceFactory());
                Channel previousChannel = appModel.getChannel(channel.getName());
                // A device is set up only when its channel needs a restart. When setup fails,
                // setup() has already shown an alert and the save stops.
                if (isRestartRequired(channel, previousChannel)) {
                    /* setup device only when changes */
                    if (!setup(sourceFactory)) {
                        return;
                    }
                    alreadySetup.add(sourceFactory);
                }
                // Every channel factory's parameters are recorded, whether or not it was set up.
                // Keys are class simple names, so a factory used by several channels keeps one
                // entry, and the LinkedHashMap keeps the order of first appearance.
                sourceConfigurations.put(sourceFactory.getClass().getSimpleName(), preferencesController.getDeviceParameters(sourceFactory.getClass()));
            }
            // Every state with a source factory is checked here, enabled or not. A factory that
            // only control states use is set up on each save unless the channel loop already did
            // it.
            for (ControlStateConfiguration stateConfiguration : preferencesController.getStates()) {
                ControlState controlState = stateConfiguration.getState();
                if (controlState.getSourceFactory() == null) {
                    continue;
                }
                MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(controlState.getSourceFactory());
                if (alreadySetup.contains(sourceFactory)) {
                    continue;
                }
                if (!setup(sourceFactory)) {
                    return;
                }
                sourceConfigurations.put(sourceFactory.getClass().getSimpleName(), preferencesController.getDeviceParameters(sourceFactory.getClass()));
            }

            appModel.getPreferences().setSourceConfigurations(sourceConfigurations);
            // Warnings are published only for devices that were set up in this pass.
            if (!alreadySetup.isEmpty()) {
                publishConfigurationWarningsFromPreferences(alreadySetup);
            }
            if (preferencesController.getMachine() == null) {
                WindowUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error saving preferences"), Messages.m_("Please select a machine!"));
                return;

            }

            // The new machine is selected at once. Roasts are uploaded and data is synced for it
            // on the roasting executor, and the pages are applied and the window closed only when
            // that succeeds. Cancel and most failures put the old machine back. The method returns
            // right after scheduling, so the window stays open meanwhile.
            if (!preferencesController.getMachine().getId().equals(appModel.getPreferences().getSelectedMachineId())) {
                Machine oldMachine = appModel.getSelectedMachine();
                appModel.setSelectedMachine(preferencesController.getMachine());
                ProgressTask<Void> syncTask = new ProgressTask<>(application.getStage()) {
                    @Override
                    protected Void call() throws Exception {
                        syncService.uploadRoastsBlocking();
                        syncService.syncDataBlocking();
                        return null;
                    }

                    @Override
                    protected void succeeded() {
                        logger.info("Sync done");
                        updateAppModel();
                        closePreferences(appModel.isRestartRequired());
                    }

                    @Override
                    protected void cancelled() {
                        logger.info("Syncing data cancelled");
                        appModel.setSelectedMachine(oldMachine);
                    }

                    @Override
                    protected void failed() {
                        // get() rethrows the stored exception, so the catch blocks below can sort
                        // it. Cancellation is only logged.
                        try {
                            get();
                            logger.info("Sync done");
                        } catch (CancellationException ex) {
                            logger.info("Syncing data cancelled");
                        } catch (Exception ex) {
                            appModel.setSelectedMachine(oldMachine);
                            if (logger.isInfoEnabled()) {
                                logger.info("Error syncing data: {}", ex.getMessage());
                            } else if (logger.isDebugEnabled()) {
                                logger.debug("Error syncing data", ex);
                            }
                            Throwable cause = ex;
                            // Walks to the innermost cause, which decides the message shown.
                            while (Objects.nonNull(cause.getCause())) {
                                cause = cause.getCause();
                            }
                            // An IOException root is sorted by the class walk below. A class from
                            // java.net means no connection; any other IO failure is reported as an
                            // unreadable roast file.
                            if (cause instanceof IOException) {
                                Class<?> clazz = cause.getClass();
                                // Walks up from the cause's class until it reaches IOException
                                // itself, a java.net class or a direct subclass of IOException, so
                                // SocketTimeoutException stops before InterruptedIOException.
                                while (!clazz.equals(IOException.class) && !clazz.getPackage().equals(SocketTimeoutException.class.getPackage())
                                        && !clazz.getSuperclass().equals(IOException.class)) {
                                    clazz = clazz.getSuperclass();
                                }
                                if (clazz.getPackage().equals(SocketTimeoutException.class.getPackage())) {
                                    Platform.runLater(() -> WindowUtil.showAlert(Alert.AlertType.ERROR,
                                            application.getStage(), Messages.m_("Error saving preferences"),
                                            Messages.m_("An active internet connection is required to change the machine preferences.")));
                                } else {
                                    Platform.runLater(() -> WindowUtil.showAlert(Alert.AlertType.ERROR,
                                            application.getStage(), Messages.m_("Error saving preferences"),
                                            Messages.m_("A corrupted roast file cannot be read!")));
                                }
                                return;
                            }
                            // A 403 answer means the user has no permission for the new group. Any
                            // other status falls through to the generic message.
                            if (cause instanceof WebApplicationException) {
                                switch (((WebApplicationException) cause).getResponse().getStatus()) {
                                    case HttpURLConnection.HTTP_FORBIDDEN -> {
                                        Platform.runLater(() -> WindowUtil.showAlert(Alert.AlertType.ERROR,
                                                application.getStage(), Messages.m_("Error saving preferences"),
                                                Messages.m_("Access to group denied! Missing or invalid permissions."))
                                        );
                                        return;
                                    }
                                    default -> {
                                        /* do nothing */
                                    }
                                }
                            }
                            Platform.runLater(() -> WindowUtil.showAlert(Alert.AlertType.ERROR,
                                    application.getStage(), Messages.m_("Error saving preferences"),
                                    Messages.m_("Unexpected error occurred! Contact support for help."))
                            );
                        }
                    }
                };
                roastingManager.getExecutor().execute(syncTask);
                return;
            }
            // Same machine as before: the pages are applied and the window closed right away, with
            // no sync.
            updateAppModel();
            closePreferences(appModel.isRestartRequired());
        } catch (Exception ex) {
            appModel.setSelectedMachine(selectedMachine);
            logger.error("Error saving preferences", ex);
            WindowUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error"),
                    Messages.m_("Error saving preferences") + ": " + ex.getLocalizedMessage());
        }
    }

    /**
     * Calls the setup method of a measurement source factory.
     *
     * @param sourceFactory the measurement source factory
     * @return true in case of success
     */
    private boolean setup(MeasurementSourceFactory sourceFactory) {
        try {
            sourceFactory.setup(preferencesController.getDeviceParameters(sourceFactory.getClass()));
            return true;
        } catch (LinkageError e) {
            WindowUtil.showSetupAlert(application.getStage(), e);
        } catch (UnknownHostException e) {
            WindowUtil.showSetupAlert(application.getStage(), sourceFactory.getClass(), e);
        } catch (Exception ex) {
            WindowUtil.showSetupAlert(application.getStage(), sourceFactory.getClass(), ex);
        }
        return false;
    }

    /**
     * For each factory, collects the channels configured for its class and publishes the warnings
     * the factory reports for them on the notification bus. Null entries in the set are skipped.
     */
    private void publishConfigurationWarningsFromPreferences(Set<MeasurementSourceFactory> sourceFactories) {
        for (MeasurementSourceFactory sourceFactory : sourceFactories) {
            if (sourceFactory == null) {
                continue;
            }
            Set<Channel> factoryChannels = preferencesController.getChannels().stream()
                    .filter(c -> sourceFactory.getClass().equals(c.getSourceFactory()))
                    .collect(Collectors.toSet());
            RoastingIntelligenceApp.publishConfigurationWarnings(notificationBusService, sourceFactory.getConfigurationWarnings(factoryChannels));
        }
    }

    /**
     * Copies some settings from preferences page(s) to the Preferences object.
     */
    private void updateAppModel() {
        Preferences jsonPreferences = appModel.getPreferences();

        ChartPreferencesPage chartPage = preferencesController.getPage(ChartPreferencesPage.class);

        /* cannot change the preferences when roasting */
        if (!JavaFxApplicationState.Phase.ROASTING.equals(state.getPhase())) {
            UnitPreferencesPage unitPage = preferencesController.getPage(UnitPreferencesPage.class);

            // A temperature unit change sets the sync time to 0, which refreshStatus shows as
            // never synced.
            if (!unitPage.getTemperatureUnit().equals(appModel.getPreferences().getPreferredUnit(Unit.CELSIUS))) {
                appModel.setSyncTime(0L);
            }

            // The connector list is replaced, not merged, so connectors that were removed on the
            // page disappear.
            appModel.getUnconnectedConnectors().clear();
            appModel.getUnconnectedConnectors().addAll(preferencesController.getUnconnectedConnectors());

            ConfigurationPreferencesPage configurationPage = preferencesController.getPage(ConfigurationPreferencesPage.class);
            appModel.mergeChannelOrder(preferencesController.getChannelOrder());

            Locale locale = preferencesController.getPage(GeneralPreferencesPage.class).getLocale();
            jsonPreferences.setLocale(locale);
            // The locale is also stored in the Java preferences under PREF_LOCALE. Choosing null
            // removes the key.
            if (locale != null) {
                preferences.getPreferences().put(RoastingIntelligenceApp.PREF_LOCALE, locale.toString());
            } else {
                preferences.getPreferences().remove(RoastingIntelligenceApp.PREF_LOCALE);
            }

            jsonPreferences.setPreferredUnit(unitPage.getTemperatureUnit());
            jsonPreferences.setPreferredUnit(unitPage.getPressureUnit());
            jsonPreferences.setWeightUnit(unitPage.getWeightUnit());
            jsonPreferences.setRoastValueUnit(unitPage.getRoastValueUnit());
            jsonPreferences.setRoastValue2Unit(unitPage.getRoastValue2Unit());

            InterfacePreferencesPage interfacePage = preferencesController.getPage(InterfacePreferencesPage.class);
            RorPreferencesPage rorPage = preferencesController.getPage(RorPreferencesPage.class);
            SmartPreferencesPage smartPage = preferencesController.getPage(SmartPreferencesPage.class);
            jsonPreferences.setCommentingByTemp(chartPage.isCommentingByTempEnabled());
            jsonPreferences.setTimerType(interfacePage.getTimerType());
            jsonPreferences.setStopRoastingConfirmationEnabled(interfacePage.isStopRoastingConfirmationEnabled());
            jsonPreferences.setSliderControlButtonsOnTop(interfacePage.isSliderControlButtonsOnTop());
            jsonPreferences.setCondensedChannelStatus(interfacePage.isCondensedChannelStatus());
            jsonPreferences.setCurvePredictionEnabled(smartPage.isCurvePredictionEnabled());
            jsonPreferences.setFirstCrackPredictionEnabled(smartPage.isFirstCrackPredictionEnabled());
            jsonPreferences.setFlickPredictionEnabled(smartPage.isFlickPredictionEnabled());
            jsonPreferences.setSoundAlarmOnEventsEnabled(smartPage.isSoundAlarmOnEventsEnabled());
            jsonPreferences.setAlarmsToastNotificationEnabled(smartPage.isAlarmsToastNotificationEnabled());
            jsonPreferences.setAlarmsSoundRepetitions(smartPage.getAlarmSoundRepetitions());
            jsonPreferences.setAlarmsSoundVolume(smartPage.getAlarmSoundVolume());
            // The sound manager takes the new repetitions and volume right away, without waiting
            // for settingsChanged.
            SoundManager.get().setRepetitions(jsonPreferences.getAlarmsSoundRepetitions());
            SoundManager.get().setVolume(jsonPreferences.getAlarmsSoundVolume());
            jsonPreferences.setAutomaticallyReplaceLotEnabled(interfacePage.isAutomaticallyReplaceLotEnabled());
            jsonPreferences.setBetweenBatchProtocolEnabled(interfacePage.isBetweenBatchProtocolEnabled());

            jsonPreferences.setRorSmoothing(rorPage.getRorSmoothing());
            jsonPreferences.setRor(rorPage.getRor());

            jsonPreferences.setSmartGoalsAndReferencesEnabled(smartPage.isSmartGoalsAndReferencesEnabled());
            jsonPreferences.setHideLiveGoalCurrentValueEnabled(smartPage.isHideLiveGoalCurrentValueEnabled());
            jsonPreferences.setHideGoalStatisticsEnabled(smartPage.isHideGoalStatisticsEnabled());
            jsonPreferences.setReplayEnabled(smartPage.isReplayEnabled());
            jsonPreferences.setResetGasThreshold(smartPage.getResetGasThreshold());

            jsonPreferences.setEventAutoMarking(chartPage.isEventAutoMarkingEnabled());

            jsonPreferences.setAutoDetectionEnabled(smartPage.isAutoDetectionEnabled());
            jsonPreferences.setAutoStartEnabled(smartPage.isAutoStartEnabled());
            jsonPreferences.setStartThreshold(smartPage.getStartThreshold());
            jsonPreferences.setEndThreshold(smartPage.getEndThreshold());
            // The auto-start mode depends on the detection and start flags just written, so it is
            // recomputed after them.
            appModel.updateAutoStartMode();
            jsonPreferences.setReferenceCommentHistoryHidden(chartPage.isReferenceCommentHistoryHidden());
            jsonPreferences.setGasCurveAsCommentsThreshold(chartPage.getGasCurveAsCommentsThreshold());

            jsonPreferences.setEnabledEventsChart(chartPage.getEnabledEventsChart());
            jsonPreferences.setEnabledEventsSidebar(chartPage.getEnabledEventsSidebar());
            jsonPreferences.setEnabledEventsPopup(chartPage.getEnabledEventsPopup());
            // Each pre-fill is stored per key from set membership. Only "gas" and "airflow" are
            // handled here.
            jsonPreferences.setPreFill("gas", chartPage.getPreFills().contains("gas"));
            jsonPreferences.setPreFill("airflow", chartPage.getPreFills().contains("airflow"));

            jsonPreferences.setTimeLapseEnabled(configurationPage.isTimeLapseEnabled());
            jsonPreferences.setChannels(preferencesController.getChannels());
            // Only enabled control states are kept. isRestartRequired checks against the same
            // enabled subset.
            jsonPreferences.setStates(preferencesController.getStates().stream()
                    .filter(ControlStateConfiguration::isEnabled).toList());

            PrintPreferencesPage printPage = preferencesController.getPage(PrintPreferencesPage.class);
            jsonPreferences.setPrintFontSize(printPage.getPrintFontSize());
            jsonPreferences.setPrintQrCodePosition(printPage.getPrintLabelQrCodePosition());
            jsonPreferences.setPrintLabelStyle(printPage.getPrintLabelStyle());
            jsonPreferences.setPrintTitleVisible(printPage.isPrintTitleVisible());
            jsonPreferences.setPrintDateFormatter(printPage.getPrintDateFormatter());
            jsonPreferences.setPrintLabelMapping(printPage.getPrintLabelMapping());
        }
        // Outside the phase check, so axis changes made during a roast still take effect.
        jsonPreferences.setTime(chartPage.getChartXAxis());
        jsonPreferences.setMinTemp(chartPage.getChartYAxisMin());
        jsonPreferences.setMaxTemp(chartPage.getChartYAxisMax());
        jsonPreferences.setMinRiseRate(chartPage.getChartRorMin());
        jsonPreferences.setMaxRiseRate(chartPage.getChartRorMax());

        try {
            logger.info("Saving preferences");
            RoastingIntelligenceApp.retrieveSingleton(StorageService.class).savePreferences(appModel.getPreferences());
            // Starts a roast upload after the local save; an IOException from the save is only
            // logged.
            syncService.uploadRoasts();
        } catch (IOException ex) {
            logger.error("Error storing preferences", ex);
        }
    }

    /**
     * If a restart is required, an information will be displayed and the app is closed.
     * Otherwise the settings change event is fired to notify all listeners.
     *
     * @param restartRequired true in case of a required restart
     */
    private void closePreferences(boolean restartRequired) {
        assert Platform.isFxApplicationThread();
        if (restartRequired) {
            stopTimeline();
            WindowUtil.showAlert(Alert.AlertType.WARNING, application.getStage(), Messages.m_("Restart application"),
                    Messages.m_("Some of the changes will only be applied after a restart of the Roasting intelligence application. The application is closed now."));
            preferencesWindow.hide();
            close();
        } else {
            preferencesWindow.hide();
            appModel.fireSettingsChanged();
        }
    }

    /**
     * Builds the Account, Links and Help menus. On macOS the system menu bar is used and Exit is
     * left out.
     */
    private MenuBar createMenuBar() {
        MenuBar menuBar = new MenuBar();
        menuBar.setUseSystemMenuBar(SystemUtils.IS_OS_MAC);

        // Account
        Menu menuAccount = new Menu(Messages.m_("_Account"));

        // Synchronizing is disabled while a roast is in progress.
        addMenuItem(menuAccount, Messages.m_("_Synchronize"), KeyboardShortcut.CTRL_S, e -> onSyncAll(e)).disableProperty().bind(state.roastInProgressProperty());
        addMenuItem(menuAccount, Messages.m_("_Preferences"), KeyboardShortcut.CTRL_COMMA, e -> onShowPreferences(e));
        addMenuItem(menuAccount, Messages.m_("_Logout"), e -> onLogout(e));
        if (!SystemUtils.IS_OS_MAC) {
            addMenuItem(menuAccount, Messages.m_("_Exit"), e -> onClose(e));
        }

        menuBar.getMenus().addAll(menuAccount);

        // Links
        if (application.getHostServices() != null) {
            // The Links menu exists only when host services are available, because the items open
            // URLs with them. LINK_URLS and LINK_LABELS are paired by index, and each URL is
            // resolved against the application URI.
            Menu menuLinks = new Menu(Messages.m_("_Links"));
            for (int i = 0; i < Defaults.LINK_URLS.length; ++i) {
                URI uri = appModel.getUri().resolve(Defaults.LINK_URLS[i]);
                addMenuItem(menuLinks, Defaults.LINK_LABELS[i], e -> openDocument(uri, e));
            }
            menuBar.getMenus().add(menuLinks);
        }

        // Help
        Menu menuHelp = new Menu(Messages.m_("_Help"));

        addMenuItem(menuHelp, Messages.m_("Keyboard shortcuts"), KeyboardShortcut.SHIFT_CTRL_COMMA, this::showKeyboardShortcuts);

        addMenuSeparator(menuHelp);

        addMenuItem(menuHelp, Messages.m_("Export log files"), KeyboardShortcut.CTRL_E, e -> onExportFiles(e));

        addMenuSeparator(menuHelp);

        addMenuItem(menuHelp, Messages.m_("Online help"), KeyboardShortcut.F1, e -> showHelp(e));

        // Tour and What's New can only be opened in the SETUP phase; the binding follows the phase
        // property.
        addMenuItem(menuHelp, Messages.m_("Interface Tour"), this::showInterfaceTour).disableProperty()
                .bind(Bindings.createBooleanBinding(() -> state.getPhase() != JavaFxApplicationState.Phase.SETUP, state.phaseProperty()));
        addMenuItem(menuHelp, Messages.m_("What's New?"), this::showWhatsNew).disableProperty()
                .bind(Bindings.createBooleanBinding(() -> state.getPhase() != JavaFxApplicationState.Phase.SETUP, state.phaseProperty()));

        addMenuSeparator(menuHelp);

        addMenuItem(menuHelp, Messages.m_("Release notes"), e -> showReleaseNotes(e));

        menuBar.getMenus().add(menuHelp);

        return menuBar;
    }

    /**
     * Builds a comment that records the measure's value at the current roast duration, formatted
     * as in the comment popup. The result is empty when the roast has no such channel or curve;
     * the Ctrl+4 and Ctrl+5 shortcuts then beep.
     */
    private Optional<RoastingComment> commentForMeasure(String measure) {
        Channel channel = roastingModel.getChannel(measure);
        if (channel != null) {
            CurveModel curveModel = roastingModel.getCurveModel(channel);
            if (curveModel != null) {
                long time = roastingModel.getDuration();
                return Optional.of(new RoastingComment(time, measure, CommentPopupContent.NUMBER_FORMAT.format(curveModel.getValue(time))));
            }
        }
        return Optional.empty();
    }

    private void setupKeyboardShortcuts(Scene scene) {
        // An event filter, not a handler, so shortcuts are seen before focused controls can
        // consume the keys.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, k -> handleKeyboardShortcut(k));
    }

    /**
     * Loads the roast into the shared info panel and shows the non-modal window. If the window is
     * already showing, only its contents and title change. The size limits are set before showing
     * on other systems and after showing on Windows, through runLater.
     */
    private void showRoastInfo(Roast roast) {
        roastInfoPanel.init(appModel.getData(), roast);
        roastInfoWindow.setTitle(roast.getLot().getIdTag());
        roastInfoWindow.toFront();

        if (!roastInfoWindow.isShowing()) {
            Runnable sizeSetter = () -> {
                roastInfoWindow.setMinWidth(600);
                roastInfoWindow.setMinHeight(300);
                roastInfoWindow.setMaxWidth(800);
                roastInfoWindow.setMaxHeight(600);
            };
            if (!SystemUtils.IS_OS_WINDOWS) {
                sizeSetter.run();
            }
            roastInfoWindow.show();
            if (SystemUtils.IS_OS_WINDOWS) {
                Platform.runLater(sizeSetter);
            }
        }
    }

    /**
     * Builds the shortcut window on first use and reuses it afterwards. Must run on the FX thread.
     */
    public void showKeyboardShortcuts() {
        assert Platform.isFxApplicationThread();

        if (keyboardShortcutsWindow == null) {
            Map<String, Collection<KeyboardShortcut>> shortcuts = new LinkedHashMap<>();
            // Groups are shown in insertion order. The fullscreen key differs on macOS, as it does
            // in handleKeyboardShortcut.
            shortcuts.put(Messages.m_("General"), Arrays.asList(
                    ESC,
                    F1,
                    SystemUtils.IS_OS_MAC ? CTRL_F11 : F11,
                    CTRL_E,
                    CTRL_P,
                    CTRL_S,
                    CTRL_COMMA,
                    SHIFT_CTRL_COMMA
            ));
            shortcuts.put(Messages.m_("Roasting"), Arrays.asList(
                    CTRL_ENTER,
                    SHIFT_ENTER,
                    SHIFT_CTRL_ENTER,
                    CTRL_ESC,
                    SHIFT_CTRL_A
            ));
            shortcuts.put(Messages.m_("Slider controls"), Arrays.asList(
                    ADD,
                    SUBTRACT,
                    ARROW_UP,
                    ARROW_DOWN,
                    CTRL_ARROW_LEFT,
                    CTRL_ARROW_RIGHT,
                    CTRL_WHEEL_SLIDER
            ));
            shortcuts.put(Messages.m_("Charts"), Arrays.asList(
                    CTRL_R,
                    CTRL_WHEEL_CHART
            ));
            shortcuts.put(Messages.m_("Comments"), Arrays.asList(
                    CTRL_1,
                    CTRL_2,
                    CTRL_3,
                    CTRL_4,
                    CTRL_5
            ));

            VBox shortcutList = new VBox();
            shortcutList.getStyleClass().add("keyboard-shortcut-list");
            for (Map.Entry<String, Collection<KeyboardShortcut>> e : shortcuts.entrySet()) {
                Label headingLabel = new Label(e.getKey());
                headingLabel.getStyleClass().add("keyboard-shortcut-heading");
                shortcutList.getChildren().add(headingLabel);

                for (KeyboardShortcut shortcut : e.getValue()) {
                    shortcutList.getChildren().add(new KeyCodeCombinationLabel(shortcut));
                }
            }

            ScrollPane shortcutsContainer = new ScrollPane(shortcutList);
            shortcutsContainer.getStyleClass().add("keyboard-shortcut-container");

            keyboardShortcutsWindow = new ButtonBarWindow().withButton(Messages.m_("Close"), true, true, e -> closeKeyboardShortcuts(e));
            keyboardShortcutsWindow.initOwner(application.getStage());
            keyboardShortcutsWindow.setMinWidth(520);
            keyboardShortcutsWindow.setMaxHeight(800);
            keyboardShortcutsWindow.setTitle(Messages.m_("Keyboard shortcuts"));
            keyboardShortcutsWindow.getRoot().setCenter(shortcutsContainer);
        }
        // WindowManager decides whether the window may show; if it is not registered, nothing is
        // displayed.
        if (WindowManager.get().register( keyboardShortcutsWindow, KEYBOARD_SHORTCUTS_WINDOW_ID) ) {
            WindowUtil.showSafeStage(keyboardShortcutsWindow, 520, 600, 0, 1, 32);
        }
    }

    public void showKeyboardShortcuts(ActionEvent e) {
        showKeyboardShortcuts();
    }

    public void showInterfaceTour(ActionEvent e) {
        Tours.onboardingTour(appModel.getPreferences()).show(mainPanel);
    }

    public void showWhatsNew(ActionEvent e) {
        // The dialog reads and writes the last-seen page identifier through the two lambdas. Pages
        // are found by package name. It is shown only when WindowManager registers it.
        WhatsNewDialog whatsNewDialog = WhatsNewDialog.builder(() -> preferences.getPreferences().getInt(PREF_WHATS_NEW_IDENTIFIER, -1), i -> preferences.getPreferences().putInt(PREF_WHATS_NEW_IDENTIFIER, i))
                .withTitle("Roasting Intelligence 5.0: What\u2019s new?")
                .centered(true)
                .build().lookupPages("com.pelviria.roastingintelligence.ui.whatsnew.pages");

        if (WindowManager.get().register(whatsNewDialog, WHATS_NEW_WINDOW_ID)) {
            whatsNewDialog.showAt(application.getStage().getScene());
        }
    }

    /**
     * Shows a scaled modal preview of one roast label at page size. Portrait uses width by height;
     * the landscape orientations swap them, and reverse landscape also rotates the label by 180
     * degrees about its centre. Listeners keep the aspect ratio when the user resizes. The initial
     * window size aims at 70% of the screen.
     */
    private void previewRoast(Map<String, RoastLabel.RoastLabelData> data, Integer baseFontSize, boolean printTitleVisible) {
        boolean portraitMode = PageOrientation.PORTRAIT.equals(printWindowController.getOrientation());
        double pageWidth = portraitMode ? printWindowController.getWidth() : printWindowController.getHeight();
        double pageHeight = portraitMode ? printWindowController.getHeight() : printWindowController.getWidth();

        // The QR scale grows with the font size: base 6 gives 0.2, and base 10 gives 0.2 + 4 *
        // 0.01 = 0.24.
        QrCodeRenderer qrCodeRenderer = new QrCodeRenderer(100, 100, 0.2 + (baseFontSize - 6) * 0.01);
        RoastLabel roastLabel = new RoastLabel(data, qrCodeRenderer, printTitleVisible);
        roastLabel.setPrefWidth(pageWidth);
        roastLabel.setPrefHeight(pageHeight);

        if (PageOrientation.REVERSE_LANDSCAPE.equals(printWindowController.getOrientation())) {
            roastLabel.getTransforms().add(Rotate.rotate(180, pageWidth / 2, pageHeight / 2));
        }
        Group group = new Group(roastLabel);

        StackPane rootPane = new StackPane();
        rootPane.getChildren().add(group);

        Scene scene = new Scene(rootPane, pageWidth, pageHeight);
        double aspectRatio = pageWidth / pageHeight;

        scene.widthProperty().addListener((ChangeListener<Number>) (s, o, n) ->
                scaleToSceneWidth(scene, group, aspectRatio, pageHeight, pageWidth, s, o, n));
        scene.heightProperty().addListener((ChangeListener<Number>) (s, o, n) ->
                scaleToSceneHeight(scene, group, aspectRatio, pageWidth, pageHeight, s, o, n));

        Stage window = new Stage();
        window.initOwner(application.getStage());
        window.initModality(Modality.APPLICATION_MODAL);
        window.setTitle(Messages.m_("Print preview"));
        window.setScene(scene);
        window.getScene().getStylesheets().add(JavaFxController.STYLE_SHEET);
        // The preview font is 0.29 of the print size, so a 10 pt label renders at 2.9 pt before
        // the group is scaled.
        window.getScene().getRoot().setStyle(String.format("-fx-font-size: %spt", baseFontSize.doubleValue() * 0.29));

        window.addEventFilter(KeyEvent.KEY_PRESSED, k -> onPreviewKeyPressed(window, k));

        // Shown before measuring, because the border sizes below are the window size minus the
        // scene size, which are known only once the window is showing.
        window.sizeToScene();
        window.show();

        // Compute room for window, min = 200 px in width, max = 70% of screen
        Rectangle2D screenBounds = WindowUtil.getScreenBounds(window);
        double possibleWidth = screenBounds.getWidth() * 0.7;
        double possibleHeight = screenBounds.getHeight() * 0.7;

        double windowBorderW = window.getWidth() - scene.getWidth();
        double windowBorderH = window.getHeight() - scene.getHeight();

        double ww = possibleWidth - windowBorderW;
        double wh = possibleHeight - windowBorderH;

        // Compute scale of inner group
        double gsx = 1.0;
        // Both scales stay 1.0 when neither the width-first nor the height-first fit succeeds.
        double gsy = 1.0;

        // Compute scaling in horizontal
        double gh = group.getBoundsInLocal().getHeight();

        // Tries to fit the width first. For a 400 x 200 page (aspect 2) and 1000 px of usable
        // width: sy = 1000 / 2 / 200 = 2.5 and gsx = 1000 / 400 = 2.5, so the page keeps its
        // shape. This is used only if the scaled height plus the border fits.
        double sy = ww / aspectRatio / pageHeight;
        if (gh * sy + windowBorderH <= possibleHeight) {
            gsx = ww / pageWidth;
            gsy = sy;
            wh = gh * sy;
        } else { // else compute scaling in vertical
            double gw = group.getBoundsInLocal().getWidth();
            // Fit by height: sx follows from the usable height and the aspect ratio, and is
            // accepted only if the scaled width plus the border fits.
            double sx = wh * aspectRatio / pageWidth;
            if (gw * sx + windowBorderW <= possibleWidth) {
                gsx = sx;
                gsy = wh / pageHeight;
                ww = gw * sx;
            }
        }

        // Fallback when neither fit applied: a window 200 px wide with the height taken from the
        // aspect ratio, and the group scaled to match.
        if (gsx == 1.0 && gsy == 1.0) {
            window.setWidth(200.0 + windowBorderW);
            window.setHeight(200.0 / aspectRatio + windowBorderH);
            window.centerOnScreen();

            TimeUnit unit = TimeUnit.MILLISECONDS;
            PlatformScheduler.schedule(() -> {
                group.setScaleX(200.0 / pageWidth);
                group.setScaleY(200.0 / aspectRatio / pageHeight);
            }, 333, unit);
        } else {
            window.setWidth(ww + windowBorderW);
            window.setHeight(wh + windowBorderH);
            window.centerOnScreen();
            TimeUnit unit = TimeUnit.MILLISECONDS;
            // Effectively final copies, so the scheduled lambda can capture them.
            double finalGsx = gsx;
            double finalGsy = gsy;
            PlatformScheduler.schedule(() -> {
                group.setScaleX(finalGsx);
                group.setScaleY(finalGsy);
            }, 333, unit);
        }
    }

    /**
     * Prints on the roasting executor so the FX thread is not blocked. Each region becomes one
     * page, and the job is ended after the last page. Page size and resolution are logged for each
     * printed page.
     */
    private void printRegions(PrinterJob printerJob, Region... regions) {
        roastingManager.getExecutor().submit(() -> {

            for (Region region : regions) {
                if (printerJob.printPage(region)) {
                    PrintResolution resolution = printerJob.getJobSettings().getPrintResolution();
                    PageLayout pageLayout = printerJob.getJobSettings().getPageLayout();
                    logger.info("Printing {} {} x {} to {} {} x {} w/ print res {} x {}", region.getClass().getSimpleName(), region.getWidth(), region.getHeight(),
                            pageLayout.getPaper(), pageLayout.getPrintableWidth(), pageLayout.getPrintableHeight(), resolution.getFeedResolution(), resolution.getCrossFeedResolution());
                }
            }
            if (printerJob.endJob()) {
                logger.info("Printing done");
            }
        });
    }

    /**
     * Printing through the system print dialog. The job name is "Roast <id tag>" plus "+ n" for
     * the other labels, and the page range covers every roast. After the dialog, only the pages in
     * the chosen ranges are built, with 1-based pages mapped to array indexes: range 2-3 prints
     * roasts[1] and roasts[2].
     */
    private void printRoasts(AppModel model, Roast... roasts) {
        Platform.runLater(() -> {
            PrinterJob printerJob = PrinterJob.createPrinterJob();
            String jobName = Messages.m_("Roast") + " " + roasts[0].getLot().getIdTag();
            if (roasts.length > 1) {
                jobName += " + " + (roasts.length - 1);
            }
            printerJob.getJobSettings().setJobName(jobName);
            printerJob.getJobSettings().setPageRanges(new PageRange[] { new PageRange(1, roasts.length) });

            // Builds a custom paper from the width, height and unit set in the print window.
            Paper paper = PrintHelper.createPaper("CustomLabel", printWindowController.getWidth(), printWindowController.getHeight(), JavaFxUtil.toPrintUnit(printWindowController.getUnit()));
            PageLayout pageLayout = printerJob.getPrinter().createPageLayout(paper, printWindowController.getOrientation(), 0, 0, 0, 0);
            printerJob.getJobSettings().setPageLayout(pageLayout);

            if (printerJob.showPrintDialog(application.getStage())) {
                Preferences prefs = model.getPreferences();

                List<RoastLabel> labels = new ArrayList<>();
                // Read again because the user may have changed the layout in the dialog.
                pageLayout = printerJob.getJobSettings().getPageLayout();

                for (PageRange range : printerJob.getJobSettings().getPageRanges()) {
                    for (int i = range.getStartPage() - 1; i < range.getEndPage(); ++i) {
                        Roast roast = roasts[i];
                        RoastLabel roastLabel = new RoastLabel(
                                RoastLabel.toData(model, roast, prefs.getPrintDateFormatter()),
                                new QrCodeRenderer(prefs.getPrintFontSize() * 30, prefs.getPrintFontSize() * 30, 0.25),
                                prefs.isPrintTitleVisible());
                        roastLabel.setPrefWidth(pageLayout.getPrintableWidth());
                        roastLabel.setPrefHeight(pageLayout.getPrintableHeight());

                        Scene scene = new Scene(new AnchorPane(roastLabel), pageLayout.getPrintableWidth(), pageLayout.getPrintableHeight());
                        scene.getStylesheets().add(JavaFxController.STYLE_SHEET);
                        scene.getRoot().setStyle(String.format("-fx-font-size: %spt", prefs.getPrintFontSize()));

                        Stage stage = new Stage();
                        stage.setScene(scene);
                        stage.show(); // Show and hide once so the label is laid out before printing
                        stage.hide();

                        labels.add(roastLabel);
                    }
                }

                printRegions(printerJob, labels.toArray(new Region[labels.size()]));
            }
        });
    }

    private void printRoastsCustom(Roast... roasts) {
        printRoastsCustom(appModel, roasts);
    }

    /**
     * Prepares and shows the modal custom print window, blocking until it closes. Must run on the
     * FX thread. The printer is chosen in this order: the saved printer name, the system default,
     * a job without a printer, the first installed printer. If none is found, an alert is shown
     * and nothing prints. The label size comes from the saved width and height, or else from the
     * chosen printer's default paper.
     */
    private void printRoastsCustom(AppModel model, Roast ... roasts) {
        assert Platform.isFxApplicationThread();
        printWindowController.init(Printer.getAllPrinters());
        PrinterJob pj = null;

        // The saved orientation defaults to PORTRAIT. The name is resolved with
        // PageOrientation.valueOf, which throws for a name it does not know.
        String orientation = preferences.getPreferences().get(PreferencesStore.PREF_PRINTERJOB_ORIENTATION, PageOrientation.PORTRAIT.name());
        printWindowController.setOrientation(PageOrientation.valueOf(orientation));

        String printerName = preferences.getPreferences().get(PreferencesStore.PREF_PRINTERJOB_PRINTER, null);
        Printer defaultPrinter = Printer.getAllPrinters().stream()
            .filter(p -> p.getName().equals(printerName))
            .findFirst().orElse(null);

        if (defaultPrinter == null) {
            defaultPrinter = Printer.getDefaultPrinter();
        }

        if (defaultPrinter != null) {
            pj = PrinterJob.createPrinterJob(defaultPrinter);
            printWindowController.setSelectedPrinter(defaultPrinter);
        }

        // Reached when no default printer was found or no job could be created for it. Two more
        // attempts are made before giving up.
        if (pj == null) {
            pj = PrinterJob.createPrinterJob();
            if (pj == null) {
                pj = Printer.getAllPrinters().stream().findFirst().map(PrinterJob::createPrinterJob).orElse(null);
            }
            if (pj == null) {
                WindowUtil.showAlert(
                        Alert.AlertType.ERROR,
                        application.getStage(),
                        Messages.m_("Error"),
                        Messages.m_("No printer found!")
                );

                return;
            }
        }

        double labelWidth = preferences.getPreferences().getDouble(PreferencesStore.PREF_PAGEFORMAT_WIDTH, -1);
        double labelHeight = preferences.getPreferences().getDouble(PreferencesStore.PREF_PAGEFORMAT_HEIGHT, -1);

        // The saved size is used only when both values are positive; -1 marks a missing value.
        if (labelWidth > 0 && labelHeight > 0) {
            printWindowController.setWidth(labelWidth);
            printWindowController.setHeight(labelHeight);
        } else if (defaultPrinter != null) {
            // With no saved size, the default paper of the printer is converted into the print
            // window's unit. With no default printer either, the controller keeps the size it
            // already had.
            Paper paper = defaultPrinter.getDefaultPageLayout().getPaper();

            // For example, 612 points / 72 = 8.5 in. This is converted to the window's unit and
            // rounded half-even to whole units.
            Measure w = new Measure(paper.getWidth() / 72d, Unit.IN); // FX uses "points" (72/inch)
            Measure h = new Measure(paper.getHeight() / 72d, Unit.IN); // FX uses "points" (72/inch)
            printWindowController.setWidth(MathUtil.roundHalfToEven(w.toUnit(printWindowController.getUnit()).getAmount(), 0));
            printWindowController.setHeight(MathUtil.roundHalfToEven(h.toUnit(printWindowController.getUnit()).getAmount(), 0));
        }

        printWindowController.setOnSwitchToSystemDialogue(event -> onPrintWindowRoastsRequested(model, roasts, event));
        // Preferences are captured now, so the preview and the print use the settings of this
        // opening.
        Preferences prefs = model.getPreferences();
        printWindowController.setOnPreview(event -> onPreviewRequested(model, roasts, prefs, event));
        printWindowController.setOnPrint(event -> onPrintRequested(roasts, model, prefs, event));
        printWindow.showAndWait();
    }

    private void printBlendsCustom(Lot ... blends) {
        printBlendsCustom(appModel, blends);
    }

    private void printBlendsCustom(AppModel model, Lot ... blends) {
        // A blend label is the label of the blend lot, printed the way roast labels are
        printRoastsCustom(model, Arrays.stream(blends).map(blend -> {
            // The synthetic roast carries only the lot, the creation date as both start and end,
            // and the blend weight as end weight, which RoastLabel.toData needs for a label.
            Roast roast = new Roast();
            roast.setLot(blend);
            roast.setStartDate(blend.getCreationDate());
            roast.setEndDate(blend.getCreationDate());
            roast.setEndWeight(blend.getWeight());
            return roast;
        }).toArray(Roast[]::new));
    }

    /**
     * Opens the web page for the blend, using the blend id in a path resolved against the
     * application URI.
     */
    public void openBlendOnline(Lot blend) {
        String uri = appModel.getUri().resolve(String.format("/r/roast/%s", blend.getId())).toString();
        RoastingIntelligenceApp.showDocument(uri);
    }

    /**
     * Builds the parts of the main window that need the logged-in session: the finish panel, the
     * preferences, roast info and print windows, the main panel loaded from FXML with its menu
     * bar, the alarm badge bindings and the goal hints. proceedLogin calls it before creating
     * BetweenBatchManager, which needs mainPanelController.
     */
    private void initComponents() {
        finishPanel = new FinishPanel();
        // Both times start at 0 before the listeners are attached, so these first values do not
        // move any chart marker.
        finishPanel.setStartTime(0L);
        finishPanel.setEndTime(0L);
        finishPanel.startTimeProperty().addListener((observable, oldValue, newValue) -> onStartTimeChanged(observable, oldValue, newValue));

        finishPanel.endTimeProperty().addListener((observable, oldValue, newValue) -> onEndTimeChanged(observable, oldValue, newValue));

        preferencesController = new PreferencesWindowController();
        preferencesController.setCsarConnection(syncService.getConnection());
        // The print page can print test labels through the same custom print path.
        preferencesController.getPage(PrintPreferencesPage.class).setPrintFunction((model, roasts) -> printRoastsCustom(model, roasts));

        preferencesWindow = new Stage();
        preferencesWindow.initOwner(application.getStage());
        preferencesWindow.initModality(Modality.APPLICATION_MODAL);
        preferencesWindow.setTitle(Messages.m_("Preferences"));
        preferencesWindow.setMinWidth(800);
        preferencesWindow.setMinHeight(600);
        preferencesWindow.setScene(new Scene(preferencesController.getPreferencesPanel()));
        preferencesWindow.getScene().getStylesheets().add(STYLE_SHEET);
        // Hiding the window stops the sound test started from the preferences.
        preferencesWindow.setOnHiding(event -> onPreferencesWindowHiding(event));

        roastInfoWindow = new ButtonBarWindow().withButton(Messages.m_("Close"), event -> onRoastInfoCloseRequested(event));
        roastInfoWindow.initModality(Modality.NONE);
        roastInfoWindow.setAlwaysOnTop(false);
        roastInfoWindow.getRoot().setCenter(roastInfoPanel);

        JavaFxUtil.reverseButtonBars(roastInfoWindow.getRoot());

        FXMLLoader fxmlLoader = loadPage("layout/PrintWindow.fxml");
        printWindowController = (PrintWindowController) fxmlLoader.getController();

        printWindow = new Stage();
        printWindow.initOwner(application.getStage());
        printWindow.initModality(Modality.APPLICATION_MODAL);
        printWindow.setTitle(Messages.m_("Print"));
        printWindow.setResizable(false);
        printWindow.setScene(new Scene(fxmlLoader.getRoot()));
        printWindow.getScene().getStylesheets().add(STYLE_SHEET);

        fxmlLoader = loadPage("layout/MainPanel.fxml");
        mainPanelController = (MainPanelController) fxmlLoader.getController();
        // Messages from the main panel are routed through publishMessage.
        mainPanelController.setMessageListener(this);

        mainPanelController.getProductionPanel().getRandomShortcutPane().setButtonEventHandler(event -> showKeyboardShortcuts(event));
        mainPanelController.getCommentsSlidingPanel().getRandomShortcutPane().setButtonEventHandler(event -> showKeyboardShortcuts(event));
        mainPanelController.getAlarmsSlidingPanel().getAlarmsRandomShortcutPane().setButtonEventHandler(event -> showKeyboardShortcuts(event));
        mainPanelController.getAlarmsSlidingPanel().getTriggeredAlarmsRandomShortcutPane().setButtonEventHandler(event -> showKeyboardShortcuts(event));

        mainPanelController.setComponentManager(componentManager);

        // Alarms
        alarmController.initSidebar(mainPanelController.getAlarmsSlidingPanel());
        // The alarm badge shows while unacknowledged triggered alarms exist and the alarms panel
        // is either hidden or in manage mode, where the log is not visible. The dependency list
        // lets the binding recompute when any of these three changes.
        mainPanelController.getUnacknowledgedTriggeredAlarmsTag().visibleProperty().bind(
                Bindings.createBooleanBinding(() -> {
                            return (alarmController.getUnacknowledgedTriggeredAlarms() > 0) &&
                                    (!mainPanelController.getAlarmsSlidingPanel().isVisible() || mainPanelController.getAlarmsSlidingPanel().isManageSelected());
                        },
                        alarmController.unacknowledgedTriggeredAlarmsProperty(),
                        mainPanelController.getAlarmsSlidingPanel().visibleProperty(),
                        mainPanelController.getAlarmsSlidingPanel().manageSelectedProperty()
                )
        );

        // The badge text is the count, or empty when there are none.
        mainPanelController.getUnacknowledgedTriggeredAlarmsTag().textProperty().bind(Bindings.createStringBinding(() -> {
                    String text = "";

                    if (alarmController.getUnacknowledgedTriggeredAlarms() > 0) {
                        text = String.valueOf(alarmController.getUnacknowledgedTriggeredAlarms());
                    }

                    return text;
                },
                alarmController.unacknowledgedTriggeredAlarmsProperty()
        ));

        // Live Goals
        liveGoalController.initActiveGoalsView(mainPanelController.getActiveGoalEmptyStateGrid(), appModel);

        // Registered for later changes and also called once with the current value, so the hints
        // footer is filled from the start.
        permissionNotificationController.goalsModuleAvailableProperty().addListener((ChangeListener<Boolean>) this::onPermissionsChanged);
        onPermissionsChanged(null, false, permissionNotificationController.goalsModuleAvailableProperty().get());

        mainPanel = (AnchorPane) fxmlLoader.getRoot();

        // The menu bar goes on top of the content panel, or into the system bar on macOS.
        mainPanelController.getContentPanel().setTop(createMenuBar());
    }

    /**
     * Rebuilds the reference panel's title and its hint footer. With only reference parameters the
     * hint explains that the profile needs a reference value. When the goals module is available,
     * the title becomes "Parameters and goals" and the hint also explains relative and absolute
     * smart goals. Each bold heading is the first node produced from the small HTML snippet.
     */
    private void onPermissionsChanged(ObservableValue<? extends Boolean> s, Boolean o, Boolean n) {
        mainPanelController.getReferencePanel().setText(Messages.m_("Parameters"));

        TextFlow flow = new TextFlow();
        flow.getChildren().setAll(
                new Text(Messages.m_("To ensure all information is displayed, note the following:\n")),
                new LineBreak(),
                new Label(" ", Icon.TARGET.load("icon--muted")),
                (Node) JavaFxUtil.parseHtmlToTextNodes("<b>" + Messages.m_("Reference parameters") + "</b>").get(0),
                new LineBreak(),
                new Text(Messages.m_("The selected profile must have a reference value assigned for the parameter."))
        );

        if (n != null && n) {
            mainPanelController.getReferencePanel().setText(Messages.m_("Parameters and goals"));

            flow.getChildren().addAll(
                    new LineBreak(),
                    new LineBreak(),
                    new Label(" ", Icon.PROFILE.load("icon--muted")),
                    (Node) JavaFxUtil.parseHtmlToTextNodes("<b>" + Messages.m_("Relative smart goals") + "</b>").get(0),
                    new LineBreak(),
                    new Text(Messages.m_("The selected profile must have a reference value assigned for the parameter, and a pre-set goal matching the selected profile and parameter.\n")),
                    new LineBreak(),
                    new Label(" ", Icon.GOAL.load("icon--muted")),
                    (Node) JavaFxUtil.parseHtmlToTextNodes("<b>" + Messages.m_("Absolute smart goals") + "</b>").get(0),
                    new LineBreak(),
                    new Text(Messages.m_("A pre-set goal matching the selected profile and parameter is required."))
            );
        }

        ObservableList<Node> footer = mainPanelController.getLiveGoalHintsButton().getFooter();
        // Cleared before adding, so repeated permission changes do not stack old hint texts.
        footer.clear();
        footer.add(flow);
    }

    /**
     * Sets the global touch-screen flag on the first touch event and then removes itself from the
     * scene, so it runs at most once.
     */
    private class TouchScreenDetector implements EventHandler<TouchEvent> {

		private final Scene scene;

    	TouchScreenDetector(final Scene scene) {
			this.scene = scene;
		}

		@Override
		public void handle(final TouchEvent event) {
			JavaFxUtil.setTouchScreenDetected(true);
			scene.removeEventFilter(TouchEvent.ANY, this);
		}
    }

    /**
     * Success action of the login window, called once. The steps run in a fixed order:
     * notification controllers, update check, measurement hub, listener registration, analytics,
     * alarm and goal systems, UI components, BetweenBatchManager, panels and control handlers,
     * scene, popup, start panel. Then the hub starts, data is loaded and synced, the refresh
     * timeline starts, and layout restoration runs after a short delay.
     */
    public void proceedLogin() {
        preferences.save();

        final Stage stage = application.getStage();
        // The stage is hidden while the login scene is swapped out. Its geometry is restored under
        // the main frame key here and again after initScene shows it.
        stage.hide();
        componentManager.restore(stage, "RoastingIntelligenceFrame");

        initNotificationControllers();
        startPeriodicUpdateCheck();

        createMeasurementHub();

        // The controller and the hub both listen for settings changes. The hub gets the changes
        // alongside the UI.
        appModel.addSettingsListener(this);
        appModel.addSettingsListener(this.measurementHub);
        appModel.addCsarDataListener(this);
        roastingManager.addRoastingListener(this);

        initSegment();

        alarmController.initializeAlarmSystem(appModel.getPreferences(), syncService, connection);
        liveGoalController.initializeLiveGoalSystem(syncService, connection);

        initComponents();

        // Notifications
        this.toastNotificationController.getHandler().setOwner(this.mainPanel);

        // Needs the main panel controller from initComponents and the hub from
        // createMeasurementHub, so it cannot move earlier.
        this.betweenBatchManager =  new BetweenBatchManager(application, this.alarmController,
            this.liveGoalController, this.measurementHub, this.mainPanelController, state, appModel, this.toastNotificationController);
        
        mainPanelController.getSystemSidebar().visibleProperty().addListener(
            (observable, oldValue, newValue) -> onConnectionVisibleChanged(observable, oldValue, newValue));

        systemNotificationController.getHandler().globalStatusProperty().addListener(
            (observable, oldValue, newValue) -> onConnectionTypeChanged(observable, oldValue, newValue));

        systemNotificationController.control(mainPanelController.getSystemSidebarButton(),
            mainPanelController.getSystemNorificationTag(),
            mainPanelController.getSystemSidebar(), this.application::checkForUpdate, this.appModel.getUserName());

        // Paints the initial connector status. The source argument is not read.
        statusChanged(null);

        mainPanelController.getProductionPanel().setVisible(false);
        this.mainPanelController.getProductionPanel().init(appModel, state,
                this.connection, this::updateFinalValues, this::updateRoastInfo);
        this.mainPanelController.getProductionPanel().initActions(this::markRoastAsReference, this::printRoastsCustom,
            this::openRoastOnline, this::showRoastInfo, this::printBlendsCustom, this::openBlendOnline);
        this.mainPanelController.getProductionPanel().setPrintSelectedRoastLabelsConsumer(() -> {
            // The production list mixes scheduled entries and roasts; only Roast items are
            // printed.
            if (!this.mainPanelController.getProductionList().getSelectionModel().getSelectedIndices().isEmpty()) {
                final Roast[] selectedRoasts = this.mainPanelController.getProductionList().getSelectionModel()
                    .getSelectedItems().stream().filter(Roast.class::isInstance).map(Roast.class::cast).toArray(Roast[]::new);
                this.printRoastsCustom(selectedRoasts);
            }
        });

        this.mainPanelController.getProductionPanel().setPrintSelectedBlendLabelsConsumer(() -> {
            if (!this.mainPanelController.getBlendList().getSelectionModel().getSelectedIndices().isEmpty()) {
                final Lot[] selectedBlends = this.mainPanelController.getBlendList().getSelectionModel()
                        .getSelectedItems().stream().toArray(Lot[]::new);
                this.printBlendsCustom(selectedBlends);
            }
        });

        this.mainPanelController.getProductionPanel().blendsSelectedProperty().addListener(
            (observable, oldValue, newValue) -> onBlendsTagVisibleChanged(observable, oldValue, newValue));
        
        blendNotificationController.control(this.mainPanelController.getProductionPanel());
        
        this.initPermissionController();

        mainPanelController.getPreparationPanel().getUserPanel().workerProperty().addListener(
            (observable, oldValue, newValue) -> onRoastingPersonChanged(observable, oldValue, newValue));

        // Schedule selection follows the production list. It is ignored during a roast and while
        // the list is disabled. Deselecting the current schedule resets it. Only Scheduled items
        // are taken as a schedule.
        mainPanelController.getProductionList().getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {

            if (state.getRoastInProgress()) {
                //  ignore changes when roast is in progress
                return;
            }

            if (mainPanelController.getProductionList().isDisabled()) {
                return;
            }

            if (newValue == null && oldValue == appModel.getCurrentScheduled()) {
                resetSchedule();
                return;
            }
            if (!(newValue instanceof Scheduled)) {
                return;
            }

            final Scheduled selectedSchedule = (Scheduled) newValue;

            logger.info("Selected scheduled id {}", selectedSchedule.getId());

            selectSchedule(selectedSchedule);
        });

        mainPanelController.getTasksSidebar().getTaskView().setOnEditCommit(event -> onTasksEditCommitted(event));

        appModel.addSettingsListener(this.mainPanelController);

        // Insertion-ordered maps, so handlers run in the order the controls are processed: gas,
        // air, drum speed, set temperature.
        final Map<String, MeasurementHandler> controlHandlers = new LinkedHashMap<>();
        final Map<String, MeasurementHandler> channelStatusHandlers = new LinkedHashMap<>();

        // Use the first active air control channel, falling back to airflow
        final String airMeasurement = appModel.isChannelActive("drumPressureControl") ? "drumPressureControl" :
            appModel.isChannelActive("fanSpeedControl") ? "fanSpeedControl" :
                "airflowControl";

        // Prefer the custom control channel over gas when it is active
        final String gasMeasurement = appModel.isChannelActive("customControl") ? "customControl" : "gasControl";

        // For each active control channel, the slider is bound to the first readable and writable
        // source whose factory knows the measurement and matches the channel's configured factory
        // class. Temperature-compatible units show in the preferred temperature unit and others in
        // the source unit. Then the handlers are created for that slider.
        for (final String controlMeasurement : new String[]{gasMeasurement, airMeasurement, "drumSpeedControl", "setTemperatureControl"}) {
            if (appModel.isChannelActive(controlMeasurement)) {
                final ControlSlider control = mainPanelController.getControlSlider(controlMeasurement);

                measurementHub.getMeasurementSources()
                    .stream()
                        .filter(s -> s instanceof MeasurementReaderWriter
                            && s.getFactory().getUnit(controlMeasurement) != null
                            && appModel.getChannel(controlMeasurement).getSourceFactory().equals(s.getFactory().getClass()))
                    .findFirst().ifPresent(s -> {
                        final Unit unit = s.getFactory().getUnit(controlMeasurement);
                        control.setSource((MeasurementReaderWriter) s, controlMeasurement,
                            unit.isCompatible(Unit.CELSIUS) ? appModel.getPreferences().getPreferredUnit(Unit.CELSIUS) : unit);
                        createMeasurementHandler(controlMeasurement, control, appModel, controlHandlers, channelStatusHandlers);
                    });
            }
        }

        // The control-state bar receives every source and can show states from any of them.
        this.mainPanelController.getControlStateContainer().setSources(this.measurementHub.getMeasurementSources());

        final HandlerChainManager handlerManager = new HandlerChainManager(
            new ChannelStatusHandler(mainPanelController.getChannelStatusPanels()),
            controlHandlers.values(),
            channelStatusHandlers.values(),
            List.of(new ControlStateBarHandler(mainPanelController.getControlStateContainer()))
        );

        this.mainPanelController.setMeasurementHandlerManager(handlerManager);

        mainPanelController.getSwitchProfileButton().setOnAction(event -> onProfileButtonClicked(event));

        // The replay switch is visible only while a replay was started and the roast runs, and it
        // edits the replaying flag both ways.
        mainPanelController.getReplaySwitch().visibleProperty().bind(
            state.replayStartedProperty().and(state.roastInProgressProperty()));
        mainPanelController.getReplaySwitch().onProperty().bindBidirectional(state.replayingProperty());
        // Replay is offered only when replay is enabled, a gas or set-temperature control is
        // configured, and the model reports a replay as available for the selected profile. The
        // last part is recomputed whenever the profile selection changes.
        state.replayAvailableProperty().bind(state.replayEnabledProperty()
            .and(this.mainPanelController.getGasControl().configuredProperty()
                .or(this.mainPanelController.getSetTemperatureControl().configuredProperty()))
            .and(Bindings.createBooleanBinding(() -> appModel.isReplayAvailable(
                this.mainPanelController.getPreparationPanel().getProfileSearch().selectedItemProperty().get()),
                this.mainPanelController.getPreparationPanel().getProfileSearch().selectedItemProperty())));

        initScene(stage);

        // Lots from the previous roast are preselected, or none when the preference is missing.
        selectedLotIds = preferences.getArray(PREF_SELECTED_LOTS, Long[].class);

        if (selectedLotIds == null) {
            selectedLotIds = new Long[0];
        }

        mainPanelController.getPreparationPanel().getProfileSearch().selectedItemProperty().addListener(
            (ob, a, b) -> onProfileChanged(ob, a, b));

        final SupportSidebar supportSlidingPanel = this.mainPanelController.getSupportSlidingPanel();
        supportSlidingPanel.getSubmitButton().setOnAction(event -> onSupportTicketRequested(supportSlidingPanel, event));

        mainPanelController.getSyncButton().setOnAction(this::syncAll);
        mainPanelController.getPreferencesButton().setOnAction(this::showPreferences);

        // The profile switch popup hides on outside clicks and on Escape, and consumes the click
        // that hides it so the click does not reach the window.
        profilePopup = new Popup();
        profilePopup.getScene().getRoot().getStylesheets().add(STYLE_SHEET);
        profilePopup.setAnchorLocation(PopupWindow.AnchorLocation.WINDOW_BOTTOM_LEFT);
        profilePopup.setAutoHide(true);
        profilePopup.setConsumeAutoHidingEvents(true);
        profilePopup.setHideOnEscape(true);
        profilePopup.addEventFilter(KeyEvent.KEY_PRESSED, event -> onProfilePopupKeyPressed(event));

        // Leaves the UI in the SETUP phase. roastingModel is still null, so removeModel gets null
        // on this first call.
        switchToStartPanel();

        // Started only after the panels and handlers exist, because its status callbacks update
        // them.
        measurementHub.start();

        appModel.updateAutoStartMode();

        appModel.fireSettingsChanged();

        syncService.addMessageListener(this);
        appModel.activate();
        // Fills the panels from locally held data before any server sync.
        dataReceived(appModel.getData());

        // Server work runs only when a login token is present. An exception while starting it
        // aborts the login with an unchecked exception.
        if (appModel.isTokenSet()) {
            try {
                syncService.loadMachines();
                syncService.uploadRoasts();
                syncService.syncDataNonBlocking();
                syncTasks();
                syncBlends();
            } catch (final Exception ex) {
                throw new RuntimeException(ex);
            }
        }

        syncService.execute(new VersionChecker(this, this.appModel.getVersion()));

        startTimeline();

        final Preferences prefs = appModel.getPreferences();

        // With alarms enabled, alarms watch the live hub values for the between-batches phase
        // until a roast attaches them to its model.
        if (prefs.isSoundAlarmOnEventsEnabled()) {
            alarmController.getAlarmService().attach(measurementHub, RoastingPhase.BETWEEN_BATCHES);
        }

        if (prefs.isSmartGoalsAndReferencesEnabled()) {
            final PreparationPanel pPanel = mainPanelController.getPreparationPanel();
            this.liveGoalController.getLiveGoalService().attach(new LiveGoalBetweenBatchModel(measurementHub,
                    pPanel.getStartWeightEditor()), RoastingPhase.BETWEEN_BATCHES);
        }

        // Updates the profile and lot status line whenever a roast begins or ends.
        state.roastInProgressProperty().addListener(
            (observable, oldValue, newValue) -> onConnectedChanged(observable, oldValue, newValue));

        // Startup errors are joined with blank lines under a heading and shown as a dismissable
        // warning box.
        if (setupWarnings.size() > 0) {
            final Button closeButton = new Button();
            closeButton.setAlignment(Pos.TOP_LEFT);
            closeButton.setGraphic(Icon.CLOSE.load("icon--link"));
            closeButton.getStyleClass().add("button--transparent");

            final String message = Stream.concat(Stream.of(Messages.m_("The following errors occurred on application startup:")), setupWarnings.stream()).collect(Collectors.joining("\n\n"));
            final MessageBox warningPanel = mainPanelController.showMessagePanel(message.toString(), "info-message--warning", closeButton);
            warningPanel.setGraphic(Icon.WARNING.load("icon--warning"));

            closeButton.setOnAction(event -> onWarningDismissed(warningPanel, event));
        }

        state.replayingProperty().addListener((ob, o, n) -> onReplayingChanged(ob, o, n));

        mainPanelController.getAutoStartReadyIcon().visibleProperty().bind(mainPanelController.autoStartSourceFactoryProperty().isNotNull().and(
            state.roastInProgressProperty().not()));
        mainPanelController.getAutoStartReadyIcon().managedProperty().bind(mainPanelController.getAutoStartReadyIcon().visibleProperty());

        // Layout state such as splitters and sliders is restored after a 777 ms delay, together
        // with the What's New check and the initial focus.
        PlatformScheduler.schedule(() -> {
            initSplittersPositionManagement();
            installWhatsNewHandler();
            mainPanelController.getPreparationPanel().requestFocus();
            initSlidersLayout();
        }, 777, TimeUnit.MILLISECONDS);
    }

    /**
     * Switches the stage to the main panel. The title is the version property ("0.0" when unset),
     * plus " - Demo" in demo mode and the instance name when that property is set. It also wires
     * touch detection, the Shift and override key tracking, and the shortcut filter.
     */
    private void initScene(final Stage stage) {
        String titleSuffix = System.getProperty("org.pelviria.roastingintelligence.version");
        titleSuffix = (titleSuffix == null ? "0.0" : titleSuffix.trim()) + (appModel.isDemoMode() ? " - Demo" : "");

        final String instance = System.getProperty("org.pelviria.roastingintelligence.instance");

        if (instance != null) {
            titleSuffix += " - " + instance;
        }

        final Scene scene = application.switchScene(titleSuffix, mainPanel);
        stage.show();
        stage.setResizable(true);
        stage.setMinWidth(700);
        stage.setMinHeight(590);
        // Geometry is restored again after show and resize changes, which can alter the stage
        // bounds.
        componentManager.restore(stage, "RoastingIntelligenceFrame");

        scene.addEventFilter(TouchEvent.ANY, new TouchScreenDetector(scene));

        scene.setOnKeyPressed(event -> onKeyPressed(event));
        scene.setOnKeyReleased(event -> onKeyReleased(event));

        this.setupKeyboardShortcuts(scene);
    }

    /**
     * Binds UI availability to permissions. Marking a reference needs its permission. Both blend
     * actions need the blend permission and at least two selected roasts; the filtered selection
     * keeps the binding current. The goals listener is also invoked once with the current value.
     * The control toggle bar shows when permitted or during a roast, provided one of its toggles
     * is visible.
     */
    private void initPermissionController() {
        this.permissionNotificationController.init(appModel, connection, this::notifyIfNotAuthorized);

        final ProductionSidebar productionSidebar = mainPanelController.getProductionPanel();
        productionSidebar.getMarkRoastAsReferenceAction().disabledProperty().bind(this.permissionNotificationController.
                markReferencePermissionGrantedProperty().not());

        final FilteredList<Object> selectedRoasts = productionSidebar.getProductionView()
            .getSelectionModel().getSelectedItems().filtered(Roast.class::isInstance);

        productionSidebar.getBlendManuallyAction().disabledProperty().bind(this.permissionNotificationController.
            blendPermissionGrantedProperty().not().or(Bindings.size(selectedRoasts).lessThan(2)));

        productionSidebar.getBlendWithProfileAction().disabledProperty().bind(this.permissionNotificationController.
            blendPermissionGrantedProperty().not().or(Bindings.size(selectedRoasts).lessThan(2)));

        productionSidebar.getToggleButtonBar().visibleProperty().bind(this.permissionNotificationController.
            blendPermissionGrantedProperty());

        this.permissionNotificationController.taskModuleAvailableProperty().addListener(
            (observable, oldValue, newValue) -> onTasksPermissionChanged(observable, oldValue, newValue));

        final ChangeListener<? super Boolean> goalsModuleAvailableListener =
            (observable, oldValue, newValue) -> onSmartGoalsChanged(observable, oldValue, newValue);

        this.permissionNotificationController.goalsModuleAvailableProperty().addListener(goalsModuleAvailableListener);
        goalsModuleAvailableListener.changed(
            this.permissionNotificationController.goalsModuleAvailableProperty(),
            null,
            this.permissionNotificationController.goalsModuleAvailableProperty().get()
        );

        final ControlToggleBar controlToggleBar = this.mainPanelController.getControlToggleBar();

        controlToggleBar.visibleProperty().bind(
                Bindings.or(this.permissionNotificationController.riPermissionGrantedProperty(), state.roastInProgressProperty())
                        .and(controlToggleBar.getSlidersToggleButton().visibleProperty().or(controlToggleBar.getButtonsToggleButton().visibleProperty()))
        );

        this.permissionNotificationController.riPermissionGrantedProperty().addListener(
            (observable, oldValue, newValue) -> onSidebarPermissionChanged(controlToggleBar, observable, oldValue, newValue));
    }

    /**
     * Permission callback. The status panel is always refreshed. With no permission for any
     * machine the app is veiled; otherwise the invalid-machine warning is raised or cleared
     * depending on the flag for the current machine.
     */
    private void notifyIfNotAuthorized(final boolean authorized) {
        this.mainPanelController.populateStatusPanel(this.appModel);

        if (!PermissionNotificationController.isAnyRiPermissionGranted(this.appModel)) {
            notifyPermissionRevoked();
        } else {
            this.notifyInvalidMachine(authorized);
        }
    }

    /**
     * Lifts the permission veil if one was installed and re-enables the menu, since some
     * permission exists again. Then it either warns that the current machine is not allowed, with
     * an action to pick another, or closes that warning later on the FX thread.
     */
    private void notifyInvalidMachine(final boolean authorized) {
    	final VeilSupport veilSupport = (VeilSupport)mainPanel.getProperties().get("permissionVeil");

    	if (veilSupport != null) {
    		veilSupport.unveil();
    	}
    	VeilSupport.enableApplicationMenu(mainPanel.getScene());

        if (!authorized) {
            final NotificationBusService nbs = RoastingIntelligenceApp.retrieveSingleton(NotificationBusService.class);

            if (nbs != null) {
                final Machine machine = this.appModel.getSelectedMachine();
                // An en dash stands in when no machine is selected.
                final String groupName = "<b>" + (machine == null ? "\u2013" : machine.getGroup().getName()) + "</b>";

                nbs.publish(Notification.builder(NotificationType.WARNING)
                    .withTitle(Messages.m_("User permissions have been changed"))
                    .withMessage(Messages.m_("The user permissions for the following group were modified: <b>{0}</b>", groupName))
                    .withPrerequisite(this::closeMachineInvalidToast)
                    .withProperty("tag", "system-status-machine-invalid-tag")
                    .withProperty("action", new ActionBuilder(Messages.m_("Select another machine"),
                            this::showMachinePreferences).build())
                    .build(), "system-message");
            }
        } else {
            Platform.runLater(() -> this.closeMachineInvalidToast());
        }
    }

    private void closeMachineInvalidToast() {
        final ToastNotificationController tnc = RoastingIntelligenceApp.retrieveSingleton(ToastNotificationController.class);

        if (tnc != null) {
            tnc.hide("system-status-machine-invalid-tag");
        }
    }

    /**
     * Publishes a warning whose close action marks a restart as required and starts shutdown, then
     * disables the menu and veils the main panel. The VeilSupport is created once and stored in
     * the panel properties under "permissionVeil", where notifyInvalidMachine finds it later.
     */
    private void notifyPermissionRevoked()
    {
        NotificationBusService nbs = RoastingIntelligenceApp.retrieveSingleton(NotificationBusService.class);
        if (nbs != null) {
            Machine machine = appModel.getSelectedMachine();
            String groupName = "<b>" + (machine == null ? "–" : machine.getGroup().getName()) + "</b>";
            nbs.publish(
                    Notification.builder(NotificationType.WARNING)
                    .withTitle(Messages.m_("User permissions have been changed"))
                    .withMessage(Messages.m_("The user permissions for the following group were modified: <b>{0}</b>", groupName))
                    .withPrerequisite(this::closePermissionDeniedToast)
                    .withProperty("tag", "system-status-permission-denied-tag")
                    .withProperty("action", new ActionBuilder(Messages.m_("Restart application"), () -> {}).build())
                    .withProperty("action-close", new ActionBuilder(Messages.m_("Restart application"), () -> {
                        appModel.setRestartRequired(true);
                        startShutdown();
                    }).build())
                    .build(), "system-message");
        }

        VeilSupport.disableApplicationMenu(mainPanel.getScene());
        VeilSupport veilSupport = (VeilSupport)mainPanel.getProperties().get("permissionVeil");
        if (veilSupport == null) {
            veilSupport = new VeilSupport(false);
            mainPanel.getProperties().put("permissionVeil", veilSupport);
            veilSupport.setVeiledScene(mainPanel, false);
        }
    }

    /**
     * Prerequisite of the permission toast: it hides the previous toast with the same tag and
     * closes the preferences window if it is showing.
     */
    private void closePermissionDeniedToast()
    {
        ToastNotificationController tnc = RoastingIntelligenceApp.retrieveSingleton(ToastNotificationController.class);
        if (tnc != null) {
            tnc.hide("system-status-permission-denied-tag");
        }
        if (WindowManager.get().isShowing(PREFERENCES_WINDOW_ID)) {
            preferencesWindow.hide();
        }
    }

    /**
     * Loads every MeasurementSourceFactory service and builds the hub with this controller passed
     * twice as its listener arguments. An IOException becomes an unchecked exception. A runtime
     * error whose message says a demo-roast.json failed to load shows where the file is expected
     * and requests the window to close. The error is rethrown in every case.
     */
    private void createMeasurementHub()
    {
        try {
            Set<MeasurementSourceFactory> sourceFactories = RoastingIntelligenceApp.retrieveService(MeasurementSourceFactory.class);
            measurementHub = new MeasurementHub(roastingManager, appModel, sourceFactories, this, this);
        } catch (IOException ex) {
            throw new RuntimeException("Error setting up measurement sources", ex);
        } catch (RuntimeException rex) {
            String messagePrefix = "Error loading ";
            String message = rex.getMessage();
            if (StringUtils.isNotBlank(message) && message.startsWith(messagePrefix) && message.endsWith("demo-roast.json")) {
                WindowUtil.showAlert(
                        Alert.AlertType.WARNING,
                        application.getStage(),
                        Messages.m_("Restart application"),
                        Messages.m_("No JSON file was found to start demo mode, so the application is now closed. Please add the missing file to the following folder and restart the application:\n\n{0}",
                                message.substring(messagePrefix.length())));
                Window window = application.getStage();
                window.fireEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSE_REQUEST));
            }
            throw rex;
        }
    }

    /**
     * Starts periodic update checks only when a SystemSupport service is available, scheduled with
     * the values 5 and 60 in minutes.
     */
    private void startPeriodicUpdateCheck()
    {
        ServiceLoader<SystemSupport> serviceLoader = ServiceLoader.load(SystemSupport.class);
        SystemSupport systemSupport = serviceLoader.findFirst().orElse(null);
        if (systemSupport != null) {
            PlatformScheduler.schedulePeriodicBackgroundTask(application::checkForUpdate, 5L, 60L, TimeUnit.MINUTES);
        }
    }

    /**
     * Subscribes each notification controller to its topics. "system-status-synchronization"
     * reaches both the toast and the system controllers, and blend topics reach both the toast and
     * blend controllers. The toast controller is registered as a service so other code can look it
     * up and hide toasts by tag.
     */
    private void initNotificationControllers()
    {
        toastNotificationController.subscribe(
                notificationBusService,
                "alarm",
                "between-batch",
                "blend-created",
                "blend-collection-downloaded",
                "roasting",
                "roast-batch-editing",
                "system-message",
                "system-status-connection-important",
                "system-status-synchronization",
                "system-connector-configuration");

        systemNotificationController.subscribe(
                notificationBusService,
                "system-status-connection",
                "system-status-ambient-temperature",
                "system-status-data-received",
                "system-status-synchronization",
                "system-status-synchronization-date",
                "system-update",
                "system-update-progress",
                "activity-insights");

        permissionNotificationController.subscribe(notificationBusService, "system-status-data-received");

        blendNotificationController.subscribe(notificationBusService, "blend-created", "blend-collection-downloaded");

        RoastingIntelligenceApp.registerService(ToastNotificationController.class, toastNotificationController);
    }

    /**
     * Connects an analytics tracker to roasting events and server data, only when an Analytics
     * singleton is registered. Any failure is logged so analytics can never block the login.
     */
    private void initSegment()
    {
        try {
            Analytics analytics = RoastingIntelligenceApp.retrieveSingleton(Analytics.class);
            if (analytics == null) {
                return;
            }
            SegmentTracker segmentTracker = new SegmentTracker(
                    analytics,
                    appModel.getClientId(),
                    appModel.getUserId(),
                    appModel.getData());
            roastingManager.addRoastingListener(segmentTracker);
            appModel.addCsarDataListener(segmentTracker);
            RoastingIntelligenceApp.registerService(SegmentTracker.class, segmentTracker);
        } catch (Exception ex) {
            logger.error("Error initializing Segment", ex);
        }
    }

    /**
     * Restores the slider layout and the toggle selections and stores later changes. The
     * single-column flag defaults to true. Toggle selections are restored after 555 ms, and only
     * for visible toggles. Each listener is attached after its restore, so restoring does not
     * write the value straight back.
     */
    private void initSlidersLayout()
    {
        BooleanProperty singleColumnProperty = mainPanelController.getSliderContainer().singleColumnProperty();
        componentManager.restore(singleColumnProperty, "slidersContainer.singleColumn", true);
        singleColumnProperty.addListener((observable, oldValue, newValue) ->
                onSingleColumnChanged(singleColumnProperty, observable, oldValue, newValue));
        ControlToggleBar controlToggleBar = mainPanelController.getControlToggleBar();
        ToggleButton slidersToggleButton = controlToggleBar.getSlidersToggleButton();
        // Created only once, so repeated calls keep the same instance and replaceListener swaps it
        // instead of adding a second one.
        if (slidersToggleButtonListener == null) {
            slidersToggleButtonListener = (observable, oldValue, newValue) ->
                    onSlidersToggleSelectedChanged(slidersToggleButton, observable, oldValue, newValue);
        }
        ToggleButton buttonsToggleButton = controlToggleBar.getButtonsToggleButton();
        if (buttonsToggleButtonListener == null) {
            buttonsToggleButtonListener = (observable, oldValue, newValue) ->
                    onButtonsToggleSelectedChanged(buttonsToggleButton, observable, oldValue, newValue);
        }
        ToggleButton controlsToggleButton = controlToggleBar.getControlsToggleButton();
        if (controlsToggleButtonListener == null) {
            controlsToggleButtonListener = (observable, oldValue, newValue) ->
                    onControlsToggleSelectedChanged(controlsToggleButton, observable, oldValue, newValue);
        }
        PlatformScheduler.schedule(() -> {
            if (slidersToggleButton.isVisible()) {
                componentManager.restore(slidersToggleButton.selectedProperty(), "controlToggleBar.slidersToggleButton.selected", false);
            }
            FxListenerUtil.replaceListener(slidersToggleButton.selectedProperty(), slidersToggleButtonListener);
            if (buttonsToggleButton.isVisible()) {
                componentManager.restore(buttonsToggleButton.selectedProperty(), "controlToggleBar.buttonsToggleButton.selected", false);
            }
            FxListenerUtil.replaceListener(buttonsToggleButton.selectedProperty(), buttonsToggleButtonListener);
            if (controlsToggleButton.isVisible()) {
                componentManager.restore(controlsToggleButton.selectedProperty(), "controlToggleBar.controlsToggleButton.selected", false);
            }
            FxListenerUtil.replaceListener(controlsToggleButton.selectedProperty(), controlsToggleButtonListener);
        }, 555, TimeUnit.MILLISECONDS);
    }

    /**
     * Restores the divider positions of three split panes and saves them when they move. The
     * references splitter is restored right away with a default of 0.75; the other two follow
     * after 111 ms with defaults of 0.8 and 0.45. The listeners are attached before restoring, so
     * a restore also writes its value back.
     */
    private void initSplittersPositionManagement()
    {
        final SplitPane splitterReferencesToChannels = mainPanelController.getReferencesToChannelsSplitter();
        final SplitPane splitterCenterToRight = mainPanelController.getCenterToRightSplitter();
        final SplitPane splitterBbpToStart = mainPanelController.getStartPanel();
        ChangeListener<Number> referencesToChannelsPositionListener = (observable, oldValue, newValue) ->
                onReferencesSplitChanged(splitterReferencesToChannels, observable, oldValue, newValue);
        splitterReferencesToChannels.getDividers().get(0).positionProperty().addListener(referencesToChannelsPositionListener);
        // While the channel group is hidden, the references divider is not tracked. When it shows
        // again, its position is restored, with a default of 0.0, and tracking resumes.
        mainPanelController.getChannelGroupContainer().visibleProperty().addListener((observable, oldValue, newValue) ->
                onReferencesSplitVisibilityChanged(splitterReferencesToChannels, referencesToChannelsPositionListener,
                        observable, oldValue, newValue));

        ChangeListener<Number> splitterCenterToRightPositionListener = (observable, oldValue, newValue) ->
                onCenterToRightSplitChanged(splitterCenterToRight, observable, oldValue, newValue);
        splitterCenterToRight.getDividers().get(0).positionProperty().addListener(splitterCenterToRightPositionListener);

        ChangeListener<Number> splitterBbpToStartPositionListener = (observable, oldValue, newValue) ->
                onBbpToStartSplitChanged(splitterBbpToStart, observable, oldValue, newValue);
        splitterBbpToStart.getDividers().get(0).positionProperty().addListener(splitterBbpToStartPositionListener);

        componentManager.restore(splitterReferencesToChannels, "splitterReferencesToChannels", 0.75);

        PlatformScheduler.schedule(() -> {
            componentManager.restore(splitterCenterToRight, "splitterCenterToRight", 0.8);
            componentManager.restore(splitterBbpToStart, "splitterBbpToStart", 0.45);
        }, 111, TimeUnit.MILLISECONDS);
    }

    /**
     * Picks the handlers for one control slider. For the PLC source factory class checked first,
     * gasControl gets a gas-control handler, an extra handler on the active "gas" channel, and a
     * matching channel status handler. Factories without auto mode get a base handler. Auto-mode
     * factories get an auto or a manual handler depending on which mode measurement this is; a
     * measurement that is neither gets no handler.
     */
    private void createMeasurementHandler(String controlMeasurement, ControlSlider control, AppModel appModel, Map<String, MeasurementHandler> controlHandlers, Map<String, MeasurementHandler> channelStatusHandlers)
    {
        MeasurementReaderWriter measurementReaderWriter = control.getSource();
        MeasurementSourceFactory sourceFactory = measurementReaderWriter.getFactory();
        if (GiesenPlcSourceFactory.class.equals(sourceFactory.getClass()) && "gasControl".equals(controlMeasurement)) {
            controlHandlers.put(controlMeasurement, new ControlHandlerGiesenGasControl(control));
            Channel measurementChannel = appModel.getChannel("gas");
            if (measurementChannel != null && measurementChannel.isActive()) {
                controlHandlers.put(measurementChannel.getName(), new ControlHandlerGiesenGas(control));
            }
            channelStatusHandlers.put(controlMeasurement, new ChannelStatusHandlerGiesen(mainPanelController.getChannelStatusPanels()));
        } else if (!sourceFactory.supportsAutoMode(controlMeasurement)) {
            // The else-if below is the exact complement of this test.
            controlHandlers.put(controlMeasurement, new ControlHandlerBase(control));
        } else if (sourceFactory.supportsAutoMode(controlMeasurement)) {
            String autoModeMeasurement = sourceFactory.getAutoModeMeasurement(controlMeasurement);
            String manualModeMeasurement = sourceFactory.getManualModeMeasurement(controlMeasurement);
            // The auto and manual handlers of a pair are bound to each other by whichever is
            // created second, so the order of the controls does not matter.
            if (controlMeasurement.equals(autoModeMeasurement)) {
                ControlHandlerMode autoModeHandler = new ControlHandlerAuto(control);
                MeasurementHandler manualModeHandler = controlHandlers.get(manualModeMeasurement);
                if (manualModeHandler != null) {
                    autoModeHandler.bind((ControlHandlerMode)manualModeHandler);
                }
                controlHandlers.put(controlMeasurement, autoModeHandler);
            } else if (controlMeasurement.equals(manualModeMeasurement)) {
                // Only the manual measurement adds a status handler that shows the auto or manual
                // mode of the control.
                channelStatusHandlers.put(controlMeasurement, new ChannelStatusHandlerAutoMode(controlMeasurement, measurementReaderWriter, mainPanelController.getChannelStatusPanels()));
                ControlHandlerMode manualModeHandler = new ControlHandlerManual(control);
                MeasurementHandler autoModeHandler = controlHandlers.get(autoModeMeasurement);
                if (autoModeHandler != null) {
                    manualModeHandler.bind((ControlHandlerMode)autoModeHandler);
                }
                controlHandlers.put(controlMeasurement, manualModeHandler);
                // The plain measurement channel is found by dropping "Control", for example
                // "gasControl" gives "gas". If it is active, its values drive a separate handler,
                // and the slider stops following the control measurement.
                Channel measurementChannel = appModel.getChannel(controlMeasurement.replaceAll("Control", ""));
                if (measurementChannel != null && measurementChannel.isActive()) {
                    controlHandlers.put(measurementChannel.getName(), new ControlHandlerManualMeasurement(measurementChannel.getName(), control));
                    ((ControlHandlerManual)manualModeHandler).setSliderFollowsControlMeasurement(false);
                }
            }
        }
    }

    /**
     * Returns the UI to the SETUP phase. It detaches and clears the roast model, drops the comment
     * popover, chart and prediction bindings, rebinds the Start or Replay buttons, resets the goal
     * grid and layout, opens the production panel, and reloads profiles and lots. Must run on the
     * FX thread. On the first call from proceedLogin, roastingModel is null.
     */
    private void switchToStartPanel()
    {
        assert Platform.isFxApplicationThread();
        measurementHub.removeModel(roastingModel);
        // The popover is hidden and dropped; the chart keeps only weak handlers to it.
        if (commentPopOver != null) {
            commentPopOver.hide();
            commentPopOver = null;
        }
        if (roastingModel != null) {
            // Detached before the reference is dropped, so the discarded model no longer updates
            // the comments panel.
            roastingModel.removeCommentListener(mainPanelController.getCommentsSlidingPanel());
        }
        roastingModel = null;
        state.setPhase(JavaFxApplicationState.Phase.SETUP);
        mainPanelController.getCenterPanel().setLeft(null);
        mainPanelController.getCenterPanel().setCenter(mainPanelController.getStartPanel());
        mainPanelController.getMessagePanel().setVisible(true);
        mainPanelController.getMessagePanel().setManaged(true);
        mainPanelController.getCommentsPanel().setVisible(false);
        mainPanelController.getReferencePanel().setVisible(appModel.getPreferences().isSmartGoalsAndReferencesEnabled());
        if (roastChartWrapper != null) {
            mainPanelController.getCenterPanel().getChildren().removeAll(roastChartWrapper);
            roastChartWrapper.dispose();
            roastChartWrapper = null;
        }
        // Unbinding releases the bindings to the discarded chart's prediction panel.
        if (curvePredictionEnabledProperty != null) {
            curvePredictionEnabledProperty.unbind();
        }
        if (firstCrackPredictionEnabledProperty != null) {
            firstCrackPredictionEnabledProperty.unbind();
        }
        if (flickPredictionEnabledProperty != null) {
            flickPredictionEnabledProperty.unbind();
        }
        // The primary button follows replay availability: Replay with its handler when a replay is
        // possible, Start otherwise. Both keep Ctrl+Enter in the tooltip.
        JavaFxUtil.bindButtonToBoolean(mainPanelController.getPrimaryButton(),
                state.replayAvailableProperty(),
                Icon.REPLAY.load(),
                Messages.m_("Replay"),
                event -> onReplayClicked(event),
                null,
                Icon.START.load(),
                Messages.m_("Start"),
                event -> onStartButtonActivated(event),
                new Tooltip(Messages.m_("Start"), KeyboardShortcut.CTRL_ENTER));
        // Removes the plain style that switchToProgressPanel adds for Abort.
        mainPanelController.getSecondaryButton().getStyleClass().remove("button--plain");
        JavaFxUtil.bindButtonToBoolean(mainPanelController.getSecondaryButton(),
                state.replayAvailableProperty(),
                Icon.START.load(), Messages.m_("Start"), event -> onStartButtonPressed(event),
                new Tooltip(Messages.m_("Start"), KeyboardShortcut.CTRL_ENTER));
        // Lets a primary click start a roast while the connection override keys are held (see
        // onStartPanelMouseClicked).
        mainPanelController.getPrimaryButton().setOnMouseClicked(event -> onStartPanelMouseClicked(event));
        mainPanelController.getTimerPanel().setVisible(false);
        mainPanelController.getSecondaryTimerLabel().setVisible(false);
        mainPanelController.getPercentageLabel().setVisible(false);
        mainPanelController.getSelectMachineButton().setOnAction(event -> onMachinePreferencesClicked(event));

        Button lgcButton = mainPanelController.getLiveGoalConfigurationButton();
        lgcButton.setOnAction(event -> onLiveGoalConfigClicked(lgcButton, event));
        String activeGoalColumns = "activeGoalGrid.columns";
        Button lglButton = mainPanelController.getLiveGoalLayoutButton();
        GridView<LiveGoalService.ActiveGoal> gridView = mainPanelController.getActiveGoalEmptyStateGrid().getGridView();
        lglButton.setOnAction(event -> onGoalGridColumnsToggled(gridView, event));
        lglButton.disableProperty().bind(Bindings.isEmpty(gridView.getItems()));
        // The goal grid uses the stored column count, 2 by default. The layout button is disabled
        // while there are no goals.
        componentManager.restore(gridView.columnsProperty(), activeGoalColumns, 2);

        // The production panel is opened later on the FX queue if it is not already shown.
        if (!mainPanelController.getProductionPanel().isVisible()) {
            Platform.runLater(() -> mainPanelController.getSlidingPanel().toggleSlidingPanel(mainPanelController.getProductionPanel()));
        }

        betweenBatchManager.switchToStartPanel();

        resetProfiles();
        mainPanelController.getPreparationPanel().resetLots(appModel, selectedLotIds);
    }

    // What's New

    private void installWhatsNewHandler() {
        // Shows What's New once after startup when the user has seen no page yet (-1) or newer
        // pages exist than the last one seen.
        int lastSeenPageIdentifier = this.preferences.getPreferences().getInt(PREF_WHATS_NEW_IDENTIFIER, -1);
        WhatsNewDialog whatsNewDialog =
                WhatsNewDialog.builder(() -> this.preferences.getPreferences().getInt(PREF_WHATS_NEW_IDENTIFIER, -1),
                        i -> this.preferences.getPreferences().putInt(PREF_WHATS_NEW_IDENTIFIER, i))
                        .withTitle("Roasting Intelligence 5.0: What’s new?")
                        .centered(true)
                        .build()
                        .lookupPages("com.pelviria.roastingintelligence.ui.whatsnew.pages");
        if (lastSeenPageIdentifier == -1 || lastSeenPageIdentifier < whatsNewDialog.lastPageIdentifier()) {
            Scene scene = this.application.getStage().getScene();
            PlatformScheduler.schedule(() -> {
                WindowManager wm = WindowManager.get();
                // Checked when the delay fires: the dialog opens only if no other window is
                // showing and the app is still in SETUP, so it does not cover a roast that has
                // just started.
                if (wm.showingWindows().isEmpty() && this.state.getPhase() == JavaFxApplicationState.Phase.SETUP) {
                    if (wm.register(whatsNewDialog, WHATS_NEW_WINDOW_ID)) {
                        whatsNewDialog.showAt(scene);
                    }
                }
            }, 777, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Flick prediction needs both first-crack and flick predictions enabled and both
     * beanTemperature and gas curves in the roast. roastingModel must already be set.
     */
    private boolean isFlickPredictionPossible() {
        return this.appModel.getPreferences().isFirstCrackPredictionEnabled()
                && this.appModel.getPreferences().isFlickPredictionEnabled()
                && this.roastingModel.getCurves().containsKey("beanTemperature")
                && this.roastingModel.getCurves().containsKey("gas");
    }

    // Change main panel to progress charts

    private void switchToProgressPanel() {
        assert Platform.isFxApplicationThread();

        this.mainPanelController.disposeBetweenBatchChart();

        this.roastChartWrapper = createChartWrapper();

        CommentPopupHeader header = new CommentPopupHeader();
        CommentPopupContent commentPopupContent = new CommentPopupContent(this.roastingModel.getPreferences(), this.roastingModel, header);
        if (this.roastingModel.getPreferences().isCommentingByTemp()) {
            commentPopupContent.initTempInput(this.roastingModel.getPreferences().getPreferredUnit(Unit.CELSIUS));
        }
        commentPopupContent.setCommentValueProvider(new CommentPopupContent.RoastingModelValueProvider(this.roastingModel));

        // The chart viewer holds the popover handler only weakly. The field keeps it alive until
        // switchToStartPanel drops it.
        this.commentPopOver = new PopOverHandler<>(header, commentPopupContent, this::showCommentPopup);
        this.roastChartWrapper.getChartViewer()
                .addEventHandler(MouseEvent.MOUSE_PRESSED, new WeakEventHandler<>(this.commentPopOver));
        this.roastChartWrapper.getChartViewer()
                .addEventHandler(MouseEvent.MOUSE_RELEASED, new WeakEventHandler<>(this.commentPopOver));

        Preferences prefs = this.appModel.getPreferences();
        PredictionPanel predictionPanel = this.roastChartWrapper.getPredictionPanel();
        predictionPanel.beanPredictionOnProperty().set(prefs.isCurvePredictionEnabled());
        predictionPanel.firstCrackPredictionOnProperty().set(prefs.isFirstCrackPredictionEnabled());
        // Flick is on only when first-crack prediction is also on, the same rule
        // isFlickPredictionPossible applies.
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

            // The bean temperature prediction is drawn only when it is enabled, its request
            // interval is positive, and the channel is the beanTemperature curve.
            if (prefs.isCurvePredictionEnabled() && prefs.getCurvePredictionRequestInterval() > 0
                    && curveModel.getName()
                            .equals("beanTemperature")) {
                this.roastChartWrapper.getChart()
                        .setPredictionColor(channel.getColor());

                // Holds the predicted future values. The chart shows them through a
                // SkipCurveModel.
                StandardCurveModel predictionModel = new StandardCurveModel("beanTemperaturePrediction", curveModel.getUnit());
                CurveModel filterModel = this.roastingModel.getFilteredModels()
                        .get("beanTemperature");

                // When a filtered bean curve with a duplicate-removal stage exists, the prediction
                // is fed from an overwrite model. It combines the filtered values with cached
                // predictions, split by the last step time + 1 and the last raw key (null while
                // empty). The cache is cleared whenever the step time moves. Without that stage,
                // the raw curve feeds the prediction.
                CurveModel sourceModel = Optional.ofNullable(filterModel)
                        .map(model -> model.getModel(RemoveDuplicatesCurveModel.class))
                        .<CurveModel>map(duplicateModel -> {
                            SnapshotCurveModel predictionCacheModel = new SnapshotCurveModel(predictionModel);
                            OverwriteCurveModel overwriteCurveModel = new OverwriteCurveModel(filterModel,
                                    predictionCacheModel,
                                    () -> duplicateModel.getValues()
                                            .isEmpty() ? null : duplicateModel.getLastStepTime() + 1,
                                    () -> duplicateModel.getSource()
                                            .getValues()
                                            .isEmpty() ? null : duplicateModel.getSource()
                                                    .getValues()
                                                    .lastKey());
                            duplicateModel.setLastStepTimeListener((lastStepTime) -> predictionCacheModel.clear());

                            return overwriteCurveModel;
                        })
                        .orElse(curveModel);

                CurvePredictionListener predictionListener = new CurvePredictionListener(this.roastingManager,
                        this.roastingModel,
                        predictionModel,
                        sourceModel);
                // The interval is stored in seconds; 5 becomes 5000 ms.
                predictionListener.setRequestInterval(prefs.getCurvePredictionRequestInterval() * 1000L);
                predictionListener.getEnabledProperty()
                        .bind(predictionPanel.beanPredictionOnProperty());
                sourceModel.addListener(predictionListener);

                this.roastChartWrapper.getChart()
                        .putPrimaryCurveModel(new SkipCurveModel(predictionModel), channel.getColor());
                // Switching the prediction off detaches the listener, clears its values and
                // removes the prediction annotation. Switching it on attaches it again.
                predictionListener.getEnabledProperty()
                        .addListener((observable, oldValue,
                                newValue) -> onPredictionToggled(curveModel, predictionListener, observable, oldValue, newValue));
                // Kept so switchToStartPanel can unbind it.
                this.curvePredictionEnabledProperty = predictionListener.getEnabledProperty();

                // The predicted rate of rise runs through the same chain as the reference one:
                // rate over the measured and predicted curve, scaled, 4-point moving average. It
                // is then cut to start at the first predicted time, so only the predicted part is
                // drawn.
                if (channel.isRorEnabled() && channel.isRorSupported()) {
                    CombinedCurveModel combinedModel = new CombinedCurveModel(curveModel, predictionModel);
                    predictionModel.addListener(combinedModel);

                    CurveModel riseRatePredictionModel = new RorCurveModel(combinedModel, prefs.getRorSmoothing());
                    riseRatePredictionModel = new ScalingCurveModel(riseRatePredictionModel, prefs.getRor());
                    riseRatePredictionModel = new MovingAverageCurveModel(riseRatePredictionModel, 4);
                    TailCurveModel tailCurveModel = new TailCurveModel(riseRatePredictionModel,
                            () -> predictionModel.getValues()
                                    .isEmpty() ? null : predictionModel.getValues()
                                            .firstKey());

                    this.roastChartWrapper.getChart()
                            .putSecondaryCurveModel(new SkipCurveModel(tailCurveModel), channel.getColor()
                                    .brighter());
                }
            }

            // First-crack prediction works on a curve with gaps filled by linear interpolation,
            // wrapping the model only if it has no such stage yet.
            if (prefs.isFirstCrackPredictionEnabled() && curveModel.getName()
                    .equals("beanTemperature")) {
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

                // A flick listener that rejects its arguments is logged, and the roast continues
                // without flick prediction.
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

        // In auto-detection mode the time axis starts 60 s before zero and a detecting marker is
        // shown until the start is found.
        if (AppModel.AutoStartMode.AUTO_DETECTION.equals(this.appModel.getAutoStartMode())) {
            this.roastChartWrapper.getChart()
                    .setTimeRange(-60L, prefs.getTime());
            this.roastChartWrapper.getChart()
                    .setDetectingMarker();
        }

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
        // The three prediction toggles are disabled once the phase is STOPPED.
        predictionPanel.beanPredictionDisableProperty().bind(this.state.phaseProperty().isEqualTo(JavaFxApplicationState.Phase.STOPPED));
        predictionPanel.firstCrackPredictionDisableProperty().bind(this.state.phaseProperty().isEqualTo(JavaFxApplicationState.Phase.STOPPED));
        predictionPanel.flickPredictionDisableProperty().bind(this.state.phaseProperty().isEqualTo(JavaFxApplicationState.Phase.STOPPED));

        // Properties bound in switchToStartPanel must be unbound first, because JavaFX throws when
        // a bound property is set.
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
        // While detecting, the primary button force-starts the roast; roastingForced later turns
        // it into Stop. Otherwise it is Stop right away, with or without the confirmation
        // countdown.
        if (AppModel.AutoStartMode.AUTO_DETECTION.equals(this.appModel.getAutoStartMode())) {
            this.mainPanelController.getPrimaryButton()
                    .setGraphic(Icon.FORCE_START.load());
            this.mainPanelController.getPrimaryButton()
                    .setText(Messages.m_("Force start"));
            this.mainPanelController.getPrimaryButton()
                    .setOnAction(event -> onForceStartRequested(event));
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
        // Removes the override click handler from the start phase.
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
        this.mainPanelController.getSecondaryButton()
                .getStyleClass()
                .add("button--plain");
        this.mainPanelController.getSecondaryButton()
                .setOnAction(event -> onAbortRequested(event));
        this.mainPanelController.getSecondaryButton()
                .setDisable(false);
        this.mainPanelController.getSecondaryButton()
                .setVisible(true);

        this.mainPanelController.getTimerPanel()
                .setVisible(true);
        this.mainPanelController.getTimerLabel()
                .setVisible(true);
        // The secondary timer shows n/a until refreshStatus finds a first crack or color change.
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
        // Toggling with the production panel closes the sliding panel if it is open.
        if (this.mainPanelController.getSlidingPanel()
                .isVisible()) {
            this.mainPanelController.getSlidingPanel()
                    .toggleSlidingPanel(this.mainPanelController.getProductionPanel());
        }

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

    /**
     * Prefills the comment popup with the current time, clamped to 0 while detecting, and the bean
     * temperature at that time. The temperature field shows only when commenting by temperature is
     * on and a temperature exists. The event buttons follow the popup preference.
     */
    private void showCommentPopup(PopOverHandler<CommentPopupContent> popup, Point2D location) {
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

    /**
     * Toggles a list of all profiles above the clicked node, with the roast's current profile
     * selected. Picking another profile switches it and hides the popup. Clicking while the popup
     * is open only hides it.
     */
    private void showProfilePopup(Node node) {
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
        // Each row is 24 px plus 2 px of border, capped at 362 px: 10 profiles give 242 px, and 20
        // profiles (482 px) hit the cap.
        profileView.setPrefHeight(Math.min(362, 24D * this.roastingModel.getData()
                .getProfiles()
                .size() + 2));

        for (Profile profile : this.roastingModel.getData()
                .getProfiles()
                .values()) {
            profileView.getItems()
                    .add(profile);
            if (profile.getId()
                    .equals(this.roastingModel.getRoast()
                            .getProfile())) {
                profileView.getSelectionModel()
                        .select(profile);
            }
        }
        profileView.getSelectionModel()
                .selectedItemProperty()
                .addListener((observable, oldValue, newValue) -> onProfilePopupSelected(observable, oldValue, newValue));

        this.profilePopup.getContent()
                .add(profileView);
        this.profilePopup.sizeToScene();
        // Anchored at the window's bottom left, 2 px above the node, so the list opens upward.
        Point2D offset = node.localToScreen(0, -2);
        this.profilePopup.show(node, offset.getX(), offset.getY());
        profileView.requestFocus();
        int selectedIndex = profileView.getSelectionModel()
                .getSelectedIndex();
        // Scrolls to the selection only when the list has a visible vertical scroll bar.
        if (selectedIndex >= 0 && ((AccessibleListViewSkin<?>) profileView.getSkin()).accessVbar()
                .isVisible()) {
            profileView.scrollTo(selectedIndex);
        }
    }

    /**
     * Changes the running roast's profile. The old reference overlay is removed, the profile id is
     * stored on the roast, the new profile's reference is drawn if it has one, and the status
     * line, alarms and live goals follow the new profile and reference.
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
     * Shows the profile name and lot info in the status area while a roast is in progress and
     * clears it otherwise. The profile switch panel is visible only during a roast.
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

	/**
	 * Turns the stopped roast into the finish form. It marks the roast inconsistent until it is
	 * saved or aborted, sets the end marker, shows the between-batch timer when enabled, and fills
	 * the form from the model. The Save button stays disabled until start time, end time, start
	 * weight and end weight are all present. Must run on the FX thread.
	 */
	private void switchToFinishPanel() {
		assert Platform.isFxApplicationThread();

		state.setRoastConsistent(false);

		roastChartWrapper.getChart().setEndMarker(roastingModel.getDuration());

		Preferences preferences = appModel.getPreferences();
		if (preferences.isBetweenBatchProtocolEnabled()) {
			// The between-batch timer starts at the time already passed since the between-batch
			// model's start date, in milliseconds.
			mainPanelController.showBetweenBatchTimer(NanoTime.currentTimeMillis() - appModel.getBetweenBatchModel().getStartDate().getTime());
		} else {
			mainPanelController.hideBetweenBatchTimer();
		}

		mainPanelController.getPrimaryButton().setGraphic(Icon.UPLOAD.load());
		mainPanelController.getPrimaryButton().setText(Messages.m_("Save"));
		mainPanelController.getPrimaryButton().setOnAction(e -> onFinishRequested(e));
		mainPanelController.getPrimaryButton().disableProperty().bind(finishPanel.startTimeProperty().isNull()
				.or(finishPanel.endTimeProperty().isNull())
				.or(finishPanel.startWeightProperty().isNull())
				.or(finishPanel.endWeightProperty().isNull()));
		mainPanelController.getPrimaryButton().setTooltip(new Tooltip(Messages.m_("Save"), KeyboardShortcut.SHIFT_CTRL_ENTER));

		finishPanel.setStartTime(0L);
		finishPanel.setEndTime(roastingModel.getDuration());
		finishPanel.setUnit(roastingModel.getRoast().getStartWeight().getUnit());
		finishPanel.setStartWeight(roastingModel.getRoast().getStartWeight().getAmount());
		finishPanel.setEndWeight(roastingModel.getRoast().getEndWeight().getAmount());
		finishPanel.setRoastValue1(null);
		finishPanel.setRoastValue1Unit(preferences.getRoastValueUnit());
		finishPanel.setRoastValue2(null);
		finishPanel.setRoastValue2Unit(preferences.getRoastValue2Unit());
		finishPanel.setNotes(null);
		// Validators use the model's maximum start weight as their limit.
		finishPanel.installValidators(roastingModel.getMaxStartWeight());
		// Moving the end time also shifts the between-batch offset (see onOffsetChanged).
		finishPanel.endTimeProperty().addListener((s, o, n) -> onOffsetChanged(s, o, n));

		mainPanelController.getCenterPanel().setLeft(finishPanel);
	}

	/**
	 * Reloads the profile search with all profiles and selects the saved profile id, which selects
	 * nothing when the profile no longer exists.
	 */
	private void resetProfiles() {
		PreparationPanel preparationPanel = mainPanelController.getPreparationPanel();
		Long selectedProfileId = appModel.getSelectedProfileId();

		preparationPanel.getProfileSearch().reset(appModel.getData().getProfiles().values());
		preparationPanel.getProfileSelect().getSelectionModel().select(appModel.getData().getProfiles().get(selectedProfileId));
	}

	/**
	 * Keeps the schedule id in both the app model and the UI state, and fills the preparation
	 * panel from the schedule.
	 */
	private void selectSchedule(Scheduled s) {
		appModel.setCurrentScheduledId(s.getId());
		state.setScheduled(s.getId());
		mainPanelController.getPreparationPanel().setSelectedScheduled(s, appModel);
	}

	private void resetSchedule() {
		appModel.setCurrentScheduledId(null);
		state.setScheduled(null);
	}

	/**
	 * Returns the first readable and writable source, provided the roast has a curve for the
	 * measurement and that curve already holds values or the source's factory supports auto mode
	 * for it. Returns null otherwise. Needs an active roastingModel.
	 */
	private MeasurementReaderWriter findWritableSource(String measurementName) {
		for (MeasurementSource source : measurementHub.getMeasurementSources()) {
			if (!(source instanceof MeasurementReaderWriter)) {
				continue;
			}
			CurveModel curve = roastingModel.getCurves().get(measurementName);
			MeasurementReaderWriter measurementReaderWriter = (MeasurementReaderWriter) source;
			if (curve != null && (!curve.getValues().isEmpty() || measurementReaderWriter.getFactory().supportsAutoMode(measurementName))) {
				return measurementReaderWriter;
			}
		}
		return null;
	}

	/**
	 * Schedules writing the reference roast's value at time 0 to a control after the given delay
	 * in seconds. Nothing happens for a negative delay, a missing reference, or an unknown auto
	 * mode. For auto-mode sources the write happens only if the control matches the measurement of
	 * the current mode. The future is kept so a start or a suspend can cancel it.
	 */
	private void initWritableSource(String replayMeasurement, String controlMeasurement, Unit sourceUnit, MeasurementReaderWriter writableSource,
			long delayInSeconds) {
		if (delayInSeconds < 0) {
			return;
		}
		Roast replayRoast = roastingModel.getData().getReferences().get(appModel.getSelectedProfileId());
		if (replayRoast == null) {
			return;
		}
		if (writableSource.getFactory().supportsAutoMode(controlMeasurement)) {
			Boolean autoMode = writableSource.getAutoMode(controlMeasurement);
			if (autoMode == null) {
				return;
			}
			if (autoMode
					? !controlMeasurement.equals(writableSource.getFactory().getAutoModeMeasurement(controlMeasurement))
					: !controlMeasurement.equals(writableSource.getFactory().getManualModeMeasurement(controlMeasurement))) {
				return;
			}
		}
		Curve curve = replayRoast.getCurves().get(replayMeasurement);
		Unit replayUnit = curve.getUnit();
		// Only temperature-compatible units are converted from the reference curve's unit into the
		// source unit; other values are written as stored.
		if (curve != null && curve.containsKey(0L)) {
			Double value = sourceUnit.isCompatible(Unit.CELSIUS)
					? sourceUnit.from(BigDecimal.valueOf(curve.get(0L)), replayUnit).doubleValue()
					: curve.get(0L);
			logger.info("Scheduling {} reset to {} after {} seconds", controlMeasurement, value, delayInSeconds);
			controlFutures.add(roastingManager.getExecutor().schedule(new WriteCommand(writableSource, controlMeasurement, value), delayInSeconds,
					TimeUnit.SECONDS));
		}
	}

	/**
	 * Recomputes the connector line on the FX thread after any source changes state. Ready sources
	 * that can be checked are version-checked against their channels, and a problem is shown as an
	 * error. The line says operational when at least one source is ready. With several sources it
	 * adds the counts, for example "(1/2)". The machine name or a placeholder goes on the first
	 * line.
	 */
	@Override
	public void statusChanged(MeasurementSource source) {
		Platform.runLater(() -> {
			BoolMap<MeasurementSource> ready = new BoolMap<>();
			for (MeasurementSource s : measurementHub.getMeasurementSources()) {
				if (s.isReady() && s instanceof CheckableSource) {
					Set<Channel> channels = appModel.getChannelsBySource(s.getFactory().getClass());
					String message = ((CheckableSource) s).checkVersion(channels);
					if (message != null) {
						publishMessage(MessageListener.MessageType.ERROR, message);
					}
				}
				ready.put(s, s.isReady());
			}
			boolean connected = ready.getOr();
			String message = connected
					? Messages.p_("Connector operational", "Connectors operational", ready.size())
					: Messages.p_("Connector not operational", "Connectors not operational", ready.size());
			if (ready.size() > 1) {
				message += String.format(" (%d/%d)", ready.getTrueCount(), ready.size());
			}

			String machine = appModel.getSelectedMachine() != null ? appModel.getSelectedMachine().toString() : Messages.m_("No machine selected");
			message = machine + "\n" + message;

			if (connected) {
				mainPanelController.setConnected(message);
			} else {
				mainPanelController.setDisconnected(message);
			}
		});
	}

	/**
	 * Application entry point. Logs font and screen details, shows the login window and auto-logs
	 * in when a token exists. proceedLogin runs only after a successful login.
	 */
	@Override
	public void start(List<String> setupWarnings) throws Throwable {
		this.setupWarnings = setupWarnings;
		logger.info("Default font: {}", Font.getDefault());
		int i = 0;
		for (Screen screen : Screen.getScreens()) {
			logger.info("Screen {}: {}", i++, screen);
		}

		FXMLLoader fxmlLoader = loadPage("layout/LoginWindow.fxml");
		Parent root = fxmlLoader.getRoot();
		LoginWindowController loginController = fxmlLoader.getController();
		loginController.setAppModel(appModel);
		loginController.setConnection(connection);
		loginController.setSuccessAction(this::proceedLogin);
		application.getStage().setOnCloseRequest(new EventHandler<WindowEvent>() {
			private final AtomicBoolean quitting = new AtomicBoolean();

			@Override
			public void handle(WindowEvent e) {
				// The flag ignores a second close request while doClose is still showing its
				// dialogs. The event is always consumed, so the window never closes by itself;
				// exit happens only through startShutdown.
				if (quitting.compareAndSet(false, true)) {
					try {
						doClose();
					} finally {
						quitting.set(false);
					}
				}
				e.consume();
			}
		});
		application.switchScene(Messages.m_("Login"), root);
		application.getStage().show();
		// Made non-resizable only after the stage is shown.
		Platform.runLater(() -> application.getStage().setResizable(false));
		componentManager.restore(application.getStage(), "LoginWindow");
		if (appModel.isTokenSet()) {
			loginController.handleAutoLogin();
		}
	}

	/**
	 * Starts a roast on the FX thread and returns false, with no model created, when a check
	 * fails. It refuses a second model, syncs the clock, clears the hub's live curves, checks
	 * machine, lots and channels, stores the lot and profile selection, creates the model, seeds
	 * missing starting values, attaches the model to the hub and switches to the progress view.
	 * The phase becomes DETECTING in auto-detection mode and ROASTING otherwise.
	 */
	@Override
	public boolean startRoasting() {
		assert Platform.isFxApplicationThread();
		if (roastingModel != null) {
			throw new IllegalStateException("Roasting model already set");
		}

		NanoTime.sync();

		// Runs before the checks below, so even a refused start leaves the hub's curves empty.
		for (Channel channel : appModel.getActiveChannels()) {
			measurementHub.getCurveModel(channel).getRootModel().getValues().clear();
			measurementHub.getCurveModel(channel).getRootModel().fireCurveChanged();
		}

		if (appModel.getSelectedMachine() == null) {
			publishMessage(MessageListener.MessageType.CRITICAL, Messages.m_("Please select a machine first!"));
			return false;
		}
		Map<Lot, Measure> lotComponents = mainPanelController.getPreparationPanel().getLotComponents();
		if (lotComponents.isEmpty()) {
			publishMessage(MessageListener.MessageType.CRITICAL, Messages.m_("You have to select a lot for every component!"));
			return false;
		}
		BoolMap<Channel> channelsActive = new BoolMap<>();
		for (Channel channel : appModel.getActiveChannels()) {
			// A channel counts only when it is visible on both the chart and the status panel. At
			// least one such channel is required.
			channelsActive.put(channel, channel.isVisible(Channel.Visibility.CHART) && channel.isVisible(Channel.Visibility.STATUS));
		}
		if (channelsActive.getTrueCount() == 0) {
			publishMessage(MessageListener.MessageType.CRITICAL,
					Messages.m_("Configure at least one channel to start roasting!\n" +
					"Open \"Preferences -> Machine\" and select a probe type, a curve name and enable visibility."));
			return false;
		}

		int i = 0;
		selectedLotIds = new Long[lotComponents.size()];
		for (Lot lot : lotComponents.keySet()) {
			selectedLotIds[i++] = lot.getId();
		}

		// The choices are persisted before the roast starts, so they come back at the next login
		// even if the roast is aborted.
		preferences.setArray(PREF_SELECTED_LOTS, selectedLotIds);
		preferences.setId(PreferencesStore.PREF_SELECTED_PROFILE, appModel.getSelectedProfileId());

		Number startWeight = mainPanelController.getPreparationPanel().getStartWeight().doubleValue();
		roastingModel = roastingManager.startRoasting(appModel, measurementHub, startWeight, this);
		// Comment events can come from other threads, so the chart updates are forwarded to the FX
		// thread.
		roastingModel.addCommentListener(new CommentListener() {
			@Override
			public void commentAdded(RoastingComment comment) {
				Platform.runLater(() -> addRoastingComment(comment));
			}

			@Override
			public void commentUpdated(RoastingComment comment) {
				Platform.runLater(() -> updateRoastingComment(comment));
			}

			@Override
			public void commentRemoved(RoastingComment comment) {
				Platform.runLater(() -> removeRoastingComment(comment));
			}
		});

		for (Map.Entry<Lot, Measure> entry : lotComponents.entrySet()) {
			roastingModel.addSelectedLot(entry.getKey(), entry.getValue());
			if (logger.isInfoEnabled()) {
				logger.info("Roasting {} / {}", entry.getKey(), entry.getValue());
			}
		}
		// The lot transactions from the selected components become the sources of the roast's lot.
		roastingModel.getRoast().getLot().getSources().addAll(roastingModel.createTransactions());

		state.setPhase(AppModel.AutoStartMode.AUTO_DETECTION.equals(appModel.getAutoStartMode())
				? JavaFxApplicationState.Phase.DETECTING
				: JavaFxApplicationState.Phase.ROASTING);

		// Seeds a value at the initial date for each channel that has none at time 0, from the
		// sources' current readings. Each source's values are fetched once and cached in the map.
		// Only a source whose factory class matches the channel's factory is used, and only if it
		// accepts the value.
		Map<MeasurementSource, Map<String, Double>> valuesBySource = new HashMap<>();
		for (Channel channel : roastingModel.getChannels()) {
			if (roastingModel.getCurveModel(channel).getValue(0L) != null) {
				continue;
			}
			for (MeasurementSource source : measurementHub.getMeasurementSources()) {
				Map<String, Double> values = valuesBySource.get(source);
				if (values == null) {
					values = source.getValues();
					valuesBySource.put(source, values);
				}
				if (values.containsKey(channel.getName()) && source.getFactory().getClass().equals(channel.getSourceFactory())) {
					// Rounded half-even to one decimal, for example 201.25 becomes 201.2.
					double initialValue = MathUtil.roundHalfToEven(values.get(channel.getName()), 1);
					if (source.isValid(channel.getName(), initialValue)) {
						roastingModel.put(channel, roastingModel.getInitialDate(), initialValue);
					}
				}
			}
		}
		// The hub feeds the model only after seeding, so live values follow the seeded ones.
		measurementHub.addModel(roastingModel);

		Measure ambientTemperature = measurementHub.getAmbientTemperature();
		Preferences prefs = appModel.getPreferences();
		if (ambientTemperature != null) {
			roastingModel.getRoast().getMeasures().put(
					"ambientTemperature",
					ambientTemperature.toUnit(prefs.getPreferredUnit(Unit.CELSIUS)));
		}

		switchToProgressPanel();

		if (prefs.isSoundAlarmOnEventsEnabled()) {
			alarmController.getAlarmService().attach(roastingModel, RoastingPhase.ROASTING);
			// If the alarms panel shows the management view, it is switched to the log view of
			// triggered alarms.
			if (mainPanelController.getAlarmsSlidingPanel().isManageSelected()) {
				mainPanelController.getToggleButtonAlarmsLog().fire();
			}
		}

		if (prefs.isSmartGoalsAndReferencesEnabled()) {
			liveGoalController.getLiveGoalService().attach(roastingModel, RoastingPhase.ROASTING);
		}

		return true;
	}

	/**
	 * Maps each active control channel (a name ending in "control" or "Control" after at least one
	 * character) to the reference curve to replay. The channel's own curve is used when the
	 * reference has it; otherwise the factory alias is tried. For example, if gasControl has no
	 * curve but its alias is "gas" and "gas" exists, the entry is gasControl to gas. Channels with
	 * neither are left out.
	 */
	private Map<String, String> getReplayMeasurements(Collection<Channel> channels, Roast replayRoast) {
		List<Channel> controlChannels = new ArrayList<>();
		for (Channel channel : channels) {
			if (channel.isActive() && channel.getName().matches(".+[cC]ontrol")) {
				controlChannels.add(channel);
			}
		}
		Map<String, String> replayControlMeasurement = new HashMap<>();
		for (Channel controlChannel : controlChannels) {
			if (replayRoast.getCurves().containsKey(controlChannel.getName())) {
				replayControlMeasurement.put(controlChannel.getName(), controlChannel.getName());
				continue;
			}
			MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(controlChannel.getSourceFactory());
			if (sourceFactory == null) {
				continue;
			}
			String replayMeasurement = sourceFactory.getAlias(controlChannel.getName());
			if (!controlChannel.getName().equals(replayMeasurement) && replayRoast.getCurves().containsKey(replayMeasurement)) {
				replayControlMeasurement.put(controlChannel.getName(), replayMeasurement);
			}
		}
		return replayControlMeasurement;
	}

	/**
	 * Starts a roast that replays the selected profile's reference onto writable controls. The
	 * mapping is built before startRoasting. For each mapped control, its value is reset to the
	 * reference start at once and a replayer is scheduled every second. Must run on the FX thread.
	 * A missing reference shows an alert, and a refused start returns quietly.
	 */
	private void replayRoasting() {
		assert Platform.isFxApplicationThread();
		Data data = appModel.getData();
		if (appModel.getSelectedProfileId() == null || !data.getReferences().containsKey(appModel.getSelectedProfileId())) {
			WindowUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("No profile"), Messages.m_("No profile loaded!"));
			return;
		}
		Roast replayRoast = data.getReferences().get(appModel.getSelectedProfileId());

		Map<String, String> replayControlMeasurement = getReplayMeasurements(appModel.getActiveChannels(), replayRoast);
		if (!startRoasting()) {
			return;
		}
		for (Map.Entry<String, String> entry : replayControlMeasurement.entrySet()) {
			String controlMeasurement = entry.getKey();
			String replayMeasurement = entry.getValue();
			if (!controlMeasurement.matches(".+[cC]ontrol")) {
				continue;
			}
			if (!appModel.isChannelActive(controlMeasurement)) {
				continue;
			}
			Unit sourceUnit = RoastingIntelligenceApp
					.<MeasurementSourceFactory> retrieveSingleton(appModel.getChannel(controlMeasurement).getSourceFactory())
					.getUnit(controlMeasurement);
			// Controls without a writable source are reported one by one, and replay continues for
			// the others.
			MeasurementReaderWriter writableSource = findWritableSource(controlMeasurement);
			if (writableSource == null) {
				WindowUtil.showAlert(Alert.AlertType.WARNING, application.getStage(),
						Messages.m_("Error starting replay for {0}", Messages.m_(controlMeasurement)),
						Messages.m_("No writable source found to control!"));
				continue;
			}
			initWritableSource(replayMeasurement, controlMeasurement, sourceUnit, writableSource, 0L);
			// Marks the replay as started and running, which shows the replay switch and unpauses
			// the replayers.
			state.setReplayStarted(true);
			state.setReplaying(true);
			// The first replayer run lands 250 ms before the next full second. At time 12345678
			// ms: 12345000 + 1000 - 12345678 - 250 = 72 ms.
			long time = NanoTime.currentTimeMillis();
			// first run 250 ms before the next full second
			int initialDelay = (int) (time / 1000L * 1000L + 1000L - time - 250L);
			RoastReplayer replayer = new RoastReplayer(
					replayMeasurement, controlMeasurement, sourceUnit, writableSource, roastingModel, replayRoast, c -> controlExecutor.execute(c));
			replayers.add(replayer);
			// Scheduled on the roasting executor, while the actual writes go through
			// controlExecutor via the lambda passed in.
			controlFutures.add(roastingManager.getExecutor().scheduleAtFixedRate(replayer, initialDelay, 1000L, TimeUnit.MILLISECONDS));
		}
	}

	private void forceStart() {
		roastingManager.forceStart(roastingModel, DateUtil.newDateTruncated(3L));
	}

    /**
     * Ends any replay and detaches alarms and live goals. If replayers exist, their futures are
     * cancelled without interrupting, and each control is scheduled to return to the reference
     * start value after the reset-gas-threshold setting, used as a delay in seconds. A negative
     * value skips the reset, as initWritableSource requires.
     */
    private void suspendRoasting() {
        if (!replayers.isEmpty()) {
            controlFutures.forEach(f -> f.cancel(false));
            controlFutures.clear();
            replayers.clear();

            final Roast replayRoast = roastingModel.getData().getReferences().get(appModel.getSelectedProfileId());
            Map<String, String> replayControlMeasurement = getReplayMeasurements(appModel.getActiveChannels(), replayRoast);

            for (Map.Entry<String, String> entry : replayControlMeasurement.entrySet()) {
                final String controlMeasurement = entry.getKey();
                final String replayMeasurement = entry.getValue();
                Unit sourceUnit = RoastingIntelligenceApp.retrieveSingleton(appModel.getChannel(controlMeasurement).getSourceFactory()).getUnit(controlMeasurement);

                // restore the controlled source from the replayed measurement
                MeasurementReaderWriter writableSource = findWritableSource(controlMeasurement);
                if (writableSource != null) {
                    initWritableSource(replayMeasurement, controlMeasurement, sourceUnit, writableSource,
                        appModel.getPreferences().getResetGasThreshold());
                }
            }
        }

        state.setReplaying(false);
        state.setReplayStarted(false);
        alarmController.getAlarmService().detach();
        liveGoalController.getLiveGoalService().detach();
    }

    /**
     * Discards the current roast after confirmation. It cancels a running stop countdown, ends
     * replay, aborts through the roasting manager and the between-batch manager, reports the
     * abort, and returns to the start panel with the roast marked consistent again. It throws when
     * no roast exists and must run on the FX thread.
     */
    private void abortRoasting() {
        assert Platform.isFxApplicationThread();

        if (roastingModel == null) {
            throw new IllegalStateException("No roasting model set");
        }

        Alert alert = WindowUtil.createAlert(AlertType.WARNING,
            m_("Abort roasting"),
            m_("Do you want to abort this roast and discard all recorded data?"),
            "button--warning",
            ButtonType.OK, ButtonType.CANCEL);
        Button okButton = (Button) alert.getDialogPane().lookupButton(ButtonType.OK);
        okButton.setText(m_("Discard"));

        Optional<ButtonType> result = WindowUtil.center(application.getStage(), alert)
            .showAndWait();

        if (result.get() != ButtonType.OK) {
            return;
        }

        // reset the Stop button in case a stopped roast is being aborted
        if (mainPanelController.getPrimaryButton().getOnAction() instanceof ConfirmStopHandler stopHandler) {
            // A Stop button still counting down would keep its text and style from the roast being
            // discarded, so it is reset.
            stopHandler.reset(mainPanelController.getPrimaryButton());
        }

        suspendRoasting();
        roastingManager.abortRoasting(roastingModel);
        betweenBatchManager.abortRoasting();

        notificationBusService.publish(Notification.builder().withProperty("aborted-roast", Boolean.TRUE).build(), "activity-insights");

        switchToStartPanel();
        state.setRoastConsistent(true);
    }

    /**
     * Stops recording on the FX thread. Replay ends first so no more writes go out. The
     * between-batch model starts 1 s after the roast's end date. Alarms, detached by
     * suspendRoasting, are attached to the finished model again. The finish form opens, and with
     * smart goals on, a post-roast goals model moves the chart markers when the form's times
     * change.
     */
    @Override
    public void stopRoasting() {
        assert Platform.isFxApplicationThread();

        suspendRoasting();
        roastingManager.stopRoasting(roastingModel);
        betweenBatchManager.initBetweenBatchModel(new Date(roastingModel.getEndDate().getTime() + 1000L));

        Preferences prefs = appModel.getPreferences();
        if (prefs.isSoundAlarmOnEventsEnabled()) {
            alarmController.getAlarmService().attach(roastingModel, RoastingPhase.ROASTING);
        }

        switchToFinishPanel();
        if (prefs.isSmartGoalsAndReferencesEnabled()) {
            liveGoalController.getLiveGoalService().attach(new LiveGoalPostRoastingModel(roastingModel, finishPanel, (startMarker, endMarker) -> {
                roastChartWrapper.getChart().setStartMarker(startMarker);
                roastChartWrapper.getChart().setEndMarker(endMarker);
            }), RoastingPhase.ROASTING, true);
        }
    }

    /**
     * Saves the stopped roast from the finish form on the FX thread. It checks the weights and
     * form values and applies the start and end offsets. It confirms cropping of curves and
     * comments that fall outside the new range, stores the roast values, and finalizes through the
     * roasting manager. Then it updates lists, goals, sync and lot stock, selects the next
     * schedule and returns to the start panel. Any refusal or "No" returns with nothing saved.
     */
    @Override
    public void finishRoasting() {
        assert Platform.isFxApplicationThread();

        // Equal start and end weights are allowed; only a negative end weight or a gain in weight
        // is refused.
        double start = finishPanel.getStartWeight().doubleValue();
        double end = finishPanel.getEndWeight().doubleValue();

        if (end < 0.0) {
            WindowUtil.showAlert(AlertType.ERROR, application.getStage(), m_("Error"), m_("End weight is negative!"));
            return;
        }
        if (start < end) {
            WindowUtil.showAlert(AlertType.ERROR, application.getStage(), m_("Error"), m_("End weight is greater than start weight!"));
            return;
        }
        if (!finishPanel.hasValidRequiredValues()) {
            WindowUtil.showAlert(AlertType.ERROR, application.getStage(), m_("Error"), m_("Please correct invalid finish panel values before saving."));
            return;
        }

        Roast roast = roastingModel.getRoast();

        // The end offset is the form's end time minus the recorded length. For a recorded 600000
        // ms and a form end of 590000 ms, it is -10000.
        roastingModel.setEndOffset(finishPanel.getEndTime() - (roastingModel.getEndDate().getTime() - roastingModel.getStartDate().getTime()));
        roastingModel.setStartOffset(finishPanel.getStartTime());

        // One dialog is shown for the first curve that extends past the model duration after the
        // offsets; the break stops after that answer.
        if (roastingModel.getStartOffset() != 0 || roastingModel.getEndOffset() != 0) {
            for (CurveModel curve : roastingModel.getCurves().values()) {
                if (!curve.getValues().isEmpty() && curve.getValues().lastKey() > roastingModel.getDuration()) {
                    Alert alert = WindowUtil.createAlert(AlertType.WARNING,
                        m_("Warning"),
                        m_("Some curves range past the end time of the roast and will be cropped!\nDo you want to proceed and trim the curves?"),
                        "button--warning",
                        ButtonType.YES, ButtonType.NO);

                    alert.getDialogPane().setMinWidth(600.0);

                    Optional<ButtonType> result = WindowUtil.center(application.getStage(), alert)
                        .showAndWait();

                    if (result.get() != ButtonType.YES) {
                        return;
                    }
                    break;
                }
            }
        }

        // Comments outside the new range would be lost, so the user must confirm or go back and
        // move them.
        if (roastingModel.getCroppedComments().size() != roastingModel.getComments().size()) {
            Alert alert = WindowUtil.createAlert(AlertType.WARNING,
                m_("Warning"),
                m_("One or more comments are out of the time range and will be removed if you don't adjust their times in the comments window!\nOr do you want to proceed and drop them?"),
                "button--warning",
                ButtonType.YES, ButtonType.NO);

            alert.getDialogPane().setMinWidth(600.0);

            Optional<ButtonType> result = WindowUtil.center(application.getStage(), alert)
                .showAndWait();

            if (result.get() != ButtonType.YES) {
                return;
            }
        }

        // The start weight is stored in the preferred weight unit, with the value edited in the
        // form.
        roastingModel.getRoast().setStartWeight(new Measure(finishPanel.getStartWeight().doubleValue(), roastingModel.getPreferences().getWeightUnit()));

        Number roastValue1Amount = finishPanel.getRoastValue1();
        if (roastValue1Amount != null) {
            Measure roastValue = new Measure(roastValue1Amount.doubleValue(), finishPanel.getRoastValue1Unit());
            roast.getMeasures().put("roastValue", roastValue);
        }

        Number roastValue2Amount = finishPanel.getRoastValue2();
        if (roastValue2Amount != null) {
            Measure roastValue2 = new Measure(roastValue2Amount.doubleValue(), finishPanel.getRoastValue2Unit());
            roast.getMeasures().put("roastValue2", roastValue2);
        }

        // finalizeRoasting returns the roast that the rest of this method records and syncs.
        roast = roastingManager.finalizeRoasting(appModel, roastingModel, finishPanel.getEndWeight().doubleValue(), finishPanel.getNotes());
        betweenBatchManager.switchBetweenBatchLog(appModel, roastingModel);
        appModel.addRecentRoast(roast);
        mainPanelController.populateProductionPanel(appModel.getRecentRoasts());

        // reevaluate live goals on the just added roast
        liveGoalController.getLiveGoalService().forceEvaluation(roast);

        syncService.uploadRoasts();
        syncService.syncGroupMembers();

        // Deducts the consumed weights from the locally held source lots, converted into each
        // lot's unit, so the stock shown is current before the next sync.
        for (LotTransaction s : roastingModel.getRoast().getLot().getSources()) {
            Lot sourceLot = roastingModel.getData().getLots().get(s.getLot());
            if (sourceLot != null) {
                sourceLot.setWeight(sourceLot.getWeight().subtract(s.getWeight().toUnit(sourceLot.getWeight().getUnit())));
            }
        }

        // select the first scheduled entry of the production list
        if (appModel.getCurrentScheduleId() != null) {
            // runLater runs after this method returns, so the first scheduled entry is selected
            // from the list repopulated below, after resetSchedule has cleared the old one.
            Platform.runLater(() -> mainPanelController.getProductionList().getItems().stream()
                .filter(e -> e instanceof Scheduled)
                .findFirst().ifPresent(s -> selectSchedule((Scheduled) s)));
        }

        resetSchedule();
        mainPanelController.populateProductionPanel(appModel.getScheduledRoasts().values(), state);
        // The Save button's binding from switchToFinishPanel is released before switchToStartPanel
        // rebinds the button.
        mainPanelController.getPrimaryButton().disableProperty().unbind();

        betweenBatchManager.syncBetweenBatchModel(appModel, roastingModel);

        notificationBusService.publish(Notification.builder().withProperty("roasted-batch", Boolean.TRUE).build(), "activity-insights");

        // a batch below a quarter of the machine capacity counts as a weight outlier
        double startW = roast.getStartWeight() != null ? roast.getStartWeight().getAmount() : 0.0;
        double capacity = appModel.getSelectedMachine() != null && appModel.getSelectedMachine().getCapacity() != null
            ? appModel.getSelectedMachine().getCapacity().getAmount() : 0.0;

        // With a 15 kg capacity, batches under 3.75 kg are reported. Without a known capacity the
        // limit is 0, so no batch counts.
        if (startW < (capacity / 4.0)) {
            notificationBusService.publish(Notification.builder().withProperty("weight-outlier", Boolean.TRUE).build(), "activity-insights");
        }

        BetweenBatchModel bbModel = appModel.getBetweenBatchModel();
        Preferences prefs = appModel.getPreferences();
        if (prefs.isSoundAlarmOnEventsEnabled()) {
            alarmController.getAlarmService().attach(bbModel, RoastingPhase.BETWEEN_BATCHES);
        }
        if (prefs.isSmartGoalsAndReferencesEnabled()) {
            liveGoalController.getLiveGoalService().attach(new LiveGoalBetweenBatchModel(bbModel, mainPanelController.getPreparationPanel().getStartWeightEditor()), RoastingPhase.BETWEEN_BATCHES);
        }

        switchToStartPanel();
    }

    /*
     * returns true if close is confirmed by the user
     */
    private boolean confirmClose() {
        WindowManager wm = WindowManager.get();
        wm.lock();

        new HashSet<>(wm.showingWindows()).forEach(w -> w.hide());

        if (mainPanel != null) {
            VeilSupport.disableApplicationMenu(mainPanel.getScene());
        }

        try {

            if (state.getRoastInProgress()) {
                Alert alert = WindowUtil.createAlert(AlertType.WARNING,
                    m_("Window closing"),
                    m_("A roast is in progress! Do you really want to close the application?"),
                    "button--warning",
                    ButtonType.YES, ButtonType.NO);

                Optional<ButtonType> result = WindowUtil.center(application.getStage(), alert)
                    .showAndWait();

                if (result.get() != ButtonType.YES) {
                    return false;
                }
            }

            // Files still to upload are looked up with the roast file filter. A null or empty
            // result asks nothing.
            final File[] unsynchedFiles = appModel.getRoastPersister().getFilesToUpload(RoastFilters.FILE_FILTER);
            if (!appModel.isRestartRequired() && unsynchedFiles != null && unsynchedFiles.length > 0) {
                Alert alert = WindowUtil.createAlert(AlertType.WARNING,
                    m_("Synchronization pending"),
                    p_("An unsynchronized file is still waiting for upload!", "{0} unsynchronized files are still waiting for upload!", unsynchedFiles.length) + "\n" + m_("Do you really want to close the application?") + "\n\n" + m_(
                        "Note: all data is stored locally on your computer and will be uploaded the next time you log on and are connected to the internet."),
                    "button--warning",
                    ButtonType.YES, ButtonType.NO);

                Optional<ButtonType> result = WindowUtil.center(application.getStage(), alert)
                    .showAndWait();

                if (result.get() != ButtonType.YES) {
                    return false;
                }
            }

            return true;
        } finally {
            if (mainPanel != null) {
                VeilSupport.enableApplicationMenu(mainPanel.getScene());
            }
            wm.unlock();
        }
    }

    /**
     * Logs out after confirmClose and a logout dialog. The checkbox starts from its last choice,
     * true by default, and its choice is stored only when the user confirms. Credentials are
     * always cleared; if the box is ticked, local data and selections are wiped and the
     * preferences saved. The app then shuts down. Closing the dialog without a button counts as
     * cancel.
     */
    public void logout() {
        if (!confirmClose()) {
            return;
        }

        String deleteDataPrefName = "deleteDataOnLogout";
        final CheckBox deleteDataCheckbox = new CheckBox(m_("Clear local data linked to my account"));
        deleteDataCheckbox.setWrapText(true);
        componentManager.restore(deleteDataCheckbox.selectedProperty(), deleteDataPrefName, true);

        String format = "<b>{0}</b>\n<span style=\"-fx-fill: -fx-color-text-muted !important;\">{1}</span>\n\n{2}";
        String text = MessageFormat.format(format,
            m_("Are you sure you want to log out of Roasting Intelligence?"),
            m_("To log out of the web platform as well, please use your browser."),
            m_("Select the option below to clear local data (synced profiles, green lots, roasting technicians, and cache)."));

        Alert alert = WindowUtil.createAlert(AlertType.WARNING,
            m_("Logout"),
            text,
            deleteDataCheckbox,
            "button--warning",
            ButtonType.CANCEL, ButtonType.OK);

        alert.getDialogPane().setPrefWidth(480.0);
        ((Button) alert.getDialogPane().lookupButton(ButtonType.OK)).setText(m_("Logout"));

        Optional<ButtonType> result = WindowUtil.center(application.getStage(), alert).showAndWait();

        if (result.isEmpty() || result.get() != ButtonType.OK) {
            return;
        }

        componentManager.store(deleteDataCheckbox.selectedProperty(), deleteDataPrefName);

        logger.info("Clearing user's credentials");
        connection.invalidate();
        appModel.setUserName(null);
        appModel.setRefreshToken(null);
        appModel.setRememberMe(false);

        if (deleteDataCheckbox.isSelected()) {
            logger.info("Clearing user's data");
            appModel.setSyncTime(0L);
            appModel.setSelectedRoastingPerson(null);
            appModel.setSelectedMachine(null);
            appModel.setSelectedProfile(null);
            appModel.setData(new Data());

            preferences.setId(PreferencesStore.PREF_SELECTED_PROFILE, null);
            preferences.setArray(PREF_SELECTED_LOTS, null);

            preferences.save();
        }

        startShutdown();
    }

    /**
     * Closes after confirmation. The toggle listeners are removed first, so closing the sliding
     * panel does not store a closed selection. An open sliding panel is closed by firing its
     * selected button, and shutdown follows after 777 ms; otherwise shutdown starts at once.
     */
    private void doClose() {
        if (confirmClose()) {
            if (mainPanelController != null) {
                ControlToggleBar controlToggleBar = mainPanelController.getControlToggleBar();

                FxListenerUtil.removeListener(controlToggleBar.getSlidersToggleButton().selectedProperty(), slidersToggleButtonListener);
                FxListenerUtil.removeListener(controlToggleBar.getButtonsToggleButton().selectedProperty(), buttonsToggleButtonListener);
                FxListenerUtil.removeListener(controlToggleBar.getControlsToggleButton().selectedProperty(), controlsToggleButtonListener);

                // let the sliding panel close before shutting down
                if (controlToggleBar.isSlidingPanelVisible()) {
                    controlToggleBar.getSelectedButton().fire();
                    PlatformScheduler.schedule(this::startShutdown, 777, TimeUnit.MILLISECONDS);
                    return;
                }
            }
            startShutdown();
        }
    }

    @Override
    public void close() {
        // Can be called from any thread; the work is queued on the FX thread.
        Platform.runLater(this::doClose);
    }

    /**
     * Runs shutdown() on a new thread named "Shutdown" behind a progress dialog. Errors are
     * logged, and Platform.exit is called in every case.
     */
    public synchronized void startShutdown() {
        Task<Void> shutdownTask = new ProgressTask<Void>(application.getStage(), m_("Shutting down ...")) {

            @Override
            protected Void call() throws Exception {
                try {
                    JavaFxController.this.shutdown();
                } catch (Exception ex) {
                    JavaFxController.this.logger.error("Error shutting down", ex);
                } finally {
                    Platform.exit();
                }
                return null;
            }
        };
        Thread thread = new Thread(shutdownTask, "Shutdown");
        thread.start();
    }

    /**
     * Stops the scheduler and both executors (shutdown() lets queued tasks finish), flushes
     * analytics, and closes the connection. The stage geometry, timers, listeners, hub and sync
     * service are handled only when mainPanelController exists, meaning the login completed. A
     * connection error is logged. The shutdown hook runs last.
     */
    protected synchronized void shutdown() throws Exception {
        PlatformScheduler.shutdown();
        syncExecutor.shutdown();
        controlExecutor.shutdown();
        Analytics analytics = RoastingIntelligenceApp.<Analytics>retrieveSingleton(Analytics.class);
        if (analytics != null) {
            analytics.flush();
        }
        if (mainPanelController != null) {
            componentManager.store(application.getStage(), "RoastingIntelligenceFrame");
            stopTimeline();
            stopStopRoastingTimer();
            syncService.removeMessageListener(this);
            appModel.removeCsarDataListener(this);
            measurementHub.stop();
            syncService.shutdown();
        }
        try {
            connection.close();
        } catch (Exception ex) {
            logger.error("Error closing connection", ex);
        }
        if (shutdownHook != null) {
            shutdownHook.run();
        }
    }

	/**
	 * Watches a task sync future with a progress display and reports a failure in an error alert.
	 */
	private class TaskUpdateMonitor extends ProgressMonitor<Collection<WorkerTask>> {

		TaskUpdateMonitor(Stage stage, CompletableFuture<Collection<WorkerTask>> future) {
			super(stage, future);
		}

		@Override
		public void failed() {
			logger.error("Error updating tasks", getException());
			WindowUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error"),
					Messages.m_("Error updating task:") + " " + getException().getMessage());
		}
	}

	/**
	 * Safe from any thread: the alert is shown on the FX thread. FATAL also closes the application
	 * after the alert; all other types only inform.
	 */
	@Override
	public void publishMessage(MessageListener.MessageType type, String message) {
		Platform.runLater(() -> {
			switch (type) {
			case FATAL:
				WindowUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Fatal error"),
						message);
				close();
				break;
			case CRITICAL:
				WindowUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Critical Error"),
						message);
				break;
			case ERROR:
				WindowUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error"), message);
				break;
			case WARN:
				WindowUtil.showAlert(Alert.AlertType.WARNING, application.getStage(), Messages.m_("Warning"),
						message);
				break;
			case SUCCESS:
				WindowUtil.showAlert(Alert.AlertType.CONFIRMATION, application.getStage(), Messages.m_("Success"),
						message);
				break;
			default:
				WindowUtil.showAlert(Alert.AlertType.INFORMATION, application.getStage(), Messages.m_("Information"),
						message);
				break;
			}
		});
	}

	/**
	 * Opens the roast's web page, built from the roast lot id and resolved against the application
	 * URI.
	 */
	public void openRoastOnline(Roast roast) {
		String uri = appModel.getUri().resolve(String.format("/r/roast/%s", roast.getLot().getId())).toString();
		RoastingIntelligenceApp.showDocument(uri);
	}

	public void addRoastingComment(RoastingComment comment) {
		assert Platform.isFxApplicationThread();
		// Live comments are attached to the beanTemperature curve.
		roastChartWrapper.getChart().addComment(comment, "beanTemperature");
	}

	public void updateRoastingComment(RoastingComment comment) {
		assert Platform.isFxApplicationThread();
		roastChartWrapper.getChart().updateComment(comment);
		// clear the phase annotations; updateModulationStages() draws them again
		for (AreaAnnotation annotation : eventAnnotations.values()) {
			roastChartWrapper.getChart().removeAreaAnnotation(annotation);
		}
		eventAnnotations.clear();
	}

	public void removeRoastingComment(RoastingComment comment) {
		assert Platform.isFxApplicationThread();
		roastChartWrapper.getChart().removeComment(comment, "beanTemperature");
		// clear the phase annotations; updateModulationStages() draws them again
		for (AreaAnnotation annotation : eventAnnotations.values()) {
			roastChartWrapper.getChart().removeAreaAnnotation(annotation);
		}
		eventAnnotations.clear();
	}

	@Override
	public void setShutdownHook(Runnable shutdownHook) {
		this.shutdownHook = shutdownHook;
	}

	/**
	 * Uploads pending roasts, then downloads data, then runs a version check, all on syncExecutor
	 * behind the sync animation. It needs a selected machine and otherwise opens the machine
	 * preferences. errorTitle records which step was running, so a failure names upload or
	 * download. The interrupt checks stop the task between steps when it is cancelled.
	 */
	private void syncData() {
		if (appModel.getSelectedMachine() == null) {
			WindowUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error"),
					Messages.m_("Please select a machine first!"));
			showMachinePreferences();
			return;
		}
		
		ProgressTask<Void> syncTask = new ProgressTask<>(application.getStage(), mainPanelController.getSyncAnimation()) {

			private String errorTitle;
			@Override
			protected Void call() throws Exception {
				errorTitle = Messages.m_("Upload sync failed");
				syncService.uploadRoastsBlocking();
				if (Thread.interrupted()) {
					return null;
				}
				errorTitle = Messages.m_("Download sync failed");
				syncService.syncDataBlocking();
				if (Thread.interrupted()) {
					return null;
				}
				syncService.execute(new VersionChecker(JavaFxController.this, appModel.getVersion()));
				return null;
			}

			@Override
			protected void succeeded() {
				publishSynchronizationSuccessful(Messages.m_("Download sync successful"));
				logger.info("Sync done");
			}

			@Override
			protected void cancelled() {
				logger.info("Syncing data cancelled");
			}

			@Override
			protected void failed() {
				if (logger.isInfoEnabled()) {
					logger.info("Error syncing data: {}", getException().getMessage());
				} else if (logger.isDebugEnabled()) {
					logger.debug("Error syncing data", getException());
				}
				publishSynchronizationFailed(errorTitle, getException());
			}
		};
		syncExecutor.execute(syncTask);
	}

	public void syncData(ActionEvent e) {
		syncData();
	}

	/**
	 * Fetches the machine's tasks asynchronously, passing the tasks currently listed. On success
	 * the model is updated and a tasks-received event fires; an error is logged. Without a
	 * machine, an already completed empty future is returned. The completion callback runs on
	 * whichever thread completes the future.
	 */
	private CompletableFuture<Collection<WorkerTask>> syncTasks() {
		
		Machine selectedMachine = appModel.getSelectedMachine();
		CompletableFuture<Collection<WorkerTask>> future = null;
		if (selectedMachine != null) {
			future = syncService.syncTasksAsync(selectedMachine.getId(),
					mainPanelController.getTasksList().toArray(new WorkerTask[0]));
			future.whenComplete((r, t) -> {
				if (t != null) {
					logger.error("Error loading tasks", t);
				} else {
					appModel.setTasks(r);
					appModel.fireCsarTasksReceived();
				}
			});
		} else {
			future = CompletableFuture.completedFuture(Set.of());
		}
		return future;
	}

	/**
	 * Submits a monitor for the task sync to the roasting executor, so failures show as an alert.
	 */
	private void syncTasksBlocking() {
		roastingManager.getExecutor().submit(new TaskUpdateMonitor(application.getStage(), syncTasks()));
	}

	/**
	 * Loads blends for the machine's group and the user. A failure shows the sync warning. Any
	 * blends produce a success toast with an action that opens the blend list. An empty result
	 * while blends are still listed warns that all were removed. An empty result with an empty
	 * list shows nothing. Without a machine, an empty completed future is returned.
	 */
	private CompletableFuture<Collection<Lot>> syncBlends() {
		Machine selectedMachine = appModel.getSelectedMachine();
		CompletableFuture<Collection<Lot>> future = null;
		if (selectedMachine != null) {
			future = syncService.loadBlendsAsync(selectedMachine.getGroup().getCode(), appModel.getUserName());
			future.whenComplete((c, t) -> {
				if (t != null) {
					logger.error("Error loading blends", t);
					publishSynchronizationFailed(Messages.m_("Blends download sync failed"), t);
				} else {
					String title = Messages.m_("Blends list updated");
					NotificationBusService ns = RoastingIntelligenceApp.retrieveSingleton(NotificationBusService.class);
					ProductionSidebar productionPanel = mainPanelController.getProductionPanel();
					if (!c.isEmpty()) {
						String message = (c.size() == 1) ? Messages.m_("1 blend was downloaded from our servers")
								: Messages.m_("{0,number,#0} blends were downloaded from our servers", c.size());
						Action showBlendsAction = new ActionBuilder(Messages.m_("Show blends"), e -> {
							productionPanel.getToggleButtonBlends().fire();
						}).build();
						ns.publish(Notification.builder(NotificationType.SUCCESS).withTitle(title).withMessage(message)
								.withProperty("blend-lot-collection", c).withProperty("tag","blends-tag")
								.withProperty("action", showBlendsAction)
								.withProperty("hide-after", Duration.ZERO)
								.build(), "blend-collection-downloaded");
					} else if (!productionPanel.getBlendView().getItems().isEmpty()) {
						ns.publish(Notification.builder(NotificationType.WARNING).withTitle(title)
								.withMessage(Messages.m_(
										"Changes from the web platform (deletions or rollbacks) have been applied, and no blends remain."))
								.withProperty("blend-lot-collection", c).withProperty("tag","blends-tag")
								.withProperty("hide-after", ToastNotificationController.TOAST_NOTIFICATION_DURATION)
								.build(), "blend-collection-downloaded");
					}
				}
			});
		} else {
			future = CompletableFuture.completedFuture(Set.of());
		}
		return future;
	}

	/**
	 * Three independent syncs. Only syncData shows progress and reports errors; the other two
	 * report through their own callbacks.
	 */
	private void syncAll() {
		syncData();
		syncTasks();
		syncBlends();
	}

	private void syncAll(ActionEvent e) {
		syncAll();
	}

	/**
	 * Sends a synced roast's edited final values to the server, reloads its checks, refreshes the
	 * list and persists the roast locally. An unsynced roast is rejected with
	 * IllegalArgumentException, and a local write failure becomes an unchecked exception.
	 */
	public void updateFinalValues(Roast roast) {
		if (!roast.isSynced()) {
			throw new IllegalArgumentException("Roast not synced");
		}
		connection.update(roast);
		syncService.loadChecks(roast);
		Platform.runLater(() -> mainPanelController.getProductionList().refresh());
		try {
			appModel.persistRoast(roast);
		} catch (IOException ex) {
			throw new RuntimeException("Error persisting roast", ex);
		}
	}

	/**
	 * Overload with no body; the Roast overload does the work.
	 */
	public void updateFinalValues(Double endWeight, Double roastValue1, Double roastValue2) {
	}

	/**
	 * Draws a reference roast on the current chart. Each reference curve for the model's channels
	 * becomes a gray "Perfect <name>" curve in the preferred unit, drawn only for active
	 * chart-visible channels. Its rate of rise, if enabled and supported, goes through the same
	 * smoothing, scaling and 4-point average as the live one. Reference comments enabled for the
	 * chart are drawn on the reference bean curve. removeReference depends on these names.
	 */
	public void setRoastingReference(RoastingModel roastingModel, Roast roast) {
		mainPanelController.getCommentsPanel().setVisible(roast != null);
		CurveChart chart = roastChartWrapper.getChart();
		Map<String, Curve> activeCurves = roast.getCurves(roastingModel.getChannels());
		for (Map.Entry<String, Curve> entry : activeCurves.entrySet()) {
			String modelName = "Perfect " + Messages.m_(entry.getKey());
			CurveModel model = new StandardCurveModel(modelName, roast.getStartDate(),
					entry.getValue().getUnit());
			model.getValues().putAll(entry.getValue());
			Unit preferredUnit = roastingModel.getPreferences().getPreferredUnit(model.getUnit());
			if (preferredUnit != null) {
				model = new ConverterCurveModel(model, preferredUnit);
			}
			Channel listener = roastingModel.getChannel(entry.getKey());
			if (chart != null && listener != null && listener.isActive()
					&& listener.isVisible(Channel.Visibility.CHART)) {
				chart.putPrimaryCurveModel(model, Color.GRAY);
				if (listener.isRorEnabled() && listener.isRorSupported()) {
					CurveModel rorModel = new RorCurveModel(model, roastingModel.getPreferences().getRorSmoothing());
					rorModel = new ScalingCurveModel(rorModel, roastingModel.getPreferences().getRor());
					rorModel = new MovingAverageCurveModel(rorModel, 4);
					chart.putSecondaryCurveModel(rorModel, Color.LIGHT_GRAY);
				}
			}
		}
		if (chart != null) {
			for (var comment : roast.getComments()) {
				if (appModel.isCommentEnabledInChart(comment)) {
					chart.addComment(comment, Color.GRAY, Defaults.COLOR_COMMENTS,
							"Perfect " + Messages.m_("beanTemperature"));
				}
			}
		}
	}

	/**
	 * Creates a chart wrapper whose AWT font matches the FX default, with the size floored: 13.33
	 * becomes 13. The phase annotations are cleared because they belonged to the previous chart.
	 * Flick support depends on the current model, so roastingModel must be set.
	 */
	public RoastChartWrapper createChartWrapper() {
		Font fxFont = Font.getDefault();
		java.awt.Font awtFont = new java.awt.Font(fxFont.getName(), java.awt.Font.PLAIN,
				(int) Math.floor(fxFont.getSize()));
		CurveChart roastingChart = new CurveChart(2, awtFont);
		roastingChart.setTimeAxisLabel(null);
		eventAnnotations.clear();
		RoastChartWrapper wrapper = new RoastChartWrapper();
		wrapper.init(roastingChart, isFlickPredictionPossible());
		wrapper.setOnResetAction(e -> onResetAxesRequested(e));
		AlarmsUtil.addAlarmsBorderHandler(wrapper, alarmController);
		return wrapper;
	}

	/**
	 * Applies the axis ranges from the preferences. With auto detection the time axis starts at
	 * -60 s. Nothing happens without a chart.
	 */
	public void updateRoastChart() {
		CurveChart roastingChart = (roastChartWrapper != null) ? roastChartWrapper.getChart() : null;
		if (roastingChart != null) {
			Unit tempUnit = appModel.getPreferences().getPreferredUnit(Unit.CELSIUS);
			// with auto detection on, the time axis starts 60 s earlier
			long minTimeSecs = appModel.getPreferences().isAutoDetectionEnabled() ? -60 : 0;
			roastingChart.setTimeRange(minTimeSecs, appModel.getPreferences().getTime());
			roastingChart.setValueAxisLabel(tempUnit, Messages.m_(tempUnit));
			roastingChart.setValueAutoRange(true);
			roastingChart.setValueRange(tempUnit, appModel.getPreferences().getMinTemp(),
					appModel.getPreferences().getMaxTemp());
			roastingChart.setSecondaryValueRange(tempUnit, appModel.getPreferences().getMinRiseRate(),
					appModel.getPreferences().getMaxRiseRate());
		}
	}

	public void resetChartAxes() {
		updateRoastChart();
		betweenBatchManager.resetChartAxes();
	}

	/**
	 * Removes everything setRoastingReference drew for this roast: each "Perfect" curve, its "RoR"
	 * twin and the reference comments. The marker offset is reset.
	 */
	public void removeReference(Roast roast) {
		CurveChart chart = roastChartWrapper.getChart();
		for (Map.Entry<String, Curve> entry : roast.getCurves().entrySet()) {
			String modelName = "Perfect " + Messages.m_(entry.getKey());
			chart.removeCurveModel(modelName);
			chart.removeCurveModel(modelName + "RoR");
		}
		for (var comment : roast.getComments()) {
			chart.removeComment(comment, "Perfect " + Messages.m_("beanTemperature"));
		}
		chart.resetMarkerOffset();
	}

	/**
	 * Replaces an event's band only when its range changed, which avoids redrawing it on every
	 * one-second refresh. A chart error becomes an unchecked exception.
	 */
	private void updateAnnotation(String event, Long start, Long end, Long referenceTime, String text, Color color) {
		AreaAnnotation annotation = eventAnnotations.get(event);
		if (annotation != null) {
			if (annotation.getX1() == start.doubleValue() && annotation.getX2() == end.doubleValue()) {
				return;
			}
			eventAnnotations.remove(event);
			roastChartWrapper.getChart().removeAreaAnnotation(annotation);
		}
		try {
			annotation = roastChartWrapper.getChart().annotateArea(start, end, referenceTime, text, color);
			eventAnnotations.put(event, annotation);
		} catch (Exception ex) {
			throw new RuntimeException("Error adding annotation", ex);
		}
	}

	/**
	 * Draws up to three phase bands from the recorded events, each with the matching phase time of
	 * the current reference (null without one). Drying runs from 0 to color change, else to first
	 * crack, else to now. Maillard runs from color change to first crack or now. Development runs
	 * from first crack to now. Example with color change at 300000 ms, first crack at 480000 and
	 * duration 540000: 0-300000, 300000-480000 and 480000-540000.
	 */
	public void updateModulationStages() {

		Long colorChangeTime = roastingModel.getEventTime("colorChange");
		Long firstCrackTime = roastingModel.getEventTime("firstCrack");
		Long referenceTime;
		Map<String, Long> modulationPhases = Collections.emptyMap();
		if (roastingModel.getCurrentReference() != null) {
			modulationPhases = roastingModel.getCurrentReference().getModulationPhases();
		}

		if (colorChangeTime == null && firstCrackTime == null) {
			referenceTime = modulationPhases.get("drying");
			updateAnnotation("colorChange", 0L, roastingModel.getDuration(), referenceTime, Messages.m_("Drying"),
					Defaults.COLOR_DRYING);
			return;
		}

		if (colorChangeTime != null) {
			referenceTime = modulationPhases.get("drying");
			updateAnnotation("colorChange", 0L, colorChangeTime, referenceTime, Messages.m_("Drying"),
					Defaults.COLOR_DRYING);
		} else if (firstCrackTime != null) {
			referenceTime = modulationPhases.get("drying");
			updateAnnotation("colorChange", 0L, firstCrackTime, referenceTime, Messages.m_("Drying"),
					Defaults.COLOR_DRYING);
		}

		if (colorChangeTime != null) {
			if (firstCrackTime != null) {
				referenceTime = modulationPhases.get("maillard");
				updateAnnotation("firstCrack", colorChangeTime, firstCrackTime, referenceTime,
						Messages.m_("Maillard"), Defaults.COLOR_MAILLARD);
			} else {
				referenceTime = modulationPhases.get("maillard");
				updateAnnotation("firstCrack", colorChangeTime, roastingModel.getDuration(), referenceTime,
						Messages.m_("Maillard"), Defaults.COLOR_MAILLARD);
			}
		}

		if (firstCrackTime != null) {
			referenceTime = modulationPhases.get("development");
			updateAnnotation("end", firstCrackTime, roastingModel.getDuration(), referenceTime,
					Messages.m_("Development"), Defaults.COLOR_DEVELOPMENT);
		}
	}

	/**
	 * Zips diagnostic files: the named files from the data directory and the files directly inside
	 * the named folders (stored as "folder/name"), JVM crash files from the working and temp
	 * directories, and up to five files from "sent" in reversed FileComparator order. Keying the
	 * map by file keeps insertion order and adds each file once.
	 */
	public void packFiles(File zipFile) throws IOException {
		String[] fileNames = {"alarms.json", "alarms.json.bak", "livegoals.json", "livegoals.json.bak", "log4j2.yaml", "machine.json", "preferences.json", "cache", "log", "outbox"};
		FileSystemConfiguration.Directories directories = appModel.getDirectories();
		Map<File, ZipEntry> files = new LinkedHashMap<>();
		for (String fileName : fileNames) {
			File file = new File(directories.dataDirectory(), fileName);
			if (!file.exists()) {
				logger.warn("{} not found", file.getAbsolutePath());
			} else if (file.isDirectory()) {
				for (File child : file.listFiles()) {
					if (child.isFile()) {
						files.put(child, new ZipEntry(file.getName() + "/" + child.getName()));
					}
				}
			} else {
				files.put(file, new ZipEntry(file.getName()));
			}
		}
		List<File> logDirectories = new ArrayList<>();
		logDirectories.add(new File("."));
		if (System.getProperty("java.io.tmpdir") != null && !StringUtils.isBlank(System.getProperty("java.io.tmpdir"))) {
			logDirectories.add(new File(System.getProperty("java.io.tmpdir")));
		}
		for (File logDirectory : logDirectories) {
			// Crash files are found by their JVM name prefixes. A directory that cannot be listed
			// is logged and skipped.
			File[] crashFiles = logDirectory.listFiles(f -> f.getName().startsWith("hs_err_pid") || f.getName().startsWith("replay_pid"));
			if (crashFiles == null) {
				logger.warn("Could not resolve working directory {}", logDirectory.getAbsolutePath());
				continue;
			}
			for (File file : crashFiles) {
				files.put(file, new ZipEntry(file.getName()));
			}
		}
		File sentDirectory = new File(directories.dataDirectory(), "sent");
		if (sentDirectory.exists() && sentDirectory.isDirectory()) {
			File[] sentFiles = sentDirectory.listFiles(RoastFilters.FILE_FILTER);
			Arrays.sort(sentFiles, Collections.reverseOrder(new FileComparator()));
			for (int i = 0; i < sentFiles.length && i < 5; i++) {
				files.put(sentFiles[i], new ZipEntry("sent/" + sentFiles[i].getName()));
			}
		}
		byte[] buffer = new byte[1024];
		FileInputStream inStream = null;
		ZipOutputStream zipStream = null;
		try {
			zipStream = new ZipOutputStream(new FileOutputStream(zipFile));
			for (Map.Entry<File, ZipEntry> entry : files.entrySet()) {
				File file = entry.getKey();
				// Lock files are skipped.
				if (file.getName().endsWith(".lck")) {
					continue;
				}
				try {
					zipStream.putNextEntry(entry.getValue());
				} catch (ZipException ex) {
					// An entry the archive rejects, for example a duplicate name, is logged and
					// skipped while the rest continue.
					logger.error("Error adding file to archive", ex);
					continue;
				}
				inStream = new FileInputStream(file);
				int bytesRead;
				while ((bytesRead = inStream.read(buffer)) > 0) {
					zipStream.write(buffer, 0, bytesRead);
				}
				inStream.close();
				zipStream.closeEntry();
			}
		} finally {
			IOUtils.closeQuietly(inStream);
			IOUtils.closeQuietly(zipStream);
		}
	}

	/**
	 * Asks where to save the diagnostic archive, suggesting the home folder. Cancelling the dialog
	 * writes nothing; any error is logged and shown as critical.
	 */
	public void exportFiles() {
		try {
			FileChooser fileChooser = new FileChooser();
			fileChooser.setInitialDirectory(FileUtils.getUserDirectory());
			fileChooser.setInitialFileName("ri.log.zip");
			fileChooser.setSelectedExtensionFilter(new FileChooser.ExtensionFilter(Messages.m_("ZIP files (.zip)"), "zip"));
			File zipFile = fileChooser.showSaveDialog(application.getStage());
			if (zipFile != null) {
				packFiles(zipFile);
			}
		} catch (Exception ex) {
			logger.error("Error zipping files", ex);
			publishMessage(MessageListener.MessageType.CRITICAL, Messages.m_("Error packing files"));
		}
	}

	/**
	 * Zips the diagnostics into a temp file and creates a support ticket with them. The ticket
	 * number is the trailing digits after the last slash of the returned URL, for example 4711
	 * from ".../4711", or "?" when there are none. A null URL or any exception ends in the failure
	 * message.
	 */
	public void createSupportTicket(String subject, String description) {
		try {
			File tempZipFile = File.createTempFile("ri.log.", ".zip");
			packFiles(tempZipFile);
			URL ticketUrl = connection.createSupportTicket(subject, description, tempZipFile);
			if (ticketUrl != null) {
				logger.info("Support ticket created: {}", ticketUrl);
				String ticketId = "?";
				Matcher matcher = Pattern.compile(".+/(\\d+)").matcher(ticketUrl.toString());
				if (matcher.matches()) {
					ticketId = matcher.group(1);
				}
				publishMessage(MessageListener.MessageType.INFO, Messages.m_("A support ticket (#{0}) has been created. A support representative will send you a personal response.\n" +
						"We have sent you a ticket confirmation email to {1}. If you want to add comments or an update, simply respond to the confirmation email.", ticketId, appModel.getUserName()));
				mainPanelController.getSupportSlidingPanel().reset();
				return;
			}
		} catch (Exception ex) {
			logger.error("Error creating support ticket", ex);
		}
		publishMessage(MessageListener.MessageType.CRITICAL, Messages.m_("The support ticket could not be created!\nPlease try again or contact us directly\nby sending an email to support@helpdesk.example."));
	}

	/**
	 * Applies changed settings on the FX thread: replay flag, the remaining-time stop timer for a
	 * running roast, chart axes, alarm visibility, sound and state, alarm toast behaviour,
	 * between-batch settings, and the reference panel with live goals. Turning alarms off closes
	 * their panel if it is open.
	 */
	@Override
	public void settingsChanged(AppModel appModel) {
		Platform.runLater(() -> {
			if (!state.getRoastInProgress()) {
			}
			Preferences prefs = appModel.getPreferences();
			state.setReplayEnabled(prefs.isReplayEnabled());
			if (Objects.nonNull(roastingModel)) {
				// The stop timer is re-armed with the time left: with a 900000 ms maximum and
				// 300000 ms recorded, it fires in 600000 ms.
				startStopRoastingTimer((prefs.getMaxRoastingTime() - roastingModel.getDuration().intValue()));
			}
			updateRoastChart();
			AlarmService alarmService = alarmController.getAlarmService();
			Button alarmsSidebarButton = mainPanelController.getAlarmsSidebarButton();
			AlarmsSidebar alarmsSlidingPanel = mainPanelController.getAlarmsSlidingPanel();
			alarmsSlidingPanel.setTemperatureUnit(prefs.getTemperatureUnit());
			boolean alarmsEnabled = prefs.isSoundAlarmOnEventsEnabled();
			if (!alarmsEnabled && alarmsSlidingPanel.isVisible()) {
				alarmsSidebarButton.fire();
			}
			alarmsSidebarButton.setVisible(alarmsEnabled);
			SoundManager soundManager = SoundManager.get();
			soundManager.setRepetitions(prefs.getAlarmsSoundRepetitions());
			soundManager.setVolume(prefs.getAlarmsSoundVolume());
			if (alarmsEnabled) {
				alarmService.resume();
			} else {
				alarmService.suspend();
			}
			alarmController.setToastNotificationEnabled(prefs.isAlarmsToastNotificationEnabled());
			alarmController.setToastNotificationAction(new ActionBuilder(Messages.m_("Show alerts log"), event -> {
				alarmsSlidingPanel.setManageSelected(false);
				if (!alarmsSlidingPanel.isVisible()) {
					alarmsSidebarButton.fire();
				}
			}).build());
			// Toasts for alarms are held back while the alarms panel is visible. Unbinding first
			// clears the previous binding.
			alarmController.toastNotificationSuspendedProperty().unbind();
			alarmController.toastNotificationSuspendedProperty().bind(alarmsSlidingPanel.visibleProperty());
			betweenBatchManager.settingsChanged(appModel);
			LiveGoalService liveGoalService = liveGoalController.getLiveGoalService();
			boolean liveGoalsEnabled = prefs.isSmartGoalsAndReferencesEnabled();
			TitledPane referenceBox = mainPanelController.getReferencePanel();
			referenceBox.setVisible(liveGoalsEnabled);
			if (liveGoalsEnabled) {
				liveGoalService.resume();
			} else {
				liveGoalService.suspend();
			}
		});
	}

	@Override
	public void tasksReceived(Collection<WorkerTask> tasks) {
		logger.info("{} tasks received", tasks.size());
		Platform.runLater(() -> mainPanelController.populateTasksPanel(tasks));
	}

	/**
	 * Refreshes the UI from new server data on the FX thread. It repopulates workers and the
	 * production list, keeping the remembered schedule. While idle it also reloads profiles and
	 * keeps the current lot choice. A schedule that no longer exists is reset and, when idle, the
	 * profile selection is cleared. The data-received notification is held until no roast is in
	 * progress.
	 */
	@Override
	public void dataReceived(Data data) {
		Platform.runLater(() -> {
			mainPanelController.getPreparationPanel().getUserPanel().populateWorkerSelection(data.getWorkers(), (appModel.getSelectedRoastingPerson() != null ? appModel.getSelectedRoastingPerson() : UserPanel.CURRENT_USER_SELECTION));
			Long lastScheduleId = appModel.getCurrentScheduleId();
			Scheduled lastSchedule = appModel.getScheduledRoasts().get(lastScheduleId);
			boolean scheduledSelected = false;
			// A selected schedule is deselected before the list is rebuilt and selected again
			// afterwards, if it still exists.
			if (mainPanelController.getProductionList().getSelectionModel().getSelectedItem() instanceof Scheduled) {
				scheduledSelected = true;
				mainPanelController.getProductionList().getSelectionModel().clearSelection();
			}
			mainPanelController.populateProductionPanel(appModel.getScheduledRoasts().values(), state);
			if (!state.getRoastInProgress()) {
				int i = 0;
				// The lot ids currently chosen, with nulls for empty slots, so resetLots keeps the
				// user's choices after reloading.
				Long[] lotIds = new Long[mainPanelController.getPreparationPanel().getSelectedLots().length];
				for (Lot lot : mainPanelController.getPreparationPanel().getSelectedLots()) {
					lotIds[i++] = (lot != null ? lot.getId() : null);
				}
				resetProfiles();
				mainPanelController.getPreparationPanel().resetLots(appModel, lotIds);
			}
			if (lastSchedule != null) {
				if (scheduledSelected) {
					mainPanelController.getProductionList().getSelectionModel().select(lastSchedule);
				}
				selectSchedule(lastSchedule);
			} else if (lastScheduleId != null) {
				resetSchedule();
				if (!state.getRoastInProgress()) {
					mainPanelController.getPreparationPanel().getProfileSelect().getSelectionModel().clearSelection();
				}
			}
			mainPanelController.getProductionList().refresh();
			Notification notification = Notification.builder(NotificationType.SUCCESS)
				.withBinding(state.roastInProgressProperty().not()) // Show notifications only when system is idle
				.build();
			notificationBusService.publish(notification, "system-status-data-received");
		});
	}

	/**
	 * A positive count reports success, a negative count reports failure with the exception, and
	 * zero reports nothing. In every case the recent roasts are reloaded and tasks are synced.
	 */
	@Override
	public void roastsUploaded(int count, Throwable ex) {
		if (count > 0) {
			publishSynchronizationSuccessful(Messages.m_("Upload sync successful"));
		} else if (count < 0) {
			publishSynchronizationFailed(Messages.m_("Upload sync failed"), ex);
		}
		Platform.runLater(() -> mainPanelController.populateProductionPanel(appModel.getRecentRoasts()));
		syncTasks();
	}

	/**
	 * Success and failure toasts share one tag, and each hides the previous one first, so only the
	 * latest sync outcome is shown.
	 */
	private void publishSynchronizationSuccessful(String title) {
		Notification notification = Notification.builder(NotificationType.SUCCESS)
			.withTitle(title)
			.withMessage(Messages.m_("Roasting Intelligence has been successfully synchronized with our servers."))
			.withPrerequisite(() -> toastNotificationController.hide("synchronization-tag"))
			.withProperty("hide-after", ToastNotificationController.TOAST_NOTIFICATION_DURATION)
			.withProperty("tag", "synchronization-tag")
			.build();
		notificationBusService.publish(notification, "system-status-synchronization");
	}

	/**
	 * The failure toast offers to open the System sidebar and is shown only when that sidebar is
	 * hidden or detached.
	 */
	private void publishSynchronizationFailed(String title, Throwable ex) {
		Action action = new ActionBuilder(Messages.m_("Open the System sidebar"), (Runnable) mainPanelController.getSystemSidebarButton()::fire).build();
		Notification notification = Notification.builder(NotificationType.WARNING)
			.withTitle(title)
			.withMessage(Messages.m_("The synchronization could not be completed at the moment. Please, try again later or check for more information on the System sidebar."))
			.withPrerequisite(() -> toastNotificationController.hide("synchronization-tag"))
			.withProperty("hide-after", ToastNotificationController.TOAST_NOTIFICATION_DURATION)
			.withProperty("exception", ex)
			.withProperty("tag", "synchronization-tag")
			.withProperty("action", action)
			.withProperty("show-boolean-supplier", (BooleanSupplier) () -> !mainPanelController.getSystemSidebar().isVisible() || mainPanelController.getSystemSidebar().isDetached())
			.build();
		notificationBusService.publish(notification, "system-status-synchronization");
	}

	/**
	 * Replaces the stop reminder with one that fires after delay milliseconds. A delay of zero or
	 * less leaves no reminder.
	 */
	private void startStopRoastingTimer(int delay) {
		stopStopRoastingTimer();
		Duration duration = new Duration(delay);
		if (duration.lessThanOrEqualTo(Duration.ZERO) || duration.equals(Duration.UNKNOWN)) {
			return;
		}
		stopRoastingTimer = new Timeline(new KeyFrame(duration, this::onRoastDurationExceeded));
		stopRoastingTimer.play();
	}

	private void stopStopRoastingTimer() {
		if (stopRoastingTimer != null) {
			stopRoastingTimer.stop();
			stopRoastingTimer = null;
		}
	}

	/**
	 * In auto-detection mode the reminder gets 60000 ms more. Pending initial control resets are
	 * cancelled once the roast starts.
	 */
	@Override
	public void roastingStarted(RoastingModel roastingModel) {
		startStopRoastingTimer(appModel.getPreferences().getMaxRoastingTime() + (AppModel.AutoStartMode.AUTO_DETECTION.equals(appModel.getAutoStartMode()) ? 60000 : 0));
		controlFutures.stream().forEach(f -> f.cancel(false));
		controlFutures.clear();
	}

	/**
	 * A detected or forced start turns Force start into Stop. The graphic may still be bound, so
	 * it is unbound first. The timer counts only the remaining time, the start marker sits at the
	 * start offset, the phase becomes ROASTING, and the between-batch period is closed.
	 */
	@Override
	public void roastingForced(RoastingModel roastingModel) {
		assert Platform.isFxApplicationThread();
		startStopRoastingTimer(appModel.getPreferences().getMaxRoastingTime() - roastingModel.getDuration().intValue());
		if (mainPanelController.getPrimaryButton().graphicProperty().isBound()) {
			mainPanelController.getPrimaryButton().graphicProperty().unbind();
		}
		mainPanelController.getPrimaryButton().setGraphic(Icon.STOP.load());
		mainPanelController.getPrimaryButton().setText(Messages.m_("Stop"));
		mainPanelController.getPrimaryButton().setOnAction(createStopHandler());
		mainPanelController.getPrimaryButton().setTooltip(new Tooltip(Messages.m_("Stop"), KeyboardShortcut.SHIFT_ENTER));
		roastChartWrapper.getChart().setStartMarker(roastingModel.getStartOffset());
		state.setPhase(JavaFxApplicationState.Phase.ROASTING);
		betweenBatchManager.finishBetweenBatchModel();
	}

	@Override
	public void roastingAborted(RoastingModel roastingModel) {
		stopStopRoastingTimer();
	}

	/**
	 * Marks the chart end, moves to STOPPED and switches all predictions off. Must run on the FX
	 * thread.
	 */
	@Override
	public void roastingStopped(RoastingModel roastingModel) {
		assert Platform.isFxApplicationThread();
		stopStopRoastingTimer();
		roastChartWrapper.getChart().setEndMarker(roastingModel.getDuration());
		state.setPhase(JavaFxApplicationState.Phase.STOPPED);
		betweenBatchManager.roastingStopped(roastChartWrapper, roastingModel);
		PredictionPanel predictionPanel = roastChartWrapper.getPredictionPanel();
		predictionPanel.beanPredictionOnProperty().set(false);
		predictionPanel.firstCrackPredictionOnProperty().set(false);
		predictionPanel.flickPredictionOnProperty().set(false);
	}

	/**
	 * No work is needed here after finalizing; finishRoasting already handles the UI.
	 */
	@Override
	public void roastingFinalized(final RoastingModel roastingModel) {
	}

	/**
	 * A detected start is handled the same way as a forced one.
	 */
	@Override
	public void startDetected(RoastingModel model, Date startDate) {
		roastingManager.forceStart(model, startDate);
	}

	/**
	 * The turning point is stored on the model and marked on the chart at its time relative to the
	 * roast start.
	 */
	@Override
	public void truningPointDetected(RoastingModel model, Date turningPointDate) {
		model.setTurningPoint(turningPointDate);
		long time = turningPointDate.getTime() - model.getStartDate().getTime();
		Platform.runLater(() -> roastChartWrapper.getChart().addTimeMarker(time, Messages.m_("Turning point")));
	}

	/**
	 * Only a "Yes" sets the detected end date and stops. The alert is non-modal, so the roast
	 * continues while it is open.
	 */
	@Override
	public void endDetected(RoastingModel model, Date endDate) {
		Platform.runLater(() -> {
			Alert alert = WindowUtil.createAlert(Alert.AlertType.WARNING, Messages.m_("Curve analyzer"), Messages.m_("End of roast detected! Do you want to stop roasting?"), "button--warning", ButtonType.YES, ButtonType.NO);
			alert.resultProperty().addListener((InvalidationListener) e -> {
				if (ButtonType.YES.equals(alert.getResult())) {
					model.setEndDate(endDate);
					stopRoasting();
				}
			});
			WindowUtil.center(application.getStage(), alert).show();
		});
	}

	/**
	 * Ignored unless auto start is ready and no roast is in progress; the start itself runs on the
	 * FX thread.
	 */
	@Override
	public void autoStart() {
		if (!mainPanelController.getAutoStartReady()) {
			return;
		}
		logger.info("Roast Auto Start detected");
		if (state.getRoastInProgress()) {
			return;
		}
		Platform.runLater(() -> {
			mainPanelController.getPrimaryButton().requestFocus();
			startRoasting();
		});
	}

	/**
	 * Stops only a roast in the ROASTING phase, never while still detecting, and only when auto
	 * start is ready.
	 */
	@Override
	public void autoStop() {
		if (!mainPanelController.getAutoStartReady()) {
			return;
		}
		logger.info("Roast Auto End detected");
		if (roastingModel == null || !JavaFxApplicationState.Phase.ROASTING.equals(state.getPhase())) {
			return;
		}
		Platform.runLater(() -> stopRoasting());
	}

	/**
	 * If the open info window shows this roast, it is reloaded. Otherwise it is sent behind other
	 * windows.
	 */
	private void updateRoastInfo(Roast roast) {
		if (roastInfoWindow.isShowing()) {
			if (roast.getLot().getIdTag().equals(roastInfoPanel.getIdTag())) {
				showRoastInfo(roast);
			} else {
				Platform.runLater(() -> roastInfoWindow.toBack());
			}
		}
	}

  /**
   * Marks the roast as its profile's reference on the server in the background, stamps the local
   * date and persists the roast. Success refreshes the info window and starts a full data sync;
   * failure shows the error.
   */
  private void markRoastAsReference(final Roast roast) {
    roastingManager.getExecutor().submit(new ProgressTask<Void>(application.getStage()) {
      @Override
      protected Void call() throws Exception {
        Date markDate = new Date();
        connection.markReference(roast.getProfile(), roast.getLot().getId());
        roast.setMarkedAsReferenceDate(markDate);
        try {
          appModel.persistRoast(roast);
        } catch (IOException ex) {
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

  /**
   * The reminder only informs and does nothing once the roast has ended.
   */
  private void onRoastDurationExceeded(ActionEvent e) {
    if (state.getRoastInProgress()) {
      notificationBusService.publish(Notification.of(NotificationType.INFO, Messages.m_("Roast duration exceeded"),
              Messages.m_("This roast seems to have run past the set time! You may want to stop roasting.")), "roasting");
    }
  }

  private void onResetAxesRequested(ActionEvent e) {
    resetChartAxes();
  }

  /**
   * The between-batch offset follows the edited end time: 590000 ms against a recorded 600000 ms
   * gives -10000.
   */
  private void onOffsetChanged(ObservableValue<? extends Long> observable, Long oldValue, Long newValue) {
    appModel.getBetweenBatchModel().setOffset(newValue - roastingModel.getDuration());
  }

  private void onFinishRequested(ActionEvent e) {
    finishRoasting();
  }

  private void onProfilePopupSelected(ObservableValue<? extends Profile> observable, Profile oldValue, Profile newValue) {
    // Compared by identity; picking the current profile again only hides the popup.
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
    if (!newValue) {
      curveModel.removeListener(predictionListener);
      predictionListener.clear();
      roastChartWrapper.getChart().removePredictionAnnotation();
    } else {
      curveModel.addListener(predictionListener);
    }
  }

  private void onGoalGridColumnsToggled(GridView gridView, ActionEvent e) {
    // Switches between one and two columns and stores the choice.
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

  /**
   * A primary click in SETUP while the override keys are held fires the Start button.
   */
  private void onStartPanelMouseClicked(MouseEvent e) {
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

  /**
   * Tracking of the references divider is turned on and off together with the channel group's
   * visibility.
   */
  private void onReferencesSplitVisibilityChanged(SplitPane splitterReferencesToChannels, ChangeListener referencesToChannelsPositionListener, ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
    if (newValue) {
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
    // Losing the permission, or a null value, closes the control sidebar.
    if (newValue == null || !newValue) {
      controlToggleBar.closeSidebar();
    }
  }

  /**
   * The empty-state texts of the goal grid depend on whether smart goals are available.
   */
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

  /**
   * The tasks sidebar is visible only with the tasks permission; losing it closes the panel first.
   */
  private void onTasksPermissionChanged(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
    SidebarButton tasksSidebarButton = mainPanelController.getTasksSidebarButton();
    if (newValue != null && newValue) {
      tasksSidebarButton.setVisible(true);
    } else {
      tasksSidebarButton.closePanel();
      tasksSidebarButton.setVisible(false);
    }
  }

  /**
   * The override ends unless Ctrl and Alt are both still held and the released key is not R.
   * Releasing Alt while holding Ctrl ends it.
   */
  private void onKeyReleased(KeyEvent k) {
    shiftDown.set(k.isShiftDown());
    if (!k.isControlDown() || !k.isAltDown() || KeyCode.R == k.getCode()) {
      mainPanelController.setConnectedOveride(false);
    }
  }

  /**
   * Ctrl+Alt, or Ctrl+R, switches on the connection override used by the start panel click.
   */
  private void onKeyPressed(KeyEvent k) {
    shiftDown.set(k.isShiftDown());
    if (k.isControlDown() && (k.isAltDown() || KeyCode.R == k.getCode())) {
      mainPanelController.setConnectedOveride(true);
    }
  }

  private void onReplayingChanged(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
    // true resumes the replayers, false pauses them.
    replayers.forEach(r -> r.setPaused(!newValue));
  }

  private void onWarningDismissed(MessageBox warningPanel, ActionEvent e) {
    mainPanelController.removeMessagePanel(warningPanel);
  }

  /**
   * A change from idle to in progress shows the roast's profile; every other change clears the
   * status. roastingModel must be set before the in-progress flag turns true.
   */
  private void onConnectedChanged(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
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

  /**
   * Reacts to a new profile choice. It stores the profile, refreshes the start panel, sets the
   * start weight from the batch size in the preferred weight unit, preselects the first lot of
   * each component, and wires the between-batch menu and alarm border if that chart exists. Live
   * goals follow the profile.
   */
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
      // entry. Components without lots leave their slot null. For three components where only
      // the first and third have lots, the result is [lot1, null, lot3].
      componentLotIds = new Long[Math.max(1, p.getComponents().size())];
      int i = 0;
      for (BlendComponent component : p.getComponents()) {
        if (!component.getLotIds().isEmpty()) {
          componentLotIds[i] = component.getLotIds().iterator().next();
        }
        i++;
      }
    } else {
      componentLotIds = new Long[1];
    }
    mainPanelController.getPreparationPanel().resetLots(appModel, componentLotIds);
    mainPanelController.setStartPanelReference(p, appModel);

    BetweenBatchPanel bbp = mainPanelController.getBetweenBatchPanel();
    BetweenBatchChartWrapper bbpcw = bbp.getChartWrapper();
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
    // The sentinel entry is compared by identity and stored as null, meaning the logged-in user.
    appModel.setSelectedRoastingPerson(UserPanel.CURRENT_USER_SELECTION == newValue ? null : newValue);
    mainPanelController.getPreparationPanel().getUserPanel().setUserInfo(appModel.getUserInfo());
    mainPanelController.getPreparationPanel().getUserPanel().setUserEmail(appModel.getUserName());
  }

  private void onBlendsTagVisibleChanged(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
    if (newValue != null && newValue) {
      toastNotificationController.hide("blends-tag");
    }
  }

  /**
   * Once the connection status is no longer an error, the important connection toast is removed.
   */
  private void onConnectionTypeChanged(ObservableValue<? extends NotificationType> observable, NotificationType oldValue, NotificationType newValue) {
    if (newValue != null && newValue != NotificationType.ERROR) {
      toastNotificationController.hide("system-status-connection-important-tag");
    }
  }

  /**
   * Opening the system sidebar makes the connection toast redundant, so it is hidden.
   */
  private void onConnectionVisibleChanged(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean visible) {
    if (visible) {
      toastNotificationController.hide("system-status-connection-important-tag");
    }
  }

  private void onRoastInfoCloseRequested(ActionEvent e) {
    roastInfoWindow.hide();
  }

  /**
   * Stops the preferences' test sound if it is still playing when the window hides.
   */
  private static void onPreferencesWindowHiding(WindowEvent e) {
    SoundManager soundManager = SoundManager.get();
    if (soundManager.isPlaying("test-sound-identifier")) {
      soundManager.stop();
    }
  }

  /**
   * Moves the end marker and offset as the finish form's end time changes. With smart goals on it
   * does nothing, since the post-roast goals model from stopRoasting moves the markers.
   */
  private void onEndTimeChanged(ObservableValue<? extends Long> observable, Long oldValue, Long newValue) {
    if (appModel.getPreferences().isSmartGoalsAndReferencesEnabled()) {
      return;
    }
    Long endTime = newValue.longValue();
    if (roastingModel == null) {
      return;
    }
    roastingModel.setEndOffset(endTime - (roastingModel.getEndDate().getTime() - roastingModel.getStartDate().getTime()));
    roastChartWrapper.getChart().setEndMarker(endTime);
  }

  /**
   * Same as the end-time handler, for the start offset and marker.
   */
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

  /**
   * Prints through the custom window: a high-quality job on the chosen printer with a paper of the
   * entered size. Each label is laid out by briefly showing its scene. Printer, orientation and
   * size are saved for next time, and printing runs in the background.
   */
  private void onPrintRequested(Roast[] roasts, AppModel model, Preferences prefs, ActionEvent e) {
    printWindow.hide();
    Printer printer = printWindowController.getSelectedPrinter();
    PrinterJob printerJob = PrinterJob.createPrinterJob(printer);

    String jobName = Messages.m_("Roast") + " " + roasts[0].getLot().getIdTag();
    if (roasts.length > 1) {
      jobName += " + " + (roasts.length - 1);
    }
    printerJob.getJobSettings().setJobName(jobName);
    printerJob.getJobSettings().setPrintQuality(PrintQuality.HIGH);

    Paper paper = PrintHelper.createPaper("CustomLabel", printWindowController.getWidth(), printWindowController.getHeight(), JavaFxUtil.toPrintUnit(printWindowController.getUnit()));
    PageLayout pageLayout = printer.createPageLayout(paper, printWindowController.getOrientation(), 0, 0, 0, 0);
    printerJob.getJobSettings().setPageLayout(pageLayout);
    logger.info("Printing job {} to {}", printerJob.getJobSettings().getJobName(), printerJob.getPrinter());

    List<RoastLabel> labels = new ArrayList<>();
    for (Roast roast : roasts) {
      RoastLabel roastLabel = new RoastLabel(RoastLabel.toData(model, roast, prefs.getPrintDateFormatter()),
              new QrCodeRenderer(prefs.getPrintFontSize() * 30, prefs.getPrintFontSize() * 30, 0.25), prefs.isPrintTitleVisible());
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

    preferences.getPreferences().put(PreferencesStore.PREF_PRINTERJOB_PRINTER, printerJob.getPrinter().getName());
    preferences.getPreferences().put(PreferencesStore.PREF_PRINTERJOB_ORIENTATION, pageLayout.getPageOrientation().name());
    preferences.getPreferences().putDouble(PreferencesStore.PREF_PAGEFORMAT_WIDTH, printWindowController.getWidth());
    preferences.getPreferences().putDouble(PreferencesStore.PREF_PAGEFORMAT_HEIGHT, printWindowController.getHeight());

    printRegions(printerJob, labels.toArray(new Region[labels.size()]));
  }

  /**
   * Only the first roast is previewed, even when several are printed.
   */
  private void onPreviewRequested(AppModel model, Roast[] roasts, Preferences prefs, ActionEvent e) {
    previewRoast(RoastLabel.toData(model, roasts[0], prefs.getPrintDateFormatter()), prefs.getPrintFontSize(), prefs.isPrintTitleVisible());
  }

  /**
   * Hands over to the system print dialog path.
   */
  private void onPrintWindowRoastsRequested(AppModel model, Roast[] roasts, ActionEvent e) {
    printWindow.hide();
    printRoasts(model, roasts);
  }

  private static void onPreviewKeyPressed(Stage window, KeyEvent e) {
    if (e.getCode() == KeyCode.ESCAPE) {
      window.close();
      e.consume();
    }
  }

	/**
	 * Keeps the page shape while the preview height changes: the group scales to fill the height,
	 * but only if the resulting width still fits the scene.
	 */
	private static void scaleToSceneHeight(Scene scene, Group group, double aspectRatio, double pageWidth, double pageHeight, ObservableValue observable, Number oldValue, Number newValue) {
		double sh = scene.getHeight();
		double gw = group.getBoundsInLocal().getWidth();
		double sx = sh * aspectRatio / pageWidth;
		if (gw * sx <= scene.getWidth()) {
			group.setScaleX(sx);
			group.setScaleY(sh / pageHeight);
		}
	}

	/**
	 * Same for width. At a scene width of 600, aspect 2 and a page height of 200, sy = 1.5, used
	 * only if the group height times 1.5 fits.
	 */
	private static void scaleToSceneWidth(Scene scene, Group group, double aspectRatio, double pageHeight, double pageWidth, ObservableValue observable, Number oldValue, Number newValue) {
		double sw = scene.getWidth();
		double gh = group.getBoundsInLocal().getHeight();
		double sy = sw / aspectRatio / pageHeight;
		if (gh * sy <= scene.getHeight()) {
			group.setScaleX(sw / pageWidth);
			group.setScaleY(sy);
		}
	}

	private void closeKeyboardShortcuts(ActionEvent e) {
		keyboardShortcutsWindow.close();
	}

	/**
	 * Handles global shortcuts, all ignored without permission. During a roast: Ctrl+Esc aborts,
	 * Ctrl+Enter force-starts while detecting, and while roasting Shift+Enter presses Stop and
	 * Ctrl+1 to 5 add event comments. Shift+Ctrl+Enter saves a stopped roast, and Shift+Ctrl+A
	 * toggles the replay. When idle, Ctrl+Enter starts. Escape silences an alarm sound; other keys
	 * print, reset axes or switch sliders. The fullscreen and gas keys work in any phase.
	 */
	private void handleKeyboardShortcut(KeyEvent e) {
		if (!permissionNotificationController.riPermissionGrantedProperty().get()) {
			return;
		}

		if (state.getRoastInProgress()) {
			if (KeyboardShortcut.CTRL_ESC.match(e)) {
				abortRoasting();
				e.consume();
			} else if (state.getPhase().equals(JavaFxApplicationState.Phase.DETECTING)) {
				// Only while detecting does Ctrl+Enter force the start.
				if (KeyboardShortcut.CTRL_ENTER.match(e)) {
					// start from detecting
					forceStart();
					e.consume();
				}
			} else if (state.getPhase().equals(JavaFxApplicationState.Phase.ROASTING)) {
				// Fires the button so the stop confirmation still applies; with it enabled, two
				// presses are needed.
				if (KeyboardShortcut.SHIFT_ENTER.match(e)) {
					// stop manually
					mainPanelController.getPrimaryButton().fire();
					// The comment shortcuts below add at the current duration and do not consume
					// the event.
					e.consume();
				} else if (KeyboardShortcut.CTRL_1.match(e)) {
					// FC
					roastingModel.addComment(new RoastingComment(roastingModel.getDuration(), "firstCrack", null));
				} else if (KeyboardShortcut.CTRL_2.match(e)) {
					// SC
					roastingModel.addComment(new RoastingComment(roastingModel.getDuration(), "secondCrack", null));
				} else if (KeyboardShortcut.CTRL_3.match(e)) {
					// CC
					roastingModel.addComment(new RoastingComment(roastingModel.getDuration(), "colorChange", null));
				} else if (KeyboardShortcut.CTRL_4.match(e)) {
					// Gas
					commentForMeasure("gas").ifPresentOrElse(c -> roastingModel.addComment(c), Toolkit.getDefaultToolkit()::beep);
				} else if (KeyboardShortcut.CTRL_5.match(e)) {
					// Airflow
					commentForMeasure("airflow").ifPresentOrElse(c -> roastingModel.addComment(c), Toolkit.getDefaultToolkit()::beep);
				}
			} else if (state.getPhase().equals(JavaFxApplicationState.Phase.STOPPED)) {
				// The Save button gets focus before finishing so the form's values are committed.
				if (KeyboardShortcut.SHIFT_CTRL_ENTER.match(e)) {
					// save / complete
					mainPanelController.getPrimaryButton().requestFocus();
					finishRoasting();
					e.consume();
				}
			}

			if (state.isReplayStarted() && KeyboardShortcut.SHIFT_CTRL_A.match(e)) {
				// toggle replay
				mainPanelController.getReplaySwitch().toggle();
				e.consume();
			}
		} else if (KeyboardShortcut.CTRL_ENTER.match(e)) {
			// Ctrl+Enter starts only from SETUP; otherwise the key goes on to other handlers.
			if (state.getPhase().equals(JavaFxApplicationState.Phase.SETUP)) {
				mainPanelController.getPrimaryButton().requestFocus();
				mainPanelController.getPrimaryButton().fire();
				e.consume();
			}
		}

		if (KeyboardShortcut.ESC.match(e)) {
			if (SoundManager.get().isPlaying()) {
				String soundId = SoundManager.get().getCurrentlyPlayingIdentifier();
				SoundManager.get().stop();

				// The alarm that owns the playing sound also loses its visual alert.
				if (soundId != null) {
					// clear visual feedback of the alarm that played the sound
					alarmController.getTriggeredAlarms().stream()
						.filter(holder -> soundId.equals(holder.getIdentifier()))
						.findFirst()
						.ifPresent(holder -> holder.clearVisualFeedback());
				}

				// stop alarm sound
				e.consume();
			}
		} else {
			if (KeyboardShortcut.CTRL_P.match(e)) {
				// The print action is called with a null event.
				mainPanelController.getProductionPanel().getPrintSelectedRoastLabelsAction().handle(null);
			} else if (KeyboardShortcut.CTRL_R.match(e)) {
				resetChartAxes();
				e.consume();
			} else if (KeyboardShortcut.CTRL_ARROW_LEFT.match(e)) {
				mainPanelController.getControlToggleBar().togglePrevious();
				e.consume();
			} else if (KeyboardShortcut.CTRL_ARROW_RIGHT.match(e)) {
				mainPanelController.getControlToggleBar().toggleNext();
				e.consume();
			}
		}

		// && binds tighter than ||, so this reads as F11 on other systems or Ctrl+F11 on macOS.
		if (!SystemUtils.IS_OS_MAC && KeyboardShortcut.F11.match(e) || SystemUtils.IS_OS_MAC && KeyboardShortcut.CTRL_F11.match(e)) {
			application.getStage().setFullScreen(!application.getStage().isFullScreen());
		}

		// manual gas increase/decrease only while the gas control is visible
		if (mainPanelController.getGasControl().isVisible() && (KeyboardShortcut.ADD.match(e) || KeyboardShortcut.ARROW_UP.match(e))) {
			if (logger.isDebugEnabled()) {
				logger.debug("Increasing gas manually by shortcut {}", e.getCode());
			}

			// Consumed before the gas step, so the arrow keys do not also move focus or scroll.
			e.consume();
			mainPanelController.getGasControl().inc();
		} else if (mainPanelController.getGasControl().isVisible() && (KeyboardShortcut.SUBTRACT.match(e) || KeyboardShortcut.ARROW_DOWN.match(e))) {
			if (logger.isDebugEnabled()) {
				logger.debug("Decreasing gas manually by shortcut {}", e.getCode());
			}

			e.consume();
			mainPanelController.getGasControl().dec();
		}
	}

	private void showReleaseNotes(ActionEvent e) {
		application.getHostServices().showDocument("https://www.vendor.example/product-updates/ri-release-notes/");
	}

	private void showHelp(ActionEvent e) {
		application.getHostServices().showDocument("https://help.vendor.example");
	}

	private void onExportFiles(ActionEvent e) {
		exportFiles();
	}

	private void openDocument(URI uri, ActionEvent e) {
		application.getHostServices().showDocument(uri.toString());
	}

	private void onClose(ActionEvent e) {
		close();
	}

	private void onLogout(ActionEvent e) {
		logout();
	}

	private void onShowPreferences(ActionEvent e) {
		showPreferences(e);
	}

	private void onSyncAll(ActionEvent e) {
		syncAll();
	}

	private void hidePreferences(ActionEvent ce) {
		preferencesWindow.hide();
	}

	private void onSavePreferences(ActionEvent se) {
		savePreferences();
	}

	private void onClearHints(ActionEvent re) {
		appModel.getHints().clear();
	}

	private void onStopRoastingPrimary(ActionEvent e) {
		stopRoasting();
	}

	private void onStopRoastingSecondary(ActionEvent e) {
		stopRoasting();
	}

	/**
	 * Runs every second from the timeline. It publishes the last-sync text and the ambient
	 * temperature, refreshes the status panels from the model while recording and from the hub
	 * otherwise, and updates the between-batch time. During a roast it also updates the main
	 * timer, the upcoming reference comments, automatic event marking, hidden past reference
	 * comments, the development or Maillard timer and the phase bands.
	 */
	private void refreshStatus(ActionEvent e) {
		// update synchronized at
		String lastSynced = appModel.getSyncTime() > 0 ? prettyTime.format(new Date(appModel.getSyncTime())) : Messages.m_("Never");
		notificationBusService.publish(
			Notification.of(Messages.m_("Last synced: {0}", lastSynced)),
			"system-status-synchronization-date"
		);

		// update ambient temperature
		final Measure ambientTemperature = measurementHub.getAmbientTemperature();

		// One decimal, in the preferred temperature unit.
		if (ambientTemperature != null) {
			Measure measure = ambientTemperature.toUnit(appModel.getPreferences().getPreferredUnit(Unit.CELSIUS));
			String value = String.format("%s %.1f%s", Messages.m_("Ambient temperature: "), measure.getAmount(), Messages.m_(measure.getUnit()));
			notificationBusService.publish(
				Notification.of(value),
				"system-status-ambient-temperature"
			);
		}

		// A model without an end date is still recording; otherwise the raw hub values are shown.
		if (roastingModel != null && roastingModel.getEndDate() == null) {
			// make use of cached measures
			mainPanelController.updateStatusPanels(roastingModel);
		} else {
			// probably idle or finishing, make use of raw measurement hub
			mainPanelController.updateStatusPanels(measurementHub);
		}

		betweenBatchManager.updateBetweenBatchTime();

		// update timer
		if (roastingModel != null) {
			final long duration;
			// After stopping, the timer shows the form's end minus start, so offset edits show at
			// once.
			if (JavaFxApplicationState.Phase.STOPPED.equals(state.getPhase())) {
				duration = finishPanel.getEndTime() - finishPanel.getStartTime();
			} else {
				duration = roastingModel.getDuration();
			}
			mainPanelController.getTimerLabel().setTime(duration);

			// update comments panel if reference exists
			Roast reference = roastingModel.getData().getReferences().get(roastingModel.getRoast().getProfile());
			// Upcoming comments need a reference for the profile and a bean temperature curve.
			if (reference != null && roastingModel.getCurves().containsKey("beanTemperature")) {
				// we got a reference and BT curve exists on chart
				mainPanelController.getCommentsPanel().setVisible(true);

				// get all comments of the reference that have control defined
				Collection<RoastingComment> comments = reference.getCommentsWithControl();

				// only upcoming comments enabled in sidebars
				final List<RoastingComment> upcomingComments = comments.stream()
					.filter(c -> appModel.isCommentEnabledInSidebar(c))
					.filter(c -> c.getTime() >= duration)
					.collect(Collectors.toList());

				final int expectedMaxComments = upcomingComments.size() + 1; // + 1 in order to also get last comment
				initUpcomingCommentsPanel(expectedMaxComments); // Number of comments may start at 0 and then change
				final VBox commentsPanel = mainPanelController.getUpcomingCommentsPanel();

				// current bean temperature
				final Measure currentTemp = roastingModel.getTempAtTime(duration);

				// set last comment
				final CommentLabel pastCL = (CommentLabel) commentsPanel.getChildren().get(0);

				// Label 0 gets the latest sidebar-enabled comment before now, or is reset. With
				// comments at 60, 120 and 300 s and a duration of 100 s, label 0 shows 60 s and
				// labels 1 and 2 show 120 s and 300 s.
				comments.stream()
					.filter(c -> appModel.isCommentEnabledInSidebar(c))
					.filter(c -> c.getTime() < duration)
					.sorted(Collections.reverseOrder(new RoastingComment.TimeComparator()))
					.limit(1)
					.findFirst()
					.ifPresentOrElse(c -> {
					Measure commentTemperature1 = Optional.ofNullable(reference.getTempAtTime(c.getTime()))
						.map(m -> m.toUnit(appModel.getPreferences().getUnit(Unit.CELSIUS)))
						.orElse(null);
					pastCL.init(c, commentTemperature1, roastingModel, duration, state);
				}, () -> pastCL.reset());

				// Fills labels from the last to label 1 with the upcoming comments in list order.
				for (int i = expectedMaxComments - 1; i >= 1; i--) {
					CommentLabel cLabel = (CommentLabel) commentsPanel.getChildren().get(i);

					if (i <= upcomingComments.size()) {
						// some upcoming comment available
						RoastingComment comment = upcomingComments.get(i - 1);

						Measure commentTemperature = Optional.ofNullable(reference.getTempAtTime(comment.getTime()))
							.map(m -> m.toUnit(appModel.getPreferences().getUnit(Unit.CELSIUS)))
							.orElse(null);
						cLabel.init(comment, commentTemperature, roastingModel, duration, state);
					} else if (i == 1 && upcomingComments.isEmpty()) {
						// there are no upcoming comments anymore
						cLabel.reset();
					} else {
						// nothing to set -> remove label
						commentsPanel.getChildren().remove(i);
					}
				}

				// check if we need to add an auto comment
				if (appModel.getPreferences().isEventAutoMarking()) {
					// Looks for reference events not yet marked. Once the turning point has
					// passed, an event is marked when the current bean temperature reaches its
					// reference temperature. Before that, it is marked when the duration reaches
					// its reference time.
					for (RoastingComment comment : reference.getComments()) {
						// skip comments without event
						if (comment.getEvent() == null ||
							// only auto mark the same event once
							state.getAutoMarkedEvents().contains(comment.getEvent()) ||
							// skip if not a known event / phase
							Arrays.binarySearch(Defaults.EVENTS_AUTO_MARK, comment.getEvent()) < 0 ||
							// skip if comment is not enabled in chart
							!appModel.isCommentEnabledInChart(comment) ||
							// skip if event / phase has already been marked in the current roast
							roastingModel.getEventTime(comment.getEvent()) != null) {
							continue;
						}

						if (roastingModel.getTurningPoint() != null) {
							Measure commentTemp = reference.getTempAtTime(comment.getTime());

							// currentTemp is checked for null here, as in the history-hiding
							// branch below.
							if (commentTemp != null && currentTemp != null && currentTemp.getAmount() >= commentTemp.getAmount()) {
								MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(
										roastingModel.getChannel("beanTemperature").getSourceFactory()
								);
								// Sources sampling slower than once per second use the time
								// interpolated for the temperature; faster ones use the current
								// duration.
								Long commentTime = sourceFactory.getSamplingInterval() > 1000 ? roastingModel.getTimeForTemp(commentTemp.getAmount()) : duration;

								addAutoComment(new RoastingComment(commentTime != null ? commentTime : duration, comment.getEvent(), comment.getText()));
							}
						} else if (duration >= comment.getTime()) {
							addAutoComment(comment.clone());
						}

						// only the first candidate is handled per update
						break;
					}
				}

				// Hide reference comments now in chart if they are already in the past
				if (appModel.getPreferences().isReferenceCommentHistoryHidden()) {
					// Hides reference comments that are now in the past. After the turning point
					// and with commenting by temperature, a comment is past once the current
					// temperature exceeds its reference temperature. Otherwise it is past once the
					// duration passes its time.
					Long tpTime = reference.getEventTimes().get("turningPoint");
					for (RoastingComment comment : reference.getComments()) {
						// skip known events
						if (comment.getEvent() != null && Arrays.binarySearch(Defaults.EVENTS, comment.getEvent()) >= 0) {
							continue;
						}

						if (appModel.getPreferences().isCommentingByTemp() && tpTime != null && duration > tpTime && comment.getTime() > tpTime) {
							// past turning point -> compare temperatures
							Measure commentTemp = reference.getTempAtTime(comment.getTime());

							if (commentTemp != null && currentTemp != null && currentTemp.getAmount() > commentTemp.getAmount()) {
								roastChartWrapper.getChart().removeComment(comment, REFERENCE_CURVE_NAME);
							}
						} else if (duration > comment.getTime()) {
							// we are currently behind that comment -> remove from chart
							roastChartWrapper.getChart().removeComment(comment, REFERENCE_CURVE_NAME);
						}
					}
				}
			} else {
				mainPanelController.getCommentsPanel().setVisible(false);
			}

			// The secondary timer shows development time after first crack. In modulation mode it
			// shows Maillard time after color change before first crack, and n/a otherwise.
			AppModel.TimerType timerType = appModel.getPreferences().getTimerType();
			if (timerType != null && !AppModel.TimerType.NONE.equals(timerType)) {
				String text = Messages.m_("n/a");
				Long time = null;

				Long firstCrackTime = roastingModel.getEventTime("firstCrack");

				mainPanelController.getPercentageLabel().setVisible(firstCrackTime != null);

				if (firstCrackTime != null) {
					text = Messages.m_("Development");

					// For example, first crack at 480000 ms and duration 600000 gives 120000.
					// After stopping, the form's start time is added.
					time = duration - firstCrackTime;
					if (JavaFxApplicationState.Phase.STOPPED.equals(state.getPhase())) {
						time += finishPanel.getStartTime();
					}

					// The ratio is given in percent and divided by 100 for the label: 20 becomes
					// 0.2.
					Measure developmentTimeRatio = roastingModel.calcDevelopmentTimeRatio(duration, time);
					if (developmentTimeRatio != null) {
						mainPanelController.getPercentageLabel().setPercentage(developmentTimeRatio.getAmount() / 100);
					}
				} else if (AppModel.TimerType.MODULATION.equals(timerType)) {
					Long colorChangeTime = roastingModel.getEventTime("colorChange");

					if (colorChangeTime != null) {
						text = Messages.m_("Maillard");
						time = duration - colorChangeTime;
						if (JavaFxApplicationState.Phase.STOPPED.equals(state.getPhase())) {
							time += finishPanel.getStartTime();
						}
					}
				}

				// hide timer if there is no time
				mainPanelController.getSecondaryTimerLabel().setVisible(time != null);
				// A negative time, possible after offsets are edited, leaves the label's previous
				// text and time.
				if (time != null && time >= 0) {
					mainPanelController.getSecondaryTimerLabel().setText(text);
					mainPanelController.getSecondaryTimerLabel().setTime(time);
				}

				// update modulation stages (only in modulation roasting)
				if (AppModel.TimerType.MODULATION.equals(timerType)) {
					updateModulationStages();
				}
			}
		} else {
			mainPanelController.getCommentsPanel().setVisible(false);
		}
	}

	/**
	 * Stop button handler that needs a second press. The first press records the end date, tints
	 * the button and counts down 3, 2, 1, resetting after about 3 s. A second press within that
	 * time resets the button, applies the date recorded at the first press, and calls the
	 * delegate.
	 */
	private class ConfirmStopHandler implements EventHandler<ActionEvent> {
		private final EventHandler<ActionEvent> delegate;
		private Animation animation;
		private String text;
		private Date stopDate;

		ConfirmStopHandler(EventHandler<ActionEvent> delegate) {
			this.delegate = delegate;
		}

		/**
		 * Restores the text and style only while a countdown is running; otherwise it does
		 * nothing.
		 */
		public void reset(Button button) {
			if (animation != null) {
				animation.stop();
				animation = null;
				setButtonText(button, text);
				button.setStyle(null);
			}
		}

		@Override
		public void handle(ActionEvent event) {
			Button button = (Button) event.getSource();

			// No countdown running means this is the first press.
			if (animation == null) {
				// fix time of stop action
				stopDate = roastingManager.getCurrentEndDate(roastingModel);

				text = button.getText();
				button.setStyle("-fx-background-color: -fx-color-warning-50 !important");
				// The first frame runs at once and each following one 1 s later, so the countdown
				// shows 3, 2, 1 and then resets.
				animation = new SequentialTransition(
					new Timeline(new KeyFrame(Duration.ONE, e -> setButtonText(button, Messages.m_("Confirm in {0}", 3)))),
					new Timeline(new KeyFrame(Duration.seconds(1), e -> setButtonText(button, Messages.m_("Confirm in {0}", 2)))),
					new Timeline(new KeyFrame(Duration.seconds(1), e -> setButtonText(button, Messages.m_("Confirm in {0}", 1)))),
					new Timeline(new KeyFrame(Duration.seconds(1), e -> reset(button)))
				);
				animation.play();
			} else {
				// reset button text
				reset(button);

				// apply the fixed end date
				roastingModel.setEndDate(stopDate);
				// The delegate sees the end date from the first press, not from the confirmation.
				delegate.handle(event);
			}
		}

		/**
		 * A bound text cannot be set, so the countdown text is skipped while the text is bound.
		 */
		private void setButtonText(Button button, String text) {
			if (!button.textProperty().isBound()) {
				button.setText(text);
			}
		}
	}
}
