/*
 * Renders one WorkerTask as a row: a status icon, a column with name, frequency and comment, and a
 * menu button wired to the caller's handler. The constructor builds the row once. init can be
 * called again to refill the same row from another task, replacing the icon, the status modifier
 * class and all texts. The editable property only controls whether the menu button is visible.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.util.Icon;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * Tasks list entry: status, name, frequency and comment of a task, and a menu button shown while
 * the task can be edited.
 */
public class TaskLabel extends HBox {

    private final Label statusLabel = new Label();

    private final Label nameLabel = new Label();

    private final Label detailLabel = new Label();

    private final Label commentLabel = new Label();

    private final Button menuButton = new Button();

    private final BooleanProperty editable = new SimpleBooleanProperty(this, "editable", true);

    public TaskLabel(EventHandler<ActionEvent> onMenu) {
        super(8);
        getStyleClass().add("task-label");
        setAlignment(Pos.CENTER_LEFT);
        nameLabel.getStyleClass().add("task-label__name");
        nameLabel.setWrapText(true);
        detailLabel.getStyleClass().add("task-label__detail");
        commentLabel.getStyleClass().add("task-label__comment");
        commentLabel.setWrapText(true);
        // Binding managed to visible makes a hidden comment give up its space in the column.
        commentLabel.managedProperty().bind(commentLabel.visibleProperty());
        menuButton.setGraphic(Icon.SEE_MORE.load());
        menuButton.getStyleClass().add("button--plain");
        menuButton.setOnAction(onMenu);
        // Managed is not bound here, so a hidden button still reserves its space at the row's end.
        menuButton.visibleProperty().bind(editable);
        VBox text = new VBox(2, nameLabel, detailLabel, commentLabel);
        HBox.setHgrow(text, Priority.ALWAYS);
        getChildren().addAll(statusLabel, text, menuButton);
    }

    public void init(WorkerTask task) {
        WorkerTask.TaskStatus status = task.getStatus();
        // DONE gets the success icon and NOT_DONE the close icon. Any other status, including
        // null, gets the schedule icon.
        statusLabel.setGraphic(status == WorkerTask.TaskStatus.DONE ? Icon.SUCCESS.load("icon--success")
                : status == WorkerTask.TaskStatus.NOT_DONE ? Icon.CLOSE.load("icon--muted")
                : Icon.SCHEDULE.load("icon--muted"));
        // Removing earlier modifiers first keeps a reused row from carrying two status classes.
        getStyleClass().removeIf(s -> s.startsWith("task-label--"));
        if (status != null) {
            // For example, NOT_DONE becomes task-label--not-done.
            getStyleClass().add("task-label--" + status.name().toLowerCase().replace('_', '-'));
        }
        nameLabel.setText(task.getName());
        // A null frequency leaves the detail line empty; otherwise the frequency is shown through
        // Messages.m_.
        detailLabel.setText(task.getFrequency() != null ? Messages.m_(task.getFrequency()) : null);
        commentLabel.setText(task.getComment());
        commentLabel.setVisible(StringUtils.isNotBlank(task.getComment()));
    }

    public BooleanProperty editableProperty() {
        return editable;
    }
}
