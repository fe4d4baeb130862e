/*
 * Drives the running application through AppHarness to test alarms end to end. Each UI test first
 * enables the sound-alarm preference and applies it with settingsChanged, as Save does; this makes
 * the Alarms sidebar button appear. The tests then add alarms through the sidebar editor and feed
 * timed readings, on the FX thread, to a RoastingModel or MeasurementHub attached to the alarm
 * service. They assert which alarms triggered and in what order. Every test restores the
 * preference, channels, profile and alarms it changed in a finally block, because the harnessed
 * application is shared by later tests.
 */
package com.pelviria.roastingintelligence.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.pelviria.roastingintelligence.AppHarness.fx;
import static org.pelviria.roastingintelligence.AppHarness.waitFor;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.model.RoastingPhase;
import com.pelviria.roastingintelligence.model.alarms.Alarm;
import com.pelviria.roastingintelligence.model.alarms.AlarmTargetDirection;
import com.pelviria.roastingintelligence.model.notification.Notification;
import com.pelviria.roastingintelligence.service.NotificationBusService;
import com.pelviria.roastingintelligence.ui.AlarmController.TriggeredAlarmHolder;
import com.pelviria.roastingintelligence.ui.audio.SoundManager;
import com.pelviria.roastingintelligence.ui.layout.AlarmsSidebar;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.event.Event;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.AppHarness;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.MeasurementHub;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.measurement.impl.DemoSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingComment;

/** Set an alarm in the Alarms sidebar, trigger it during a roast (sound, toast, log), silence it with Esc. */
class AlarmControllerTest {

