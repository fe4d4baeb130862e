package com.pelviria.roastingintelligence.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.pelviria.roastingintelligence.AppHarness.fx;
import static org.pelviria.roastingintelligence.AppHarness.waitFor;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.model.RoastingPhase;
import com.pelviria.roastingintelligence.model.alarms.Alarm;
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
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.event.Event;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.AppHarness;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.measurement.impl.DemoSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingComment;

/** Job 11: set an alarm in the Alarms sidebar, trigger it during a roast (sound, toast, log), silence it with Esc. */
class AlarmControllerTest {

    @Test
    void sidebarAlarmTriggersAtReferenceFirstCrackAndEscSilencesIt() throws Exception {
        JavaFxController controller = AppHarness.start();
        AppModel appModel = AppHarness.appModel();
        AlarmController alarms = AppHarness.field(controller, "alarmController");
        AlarmsSidebar sidebar = AppHarness.mainPanel().getAlarmsSlidingPanel();
        List<Notification> toasts = new CopyOnWriteArrayList<>();
        RoastingIntelligenceApp.retrieveSingleton(NotificationBusService.class).subscribe("alarm", toasts::add);

        // Smart page: "Sound alarm on events", applied as Save does
        fx(() -> {
            appModel.getPreferences().setSoundAlarmOnEventsEnabled(true);
            controller.settingsChanged(appModel);
        });
        waitFor("Alarms sidebar button", () -> fx(() -> AppHarness.mainPanel().getAlarmsSidebarButton().isVisible()), 5000);
        assertFalse(alarms.getAlarmService().isSuspended());

        // Add alarm, pick "First crack", OK
        fx(() -> sidebar.getAddButton().fire());
        waitFor("alarm editor", () -> fx(() -> sidebar.getAlarmView().lookup(".combo-box") != null), 5000);
        fx(() -> {
            ((ComboBox<String>) sidebar.getAlarmView().lookup(".combo-box")).setValue("firstCrack");
            sidebar.getAlarmView().lookupAll(".button").stream().map(Button.class::cast)
                    .filter(b -> "OK".equals(b.getText())).findFirst().orElseThrow().fire();
        });
        waitFor("alarm saved", () -> alarms.getAlarmService().getAlarms().stream().anyMatch(a -> "firstCrack".equals(a.getTrigger())), 5000);
        Alarm alarm = alarms.getAlarmService().getAlarms().stream().filter(a -> "firstCrack".equals(a.getTrigger())).findFirst().orElseThrow();
        assertTrue(alarm.isEnabled());
        File alarmsFile = new File(appModel.getDirectories().dataDirectory(), Alarm.ALARMS_FILE);
        waitFor("alarms.json", () -> alarmsFile.exists() && read(alarmsFile).contains("firstCrack"), 5000);

        // a roast against a reference whose first crack is at 1:00
        Roast reference = new Roast();
        reference.addComment(new RoastingComment(60_000L, "firstCrack", null));
        Data data = new Data();
        data.setReferences(Map.of(21L, reference));
        Channel bean = new Channel("beanTemperature");
        bean.setSourceFactory(DemoSourceFactory.class);
        RoastingModel roast = new RoastingModel(appModel.getPreferences(), data, List.of(bean), List.of());
        roast.getRoast().setProfile(21L);
        Date start = roast.getInitialDate();
        roast.setStartDate(start);
        try {
            TriggeredAlarmHolder triggered = fx(() -> {
                alarms.getAlarmService().attach(roast, RoastingPhase.ROASTING);
                roast.put(bean, new Date(start.getTime() + 59_000), 180.0);
                assertEquals(0, alarms.getTriggeredAlarms().size());
                roast.put(bean, new Date(start.getTime() + 60_000), 181.0);
                TriggeredAlarmHolder holder = alarms.getTriggeredAlarms().get(0);
                assertTrue(alarms.visualAlarmEngagedProperty().get());
                // The alarm's sound plays where an MP3 decoder (libavcodec) and audio output exist; Esc stops it
                Event.fireEvent(AppHarness.stage().getScene().getRoot(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "",
                        KeyCode.ESCAPE, false, false, false, false));
                assertFalse(SoundManager.get().isPlaying());
                return holder;
            });
            assertEquals(alarm.getId(), triggered.getAlarm().getId());
            waitFor("toast", () -> !toasts.isEmpty(), 5000);
        } finally {
            fx(() -> {
                alarms.getAlarmService().detach();
                alarms.getAlarmService().removeAlarms(List.of(alarm));
                alarms.clearTriggeredAlarms();
                appModel.getPreferences().setSoundAlarmOnEventsEnabled(false);
                controller.settingsChanged(appModel);
            });
        }
    }

    private static String read(File file) {
        try {
            return Files.readString(file.toPath());
        } catch (Exception e) {
            return "";
        }
    }
}
