/*
 * Preference pane that lists measurement channels in a list with an empty state, alongside a
 * warning panel whose visibility callers control. The constructor loads the layout, and initialize
 * refreshes the inner ListView each time the page becomes visible, so channel cells redraw with
 * data that changed while the page was hidden.
 */
package com.pelviria.roastingintelligence.ui.layout.preferences;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.list.EmptyStateList;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ListView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import org.pelviria.roastingintelligence.model.Channel;

public class MeasurementPreferencesPage extends GridPane implements Initializable {
    @FXML
    private VBox warningPanel;
    @FXML
    private EmptyStateList<Channel> channelView;

    public MeasurementPreferencesPage() {
        JavaFxUtil.loadComponent(this);
    }

    public ListView<Channel> getChannelView() {
        return channelView.getListView();
    }

    public EmptyStateList<Channel> getEmptyStateList() {
        return channelView;
    }

    public boolean isWarningPanelVisible() {
        return warningPanel.isVisible();
    }

    public void setWarningPanelVisible(boolean visible) {
        warningPanel.setVisible(visible);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Acts only on the change to visible; hiding the page triggers no refresh.
        visibleProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                getChannelView().refresh();
            }
        });
    }
}
