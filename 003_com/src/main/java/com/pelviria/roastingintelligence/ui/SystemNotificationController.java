/*
 * Routes notifications from the system-status, update and activity topics to handler methods that
 * redraw the system sidebar, its toggle button and the small tag beside it. createConsumer picks a
 * NotificationHandler method for each topic and wraps it in Platform.runLater, so every UI change
 * runs on the JavaFX application thread. The handler keeps three boolean flags that a binding
 * folds into one global status. A listener on that status restyles the button, the status title
 * and the tag, and raises a toast on error. control must run before notifications reach any
 * handler that touches the sidebar, because only init stores the sidebar.
 */
package com.pelviria.roastingintelligence.ui;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.exception.TokenRefreshException;
import com.pelviria.roastingintelligence.model.notification.Notification;
import com.pelviria.roastingintelligence.model.notification.NotificationType;
import com.pelviria.roastingintelligence.service.NotificationBusService;
import com.pelviria.roastingintelligence.ui.components.MessageBox;
import com.pelviria.roastingintelligence.ui.layout.SystemSidebar;
import com.pelviria.roastingintelligence.ui.util.ActionBuilder;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.ui.util.PlatformScheduler;

import jakarta.ws.rs.NotAuthorizedException;
import jakarta.ws.rs.ProcessingException;
import jakarta.ws.rs.WebApplicationException;

import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.controlsfx.control.action.Action;
import org.controlsfx.control.action.ActionUtils;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.girod.javafx.svgimage.SVGImage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supplies a per-topic consumer to the base notification controller and gives the UI widgets to
 * one shared handler.
 */
public class SystemNotificationController extends AbstractNotificationController {
    private static final Logger LOGGER = LoggerFactory.getLogger(SystemNotificationController.class);

    /**
     * One handler serves every topic and the control call, so flags, counters and the remembered
     * version persist across topics.
     */
    private final NotificationHandler handler = new NotificationHandler();

    @Override
    protected Consumer<Notification> createConsumer(String topic) {
        // An unknown topic fails here, when the consumer is created, rather than later when a
        // notification is delivered.
        Consumer<Notification> consumer;
        switch (topic) {
            case "system-status-connection":
                consumer = handler::updateConnectionStatus;
                break;
            case "system-status-ambient-temperature":
                consumer = handler::updateAmbientTemperatureStatus;
                break;
            case "system-status-data-received":
                consumer = handler::updateSynchronizationStatusIcon;
                break;
            case "system-status-synchronization":
                consumer = handler::updateSynchronizationStatus;
                break;
            case "system-status-synchronization-date":
                consumer = handler::updateSynchronizationDateStatus;
                break;
            case "system-update":
                consumer = handler::updateUpdaterStatus;
                break;
            case "system-update-progress":
                consumer = handler::updateUpdaterProgressStatus;
                break;
            case "activity-insights":
                consumer = handler::updateActivityInsights;
                break;
            default:
                throw new IllegalArgumentException("Unknown topic: " + topic);
        }
        // The delivering thread never touches the scene graph; each notification is queued for the
        // FX thread, and queued runnables run in the order they were posted.
        return n -> Platform.runLater(() -> consumer.accept(n));
    }

    /**
     * Must be called once, on the FX thread, before sidebar-bound notifications arrive; it only
     * forwards to the handler's init.
     */
    public void control(Button systemSidebarButton, Label systemNotificationTag, SystemSidebar systemSidebar, Runnable checkForUpdate, String loggedInUser) {
        handler.init(systemSidebarButton, systemNotificationTag, systemSidebar, checkForUpdate, loggedInUser);
    }

    /**
     * Exposed so callers can observe the derived global status.
     */
    public NotificationHandler getHandler() {
        return handler;
    }

    /**
     * Turns notifications into sidebar state and keeps the flags from which the overall system
     * status is derived.
     */
    public final static class NotificationHandler {
        /**
         * Texts chosen by messageFor from the HTTP status or cause of a failed synchronization.
         */
        private final static String STATUS_401 = m_("You are not authorized. Please restart the application and log in again.");
        private final static String STATUS_403 = m_("Permission denied. Contact your group administrator and verify that you have access to the group.");
        private final static String STATUS_500 = m_("The application cannot be synchronized. Please contact our support team.");
        private final static String STATUS_UNKNOWN_HOST = m_("The application cannot be synchronized as our servers are unreachable. Check your internet connection or try again later.");

