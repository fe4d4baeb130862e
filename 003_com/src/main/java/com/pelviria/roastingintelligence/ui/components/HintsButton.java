/*
 * A fixed-text Info button that opens a pop-over bubble of hints when clicked. The title, arrow
 * location, content nodes, footer and padding are stored as properties and read anew on each click
 * to build the bubble. Text content nodes are parsed as HTML into formatted nodes. The button
 * disables itself while the bubble is shown and re-enables when it hides, so only one bubble per
 * button is open at a time.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.Icon;

import java.util.stream.Stream;

import javafx.beans.DefaultProperty;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import org.controlsfx.control.PopOver.ArrowLocation;
import org.pelviria.roastingintelligence.util.Messages;

@DefaultProperty("content")
public class HintsButton extends Button {

  private final ObjectProperty<ArrowLocation> arrowLocation =
      new SimpleObjectProperty<>(ArrowLocation.TOP_CENTER);

  /**
   * Default property, so nodes declared as FXML children become the bubble's content; Text nodes
   * here are parsed only when the bubble opens.
   */
  private final ObservableList<Node> content = FXCollections.observableArrayList();

  private final DoubleProperty contentExtraHorizontalPadding = new SimpleDoubleProperty(0);

  private final DoubleProperty contentExtraVerticalPadding = new SimpleDoubleProperty(0);

  private final VBox footer = new VBox();

  /**
   * invalidated adds or removes the small style class whenever the value changes, so the class
   * follows setSmall.
   */
  private final BooleanProperty small =
    new SimpleBooleanProperty(false) {
      @Override
      protected void invalidated() {
        if (get()) {
          getStyleClass().add("button--small-transparent");
        }
        else {
          getStyleClass().remove("button--small-transparent");
        }
      }
    };

  /**
   * Default header text, localised through Messages.m_.
   */
  private final StringProperty title = new SimpleStringProperty(Messages.m_("About this feature"));

  public HintsButton() {
    setGraphic(Icon.INFO.load("icon--link"));
    getStyleClass().add("hints-button");

    if (small.get()) {
      getStyleClass().add("button--small-transparent");
    }

    setText(Messages.m_("Hints"));
    // Registered after the initial setText, so only later changes to the text throw.
    textProperty().addListener(e -> {
      throw new IllegalStateException("Hints text cannot be changed.");
    });

    footer.setAlignment(Pos.TOP_LEFT);
    footer.setFillWidth(true);
    footer.setSpacing(8);

    // The handler is set before the guard listener is added, so the constructor's own assignment
    // passes and any later replacement throws.
    setOnAction(event -> showHintsPopOver(event));
    onActionProperty().addListener(e -> {
      throw new IllegalStateException("On action callback cannot be changed.");
    });
  }

  /**
   * Runs the default setup first, then overrides the default title and arrow location.
   */
  public HintsButton(String title, ArrowLocation arrowLocation) {
    this();
    this.title.set(title);
    this.arrowLocation.set(arrowLocation);
  }

  public ObjectProperty<ArrowLocation> arrowLocationProperty() {
    return arrowLocation;
  }

  public DoubleProperty contentExtraHorizontalPaddingProperty() {
    return contentExtraHorizontalPadding;
  }

  public DoubleProperty contentExtraVerticalPaddingProperty() {
    return contentExtraVerticalPadding;
  }

  public ArrowLocation getArrowLocation() {
    return arrowLocation.get();
  }

  public ObservableList<Node> getContent() {
    return content;
  }

  public double getContentExtraHorizontalPadding() {
    return contentExtraHorizontalPadding.get();
  }

  public double getContentExtraVerticalPadding() {
    return contentExtraVerticalPadding.get();
  }

  public ObservableList<Node> getFooter() {
    return footer.getChildren();
  }

  public String getTitle() {
    return title.get();
  }

  public boolean isSmall() {
    return small.get();
  }

  public void setArrowLocation(ArrowLocation arrowLocation) {
    this.arrowLocation.set(arrowLocation);
  }

  public void setContentExtraHorizontalPadding(double contentExtraHorizontalPadding) {
    this.contentExtraHorizontalPadding.set(contentExtraHorizontalPadding);
  }

  public void setContentExtraVerticalPadding(double contentExtraVerticalPadding) {
    this.contentExtraVerticalPadding.set(contentExtraVerticalPadding);
  }

  public void setSmall(boolean small) {
    this.small.set(small);
  }

  public void setTitle(String title) {
    this.title.set(title);
  }

  public BooleanProperty smallProperty() {
    return small;
  }

  public StringProperty titleProperty() {
    return title;
  }

  /**
   * Builds a new bubble on each click with a width between 192 and 360 and the current title in
   * its header.
   */
  private void showHintsPopOver(ActionEvent event) {
    PopOverBubble.Builder builder = PopOverBubble.builder()
        .withoutDetachable()
        .minimumWidth(192.0)
        .maximumWidth(360.0)
        .withHeader(getTitle(), Icon.INFO.load("icon--muted"));

    if (!getContent().isEmpty()) {
      // If children with Text nodes (= formatted text), then parse them
      builder.withContent(getContent().stream().flatMap(n -> {
        if (n instanceof Text) {
          return JavaFxUtil.parseHtmlToTextNodes(((Text) n).getText()).stream();
        }
        else {
          return Stream.of(n);
        }
      }).toArray(Node[]::new));

      // Extra padding is applied only when there is content to pad.
      builder.withContentExtraPadding(getContentExtraHorizontalPadding(),
                                      getContentExtraVerticalPadding());
    }

    if (!footer.getChildren().isEmpty()) {
      // The same footer VBox is reused for every bubble; each child is set to grow vertically
      // inside it.
      footer.getChildren().forEach(n -> VBox.setVgrow(n, Priority.ALWAYS));

      builder.withFooter(footer);
    }

    PopOverBubble popover = builder.build();
    // Re-enabling on hiding undoes the setDisable(true) below, so the button works again once the
    // bubble closes.
    popover.setOnHiding(e -> setDisable(false));

    popover.showAt(this, getArrowLocation());
    setDisable(true);
  }
}
