/*
 * Starts the program in this JVM and checks what the start sets up: the copied log configuration,
 * the File appender's layout, and the preferences written at login. Two tests launch a second JVM
 * through launch, with this JVM's home, preferences root and server base URL. One launch reuses
 * the running instance's name and must exit at once with code 1. The other uses a "console"
 * instance that is fed commands on its standard input until it has saved a roast and quit, after
 * which the saved roast file is loaded and checked.
 */
package org.pelviria.roastingintelligence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.config.FileSystemConfiguration;
import com.pelviria.roastingintelligence.config.PreferencesConfiguration;
import com.pelviria.roastingintelligence.service.impl.StorageServiceImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.message.SimpleMessage;
import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.measurement.impl.DemoSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.service.impl.FilePersister;

/** Start (one instance only), logging and preferences; the --console mode. */
class StartTest {

    @Test
    void startsWithLoggingAndPreferences() throws Exception {
        // Makes sure the program is running before its data directory is read.
        AppHarness.start();
        File dataDirectory = AppHarness.appModel().getDirectories().dataDirectory();
        // The bundled resource and the copy in the data directory must match as UTF-8 text.
        try (InputStream template = getClass().getResourceAsStream("/log4j2.yaml")) {
            assertEquals(new String(template.readAllBytes(), StandardCharsets.UTF_8),
                    Files.readString(new File(dataDirectory, "log4j2.yaml").toPath()));
        }
        // %cropEx must resolve to the program's converter (an unregistered plugin prints "ropEx")
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        // Builds a WARN event carrying a thrown exception and formats it with the File appender's
        // layout, so the exception pattern is rendered.
        String line = context.getConfiguration().getAppender("File").getLayout().toSerializable(Log4jLogEvent.newBuilder()
                .setLoggerName("StartTest").setLevel(Level.WARN).setMessage(new SimpleMessage("x")).setThrown(new IllegalStateException("cropped"))
                .build()).toString();
        assertTrue(line.contains("IllegalStateException: cropped") && !line.contains("ropEx"), line);
        // after login the preferences hold the user and the encrypted refresh token
        java.util.prefs.Preferences prefs = PreferencesConfiguration.createPreferences(AppHarness.INSTANCE);
        assertEquals(AppHarness.appModel().getUserName(), prefs.get("userName", null));
        assertNotNull(prefs.get("refreshToken", null));
    }

    @Test
    void secondStartSaysAlreadyRunningAndExits() throws Exception {
        AppHarness.start();
        // Uses the same instance name as the running program so the single-instance check applies.
        Process second = launch(AppHarness.INSTANCE);
        // Standard error is merged into this stream, and readAllBytes returns only when the
        // process closes its output.
        String output = new String(second.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(second.waitFor(60, TimeUnit.SECONDS));
        // Exit code 1 is expected. The output is the failure message, so a failing run shows what
        // the second process printed.
        assertEquals(1, second.exitValue(), output);
        assertTrue(output.contains("An instance of this program is already running"), output);
    }

    @Test
    void consoleModeRecordsARoastAndQuits() throws Exception {
        // the console instance: the stand-in's machines, the demo source on the bean temperature, time lapse
        AppModel app = AppHarness.appModel();
        // A new Preferences object rather than the running program's, written only into the
        // console instance's directory.
        Preferences prefs = new Preferences();
        prefs.setSelectedMachineId(AppHarness.selectMachine().getId());
        Channel bean = new Channel("beanTemperature");
        bean.setSourceFactory(DemoSourceFactory.class);
        List<Channel> channels = new ArrayList<>(prefs.getChannels());
        channels.removeIf(c -> bean.getName().equals(c.getName()));
        channels.add(bean);
        prefs.setChannels(channels);
        prefs.setTimeLapseEnabled(true);
        // The console instance gets its own data directory, and its outbox is created before the
        // storage service is built on it.
        File dir = new File(FileSystemConfiguration.createDataDirectory("console"));
        new File(dir, "outbox").mkdirs();
        StorageServiceImpl storage = new StorageServiceImpl(app.getVersion(), dir, new File(dir, "outbox"));
        storage.savePreferences(prefs);
        // Saves the running program's synced data as the console instance's cache.
        storage.saveDataCache(app.getData());
        Process console = launch("console");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // A separate thread drains the output into the buffer, so waitFor can poll it and the
        // child does not block on a full pipe.
        new Thread(() -> {
            try {
                console.getInputStream().transferTo(output);
            } catch (IOException e) {
                // the program ended
            }
        }).start();
        // Commands are sent in the order start, stop, finish, quit. The test waits for the turning
        // point before stop and for "Roast saved" before quit.
        command(console, "start");
        AppHarness.waitFor("turning point", () -> output.toString().contains("Turning point detected"), 60_000);
        command(console, "stop");
        command(console, "finish");
        AppHarness.waitFor("roast saved", () -> output.toString().contains("Roast saved"), 30_000);
        command(console, "quit");
        assertTrue(console.waitFor(60, TimeUnit.SECONDS));
        // Only text after the first "Closing" is searched for ERROR, so errors logged before
        // shutdown do not fail this check.
        assertTrue(output.toString().contains("(console)") && !output.toString().split("Closing")[1].contains("ERROR"), output.toString());
        assertEquals(0, console.exitValue(), output.toString());
        // the saved roast (demo mode: in the demo outbox) holds the bean temperatures and ends after it starts
        File roast = Files.list(new File(System.getProperty("java.io.tmpdir"), "roastingintelligence-demo/outbox").toPath())
                .map(Path::toFile).filter(f -> !f.getName().startsWith(FilePersister.BETWEEN_BATCH_LOG_PREFIX))
                .max(Comparator.comparing(File::lastModified)).orElseThrow();
        // The file read here is the newest file in the demo outbox under java.io.tmpdir that is
        // not a between-batch log. It is loaded with a FilePersister rooted in that folder.
        Roast saved = new FilePersister(app.getVersion(), roast.getParentFile(), roast.getParentFile()).load(roast);
        assertTrue(saved.getEndDate().after(saved.getStartDate()), saved.getStartDate() + " - " + saved.getEndDate());
        // More than five bean-temperature points show that the demo source was recorded during the
        // roast.
        assertTrue(saved.getCurves().get("beanTemperature").size() > 5, String.valueOf(saved.getCurves()));
    }

    private static void command(Process console, String command) throws IOException {
        // Each command ends with a newline and is flushed at once, so the console reads it without
        // waiting for more input.
        console.getOutputStream().write((command + "\n").getBytes(StandardCharsets.UTF_8));
        console.getOutputStream().flush();
    }

    /** Starts the program in --console mode in a second JVM, with this JVM's home and preferences. */
    private static Process launch(String instance) throws Exception {
        // Uses the java binary from java.home, the same class path, and this JVM's user.home and
        // preferences root, plus the instance name and server base URL as system properties, then
        // runs Main with --console.
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Duser.home=" + System.getProperty("user.home"),
                "-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"),
                "-Dorg.pelviria.roastingintelligence.instance=" + instance,
                "-Dorg.pelviria.roastingintelligence.baseUrl=" + AppHarness.stub().getBaseUrl(),
                Main.class.getName(), "--console"));
        // Standard error is merged into standard output, so one stream carries everything the
        // child prints.
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    /** A bare main class: the JDK launcher refuses a JavaFX Application subclass as main class. */
    public static class Main {
        public static void main(String[] args) {
            // Only delegates, so the program's own main handles the arguments.
            RoastingIntelligenceApp.main(args);
        }
    }
}
