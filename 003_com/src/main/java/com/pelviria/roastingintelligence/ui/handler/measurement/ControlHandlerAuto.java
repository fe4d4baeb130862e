package com.pelviria.roastingintelligence.ui.handler.measurement;

import com.pelviria.roastingintelligence.model.CombinedMeasure;
import com.pelviria.roastingintelligence.ui.components.ControlSlider;

import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Measure;

/**
 * The control that is written in auto mode (e.g. the set temperature): its slider always follows
 * its device value.
 */
public class ControlHandlerAuto extends ControlHandlerMode {

    public ControlHandlerAuto(ControlSlider controlSlider) {
        super(controlSlider);
    }

    @Override
    public void process(Channel channel, CombinedMeasure combinedMeasure) {
        Measure measure = combinedMeasure.getMeasure();
        // The measure is null-checked after the mode check; the slider is set without a device
        // write, so following the device value does not write it back.
        if (process(channel, measure, getAutoMode()) && measure != null) {
            controlSlider.setSliderWithoutDeviceWrite(measure.getAmount());
        }
    }
}
