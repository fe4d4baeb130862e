/*
 * Tests StorageServiceImpl against files in a JUnit temporary directory that has an outbox folder
 * inside it. The first test saves preferences that mix general settings with machine settings. It
 * reads them back through loadPreferences and loadMachinePreferences, joins the two halves again
 * and saves once more to check that the files come out byte-identical. The second test round-trips
 * alarms and live goals, checks the fall-back when the alarms file is broken, and checks that
 * saved files are mirrored in the outbox.
 */
package com.pelviria.roastingintelligence.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.model.RoastingPhase;
import com.pelviria.roastingintelligence.model.alarms.Alarm;
import com.pelviria.roastingintelligence.model.livegoals.LiveGoal;
import com.pelviria.util.model.Unit;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.measurement.impl.GenericModbusTcpSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.remote.Version;

class StorageServiceImplTest {

    /**
     * JUnit injects a fresh directory into this instance field for each test method, so no file
     * saved by one test is seen by the other.
     */
    @TempDir
    File dir;

    private StorageServiceImpl storage() {
        return new StorageServiceImpl(new Version("5.20"), dir, new File(dir, "outbox"));
    }

    @Test
    void preferencesWrittenByTheProgramReadBackTheSame() throws Exception {
        // The outbox folder is created here by the test before the first save, so the copies
        // checked at the end of the test have a folder to go into.
        new File(dir, "outbox").mkdirs();
        GenericModbusTcpSourceFactory factory = new GenericModbusTcpSourceFactory();
        // The factory is registered as the MeasurementSourceFactory service before any preferences
        // that refer to its class are saved or loaded.
        RoastingIntelligenceApp.registerService(MeasurementSourceFactory.class, factory);

        Preferences preferences = new Preferences();
        preferences.setPreferredUnit(Unit.FAHRENHEIT);
        preferences.setLocale(Locale.GERMANY);
        preferences.setSelectedMachineId(7L);
        preferences.setPreFill("gas", true);
        Channel channel = new Channel("beanTemperature");
        channel.setSourceFactory(GenericModbusTcpSourceFactory.class);
        channel.setColor(new Color(0x1f77b4));
        preferences.setChannels(List.of(channel));
        Set<SourceParameter> parameters = preferences.merge(factory);
        parameters.stream().filter(p -> p.getName().equals("port")).forEach(p -> p.setValue("1502"));
        // Source configurations are keyed by the factory's simple class name.
        preferences.getSourceConfigurations().put(factory.getClass().getSimpleName(), parameters);

        StorageServiceImpl storage = storage();
        storage.savePreferences(preferences);
        // The exact text of both files is kept for comparison with the second save at the end of
        // the test.
        String preferencesJson = Files.readString(new File(dir, "preferences.json").toPath());
        String machineJson = Files.readString(new File(dir, "machine.json").toPath());

        // The two halves are loaded separately. Unit and locale are checked on the general half;
        // channels and source parameters are checked on the machine half.
        Preferences general = storage.loadPreferences();
        Preferences machine = storage.loadMachinePreferences();
        // The unit set through setPreferredUnit is read back through getTemperatureUnit.
        assertEquals(Unit.FAHRENHEIT, general.getTemperatureUnit());
        assertEquals(Locale.GERMANY, general.getLocale());
        assertEquals(GenericModbusTcpSourceFactory.class, machine.getChannels().get(0).getSourceFactory());
        // The port value survives only if the saved source configuration is merged back over the
        // factory's parameters.
        assertEquals("1502", machine.merge(factory).stream().filter(p -> p.getName().equals("port")).findFirst().get().getValue());

        // the machine part completes the general part, as at start-up
        general.setSourceConfigurations(machine.getSourceConfigurations());
        general.setChannels(machine.getChannels());
        general.setStates(machine.getStates());
        storage.savePreferences(general);
        // A byte-for-byte match means that splitting the preferences into two files and joining
        // them again loses nothing and changes no order.
        assertEquals(preferencesJson, Files.readString(new File(dir, "preferences.json").toPath()));
        assertEquals(machineJson, Files.readString(new File(dir, "machine.json").toPath()));
        // Saving also mirrors preferences.json into the outbox with identical content.
        assertEquals(preferencesJson, Files.readString(new File(dir, "outbox/preferences.json").toPath()));
    }

    @Test
    void alarmsAndLiveGoalsRoundTripAndFallBackToTheBackup() throws Exception {
        new File(dir, "outbox").mkdirs();
        StorageServiceImpl storage = storage();
        // Before anything is saved there is no alarms file, and loadAlarms returns null rather
        // than an empty list.
        assertNull(storage.loadAlarms());

        Alarm firstCrack = Alarm.eventBasedBuilder(RoastingPhase.ROASTING, "firstCrack").build();
        Alarm hot = Alarm.measureBasedBuilder(RoastingPhase.ROASTING, "beanTemperature", new Measure(200d, Unit.CELSIUS)).build();
        storage.saveAlarms(List.of(firstCrack));
        storage.saveAlarms(List.of(firstCrack, hot));
        assertEquals(List.of(firstCrack, hot), storage.loadAlarms());
        assertEquals(List.of(firstCrack, hot), storage().loadAlarms());

        // a broken file: the previous save is used
        Files.writeString(new File(dir, "alarms.json").toPath(), "{\"alarms\": [");
        assertEquals(List.of(firstCrack), storage.loadAlarms());

        LiveGoal goal = LiveGoal.curveBasedBuilder("beanTemperature").build();
        storage.saveLiveGoals(List.of(goal));
        assertEquals(List.of(goal), storage.loadLiveGoals());
        // Live goals are mirrored into the outbox just as preferences are, with the same text.
        assertEquals(Files.readString(new File(dir, "livegoals.json").toPath()),
                Files.readString(new File(dir, "outbox/livegoals.json").toPath()));
    }
}
