package com.pelviria.roastingintelligence.ui.handler.measurement;

import com.pelviria.roastingintelligence.ui.components.ControlStateBar;
import com.pelviria.roastingintelligence.ui.components.ControlSwitch;

import org.pelviria.roastingintelligence.model.ControlState;

/**
 * Sets the switch of a control state to the state the source reports; an unknown state shows the
 * switch as not connected.
 */
public class ControlStateBarHandler {

    private final ControlStateBar controlStateBar;

    public ControlStateBarHandler(ControlStateBar controlStateBar) {
        this.controlStateBar = controlStateBar;
    }

    public void process(ControlState controlState, Boolean value) {
        ControlSwitch controlSwitch = controlStateBar.getControlSwitches().get(controlState);
        // A state this bar has no switch for is ignored, so every bar can be given every state.
        if (controlSwitch == null) {
            return;
        }
        // A null value means the state is unknown. The switch shows no connection and keeps its
        // last position until a real value arrives.
        controlSwitch.setShowNoConnection(value == null);
        if (value != null) {
            controlSwitch.setStateWithoutDeviceWrite(value);
        }
    }
}
