package com.pelviria.roastingintelligence.ui.handler.measurement;

import com.pelviria.roastingintelligence.model.CombinedMeasure;
import com.pelviria.roastingintelligence.ui.components.ControlSlider;

import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Measure;

/**
 * A control without auto mode: the slider follows the device value; without a value the control
 * panel is disabled.
 */
public class ControlHandlerBase extends AbstractControlHandler {

    public ControlHandlerBase(ControlSlider controlSlider) {
        super(controlSlider);
    }

    @Override
    public void process(Channel channel, CombinedMeasure combinedMeasure) {
        Measure measure = combinedMeasure.getMeasure();
        if (measure == null) {
            // Without a value the panel is disabled and the slider keeps its last position.
            controlSlider.getControlPanel().setDisable(true);
            return;
        }
        // Re-enabled as soon as a value arrives again.
        if (controlSlider.getControlPanel().isDisable()) {
            controlSlider.getControlPanel().setDisable(false);
        }
        // don't move the slider under the user's hand
        if (controlSlider.getSlider().isValueChanging() || checkPendingWrite(measure)) {
            return;
        }
        // Reached only while the user isn't dragging and no write is pending; it is set without a
        // device write so the value is not echoed back.
        controlSlider.setSliderWithoutDeviceWrite(measure.getAmount());
    }
}
