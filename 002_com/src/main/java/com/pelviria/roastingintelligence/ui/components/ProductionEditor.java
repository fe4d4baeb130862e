/*
 * Edits the post-roast data of one Roast: end weight, two roast value measures and notes, with the
 * start weight shown for reference. startEditing fills the FXML-injected fields, records each
 * field's loaded text as a dirty baseline, installs validators and wires Save. Save stays disabled
 * until some field has changed and all validators report NONE. Save copies changed values into the
 * roast and runs the supplied updater in a background ProgressTask. On success the baselines are
 * reset and onSuccessfulEdit runs; on failure an error notification is published and the roast's
 * values are rolled back. reset clears the panel between uses.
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
    * Notes limit, enforced both by the text formatter and by the remaining-characters label;
    * longer stored notes are clamped on load.
    */
   private static final int          MAX_COMMENT_LENGTH = 250;

   @FXML
   private Label                     titleLabel;

   @FXML
   private MeasureEditor             startWeightEditor;

   @FXML
   private MeasureEditor             endWeightEditor;

   @FXML
   private MeasureEditor             roastValue1Editor;

   @FXML
   private MeasureEditor             roastValue2Editor;

   @FXML
   private Label                     availableChars;

   @FXML
   private TextArea                  notesEditor;

   @FXML
   private Button                    cancelButton;

   @FXML
   private Button                    saveButton;

   @FXML
   private Label                     updateLabel;

   private final Logger              logger             = LoggerFactory.getLogger(ProductionEditor.class);
   /**
    * Each tracks one input's text against a baseline and also serves as a boolean in the dirty
    * binding; the null baseline is replaced by startEditing or reset.
    */
   private final DirtyListener<String> roastValue1Dirty    = new DirtyListener<>(null);
   private final DirtyListener<String> roastValue2Dirty    = new DirtyListener<>(null);
   private final DirtyListener<String> notesDirty          = new DirtyListener<>(null);
   private final DirtyListener<String> endWeightDirty      = new DirtyListener<>(null);
   private final BooleanProperty       dirty              = new SimpleBooleanProperty();
   /**
    * True only while all three measure validators show Status.NONE; it is bound anew in each
    * startEditing.
    */
   private final BooleanProperty       measuresValid      = new SimpleBooleanProperty();

   private Roast roast;

   public ProductionEditor() {
      // The @FXML fields used below are null until loading injects them, so loading must come
      // first.
      JavaFxUtil.loadComponent(this);
      JavaFxUtil.reverseButtonBars(this);

      JavaFxUtil.createLengthOverrunProperty(MAX_COMMENT_LENGTH, notesEditor, availableChars);
      notesEditor.setTextFormatter(JavaFxUtil.createLengthLimitingTextFormatter(MAX_COMMENT_LENGTH));
      // Start weight is display-only: it has no dirty listener and Save never writes it.
      startWeightEditor.getInput().setEditable(false);

      // Listeners are attached once here; startEditing and reset only move their baselines.
      endWeightEditor.getInput().textProperty().addListener(endWeightDirty);
      roastValue1Editor.getInput().textProperty().addListener(roastValue1Dirty);
      roastValue2Editor.getInput().textProperty().addListener(roastValue2Dirty);
      notesEditor.textProperty().addListener(notesDirty);

      // Hides the label while its text is null or empty, so setText(null) in reset hides it.
      updateLabel.visibleProperty().bind(updateLabel.textProperty().isNotEmpty());
      // Save is enabled only when some field differs from its baseline and every validator reports
      // NONE.
      saveButton.disableProperty().bind(dirty.not().or(measuresValid.not()));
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
    * Call this with a non-null roast. notUsedInBlends controls whether the end weight may be
    * typed, and all editable fields of an unsynced roast are disabled.
    */
   public void startEditing(Roast roast,
                            AppModel appModel,
                            Consumer<Roast> roastUpdater,
                            Runnable onSuccessfulEdit,
                            boolean notUsedInBlends) {
      this.roast = roast;

      // Dirty is unbound while fields are refilled and baselines moved, and it is rebound once all
      // four baselines are set.
      dirty.unbind();
      // Drops validators from a previous session before new ones are installed on the same
      // editors.
      removeValidators();
      // The title reads "[idTag] name", e.g. "[A7] Kenya"; the tooltip repeats it for when the
      // label is truncated.
      titleLabel.setText(String.format("[%s] %s", roast.getLot().getIdTag(), roast.getLot().getName()));
      titleLabel.setTooltip(new Tooltip(titleLabel.getText()));

      startWeightEditor.setValue(roast.getStartWeight().getAmount());
      startWeightEditor.setUnit(roast.getStartWeight().getUnit());

      Measure roastValue = roast.getMeasures().get("roastValue");
      Measure roastValue2 = roast.getMeasures().get("roastValue2");

      endWeightEditor.setDisable(!roast.isSynced());
      endWeightEditor.getInput().setEditable(notUsedInBlends);
      endWeightEditor.setValue(roast.getEndWeight().getAmount());
      endWeightEditor.setUnit(roast.getEndWeight().getUnit());
      // The baseline is the editor's own text after setValue and setUnit, so a freshly loaded
      // field compares equal to it and counts as clean.
      endWeightDirty.setOriginalValue(endWeightEditor.getInput().getText());
      Validators.Validator endWeightValidator = Validators.setValidator(endWeightEditor, roast.getStartWeight().getAmount());

      roastValue1Editor.setDisable(!roast.isSynced());
      roastValue1Editor.setValue(roastValue != null ? roastValue.getAmount() : null);
      // With no stored measure, the field starts empty and takes its unit from the preferences.
      roastValue1Editor.setUnit(roastValue != null ? roastValue.getUnit() : appModel.getPreferences().getRoastValueUnit());
      roastValue1Dirty.setOriginalValue(roastValue1Editor.getInput().getText());
      Validators.Validator roastValue1Validator = Validators.setValidator(roastValue1Editor);

      roastValue2Editor.setDisable(!roast.isSynced());
      roastValue2Editor.setValue(roastValue2 != null ? roastValue2.getAmount() : null);
      roastValue2Editor.setUnit(roastValue2 != null ? roastValue2.getUnit() : appModel.getPreferences().getRoastValue2Unit());
      roastValue2Dirty.setOriginalValue(roastValue2Editor.getInput().getText());
      Validators.Validator roastValue2Validator = Validators.setValidator(roastValue2Editor);

      measuresValid.bind(endWeightValidator.highlightProperty().isEqualTo(Validators.Status.NONE)
                             .and(roastValue1Validator.highlightProperty().isEqualTo(Validators.Status.NONE))
                             .and(roastValue2Validator.highlightProperty().isEqualTo(Validators.Status.NONE)));

      notesEditor.setDisable(!roast.isSynced());
      notesEditor.setText(JavaFxUtil.clamp(roast.getNotes(), MAX_COMMENT_LENGTH));
      // A null text becomes an empty baseline.
      notesDirty.setOriginalValue(StringUtils.defaultString(notesEditor.getText()));

      // Rebound only after every baseline is set, so the editor starts clean.
      dirty.bind(endWeightDirty.or(roastValue1Dirty).or(roastValue2Dirty).or(notesDirty));
      // setOnAction replaces any handler from a previous startEditing, so Save acts only on the
      // roast and callbacks given last.
      saveButton.setOnAction(event -> {
         final Measure originalEndWeight = roast.getEndWeight();
         // End weight is written only if it changed and is non-empty, and it keeps the original
         // unit; a cleared field leaves the stored weight as it was.
         if (endWeightDirty.get() && endWeightEditor.getValue() != null) {
            double endWeight = endWeightEditor.getValue().doubleValue();
            roast.setEndWeight(new Measure(endWeight, originalEndWeight.getUnit()));
         }
         // Originals are captured before each mutation so restoreOriginalValues can roll the roast
         // back if the update fails.
         final Measure originalValue = roast.getMeasures().get("roastValue");
         if (roastValue1Dirty.get()) {
            var roastValueAmount = roastValue1Editor.getValue();
            if (roastValueAmount != null) {
               roast.getMeasures().put("roastValue", new Measure(roastValueAmount.doubleValue(), roastValue1Editor.getUnit()));
            } else {
               // Clearing a roast value field removes the measure instead of storing an empty one.
               roast.getMeasures().remove("roastValue");
            }
         }
         final Measure originalValue2 = roast.getMeasures().get("roastValue2");
         if (roastValue2Dirty.get()) {
            var roastValue2Amount = roastValue2Editor.getValue();
            if (roastValue2Amount != null) {
               roast.getMeasures().put("roastValue2", new Measure(roastValue2Amount.doubleValue(), roastValue2Editor.getUnit()));
            } else {
               roast.getMeasures().remove("roastValue2");
            }
         }
         final String originalNotes = roast.getNotes();
         if (notesDirty.get()) {
            // Blank notes are stored as null and other notes are trimmed, e.g. "  dark  " becomes
            // "dark".
            roast.setNotes(StringUtils.isBlank(notesEditor.getText()) ? null : StringUtils.trim(notesEditor.getText()));
         }
         // The progress task is owned by this editor's window, so the editor must be in a shown
         // scene when Save is pressed.
         ProgressTask<Void> task = new ProgressTask<>((Stage) getScene().getWindow()) {

            @Override
            protected Void call() {
               // Runs on the background task's thread; an exception here leads to failed() instead
               // of the baseline reset.
               roastUpdater.accept(roast);
               // Resets the dirty baselines to what was saved so Save is disabled again. This is
               // handed to the FX thread.
               Platform.runLater(() -> {
                  endWeightDirty.setOriginalValue(endWeightEditor.getInput().getText());
                  roastValue1Dirty.setOriginalValue(roastValue1Editor.getInput().getText());
                  roastValue2Dirty.setOriginalValue(roastValue2Editor.getInput().getText());
                  notesDirty.setOriginalValue(notesEditor.getText());
               });
               return null;
            }

            @Override
            protected void failed() {
               super.failed();
               logger.error("Error updating roast", this.getException());
               // Publishes a toast that hides after the standard duration, under the
               // "roast-batch-editing" key.
               RoastingIntelligenceApp.retrieveSingleton(NotificationBusService.class).publish(Notification.builder(NotificationType.ERROR).withTitle(Messages.m_("Error updating roast \"{0}\"", titleLabel.getText())).withProperty("hide-after", ToastNotificationController.TOAST_NOTIFICATION_DURATION).build(), "roast-batch-editing");
               Platform.runLater(() -> {
                  updateLabel.setText(Messages.m_("Error updating roast: {0}", this.getException().getMessage()));
                  // Rolls back the model and the notes editor; the measure editors keep the typed
                  // text, so they stay dirty and Save can be retried.
                  restoreOriginalValues();
               });
            }

            @Override
            protected void succeeded() {
               super.succeeded();
               // Runs only after roastUpdater has returned without throwing.
               onSuccessfulEdit.run();
            }

            private void restoreOriginalValues() {
               // Applied unconditionally; putting back an unchanged value leaves the roast as it
               // was.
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
         PlatformScheduler.executeBackgroundTask(task);
      });
   }

   /**
    * Detaches the panel from its roast, sets every baseline to empty and empties the fields to
    * match.
    */
   public void reset() {
      this.roast = null;

      dirty.unbind();
      removeValidators();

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

   /**
    * Shared by startEditing and reset, so validators set for one roast are removed before the
    * panel is reused or cleared.
    */
   private void removeValidators() {
      Validators.removeValidator(endWeightEditor);
      Validators.removeValidator(roastValue1Editor);
      Validators.removeValidator(roastValue2Editor);
   }
}
