/*
 * A drop slot laid out as a name label, a text label, a spacer and a close button. The text and
 * close-action properties are the child controls' own properties, so setting them on the slot acts
 * on those children directly. The name label shows the alias while one is set, and otherwise the
 * name.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.util.Icon;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

public class DragTargetLabel extends HBox {

  private final Label nameLabel;

  private final StringProperty name = new SimpleStringProperty();

  private final StringProperty alias = new SimpleStringProperty();

  /**
   * The inner label's textProperty, not a copy, so setText updates the displayed text directly.
   */
  private final StringProperty text;

  private final ObjectProperty<EventHandler<ActionEvent>> closeAction;

  public DragTargetLabel() {
    setAlignment(Pos.CENTER);
    getStyleClass().add("dragtarget");
    getStyleClass().add("dragtarget-label");

    nameLabel = new Label();
    nameLabel.setMinWidth(Region.USE_PREF_SIZE);
    nameLabel.getStyleClass().add("dragtarget-label__name");
    getChildren().add(nameLabel);

    Label textLabel = new Label();
    textLabel.getStyleClass().add("dragtarget-label__text");
    text = textLabel.textProperty();
    getChildren().add(textLabel);

    // Add hspacer
    Label spacer = new Label();
    spacer.setMaxWidth(Double.MAX_VALUE);
    spacer.managedProperty().bind(spacer.visibleProperty());
    // Spacer and close button are shown and laid out only while the text is non-empty, so an empty
    // slot shows just its centred name.
    spacer.visibleProperty().bind(text.isEmpty().not());
    HBox.setHgrow(spacer, Priority.ALWAYS);
    getChildren().add(spacer);

    Button closeButton = new Button();
    closeButton.setGraphic(Icon.CLOSE.load("icon--link"));
    closeButton.getStyleClass().add("button--transparent");
    closeButton.managedProperty().bind(closeButton.visibleProperty());
    closeButton.visibleProperty().bind(text.isEmpty().not());
    closeAction = closeButton.onActionProperty();
    getChildren().add(closeButton);

    text.addListener((s, o, n) -> {
      setAlignment(n == null || n.isEmpty() ? Pos.CENTER : Pos.CENTER_LEFT);
    });

    // Binds to the name only while no alias is set, so a later name change does not hide an active
    // alias.
    name.addListener((s, o, n) -> {
      if (alias.get() == null) {
        nameLabel.textProperty().bind(name);
      }
    });

    // Each bind replaces the label's previous binding; clearing the alias to null falls back to
    // the name.
    alias.addListener((s, o, n) -> {
      if (n != null) {
        nameLabel.textProperty().bind(alias);
      }
      else {
        nameLabel.textProperty().bind(name);
      }
    });
  }

  public StringProperty nameProperty() {
    return name;
  }

  public String getName() {
    return name.get();
  }

  public void setName(String name) {
    this.name.set(name);
  }

  public StringProperty aliasProperty() {
    return alias;
  }

  public String getAlias() {
    return alias.get();
  }

  public void setAlias(String alias) {
    this.alias.set(alias);
  }

  public StringProperty textPropery() {
    return text;
  }

  public String getText() {
    return text.get();
  }

  public void setText(String text) {
    this.text.set(text);
  }

  public ObjectProperty<EventHandler<ActionEvent>> onCloseActionProperty() {
    return closeAction;
  }

  public EventHandler<ActionEvent> getOnCloseAction() {
    return closeAction.get();
  }

  public void setOnCloseAction(EventHandler<ActionEvent> closeAction) {
    this.closeAction.set(closeAction);
  }

  /**
   * The containment check keeps the empty class from being added twice. The null text hides the
   * spacer and close button again.
   */
  public void reset() {
    if (!getStyleClass().contains("dragtarget-label--empty")) {
      getStyleClass().add("dragtarget-label--empty");
    }
    setText(null);
  }
}
