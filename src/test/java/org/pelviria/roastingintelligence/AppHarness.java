package org.pelviria.roastingintelligence;

import static org.junit.jupiter.api.Assertions.fail;

import com.pelviria.roastingintelligence.config.FileSystemConfiguration;
import com.pelviria.roastingintelligence.config.PreferencesConfiguration;
import com.pelviria.roastingintelligence.ui.JavaFxController;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.stubserver.StubServer;

/**
 * Shared test harness: once per test JVM it starts the stand-in server and the program the way main() does
 * (JavaFX can be launched only once per JVM), signs in through the Login button and the browser stand-in,
 * waits for the main window and hands out the program's own objects. Never trigger the program's close or
 * logout paths from a test: they end in System.exit.
 */
public final class AppHarness {

    /** Own instance, so the program's data and preferences don't mix with other tests. */
    public static final String INSTANCE = "test";
    /**
     * Applies to each single wait during start-up and login, not to the start as a whole.
     */
    private static final long START_TIMEOUT = 120_000;

    private static StubServer stub;
    private static JavaFxController controller;
    /**
     * Remembered so that a failed start is not tried again: JavaFX cannot be launched a second
     * time, so every later test gets this same error.
     */
    private static AssertionError failure;
    /**
     * Read by waitFor without the lock that start() holds.
     */
    private static volatile boolean starting;

    private AppHarness() {
    }

    /** Starts the stand-in server and the program once, signs in and returns the program's controller. */
    public static synchronized JavaFxController start() {
        // Fail fast with the first error instead of launching again.
        if (failure != null) {
            throw failure;
        }
        if (controller == null) {
            try {
                starting = true;
                launch();
            } catch (AssertionError e) {
                // Errors from fail() already carry the log, so they are kept as they are.
                failure = e;
                throw e;
            } catch (Exception e) {
                failure = new AssertionError("Program did not start\n" + log(), e);
                throw failure;
            } finally {
                starting = false;
            }
        }
        return controller;
    }

