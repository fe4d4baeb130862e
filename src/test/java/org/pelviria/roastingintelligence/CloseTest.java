/*
 * Checks the confirmations that come before the program's close and logout paths, declining each
 * so the JVM keeps running. A roast saved as new makes confirmClose ask about pending
 * synchronization, and answering No makes it return false. Logout then shows its own dialog with a
 * checkbox; it is cancelled, and the user stays signed in. The helpers wait for a dialog by title
 * and press one of its buttons.
 */
package org.pelviria.roastingintelligence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviria.util.model.Unit;

import java.io.File;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;

/**
 * Logout (optionally clearing local data), exit and the close confirmation. Every dialog is declined: the
 * accepted paths end the JVM.
 */
class CloseTest {

    @Test
    void closeAsksWhileRoastsWaitForUploadAndLogoutCanBeCancelled() throws Exception {
        AppHarness.start();
        // A finished roast on the selected machine, started 60 minutes ago and ended 50 minutes
        // ago, stored by saveNew so it waits for upload.
        Roast roast = new Roast();
        roast.setLot(new Lot());
        roast.setMachine(AppHarness.selectMachine().getId());
        roast.setStartDate(new Date(System.currentTimeMillis() - 3_600_000));
        roast.setEndDate(new Date(System.currentTimeMillis() - 3_000_000));
        roast.setStartWeight(new Measure(5, Unit.KG));
        File pending = AppHarness.appModel().getRoastPersister().saveNew(roast);
        try {
            // Exit, the window's close button and Logout first ask this; declined, the program stays
            CompletableFuture<Boolean> confirmed = new CompletableFuture<>();
            // confirmClose shows a dialog and may block until it is answered, so it is posted with
            // runLater and hands its result to the future, instead of waiting inside
            // AppHarness.fx.
            Platform.runLater(() -> confirmed.complete(AppHarness.invoke(AppHarness.start(), "confirmClose")));
            waitForCloseConfirmation("Synchronization pending");
            answer("Synchronization pending", ButtonType.NO);
            assertFalse(confirmed.get(10, TimeUnit.SECONDS));
        } finally {
            // Deleted even when the check fails, so this roast does not stay pending for later
            // tests.
            pending.delete();
        }

        Platform.runLater(() -> AppHarness.menuItem("Account", "Logout").fire());
        waitForCloseConfirmation("Logout");
        if (AppHarness.dialog("Synchronization pending") != null) {
            answer("Synchronization pending", ButtonType.YES); // roasts of other tests still uploading
        }
        // A null button only waits for the dialog and returns it.
        DialogPane logout = answer("Logout", null);
        assertNotNull(AppHarness.fx(() -> logout.lookup(".check-box")), "the option to clear local data");
        AppHarness.fx(() -> ((Button) logout.lookupButton(ButtonType.CANCEL)).fire());
        // Cancelling left the user's name and token in place.
        assertEquals("roaster@example.test", AppHarness.appModel().getUserName());
        assertTrue(AppHarness.appModel().isTokenSet());
    }

    /** A roast another test left running is asked about first: that close is confirmed. */
    private static void waitForCloseConfirmation(String title) {
        // Another dialog can come before the wanted one, so any of the three ends the wait.
        AppHarness.waitFor(title + " dialog", () -> AppHarness.dialog(title) != null
                || AppHarness.dialog("Synchronization pending") != null || AppHarness.dialog("Window closing") != null, 10_000);
        if (AppHarness.dialog("Window closing") != null) {
            answer("Window closing", ButtonType.YES);
        }
    }

    private static DialogPane answer(String title, ButtonType button) {
        AppHarness.waitFor(title + " dialog", () -> AppHarness.dialog(title) != null, 10_000);
        DialogPane dialog = AppHarness.dialog(title);
        if (button != null) {
            AppHarness.fx(() -> ((Button) dialog.lookupButton(button)).fire());
        }
        return dialog;
    }
}
