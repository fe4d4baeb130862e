/*
 * Starts the roasting desktop application either through JavaFX or as a console variant. It wires
 * together user preferences, data directories, stream redirection, a single-instance file lock,
 * logging, measurement source factories, storage, the remote connection, roast persistence,
 * analytics and notifications, then hands control to a controller. A static registry maps
 * interface classes to insertion-ordered sets of service objects, and other code reaches them
 * through registerService, retrieveService and retrieveSingleton. run depends on
 * initializeApplication having taken the lock and configured the static logger, because almost
 * every later step logs. At shutdown the controller runs a hook that writes factory parameters and
 * preferences back, saves the data cache, optionally restarts through a SystemSupport provider and
 * exits; update checks report their outcome as notifications on the "system-update" topic.
 */
package org.pelviria.roastingintelligence;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.config.FileSystemConfiguration;
import com.pelviria.roastingintelligence.config.FileSystemConfiguration.Directories;
import com.pelviria.roastingintelligence.config.PreferencesConfiguration;
import com.pelviria.roastingintelligence.model.notification.Notification;
import com.pelviria.roastingintelligence.model.notification.Notification.NotificationBuilder;
import com.pelviria.roastingintelligence.model.notification.NotificationType;
import com.pelviria.roastingintelligence.remote.SegmentTracker;
import com.pelviria.roastingintelligence.service.NotificationBusService;
import com.pelviria.roastingintelligence.service.StorageService;
import com.pelviria.roastingintelligence.service.impl.StorageServiceImpl;
import com.pelviria.roastingintelligence.system.SystemSupport;
import com.pelviria.roastingintelligence.ui.JavaFxController;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.ActionBuilder;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.PlatformScheduler;
import com.pelviria.roastingintelligence.ui.util.WindowUtil;
import com.segment.analytics.Analytics;
import com.sun.prism.GraphicsPipeline;
import com.sun.prism.impl.PrismSettings;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitResponse;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Locale.Category;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Hyperlink;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.controlsfx.control.action.Action;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory.ConfigurationWarning;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.measurement.impl.DemoSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.ControlState;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.remote.CsarConnectionImpl;
import org.pelviria.roastingintelligence.remote.ReadOnlyConnection;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.service.RoastPersister;
import org.pelviria.roastingintelligence.service.impl.FilePersister;
import org.pelviria.roastingintelligence.util.Measures;
import org.pelviria.roastingintelligence.util.NanoTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static fields are shared by the whole process: the lock, the service registry, host services and
 * the logger. Instance fields hold the state of one run, which is built in run and then handed to
 * the controller.
 */
public class RoastingIntelligenceApp extends Application {
    /**
     * Written as the first log line once logging is configured, so each start of the application
     * is easy to find in a shared log file.
     */
    private static final String LOG_LINE_START = "******************** START ********************";

    /**
     * Status codes passed to System.exit: 0 at the end of the shutdown hook, 1 when the instance
     * lock cannot be taken, 2 after run fails during startup.
     */
    private static final int EXIT_CODE_OK = 0;
    private static final int EXIT_CODE_ERROR_LOCK = 1;
    private static final int EXIT_CODE_ERROR_GUI = 2;
    /**
     * Classpath resource read in run; each entry is copied into the system properties unless its
     * value still starts with "@".
     */
    private static final String PROPERTIES_FILE = "/application.properties";

    /**
     * Name of the Prism system property that computeAndSetMaxVram fills in; on macOS the same
     * string also serves as the preference key that stores the value between starts.
     */
    private static final String JVM_MAXVRAM = "prism.maxvram";

    /**
     * Preference key read in initializeApplication; a stored value is parsed with
     * LocaleUtils.toLocale and becomes the default Locale.
     */
    public static final String PREF_LOCALE = "locale";
    public static final String PREF_TEMPERATURE_SOURCE = "temperatureSource";
    /**
     * Property name suffixes forwarded by run: a value under
     * "jnlp.org.pelviria.roastingintelligence.<suffix>" is copied to
     * "org.pelviria.roastingintelligence.<suffix>".
     */
    private static final String[] JNLP_PROPERTIES = { "instance", "phidgets.ip", "phidgets.port" };
    
    /**
     * Used both as the name of the bundled classpath template and as the name of the copy written
     * into the data directory.
     */
    private static final String LOG_CONFIGURATION = "log4j2.yaml";

    /**
     * Stays null until setupLoggingSystem runs, so any static method that logs must only be called
     * after initializeApplication has reached that step.
     */
    private static Logger logger;
    /**
     * Kept for the lifetime of the process so the lock stays held; null after aquireLock when
     * another process already holds it or when opening the file failed.
     */
    private static FileLock _lock;
    private static RandomAccessFile _lockFile;
    /**
     * Key is the class a service was registered under; value is a LinkedHashSet, so
     * retrieveService iterates services in registration order and ignores equal duplicates.
     */
    private static final ConcurrentHashMap<Class<?>, Set<Object>> _serviceRegistry = new ConcurrentHashMap<>();
    /**
     * Filled in only by start, so showDocument depends on the JavaFX launch path having run first.
     */
    private static volatile HostServices hostServices;

    /**
     * Collected from each factory during setupSourceFactories and passed to the controller's start
     * at the end of run.
     */
    private final List<String> _setupWarnings = new ArrayList<>();
    /**
     * Filled during setupSourceFactories, then published as WARNING notifications and cleared in
     * run once the notification bus exists.
     */
    private final List<ConfigurationWarning> _configurationWarnings = new ArrayList<>();
    private RoastingManager _roastingManager;
    private AppModel _appModel;
    private ApplicationController _controller;
    /**
     * Assigned in start; in console mode it remains null.
     */
    private Stage stage;

    /**
     * Creates the set on the first registration of a key and then adds to it, so one object may
     * sit under several keys, as createSourceFactories does with the common interface and the
     * concrete class. The generic bounds require the key class and the service to share a common
     * supertype.
     */
    public static <S, R extends S, T extends S> void registerService(Class<R> serviceInterface, T service) {
        if (!_serviceRegistry.containsKey(serviceInterface)) {
            _serviceRegistry.put(serviceInterface, new LinkedHashSet<>());
        }
        _serviceRegistry.get(serviceInterface).add(service);
    }

