package org.pelviria.roastingintelligence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviria.roastingintelligence.config.PreferencesConfiguration;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.message.SimpleMessage;
import org.junit.jupiter.api.Test;

/** Job 1: start (one instance only), logging and preferences; the --console mode. */
class StartTest {

    @Test
    void startsWithLoggingAndPreferences() throws Exception {
        AppHarness.start();
        File dataDirectory = AppHarness.appModel().getDirectories().dataDirectory();
        try (InputStream template = getClass().getResourceAsStream("/log4j2.yaml")) {
            assertEquals(new String(template.readAllBytes(), StandardCharsets.UTF_8),
                    Files.readString(new File(dataDirectory, "log4j2.yaml").toPath()));
        }
        // %cropEx must resolve to the program's converter (an unregistered plugin prints "ropEx")
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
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
    void secondStartSaysAlreadyRunningAndExits1() throws Exception {
        AppHarness.start();
        Process second = launch(AppHarness.INSTANCE);
        String output = new String(second.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(second.waitFor(60, TimeUnit.SECONDS));
        assertEquals(1, second.exitValue(), output);
        assertTrue(output.contains("An instance of this program is already running"), output);
    }

    @Test
    void consoleModeStartsAndQuits() throws Exception {
        Process console = launch("console");
        console.getOutputStream().write("quit\n".getBytes(StandardCharsets.UTF_8));
        console.getOutputStream().flush();
        String output = new String(console.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(console.waitFor(60, TimeUnit.SECONDS));
        assertTrue(output.contains("(console)") && output.contains("Closing"), output);
        assertEquals(0, console.exitValue(), output);
    }

    /** Starts the program in --console mode in a second JVM, with this JVM's home and preferences. */
    private static Process launch(String instance) throws Exception {
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Duser.home=" + System.getProperty("user.home"),
                "-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"),
                "-Dorg.pelviria.roastingintelligence.instance=" + instance,
                "-Dorg.pelviria.roastingintelligence.baseUrl=" + AppHarness.stub().getBaseUrl(),
                Main.class.getName(), "--console"));
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    /** A bare main class: the JDK launcher refuses a JavaFX Application subclass as main class. */
    public static class Main {
        public static void main(String[] args) {
            RoastingIntelligenceApp.main(args);
        }
    }
}
