/*
 * Drives the login window, built the way the program builds it, against models loaded from their
 * own preference nodes. One case signs in through the browser, saves the token and checks that a
 * fresh load logs in automatically with it. The other checks that Continue offline counts each
 * offline start and is disabled once the count or the age of the last online login passes its
 * limit.
 */
package org.pelviria.roastingintelligence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviria.roastingintelligence.config.PreferencesConfiguration;
import com.pelviria.roastingintelligence.ui.layout.LoginWindowController;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.remote.CsarConnectionImpl;

/** Log in through the browser, auto-login with a stored token, "Continue offline" within its limits. */
class LoginTest {

    /**
     * Milliseconds per day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 86400000L;

    @Test
    void logsInThroughTheBrowserThenAutoLogsInWithTheStoredToken() throws Exception {
        // the harness pressed Login: the browser stand-in signed the stand-in user in
        assertEquals("roaster@example.test", AppHarness.appModel().getUserName());

        // The node is removed and fetched again so that no token from an earlier run is found; a
        // removed node can no longer be used, hence the second createPreferences call.
        Preferences prefs = PreferencesConfiguration.createPreferences("autologin");
        prefs.removeNode();
        prefs = PreferencesConfiguration.createPreferences("autologin");
        AppModel first = load(prefs);
        AtomicBoolean loggedIn = new AtomicBoolean();
        Stage window = open(first, () -> loggedIn.set(true));
        // the program's login callback server stops 10 s after the harness signed in
        AppHarness.waitFor("free login callback port", AppHarness::callbackPortFree, 60_000);
        AppHarness.fx(() -> button(window, "loginOAuth2Button").fire());
        AppHarness.waitFor("browser login", loggedIn::get, 30_000);
        // Saving writes the token into the node, so the next load finds it.
        new PreferencesStore(prefs, first).save();
        AppHarness.fx(window::hide);

        // the next start finds the token and signs in without the Login button
        AppModel next = load(prefs);
        assertTrue(next.isTokenSet());
        AtomicBoolean autoLoggedIn = new AtomicBoolean();
        Stage autoWindow = open(next, () -> autoLoggedIn.set(true));
        // open stored the controller as the stage's user data, so auto-login can be started
        // directly.
        AppHarness.fx(() -> ((LoginWindowController) autoWindow.getUserData()).handleAutoLogin());
        AppHarness.waitFor("auto-login", autoLoggedIn::get, 30_000);
        AppHarness.fx(autoWindow::hide);
        assertEquals("roaster@example.test", next.getUserName());
    }

    @Test
    void continuesOfflineOnlyWithinItsLimits() throws Exception {
        AppModel model = load(PreferencesConfiguration.createPreferences("offline"));
        // A stored token, a last online login 29 days back and 89 offline starts are each just
        // under their limit; continuing raises the count to 89 + 1 = 90.
        model.setRefreshToken("stored");
        model.setScore(System.currentTimeMillis() - 29 * DAY);
        model.setCount(89);
        AtomicBoolean continued = new AtomicBoolean();
        Stage window = open(model, () -> continued.set(true));
        AppHarness.fx(() -> button(window, "continueOAuth2OfflineButton").fire());
        AppHarness.waitFor("offline start", continued::get, 10_000);
        assertEquals(90, model.getCount());
        AppHarness.fx(window::hide);

        // the 91st offline start in a row, or 31 days after the last online login: refused
        assertTrue(offlineRefused(model));
        // The count is reset so that only the 31-day age can cause the refusal; with the current
        // time and a zero count the button is enabled.
        model.setCount(0);
        model.setScore(System.currentTimeMillis() - 31 * DAY);
        assertTrue(offlineRefused(model));
        model.setScore(System.currentTimeMillis());
        assertFalse(offlineRefused(model));
    }

    private static boolean offlineRefused(AppModel model) {
        Stage window = open(model, () -> { });
        return AppHarness.fx(() -> {
            // Hiding the window first keeps each check from leaving a window open; the button is
            // then read on the FX thread.
            window.hide();
            return button(window, "continueOAuth2OfflineButton").isDisabled();
        });
    }

    private static AppModel load(Preferences prefs) throws Exception {
        AppHarness.start();
        // Each model takes only the running program's version, so its other state comes from the
        // loaded preferences alone.
        AppModel model = new AppModel(AppHarness.appModel().getVersion());
        new PreferencesStore(prefs, model).load();
        return model;
    }

    /** Opens the login window the way JavaFxController.start() does, for a model of its own. */
    private static Stage open(AppModel model, Runnable success) {
        return AppHarness.fx(() -> {
            FXMLLoader loader = AppHarness.invoke(AppHarness.start(), "loadPage", "layout/LoginWindow.fxml");
            LoginWindowController controller = loader.getController();
            controller.setAppModel(model);
            // The connection is made from this model's own version and URI.
            controller.setConnection(new CsarConnectionImpl(model.getVersion(), model.getUri()));
            controller.setSuccessAction(success);
            Stage stage = new Stage();
            stage.setUserData(controller);
            stage.setScene(new Scene(loader.getRoot()));
            stage.show();
            return stage;
        });
    }

    private static Button button(Stage window, String id) {
        Node node = window.getScene().lookup("#" + id);
        return (Button) node;
    }
}
