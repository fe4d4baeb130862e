/*
 * Checks the demo source, which replays a recorded roast file found in the user's home directory.
 * Each test points user.home at a fresh temporary folder and registers the factory the way the
 * application does. Both changes are undone afterwards, so later tests see the real home and no
 * leftover service. One test copies the bundled demo-roast.json there and checks the replayed
 * values; the other leaves the folder empty and checks the error.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviria.roastingintelligence.Preferences;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;

class DemoSourceFactoryTest {

    @TempDir
    Path home;

    private String userHome;
    private MeasurementSourceFactory factory;

    /**
     * user.home is a JVM-wide property, so the original is kept here and put back in tearDown;
     * without that every later test would see the temporary folder.
     */
    @BeforeEach
    void setUp() throws Exception {
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        // as RoastingIntelligenceApp.createSourceFactories and setupSourceFactories do
        factory = DemoSourceFactory.class.getConstructor().newInstance();
        // The factory is registered under both the interface and its concrete class, and tearDown
        // removes both entries.
        RoastingIntelligenceApp.registerService(MeasurementSourceFactory.class, factory);
        RoastingIntelligenceApp.registerService(factory.getClass(), factory);
        factory.setup(new Preferences().merge(factory));
    }

    @AfterEach
    void tearDown() {
        RoastingIntelligenceApp.unregisterService(MeasurementSourceFactory.class, factory);
        RoastingIntelligenceApp.unregisterService(DemoSourceFactory.class, factory);
        System.setProperty("user.home", userHome);
    }

    @Test
    void replaysDemoRoastToListener() throws Exception {
        // The file has to be in place before getMeasurementSources is called, because, as the
        // second test shows, that call already fails when it is missing.
        try (InputStream in = getClass().getResourceAsStream("/demo-roast.json")) {
            Files.copy(in, home.resolve("demo-roast.json"));
        }
        Channel channel = new Channel("beanTemperature");
        channel.setSourceFactory(DemoSourceFactory.class);
        MeasurementSource source = factory.getMeasurementSources(List.of(channel))[0];
        source.configure(List.of(channel));
        List<Map<String, Double>> received = new ArrayList<>();
        source.addMeasurementListener(s -> received.add(s.getValues()));

        // The assertions follow open with no wait, so they rely on open having delivered the first
        // sample to the listener and moved the replay on by one second.
        source.open();

        assertTrue(source.isReady());
        // the recorded charge temperature, then one second later on the line to the 10 s sample
        assertEquals(200.0, received.get(0).get("beanTemperature"), 1e-9);
        // One tenth of the way from 200.0 at 0 s to 162.7 at 10 s: 200.0 - 3.73 = 196.27.
        assertEquals(200.0 + (162.7 - 200.0) / 10, source.getValues().get("beanTemperature"), 1e-9);
    }

    @Test
    void missingDemoRoastNamesTheFile() {
        // With no file in the temporary home, asking for sources fails even for an empty channel
        // list, and the message carries the full path that was tried.
        RuntimeException ex = assertThrows(RuntimeException.class, () -> factory.getMeasurementSources(List.of()));
        assertEquals("Error loading " + home.resolve("demo-roast.json"), ex.getMessage());
    }
}
