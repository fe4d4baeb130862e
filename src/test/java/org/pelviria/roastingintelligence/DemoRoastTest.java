/*
 * Drives the signed-in program through a demo setup and then through roasts made by keyboard
 * shortcuts. demo() rewires the program once per JVM: channels fed by the demo source factory,
 * time lapse, demo mode, a file persister in a temporary folder, and a read-only connection put
 * into the roasting manager, the controller and its sync service. Each test calls demo() first and
 * starts roasts with startRoast. Every roast it starts ends through stopAndFinish or, in a finally
 * block, abortRoast, so the next test finds the program in its SETUP phase. Checks read the
 * program's private state through AppHarness.field and drive its dialogs from the test thread.
 */
package org.pelviria.roastingintelligence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.pelviria.roastingintelligence.AppHarness.field;
import static org.pelviria.roastingintelligence.AppHarness.fx;
import static org.pelviria.roastingintelligence.AppHarness.invoke;
import static org.pelviria.roastingintelligence.AppHarness.waitFor;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pelviria.roastingintelligence.ui.JavaFxApplicationState;
import com.pelviria.roastingintelligence.ui.JavaFxController;
import com.pelviria.roastingintelligence.ui.PermissionNotificationController;
import com.pelviria.roastingintelligence.ui.components.ChannelStatusLabel;
import com.pelviria.roastingintelligence.ui.components.MeasureEditor;
import com.pelviria.roastingintelligence.ui.components.UserPanel;
import com.pelviria.roastingintelligence.ui.layout.FinishPanel;
import com.pelviria.roastingintelligence.ui.layout.PreferencesWindowController;
import com.pelviria.roastingintelligence.ui.layout.PreparationPanel;
import com.pelviria.roastingintelligence.ui.layout.preferences.ConfigurationPreferencesPage;
import com.pelviria.util.model.Unit;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.text.Text;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.measurement.MeasurementMonitor;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.impl.DemoSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.remote.CsarConnectionImpl;
import org.pelviria.roastingintelligence.remote.ReadOnlyConnection;
import org.pelviria.roastingintelligence.service.impl.FilePersister;
import org.pelviria.roastingintelligence.ui.chart.CurveChart;

/**
 * The demo roast replayed as the machine with time lapse, preparing a batch, starting,
 * commenting, stopping, finishing and syncing a roast (demo mode keeps it locally), and the between-batch protocol.
 * Every roast started here is finished or aborted before the test ends.
 */
class DemoRoastTest {

    /**
     * Limit for each wait on the program here, in milliseconds.
     */
    private static final long TIMEOUT = 30_000;
    /**
     * Holds the demo persister's outbox and sent folders; demo() empties it before use.
     */
    private static final File DEMO = new File(FileUtils.getTempDirectory(), "roastingintelligence-demo");
    /**
     * Set once the demo setup has fully succeeded; read and written only inside the synchronized
     * demo().
     */
    private static boolean demo;

