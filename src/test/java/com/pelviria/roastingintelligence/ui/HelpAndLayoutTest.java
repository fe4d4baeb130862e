/*
 * Starts the full program through AppHarness and drives it on the JavaFX thread. The first test
 * opens the Help menu windows one after the other and then resets closed hints from the
 * preferences. The second test checks that a moved splitter divider is stored in the preferences
 * store at once. It then toggles full screen with F11 and detaches and re-attaches the production
 * sidebar. Windows are found by id through WindowManager, and waits are bounded polls with
 * timeouts.
 */
package com.pelviria.roastingintelligence.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.pelviria.roastingintelligence.AppHarness.field;
import static org.pelviria.roastingintelligence.AppHarness.fx;
import static org.pelviria.roastingintelligence.AppHarness.mainPanel;
import static org.pelviria.roastingintelligence.AppHarness.stage;
import static org.pelviria.roastingintelligence.AppHarness.waitFor;

import com.pelviria.roastingintelligence.ui.layout.PreferencesWindowController;
import com.pelviria.roastingintelligence.ui.layout.ProductionSidebar;
import com.pelviria.roastingintelligence.ui.layout.preferences.GeneralPreferencesPage;

import java.util.stream.Collectors;

import javafx.event.Event;
import javafx.scene.control.Button;
import javafx.scene.control.SplitPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.AppHarness;
import org.pelviria.roastingintelligence.AppModel;

/** What's New, interface tour, keyboard-shortcuts window, hints; layout, full screen, detachable sidebars. */
class HelpAndLayoutTest {

    /**
     * Finds the item by its visible text under the "Help" menu and fires it on the JavaFX thread.
     */
    private static void fireHelpItem(String text) {
        fx(() -> AppHarness.menuItem("Help", text).fire());
    }

    /**
     * Polls for up to 10 seconds until the window is showing, then hides it on the JavaFX thread
     * so the next window opens alone.
     */
    private static void showsAndHide(String windowId) {
        WindowManager windows = WindowManager.get();
        waitFor(windowId, () -> windows.isShowing(windowId), 10_000);
        fx(() -> windows.getWindow(windowId).ifPresent(w -> w.hide()));
    }

    @Test
    void helpMenuShowsShortcutsWhatsNewAndTour() {
        JavaFxController controller = AppHarness.start();
        fireHelpItem("Keyboard shortcuts");
        waitFor("shortcuts", () -> WindowManager.get().isShowing("KEYBOARD_SHORTCUTS_WINDOW_ID"), 10_000);
        // Reads the controller's keyboardShortcutsWindow field to reach the stage whose text is
        // checked.
        Stage shortcuts = field(controller, "keyboardShortcutsWindow");
        // Joins the text of every node with the style class "text" using "|", so a failed
        // assertion prints everything the window shows.
        String text = fx(() -> shortcuts.getScene().getRoot().lookupAll(".text").stream()
                .map(t -> ((Text) t).getText()).collect(Collectors.joining("|")));
        assertTrue(text.contains("Toggle full-screen mode") && text.contains("F11"), text);
        showsAndHide("KEYBOARD_SHORTCUTS_WINDOW_ID");

        fireHelpItem("What's New?");
        showsAndHide("WHATS_NEW_WINDOW_ID");
        fireHelpItem("Interface Tour");
        showsAndHide("TOUR_WINDOW_ID");

        // hints closed before are shown again after "Show all hints again" in the preferences
        AppModel app = AppHarness.appModel();
        // Puts the chart hint into the app's set of hints so the reset below has something to
        // clear.
        fx(() -> app.getHints().add(AppModel.Hint.CHART));
        fx(() -> mainPanel().getPreferencesButton().fire());
        waitFor("preferences", () -> WindowManager.get().isShowing("PREFERENCES_WINDOW_ID"), 10_000);
        PreferencesWindowController prefs = field(controller, "preferencesController");
        // The reset button lives on the general page of the preferences window and is reached
        // through that page's resetHintsButton field.
        fx(() -> ((Button) field(prefs.getPage(GeneralPreferencesPage.class), "resetHintsButton")).fire());
        assertTrue(fx(() -> app.getHints().isEmpty()));
        fx(() -> ((Button) field(prefs, "cancelButton")).fire());
    }

    @Test
    void layoutIsStoredFullScreenTogglesAndSidebarsDetach() {
        AppHarness.start();
        SplitPane splitter = mainPanel().getCenterToRightSplitter();
        double position = fx(() -> splitter.getDividerPositions()[0]);
        fx(() -> splitter.setDividerPosition(0, 0.6));
        // The key is written as soon as the divider moves. The default of -1 makes a missing key
        // fail, and the tolerance is 0.01.
        assertEquals(0.6, AppHarness.preferencesStore().getPreferences().getDouble("splitterCenterToRight.divider0.position", -1), 0.01);
        fx(() -> splitter.setDividerPosition(0, position));

        // The first F11 press enters full screen and the second leaves it. Each new state is
        // polled for up to 5 seconds.
        for (boolean fullScreen : new boolean[] {true, false}) {
            // The key press is fired at the scene's root with no modifier keys, as a real F11
            // press would arrive.
            fx(() -> Event.fireEvent(stage().getScene().getRoot(),
                    new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.F11, false, false, false, false)));
            waitFor("full screen " + fullScreen, () -> fx(stage()::isFullScreen) == fullScreen, 5_000);
        }

        ProductionSidebar sidebar = mainPanel().getProductionPanel();
        // Detaching shows the sidebar in its own window; attaching must both clear the detached
        // flag and hide that window.
        fx(() -> ((Button) field(sidebar, "detachButton")).fire());
        assertTrue(fx(() -> sidebar.isDetached() && sidebar.getDetachedWindow().isShowing()));
        fx(() -> ((Button) field(sidebar, "attachButton")).fire());
        assertFalse(fx(() -> sidebar.isDetached() || sidebar.getDetachedWindow().isShowing()));
    }
}
