/*
 * An FXML-loaded form for setting a worker task's status to done or not done and for entering a
 * comment capped at MAX_COMMENT_LENGTH characters. init copies the task's name, status and comment
 * into the controls and records the selected toggle and comment text as baselines. Save stays
 * disabled until either of them differs from its baseline. Edits are read back through getStatus
 * and getComment.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.DirtyListener;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.model.WorkerTask;

public class TaskEditor extends VBox {

	/**
	 * Cap for comments: the formatter limits typing, and setComment clamps longer stored text.
	 */
	static final int MAX_COMMENT_LENGTH = 250;

	@FXML
	private Label titleLabel;
	@FXML
	private Label availableChars;
	@FXML
	private ToggleGroup statusToggleGroup;
	@FXML
	private TextArea commentField;
	@FXML
	private Button cancelButton;
	@FXML
	private Button saveButton;

	private final DirtyListener<Toggle> statusDirty = new DirtyListener<>(null);
	private final DirtyListener<String> commentsDirty = new DirtyListener<>(null);

	public TaskEditor() {
		JavaFxUtil.loadComponent(this);
		// Local, but kept alive by the Save button's binding to it.
		BooleanProperty dirty = new SimpleBooleanProperty();

		JavaFxUtil.createLengthOverrunProperty(MAX_COMMENT_LENGTH, commentField, availableChars);
		commentField.setTextFormatter(JavaFxUtil.createLengthLimitingTextFormatter(MAX_COMMENT_LENGTH));
		commentField.textProperty().addListener(commentsDirty);
		statusToggleGroup.selectedToggleProperty().addListener(statusDirty);
		dirty.bind(statusDirty.or(commentsDirty));
		saveButton.disableProperty().bind(dirty.not());
	}

	public void init(WorkerTask item) {
		titleLabel.setText(item.getName());
		titleLabel.setTooltip(new Tooltip(item.getName()));
		setStatus(item.getStatus());
		// Recorded after setStatus, so the baseline is the toggle that was actually selected.
		statusDirty.setOriginalValue(statusToggleGroup.getSelectedToggle());
		setComment(item.getComment());
		// defaultString makes a null comment compare as "".
		commentsDirty.setOriginalValue(StringUtils.defaultString(commentField.getText()));
	}

	/**
	 * Casts the selected toggle's user data; if no toggle is selected this throws a
	 * NullPointerException.
	 */
	public WorkerTask.TaskStatus getStatus() {
		return (WorkerTask.TaskStatus) statusToggleGroup.getSelectedToggle().getUserData();
	}

	/**
	 * Any status other than NOT_DONE, null included, selects the DONE toggle.
	 */
	public void setStatus(WorkerTask.TaskStatus status) {
		JavaFxUtil.selectToggle(this.statusToggleGroup,
				(WorkerTask.TaskStatus.NOT_DONE.equals(status))
						? WorkerTask.TaskStatus.NOT_DONE
						: WorkerTask.TaskStatus.DONE
		);
	}

	public String getComment() {
		return commentField.getText();
	}

	public void setComment(String comment) {
		this.commentField.setText(JavaFxUtil.clamp(comment, MAX_COMMENT_LENGTH));
	}

	public Button getCancelButton() {
		return cancelButton;
	}

	public Button getSaveButton() {
		return saveButton;
	}
}