        /**
         * Any other status that comes with a response, for example 404, falls back to the same
         * text as a 5xx error.
         */
        private final static String FAILOVER_STATUS = STATUS_500;

        private final static String AUTHORIZATION_FAILED_MESSAGE = m_("Authorization failed! Please try to login again.") + "\n\n" + m_("Hint: Credentials are the same as for the Pelviria web platform.");
        private final static String SESSION_EXPIRED_MESSAGE = m_("Your session has expired or is invalid!\nPlease log in again to restore connectivity.");

        /**
         * Style classes switched on the sidebar button, the tag circle and the status labels.
         */
        private final static String ERROR_STYLE_CLASS = "error";
        private final static String INFO_STYLE_CLASS = "info";
        private final static String WARNING_STYLE_CLASS = "warning";
        private final static String HIGHLIGHTED_STYLE_CLASS = "highlighted";
        private final static String SEMI_TRANSPARENT_ICON_STYLE_CLASS = "icon--semi-transparent";

        private final static String CONNECTION_HELP_URL = "https://help.example/en/knowledge/connecting-your-roast-machine";

        /**
         * Starts as true, so the first evaluation of the status binding in init yields ERROR until
         * a non-error connection notification arrives.
         */
        private final BooleanProperty disconnected = new SimpleBooleanProperty(true);
        private final BooleanProperty notSynchronized = new SimpleBooleanProperty(false);
        private final BooleanProperty updateDetected = new SimpleBooleanProperty(false);

        /**
         * Bound in init to the three flags; once bound it cannot be set directly.
         */
        private final ObjectProperty<NotificationType> globalStatus = new SimpleObjectProperty<>(NotificationType.NONE);

        /**
         * Counters raised by activity notifications and shown through text bindings made in init.
         */
        private final IntegerProperty roastedBatches = new SimpleIntegerProperty(0);
        private final IntegerProperty abortedRoasts = new SimpleIntegerProperty(0);
        private final IntegerProperty weightOutliers = new SimpleIntegerProperty(0);

        /**
         * These four stay null until init runs; updateUpdaterStatus is the only handler that
         * checks for that.
         */
        private Button systemSidebarButton;
        private Label systemNotificationTag;
        private SystemSidebar systemSidebar;
        private Runnable checkForUpdate;

        /**
         * Kept between update notifications, so a later notification without a version still shows
         * the last known one.
         */
        private String currentVersion;

        /**
         * The pending job that hides the "not found" tag, kept so the next update notification can
         * cancel it.
         */
        private ScheduledFuture<?> hideUpdateNotFoundTagTask;

        /**
         * Returns null for NONE, which clears a label's graphic when passed to setGraphic; the
         * default branch is reached only by a constant not listed here.
         */
        private static Node createIcon(NotificationType type) {
            SVGImage icon;
            switch (type) {
                case INFO:
                    icon = Icon.INFO.load("icon--info");
                    break;
                case SUCCESS:
                    icon = Icon.SUCCESS.load("icon--success");
                    break;
                case WARNING:
                    icon = Icon.WARNING.load("icon--warning");
                    break;
                case ERROR:
                    icon = Icon.ERROR.load("icon--error");
                    break;
                case NONE:
                    icon = null;
                    break;
                default:
                    throw new IncompatibleClassChangeError();
            }
            return icon;
        }