    /**
     * Removing from a key that was never registered does nothing; a key whose last service is
     * removed keeps an empty set.
     */
    public static <S, R extends S, T extends S> void unregisterService(Class<R> serviceInterface, T service) {
        if (_serviceRegistry.containsKey(serviceInterface)) {
            _serviceRegistry.get(serviceInterface).remove(service);
        }
    }

    /**
     * Returns the registry's own set for a registered key, so later registrations become visible
     * through it; an unregistered key yields an immutable empty set.
     */
    @SuppressWarnings("unchecked")
    public static <S> Set<S> retrieveService(Class<S> serviceinterface) {
        if (_serviceRegistry.containsKey(serviceinterface)) {
            return (Set<S>) _serviceRegistry.get(serviceinterface);
        } else {
            return Collections.emptySet();
        }
    }

    /**
     * Yields null when no service is registered (or the set is empty), the service itself when
     * exactly one is registered, and throws IllegalStateException when two or more share the key.
     */
    @SuppressWarnings("unchecked")
    public static <S> S retrieveSingleton(Class<S> serviceInterface) {
        Set<Object> services = _serviceRegistry.get(serviceInterface);
        if (services != null && !services.isEmpty()) {
            if (services.size() == 1) {
                return (S) services.iterator().next();
            }
            throw new IllegalStateException("No singelton: " + serviceInterface.getName());
        }
        return null;
    }

    /**
     * Delegates to the JavaFX host services captured in start.
     */
    public static void showDocument(String uri) {
        hostServices.showDocument(uri);

    }

    /**
     * Opens or creates ".roastingintelligence.lock" in the data directory and asks for an
     * exclusive lock without blocking; tryLock returns null when another process holds it. Errors
     * are printed to stderr because logging is not configured yet, and _lock then stays null,
     * which initializeApplication treats the same as a held lock.
     */
    private static void aquireLock(String applicationDirectory) {
        try {
            File lockFile = new File(applicationDirectory, ".roastingintelligence.lock");
            _lockFile = new RandomAccessFile(lockFile, "rw");
            _lock = _lockFile.getChannel().tryLock();
            if (_lock != null) {
                // Only the process that obtained the lock schedules the file for deletion, so a
                // second instance that fails does not remove the running instance's lock file.
                lockFile.deleteOnExit();
            }
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
        }
    }

    /**
     * Runs from the "LockShutdownHook" thread during JVM exit; the lock is released before its
     * channel's file is closed.
     */
    private static void releaseLock() {
        try {
            _lock.release();
            _lockFile.close();
        } catch (IOException ex) {
            logger.error("Error releasing lock", ex);
        }
    }

    /**
     * Compares the current time against the kill date first and the warn date second: past the
     * kill date a blocking error alert is shown and the process exits with status 4; past only the
     * warn date a warning alert names the kill date and startup continues; otherwise nothing is
     * shown.
     */
    private void checkKillSwitch(Date warnDate, Date killDate) {
        Date now = new Date();
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        // Leading space lets the formatted date be appended directly to the alert title.
        String killDateString = " " + dateFormat.format(killDate);
        
        Hyperlink hyperlink = new Hyperlink("https://downloads.example");
        // The link opens through the JavaFX host services, so this dialog needs the JavaFX launch
        // path.
        hyperlink.setOnAction(event -> getHostServices().showDocument("https://downloads.example"));
        // Checking the kill date first means that when both dates have passed only the blocking
        // error dialog appears.
        if (now.compareTo(killDate) > 0) {
            Alert alert = WindowUtil.createTextFlowAlert(Alert.AlertType.ERROR, m_("Version outdated") + killDateString, null, "button--error");
            alert.getDialogPane().setContent(new TextFlow(
                    new Text(m_("This is an outdated beta version and is no longer supported!\n\nRemove the software and install the current version from the following URL:")),
                    hyperlink,
                    new Text("\n"),
                    new Text("\n"),
                    new Text(m_("Please contact us if you have problems to obtain an up-to-date version of the Roasting Intelligence software.")))
            );
            alert.showAndWait();
            System.exit(4);

        } else if (now.compareTo(warnDate) > 0) {
            Alert alert = WindowUtil.createTextFlowAlert(Alert.AlertType.WARNING, m_("Version outdated") + killDateString, null, "button--warning");
            alert.getDialogPane().setContent(new TextFlow(
                    new Text(m_("This is an outdated beta version and is no longer supported!\n\nRemove the software and install the current version from the following URL:")),
                    hyperlink,
                    new Text("\n"),
                    new Text("\n"),
                    new Text(m_("Please contact us if you have problems to obtain an up-to-date version of the Roasting Intelligence software.")),
                    new Text("\n"),
                    new Text("\n"),
                    new Text(m_("With {0} this version will be disabled!", killDateString)))
            );
            alert.showAndWait();
        }

    }

    /**
     * Uses the internal Prism API to name the active rendering pipeline; it can throw, which
     * logSystemInformation catches.
     */
    private static String getCurrentGraphicsPipeline() {
        return GraphicsPipeline.getPipeline().getClass().getName();
    }

    /**
     * True when the property was given to the JVM or when a value was stored in the preferences
     * under the same key.
     */
    public static boolean isMaxVramSet(Preferences prefs) {
        if (System.getProperty(JVM_MAXVRAM) != null) {
            return true;
        }
        return (prefs.get(JVM_MAXVRAM, null) != null);
    }

    /**
     * Example: with two screens the result is 512 + 384 * 2 = 1280, stored as "1280m". main calls
     * this first, so the property is in place before launch initializes JavaFX, and a value passed
     * on the command line is never overridden.
     */
    public static void computeAndSetMaxVram() {
        // Computes the VRAM available for the 2D rendering through the following
        // formula:
        // 512Mb + 384 * (number of screens)
        if (System.getProperty(JVM_MAXVRAM) == null) {
            // The instance property selects which preferences node is read, the same one run uses
            // later.
            String instance = System.getProperty("org.pelviria.roastingintelligence.instance");
            Preferences prefs = PreferencesConfiguration.createPreferences(instance);
            
            // On macOS a value stored by updateMaxVram at the previous shutdown is reused instead
            // of counting screens now; because the JVM property is null here, isMaxVramSet can
            // only be true through the stored preference.
            if (SystemUtils.IS_OS_MAC_OSX && isMaxVramSet(prefs)) {
                String maxVRam = prefs.get(JVM_MAXVRAM, null);
                if (maxVRam != null) {
                    System.setProperty(JVM_MAXVRAM, maxVRam);
                }
            } else {
                // Used on other systems, or on macOS when nothing has been stored yet.
                int screenCount = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices().length;
                int maxVRam = 512 + 384 * (screenCount);
                System.setProperty(JVM_MAXVRAM, Integer.toUnsignedString(maxVRam) + "m");
            }
        }
    }