    @Test
    void sidebarAlarmsTriggerAtTimeMeasureAndFirstCrackAndEscSilencesThem() throws Exception {
        JavaFxController controller = AppHarness.start();
        AppModel appModel = AppHarness.appModel();
        AlarmController alarms = AppHarness.field(controller, "alarmController");
        AlarmsSidebar sidebar = AppHarness.mainPanel().getAlarmsSlidingPanel();
        // The bus may add toasts from another thread while waitFor polls this list from the test
        // thread, hence a copy-on-write list.
        List<Notification> toasts = new CopyOnWriteArrayList<>();
        RoastingIntelligenceApp.retrieveSingleton(NotificationBusService.class).subscribe("alarm", toasts::add);

        // Smart page: "Sound alarm on events", applied as Save does
        fx(() -> {
            appModel.getPreferences().setSoundAlarmOnEventsEnabled(true);
            controller.settingsChanged(appModel);
        });
        waitFor("Alarms sidebar button", () -> fx(() -> AppHarness.mainPanel().getAlarmsSidebarButton().isVisible()), 5000);
        // A suspended service would ignore the readings fed below.
        assertFalse(alarms.getAlarmService().isSuspended());
        openSidebar(sidebar);

        // Add alarm three times: 00:10 before "First crack"; "Bean temp." 170 from below; "Time" 00:30
        Alarm alarm = add(alarms, sidebar, "firstCrack", AlarmTargetDirection.LOWER, ".time-editor", "00:10");
        Alarm measure = add(alarms, sidebar, "beanTemperature", AlarmTargetDirection.LOWER, ".measure-editor", "170");
        Alarm time = add(alarms, sidebar, "time", null, ".time-editor", "00:30");
        assertTrue(alarm.isEnabled());
        // the list shows each alarm as its toast names it
        waitFor("row \"- 00:10 First crack\"", () -> fx(() -> sidebar.getAlarmView().lookupAll(".label").stream()
                .anyMatch(n -> "- 00:10 First crack".equals(((Label) n).getText()))), 5000);
        File alarmsFile = new File(appModel.getDirectories().dataDirectory(), Alarm.ALARMS_FILE);
        // Each value is read from the file anew, because the file is written some time after OK.
        // 30000 is 00:30 in milliseconds, and 170.0 is the measure as a double.
        waitFor("alarms.json", () -> read(alarmsFile).contains("firstCrack") && read(alarmsFile).contains("30000")
                && read(alarmsFile).contains("170.0"), 5000);
        // the sidebar is closed again, as toasts wait while it is open
        fx(() -> AppHarness.mainPanel().getAlarmsSidebarButton().fire());
        waitFor("Alarms sidebar closed", () -> fx(() -> !sidebar.isVisible()), 5000);

        // a roast against a reference whose first crack is at 1:00
        Roast reference = new Roast();
        // The reference holds only a first-crack comment at 60 000 ms. Keying it as 21 and setting
        // profile 21 on the roast is what lets the first-crack alarm find it.
        reference.addComment(new RoastingComment(60_000L, "firstCrack", null));
        Data data = new Data();
        data.setReferences(Map.of(21L, reference));
        Channel bean = new Channel("beanTemperature");
        bean.setSourceFactory(DemoSourceFactory.class);
        RoastingModel roast = new RoastingModel(appModel.getPreferences(), data, List.of(bean), List.of());
        roast.getRoast().setProfile(21L);
        Date start = roast.getInitialDate();
        // The start date is set to the initial date, so the readings below are offsets from the
        // roast start.
        roast.setStartDate(start);
        try {
            fx(() -> {
                alarms.getAlarmService().attach(roast, RoastingPhase.ROASTING);
                // At 0:29 nothing is due yet. At 0:30 the time alarm fires, at 0:50 the
                // first-crack alarm fires (60 − 10 s), and at 0:59 the bean temperature crosses
                // 170 from below (165 to 180).
                roast.put(bean, new Date(start.getTime() + 29_000), 150.0);
                roast.put(bean, new Date(start.getTime() + 30_000), 160.0);
                roast.put(bean, new Date(start.getTime() + 50_000), 165.0);
                roast.put(bean, new Date(start.getTime() + 59_000), 180.0);
                // This is the order worked out above: time, then first crack, then measure.
                assertEquals(List.of(time.getId(), alarm.getId(), measure.getId()),
                        alarms.getTriggeredAlarms().stream().map(h -> h.getAlarm().getId()).toList());
                // Index 2 is the measure alarm, the last one triggered; its sound is the one
                // checked.
                TriggeredAlarmHolder holder = alarms.getTriggeredAlarms().get(2);
                assertTrue(alarms.visualAlarmEngagedProperty().get());
                // The alarm's sound plays (an MP3 decoder, libavcodec, and an audio device are needed); Esc stops it.
                // The profile list, open when its box has the focus, would take the Esc for itself.
                assertTrue(SoundManager.get().isPlaying(holder.getIdentifier()));
                AppHarness.mainPanel().getPreparationPanel().getProfileSelect().hide();
                // The key event is fired at the scene root, so it reaches the application's own
                // Esc handling.
                Event.fireEvent(AppHarness.stage().getScene().getRoot(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "",
                        KeyCode.ESCAPE, false, false, false, false));
                // After Esc, no sound at all may still be playing, not just the one checked above.
                assertFalse(SoundManager.get().isPlaying());
            });
            // a roast without reference: the time alarm alone fires, at 00:30 of the roast
            RoastingModel plain = new RoastingModel(appModel.getPreferences(), new Data(), List.of(bean), List.of());
            plain.setStartDate(plain.getInitialDate());
            fx(() -> {
                alarms.getAlarmService().attach(plain, RoastingPhase.ROASTING);
                plain.put(bean, new Date(plain.getInitialDate().getTime() + 30_000), 160.0);
                // Triggered alarms from the first roast are kept, so this fourth entry is index 3.
                assertEquals(time.getId(), alarms.getTriggeredAlarms().get(3).getAlarm().getId());
            });
            // The toast is awaited off the FX thread, because it is delivered after the alarm
            // triggers.
            waitFor("toast", () -> !toasts.isEmpty(), 5000);
        } finally {
            fx(() -> {
                // Detaching first stops the service from reacting to the roast models before its
                // alarms and triggered list are cleared.
                alarms.getAlarmService().detach();
                alarms.getAlarmService().removeAlarms(List.of(alarm, measure, time));
                alarms.clearTriggeredAlarms();
                appModel.getPreferences().setSoundAlarmOnEventsEnabled(false);
                controller.settingsChanged(appModel);
            });
        }
    }