        /**
         * Builds the badge for the button's tag: a 0.75-scale icon over a circle of radius 10,
         * styled by type. SUCCESS and NONE give null, so the tag then has no graphic.
         */
        private static Node createTagIcon(NotificationType type) {
            SVGImage icon;
            Node baseIcon = null;
            switch (type) {
                case INFO:
                    icon = Icon.INFO.load("icon--info", 0.75);
                    break;
                case SUCCESS:
                    icon = null;
                    break;
                case WARNING:
                    icon = Icon.WARNING.load("icon--warning", 0.75);
                    break;
                case ERROR:
                    icon = Icon.ERROR.load("icon--error", 0.75);
                    break;
                case NONE:
                    icon = null;
                    break;
                default:
                    throw new IncompatibleClassChangeError();
            }
            if (icon != null) {
                Circle circle = new Circle(10);
                circle.getStyleClass().add("system-sidebar-tag");
                // The empty-string branches keep the switch exhaustive; they are never taken,
                // because the icon is null for those types.
                circle.getStyleClass().add(switch (type) {
                    case INFO -> INFO_STYLE_CLASS;
                    case SUCCESS -> "";
                    case WARNING -> WARNING_STYLE_CLASS;
                    case ERROR -> ERROR_STYLE_CLASS;
                    case NONE -> "";
                });
                // The circle is centred on the origin, so the icon is moved up and left by 8 to
                // sit over it inside the Group.
                icon.setTranslateX(-8);
                icon.setTranslateY(-8);
                baseIcon = new Group(circle, icon);
            }
            return baseIcon;
        }

        /**
         * Shows the connection state with its icon and message. An ERROR type highlights the label
         * and marks the system disconnected.
         */
        public void updateConnectionStatus(Notification notification) {
            NotificationType type = notification.getType();

            // The icon is wrapped in a VBox whose preferred height follows the label height minus
            // the baseline offset read at this moment.
            VBox iconContainer = new VBox();
            Node icon = createIcon(type);
            iconContainer.getChildren().add(icon);

            Label connectionStatus = systemSidebar.getConnectionStatus();
            connectionStatus.setGraphic(iconContainer);
            connectionStatus.setText(notification.getMessage());
            iconContainer.prefHeightProperty().bind(connectionStatus.heightProperty().subtract(connectionStatus.getBaselineOffset()));

            if (type == NotificationType.ERROR) {
                connectionStatus.getStyleClass().add(HIGHLIGHTED_STYLE_CLASS);
            } else {
                connectionStatus.getStyleClass().remove(HIGHLIGHTED_STYLE_CLASS);
            }
            // Any connection change hides the ambient temperature, which reappears only with the
            // next temperature notification.
            systemSidebar.getAmbientTemperatureStatus().setVisible(false);

            // Drives the status binding: true here makes the global status ERROR, whatever the
            // other flags say.
            disconnected.set(type == NotificationType.ERROR);
        }

        /**
         * Shows the label again, because each connection update hides it.
         */
        public void updateAmbientTemperatureStatus(Notification notification) {
            Label ambientTemperatureStatus = systemSidebar.getAmbientTemperatureStatus();
            ambientTemperatureStatus.setVisible(true);
            ambientTemperatureStatus.setText(notification.getMessage());
        }

        /**
         * A WARNING type highlights the label and sets notSynchronized, which gives the global
         * status WARNING unless the system is disconnected.
         */
        public void updateSynchronizationStatus(Notification notification) {
            NotificationType type = notification.getType();

            Label synchronizationStatus = systemSidebar.getSynchronizationStatus();
            synchronizationStatus.setGraphic(createIcon(type));
            if (type == NotificationType.WARNING) {
                synchronizationStatus.getStyleClass().add(HIGHLIGHTED_STYLE_CLASS);
            } else {
                synchronizationStatus.getStyleClass().remove(HIGHLIGHTED_STYLE_CLASS);
            }

            // Without an exception property the warning box keeps the text from the last failure.
            Throwable exception = notification.getProperty(Throwable.class, "exception");
            if (exception != null) {
                systemSidebar.getWarningStatusMessage().setText(messageFor(exception));
            }

            notSynchronized.set(type == NotificationType.WARNING);
        }

        /**
         * A data-received notification only swaps in the success icon; it leaves the text and the
         * notSynchronized flag unchanged.
         */
        public void updateSynchronizationStatusIcon(Notification notification) {
            Label synchronizationStatus = systemSidebar.getSynchronizationStatus();
            synchronizationStatus.setGraphic(createIcon(NotificationType.SUCCESS));
        }

        /**
         * Changes only the label text, leaving the icon set by the other synchronization handlers.
         */
        public void updateSynchronizationDateStatus(Notification notification) {
            Label synchronizationStatus = systemSidebar.getSynchronizationStatus();
            synchronizationStatus.setText(notification.getMessage());
        }

