/*
 * Drives the running JavaFX app through its preferences window and checks what each change leads
 * to: written files and a server upload, a refused machine that leaves the old one selected, the
 * slider reset stored as off, the control states offered for a channel's source, and a source
 * parameter dialog without its filter flag. Each test starts the app through AppHarness, opens the
 * window with openPreferences, changes controls on the FX thread through fx, and reads private
 * controls by name with field. Tests finish by saving or cancelling so the window closes again.
 * restartRequired asks the controller, through reflection, whether saving would restart, which
 * would end the JVM.
 */
package com.pelviria.roastingintelligence.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.pelviria.roastingintelligence.AppHarness.appModel;
import static org.pelviria.roastingintelligence.AppHarness.field;
import static org.pelviria.roastingintelligence.AppHarness.fx;
import static org.pelviria.roastingintelligence.AppHarness.waitFor;

import com.pelviria.roastingintelligence.ui.components.ChannelConfigurationPanel;
import com.pelviria.roastingintelligence.ui.components.ConnectorPanel;
import com.pelviria.roastingintelligence.ui.layout.PreferencesWindowController;
import com.pelviria.roastingintelligence.ui.layout.preferences.ConfigurationPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.InterfacePreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.SmartPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.UnitPreferencesPage;
import com.pelviria.util.model.Unit;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.AppHarness;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.measurement.impl.PetronciniSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.simulation.DeviceSimulatorSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Machine;

/** The preferences window, its save and restart rule; selecting a machine. */
class PreferencesWindowTest {

    /**
     * Returns only once the stage reports showing, so callers can use the pages at once; the
     * window and its controller are read from private fields of the controller.
     */
    private static PreferencesWindowController openPreferences() {
        JavaFxController controller = AppHarness.start();
        // a machine chosen before (saving with another machine asks for a restart, which ends the JVM)
        AppHarness.selectMachine();
        fx(() -> AppHarness.mainPanel().getPreferencesButton().fire());
        Stage window = field(controller, "preferencesWindow");
        // fx runs isShowing on the FX thread, and waitFor polls it for up to 10 seconds.
        waitFor("preferences window", () -> fx(window::isShowing), 10_000);
        return field(controller, "preferencesController");
    }

    @Test
    void savesPreferencesAndMachineFilesAndUploadsThem() throws Exception {
        JavaFxController controller = AppHarness.start();
        PreferencesWindowController prefs = openPreferences();
        AppModel app = appModel();
        // The current value is read and inverted, so the saved files differ from before whatever
        // the starting state.
        boolean confirm = app.getPreferences().isStopRoastingConfirmationEnabled();
        fx(() -> prefs.getPage(InterfacePreferencesPage.class).setStopRoastingConfirmationEnabled(!confirm));
        // nothing that needs a restart was changed; another temperature unit would need one
        assertFalse(restartRequired(controller));
        fx(() -> prefs.getPage(UnitPreferencesPage.class).setTemperatureUnit(Unit.FAHRENHEIT));
        assertTrue(restartRequired(controller));
        // Celsius is set back before saving, so this save is expected to close the window rather
        // than ask for a restart.
        fx(() -> prefs.getPage(UnitPreferencesPage.class).setTemperatureUnit(Unit.CELSIUS));

        fx(() -> ((Button) field(prefs, "saveButton")).fire());
        Stage window = field(controller, "preferencesWindow");
        // The window closing is taken as the sign that the save has finished.
        waitFor("preferences saved", () -> !fx(window::isShowing), 10_000);

        assertEquals(!confirm, app.getPreferences().isStopRoastingConfirmationEnabled());
        File dataDirectory = app.getDirectories().dataDirectory();
        // The match relies on the JSON writer putting a space on both sides of the colon.
        assertTrue(Files.readString(new File(dataDirectory, "preferences.json").toPath())
                .contains("\"stopRoastingConfirmationEnabled\" : " + !confirm));
        assertTrue(Files.readString(new File(dataDirectory, "machine.json").toPath()).contains("\"selectedMachineId\" : " + app.getSelectedMachine().getId()));
        // machinePreferencesOnServer returns null while the server has nothing or the call throws,
        // so the wait keeps polling until the upload lands.
        waitFor("machine preferences uploaded", () -> machinePreferencesOnServer(app.getSelectedMachine().getId()) != null, 10_000);
        // Restores the flag in the model so later tests start from the original value.
        fx(() -> app.getPreferences().setStopRoastingConfirmationEnabled(confirm));
    }

