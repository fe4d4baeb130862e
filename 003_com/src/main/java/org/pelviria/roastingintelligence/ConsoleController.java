/*
 * Runs the headless front end. start prints the setup warnings, makes sure the JavaFX platform is
 * running, and wires the singleton RoastingManager and a new MeasurementHub to this object, which
 * also listens for roasting, analyzer, measurement and auto-start events. It then reads commands
 * on a daemon thread. Commands and auto-start or auto-stop events are passed to the FX thread
 * through runOnFxThread. The synchronized start, stop and finish methods guard the one
 * roastingModel field, and close runs at most once, ending in the shutdown hook.
 */
package org.pelviria.roastingintelligence;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;

import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.util.Messages;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The headless front end (--console): records from the configured measurement sources, reports
 * roasting and measurement events on standard output and takes the commands start, stop, finish
 * and quit from standard input. Roasts start and stop by themselves on roasters that signal it.
 */
public class ConsoleController implements ApplicationController, RoastingListener, RoastingAnalyzerListener,
        MeasurementListener, AutoStartListener {

    private static final Logger logger = LoggerFactory.getLogger(ConsoleController.class);

    private final AppModel appModel;
    private final CsarConnection connection;
    /**
     * Lets only the first caller of close shut down, whether it was triggered by "quit", a FATAL
     * message or anything else.
     */
    private final AtomicBoolean closing = new AtomicBoolean();
    /**
     * Set in start before the command reader thread exists, so the command handlers can rely on
     * them.
     */
    private RoastingManager roastingManager;
    private MeasurementHub measurementHub;
    /**
     * The single current roast: null when there is none, with a null end date while recording, and
     * a non-null end date once stopped but not yet saved.
     */
    private RoastingModel roastingModel;
    private Runnable shutdownHook;

    public ConsoleController(AppModel appModel, CsarConnection connection) {
        this.appModel = appModel;
        this.connection = connection;
    }

    @Override
    public void start(List<String> setupWarnings) throws Throwable {
        print("Pelviria Roasting Intelligence " + appModel.getVersion() + " (console)");
        setupWarnings.forEach(warning -> publishMessage(MessageType.WARN, warning));
        try {
            // The measurement models and the roasting manager hand their updates to the FX thread.
            Platform.startup(() -> {
            });
        } catch (IllegalStateException ex) {
            // already started by the JavaFX launcher
        } catch (RuntimeException ex) {
            // Other startup failures are only logged; runOnFxThread then falls back to running
            // commands on the calling thread.
            logger.warn("JavaFX platform not started: {}", ex.getMessage());
        }
        roastingManager = RoastingIntelligenceApp.retrieveSingleton(RoastingManager.class);
        roastingManager.addRoastingListener(this);
        // The controller is passed twice: as the MeasurementListener that reports source status
        // and as the AutoStartListener for roasters that signal their own start and stop.
        measurementHub = new MeasurementHub(roastingManager, appModel,
                RoastingIntelligenceApp.retrieveService(MeasurementSourceFactory.class), this, this);
        // Preference changes then reach the hub's monitors and sources, and clear its cached RoR
        // curves.
        appModel.addSettingsListener(measurementHub);
        measurementHub.start();
        for (MeasurementSource source : measurementHub.getMeasurementSources()) {
            print("Measurement source " + source.getClass().getSimpleName());
        }
        Thread commandReader = new Thread(this::readCommands, "ConsoleCommands");
        // The reader blocks on standard input; as a daemon thread it does not keep the JVM alive
        // after close.
        commandReader.setDaemon(true);
        commandReader.start();
        print("Commands: start, stop, finish, quit");
    }

    private void readCommands() {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = reader.readLine()) != null) {
                // Trimming and lower-casing with Locale.ROOT makes " Start " match, independent of
                // the default locale. The loop ends on end of input without closing the
                // application.
                switch (line.trim().toLowerCase(Locale.ROOT)) {
                    case "start" -> runOnFxThread(this::startRoasting);
                    case "stop" -> runOnFxThread(this::stopRoasting);
                    case "finish" -> runOnFxThread(this::finishRoasting);
                    // Runs close directly on the reader thread, not on the FX thread.
                    case "quit" -> close();
                    case "" -> { }
                    default -> print("Unknown command: " + line.trim());
                }
            }
        } catch (IOException ex) {
            logger.warn("Error reading console commands", ex);
        }
    }

    /**
     * Runs the action on the FX thread, where the monitors also deliver measurements. If the
     * toolkit is not running, Platform.runLater throws IllegalStateException and the action runs
     * on the caller's thread.
     */
    private static void runOnFxThread(Runnable runnable) {
        try {
            Platform.runLater(runnable);
        } catch (IllegalStateException ex) {
            // FX platform not running
            runnable.run();
        }
    }

    private static void print(String text) {
        // Prefixes wall-clock time as HH:MM:SS, e.g. "14:05:09 Roasting started".
        System.out.println(String.format("%tT %s", new Date(), text));
    }

    @Override
    public synchronized boolean startRoasting() {
        // A stopped but unsaved roast also blocks a new start until it is finished.
        if (roastingModel != null) {
            publishMessage(MessageType.WARN, "A roast is already running");
            return false;
        }
        if (appModel.getSelectedMachine() == null) {
            publishMessage(MessageType.CRITICAL, Messages.m_("Please select a machine first!"));
            return false;
        }
        // Registering the new model with the hub is what makes live measurements flow into it.
        roastingModel = roastingManager.startRoasting(appModel, measurementHub, 0, this);
        measurementHub.addModel(roastingModel);
        return true;
    }

    @Override
    public synchronized void stopRoasting() {
        // A non-null end date means this roast has already been stopped.
        if (roastingModel == null || roastingModel.getEndDate() != null) {
            publishMessage(MessageType.WARN, "No roast is running");
            return;
        }
        roastingManager.stopRoasting(roastingModel);
    }

    @Override
    public synchronized void finishRoasting() {
        if (roastingModel == null || roastingModel.getEndDate() == null) {
            publishMessage(MessageType.WARN, "No stopped roast to finish");
            return;
        }
        // Saves with the end weight already on the roast. The model is then detached from the hub
        // and the field cleared, so a new roast may start.
        roastingManager.finalizeRoasting(appModel, roastingModel,
                roastingModel.getRoast().getEndWeight().getAmount(), null);
        measurementHub.removeModel(roastingModel);
        roastingModel = null;
    }

    @Override
    public void close() {
        if (!closing.compareAndSet(false, true)) {
            return;
        }
        print("Closing");
        // Null if close is called before start has created the hub.
        if (measurementHub != null) {
            measurementHub.stop();
        }
        try {
            // Failures are only logged, so the shutdown hook still runs.
            connection.close();
        } catch (Exception ex) {
            logger.error("Error closing connection", ex);
        }
        if (shutdownHook != null) {
            shutdownHook.run();
        }
    }

    @Override
    public void setShutdownHook(Runnable shutdownHook) {
        this.shutdownHook = shutdownHook;
    }

    @Override
    public void publishMessage(MessageType type, String message) {
        print(type + ": " + message);
        if (type == MessageType.FATAL) {
            close();
        }
    }

    @Override
    public void roastingStarted(RoastingModel roastingModel) {
        print("Roasting started");
    }

    @Override
    public void roastingForced(RoastingModel roastingModel) {
        print("Roast start set to " + String.format("%tT", roastingModel.getStartDate()));
    }

    @Override
    public void roastingAborted(RoastingModel roastingModel) {
        print("Roasting aborted");
    }

    @Override
    public void roastingStopped(RoastingModel roastingModel) {
        print("Roasting stopped after " + roastingModel.getDuration() / 1000 + " s");
    }

    @Override
    public void roastingFinalized(RoastingModel roastingModel) {
        print("Roast saved");
    }

    @Override
    public void startDetected(RoastingModel roastingModel, Date date) {
        // A start found by the analyzer moves the roast's start to that date.
        roastingManager.forceStart(roastingModel, date);
    }

    @Override
    public void truningPointDetected(RoastingModel roastingModel, Date date) {
        roastingModel.setTurningPoint(date);
        print("Turning point detected");
    }

    @Override
    public void endDetected(RoastingModel roastingModel, Date date) {
        // Only a hint: stopping is left to the user or to an auto-stop signal.
        print("End of roast detected, enter \"stop\" to stop roasting");
    }

    @Override
    public void statusChanged(MeasurementSource source) {
        // Status events without a source are ignored.
        if (source != null) {
            print(source.getClass().getSimpleName() + (source.isReady() ? " connected" : " disconnected"));
        }
    }

    @Override
    public void autoStart() {
        // Goes through startRoasting, so the same running-roast and machine checks apply.
        runOnFxThread(this::startRoasting);
    }

    @Override
    public void autoStop() {
        // Stops and saves in one FX task, so an auto-stopped roast needs no "finish" command. If
        // nothing is running, stopRoasting only warns and finishRoasting still handles a roast
        // that was stopped earlier.
        runOnFxThread(() -> {
            stopRoasting();
            finishRoasting();
        });
    }
}