        /**
         * Update notifications can arrive before init; while the sidebar is null they are dropped.
         */
        public void updateUpdaterStatus(Notification notification) {
            if (systemSidebar == null) {
                return;
            }
            NotificationType type = notification.getType();

            Label updateTitle = systemSidebar.getUpdateTitle();
            updateTitle.setGraphic(createIcon(type));
            updateTitle.setText(notification.getTitle());

            boolean updateNotFound = notification.getProperty(Boolean.class, "version-update-not-found", false);
            String version = notification.getProperty(String.class, "version-current");
            // Stores the formatted current version with surrounding whitespace trimmed, for reuse
            // by notifications that carry none.
            if (version != null) {
                currentVersion = m_("Currently on {0}", "RI " + version.trim());
            }
            // Hidden first and shown again below only when a current version is known.
            TextFlow currentVersionTextFlow = systemSidebar.getCurrentVersionTextFlow();
            currentVersionTextFlow.setVisible(false);
            HBox updateNotFoundTag = systemSidebar.getUpdateNotFoundTag();
            Label updateDescription = systemSidebar.getUpdateDescription();
            updateDescription.setText(notification.getMessage());
            // A blank or missing message hides the description instead of leaving an empty line.
            updateDescription.setVisible(StringUtils.isNotBlank(notification.getMessage()));

            Button updateActionButton = systemSidebar.getUpdateActionButton();
            // The button stays hidden unless the notification carries an action to bind to it.
            updateActionButton.setVisible(false);
            Action action = notification.getProperty(Action.class, "action");
            if (action != null) {
                ActionBuilder.configureButton(action, updateActionButton, ActionUtils.ActionTextBehavior.SHOW);
                updateActionButton.setVisible(true);
            }

            // A newer notification cancels the pending hide job without interrupting it and hides
            // the tag at once, so an old timer cannot act on the new state.
            if (hideUpdateNotFoundTagTask != null) {
                hideUpdateNotFoundTagTask.cancel(false);
                updateNotFoundTag.setVisible(false);
            }

            // A successful check that found no update shows the tag for 10 seconds; the job then
            // hides it and makes the action button visible.
            if (type == NotificationType.SUCCESS && updateNotFound) {
                updateNotFoundTag.setVisible(true);
                hideUpdateNotFoundTagTask = PlatformScheduler.schedule(() -> {
                    updateNotFoundTag.setVisible(false);
                    updateActionButton.setVisible(true);
                }, 10, TimeUnit.SECONDS);
            }

            if (currentVersion != null) {
                currentVersionTextFlow.getChildren().clear();
                String availableVersion = notification.getProperty(String.class, "version-available");
                String readyVersion = notification.getProperty(String.class, "version-ready");

                // Example: available "2.1" with a known current version shows "… 2.1 available"
                // followed by the current version in muted parentheses. When both versions are
                // given, the available one wins over the ready one.
                if (availableVersion == null && readyVersion == null) {
                    currentVersionTextFlow.getChildren().add(new Text(currentVersion));
                } else {
                    if (availableVersion != null) {
                        currentVersionTextFlow.getChildren().add(new Text(m_("RI {0} available", availableVersion)));
                    } else {
                        currentVersionTextFlow.getChildren().add(new Text(m_("RI {0} available", readyVersion)));
                    }
                    Text currentVersionText = new Text(" (" + currentVersion + ")");
                    currentVersionText.getStyleClass().add("text-muted");
                    currentVersionTextFlow.getChildren().add(currentVersionText);
                }
                currentVersionTextFlow.setVisible(true);
            }

            // Defaults to false when absent. When true it hides the action button and shows the
            // suspended tag; this method never hides that tag again.
            Boolean autoUpdateSuspended = notification.getProperty(Boolean.class, "auto-update-suspended", false);
            if (autoUpdateSuspended != null && autoUpdateSuspended) {
                updateActionButton.setVisible(false);
                systemSidebar.getUpdateSuspendedTag().setVisible(true);
            }

            // Any status notification hides the progress bar; only progress notifications show it
            // again.
            systemSidebar.getProgressBar().setVisible(false);

            // Any type other than SUCCESS counts as a detected update and yields INFO, unless a
            // higher-priority flag is set.
            updateDetected.set(type != NotificationType.SUCCESS);
        }