    /**
     * What the user sets up in the Preferences window opened with Shift (machine, "Demo sensor" on the bean
     * temperature, time lapse) and the program applies at its next start: the demo source measured through the
     * program's MeasurementHub, the read-only connection and the outbox in the temporary folder. Only the restart is
     * left out (it would end the test JVM).
     */
    static synchronized JavaFxController demo() {
        JavaFxController controller = AppHarness.start();
        // Only the first successful call rewires the program; later calls just return the
        // controller.
        if (!demo) {
            AppModel app = AppHarness.appModel();
            // Machine 1 must be in the synced data before it is selected below.
            waitFor("machines", () -> app.getData().getMachines().containsKey(1L), TIMEOUT);
            CsarConnectionImpl connection = (CsarConnectionImpl) AppHarness.connection();
            ReadOnlyConnection readOnly = new ReadOnlyConnection(field(connection, "_clientVersion"),
                    field(connection, "_baseUri"));
            readOnly.init(field(connection, "_authenticator"));
            readOnly.open();
            // The whole rewiring runs in a single FX call, so the FX thread handles no other event
            // between its steps.
            fx(() -> {
                Channel bean = new Channel("beanTemperature");
                bean.setSourceFactory(DemoSourceFactory.class);
                bean.setRorEnabled(true);
                bean.setColor(java.awt.Color.RED);
                Channel gas = new Channel("gas");
                gas.setSourceFactory(DemoSourceFactory.class);
                gas.setColor(java.awt.Color.BLUE);
                app.getPreferences().setSelectedMachineId(1L);
                // A copy of the current channels; each removeIf drops any channel of the same
                // name, so every name ends up once, with the demo source.
                List<Channel> channels = new ArrayList<>(app.getPreferences().getChannels());
                channels.removeIf(c -> bean.getName().equals(c.getName()) || gas.getName().equals(c.getName()));
                channels.add(bean);
                channels.add(gas);
                // and on the exhaust temperature and airflow, the rest of Roaster 15's measured channels
                for (String name : List.of("exhaustTemperature", "airflow")) {
                    Channel channel = new Channel(name);
                    channel.setSourceFactory(DemoSourceFactory.class);
                    channel.setColor(java.awt.Color.GREEN);
                    channels.removeIf(c -> name.equals(c.getName()));
                    channels.add(channel);
                }
                app.getPreferences().setChannels(channels);
                app.getPreferences().setTimeLapseEnabled(true);
                app.setDemoMode(true);
                // Emptied first, so the outbox and sent checks below see only files of this run.
                FileUtils.deleteDirectory(DEMO);
                new File(DEMO, "sent").mkdirs();
                new File(DEMO, "outbox").mkdirs();
                // Roasts are written to outbox and, once synced, moved to sent, both under the
                // temporary folder.
                FilePersister persister = new FilePersister(field(connection, "_clientVersion"), new File(DEMO, "outbox"),
                        new File(DEMO, "sent"));
                // The app model and the roasting manager share the one persister, so saving and
                // syncing see the same files.
                app.setRoastPersister(persister);
                AppHarness.roastingManager().setRoastPersister(persister);
                AppHarness.roastingManager().setConnection(readOnly);
                set(controller, "connection", readOnly);
                set(field(controller, "syncService"), "_connection", readOnly);
                // The new hub is built only for the monitors it creates for the demo source
                // factory. Each monitor is moved from it to the program's hub and registered in
                // that hub's monitor map before starting, so the demo values reach the program's
                // own hub.
                MeasurementHub hub = field(controller, "measurementHub");
                MeasurementHub demoHub = new MeasurementHub(AppHarness.roastingManager(), app,
                        Set.of(RoastingIntelligenceApp.retrieveSingleton(DemoSourceFactory.class)), controller, controller);
                Map<MeasurementSource, MeasurementMonitor> monitors = field(demoHub, "_monitors");
                monitors.values().forEach(m -> {
                    m.removeModel(demoHub);
                    m.addModel(hub);
                });
                AppHarness.<Map<MeasurementSource, MeasurementMonitor>>field(hub, "_monitors").putAll(monitors);
                monitors.values().forEach(MeasurementMonitor::start);
                app.updateAutoStartMode();
                app.fireSettingsChanged();
                // Starts a sync of everything; the waits below end once machine data and
                // permission have arrived.
                invoke(controller, "syncAll");
                return null;
            });
            // Profile 21 is the one startRoast picks by default, so it must be loaded first.
            waitFor("profiles of the machine", () -> app.getData().getProfiles().containsKey(21L), TIMEOUT);
            PermissionNotificationController permission = field(controller, "permissionNotificationController");
            waitFor("permission for the machine", () -> fx(() -> permission.riPermissionGrantedProperty().get()), TIMEOUT);
            // Set only after every wait passed; if one failed, the next caller runs the setup
            // again.
            demo = true;
        }
        return controller;
    }

    /**
     * Looks only in the object's own class, unlike AppHarness.field, so the field must be declared
     * there and not in a superclass.
     */
    private static void set(Object owner, String name, Object value) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    /**
     * Fires a key press with no character on the main window's scene, on the FX thread, and waits
     * for it to be handled.
     */
    static void key(KeyCode code, boolean shift, boolean control) {
        fx(() -> Event.fireEvent(AppHarness.stage().getScene(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, shift, control,
                false, false)));
    }

