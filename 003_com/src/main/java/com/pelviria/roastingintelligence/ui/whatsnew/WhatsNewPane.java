/*
 * Holds the controls of a "What's new" dialog and hands them out through getters, so outside code
 * fills in the text and wires up the handlers while the pane itself has no behaviour. The
 * constructor first loads the component, then ties layout participation to visibility for the four
 * parts that can be hidden.
 */
package com.pelviria.roastingintelligence.ui.whatsnew;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

/**
 * Content of the "What's new" dialog: title bar, banner image and title, page text, page
 * navigation and the "got it" checkbox.
 */
public class WhatsNewPane extends VBox {

    @FXML
    private Label titleLabel;

    @FXML
    private Button closeButton;

    @FXML
    private BorderPane imageContainer;

    @FXML
    private Label bannerTitle;

    @FXML
    private Label bannerStatus;

    @FXML
    private TextFlow contentFlow;

    @FXML
    private HBox buttonsContainer;

    @FXML
    private Button actionButton;

    @FXML
    private HBox notificationContainer;

    @FXML
    private Label notificationLabel;

    @FXML
    private Button previousButton;

    @FXML
    private Button nextButton;

    @FXML
    private CheckBox gotitCheckbox;

    public WhatsNewPane() {
        // The lines below use the @FXML fields, so loading has to happen first.
        JavaFxUtil.loadComponent(this);
        // With managed bound to visible, a hidden part takes no layout space instead of leaving a
        // gap. Callers must toggle only visibility, because setting a bound managed property
        // throws.
        imageContainer.managedProperty().bind(imageContainer.visibleProperty());
        buttonsContainer.managedProperty().bind(buttonsContainer.visibleProperty());
        actionButton.managedProperty().bind(actionButton.visibleProperty());
        notificationContainer.managedProperty().bind(notificationContainer.visibleProperty());
    }

    public Label getTitleLabel() {
        return titleLabel;
    }

    public Button getCloseButton() {
        return closeButton;
    }

    public BorderPane getImageContainer() {
        return imageContainer;
    }

    public Label getBannerTitle() {
        return bannerTitle;
    }

    public Label getBannerStatus() {
        return bannerStatus;
    }

    public TextFlow getContentFlow() {
        return contentFlow;
    }

    public HBox getButtonsContainer() {
        return buttonsContainer;
    }

    public Button getActionButton() {
        return actionButton;
    }

    public HBox getNotificationContainer() {
        return notificationContainer;
    }

    public Label getNotificationLabel() {
        return notificationLabel;
    }

    public Button getPreviousButton() {
        return previousButton;
    }

    public Button getNextButton() {
        return nextButton;
    }

    public CheckBox getGotitCheckbox() {
        return gotitCheckbox;
    }
}