    @Test
    void machineOfAGroupWithoutAccessIsRefusedAndTheOldOneKept() throws Exception {
        JavaFxController controller = AppHarness.start();
        PreferencesWindowController prefs = openPreferences();
        AppModel app = appModel();
        Machine selected = app.getSelectedMachine();
        // the stand-in denies the group member of the "Guest Roastery" (403)
        Machine guest = app.getData().getMachines().get(3L);
        assertNotNull(guest);
        fx(() -> prefs.getPage(ConfigurationPreferencesPage.class).setMachine(guest));
        fx(() -> ((Button) field(prefs, "saveButton")).fire());

        // (AppHarness.waitFor stops at an error alert, which is the expected end here)
        DialogPane pane = null;
        // The dialog is checked before each 100 ms sleep, so pane stays null only if 20 seconds
        // pass without the alert.
        for (long end = System.currentTimeMillis() + 20_000; pane == null && System.currentTimeMillis() < end; Thread.sleep(100)) {
            pane = AppHarness.dialog("Error saving preferences");
        }
        assertNotNull(pane, AppHarness::log);
        // Copied into a final local so the lambdas below can capture it.
        DialogPane alert = pane;
        // Joins the text of every Text node in the alert with spaces, so the message can be
        // searched as one string.
        String text = fx(() -> JavaFxUtil.newRecursiveChildrenStream(alert, Text.class).map(Text::getText).collect(Collectors.joining(" ")));
        // The alert is closed before the assertions, so a failing assertion does not leave it open
        // on the FX thread.
        fx(() -> ((Button) alert.lookupButton(alert.getButtonTypes().get(0))).fire());
        assertTrue(text.contains("Access to group denied"), text);
        // The refused save must leave the earlier machine selected.
        assertEquals(selected.getId(), app.getSelectedMachine().getId());
        app.setRestartRequired(false); // set for the switch; an exit must not restart

        // Putting the earlier machine back before cancelling leaves the window unchanged when it
        // closes.
        fx(() -> prefs.getPage(ConfigurationPreferencesPage.class).setMachine(selected));
        fx(() -> ((Button) field(prefs, "cancelButton")).fire());
        Stage window = field(controller, "preferencesWindow");
        waitFor("preferences closed", () -> !fx(window::isShowing), 10_000);
    }

    @Test
    void savesTheSliderResetTickedWithoutSecondsAsOff() throws Exception {
        // the user ticks the slider reset, leaves its seconds empty and saves: the save goes through with the reset off
        JavaFxController controller = AppHarness.start();
        PreferencesWindowController prefs = openPreferences();
        SmartPreferencesPage smart = prefs.getPage(SmartPreferencesPage.class);
        fx(() -> {
            ((CheckBox) field(smart, "resetGasThresholdCheckbox")).setSelected(true);
            TextField seconds = field(smart, "resetGasThresholdField");
            seconds.clear();
            seconds.commitValue(); // as on leaving the field
        });
        assertFalse(restartRequired(controller)); // (a restart would end the JVM)
        // (an error alert waits inside the click, so the click is not waited for)
        Platform.runLater(() -> ((Button) field(prefs, "saveButton")).fire());
        Stage window = field(controller, "preferencesWindow");
        // The wait ends either when the window has closed after a save or when an error alert
        // appears.
        waitFor("preferences saved", () -> !fx(window::isShowing) || AppHarness.dialog("Error") != null, 10_000);

        DialogPane alert = AppHarness.dialog("Error");
        // If an alert appeared, it is dismissed and the window cancelled first, so the assertNull
        // below fails with the alert text without leaving dialogs open.
        if (alert != null) {
            String text = fx(() -> JavaFxUtil.newRecursiveChildrenStream(alert, Text.class).map(Text::getText).collect(Collectors.joining(" ")));
            fx(() -> ((Button) alert.lookupButton(alert.getButtonTypes().get(0))).fire());
            fx(() -> ((Button) field(prefs, "cancelButton")).fire());
            assertNull(text, "saving shows an error");
        }
        // -1 is the stored value for the reset being off.
        assertEquals(-1, appModel().getPreferences().getResetGasThreshold());
    }

