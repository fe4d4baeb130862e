package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.util.Icon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.pelviria.roastingintelligence.util.Messages;

/**
 * Shows the logged-in user and lets the roast technician ("Roasted by") be chosen among the
 * workers; the first entry stands for the logged-in user.
 */
public class UserPanel extends HBox {

    /** The entry of the worker selection that stands for the logged-in user (compared by identity) */
    public static final String CURRENT_USER_SELECTION = new String("");

    private final Label userInfoLabel = new Label();

    private final Label userEmailLabel = new Label();

    private final ComboBox<String> workerSelection = new ComboBox<>();

    public UserPanel() {
        super(8);
        getStyleClass().add("user-panel");
        setAlignment(Pos.CENTER_LEFT);
        userInfoLabel.getStyleClass().add("user-panel__name");
        userEmailLabel.getStyleClass().add("user-panel__email");
        VBox user = new VBox(userInfoLabel, userEmailLabel);
        HBox.setHgrow(user, Priority.ALWAYS);
        workerSelection.setPromptText(Messages.m_("Roasted by"));
        // List cells and the button cell both show the user's text for the marker entry.
        workerSelection.setCellFactory(lv -> new WorkerListCell());
        workerSelection.setButtonCell(new WorkerListCell());
        getChildren().addAll(new Label(null, Icon.USER.load("icon--muted")), user, workerSelection);
    }

    /** Fills the worker selection and selects the given worker (or {@link #CURRENT_USER_SELECTION}). */
    public void populateWorkerSelection(Collection<String> workers, String selected) {
        // The marker entry always comes first, even when there are no workers.
        List<String> items = new ArrayList<>();
        items.add(CURRENT_USER_SELECTION);
        // Null workers leave only the logged-in user's entry.
        if (workers != null) {
            items.addAll(workers);
        }
        workerSelection.getItems().setAll(items);
        // A selected worker that is not among the items, null included, falls back to the
        // logged-in user.
        workerSelection.setValue(items.contains(selected) ? selected : CURRENT_USER_SELECTION);
    }

    /** The selected worker, {@link #CURRENT_USER_SELECTION} for the logged-in user */
    public ReadOnlyObjectProperty<String> workerProperty() {
        // Changes whenever populateWorkerSelection sets a new value, not only on user choice.
        return workerSelection.getSelectionModel().selectedItemProperty();
    }

    /**
     * The button cell is replaced because the current one keeps its old text until its item
     * changes.
     */
    public void setUserInfo(String userInfo) {
        userInfoLabel.setText(userInfo);
        // the logged-in user's entry shows this text
        workerSelection.setButtonCell(new WorkerListCell());
    }

    public void setUserEmail(String userEmail) {
        userEmailLabel.setText(userEmail);
    }

    private class WorkerListCell extends ListCell<String> {
        @Override
        protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            // Cells are reused, so an empty cell must clear the text left by a previous item.
            if (empty || item == null) {
                setText(null);
            } else {
                // Identity check: only the marker instance shows the user's text; a worker string
                // with the same characters shows itself.
                setText(item == CURRENT_USER_SELECTION ? userInfoLabel.getText() : item);
            }
        }
    }
}
