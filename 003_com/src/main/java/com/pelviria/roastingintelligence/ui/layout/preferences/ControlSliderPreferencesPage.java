/*
 * Preference pane that shows the channels available to slider controls in a list with an empty
 * state, together with a warning panel that callers show or hide. The constructor loads the
 * layout, and initialize adds a visibility listener that refreshes the inner ListView whenever the
 * page becomes visible, so cells redraw with data that changed while it was hidden.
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

public class ControlSliderPreferencesPage extends GridPane implements Initializable {
    @FXML
    private VBox sliderControlWarningPanel;
    @FXML
    private EmptyStateList<Channel> sliderControlChannelView;

    public ControlSliderPreferencesPage() {
        JavaFxUtil.loadComponent(this);
    }

    /**
     * Returns the ListView wrapped by the empty-state list; the wrapper itself comes from
     * getSliderControlsEmptyStateList.
     */
    public ListView<Channel> getSliderControlChannelView() {
        return sliderControlChannelView.getListView();
    }

    public EmptyStateList<Channel> getSliderControlsEmptyStateList() {
        return sliderControlChannelView;
    }

    public boolean isSliderControlWarningPanelVisible() {
        return sliderControlWarningPanel.isVisible();
    }

    public void setSliderControlWarningPanelVisible(boolean visible) {
        sliderControlWarningPanel.setVisible(visible);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Refreshes only on the change to visible, not when the page is hidden.
        visibleProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                getSliderControlChannelView().refresh();
            }
        });
    }
}