    @Test
    void offersTheControlStatesOfTheSourceChosenForAChannel() throws Exception {
        JavaFxController controller = AppHarness.start();
        PreferencesWindowController prefs = openPreferences();
        // orElseThrow fails the test if no channel named gasControl exists.
        Channel gas = prefs.getChannels().stream().filter(c -> "gasControl".equals(c.getName())).findFirst().orElseThrow();
        fx(() -> gas.setSourceFactory(DeviceSimulatorSourceFactory.class));
        // Selects the General page, then the ControlSwitch page, by looking up their toggle
        // buttons by id.
        for (String page : new String[] {"#GeneralPreferencesPage", "#ControlSwitchPreferencesPage"}) {
            fx(() -> ((ToggleButton) prefs.getPreferencesPanel().lookup(page)).setSelected(true));
        }
        // Counts the states that belong to the simulator factory and are not enabled; six are
        // expected, and the full list is shown on failure.
        assertEquals(6, prefs.getStates().stream().filter(s -> !s.isEnabled()
                && DeviceSimulatorSourceFactory.class.equals(s.getState().getSourceFactory())).count(), prefs.getStates().toString());
        // Changing a channel's source requires a restart, so this test cancels instead of saving.
        assertTrue(restartRequired(controller));

        fx(() -> ((Button) field(prefs, "cancelButton")).fire());
        Stage window = field(controller, "preferencesWindow");
        waitFor("preferences closed", () -> !fx(window::isShowing), 10_000);
    }

    @Test
    void leavesTheFilterFlagOutOfASourcesParameterDialog() throws Exception {
        // the Petroncini source's noise filter is set by the program (the page's own checkbox), not in its dialog
        JavaFxController controller = AppHarness.start();
        PreferencesWindowController prefs = openPreferences();
        Stage window = field(controller, "preferencesWindow");
        fx(() -> ((ToggleButton) prefs.getPreferencesPanel().lookup("#ConfigurationPreferencesPage")).setSelected(true));
        // Searches every node in the scene for the configuration panel whose private channel field
        // is the beanTemperature channel.
        ChannelConfigurationPanel bean = fx(() -> JavaFxUtil.newRecursiveChildrenStream(window.getScene().getRoot(), ChannelConfigurationPanel.class)
                .filter(p -> field(p, "channel") != null && "beanTemperature".equals(((Channel) field(p, "channel")).getName())).findFirst().orElseThrow());
        fx(() -> {
            ComboBox<MeasurementSourceFactory> source = field(bean, "sourceSelect");
            // Selecting the Petroncini factory and then firing configure opens that source's
            // parameter dialog.
            source.setValue(source.getItems().stream().filter(f -> f instanceof PetronciniSourceFactory).findFirst().orElseThrow());
            ((Button) field((ConnectorPanel) field(bean, "connectorPanel"), "configureButton")).fire();
        });
        waitFor("parameter dialog", () -> AppHarness.dialog("Parameters") != null, 10_000);
        DialogPane dialog = AppHarness.dialog("Parameters");
        // No checkbox means the boolean filter parameter is left out of the dialog.
        assertEquals(0, (long) fx(() -> JavaFxUtil.newRecursiveChildrenStream(dialog, CheckBox.class).count()));
        fx(() -> ((Button) dialog.lookupButton(ButtonType.OK)).fire());
        // The dialog must be gone before the parameters are read, so the values reflect the OK.
        waitFor("parameter dialog closed", () -> AppHarness.dialog("Parameters") == null, 10_000);
        // SourceParameter equality is by name, so the panel's set holds one filter entry; it must
        // still read true after the dialog's OK.
        SourceParameter filter = fx(() -> ((java.util.Set<SourceParameter>) field((ConnectorPanel) field(bean, "connectorPanel"), "deviceParameters"))
                .stream().filter(p -> "filter".equals(p.getName())).findFirst().orElseThrow());
        assertEquals("true", filter.getValue());

        fx(() -> ((Button) field(prefs, "cancelButton")).fire());
        waitFor("preferences closed", () -> !fx(window::isShowing), 10_000);
    }

    /**
     * isRestartRequired is private, so it is made accessible and invoked on the FX thread.
     */
    private static boolean restartRequired(JavaFxController controller) throws Exception {
        Method method = JavaFxController.class.getDeclaredMethod("isRestartRequired");
        method.setAccessible(true);
        return fx(() -> (Boolean) method.invoke(controller));
    }

    /**
     * Any exception is turned into null, which callers treat as not yet uploaded.
     */
    private static String machinePreferencesOnServer(long machineId) {
        try {
            return AppHarness.connection().loadPreferences(machineId);
        } catch (Exception e) {
            return null;
        }
    }
}