    private static void launch() throws Exception {
        stub = new StubServer(0, new File("stubs/org/pelviria/stubserver/stub-data.json")).start();
        System.setProperty("org.pelviria.roastingintelligence.baseUrl", stub.getBaseUrl());
        System.setProperty("org.pelviria.roastingintelligence.predictionUrl", stub.getBaseUrl());
        System.setProperty("com.pelviria.roastingintelligence.codebase", stub.getBaseUrl());
        System.setProperty("org.pelviria.roastingintelligence.instance", INSTANCE);
        // start from a clean instance: no data directory, no stored preferences or token
        FileUtils.deleteDirectory(new File(FileSystemConfiguration.createDataDirectory(INSTANCE)));
        // The removed node is gone, so a fresh preferences node is created here.
        PreferencesConfiguration.createPreferences(INSTANCE).removeNode();
        // but every "What's new" page seen: its start-up dialog would take the keys at a random moment
        PreferencesConfiguration.createPreferences(INSTANCE).putInt(JavaFxController.PREF_WHATS_NEW_IDENTIFIER, Integer.MAX_VALUE);
        try (InputStream demo = AppHarness.class.getResourceAsStream("/demo-roast.json")) {
            // REPLACE_EXISTING, so a file left by an earlier run does not make the copy throw.
            Files.copy(demo, new File(System.getProperty("user.home"), "demo-roast.json").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        Thread main = new Thread(() -> RoastingIntelligenceApp.main(new String[0]), "AppHarness-main");
        // A daemon thread, so the test JVM can end while the program's main() is still running.
        main.setDaemon(true);
        main.start();

        // The wait also ends when main() has returned, so a start-up failure is reported at once
        // instead of after the timeout.
        waitFor("login window", () -> !main.isAlive() || findLoginButton() != null, START_TIMEOUT);
        // Keeps the FX runtime alive when the login window closes and, for a moment, no window is
        // showing.
        fx(() -> Platform.setImplicitExit(false));
        if (!main.isAlive()) {
            fail("The program's main() returned before showing the login window\n" + log());
        }
        // Login is tried again until the main window shows; the third failed attempt fails the
        // start.
        for (int attempt = 1; !mainWindowShown(); attempt++) {
            // the login callback server takes a fixed port, which another program may hold for a while
            waitFor("free login callback port", AppHarness::callbackPortFree, START_TIMEOUT);
            fx(() -> ((Button) findLoginButton()).fire());
            // The login button coming back enabled means this attempt failed.
            waitFor("main window", () -> mainWindowShown() || findLoginButton() != null, START_TIMEOUT);
            if (!mainWindowShown() && attempt == 3) {
                fail("Login failed three times\n" + log());
            }
        }
    }

    private static boolean mainWindowShown() {
        RoastingManager manager = RoastingIntelligenceApp.retrieveSingleton(RoastingManager.class);
        // The controller is found among the RoastingManager's listeners; before the program
        // creates that manager there is none to find.
        if (manager != null && controller == null) {
            manager.listeners().stream().filter(JavaFxController.class::isInstance).findFirst()
                    .ifPresent(c -> controller = (JavaFxController) c);
        }
        // Shown means the stage's root is the main panel and the stage is showing, not merely that
        // a main panel controller exists.
        return controller != null && field(controller, "mainPanelController") != null
                && Boolean.TRUE.equals(fx(() -> stage().getScene().getRoot() == field(controller, "mainPanel")
                        && stage().isShowing()));
    }

    /** Whether the program's login callback port (127.0.0.1:31815) is free. */
    public static boolean callbackPortFree() {
        // Only a probe: the socket is bound to loopback and closed again at once.
        try (ServerSocket socket = new ServerSocket(31815, 1, InetAddress.getLoopbackAddress())) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static Node findLoginButton() {
        // A disabled login button counts as none.
        return onFxIfStarted(() -> Window.getWindows().stream().filter(w -> w.getScene() != null)
                .map(w -> w.getScene().lookup("#loginOAuth2Button")).filter(b -> b != null && !b.isDisabled())
                .findFirst().orElse(null));
    }

    /** The text of a showing error alert, if any: start-up errors end in an alert followed by System.exit. */
    private static String errorAlertText() {
        // An error alert is recognised by the "error" style class on its root.
        return onFxIfStarted(() -> Window.getWindows().stream().filter(w -> w instanceof Stage && w.getScene() != null
                && w.getScene().getRoot().getStyleClass().contains("error"))
                .map(w -> ((Stage) w).getTitle() + ": " + w.getScene().getRoot().lookupAll(".text").stream()
                        .map(t -> ((Text) t).getText()).collect(Collectors.joining(" ")))
                .findFirst().orElse(null));
    }

    private static <T> T onFxIfStarted(Callable<T> code) {
        try {
            return fx(code);
        } catch (IllegalStateException toolkitNotStarted) {
            return null;
        }
    }

    public static StubServer stub() {
        start();
        return stub;
    }

    public static MainPanelController mainPanel() {
        return field(start(), "mainPanelController");
    }

    public static AppModel appModel() {
        return field(start(), "appModel");
    }

    public static CsarConnection connection() {
        return field(start(), "connection");
    }

    public static RoastingManager roastingManager() {
        start();
        return RoastingIntelligenceApp.retrieveSingleton(RoastingManager.class);
    }

    public static PreferencesStore preferencesStore() {
        return field(start(), "preferences");
    }

    public static RoastingIntelligenceApp application() {
        // Avoids start() once the controller is known: mainWindowShown calls stage() on the FX
        // thread while another thread holds start()'s lock, and calling start() there would
        // deadlock.
        return field(controller != null ? controller : start(), "application");
    }

    public static Stage stage() {
        return application().getStage();
    }

    /**
     * Selects the stand-in's first machine (lowest id) in the program's model unless one is selected, for tests of anything
     * other than the machine selection itself.
     */
    public static Machine selectMachine() {
        AppModel model = appModel();
        // Until the first sync has delivered machines there is nothing to select.
        waitFor("machines from the first sync", () -> !model.getData().getMachines().isEmpty(), 30_000);
        if (model.getSelectedMachine() == null) {
            model.setSelectedMachine(model.getData().getMachines().values().stream()
                    .min(Comparator.comparing(Machine::getId)).orElseThrow());
        }
        return model.getSelectedMachine();
    }

    /** An item of the main window's menu bar, by the texts shown (without mnemonics). */
    public static MenuItem menuItem(String menu, String item) {
        MenuBar bar = (MenuBar) stage().getScene().getRoot().lookup(".menu-bar");
        // An item's text can be null, for example on separators; String.valueOf turns it into
        // "null", which matches no item.
        return bar.getMenus().stream().filter(m -> menu.equals(m.getText().replace("_", ""))).findFirst().orElseThrow()
                .getItems().stream().filter(i -> item.equals(String.valueOf(i.getText()).replace("_", ""))).findFirst()
                .orElseThrow();
    }

    /** The showing dialog (alert) with this window title, or null. */
    public static DialogPane dialog(String title) {
        return onFxIfStarted(() -> Window.getWindows().stream().filter(w -> w instanceof Stage && w.isShowing()
                && title.equals(((Stage) w).getTitle()) && w.getScene().getRoot() instanceof DialogPane)
                .map(w -> (DialogPane) w.getScene().getRoot()).findFirst().orElse(null));
    }

    /** Reads a private field of one of the program's objects (its superclasses included). */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        // The first class in the chain that declares the name wins, so a subclass field hides a
        // superclass field of the same name.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("No field " + name + " in " + owner.getClass());
    }

    /** Calls a private method of one of the program's objects (the first declared one of that name and arity). */
    @SuppressWarnings("unchecked")
    public static <T> T invoke(Object owner, String name, Object... args) {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            // Overloads with the same arity cannot be told apart here, and the order of
            // getDeclaredMethods is unspecified.
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    try {
                        method.setAccessible(true);
                        return (T) method.invoke(owner, args);
                    } catch (InvocationTargetException e) {
                        // Unwrapped, so the failure shows the program's own exception.
                        throw new IllegalStateException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException("No method " + name + " in " + owner.getClass());
    }

    /** Runs code on the FX thread and waits for its result (rethrowing its failure). */
    public static <T> T fx(Callable<T> code) {
        // Already on the FX thread, the code runs directly: queuing it and waiting for it would
        // deadlock.
        if (Platform.isFxApplicationThread()) {
            try {
                return code.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(code.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        try {
            // A timeout also ends up as an IllegalStateException.
            return result.get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException("FX code failed", e);
        }
    }

    public static void fx(Runnable code) {
        fx(() -> {
            code.run();
            return null;
        });
    }

    /** Polls a condition until it holds; fails with the program's log on timeout (at start-up also on an error alert). */
    public static void waitFor(String what, BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            // Error alerts are looked for only during start() and never from the FX thread.
            String alert = !starting || Platform.isFxApplicationThread() ? null : errorAlertText();
            if (alert != null) {
                fail("Waiting for " + what + ", the program shows an alert: " + alert + "\n" + log());
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what + "\n" + log());
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // The interrupt flag is set again before the test fails.
                Thread.currentThread().interrupt();
                fail("Interrupted waiting for " + what);
            }
        }
    }

    /** The program's log file (its last 8000 characters). */
    public static String log() {
        // where the program configured it, or where the classpath configuration went if another test logged first
        Appender appender = ((LoggerContext) LogManager.getContext(false)).getConfiguration().getAppender("File");
        File file = appender instanceof RollingFileAppender ? new File(((RollingFileAppender) appender).getFileName())
                : new File(FileSystemConfiguration.createDataDirectory(INSTANCE), "log/roastingintelligence.log");
        try {
            String text = Files.readString(file.toPath(), StandardCharsets.UTF_8);
            // Math.max keeps the whole text when the log is shorter than 8000 characters.
            return "--- " + file + " ---\n" + text.substring(Math.max(0, text.length() - 8000));
        } catch (Exception e) {
            // Any read failure gives a placeholder, so failure messages can still be built.
            return "(no log at " + file + ")";
        }
    }
}