    @Test
    void alarmTimesReadTheSameInAZoneWithAHalfHourOffset() {
        // The default zone is JVM-wide, so it is saved here and restored in finally. Asia/Kolkata
        // is UTC+5:30, which would shift a time offset formatted as a clock time by half an hour.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            Alarm beforeFirstCrack = Alarm.eventBasedBuilder(RoastingPhase.ROASTING, "firstCrack")
                    .withTargetDirection(AlarmTargetDirection.LOWER).withTimeOffset(10_000).build();
            Alarm time = Alarm.eventBasedBuilder(RoastingPhase.ROASTING, Alarm.TIME_TRIGGER).withTimeReference(90_000).build();
            // Only the alarm counted back from an event gets the "- " prefix. Both offsets must
            // read as plain durations: 10 000 ms as 00:10 and 90 000 ms as 01:30.
            assertEquals(List.of("- 00:10 First crack", "01:30 Time"), List.of(beforeFirstCrack.toString(), time.toString()));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    void betweenBatchesATimeAlarmWaitsForItsTimeSinceTheStartOfMeasuring() throws Exception {
        JavaFxController controller = AppHarness.start();
        AppModel appModel = AppHarness.appModel();
        AlarmController alarms = AppHarness.field(controller, "alarmController");
        fx(() -> {
            appModel.getPreferences().setSoundAlarmOnEventsEnabled(true);
            controller.settingsChanged(appModel);
        });
        // a profile with a reference roast is picked, as between batches before the next roast
        AppHarness.selectMachine();
        // The sync is invoked only when reference 22 is not loaded yet. It is then awaited for up
        // to 30 s, longer than the other waits.
        if (!appModel.getData().getReferences().containsKey(22L)) {
            fx(() -> AppHarness.invoke(controller, "syncAll"));
        }
        waitFor("reference of profile 22", () -> appModel.getData().getReferences().containsKey(22L), 30_000);
        ComboBox<Profile> profileSelect = AppHarness.mainPanel().getPreparationPanel().getProfileSelect();
        // The current profile is kept so the finally block can put it back.
        Profile previous = fx(profileSelect::getValue);
        fx(() -> profileSelect.setValue(appModel.getData().getProfiles().get(22L)));
        // a pre-roasting alarm at 00:40, and live values measured 0:10 and 0:41 after measuring began
        Alarm time = Alarm.eventBasedBuilder(RoastingPhase.BETWEEN_BATCHES, "time").withTimeReference(40_000)
                .withoutAudibleFeedback().build();
        // the hub measures the bean temperature of a demo source
        List<Channel> channels = appModel.getPreferences().getChannels();
        Channel bean = new Channel("beanTemperature");
        bean.setSourceFactory(DemoSourceFactory.class);
        // Before the hub is built, the channels are replaced by the one demo bean channel; the
        // original list is restored in finally.
        appModel.getPreferences().setChannels(List.of(bean));
        MeasurementHub hub = new MeasurementHub(AppHarness.roastingManager(), appModel, Set.of(), controller, controller);
        // Offsets count from the hub's start of measuring, since no roast has started between
        // batches.
        long start = hub.getStartDate().getTime();
        try {
            fx(() -> {
                alarms.getAlarmService().addAlarms(time);
                alarms.getAlarmService().attach(hub, RoastingPhase.BETWEEN_BATCHES);
                // At 0:10 the 00:40 alarm is not due. At 0:41, the next reading, it is past due
                // and must be in the triggered list.
                hub.put(bean, new Date(start + 10_000), 150.0);
                assertFalse(alarms.getTriggeredAlarms().stream().anyMatch(h -> h.getAlarm().getId().equals(time.getId())),
                        "00:40 alarm triggered at 0:10");
                hub.put(bean, new Date(start + 41_000), 151.0);
                assertTrue(alarms.getTriggeredAlarms().stream().anyMatch(h -> h.getAlarm().getId().equals(time.getId())),
                        "00:40 alarm not triggered at 0:41");
            });
        } finally {
            fx(() -> {
                alarms.getAlarmService().detach();
                alarms.getAlarmService().removeAlarms(List.of(time));
                alarms.clearTriggeredAlarms();
                profileSelect.setValue(previous);
                appModel.getPreferences().setChannels(channels);
                appModel.getPreferences().setSoundAlarmOnEventsEnabled(false);
                controller.settingsChanged(appModel);
            });
            // The hub is stopped outside the FX block, after the preferences it read are restored.
            hub.stop();
        }
    }

    @Test
    void addAfterCancelOnAnEmptyListOpensTheEditorAgain() throws Exception {
        JavaFxController controller = AppHarness.start();
        AppModel appModel = AppHarness.appModel();
        AlarmController alarms = AppHarness.field(controller, "alarmController");
        AlarmsSidebar sidebar = AppHarness.mainPanel().getAlarmsSlidingPanel();
        fx(() -> {
            appModel.getPreferences().setSoundAlarmOnEventsEnabled(true);
            controller.settingsChanged(appModel);
        });
        waitFor("Alarms sidebar button", () -> fx(() -> AppHarness.mainPanel().getAlarmsSidebarButton().isVisible()), 5000);
        openSidebar(sidebar);
        // Starting from an empty list is the case under test: the editor row must reopen after
        // Cancel has emptied the list again.
        fx(() -> alarms.getAlarmService().removeAlarms(List.copyOf(alarms.getAlarmService().getAlarms())));
        ListView<Alarm> view = sidebar.getAlarmView();
        waitFor("no alarms", () -> fx(() -> view.getItems().isEmpty()), 5000);
        try {
            // Add and Cancel twice over, then Add opens the editor again
            for (int i = 0; i < 2; i++) {
                fx(() -> sidebar.getAddButton().fire());
                // The editor is shown inside the list view, so its combo box appearing there is
                // the sign that it is open.
                waitFor("alarm editor", () -> fx(() -> view.lookup(".combo-box") != null), 5000);
                fx(() -> view.lookupAll(".button").stream().map(Button.class::cast)
                        .filter(b -> "Cancel".equals(b.getText())).findFirst().orElseThrow().fire());
                // An empty item list after Cancel shows that the editor row was removed and no
                // alarm was kept.
                waitFor("editor closed", () -> fx(() -> view.getItems().isEmpty()), 5000);
            }
            Alarm time = add(alarms, sidebar, "time", null, ".time-editor", "00:40");
            File alarmsFile = new File(appModel.getDirectories().dataDirectory(), Alarm.ALARMS_FILE);
            // 40000 is 00:40 in milliseconds, persisted once OK saves the alarm.
            waitFor("alarms.json", () -> read(alarmsFile).contains("40000"), 5000);
            fx(() -> alarms.getAlarmService().removeAlarms(List.of(time)));
        } finally {
            fx(() -> {
                appModel.getPreferences().setSoundAlarmOnEventsEnabled(false);
                controller.settingsChanged(appModel);
            });
            // Turning the preference off closes the sidebar. The test waits for this so the next
            // test starts with it closed.
            waitFor("Alarms sidebar closed", () -> fx(() -> !sidebar.isVisible()), 5000);
        }
    }

    /** The Alarms sidebar button opens the sidebar, as a user does before adding alarms. */
    private static void openSidebar(AlarmsSidebar sidebar) {
        fx(() -> {
            // The same button toggles the sidebar (the first test also closes it with this
            // button), so it is fired only when the sidebar is hidden.
            if (!sidebar.isVisible()) {
                AppHarness.mainPanel().getAlarmsSidebarButton().fire();
            }
        });
        waitFor("Alarms sidebar", () -> fx(sidebar::isVisible), 5000);
    }

    /** Add alarm, pick the trigger and direction, type the value into the field shown for it, OK. */
    private static Alarm add(AlarmController alarms, AlarmsSidebar sidebar, String trigger,
            AlarmTargetDirection direction, String field, String text) {
        ListView<Alarm> view = sidebar.getAlarmView();
        fx(() -> sidebar.getAddButton().fire());
        // Editor controls are looked up only after the editor has appeared in the list view.
        waitFor("alarm editor", () -> fx(() -> view.lookup(".combo-box") != null), 5000);
        fx(() -> {
            ((ComboBox<String>) view.lookup(".combo-box")).setValue(trigger);
            // The second combo box is the direction. Time alarms pass null and leave it unset.
            if (direction != null) {
                ((ComboBox<AlarmTargetDirection>) view.lookupAll(".combo-box").toArray()[1]).setValue(direction);
            }
            // The field argument is the style class of the editor shown for the chosen trigger,
            // such as .time-editor or .measure-editor. The text field is looked up inside it.
            TextField input = (TextField) view.lookup(field + " .text-field");
            input.setText(text);
            // commitValue turns the typed text into the field's formatter value before OK reads
            // it.
            input.commitValue();
            view.lookupAll(".button").stream().map(Button.class::cast)
                    .filter(b -> "OK".equals(b.getText())).findFirst().orElseThrow().fire();
        });
        // Saving is awaited through the service. The first alarm with this trigger is returned, so
        // each call in a test uses a different trigger.
        waitFor("alarm saved", () -> alarms.getAlarmService().getAlarms().stream().anyMatch(a -> trigger.equals(a.getTrigger())), 5000);
        return alarms.getAlarmService().getAlarms().stream().filter(a -> trigger.equals(a.getTrigger())).findFirst().orElseThrow();
    }

    /**
     * Returns an empty string when the file is missing or unreadable, so waitFor keeps polling
     * instead of failing.
     */
    private static String read(File file) {
        try {
            return Files.readString(file.toPath());
        } catch (Exception e) {
            return "";
        }
    }
}
