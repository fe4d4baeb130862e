/*
 * Checks that a toast's close action runs only when the user closes the toast, not when code hides
 * it by its tag.
 */
package com.pelviria.roastingintelligence.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelviria.roastingintelligence.model.notification.Notification;
import com.pelviria.roastingintelligence.model.notification.NotificationType;
import com.pelviria.roastingintelligence.ui.util.ActionBuilder;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.scene.control.Button;
import javafx.stage.Popup;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.AppHarness;

class ToastNotificationControllerTest {

    /**
     * The "permissions changed" toast restarts the program when the user closes it: hiding it by its tag (as the
     * next such toast does first) must not.
     */
    @Test
    void closeActionRunsWhenTheUserClosesTheToastNotWhenItIsHidden() {
        AppHarness.start();
        ToastNotificationController toasts = new ToastNotificationController();
        AtomicInteger closed = new AtomicInteger();
        // The "tag" property is the key that hide and popupsByTag use. The "action-close" action
        // counts each of its runs in closed.
        Notification notification = Notification.builder(NotificationType.WARNING).withTitle("Restart needed")
                .withProperty("tag", "test-close-tag")
                .withProperty("action-close", new ActionBuilder(e -> closed.incrementAndGet()).build()).build();

        AppHarness.fx(() -> toasts.getHandler().show(notification));
        // Hiding by tag removes the toast without running its close action, so the count stays at
        // 0.
        AppHarness.fx(() -> toasts.hide("test-close-tag"));
        assertEquals(0, closed.get());

        // The same notification is shown again so that it can be closed through its own button.
        AppHarness.fx(() -> toasts.getHandler().show(notification));
        // The handler keeps its open popups in popupsByTag, keyed by the tag, and the test reads
        // that map to reach the toast's nodes.
        Map<String, Popup> popups = AppHarness.field(toasts.getHandler(), "popupsByTag");
        // The close button is found by the id "close-button" inside the popup's first content
        // node; firing it runs the close action once.
        AppHarness.fx(() -> ((Button) popups.get("test-close-tag").getContent().get(0).lookup("#close-button")).fire());
        assertEquals(1, closed.get());
    }
}