    /**
     * Called from the shutdown hook on macOS to store the screen-based value, so the next start
     * can use it through computeAndSetMaxVram.
     */
    public static void updateMaxVram(Preferences prefs) {
        int screenCount = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices().length;
        int maxVRam = 512 + 384 * (screenCount);
        prefs.put(JVM_MAXVRAM, Integer.toUnsignedString(maxVRam) + "m");
    }

    /**
     * Writes a one-time diagnostic block at info level; only the pipeline lookup is guarded,
     * because it relies on internal Prism classes.
     */
    private static void logSystemInformation(File dataDirectory) {
        logger.info("System: Java {} {} @ {} {} {}", System.getProperty("java.version"),
                System.getProperty("sun.arch.data.model") + "-bit", System.getProperty("os.name"),
                System.getProperty("os.arch"), System.getProperty("os.version"));
        logger.info("java.library.path={}", System.getProperty("java.library.path"));
        try {
            logger.info("JavaFX graphics pipeline: {}", getCurrentGraphicsPipeline());
        } catch (Exception ex) {
            // A full stack trace is logged only when debug is enabled; otherwise just the
            // exception class name is logged, to keep the startup log short.
            if (logger.isDebugEnabled()) {
                logger.debug("Error printing graphics pipeline", ex);
            } else {
                logger.warn("Error printing graphics pipeline: {}", ex.getClass().getSimpleName());
            }
        }
        logger.info("Java max memory: {}", formatMemory(Runtime.getRuntime().maxMemory()));
        // Reports the value Prism actually uses, which reflects the property set by
        // computeAndSetMaxVram.
        logger.info("JavaFX max VRAM: {}", formatMemory(PrismSettings.maxVram));
        logger.info("Data directory usable/free/total space: {} / {} / {}", formatMemory(dataDirectory.getUsableSpace()),
                formatMemory(dataDirectory.getFreeSpace()), formatMemory(dataDirectory.getTotalSpace()));
        // The "Z" pattern prints the current UTC offset, such as "+0100", next to the zone ID.
        logger.info("Using locale {} and timezone {} ({})", Locale.getDefault(), TimeZone.getDefault().getID(), new SimpleDateFormat("Z").format(new Date(NanoTime.currentTimeMillis())));
        // Display and format locales are logged only when they differ from the default locale.
        if (!Locale.getDefault().equals(Locale.getDefault(Category.DISPLAY))) {
            logger.info("Using differing display locale {}", Locale.getDefault(Category.DISPLAY));
        }
        if (!Locale.getDefault().equals(Locale.getDefault(Category.FORMAT))) {
            logger.info("Using differing format locale {}", Locale.getDefault(Category.FORMAT));
        }
        logger.info("Using charset {}", Charset.defaultCharset());
        logger.info("Using file encoding {}", System.getProperty("file.encoding"));
    }

    /**
     * Picks the largest binary unit the size strictly exceeds, formatted with Locale.US so the
     * decimal separator is always a dot. Example: 1536 bytes is above 1024, giving "1.5 KB";
     * exactly 1024 bytes is not above 1024 and prints as "1024 B".
     */
    private static String formatMemory(long memorySizeInBytes) {
        double unit = 1024d * 1024d * 1024d * 1024d;
        if (memorySizeInBytes > unit) {
            return String.format(Locale.US, "%.1f TB", memorySizeInBytes / unit);
        }
        unit = 1024d * 1024d * 1024d;
        if (memorySizeInBytes > unit) {
            return String.format(Locale.US, "%.1f GB", memorySizeInBytes / unit);
        }
        unit = 1024d * 1024d;
        if (memorySizeInBytes > unit) {
            return String.format(Locale.US, "%.1f MB", memorySizeInBytes / unit);
        }
        unit = 1024d;
        if (memorySizeInBytes > unit) {
            return String.format(Locale.US, "%.1f KB", memorySizeInBytes / unit);
        }
        return String.format(Locale.US, "%d B", memorySizeInBytes);
    }

