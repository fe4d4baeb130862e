/*
 * Holds a form with a subject and a description for a support request. The submit button is handed
 * out through a getter so that another class can attach the sending, and reset clears both fields
 * afterwards, which disables submit again through the binding.
 */
package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

/**
 * Sidebar to write a support ticket; JavaFxController sends it on submit.
 */
public class SupportSidebar extends DetachableSidebar {
    @FXML private TextField subjectField;
    @FXML private TextArea descriptionArea;
    @FXML private Button submitButton;

    public SupportSidebar() {
        JavaFxUtil.loadComponent(this);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Keeps the setup of the detachable base class before adding this binding.
        super.initialize(location, resources);
        // A ticket needs a subject and a description.
        submitButton.disableProperty().bind(subjectField.textProperty().isEmpty()
                .or(descriptionArea.textProperty().isEmpty()));
    }

    public String getSubject() {
        return subjectField.getText();
    }

    public String getDescription() {
        return descriptionArea.getText();
    }

    public Button getSubmitButton() {
        return submitButton;
    }

    public void reset() {
        subjectField.clear();
        descriptionArea.clear();
    }
}
