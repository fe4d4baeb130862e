package org.pelviria.roastingintelligence;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.pelviria.roastingintelligence.AppHarness.field;
import static org.pelviria.roastingintelligence.AppHarness.fx;
import static org.pelviria.roastingintelligence.AppHarness.waitFor;

import com.pelviria.roastingintelligence.ui.JavaFxController;
import com.pelviria.util.model.Unit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.measurement.MeasurementMonitor;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.impl.simulation.DeviceSimulatorSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Curve;

/**
 * Replay: with the gas control on the device simulator (no demo mode) and profile 22, whose reference
 * (with a gas curve) the stand-in serves, Ctrl+Enter starts a replay roast and the reference's gas values are
 * written to the simulator; Shift+Ctrl+A switches the replay off.
 */
class ReplayTest {

    private static final long TIMEOUT = 30_000;

    /**
     * What the Preferences' measurement page sets up and the program joins at its next start (proceedLogin): the
     * gas control on the device simulator, measured by the program's hub and bound to the gas slider.
     */
    private static synchronized MeasurementReaderWriter simulatedGas() {
        JavaFxController controller = AppHarness.start();
        AppModel app = AppHarness.appModel();
        MeasurementHub hub = field(controller, "measurementHub");
        // A source from an earlier call is reused, so the hub never holds two simulator sources.
        MeasurementSource existing = hub.getMeasurementSources().stream()
                .filter(s -> s.getFactory() instanceof DeviceSimulatorSourceFactory).findFirst().orElse(null);
        if (existing != null) {
            return (MeasurementReaderWriter) existing;
        }
        return fx(() -> {
            Channel gas = new Channel("gasControl");
            gas.setSourceFactory(DeviceSimulatorSourceFactory.class);
            gas.setColor(java.awt.Color.GREEN);
            List<Channel> channels = new ArrayList<>(app.getPreferences().getChannels());
            // Any gasControl channel already in the preferences is replaced, so the name appears
            // once.
            channels.removeIf(c -> gas.getName().equals(c.getName()));
            channels.add(gas);
            app.getPreferences().setChannels(channels);
            // This hub is built only to create monitors for the simulator factory. Its monitors
            // are moved to the program's hub below, so values reach the running hub and not this
            // one.
            MeasurementHub simulatorHub = new MeasurementHub(AppHarness.roastingManager(), app,
                    Set.of(RoastingIntelligenceApp.retrieveSingleton(DeviceSimulatorSourceFactory.class)), controller, controller);
            Map<MeasurementSource, MeasurementMonitor> monitors = field(simulatorHub, "_monitors");
            monitors.values().forEach(m -> {
                m.removeModel(simulatorHub);
                m.addModel(hub);
            });
            AppHarness.<Map<MeasurementSource, MeasurementMonitor>>field(hub, "_monitors").putAll(monitors);
            // The monitors start only after the move, so no value is reported to the temporary
            // hub.
            monitors.values().forEach(MeasurementMonitor::start);
            // The temporary hub was given a single factory, so its first monitored source is the
            // simulator.
            MeasurementReaderWriter source = (MeasurementReaderWriter) monitors.keySet().iterator().next();
            AppHarness.mainPanel().getGasControl().setSource(source, "gasControl", Unit.PERCENT);
            // Listeners of the settings see the new channel list.
            app.fireSettingsChanged();
            return source;
        });
    }

    @Test
    void replayWritesTheReferenceGasToTheSimulator() {
        MeasurementReaderWriter simulator = simulatedGas();
        AppModel app = AppHarness.appModel();
        AppHarness.selectMachine();
        // An earlier test may already have synced the reference, so the sync runs only when it is
        // missing.
        if (!app.getData().getReferences().containsKey(22L)) {
            // the profiles of the machine and their references come with the next sync
            fx(() -> AppHarness.invoke(AppHarness.start(), "syncAll"));
        }
        waitFor("reference of profile 22", () -> app.getData().getReferences().containsKey(22L), TIMEOUT);
        Curve referenceGas = app.getData().getReferences().get(22L).getCurves().get("gasControl");
        fx(() -> AppHarness.mainPanel().getPreparationPanel().getProfileSelect().setValue(app.getData().getProfiles().get(22L)));
        // Replay only becomes available once a profile with a reference is selected.
        waitFor("Replay button", () -> DemoRoastTest.state().isReplayAvailable(), TIMEOUT);
        // Starting from 0 means a value above 40 can only come from the replay.
        simulator.setValue("gasControl", 0.0);
        DemoRoastTest.key(KeyCode.ENTER, false, true);
        try {
            waitFor("replay started", () -> DemoRoastTest.state().isReplayStarted(), TIMEOUT);
            // the reference's start value is written at once, its rising gas one second ahead of the roast
            waitFor("replayed gas", () -> simulator.getValue("gasControl") != null && simulator.getValue("gasControl") > 40.0,
                    TIMEOUT);
            // The written value must be one of the reference curve's own values, not any other
            // number above 40.
            assertTrue(referenceGas.containsValue(simulator.getValue("gasControl")));
            DemoRoastTest.key(KeyCode.A, true, true);
            assertFalse(fx(() -> DemoRoastTest.state().isReplaying()));
        } finally {
            // The roast is aborted even when an assertion fails, so the next test does not start
            // during a roast.
            DemoRoastTest.abortRoast();
        }
    }
}
