package com.pelviria.roastingintelligence.ui;

import com.pelviria.roastingintelligence.model.notification.Notification;
import com.pelviria.roastingintelligence.ui.components.ToastNotification;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.text.Text;
import javafx.stage.Popup;
import javafx.util.Duration;

import org.controlsfx.control.action.Action;

/**
 * Shows notifications of any subscribed topic as toast popups, on the FX thread.
 */
public class ToastNotificationController extends AbstractNotificationController {

    public static final Duration TOAST_NOTIFICATION_DURATION = Duration.seconds(8);

    private final NotificationHandler handler = new NotificationHandler();

    @Override
    protected Consumer<Notification> createConsumer(String topic) {
        // The bus delivers on the publisher's thread. runLater moves show onto the FX thread,
        // whichever thread published.
        return n -> Platform.runLater(() -> handler.show(n));
    }

    public NotificationHandler getHandler() {
        return handler;
    }

    public void hide(String tag) {
        ToastNotification.hide(tag);
    }

    public boolean isOpen(String tag) {
        // A hidden toast keeps its popup entry, so isShowing decides whether it is still open.
        Popup popup = handler.popupsByTag.get(tag);
        return popup != null && popup.isShowing();
    }

    public static final class NotificationHandler {

        private final Map<String, Popup> popupsByTag = new HashMap<>();
        private Object owner;

        /**
         * A node, scene or window the toasts are placed on; without one they go to the screen.
         */
        public void setOwner(Object owner) {
            this.owner = owner;
        }

        /**
         * The property "show-boolean-supplier" can veto the toast; "hide-after" (a Duration above
         * zero) hides it automatically; "action-close" runs when the user closes it.
         */
        public void show(Notification notification) {
            BooleanSupplier showSupplier = notification.getProperty(BooleanSupplier.class, "show-boolean-supplier");
            // Vetoed before the prerequisites, so they do not run for a toast that is never shown.
            if (showSupplier != null && !showSupplier.getAsBoolean()) {
                return;
            }
            notification.runPrerequisites();

            ToastNotification toast = ToastNotification.create()
                    .title(notification.getTitle())
                    // the toast shows plain text: markup such as <b> is parsed away
                    .text(notification.getMessage() == null ? null : JavaFxUtil.parseHtmlToTextNodes(notification.getMessage())
                            .stream().map(Text::getText).collect(Collectors.joining()))
                    .owner(owner);
            String tag = notification.getProperty(String.class, "tag");
            if (tag != null) {
                toast.tag(tag);
            }
            Action action = notification.getProperty(Action.class, "action");
            if (action != null) {
                toast.action(action);
            }
            Pos position = notification.getProperty(Pos.class, "position");
            if (position != null) {
                toast.position(position);
            }
            Duration hideAfter = notification.getProperty(Duration.class, "hide-after");
            // A zero or negative duration is ignored and hideAfter is left unset.
            if (hideAfter != null && hideAfter.greaterThan(Duration.ZERO)) {
                toast.hideAfter(hideAfter);
            }

            // Exhaustive over NotificationType. A new constant fails to compile here until it is
            // given a case.
            Popup popup = switch (notification.getType()) {
                case ERROR -> toast.showError();
                case WARNING -> toast.showWarning();
                case SUCCESS -> toast.showSuccess();
                case INFO -> toast.showInfo();
                case NONE -> toast.show();
            };
            // When no popup is returned, no tag is recorded and no close action is attached.
            if (popup == null) {
                return;
            }
            if (tag != null) {
                // A later toast with the same tag replaces the earlier popup in this map.
                popupsByTag.put(tag, popup);
            }
            Action closeAction = notification.getProperty(Action.class, "action-close");
            // Runs when the user closes the toast (its close button, which its action button also
            // presses), not when it is hidden by tag or pushed off the screen.
            Node closeButton = popup.getContent().isEmpty() ? null : popup.getContent().get(0).lookup("#close-button");
            if (closeAction != null && closeButton instanceof Button button) {
                // The existing handler runs first, so the toast still closes before closeAction
                // runs.
                EventHandler<ActionEvent> close = button.getOnAction();
                button.setOnAction(e -> {
                    close.handle(e);
                    closeAction.handle(e);
                });
            }
        }
    }
}
