/*
 * Preference pane for interface behaviour: checkboxes for automatic lot replacement, the
 * between-batch protocol, stop-roasting confirmation and condensed channel status, plus two toggle
 * groups for timer type and slider button position. Each toggle group stores its choice as a
 * string in the selected toggle's userData. Getters read that string and convert it with an enum
 * valueOf, while setters pass an enum constant's name to JavaFxUtil.selectToggle. The two
 * therefore depend on every toggle's userData matching a constant name exactly. The
 * replacement-lots form is exposed as a whole so callers can fill it themselves. Initialize adds a
 * title arrow to the slider controls form.
 */
package com.pelviria.roastingintelligence.ui.layout.preferences;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.FormComponent;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Side;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;

import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.Defaults;

public class InterfacePreferencesPage extends GridPane implements Initializable {
    @FXML
    private FormComponent replacementLotsSelectionForm;
    @FXML
    private CheckBox automaticallyReplaceLotCheckbox;
    @FXML
    private CheckBox betweenBatchProtocolCheckbox;
    @FXML
    private ToggleGroup timerToggleGroup;
    @FXML
    private CheckBox stopRoastingConfirmationCheckbox;
    @FXML
    private CheckBox condensedCheckbox;
    @FXML
    private FormComponent sliderControlsForm;
    @FXML
    private ToggleGroup buttonsPositionToggleGroup;

    public InterfacePreferencesPage() {
        JavaFxUtil.loadComponent(this);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        PreferencesPanel.addTitleArrow(sliderControlsForm);
    }

    public FormComponent getReplacementLotsSelectionForm() {
        return replacementLotsSelectionForm;
    }

    public boolean isAutomaticallyReplaceLotEnabled() {
        return automaticallyReplaceLotCheckbox.isSelected();
    }

    public void setAutomaticallyReplaceLotEnabled(boolean automaticallyReplaceLotEnabled) {
        automaticallyReplaceLotCheckbox.setSelected(automaticallyReplaceLotEnabled);
    }

    public boolean isBetweenBatchProtocolEnabled() {
        return betweenBatchProtocolCheckbox.isSelected();
    }

    public void setBetweenBatchProtocolEnabled(boolean betweenBatchProtocolEnabled) {
        betweenBatchProtocolCheckbox.setSelected(betweenBatchProtocolEnabled);
    }

    public AppModel.TimerType getTimerType() {
        // valueOf needs an exact, case-sensitive match with a TimerType constant name and throws
        // IllegalArgumentException otherwise; a toggle must also be selected.
        return AppModel.TimerType.valueOf(timerToggleGroup.getSelectedToggle().getUserData().toString());
    }

    public void setTimerType(AppModel.TimerType timerType) {
        // A null timer type selects the toggle for Defaults.TIMER_TYPE instead.
        JavaFxUtil.selectToggle(timerToggleGroup, timerType != null ? timerType.name() : Defaults.TIMER_TYPE.name());
    }

    public boolean isStopRoastingConfirmationEnabled() {
        return stopRoastingConfirmationCheckbox.isSelected();
    }

    public void setStopRoastingConfirmationEnabled(boolean stopRoastingConfirmationEnabled) {
        stopRoastingConfirmationCheckbox.setSelected(stopRoastingConfirmationEnabled);
    }

    public boolean isSliderControlButtonsOnTop() {
        // Any side other than TOP, including BOTTOM, counts as not on top; the setter only ever
        // selects TOP or BOTTOM.
        Side side = Side.valueOf(buttonsPositionToggleGroup.getSelectedToggle().getUserData().toString());
        return side == Side.TOP;
    }

    public void setSliderControlButtonsOnTop(boolean sliderControlsButtonsOnTop) {
        JavaFxUtil.selectToggle(buttonsPositionToggleGroup, sliderControlsButtonsOnTop ? Side.TOP.name() : Side.BOTTOM.name());
    }

    public boolean isCondensedChannelStatus() {
        return condensedCheckbox.isSelected();
    }

    public void setCondensedChannelStatus(boolean condensedChannelStatus) {
        condensedCheckbox.setSelected(condensedChannelStatus);
    }
}
