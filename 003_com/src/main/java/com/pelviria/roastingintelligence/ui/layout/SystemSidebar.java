/*
 * A passive view for the system status, updates and user activity. The constructor loads the
 * layout, and each getter returns the injected control itself, so whoever fills the sidebar
 * changes what is shown directly. The class keeps no state of its own and has no logic beyond
 * these getters.
 */
package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.MessageBox;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.text.TextFlow;

/**
 * Sidebar with the system status (connection, synchronization, ambient temperature), updates and
 * the activity of the logged in user. SystemNotificationController fills it.
 */
public class SystemSidebar extends DetachableSidebar {
    /**
     * Status section: a title, a warning and an error message box, and labels for connection,
     * synchronization and ambient temperature.
     */
    @FXML private Label statusTitle;
    @FXML private MessageBox warningStatusMessage;
    @FXML private MessageBox errorStatusMessage;
    @FXML private Label connectionStatus;
    @FXML private Label synchronizationStatus;
    @FXML private Label ambientTemperatureStatus;
    /**
     * Update section: the title, the current version text, tags for no update found and update
     * suspended, a description, an action button and a progress bar.
     */
    @FXML private Label updateTitle;
    @FXML private TextFlow currentVersionTextFlow;
    @FXML private HBox updateNotFoundTag;
    @FXML private HBox updateSuspendedTag;
    @FXML private Label updateDescription;
    @FXML private Button updateActionButton;
    @FXML private ProgressBar progressBar;
    /**
     * Activity section: the logged-in user and counts of roasted batches, aborted roasts and
     * weight outliers.
     */
    @FXML private Label loggedInUser;
    @FXML private Label roastedBatches;
    @FXML private Label abortedRoasts;
    @FXML private Label weightOutliers;

    public SystemSidebar() {
        JavaFxUtil.loadComponent(this);
    }

    /**
     * Returns the control itself, so a caller's changes appear in the sidebar at once.
     */
    public Label getStatusTitle() {
        return statusTitle;
    }

    public MessageBox getWarningStatusMessage() {
        return warningStatusMessage;
    }

    public MessageBox getErrorStatusMessage() {
        return errorStatusMessage;
    }

    public Label getConnectionStatus() {
        return connectionStatus;
    }

    public Label getSynchronizationStatus() {
        return synchronizationStatus;
    }

    public Label getAmbientTemperatureStatus() {
        return ambientTemperatureStatus;
    }

    public Label getUpdateTitle() {
        return updateTitle;
    }

    public TextFlow getCurrentVersionTextFlow() {
        return currentVersionTextFlow;
    }

    public HBox getUpdateNotFoundTag() {
        return updateNotFoundTag;
    }

    public HBox getUpdateSuspendedTag() {
        return updateSuspendedTag;
    }

    public Label getUpdateDescription() {
        return updateDescription;
    }

    public Button getUpdateActionButton() {
        return updateActionButton;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public Label getLoggedInUser() {
        return loggedInUser;
    }

    public Label getRoastedBatches() {
        return roastedBatches;
    }

    public Label getAbortedRoasts() {
        return abortedRoasts;
    }

    public Label getWeightOutliers() {
        return weightOutliers;
    }
}
