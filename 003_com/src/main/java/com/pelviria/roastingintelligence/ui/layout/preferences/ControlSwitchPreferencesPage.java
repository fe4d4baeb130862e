/*
 * Preference pane that lists switch control state configurations in a list with an empty state.
 * The constructor loads the layout; initialize then makes the page refresh the inner ListView each
 * time it becomes visible, so cells reflect changes made while it was hidden.
 */
package com.pelviria.roastingintelligence.ui.layout.preferences;

import com.pelviria.roastingintelligence.model.ControlStateConfiguration;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.list.EmptyStateList;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ListView;
import javafx.scene.layout.GridPane;

public class ControlSwitchPreferencesPage extends GridPane implements Initializable {
    @FXML
    private EmptyStateList<ControlStateConfiguration> switchControlStateView;

    public ControlSwitchPreferencesPage() {
        JavaFxUtil.loadComponent(this);
    }

    /**
     * Despite its name, this returns the ListView of state configurations held inside the
     * empty-state list.
     */
    public ListView<ControlStateConfiguration> getSwitchControlChannelView() {
        return switchControlStateView.getListView();
    }

    public EmptyStateList<ControlStateConfiguration> getSwitchControlsEmptyStateList() {
        return switchControlStateView;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        visibleProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                getSwitchControlChannelView().refresh();
            }
        });
    }
}