    static JavaFxApplicationState state() {
        return field(AppHarness.start(), "state");
    }

    /**
     * Read anew on each call, so it returns whatever roasting model the controller holds at that
     * moment.
     */
    private static RoastingModel roast() {
        return field(AppHarness.start(), "roastingModel");
    }

    /**
     * Picks the profile (its lot and start weight follow) and starts the roast with Ctrl+Enter; the program then
     * detects the charge, or a second Ctrl+Enter forces the start.
     */
    private static RoastingModel startRoast() {
        return startRoast(21L);
    }

    /**
     * Setting the profile is enough: its lot and start weight follow from it.
     */
    private static RoastingModel startRoast(long profileId) {
        AppModel app = AppHarness.appModel();
        fx(() -> AppHarness.mainPanel().getPreparationPanel().getProfileSelect()
                .setValue(app.getData().getProfiles().get(profileId)));
        // The first Ctrl+Enter starts the roast; the second forces the start in case the charge
        // has not been detected yet.
        key(KeyCode.ENTER, false, true);
        waitFor("roast started", () -> state().getRoastInProgress(), TIMEOUT);
        key(KeyCode.ENTER, false, true);
        waitFor("roasting", () -> state().getPhase() == JavaFxApplicationState.Phase.ROASTING, TIMEOUT);
        return roast();
    }

    /** Ctrl+Esc, then "Discard" in the program's confirmation. */
    static void abortRoast() {
        // Posted with runLater, because the confirmation may block the key handling until it is
        // answered, and fx would wait for that.
        Platform.runLater(() -> Event.fireEvent(AppHarness.stage().getScene(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "",
                KeyCode.ESCAPE, false, true, false, false)));
        waitFor("abort confirmation", () -> discardButton() != null, TIMEOUT);
        // Pressing OK here means Discard; the wait below confirms the program went back to SETUP.
        fx(() -> discardButton().fire());
        waitFor("setup after abort", () -> state().getPhase() == JavaFxApplicationState.Phase.SETUP, TIMEOUT);
    }

