/*
 * Renders one live goal as a reusable row: its localized name, with the search text highlighted,
 * and three toggle buttons that pick how the goal is displayed. The FXML loader injects the
 * controls, and initialize() tags each button with its mode and derives selectedDisplayMode from
 * the toggle group. Each call to init(...) repaints the row for one goal, enabling only the modes
 * listed for that goal's id and preselecting the goal's current mode. Callers observe
 * selectedDisplayModeProperty() to learn which mode the user picked.
 */
package com.pelviria.roastingintelligence.ui.components;

import static com.pelviria.roastingintelligence.model.livegoals.LiveGoalDisplayMode.HIDDEN;
import static com.pelviria.roastingintelligence.model.livegoals.LiveGoalDisplayMode.MEET_THE_REFERENCE;
import static com.pelviria.roastingintelligence.model.livegoals.LiveGoalDisplayMode.RANGE;
import static com.pelviria.roastingintelligence.model.livegoals.LiveGoalDisplayMode.TARGET;
import static com.pelviria.roastingintelligence.ui.util.SearchHighlightingListCell.getHighlightedTextComponents;
import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.model.livegoals.LiveGoal;
import com.pelviria.roastingintelligence.model.livegoals.LiveGoalDisplayMode;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import java.net.URL;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

public class LiveGoalLabel extends VBox implements Initializable {
    @FXML
    private Label dragLabel;
    @FXML
    private TextFlow nameTextFlow;
    @FXML
    private Label displayModeLabel;
    @FXML
    private ToggleGroup displayModeGroup;
    @FXML
    private ToggleButton meetTheReferenceButton;
    @FXML
    private ToggleButton rangeButton;
    @FXML
    private ToggleButton targetButton;

    /**
     * Maps a goal id to the name that is shown and also used as the tooltip. An id with no entry
     * yields a null name.
     */
    private final Map<String, String> localizedNames;
    private final ReadOnlyStringProperty searchTextProperty;
    /**
     * Read-only to callers. It is bound in initialize(), so the value comes only from the toggle
     * group.
     */
    private final ObjectProperty<LiveGoalDisplayMode> selectedDisplayMode = new SimpleObjectProperty<>(HIDDEN);
    /**
     * Maps a goal id to the display modes it allows. A missing id is treated as allowing no mode.
     */
    private final Map<String, Set<LiveGoalDisplayMode>> supportedDisplayModes;
    private final Tooltip tooltip = new Tooltip();

    public LiveGoalLabel(ReadOnlyStringProperty searchTextProperty, Map<String, Set<LiveGoalDisplayMode>> supportedDisplayModes, Map<String, String> localizedNames) {
        // Runs before the fields below are assigned, so nothing triggered during loading may read
        // localizedNames, searchTextProperty or supportedDisplayModes.
        JavaFxUtil.loadComponent(this);
        this.localizedNames = localizedNames;
        this.searchTextProperty = searchTextProperty;
        this.supportedDisplayModes = supportedDisplayModes;
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        javafx.scene.control.Tooltip.install(nameTextFlow, tooltip);
        // The user data carries the mode each button stands for, which the binding below reads
        // back from the selected toggle.
        meetTheReferenceButton.setUserData(MEET_THE_REFERENCE);
        rangeButton.setUserData(RANGE);
        targetButton.setUserData(TARGET);
        // Maps the toggle group's selection to a mode. No selected toggle means HIDDEN, so
        // deselecting every button hides the goal.
        selectedDisplayMode.bind(Bindings.createObjectBinding(() -> {
            Toggle selectedToggle = displayModeGroup.getSelectedToggle();
            if (selectedToggle == null) {
                return HIDDEN;
            } else {
                return (LiveGoalDisplayMode) selectedToggle.getUserData();
            }
        }, displayModeGroup.selectedToggleProperty()));
    }

    public void init(LiveGoal liveGoal, boolean smartGoalsEnabled) {
        String id = liveGoal.getId();
        LiveGoalDisplayMode displayMode = liveGoal.getDisplayMode();
        String name = localizedNames.get(id);
        // Takes a snapshot of the search text at the moment init runs. Later changes to the search
        // text do not re-highlight the name until init is called again.
        nameTextFlow.getChildren().setAll(getHighlightedTextComponents(name, searchTextProperty.get(), true, "-fx-font-weight: bold; -fx-fill: -fx-color-info-60;", "-fx-font-weight: bold;"));
        tooltip.setText(name);
        // Removes before conditionally adding, so a row reused for another goal never keeps, or
        // duplicates, the darker style from a previous goal.
        getStyleClass().remove("darker");
        displayModeLabel.setVisible(false);
        if (displayMode == HIDDEN) {
            getStyleClass().add("darker");
        } else {
            // The badge text is looked up with the enum constant's name as the message key.
            displayModeLabel.setText(m_(displayMode.name()));
            displayModeLabel.setVisible(true);
        }

        // Example: a goal in RANGE whose supported set is {TARGET, RANGE} ends with range
        // selected, target enabled but unselected, and meet-the-reference disabled. The group then
        // yields RANGE. If RANGE were not supported, no button would be selected and the mode
        // would read HIDDEN.
        Set<LiveGoalDisplayMode> displayModes = supportedDisplayModes.getOrDefault(id, Set.of());
        // The target toggle has no visibility argument, so it stays visible whatever
        // smartGoalsEnabled is. The other two are shown only when smart goals are enabled.
        updateToggle(targetButton, TARGET, displayMode, displayModes.contains(TARGET));
        updateToggle(meetTheReferenceButton, MEET_THE_REFERENCE, displayMode, displayModes.contains(MEET_THE_REFERENCE), smartGoalsEnabled);
        updateToggle(rangeButton, RANGE, displayMode, displayModes.contains(RANGE), smartGoalsEnabled);
    }

    private void updateToggle(ToggleButton button, LiveGoalDisplayMode mode, LiveGoalDisplayMode currentMode, boolean supported) {
        button.setDisable(!supported);
        // Sets the button's state rather than toggling it, so a button left selected from a
        // previous goal is cleared. An unsupported mode is never selected, even when it is the
        // goal's current mode.
        button.setSelected(supported && currentMode == mode);
    }

    private void updateToggle(ToggleButton button, LiveGoalDisplayMode mode, LiveGoalDisplayMode currentMode, boolean supported, boolean smartGoalsEnabled) {
        updateToggle(button, mode, currentMode, supported);
        // Hiding a button does not deselect it: a hidden selected button still determines
        // selectedDisplayMode.
        button.setVisible(smartGoalsEnabled);
    }

    public ReadOnlyObjectProperty<LiveGoalDisplayMode> selectedDisplayModeProperty() {
        return selectedDisplayMode;
    }

    public LiveGoalDisplayMode getSelectedDisplayMode() {
        return selectedDisplayMode.get();
    }

    public Label getDragLabel() {
        return dragLabel;
    }

}
