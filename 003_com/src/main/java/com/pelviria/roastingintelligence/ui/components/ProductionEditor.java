/*
 * An FXML-loaded form that edits one roast's end weight, two optional roast measures and notes,
 * then saves them in the background. startEditing fills the editors from the roast and records
 * each field's starting text in a DirtyListener. The Save button, bound in the constructor, stays
 * disabled until some field has changed and every validator is clear. Pressing Save first writes
 * the edited values into the roast object, then runs the supplied updater on a ProgressTask. On
 * failure the roast's old values are put back; on success the current texts become the new
 * baseline. reset empties the form between roasts.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.model.notification.Notification;
import com.pelviria.roastingintelligence.model.notification.NotificationType;
import com.pelviria.roastingintelligence.service.NotificationBusService;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.ToastNotificationController;
import com.pelviria.roastingintelligence.ui.util.DirtyListener;
import com.pelviria.roastingintelligence.ui.util.PlatformScheduler;
import com.pelviria.roastingintelligence.ui.util.ProgressTask;
import com.pelviria.roastingintelligence.ui.util.Validators;

import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.util.Messages;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProductionEditor extends VBox {

	/**
	 * Cap on the notes text: the text formatter limits typing to it, and clamp shortens stored
	 * notes when they are loaded.
	 */
	private static final int MAX_COMMENT_LENGTH = 250;

	@FXML
	private Label titleLabel;

	@FXML
	private MeasureEditor startWeightEditor;
	@FXML
	private MeasureEditor endWeightEditor;
	@FXML
	private MeasureEditor roastValue1Editor;
	@FXML
	private MeasureEditor roastValue2Editor;

	@FXML
	private Label availableChars;
	@FXML
	private TextArea notesEditor;

	@FXML
	private Button cancelButton;
	@FXML
	private Button saveButton;

	@FXML
	private Label updateLabel;

	private final Logger logger = LoggerFactory.getLogger(ProductionEditor.class);

	/**
	 * Each listener tracks one field against the value given to setOriginalValue; startEditing ORs
	 * all four into dirty.
	 */
	private final DirtyListener<String> roastValue1Dirty = new DirtyListener<>(null);
	private final DirtyListener<String> roastValue2Dirty = new DirtyListener<>(null);
	private final DirtyListener<String> notesDirty = new DirtyListener<>(null);
	private final DirtyListener<String> endWeightDirty = new DirtyListener<>(null);

	/**
	 * Unbound and bound again on each startEditing, so it only reflects the roast being edited
	 * now; reset leaves it unbound.
	 */
	private final BooleanProperty dirty = new SimpleBooleanProperty();
	/**
	 * Bound on each startEditing to the highlight status of the three measure validators.
	 */
	private final BooleanProperty measuresValid = new SimpleBooleanProperty();
	/**
	 * Roast being edited; null before the first startEditing and after reset.
	 */
	private Roast roast;

	public ProductionEditor() {
		// Must run first: the @FXML fields below are null until the component is loaded.
		JavaFxUtil.loadComponent(this);
		JavaFxUtil.reverseButtonBars(this);

		JavaFxUtil.createLengthOverrunProperty(MAX_COMMENT_LENGTH, notesEditor, availableChars);
		notesEditor.setTextFormatter(JavaFxUtil.createLengthLimitingTextFormatter(MAX_COMMENT_LENGTH));

		// Start weight is shown for reference only and cannot be typed into.
		startWeightEditor.getInput().setEditable(false);

		// These listeners are attached once for the component's lifetime; later calls only move
		// their baselines.
		endWeightEditor.getInput().textProperty().addListener(endWeightDirty);
		roastValue1Editor.getInput().textProperty().addListener(roastValue1Dirty);
		roastValue2Editor.getInput().textProperty().addListener(roastValue2Dirty);
		notesEditor.textProperty().addListener(notesDirty);

		// The label is hidden whenever its text is empty, so reset's setText(null) hides it.
		updateLabel.visibleProperty().bind(updateLabel.textProperty().isNotEmpty());
		// Save is enabled only when something changed and all measures validate.
		saveButton.disableProperty().bind(Bindings.or(dirty.not(), measuresValid.not()));
	}

	public Label getUpdateLabel() {
		return updateLabel;
	}

	public Button getSaveButton() {
		return saveButton;
	}

	public Button getCancelButton() {
		return cancelButton;
	}

	public ReadOnlyBooleanProperty dirtyProperty() {
		return dirty;
	}

	public boolean isDirty() {
		return dirty.get();
	}

	public Roast getRoast() {
		return roast;
	}

	/**
	 * May be called again for another roast; each call replaces the bindings and the Save action,
	 * so only the latest roast is saved. notUsedInBlends controls whether the end weight text is
	 * editable, and an unsynced roast disables the measure and notes editors.
	 */
	public void startEditing(Roast roast, AppModel appModel, Consumer<Roast> roastUpdater,
			Runnable onSuccessfulEdit, boolean notUsedInBlends) {
		this.roast = roast;
		// Detached here and bound again at the end, after every baseline below has been recorded.
		this.dirty.unbind();

		titleLabel.setText(String.format("[%s] %s", roast.getLot().getIdTag(), roast.getLot().getName()));
		titleLabel.setTooltip(new Tooltip(titleLabel.getText()));
		startWeightEditor.setValue(roast.getStartWeight().getAmount());
		startWeightEditor.setUnit(roast.getStartWeight().getUnit());

		// Either measure may be absent; its editor is then left empty and takes its unit from the
		// preferences.
		Measure roastValue = roast.getMeasures().get("roastValue");
		Measure roastValue2 = roast.getMeasures().get("roastValue2");

		endWeightEditor.setDisable(!roast.isSynced());
		endWeightEditor.getInput().setEditable(notUsedInBlends);
		endWeightEditor.setValue(roast.getEndWeight().getAmount());
		endWeightEditor.setUnit(roast.getEndWeight().getUnit());
		// The baseline is the editor's rendered text rather than the amount, so it uses the same
		// formatting as later edits.
		endWeightDirty.setOriginalValue(endWeightEditor.getInput().getText());
		// Unlike the other two validators, this one is given the start weight amount.
		Validators.Validator endWeightValidator = Validators.setValidator(endWeightEditor, roast.getStartWeight().getAmount());

		roastValue1Editor.setDisable(!roast.isSynced());
		roastValue1Editor.setValue(roastValue != null ? roastValue.getAmount() : null);
		roastValue1Editor.setUnit(roastValue != null ? roastValue.getUnit() : appModel.getPreferences().getRoastValueUnit());
		roastValue1Dirty.setOriginalValue(roastValue1Editor.getInput().getText());
		Validators.Validator roastValue1Validator = Validators.setValidator(roastValue1Editor);

		roastValue2Editor.setDisable(!roast.isSynced());
		roastValue2Editor.setValue(roastValue2 != null ? roastValue2.getAmount() : null);
		roastValue2Editor.setUnit(roastValue2 != null ? roastValue2.getUnit() : appModel.getPreferences().getRoastValue2Unit());
		roastValue2Dirty.setOriginalValue(roastValue2Editor.getInput().getText());
		Validators.Validator roastValue2Validator = Validators.setValidator(roastValue2Editor);

		// True only while all three validators report Status.NONE.
		measuresValid.bind(
				endWeightValidator.highlightProperty().isEqualTo(Validators.Status.NONE)
						.and(roastValue1Validator.highlightProperty().isEqualTo(Validators.Status.NONE))
						.and(roastValue2Validator.highlightProperty().isEqualTo(Validators.Status.NONE))
		);

		notesEditor.setDisable(!roast.isSynced());
		// Notes longer than the cap are clamped here, and because the baseline below is taken from
		// the editor, the shortening alone does not make the form dirty.
		notesEditor.setText(JavaFxUtil.clamp(roast.getNotes(), MAX_COMMENT_LENGTH));
		// defaultString turns a null text into "", so the baseline matches an empty editor.
		notesDirty.setOriginalValue(StringUtils.defaultString(notesEditor.getText()));

		// Becomes true as soon as any of the four fields differs from its baseline.
		dirty.bind(endWeightDirty.or(roastValue1Dirty).or(roastValue2Dirty).or(notesDirty));

		// Replaces any earlier handler; this lambda captures this call's roast and callbacks.
		saveButton.setOnAction(event -> {
			// backup original values in order to restore them in case of error
			Measure originalEndWeight = roast.getEndWeight();
			if (endWeightEditor.getValue() != null) {
				double endWeight = endWeightEditor.getValue().doubleValue();
				roast.setEndWeight(new Measure(endWeight, originalEndWeight.getUnit()));
			}

			Measure originalValue = roast.getMeasures().get("roastValue");
			Number roastValueAmount = roastValue1Editor.getValue();
			// An empty measure field removes the key instead of storing a null measure.
			if (roastValueAmount != null) {
				roast.getMeasures().put("roastValue", new Measure(roastValueAmount.doubleValue(),
						roastValue1Editor.getUnit()));
			} else {
				roast.getMeasures().remove("roastValue");
			}

			Measure originalValue2 = roast.getMeasures().get("roastValue2");
			Number roastValue2Amount = roastValue2Editor.getValue();
			if (roastValue2Amount != null) {
				roast.getMeasures().put("roastValue2", new Measure(roastValue2Amount.doubleValue(),
						roastValue2Editor.getUnit()));
			} else {
				roast.getMeasures().remove("roastValue2");
			}

			String originalNotes = roast.getNotes();
			// Blank notes are stored as null and other notes are trimmed; for example "  light  "
			// is saved as "light".
			roast.setNotes(StringUtils.isBlank(notesEditor.getText()) ? null : StringUtils.trim(notesEditor.getText()));

			// The roast has already been changed on the FX thread before the task starts; the task
			// only passes it to roastUpdater.
			ProgressTask<Void> task = new ProgressTask<Void>((Stage) getScene().getWindow()) { // NOSONAR
				@Override
				protected Void call() {
					roastUpdater.accept(roast);
					return null;
				}

				@Override
				protected void failed() {
					super.failed();
					logger.error("Error updating roast", getException());
					RoastingIntelligenceApp.retrieveSingleton(NotificationBusService.class).publish(
							Notification.builder(NotificationType.ERROR)
									.withTitle(Messages.m_("Error updating roast \"{0}\"",
											titleLabel.getText()))
									.withProperty("hide-after",
											ToastNotificationController.TOAST_NOTIFICATION_DURATION).build(),
							"roast-batch-editing");
					Platform.runLater(() -> {
						updateLabel.setText(Messages.m_("Error updating roast: {0}",
								getException().getMessage()));
						// Only the roast and the notes editor are put back; the measure editors
						// keep the entered text, so their fields stay dirty and Save can be
						// pressed again.
						restoreOriginalValues();
					});
				}

				@Override
				protected void succeeded() {
					super.succeeded();
					// Runs on the FX thread after the update returns; resetting the
					// originals clears the dirty state so Save disables again.
					endWeightDirty.setOriginalValue(endWeightEditor.getInput().getText());
					roastValue1Dirty.setOriginalValue(roastValue1Editor.getInput().getText());
					roastValue2Dirty.setOriginalValue(roastValue2Editor.getInput().getText());
					notesDirty.setOriginalValue(notesEditor.getText());
					onSuccessfulEdit.run();
				}

				// Puts back the values captured before the roast was changed; a measure that was
				// absent before is removed again.
				private void restoreOriginalValues() {
					roast.setEndWeight(originalEndWeight);
					if (originalValue != null) {
						roast.getMeasures().put("roastValue", originalValue);
					} else {
						roast.getMeasures().remove("roastValue");
					}
					if (originalValue2 != null) {
						roast.getMeasures().put("roastValue2", originalValue2);
					} else {
						roast.getMeasures().remove("roastValue2");
					}
					roast.setNotes(originalNotes);
					notesEditor.setText(originalNotes);
				}
			};
			// Runs the task off the FX thread, with the editor's window given to the ProgressTask.
			PlatformScheduler.executeBackgroundTask(task);
		});
	}

	/**
	 * Baselines are set to "" and then the fields are emptied, so an empty field matches its
	 * baseline.
	 */
	public void reset() {
		roast = null;
		dirty.unbind();
		endWeightDirty.setOriginalValue("");
		roastValue1Dirty.setOriginalValue("");
		roastValue2Dirty.setOriginalValue("");
		notesDirty.setOriginalValue("");

		updateLabel.setText(null);

		endWeightEditor.setValue(null);
		roastValue1Editor.setValue(null);
		roastValue2Editor.setValue(null);
		notesEditor.setText("");
	}

}
