package com.pelviria.roastingintelligence.ui.handler.measurement;

import com.pelviria.roastingintelligence.model.CombinedMeasure;
import com.pelviria.roastingintelligence.ui.components.ControlSlider;

import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Measure;

/**
 * The measured channel of a manual control (e.g. "gas" of "gasControl"): while the control is in
 * auto mode the slider shows what the machine actually does.
 */
public class ControlHandlerManualMeasurement extends AbstractControlHandler {

    private final String measurement;

    public ControlHandlerManualMeasurement(String measurement, ControlSlider controlSlider) {
        // The channel name is matched exactly, so "gas" never matches "gasControl".
        super(controlSlider);
        this.measurement = measurement;
    }

    @Override
    public boolean isResponsible(String channelName) {
        return measurement.equals(channelName);
    }

    @Override
    public void process(Channel channel, CombinedMeasure combinedMeasure) {
        Measure measure = combinedMeasure.getMeasure();
        // Without a measure, in manual mode, or while the user drags the knob, the slider keeps
        // its position. A measured value never overrides a manual setting or jumps under the
        // user's hand.
        if (measure == null || !controlSlider.getAutoModeToggle().isOn() || controlSlider.getSlider().isValueChanging()) {
            return;
        }
        // Only the display follows the value the machine reported; nothing is written back to the
        // device.
        controlSlider.setSliderWithoutDeviceWrite(measure.getAmount());
    }
}
