/*
 * Checks that RoastReplayer carries a reference roast's gas changes over to a writable machine
 * control while a live roast runs. A demo factory feeds the bean-temperature channel and a device
 * simulator stands in for the machine's gas control. Both factories are fetched from, or
 * registered in, the app's global service registry before each test. Only those this test added
 * are removed afterwards. The test moves the live roast forward by putting bean-temperature
 * points, calls the replayer synchronously and reads the gas value back from the simulator.
 */
package com.pelviria.roastingintelligence.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.util.model.Unit;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.impl.DemoSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.simulation.DeviceSimulatorSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.Roast;

/** The reference's gas changes are replayed onto the writable control (the device simulator) during the roast. */
class RoastReplayerTest {

    /**
     * Holds only the factories this class registered itself, so teardown never removes one that
     * the running program had already registered.
     */
    private final List<Object> registered = new ArrayList<>();
    private DemoSourceFactory demo;
    private DeviceSimulatorSourceFactory simulator;

    @BeforeEach
    void registerFactories() {
        // as RoastingIntelligenceApp.createSourceFactories does, unless the running program (AppHarness) already did
        demo = factory(DemoSourceFactory.class, new DemoSourceFactory());
        simulator = factory(DeviceSimulatorSourceFactory.class, new DeviceSimulatorSourceFactory());
    }

    /**
     * Returns the singleton already registered for the type if there is one. Otherwise it
     * registers the fresh instance and records it for teardown.
     */
    private <T> T factory(Class<T> type, T fresh) {
        T existing = RoastingIntelligenceApp.retrieveSingleton(type);
        if (existing != null) {
            return existing;
        }
        RoastingIntelligenceApp.registerService(type, fresh);
        registered.add(fresh);
        return fresh;
    }

    @AfterEach
    void unregisterFactories() {
        // Unregisters by runtime class, which matches the registration type because each fresh
        // instance was built from exactly that class.
        registered.forEach(f -> RoastingIntelligenceApp.unregisterService(f.getClass(), f));
    }

    @Test
    void replaysReferenceGasChangeOneSecondAheadOntoTheMachine() throws Exception {
        Roast reference = new Roast();
        Curve bean = new Curve(Unit.CELSIUS);
        // Reference bean temperature falls from 200 at 0 ms to 110 at 60 000 ms, then rises to 112
        // at 66 000 ms.
        bean.putAll(Map.of(0L, 200.0, 60_000L, 110.0, 66_000L, 112.0));
        Curve gas = new Curve(Unit.PERCENT);
        // Reference gas holds at 50 until 60 000 ms and reaches 70 at 66 000 ms; this step is the
        // change to be replayed.
        gas.putAll(Map.of(0L, 50.0, 60_000L, 50.0, 66_000L, 70.0));
        reference.getCurves().put("beanTemperature", bean);
        reference.getCurves().put("gasControl", gas);

        Channel beanChannel = new Channel("beanTemperature");
        beanChannel.setSourceFactory(DemoSourceFactory.class);
        Channel gasChannel = new Channel("gasControl");
        gasChannel.setSourceFactory(DeviceSimulatorSourceFactory.class);
        RoastingModel roast = new RoastingModel(new Preferences(), new Data(), List.of(beanChannel, gasChannel), List.of());
        // Setting the start date to the initial date lets the offsets added to getInitialDate
        // below count as elapsed roast time.
        roast.setStartDate(roast.getInitialDate());
        // The simulator's first source for the gas channel is cast to a reader-writer so the
        // replayer can write to it. It is configured and opened before use.
        MeasurementReaderWriter machine = (MeasurementReaderWriter) simulator.getMeasurementSources(List.of(gasChannel))[0];
        machine.configure(List.of(gasChannel));
        machine.open();
        // as JavaFxController.replayRoasting builds it, with the commands run at once instead of on the control thread
        RoastReplayer replayer = new RoastReplayer("gasControl", "gasControl", simulator.getUnit("gasControl"), machine, roast,
                reference, Runnable::run);

        // With the live roast at 64 000 ms, which is two seconds before the reference change, the
        // gas control still reads 0.0 after the run.
        roast.put(beanChannel, new Date(roast.getInitialDate().getTime() + 64_000), 111.0);
        replayer.run();
        assertEquals(0.0, machine.getValue("gasControl"));
        // At 65 000 ms, one second before the reference's change at 66 000 ms, the run writes the
        // new value of 70.
        roast.put(beanChannel, new Date(roast.getInitialDate().getTime() + 65_000), 111.5);
        replayer.run();
        assertEquals(70.0, machine.getValue("gasControl"));
    }
}
