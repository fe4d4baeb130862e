/*
 * A BorderPane editor in which the user assigns label components to named slots by dragging them,
 * and in which the slot-to-component assignment can be read or set as a map. The constructor loads
 * the FXML layout and creates one draggable source label per RoastLabel component. It then
 * collects the target labels from the grid and wires the drag, drop and close handlers. All
 * handlers share one map from target name to source id, and a source stays disabled while it is
 * linked to a target. linkDragSourceToTarget, unlinkTarget and clearLabelMapping keep that map,
 * the sources' disabled state and the targets' text in step.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.RoastLabel.QrCodePosition;
import com.pelviria.roastingintelligence.ui.components.RoastLabel.RoastLabelComponent;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import javafx.beans.DefaultProperty;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DefaultProperty("buttons")
public class DragAndDropLabelEditor extends BorderPane {

  /**
   * Custom format carrying only the source id, so drag-over and drop accept only gestures started
   * by this editor's source labels.
   */
  private static final DataFormat DATA_FORMAT = new DataFormat("dragableLabel");

  /**
   * Target names unlinked when reduced style turns on. A name that matches no linked target is
   * skipped, because unlinkTarget checks the map first.
   */
  private static final String[] OPTIONAL_DRAG_TARGETS = new String[] {"C", "D.1", "D.2", "D.3",
                                                                      "E.1", "E.2", "E.3"};

  private final Logger logger = LoggerFactory.getLogger(DragAndDropLabelEditor.class);

  @FXML
  private VBox dragSourcePanel;

  @FXML
  private GridPane dragTargetPanel;

  @FXML
  private GridPane optionalPanel;

  @FXML
  private ImageView optionalPanelSnapshot;

  @FXML
  private ImageView qrCodeTop;

  @FXML
  private ImageView qrCodeBottom;

  @FXML
  private HBox buttonBar;

  private final ObjectProperty<QrCodePosition> qrCodePosition = new SimpleObjectProperty<>();

  private final BooleanProperty reducedStyle = new SimpleBooleanProperty();

  /**
   * Keyed by component id, which is also set as each source node's id, so a dragboard id resolves
   * back to its label.
   */
  private final Map<String, DragSourceLabel> dragSources = new HashMap<>();

  private final Map<String, DragTargetLabel> dragTargets = new HashMap<>();

  /**
   * Target name to source id. Map keys allow at most one source per target.
   */
  private final Map<String, String> dragTargetToSourceMapping = new HashMap<>();

  /**
   * Default property, so buttons declared as FXML children land here and are mirrored into
   * buttonBar.
   */
  private final ObservableList<Button> buttons = FXCollections.observableArrayList();

  private WritableImage snapshot;

  public DragAndDropLabelEditor() {
    // Must run first, because every @FXML field used below stays null until the layout is loaded.
    JavaFxUtil.loadComponent(this);

    buttons.addListener((ListChangeListener.Change<? extends Button> c) -> {
      // Replaces the whole bar on any change, so the bar always matches the list's contents and
      // order.
      buttonBar.getChildren().setAll(buttons);
    });

    qrCodeTop.setImage(QrCodeRenderer.renderImage(100, 100, "https://labels.example"));
    // A null position matches neither binding and hides both QR images.
    qrCodeTop.visibleProperty().bind(qrCodePosition.isEqualTo(QrCodePosition.TOP));

    qrCodeBottom.setImage(QrCodeRenderer.renderImage(100, 100, "https://labels.example"));
    qrCodeBottom.visibleProperty().bind(qrCodePosition.isEqualTo(QrCodePosition.BOTTOM));

    // Binding managed to visible lets a hidden panel give up its layout space instead of leaving a
    // gap.
    optionalPanel.managedProperty().bind(optionalPanel.visibleProperty());
    optionalPanelSnapshot.managedProperty().bind(optionalPanelSnapshot.visibleProperty());

    optionalPanelSnapshot.setPreserveRatio(false);

    // When reduced style turns on, the optional panel is hidden, each optional target is unlinked
    // and its source re-enabled, and target F is shown as "C" through its alias. Turning it off
    // shows the panel and restores F's own name. A target named F must exist in the grid.
    reducedStyle.addListener((s, o, n) -> {
      optionalPanel.setVisible(!n);
      optionalPanelSnapshot.setVisible(false);

      if (n) {
        for (String targetName : OPTIONAL_DRAG_TARGETS) {
          unlinkTarget(targetName);
        }

        dragTargets.get("F").setAlias("C");
      }
      else {
        dragTargets.get("F").setAlias(null);
      }
    });

    // Drops any children declared in FXML so the panel holds only the generated sources.
    dragSourcePanel.getChildren().clear();

    // Setup the ui components for dragging
    for (RoastLabelComponent component : RoastLabel.getComponents()) {
      DragSourceLabel dragSource = new DragSourceLabel(component);
      dragSource.setId(component.getId());

      dragSourcePanel.getChildren().add(dragSource);
      dragSources.put(dragSource.getId(), dragSource);
    }

    // Targets are found by the style class that DragTargetLabel adds to itself, then keyed by
    // their name.
    dragTargetPanel.lookupAll(".dragtarget-label").stream()
        .forEach(n -> dragTargets.put(((DragTargetLabel) n).getName(), (DragTargetLabel) n));

    dragTargets.values().forEach(t -> t.getStyleClass().add("dragtarget-label--empty"));

    for (final DragSourceLabel dragableSource : dragSources.values()) {
      dragableSource.setOnDragDetected((event) -> {
        // User started dragging a label. Create the drag content with the label id as the
        // only data and set the view to the label itself so that it looks the same during
        // drag and drop.
        ClipboardContent content = new ClipboardContent();
        content.put(DATA_FORMAT, dragableSource.getId());

        SnapshotParameters params = new SnapshotParameters();
        // The snapshot image is sized to the label's current width and height, truncated to whole
        // pixels.
        WritableImage dragImage = new WritableImage((int) dragableSource.getWidth(), (int) dragableSource.getHeight());

        // LINK is the only mode offered, matching the only mode the targets accept.
        Dragboard dragBoard = dragableSource.startDragAndDrop(TransferMode.LINK);
        dragBoard.setContent(content);
        dragBoard.setDragView(dragableSource.snapshot(params, dragImage));
      });

      // A drop reports LINK only when setDropCompleted(true) was called, so a rejected or failed
      // drop leaves the source enabled.
      dragableSource.setOnDragDone((event) -> {
        if (event.getTransferMode() == TransferMode.LINK)  {
          Dragboard dragBoard = event.getDragboard();
          String dragSourceId = (String) dragBoard.getContent(DATA_FORMAT);

          Label dragSource = dragSources.get(dragSourceId);

          // Disable the label, it's now used only once
          dragSource.setDisable(true);
        }
      });
    }

    for (final DragTargetLabel dragTarget : dragTargets.values()) {
      // Clears the slot and re-enables the source that filled it. The close button is only visible
      // while the slot has text.
      dragTarget.setOnCloseAction(e -> {
        dragTarget.reset();

        String dragSourceId = dragTargetToSourceMapping.remove(dragTarget.getName());
        dragSources.get(dragSourceId).setDisable(false);
      });

      dragTarget.setOnDragOver((DragEvent event) -> {
        // data is dragged over the target
        if (event.getGestureSource() != dragTarget &&
            event.getDragboard().hasContent(DATA_FORMAT)) {
          /* only linking is allowed */
          event.acceptTransferModes(TransferMode.LINK);
        }
      });

      dragTarget.setOnDragEntered((DragEvent event) -> {
        // the drag-and-drop gesture entered the target

        /* show to the user that it is an actual gesture target */
        if (event.getDragboard().hasContent(DATA_FORMAT)) {
          dragTarget.getStyleClass().add("dragtarget-label--hover");
        }
      });

      dragTarget.setOnDragExited((DragEvent event) ->
        dragTarget.getStyleClass().remove("dragtarget-label--hover")
      );

      // success stays false when the dragboard lacks the id or linking fails, and the source then
      // sees no LINK mode in onDragDone.
      dragTarget.setOnDragDropped((DragEvent event) -> {
        boolean success = false;

        Dragboard dragBoard = event.getDragboard();

        if (dragBoard.hasContent(DATA_FORMAT)) {
          String dragSourceId = (String) dragBoard.getContent(DATA_FORMAT);
          success = linkDragSourceToTarget(dragSourceId, dragTarget.getName());
        }

        /* let the source know whether the string was successfully
         * transferred and used */
        event.setDropCompleted(success);
      });
    }
  }

  public ObjectProperty<QrCodePosition> qrCodePositionProperty() {
    return qrCodePosition;
  }

  public QrCodePosition getQrCodePosition() {
    return qrCodePosition.get();
  }

  public void setQrCodePosition(QrCodePosition qrCodePosition) {
    this.qrCodePosition.set(qrCodePosition);
  }

  public BooleanProperty reducedStyleProperty() {
    return reducedStyle;
  }

  public boolean getReducedStyle() {
    return reducedStyle.get();
  }

  public void setReducedStyle(boolean reducedStyle) {
    this.reducedStyle.set(reducedStyle);
  }

  public ObservableList<Button> getButtons() {
    return buttons;
  }

  /**
   * Returns false and changes nothing when either name is unknown, logging which one. Otherwise it
   * copies the source text into the target, frees the previous source and claims the new one.
   * Example: with A linked to x, dropping y on A enables x, disables y and maps A to y. The
   * previous source is re-enabled before the new one is disabled, so dropping x on A again leaves
   * x disabled.
   */
  private boolean linkDragSourceToTarget(String sourceId, String targetName) {
    DragTargetLabel dragTarget = dragTargets.get(targetName);

    if (dragTarget != null) {
      DragSourceLabel dragableLabel = dragSources.get(sourceId);

      if (dragableLabel != null) {
        dragTarget.setText(dragableLabel.getText());

        if (dragTargetToSourceMapping.containsKey(targetName)) {
          String previousSourceId = dragTargetToSourceMapping.get(targetName);
          Label previousLabel = dragSources.get(previousSourceId);

          // Re-enable previous source label
          previousLabel.setDisable(false);
        }

        // Disable the label, it can only be used once.
        dragableLabel.setDisable(true);

        dragTarget.getStyleClass().removeIf(s -> s.equals("dragtarget-label--empty"));

        dragTargetToSourceMapping.put(targetName, sourceId);

        return true;
      }
      else {
        logger.warn("Invalid drag source: {}", sourceId);
      }
    }
    else {
      logger.warn("Invalid drag target: {}", targetName);
    }

    return false;
  }

  /**
   * Does nothing for a target with no linked source.
   */
  private void unlinkTarget(String targetName) {
    if (dragTargetToSourceMapping.containsKey(targetName)) {
      String sourceId = dragTargetToSourceMapping.get(targetName);

      DragSourceLabel dragSource = dragSources.get(sourceId);
      dragSource.setDisable(false);

      DragTargetLabel dragTarget = dragTargets.get(targetName);
      dragTarget.reset();

      dragTargetToSourceMapping.remove(targetName);
    }
  }

  /**
   * Frees every source and empties every target, including targets that were never linked.
   */
  private void clearLabelMapping() {
    dragTargetToSourceMapping.clear();

    dragSources.values().forEach(s -> s.setDisable(false));
    dragTargets.values().forEach(t -> t.reset());
  }

  public Map<String, String> getLabelMapping() {
    // Read-only view that reflects later links and unlinks; keys are target names and values are
    // source ids.
    return Collections.unmodifiableMap(dragTargetToSourceMapping);
  }

  /**
   * Replaces rather than merges, because it clears first. Entries with an unknown target or source
   * are logged and skipped by linkDragSourceToTarget.
   */
  public void setLabelMapping(Map<String, String> labelMapping) {
    clearLabelMapping();

    for (Entry<String, String> e : labelMapping.entrySet()) {
      linkDragSourceToTarget(e.getValue(), e.getKey());
    }
  }
}