        /**
         * Mirrors download progress on the sidebar bar and, once progress reaches 1.0, asks for a
         * new update check.
         */
        public void updateUpdaterProgressStatus(Notification notification) {
            Double progress = notification.getProperty(Double.class, "progress");
            // A notification without a progress value changes nothing.
            if (progress == null) {
                return;
            }
            // Once the bar is at 1.0 it stops moving; for example 0.4 then 1.0 then 0.7 leaves it
            // at 1.0.
            if (systemSidebar.getProgressBar().getProgress() < 1.0) {
                systemSidebar.getProgressBar().setProgress(progress);
                systemSidebar.getProgressBar().setVisible(true);
            }
            // Each notification at or above 1.0 schedules checkForUpdate again, one second later,
            // off the FX thread.
            if (progress >= 1.0) {
                PlatformScheduler.scheduleBackgroundTask(checkForUpdate, 1000, TimeUnit.MILLISECONDS);
            }
        }

        /**
         * Each flag that is exactly TRUE raises its own counter, so one notification can raise
         * several; null or false flags are ignored.
         */
        public void updateActivityInsights(Notification notification) {
            Boolean isRB = notification.getProperty(Boolean.class, "roasted-batch");
            if (Boolean.TRUE.equals(isRB)) {
                roastedBatches.set(1 + roastedBatches.get());
            }

            Boolean isAR = notification.getProperty(Boolean.class, "aborted-roast");
            if (Boolean.TRUE.equals(isAR)) {
                abortedRoasts.set(1 + abortedRoasts.get());
            }

            Boolean isWO = notification.getProperty(Boolean.class, "weight-outlier");
            if (Boolean.TRUE.equals(isWO)) {
                weightOutliers.set(1 + weightOutliers.get());
            }
        }

        /**
         * A read-only view, because the property is bound and must not be set from outside.
         */
        public ReadOnlyObjectProperty<NotificationType> globalStatusProperty() {
            return globalStatus;
        }

        public NotificationType getGlobalStatus() {
            return globalStatus.get();
        }

        /**
         * Stores the widgets, sets the fixed texts, then wires the status binding and the label
         * bindings. The listener is added before the bind, so the first evaluation, which is ERROR
         * because disconnected starts true, already updates the UI and raises the toast.
         */
        private void init(Button systemSidebarButton, Label systemNotificationTag, SystemSidebar systemSidebar, Runnable checkForUpdate, String loggedInUser) {
            this.systemSidebarButton = systemSidebarButton;
            this.systemNotificationTag = systemNotificationTag;
            this.systemSidebar = systemSidebar;
            this.checkForUpdate = checkForUpdate;

            // Dropping the "button" style class keeps the default button styling off the sidebar
            // toggle.
            systemSidebarButton.getStyleClass().remove("button");

            MessageBox warningStatusMessage = systemSidebar.getWarningStatusMessage();
            warningStatusMessage.setGraphic(null);
            MessageBox errorStatusMessage = systemSidebar.getErrorStatusMessage();
            errorStatusMessage.setGraphic(null);
            // The placeholder in the troubleshooting text is filled with the connection help
            // address.
            errorStatusMessage.setText(m_("<b>Some troubleshooting steps</b>\n\n" +
                    "Check the physical connection between the roasting machine and the computer.\n\n" +
                    "If the problem persists, submit a ticket using the Support sidebar (log files will be attached automatically), " +
                    "or visit <a href=\"{0}\">the following link</a>.", CONNECTION_HELP_URL));

            globalStatus.addListener((observable, oldValue, newValue) -> {
                NotificationType status = newValue;
                updateSystemStatusTitle(status);
                updateSystemSidebarButton(status);
                showToastNotification(status);
            });
            // Priority is ERROR, then WARNING, then INFO, then NONE. For example, not synchronized
            // together with an update detected gives WARNING.
            globalStatus.bind(Bindings.createObjectBinding(() -> {
                if (disconnected.get()) {
                    return NotificationType.ERROR;
                }
                if (notSynchronized.get()) {
                    return NotificationType.WARNING;
                }
                if (updateDetected.get()) {
                    return NotificationType.INFO;
                }
                return NotificationType.NONE;
            }, disconnected, notSynchronized, updateDetected));

            // Each message box is visible only while the global status matches it, so at most one
            // shows at a time.
            errorStatusMessage.visibleProperty().bind(globalStatus.isEqualTo(NotificationType.ERROR));
            warningStatusMessage.visibleProperty().bind(globalStatus.isEqualTo(NotificationType.WARNING));

            systemSidebar.getLoggedInUser().setText(loggedInUser);

            systemSidebar.getRoastedBatches().textProperty().bind(roastedBatches.asString());
            systemSidebar.getAbortedRoasts().textProperty().bind(abortedRoasts.asString());
            systemSidebar.getWeightOutliers().textProperty().bind(weightOutliers.asString());
        }