    private static Button discardButton() {
        // Takes the OK button of the first window whose root is a DialogPane, so it expects the
        // abort confirmation to be the only dialog open.
        return fx(() -> Window.getWindows().stream().filter(w -> w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
                .map(w -> (Button) ((DialogPane) w.getScene().getRoot()).lookupButton(ButtonType.OK)).findFirst().orElse(null));
    }

    /** Stops with Shift+Enter twice (the second press confirms), fills the finish panel and saves with Shift+Ctrl+Enter. */
    private static void stopAndFinish(double endWeight, String notes) {
        // Two presses, because the second one confirms the stop.
        key(KeyCode.ENTER, true, false);
        key(KeyCode.ENTER, true, false);
        waitFor("stopped", () -> state().getPhase() == JavaFxApplicationState.Phase.STOPPED, TIMEOUT);
        FinishPanel finish = field(AppHarness.start(), "finishPanel");
        // the weights are shown in the start weight's unit
        assertEquals(Unit.KG, fx(() -> ((MeasureEditor) finish.lookup("#endWeightEditor")).getUnit()));
        fx(() -> {
            finish.setEndWeight(endWeight);
            finish.setRoastValue1(55);
            finish.setNotes(notes);
        });
        // Shift+Ctrl+Enter saves the finished roast, which brings the program back to SETUP.
        key(KeyCode.ENTER, true, true);
        waitFor("setup after finish", () -> state().getPhase() == JavaFxApplicationState.Phase.SETUP, TIMEOUT);
    }

    @Test
    void demoReplaysTheShippedRoastInTimeLapse() {
        JavaFxController controller = demo();
        // Preferences opened with Shift offer the demo options
        fx(() -> {
            // Sets the controller's shift flag directly, as if Shift were held when the
            // preferences open.
            AppHarness.<AtomicBoolean>field(controller, "shiftDown").set(true);
            invoke(controller, "showPreferences");
        });
        PreferencesWindowController preferences = field(controller, "preferencesController");
        assertTrue(fx(() -> preferences.getPage(ConfigurationPreferencesPage.class).getShowDemoOptions()));
        // The cast passes one null argument; without it the varargs array itself would be null and
        // the method lookup would fail on its length.
        fx(() -> invoke(controller, "hidePreferences", (Object) null));

        MeasurementHub hub = field(controller, "measurementHub");
        Channel bean = AppHarness.appModel().getChannel("beanTemperature");
        SortedMap<Long, Double> values = hub.getCurveModel(bean).getRootModel().getValues();
        long realStart = System.currentTimeMillis();
        // The curve's last timestamp when the check begins, or 0 if nothing was measured yet.
        long startKey = fx(() -> values.isEmpty() ? 0L : values.lastKey());
        // Waits for 10,000 ms of demo time beyond that key.
        waitFor("10 s of the demo roast", () -> fx(() -> values.lastKey() - startKey) >= 10_000, TIMEOUT);
        // ten demo seconds each real second: far more than the real time has passed
        assertTrue(System.currentTimeMillis() - realStart < 5_000);
        // Each replayed bean temperature must lie within 80 to 250.
        assertTrue(fx(() -> values.values().stream().allMatch(v -> v >= 80 && v <= 250)));
    }

    @Test
    void preparesTheScheduledBatch() {
        demo();
        AppModel app = AppHarness.appModel();
        waitFor("scheduled batch of the stand-in data", () -> scheduled() != null, TIMEOUT);
        Scheduled scheduled = scheduled();
        PreparationPanel preparation = AppHarness.mainPanel().getPreparationPanel();
        // The worker choice is the user panel's third child.
        @SuppressWarnings("unchecked")
        ComboBox<String> workers = (ComboBox<String>) preparation.getUserPanel().getChildren().get(2);
        // Selecting the batch in the production list makes it the app model's current batch,
        // checked just below.
        fx(() -> AppHarness.mainPanel().getProductionList().getSelectionModel().select(scheduled));
        try {
            assertEquals(scheduled, app.getCurrentScheduled());
            assertEquals("House Espresso", fx(() -> preparation.getProfileSelect().getValue().getName()));
            assertEquals(31L, fx(() -> preparation.getSelectedLots()[0].getId()));
            assertEquals(12.0, fx(() -> preparation.getStartWeight()));
            // the roasting person picked in the user panel roasts the batch
            fx(() -> workers.setValue("Sam Second"));
            assertEquals("Sam Second", app.getWorker());
        } finally {
            fx(() -> {
                workers.setValue(UserPanel.CURRENT_USER_SELECTION);
                AppHarness.mainPanel().getProductionList().getSelectionModel().clearSelection();
            });
        }
        // Back on the current-user entry, the worker is the signed-in user again.
        assertEquals(app.getUserName(), app.getWorker());
        assertNull(app.getCurrentScheduled());
    }

    /**
     * The listed scheduled batch with id 41, or null while it is not there.
     */
    private static Scheduled scheduled() {
        return fx(() -> AppHarness.mainPanel().getProductionList().getItems().stream()
                .filter(i -> i instanceof Scheduled && ((Scheduled) i).getId() == 41L).map(Scheduled.class::cast)
                .findFirst().orElse(null));
    }

    @Test
    void startsByShortcutWithChartAndTimer() {
        MeasurementHub hub = field(demo(), "measurementHub");
        Channel bean = AppHarness.appModel().getChannel("beanTemperature");
        // between batches the demo clock runs ahead; the roast starts it over
        waitFor("demo clock ahead", () -> hub.getTime() - System.currentTimeMillis() > 60_000, TIMEOUT);
        RoastingModel roast = startRoast();
        try {
            // one value a (demo) second, none measured on the clock from before the start
            List<Long> times = fx(() -> new ArrayList<>(roast.getCurveModel(bean).getRootModel().getValues().keySet()));
            for (int i = 1; i < times.size(); i++) {
                // Neighbouring values may be at most 5,000 ms apart.
                assertTrue(times.get(i) - times.get(i - 1) <= 5_000, "gap in the roast curve at " + i);
            }
            waitFor("half a minute of roast", () -> roast.getDuration() > 30_000, TIMEOUT);
            // Minutes and seconds of under ten minutes, each with two digits.
            assertTrue(fx(() -> AppHarness.mainPanel().getTimerLabel().getText()).matches("0[0-9]:[0-5]\\d"), "timer");
            assertTrue(roast.getCurveModel(bean).getValues().size() > 20);
        } finally {
            abortRoast();
        }
    }

    /** With start detection on and the profile's live goals, one Ctrl+Enter and the charge starts the roast. */
    @Test
    void detectsTheStartWithoutForce() {
        demo();
        AppModel app = AppHarness.appModel();
        // The detection test relies on this mode; with another mode one Ctrl+Enter would not be
        // enough.
        assertEquals(AppModel.AutoStartMode.AUTO_DETECTION, app.getAutoStartMode());
        // Profile 22 brings the live goals the start detection uses.
        fx(() -> AppHarness.mainPanel().getPreparationPanel().getProfileSelect().setValue(app.getData().getProfiles().get(22L)));
        // Only one Ctrl+Enter here, unlike startRoast; the phase must then turn to ROASTING by
        // itself.
        key(KeyCode.ENTER, false, true);
        try {
            waitFor("start detected", () -> state().getPhase() == JavaFxApplicationState.Phase.ROASTING, TIMEOUT);
            Channel exhaust = app.getChannel("exhaustTemperature");
            waitFor("exhaust recorded", () -> fx(() -> !roast().getCurveModel(exhaust).getValues().isEmpty()), TIMEOUT);
            waitFor("turning point", () -> roast().getTurningPoint() != null, TIMEOUT);
        } finally {
            abortRoast();
        }
    }

    /** At the window's size as opened, the live values show whole within their panel, beside a reference's many comments. */
    @Test
    void liveValuesShowWholeInTheirPanel() {
        demo();
        startRoast(22L);
        try {
            // The live value labels, keyed by channel name.
            Map<String, ChannelStatusLabel> labels = field(AppHarness.mainPanel(), "channelStatusPanels");
            Label exhaust = fx(() -> (Label) labels.get("exhaustTemperature").lookup("#valueLabel"));
            // A value such as 123.4 means the exhaust channel is being measured.
            waitFor("exhaust value", () -> fx(() -> exhaust.getText()).matches("\\d+\\.\\d"), TIMEOUT);
            Node container = fx(() -> AppHarness.stage().getScene().lookup("#channelContainer"));
            Node bean = labels.get("beanTemperature");
            // Layout is run first, so the bounds compared below are current.
            fx(() -> AppHarness.stage().getScene().getRoot().layout());
            assertTrue(fx(() -> container.localToScene(container.getLayoutBounds()).contains(bean.localToScene(bean.getLayoutBounds()))),
                    "bean temperature outside the live values panel");
            assertTrue(fx(() -> bean.localToScene(bean.getLayoutBounds()).getMaxY() < AppHarness.stage().getScene().getHeight()),
                    "live values below the window");
            // A label too small for its text shows a shortened text in its inner Text node, so the
            // full pattern there shows the value is not cut.
            assertTrue(fx(() -> ((Text) exhaust.lookup(".text")).getText()).matches("\\d+\\.\\d"), "exhaust value cut");
            Label beanValue = fx(() -> (Label) bean.lookup("#valueLabel"));
            assertTrue(fx(() -> beanValue.getFont().getSize() > exhaust.getFont().getSize()), "bean value not the large value");
        } finally {
            abortRoast();
        }
    }

    @Test
    void commentsByShortcut() {
        demo();
        RoastingModel roast = startRoast();
        try {
            // Ctrl+1, Ctrl+2 and Ctrl+4 add the three comments checked below, in that order.
            key(KeyCode.DIGIT1, false, true);
            long firstCrack = roast.getDuration();
            // a comment at the same second would replace it
            waitFor("next second", () -> roast.getDuration() > firstCrack + 1_000, TIMEOUT);
            key(KeyCode.DIGIT2, false, true);
            long secondCrack = roast.getDuration();
            waitFor("next second", () -> roast.getDuration() > secondCrack + 1_000, TIMEOUT);
            key(KeyCode.DIGIT4, false, true);
            List<String> events = fx(() -> roast.getComments().stream().map(RoastingComment::getEvent).toList());
            assertEquals(List.of("firstCrack", "secondCrack", "gas"), events);
        } finally {
            abortRoast();
        }
    }

    @Test
    void stopFinishSaveAndSyncInDemoMode() {
        demo();
        startRoast();
        // 10.2 kg, in the unit of the start weight.
        stopAndFinish(10.2, "demo-mode roast");
        // the read-only connection sends nothing, the synced roast moves to the demo sent/ folder
        waitFor("synced roast in the production list", () -> produced("demo-mode roast") != null
                && produced("demo-mode roast").isSynced(), TIMEOUT);
        Roast roast = produced("demo-mode roast");
        // The sent file is named after the roast's start date: year, month, day, underscore,
        // hours, minutes, seconds, underscore, milliseconds.
        assertTrue(new File(DEMO, String.format("sent/%1$tY%1$tm%1$td_%1$tH%1$tM%1$tS_%1$tL.json", roast.getStartDate())).exists());
        assertEquals(10.2, roast.getEndWeight().getAmount());
        // The roast value set on the finish panel is stored among the roast's measures.
        assertTrue(roast.getMeasures().containsKey("roastValue"), roast.getMeasures().toString());
        Map<String, ObjectNode> roasts = field(AppHarness.stub(), "roasts");
        assertTrue(roasts.values().stream().noneMatch(r -> "demo-mode roast".equals(r.path("notes").asText())));
    }

    /**
     * The listed roast with these notes, or null while there is none.
     */
    private static Roast produced(String notes) {
        return fx(() -> AppHarness.mainPanel().getProductionList().getItems().stream()
                .filter(i -> i instanceof Roast && notes.equals(((Roast) i).getNotes())).map(Roast.class::cast)
                .findFirst().orElse(null));
    }

    @Test
    void betweenBatchProtocolIsLoggedAndUploaded() {
        demo();
        RoastingModel first = startRoast();
        stopAndFinish(10.0, "first roast");
        BetweenBatchModel between = AppHarness.appModel().getBetweenBatchModel();
        Channel bean = AppHarness.appModel().getChannel("beanTemperature");
        // More than five values show the between-batch curve is being recorded after the first
        // roast.
        waitFor("between-batch curve", () -> fx(() -> between.getCurveModel(bean).getValues().size()) > 5, TIMEOUT);
        // the between-batch chart draws it live
        waitFor("bean temperature on the between-batch chart", () -> fx(() -> {
            CurveChart chart = AppHarness.mainPanel().getBetweenBatchChart();
            SortedMap<Long, Double> values = between.getCurveModel(bean).getValues();
            return ((CombinedDomainXYPlot) chart.getJFreeChart().getPlot()).getSubplots().get(0)
                    .getRangeAxis().getRange().contains(values.get(values.lastKey()));
        }), TIMEOUT);
        // the next roast (not in the same second, which would drop the log) closes the log; synced with the roasts
        // before and after it, it leaves the demo outbox unsent
        waitFor("a later second", () -> System.currentTimeMillis() > first.getStartDate().getTime() + 3_000, TIMEOUT);
        startRoast();
        stopAndFinish(10.0, "next roast");
        waitFor("demo outbox synced", () -> new File(DEMO, "outbox").list().length == 0, TIMEOUT);
        assertTrue(AppHarness.<List<ObjectNode>>field(AppHarness.stub(), "betweenBatchLogs").isEmpty());
        // Syncing must not have logged an error from the sync service.
        assertFalse(AppHarness.log().contains(" ERROR [SyncService"), AppHarness.log());
    }
}