    /**
     * A blank file name leaves the stream untouched. A relative name is resolved against the log
     * directory, an existing file is rotated to a single ".bak" copy in that directory, and the
     * consumer receives a PrintStream on the new file, for example System::setErr.
     */
    private static void redirectStream(File dir, String redirectFileName, Consumer<PrintStream> streamConsumer) {
        if (StringUtils.isEmpty(redirectFileName)) {
            return;
        }
        try {
            File redirectFile = new File(redirectFileName);
            File redirectBakFile = new File(dir, redirectFileName + ".bak");
            if (!redirectFile.isAbsolute()) {
                redirectFile = new File(dir, redirectFileName);
            }
            if (redirectFile.exists()) {
                // The old backup is deleted first because File.renameTo is not guaranteed to
                // replace an existing target.
                if (redirectBakFile.exists()) {
                    redirectBakFile.delete();
                }
                redirectFile.renameTo(redirectBakFile);
            }
            redirectFile.createNewFile();
            // Printed before the consumer swaps the stream, so the message still reaches the
            // previous standard output.
            System.out.println(String.format("Redirecting stream to %s", redirectFile.getAbsolutePath()));
            // The new PrintStream stays open as the process-wide stream for the rest of the run.
            streamConsumer.accept(new PrintStream(new FileOutputStream(redirectFile)));
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Instantiates each class listed in Defaults.SOURCE_FACTORIES through its public no-argument
     * constructor and registers it twice: under the common interface for iteration and under its
     * concrete class for direct lookup. A failure is logged and shown in an alert, and the loop
     * goes on with the next class.
     */
    private void createSourceFactories() {
        // Declared outside the loop so the catch block can name the class that failed.
        Class<? extends MeasurementSourceFactory> sourceFactoryClass = null;
        for (Class<?> element : Defaults.SOURCE_FACTORIES) {
            try {
                sourceFactoryClass = (Class<? extends MeasurementSourceFactory>) element;
                MeasurementSourceFactory sourceFactory = sourceFactoryClass.getConstructor().newInstance();
                registerService(MeasurementSourceFactory.class, sourceFactory);
                registerService(sourceFactory.getClass(), sourceFactory);
            } catch (Exception ex) {
                logger.error("Error creating measurement sources", ex);
                WindowUtil.showSetupAlert(null, sourceFactoryClass, ex);
            }
        }
    }

    /**
     * Rebuilds source configurations from the older flat preference keys
     * "<SimpleClassName>.<parameterName>", only for factories that some channel uses. Blank or
     * absent values leave a parameter at the value the factory already holds. The result is keyed
     * by simple class name in registry order; run uses it only when storage has no preferences
     * file.
     */
    private Map<String, Set<SourceParameter>> migrateSourceFactoryConfiguration(Preferences preferences) {
        Map<String, Set<SourceParameter>> sourceConfigurations = new LinkedHashMap<>();
        Set<MeasurementSourceFactory> sourceFactories = retrieveService(MeasurementSourceFactory.class);
        for (MeasurementSourceFactory sourceFactory : sourceFactories) {
            if (_appModel.getChannelsBySource(sourceFactory.getClass()).isEmpty()) {
                continue;
            }
            logger.info("Migrating source factory configuration for {}", sourceFactory.getClass().getName());
            String prefix = sourceFactory.getClass().getSimpleName();
            Set<SourceParameter> parameters = sourceFactory.getParameters();
            for (SourceParameter parameter : parameters) {
                String parameterKey = String.format("%s.%s", prefix, parameter.getName());
                String parameterValue = preferences.get(parameterKey, null);
                if (StringUtils.isNotBlank(parameterValue)) {
                    parameter.setValue(parameterValue);
                }
            }
            sourceConfigurations.put(prefix, parameters);
        }
        return sourceConfigurations;
    }

    /**
     * Calls setup on every registered factory that at least one channel or state uses, passing the
     * stored configuration merged with the factory, and collects its setup and configuration
     * warnings. A LinkageError (reported as a native library error) or any other exception
     * disables the factory by clearing the source on its channels; states keep their reference.
     */
    private void setupSourceFactories(com.pelviria.roastingintelligence.Preferences preferences) {
        Set<MeasurementSourceFactory> sourceFactories = retrieveService(MeasurementSourceFactory.class);
        for (MeasurementSourceFactory sourceFactory : sourceFactories) {
            Set<Channel> channels = _appModel.getChannelsBySource(sourceFactory.getClass());
            Set<ControlState> states = _appModel.getStatesBySource(sourceFactory.getClass());
            if (channels.isEmpty() && states.isEmpty()) {
                continue;
            }
            boolean disable = false;
            try {
                logger.info("Setting up source factory {}", sourceFactory.getClass().getName());
                sourceFactory.setup(preferences.merge(sourceFactory));
                _setupWarnings.addAll(sourceFactory.getSetupWarnings());

                // Null warnings and warnings with blank messages are dropped before queuing.
                sourceFactory.getConfigurationWarnings(channels)
                        .stream()
                        .filter(w -> w != null && !w.message().isBlank())
                        .forEach(_configurationWarnings::add);
            } catch (LinkageError e) {
                disable = true;
                logger.error("Error loading native library", e);
                WindowUtil.showSetupAlert(null, e);
            } catch (Exception ex) {
                disable = true;
                logger.error("Error setting up measurement sources", ex);
                WindowUtil.showSetupAlert(null, sourceFactory.getClass(), ex);
            }
            // Clearing the factory from each channel keeps later code from reading through a
            // factory whose setup failed; it also matters for demo detection in run, which looks
            // up channels by source.
            if (disable) {
                // disable failed source factory
                for (Channel channel : channels) {
                    channel.setSourceFactory(null);
                }
            }
        }
    }

    /**
     * Reverse of migrateSourceFactoryConfiguration, using the same key format: for factories some
     * channel uses, non-null parameter values are written to the flat preferences, while keys of
     * unused factories and null values are removed so stale settings do not survive. Runs from the
     * shutdown hook.
     */
    private static void tearDownSourceFactories(AppModel appModel, Preferences preferences) {
        for (MeasurementSourceFactory sourceFactory : retrieveService(MeasurementSourceFactory.class)) {
            boolean used = !appModel.getChannelsBySource(sourceFactory.getClass()).isEmpty();
            String prefix = sourceFactory.getClass().getSimpleName();
            for (SourceParameter parameter : sourceFactory.getParameters()) {
                String parameterName = String.format("%s.%s", prefix, parameter.getName());
                if (parameter.getValue() != null && used) {
                    preferences.put(parameterName, parameter.getValue());
                } else {
                    preferences.remove(parameterName);
                }
            }
        }
    }

    /**
     * Analytics stays off unless the write key system property is non-blank. A random 16-character
     * client ID is created only if the model has none. An "app opened" event is sent before the
     * Analytics instance is registered, and any failure is only logged, so startup continues.
     */
    private void setupSegment() {
        String segmentWriteKey = System.getProperty("com.pelviria.roastingintelligence.segment.writeKey", null);
        if (StringUtils.isBlank(segmentWriteKey)) {
            logger.warn("No analytics configured");
            return;
        }
        try {
            if (_appModel.getClientId() == null) {
                _appModel.setClientId(RandomStringUtils.randomAlphanumeric(16));
            }
            Analytics analytics = Analytics.builder(segmentWriteKey).build();
            SegmentTracker.appOpened(analytics, _appModel.getClientId(), _appModel.getUserId());
            registerService(Analytics.class, analytics);
        } catch (Exception ex) {
            logger.error("Error setting up Segment", ex);
        }
    }

    /**
     * The main() method.
     * 
     * @param args special mode invocation parameters
     */
    public static void main(String[] args) {
        // Sets the VRAM property before anything touches JavaFX. A first argument of "--console"
        // runs without launching JavaFX, so stage and host services stay null on that path.
        computeAndSetMaxVram();
        if (args != null && args.length > 0 && args[0].equals("--console")) {
            RoastingIntelligenceApp application = new RoastingIntelligenceApp();
            application.run("console");
        } else {
            launch(RoastingIntelligenceApp.class, args);
        }
    }

    /**
     * Initializes application directories, preferences, locale and locks, configures logging system.
     * 
     * @param directories application data directories
     * @param prefs user preferences
     */
    private void initializeApplication(FileSystemConfiguration.Directories directories, Preferences prefs) {
        // Order matters: streams are redirected before anything else writes to them, the stored
        // locale is applied before any message is shown, and the lock is taken before the log
        // configuration is written and system information is logged.
        File logDir = directories.logDirectory();
        logDir.mkdirs();
        redirectStream(logDir, System.getProperty("com.pelviria.roastingintelligence.redirect.stderr"), System::setErr);
        redirectStream(logDir, System.getProperty("com.pelviria.roastingintelligence.redirect.stdout"), System::setOut);
        String localeString = prefs.get(PREF_LOCALE, null);
        if (localeString != null) {
            Locale.setDefault(LocaleUtils.toLocale(localeString));
        }
        aquireLock(directories.dataDirectory().getAbsolutePath());
        // Null means another process holds the lock or aquireLock failed; both cases stop the
        // start.
        if (_lock == null) {
            System.err.println(m_("An instance of this program is already running. Please close that first."));
            WindowUtil.showAlert(
                    Alert.AlertType.ERROR,
                    null,
                    m_("Error starting application"),
                    m_("An instance of this program is already running. Please close that first."));
            // Exits before logging is configured, so this failure is reported only on stderr and
            // in the alert.
            System.exit(EXIT_CODE_ERROR_LOCK);
        }
        setupLoggingSystem(directories.dataDirectory(), logDir);
        logSystemInformation(directories.dataDirectory());
        JavaFxUtil.setIcons(stage);
        // The hook runs on every JVM exit, including the System.exit calls elsewhere in this
        // class, so the lock is always released there.
        Runtime.getRuntime().addShutdownHook(new Thread("LockShutdownHook") {
            @Override
            public void run() {
                releaseLock();
            }
        });
    }

    /**
     * When no log4j.configurationFile property is given, the bundled template is copied into the
     * data directory once, keeping any later edits to that copy, and Log4j is pointed at it. The
     * catch block still assigns the logger, so logger is set after this method whether or not
     * configuration succeeded. A default uncaught exception handler then logs errors from any
     * thread.
     */
    private void setupLoggingSystem(File dataDirectory, File logDirectory) {
        try {
            // Allow custom log configuration.
            if (System.getProperty("log4j.configurationFile") == null) {
                
                File log4j2ConfFile = new File(dataDirectory, LOG_CONFIGURATION);

                if (!log4j2ConfFile.exists()) {
                    try (InputStream templateStream = RoastingIntelligenceApp.class.getResourceAsStream("/" + LOG_CONFIGURATION);
                            FileOutputStream outputStream = new FileOutputStream(log4j2ConfFile)) {
                        if (templateStream == null) {
                            throw new IOException(MessageFormat.format("Missing /{0} resource", LOG_CONFIGURATION));
                        }
                        IOUtils.copy(templateStream, outputStream);
                    }
                }
                
                // The trailing separator lets a log file name be appended directly; the property
                // is set before Log4j is initialized, so the configuration can read it.
                System.setProperty("org.pelviria.roastingintelligence.logging.path", logDirectory.getAbsolutePath() + File.separator);
                System.setProperty("log4j.configurationFile", log4j2ConfFile.toURI().toString());
                
                // Forces Log4j to create its context now, using the configuration file just set.
                LogManager.getContext(false);
            }
            logger = LoggerFactory.getLogger(RoastingIntelligenceApp.class);
            logger.info(LOG_LINE_START);
            logger.info("Initialized Log4j2 from {}", System.getProperty("log4j.configurationFile"));
        } catch (Exception ex) {
            // Fallback logger so later code never logs through a null field, even though Log4j
            // configuration failed.
            logger = LoggerFactory.getLogger(RoastingIntelligenceApp.class);
            logger.info(LOG_LINE_START);
            logger.error("Failed to initialize Log4j2", ex);
        }

        // Applies to every thread without its own handler, so background failures end up in the
        // log rather than only on stderr.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                logger.error("Uncaught exception in thread {}", thread.getName(), throwable);
            }
        });
    }

    /**
     * Returns application JavaFX stage.
     * 
     * @return JavaFX stage
     */
    public Stage getStage() {
        return stage;
    }

    
    /**
     * Utility method for switching JavaFX stage scenes.
     * 
     * @param title scene title
     * @param root the root {@link Parent}
     * @return the new scene
     */
    public Scene switchScene(String title, Parent root) {
        // Builds a fresh Scene each time with the application style sheet and titles the stage
        // with the localized application name, adding " - " and the given title when it is not
        // null. Requires the stage from start.
        Scene scene = new Scene(root);
        scene.getStylesheets().add(JavaFxController.STYLE_SHEET);

        String compositeTitle = m_("Pelviria Roasting Intelligence");
        if (title != null) {
            compositeTitle += " - " + title;
        }

        stage.setTitle(compositeTitle);
        stage.setScene(scene);
        return scene;
    }
    
    /**
     * Called by the JavaFX launcher; stage and host services must be stored before run, because
     * initializeApplication sets the stage icons.
     */
    @Override
    public void start(Stage stage) throws Exception {
        this.stage = stage;
        hostServices = getHostServices();
        run("javafx");
    }
    
    /**
     * Builds all services in a fixed order and starts the controller; any Throwable, from startup
     * or the controller's start, ends in an error alert and exit code 2. Logging is available only
     * once initializeApplication returns, which is why that call sits outside the try block.
     */
    public void run(String controllerType) {
        // forward JNLP parameters to JRE parameters
        for (String element : JNLP_PROPERTIES) {
            String propertyName = "org.pelviria.roastingintelligence." + element;
            String propertyValue = System.getProperty("jnlp." + propertyName);
            if (propertyValue != null) {
                System.setProperty(propertyName, propertyValue);
            }
        }

        // May be null; it selects the preferences node and the directory layout.
        String instance = System.getProperty("org.pelviria.roastingintelligence.instance");

        Preferences prefs = new PreferencesConfiguration().preferences(instance);
        Directories directories = new FileSystemConfiguration().directories(instance, prefs);
        initializeApplication(directories, prefs);
        
        try {
            
            Properties applicationProperties = new Properties();
            try {
                applicationProperties.load(RoastingIntelligenceApp.class.getResourceAsStream(PROPERTIES_FILE));
                for (String propertyName : applicationProperties.stringPropertyNames()) {
                    String propertyValue = applicationProperties.getProperty(propertyName);
                    if (propertyValue != null) {
                        // A value beginning with "@" is a placeholder left unreplaced by the
                        // build, so it is logged and not copied into the system properties.
                        if (propertyValue.startsWith("@")) {
                            logger.warn("Property not filtered during build: {}", propertyName);
                        } else {
                            System.setProperty(propertyName, propertyValue);
                        }
                    }
                }
            } catch (IOException ex) {
                throw new RuntimeException("Error loading version from " + PROPERTIES_FILE, ex);
            }
            
            String versionProperty = System.getProperty("org.pelviria.roastingintelligence.version");
            // Without a version property the version falls back to "99.0", and that value is also
            // published as a system property for other readers.
            if (versionProperty == null) {
                versionProperty = "99.0";
                System.setProperty("org.pelviria.roastingintelligence.version", versionProperty);
            }
            Version version = new Version(versionProperty);
            logger.info("Running Roasting Intelligence {}", version);
            
            // Runs against the flat preferences and the data directory before the model is created
            // and before PreferencesStore loads from them.
            ConfigUpdater configUpdater = new ConfigUpdater(version, prefs, directories.dataDirectory());
            configUpdater.run();
            _appModel = new AppModel(version);
            _appModel.setDirectories(directories);

            PreferencesStore preferencesStore = new PreferencesStore(prefs, _appModel);
            preferencesStore.load();
            
            // Reads the installer's auto-update flag from its own user preference node; a version
            // classifier prefixes the key, for example "beta.autoUpdateSuspended". The flag is
            // only reported in the startup version notification.
            boolean autoUpdateSuspended = false;
            String installerNodeName = "com.pelviria.roastingintelligence.install4j.ri5";
            final Preferences preferencesRoot = Preferences.userRoot();
            if (preferencesRoot.nodeExists(installerNodeName)) {
                Preferences installerPreferences = preferencesRoot.node(installerNodeName);
                String autoUpdateSuspendedKey = "autoUpdateSuspended";
                if (version.getClassifier() != null) {
                    autoUpdateSuspendedKey = version.getClassifier() + "." + autoUpdateSuspendedKey;
                }
                autoUpdateSuspended = installerPreferences.getBoolean(autoUpdateSuspendedKey, false);
                if (autoUpdateSuspended) {
                    logger.warn("Install4j auto-update is disabled");
                }
            }

            // Factories must be in the registry before the preference migration and
            // setupSourceFactories, which both read them from there.
            createSourceFactories();

            StorageService storageService = new StorageServiceImpl(
                    _appModel.getVersion(),
                    directories.dataDirectory(),
                    directories.outboxDirectory());

            registerService(StorageService.class, storageService);
            // A stored preferences file wins; the flat preference migration runs only when that
            // file is absent.
            if (storageService.isPreferencesAvailable()) {
                loadPreferences(storageService);
            } else {
                _appModel.getPreferences().setSourceConfigurations(migrateSourceFactoryConfiguration(prefs));
            }

            // Measure units come from the general preferences, before the machine profile replaces
            // sources, channels and states.
            Measures.initDefaultMeasureUnits(_appModel.getPreferences());
            loadMachinePreferences(storageService); // measurements sources can be configured from machine profile
            // Runs after the machine profile is loaded, because the channels and states it sets
            // decide which factories get set up.
            setupSourceFactories(_appModel.getPreferences());
            
            // Checked after setup, since a failed factory has been cleared from its channels and
            // no longer counts.
            _appModel.setDemoMode(!_appModel.getChannelsBySource(DemoSourceFactory.class).isEmpty());

            CsarConnection connection = null;
            // The same flag also redirects roast persistence to temporary directories further
            // down.
            if (_appModel.isReadOnlyConnection()) {
                connection = new ReadOnlyConnection(version, _appModel.getUri());
            } else {
                connection = new CsarConnectionImpl(version, _appModel.getUri());
            }

            // Null when no cached data is available, in which case the model keeps the data it
            // has.
            Data cachedData = storageService.loadDataCache();
            if (cachedData != null) {
                _appModel.setData(cachedData);
            }

            _roastingManager = new RoastingManager();
            registerService(RoastingManager.class, _roastingManager);
            RoastPersister roastPersister = null;
            // In read-only mode roasts are written under a temporary "roastingintelligence-demo"
            // directory, leaving the real outbox and sent folders untouched.
            if (_appModel.isReadOnlyConnection()) {
                // Create temporary output directories
                File demoDir = new File(FileUtils.getTempDirectory(), "roastingintelligence-demo");
                File tempOutbox = new File(demoDir, "outbox");
                tempOutbox.mkdirs();
                File tempSent = new File(demoDir, "sent");
                tempSent.mkdirs();

                roastPersister = new FilePersister(version, tempOutbox, tempSent);
            } else {
                roastPersister = new FilePersister(version, directories.outboxDirectory(), directories.sentDirectory());
            }

            _roastingManager.setRoastPersister(roastPersister);
            _roastingManager.setConnection(connection);
            _appModel.setRoastPersister(roastPersister);

            setupSegment();
            
            // Uses the first provider found by ServiceLoader; without one startup aborts through
            // the catch block below.
            NotificationBusService notificationBusService = ServiceLoader.load(NotificationBusService.class).findFirst()
                    .orElseThrow(() -> new IllegalStateException("Notification bus service not found"));
            registerService(NotificationBusService.class, notificationBusService);
            // Publishes the installed version before the controller exists, together with a check
            // action when a SystemSupport provider is present.
            notifyCurrentVersion(notificationBusService, versionProperty, autoUpdateSuspended);
            publishConfigurationWarnings(notificationBusService, _configurationWarnings);
            // Cleared once published.
            _configurationWarnings.clear();

            
            // Selects the controller from the argument given by main or start: "console" or
            // "javafx".
            if ("console".equals(controllerType)) {
                _controller = new ConsoleController(_appModel, connection);
            } else {
                JavaFxController javaFxController = new JavaFxController(this, preferencesStore, _appModel,_roastingManager, connection);
                _controller = javaFxController;
            }

            // The controller is added as a roasting manager listener before it starts.
            _roastingManager.listeners().add(_controller);

            // On macOS the system quit request is cancelled and routed through the controller's
            // close, which presumably ends in the shutdown hook set below instead of letting the
            // JVM exit directly.
            if (SystemUtils.IS_OS_MAC) {

                if (Desktop.isDesktopSupported()) {
                    Desktop desktop = Desktop.getDesktop();

                    if (desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
                        desktop.setQuitHandler((QuitEvent e, QuitResponse response) -> {
                            response.cancelQuit();
                            _controller.close();
                        });
                    } else {
                        logger.warn("Java desktop quit handler not supported.");
                    }

                } else {
                    logger.warn("Java desktop integration not supported.");
                }

            }

            // Order: write factory parameters to the flat preferences, save them, save the data
            // cache, store VRAM on macOS, restart if requested, then exit with 0. A failure while
            // saving preferences is logged and the remaining steps still run.
            _controller.setShutdownHook(new Runnable() {
                @Override
                public void run() {
                    logger.info("Executing shutdown hook");
                    try {
                        tearDownSourceFactories(_appModel, prefs);
                        logger.info("Saving legacy preferences");
                        preferencesStore.save();
                    } catch (Throwable ex) {
                        logger.error("Failed saving preferences", ex);
                    }
                    storageService.saveDataCache(_appModel.getData());

                    if (SystemUtils.IS_OS_MAC_OSX) {
                        // Set the VRAM for the next time we start the app
                        updateMaxVram(prefs);
                    }

                    // Set by the "Restart and install" action built in checkForUpdate.
                    if (_appModel.isRestartRequired()) {
                    	try {
                            ServiceLoader<SystemSupport> serviceLoader = ServiceLoader.load(SystemSupport.class);
                            SystemSupport systemSupport = serviceLoader.findFirst().orElse(null);
                            if (systemSupport != null) {
                                // Any Throwable from the provider is only logged, so the process
                                // still reaches System.exit below.
                                systemSupport.restart();
                            } else {
                                logger.warn("Skipping restart - no provider for SystemSupport found");
                            }
                        } catch (Throwable t) {
                            logger.error("Error restarting application", t);
                        }
                        
                    }
                    // Triggers the JVM shutdown hooks, including the one that releases the
                    // instance lock.
                    System.exit(EXIT_CODE_OK);
                }
            });

            // Setup warnings collected from the factories are handed over for display.
            _controller.start(_setupWarnings);

        } catch (Throwable ex) {
            logger.error("Error starting application", ex);
            String errorMessage = m_("Error starting application") + ":";
            Throwable cause = ex;
            while (cause != null) {
                errorMessage += "\n" + cause.getClass().getSimpleName();
                if (cause.getMessage() != null) {
                    errorMessage += " - " + cause.getMessage();
                }
                cause = cause.getCause();
            }
            WindowUtil.showAlert(
                    AlertType.ERROR,
                    null,
                    m_("Error starting application"),
                    errorMessage);
            // Closes the controller if one was created, then exits with code 2.
            exit(EXIT_CODE_ERROR_GUI);
        }
    }

    /**
     * Publishes one WARNING notification per warning, carrying its title and message, on the
     * "system-update" neighbour topic "system-connector-configuration".
     */
    public static void publishConfigurationWarnings(NotificationBusService notificationBusService, List<ConfigurationWarning> warnings) {
        for (ConfigurationWarning warning : warnings) {
            notificationBusService.publish(
                    Notification.builder(NotificationType.WARNING)
                            .withTitle(warning.title())
                            .withMessage(warning.message())
                            .build(),
                    "system-connector-configuration");
        }
    }

    /**
     * Without a SystemSupport provider, only the version information is published. With one, a
     * "Check for updates" action is attached that disables itself when clicked, runs
     * checkForUpdate on a background task and re-enables itself on the JavaFX thread. The
     * AtomicReference lets the callback reach the action, which is built only after the callback.
     */
    private void notifyCurrentVersion(NotificationBusService notificationBusService, String versionProperty, boolean autoUpdateSuspended) {
        ServiceLoader<SystemSupport> serviceLoader = ServiceLoader.load(SystemSupport.class);
        SystemSupport systemSupport = serviceLoader.findFirst().orElse(null);
        if (systemSupport == null) {
            notificationBusService.publish(
                    Notification.builder(NotificationType.SUCCESS)//
                            .withTitle(m_("Latest version installed"))//
                            .withProperty("version-current", versionProperty)//
                            .withProperty("auto-update-suspended", autoUpdateSuspended)//
                            .build(),
                    "system-update");
        } else {
            AtomicReference<Runnable> actionEnablerCallback = new AtomicReference<>();
            Runnable callback = () -> PlatformScheduler
                    .executeBackgroundTask(() -> {
                        checkForUpdate();
                        Platform.runLater(() -> actionEnablerCallback.get().run());
                    });
            Action action = new ActionBuilder(m_("Check for updates"), callback)
                    .disableOnCallback(true)
                    .graphics(Icon.SYNC.load())
                    .build();
            // Filled in after the action exists; the callback reads it only when the user clicks,
            // so it is set by then.
            actionEnablerCallback.set(() -> action.setDisabled(false));
            notificationBusService.publish(
                    Notification.builder(NotificationType.SUCCESS)//
                            .withTitle(m_("Latest version installed"))//
                            .withProperty("version-current", versionProperty)//
                            .withProperty("auto-update-suspended", autoUpdateSuspended)//
                            .withProperty("action", action)//
                            .build(),
                    "system-update");
        }
    }

    /**
     * Synchronized so overlapping checks run one after another. Outcomes: missing provider, null
     * properties or missing keys are reported through logAndNotify; an empty map means no update;
     * a downloaded update offers a restart; an undownloaded update with a callback offers a
     * download that reports progress. A value of the wrong type fails its cast and ends in the
     * Throwable handler.
     */
    public synchronized void checkForUpdate() {
        NotificationBusService notificationBusService = retrieveSingleton(NotificationBusService.class);
        try {
            ServiceLoader<SystemSupport> serviceLoader = ServiceLoader.load(SystemSupport.class);
            SystemSupport systemSupport = serviceLoader.findFirst().orElse(null);
            if (systemSupport == null) {
                logAndNotify(notificationBusService, "no provider for SystemSupport found");
                return;
            }
            Map<String, Object> properties = systemSupport.checkForUpdate();
            if (properties == null) {
                logAndNotify(notificationBusService, "no properties returned");
                return;
            }
            if (properties.isEmpty()) {
                notificationBusService.publish(
                        Notification.builder(NotificationType.SUCCESS)
                                .withTitle(m_("Latest version installed"))
                                .withProperty("version-update-not-found", true)
                                .build(),
                        "system-update");
                return;
            }
            // The provider's map is expected to hold "update-version" as a String,
            // "update-downloaded" as a Boolean and, when not downloaded, "update-callback" as a
            // Consumer of DoubleConsumer.
            String version = (String) properties.get("update-version");
            if (version == null) {
                logAndNotify(notificationBusService, "missing update-version property");
                return;
            }
            Boolean updateDownloaded = (Boolean) properties.get("update-downloaded");
            if (updateDownloaded == null) {
                logAndNotify(notificationBusService, "missing update-downloaded property");
                return;
            }

            if (updateDownloaded) {
                Runnable callback = () -> {
                	// Sets the flag before closing, so the shutdown hook sees it and asks
                	// SystemSupport to restart.
                	_appModel.setRestartRequired(true);
                	_controller.close();
                };
                Action action = new ActionBuilder(m_("Restart and install"), callback).disableOnCallback(true).graphics(Icon.RESET.load()).build();
                notificationBusService.publish(
                        Notification.builder(NotificationType.INFO)
                                .withTitle(m_("New version downloaded"))
                                .withMessage(m_("The new version has been downloaded and it is ready to be installed on the next initialization."))
                                .withProperty("version-ready", version)
                                .withProperty("action", action)
                                .build(),
                        "system-update");
            } else {
                @SuppressWarnings("unchecked")
                Consumer<DoubleConsumer> callback = (Consumer<DoubleConsumer>) properties.get("update-callback");
                if (callback != null) {
                    // Every progress value from the download is published as its own NONE
                    // notification on the "system-update-progress" topic.
                    DoubleConsumer progressCallback = new DoubleConsumer() {

                        @Override
                        public void accept(double progress) {
                            notificationBusService.publish(Notification.builder(NotificationType.NONE).withProperty("progress", progress).build(), "system-update-progress");
                        }
                    };
                    // The download runs on a background task so the action handler returns at
                    // once.
                    Runnable actionCallback = () -> PlatformScheduler
                            .executeBackgroundTask(() -> callback.accept(progressCallback));
                    Action action = new ActionBuilder(m_("Download new version"), actionCallback).disableOnCallback(true).graphics(Icon.DOWNLOAD.load()).build();
                    notificationBusService.publish(
                            Notification.builder(NotificationType.INFO)
                                    .withTitle(m_("New version available"))
                                    .withMessage(m_("The new version needs to be manually downloaded and installed."))
                                    .withProperty("version-available", version)
                                    .withProperty("action", action)
                                    .build(),
                            "system-update");
                } else {
                    logAndNotify(notificationBusService, "missing update-callback property");
                }
            }
        } catch (Throwable ex) {
            logAndNotify(notificationBusService, "Error checking for update", ex);
        }
    }

    /**
     * Reports a skipped check without an exception.
     */
    private void logAndNotify(NotificationBusService notificationBusService, String message) {
        logAndNotify(notificationBusService, message, null);
    }

    /**
     * Every failure is published as a SUCCESS notification with "version-update-not-found", so the
     * UI shows it as no update found. With an exception the message is kept as given, logged at
     * error level and the exception is attached; without one it is prefixed with "Skipping check
     * for update: " and logged as a warning.
     */
    private void logAndNotify(NotificationBusService notificationBusService, String message, Throwable ex) {
        NotificationBuilder builder = Notification.builder(NotificationType.SUCCESS)
                .withProperty("version-update-not-found", true);
        if (ex != null) {
            builder.withProperty("exception", ex);
            builder.withMessage(message);
            logger.error(message, ex);
        } else {
            message = "Skipping check for update: " + message;
            builder.withMessage(message);
            logger.warn(message);
        }
        notificationBusService.publish(builder.build(), "system-update");
    }

    /**
     * A machine profile, when present, replaces the source configurations, channels and states of
     * the current preferences; applyChannelChecks runs on the profile before its channels are
     * copied. An IOException only shows an alert and startup goes on with the existing
     * preferences.
     */
    private void loadMachinePreferences(StorageService storageManager) {
        try {
            com.pelviria.roastingintelligence.Preferences jsonPreferences = storageManager.loadMachinePreferences();
            if (jsonPreferences != null) {
                // always preserve sources in the preferences
                _appModel.getPreferences().setSourceConfigurations(jsonPreferences.getSourceConfigurations());

                // check enabled channels
                jsonPreferences.applyChannelChecks();

                _appModel.getPreferences().setChannels(jsonPreferences.getChannels());
                _appModel.getPreferences().setStates(jsonPreferences.getStates());
            }
        } catch (IOException ioex) {
            // Don't stop the whole application, but notify it.
            logger.error("Empty or unreadable machine preferences file", ioex);
            WindowUtil.showAlert(
                    AlertType.ERROR,
                    null,
                    m_("Error loading preferences"),
                    m_("The machine configuration file could not be read.\n"
                            + "Please select your machine to re-load the preferences."));
        }
    }

    /**
     * A stored file replaces the whole preferences object; its locale is applied afterwards,
     * overriding any locale set earlier from the flat preferences in initializeApplication. An
     * IOException shows an alert and keeps the model's current preferences.
     */
    private void loadPreferences(StorageService storageManager) {
        try {
            com.pelviria.roastingintelligence.Preferences jsonPreferences = storageManager.loadPreferences();
            if (jsonPreferences != null) {
                _appModel.setPreferences(jsonPreferences);
            }
            if (_appModel.getPreferences().getLocale() != null) {
                Locale.setDefault(_appModel.getPreferences().getLocale());
            }
        } catch (IOException ioex) {
            // Don't stop the whole application, but notify it.
            logger.error("Empty or unreadable preferences file", ioex);
            WindowUtil.showAlert(
                    AlertType.ERROR,
                    null,
                    m_("Error loading preferences"),
                    m_("The preferences file could not be read.\n"
                            + "The default preferences have been restored."));
        }
    }

    /**
     * Closes the controller first when one exists, logging any error, so the exit still happens
     * with the given code.
     */
    private void exit(int exitCode) {
        if (_controller != null) {
            try {
                _controller.close();
            } catch (Throwable t) {
                logger.error("Error closing controller", t);
            }
        }
        System.exit(exitCode);
    }
}