        /**
         * Builds the warning-box text for a synchronization failure by searching the cause chain
         * in a fixed order. ExceptionUtils.indexOfThrowable matches only the exact class, not
         * subclasses, so each branch fires only for that very type somewhere in the chain.
         */
        private String messageFor(Throwable exception) {
            String format = "<b>{0}</b>\n\n{1}";
            String title = m_("Synchronization failed");
            if (ExceptionUtils.indexOfThrowable(exception, NotAuthorizedException.class) >= 0) {
                return MessageFormat.format(format, title, AUTHORIZATION_FAILED_MESSAGE);
            } else if (ExceptionUtils.indexOfThrowable(exception, TokenRefreshException.class) >= 0) {
                return MessageFormat.format(format, title, SESSION_EXPIRED_MESSAGE);
            } else if (ExceptionUtils.indexOfThrowable(exception, WebApplicationException.class) >= 0) {
                // The 401 and 403 checks come first; 500 to 599, for example 503, gives the server
                // text, and any other status gives the failover text.
                WebApplicationException waex = ExceptionUtils.throwableOfThrowable(exception, WebApplicationException.class);
                if (waex.getResponse() != null) {
                    int status = waex.getResponse().getStatus();
                    if (status == 401) {
                        return MessageFormat.format(format, title, STATUS_401);
                    } else if (status == 403) {
                        return MessageFormat.format(format, title, STATUS_403);
                    } else if (status >= 500 && status < 600) {
                        return MessageFormat.format(format, title, STATUS_500);
                    } else {
                        return MessageFormat.format(format, title, FAILOVER_STATUS);
                    }
                } else {
                    // Without a response there is no status to map, so the message of the web
                    // exception found in the chain is logged and shown.
                    logFailoverMessage(exception);
                    return MessageFormat.format(format, title, waex.getLocalizedMessage());
                }
            } else if (ExceptionUtils.indexOfThrowable(exception, ProcessingException.class) >= 0) {
                // A connection failure whose chain holds an UnknownHostException is reported as
                // servers being unreachable; any other processing failure shows its own message.
                if (ExceptionUtils.indexOfThrowable(exception, UnknownHostException.class) >= 0) {
                    return MessageFormat.format(format, title, STATUS_UNKNOWN_HOST);
                } else {
                    logFailoverMessage(exception);
                    return MessageFormat.format(format, title, exception.getLocalizedMessage());
                }
            } else {
                logFailoverMessage(exception);
                return MessageFormat.format(format, title, exception.getLocalizedMessage());
            }
        }

        /**
         * Logs the exception class, the class of its direct cause or "-", and its message, so
         * unmapped failures can be told apart.
         */
        private void logFailoverMessage(Throwable exception) {
            LOGGER.warn("Failover used for exception: {} [cause: {}, message: {}]", exception.getClass().getName(), (exception.getCause() != null ? exception.getCause().getClass().getName() : "-"), exception.getMessage());
        }

