/*
 * Loads the program's FXML windows and components on the JavaFX thread and checks their
 * controllers and some behaviour. Every test body runs through onFx, which hands results and
 * exceptions back to the test thread. loadPage uses the same resource bundle setup as the program
 * and puts each loaded root into a Stage with main.css, so styles apply as they do in the program.
 * Further tests cover the print window's unit switch, the alarm filter and the machine list in the
 * preferences, which is filtered by group.
 */
package com.pelviria.roastingintelligence.ui.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviria.roastingintelligence.model.RoastingPhase;
import com.pelviria.roastingintelligence.model.alarms.Alarm;
import com.pelviria.roastingintelligence.ui.JavaFxController;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.ActiveGoalLabel;
import com.pelviria.roastingintelligence.ui.components.CommentEditor;
import com.pelviria.roastingintelligence.ui.components.HintBox;
import com.pelviria.roastingintelligence.ui.components.ProductionEditor;
import com.pelviria.roastingintelligence.ui.components.TaskEditor;
import com.pelviria.roastingintelligence.ui.components.BetweenBatchPlaceholder;
import com.pelviria.roastingintelligence.ui.components.HintsFooterElement;
import com.pelviria.roastingintelligence.ui.layout.preferences.ConfigurationPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.PrintPreferencesPage;
import com.pelviria.roastingintelligence.ui.layout.preferences.UnitPreferencesPage;
import com.pelviria.util.model.Unit;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleButton;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.model.Group;
import org.pelviria.roastingintelligence.model.GroupMember;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.MultiResourceBundle;

/**
 * Loads the windows and components the way JavaFxController and JavaFxUtil do. Needs a display
 * (run under xvfb-run).
 */
class WindowsFxmlTest {

    /**
     * Platform.startup throws IllegalStateException if another test class has already started the
     * toolkit in this JVM, so that case is caught.
     */
    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> {
            });
        } catch (IllegalStateException alreadyStarted) {
            // started by another test
        }
    }

    /**
     * Runs the callable on the JavaFX thread and waits up to 30 seconds. An exception or failed
     * assertion there completes the future exceptionally, so get rethrows it wrapped and the test
     * fails. A hang gives a timeout instead.
     */
    private static <T> T onFx(Callable<T> callable) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(callable.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    /** As JavaFxController.loadPage. */
    private static FXMLLoader loadPage(String templateFile) throws Exception {
        // Messages and the Unit enum's texts are combined into one bundle, which is wrapped in
        // FailSafeResourceBundle the same way loadPage in JavaFxController wraps it.
        FXMLLoader fxmlLoader = new FXMLLoader(JavaFxController.class.getResource(templateFile),
                new JavaFxUtil.FailSafeResourceBundle(new MultiResourceBundle(Messages.getBundle(), Messages.forEnum(Unit.class))));
        // as in the program, the root is put in a window right after loading
        Stage stage = new Stage();
        stage.setScene(new Scene(fxmlLoader.load()));
        stage.getScene().getStylesheets().add("/main.css");
        // applyCss applies the stylesheet at once instead of at the next pulse, so anything that
        // depends on styles is ready when the loader is returned.
        stage.getScene().getRoot().applyCss();
        return fxmlLoader;
    }

    @Test
    void windowsLoadWithTheirControllers() throws Exception {
        onFx(() -> {
            // main.css must be on the classpath, because every loadPage call adds it by that path.
            assertNotNull(WindowsFxmlTest.class.getResource("/main.css"));
            assertInstanceOf(LoginWindowController.class, loadPage("layout/LoginWindow.fxml").getController());
            assertInstanceOf(PrintWindowController.class, loadPage("layout/PrintWindow.fxml").getController());
            MainPanelController main = loadPage("layout/MainPanel.fxml").getController();
            assertNotNull(main.getAlarmsSlidingPanel().getAlarmView());

            PreferencesWindowController preferences = new PreferencesWindowController();
            // the configuration menu item is found by its page's name while machines load
            assertNotNull(preferences.getPreferencesPanel().lookup("#ConfigurationPreferencesPage"));
            assertNotNull(preferences.getPage(PrintPreferencesPage.class));
            // the unit page's radio buttons carry the unit names the page reads back
            assertEquals(Unit.CELSIUS, preferences.getPage(UnitPreferencesPage.class).getTemperatureUnit());
            // every page opens from its menu item
            Stage stage = new Stage();
            stage.setScene(new Scene(preferences.getPreferencesPanel()));
            stage.getScene().getStylesheets().add("/main.css");
            // Each menu item is fired and followed by CSS and a layout pass, so a page that fails
            // to build or lay out shows up here. The item must stay selected afterwards.
            for (Node item : preferences.getPreferencesPanel().lookupAll(".toggle-button")) {
                ((ToggleButton) item).fire();
                stage.getScene().getRoot().applyCss();
                stage.getScene().getRoot().layout();
                assertTrue(((ToggleButton) item).isSelected());
            }
            return null;
        });
    }

    @Test
    void componentsLoadTheirFxml() throws Exception {
        // Building each component loads its FXML in the constructor, so a missing file or
        // controller error throws inside onFx and fails the test.
        onFx(() -> List.of(new CommentEditor(), new TaskEditor(), new ProductionEditor(), new HintBox(), new ActiveGoalLabel(Map.of()),
                new BetweenBatchPlaceholder(), new HintsFooterElement(), new BetweenBatchPanel(), new CommentsSidebar()));
    }

    @Test
    void printWindowKeepsTheLabelSizeWhenTheUnitChanges() throws Exception {
        onFx(() -> {
            FXMLLoader loader = loadPage("layout/PrintWindow.fxml");
            PrintWindowController controller = loader.getController();
            // The width is set as 101.6. After switching to inches it reads 4.0, and 101.6 / 25.4
            // = 4.0, so the label keeps its physical size.
            controller.setWidth(101.6);
            ((RadioButton) loader.getNamespace().get("inRadioButton")).setSelected(true);
            assertEquals(Unit.IN, controller.getUnit());
            assertEquals(4.0, controller.getWidth(), 1e-9);
            return null;
        });
    }

    @Test
    void alarmFilterHidesDisabledAlarms() throws Exception {
        onFx(() -> {
            AlarmsSidebar sidebar = new AlarmsSidebar();
            ObservableList<Alarm> alarms = FXCollections.observableArrayList(
                    Alarm.eventBasedBuilder(RoastingPhase.ROASTING, "firstCrack").withEnabled(true).build(),
                    Alarm.eventBasedBuilder(RoastingPhase.ROASTING, "secondCrack").withEnabled(false).build());
            sidebar.setAlarmViewItems(alarms);
            assertEquals(2, sidebar.getAlarmView().getItems().size());
            // Deselecting the "All" filter leaves only enabled alarms, so the secondCrack alarm,
            // built with withEnabled(false), disappears and the firstCrack alarm remains.
            sidebar.getFilterButtonAll().setSelected(false);
            assertEquals(1, sidebar.getAlarmView().getItems().size());
            assertTrue(sidebar.getAlarmView().getItems().get(0).isEnabled());
            return null;
        });
    }

    @Test
    void preferencesOfferOnlyMachinesOfTheUsersGroups() throws Exception {
        onFx(() -> {
            PreferencesWindowController preferences = new PreferencesWindowController();
            Machine own = new Machine(1L, "", "", "Own", new Group("a", "A"));
            Machine other = new Machine(2L, "", "", "Other", new Group("b", "B"));
            // The member map has an entry only for the key "a", the first argument of the own
            // machine's Group, so only that machine is offered.
            preferences.setMachines(List.of(own, other), Map.of("a", new GroupMember()));
            ComboBox<?> machines = (ComboBox<?>) preferences.getPage(ConfigurationPreferencesPage.class).lookup(".combo-box");
            assertEquals(List.of(own), machines.getItems());
            assertFalse(machines.getItems().contains(other));
            return null;
        });
    }
}