        /**
         * Clears all three style classes and resets the tag first, so only the class for the new
         * status remains. NONE and SUCCESS fall through to the default branch: coloured logo and a
         * hidden tag.
         */
        private void updateSystemSidebarButton(NotificationType status) {
            systemSidebarButton.getStyleClass().remove(ERROR_STYLE_CLASS);
            systemSidebarButton.getStyleClass().remove(WARNING_STYLE_CLASS);
            systemSidebarButton.getStyleClass().remove(INFO_STYLE_CLASS);
            systemNotificationTag.setText(null);
            systemNotificationTag.setGraphic(null);
            systemNotificationTag.setVisible(false);
            switch (status) {
                case INFO:
                    systemSidebarButton.getStyleClass().add(INFO_STYLE_CLASS);
                    systemSidebarButton.setGraphic(Icon.LOGO_PELVIRIA_COLOR.load());
                    updateSystemNotificationTagIcon(status);
                    break;
                case WARNING:
                    systemSidebarButton.getStyleClass().add(WARNING_STYLE_CLASS);
                    systemSidebarButton.setGraphic(Icon.LOGO_PELVIRIA.load(SEMI_TRANSPARENT_ICON_STYLE_CLASS));
                    updateSystemNotificationTagIcon(status);
                    break;
                case ERROR:
                    systemSidebarButton.getStyleClass().add(ERROR_STYLE_CLASS);
                    systemSidebarButton.setGraphic(Icon.LOGO_PELVIRIA.load(SEMI_TRANSPARENT_ICON_STYLE_CLASS));
                    updateSystemNotificationTagIcon(status);
                    break;
                default:
                    systemSidebarButton.setGraphic(Icon.LOGO_PELVIRIA_COLOR.load());
                    updateSystemNotificationTagText(status);
                    break;
            }
        }

        /**
         * Shows the tag as a badge only; it becomes visible here after updateSystemSidebarButton
         * hid it.
         */
        private void updateSystemNotificationTagIcon(NotificationType status) {
            systemNotificationTag.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            systemNotificationTag.setGraphic(createTagIcon(status));
            systemNotificationTag.setVisible(true);
        }

        /**
         * Only switches the tag to text mode; the tag stays hidden, with the empty text set by
         * updateSystemSidebarButton.
         */
        private void updateSystemNotificationTagText(NotificationType status) {
            systemNotificationTag.setContentDisplay(ContentDisplay.TEXT_ONLY);
        }

        /**
         * INFO and NONE share the "Fully operational" title; only WARNING and ERROR change it.
         */
        private void updateSystemStatusTitle(NotificationType status) {
            switch (status) {
                case WARNING:
                    systemSidebar.getStatusTitle().setText(m_("Synchronization issues"));
                    systemSidebar.getStatusTitle().setGraphic(Icon.LOGO_PELVIRIA.load(SEMI_TRANSPARENT_ICON_STYLE_CLASS));
                    break;
                case ERROR:
                    systemSidebar.getStatusTitle().setText(m_("Disruption encountered"));
                    systemSidebar.getStatusTitle().setGraphic(Icon.LOGO_PELVIRIA.load(SEMI_TRANSPARENT_ICON_STYLE_CLASS));
                    break;
                default:
                    systemSidebar.getStatusTitle().setText(m_("Fully operational"));
                    systemSidebar.getStatusTitle().setGraphic(Icon.LOGO_PELVIRIA_COLOR.load());
                    break;
            }
        }

        /**
         * Only ERROR raises a toast, published on the bus under its own topic. Its action opens
         * the sidebar by firing the button, and its supplier lets it show only while the sidebar
         * is hidden or detached.
         */
        private void showToastNotification(NotificationType status) {
            if (status == NotificationType.ERROR) {
                RoastingIntelligenceApp.retrieveSingleton(NotificationBusService.class)
                        .publish(Notification.builder(NotificationType.ERROR)
                                        .withTitle(m_("Machine connection lost"))
                                        .withMessage(m_("Measurement readings cannot be displayed. Please check your machine hardware connection."))
                                        .withProperty("tag", "system-status-connection-important-tag")
                                        .withProperty("action", new ActionBuilder(m_("Open the System sidebar"), e -> systemSidebarButton.fire()).build())
                                        .withProperty("show-boolean-supplier", (BooleanSupplier) () -> !systemSidebar.isVisible() || systemSidebar.isDetached())
                                        .build(),
                                "system-status-connection-important");
            }
        }
    }
}
