/*
 * Drives a control slider for a channel that has a device auto mode. Each incoming measure first
 * passes the shared auto-mode checks in the parent class and then moves the slider without writing
 * to the device. Switching auto mode off from the UI writes the slider's current value to the
 * device.
 */
package com.pelviria.roastingintelligence.ui.handler.measurement;

import com.pelviria.roastingintelligence.model.CombinedMeasure;
import com.pelviria.roastingintelligence.ui.components.ControlSlider;

import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Measure;

public class ControlHandlerManual extends ControlHandlerMode {
    private boolean sliderFollowsControlMeasurement = true;

    public ControlHandlerManual(ControlSlider controlSlider) {
        super(controlSlider);
        controlSlider.getAutoModeToggle().onProperty().addListener((observable, oldValue, newValue) -> {
            // The flag is false only while code copies the hardware state onto the toggle, so only
            // user changes lead to a write.
            if (!autoModeIsUserInput.get()) {
                return;
            }
            // Writes only on an on-to-off change, and only for a handler whose measurement is not
            // the auto-mode measurement.
            if (!isAutoModeMeasurement && oldValue && !newValue) {
                // autoMode is deactivated
                controlSlider.writeToDevice(controlSlider.getSlider().getValue());
            }
        });
    }

    public boolean isSliderFollowsControlMeasurement() {
        return sliderFollowsControlMeasurement;
    }

    public void setSliderFollowsControlMeasurement(boolean sliderFollowsControlMeasurement) {
        this.sliderFollowsControlMeasurement = sliderFollowsControlMeasurement;
    }

    @Override
    public void process(Channel channel, CombinedMeasure combinedMeasure) {
        Measure measure = combinedMeasure.getMeasure();
        processManual(channel, measure, getAutoMode());
    }

    public void processManual(Channel channel, Measure measure, Boolean autoMode) {
        // The parent returns false when auto mode is unknown, while the slider is dragged, or
        // while a slider write awaits its echo from the device.
        if (!super.process(channel, measure, autoMode)) {
            return;
        }

        if (autoMode == null) {
            return;
        }

        if (measure == null) {
            return;
        }
        // In manual mode the slider always follows the device; in auto mode it does so only while
        // sliderFollowsControlMeasurement is set, which it is by default.
        if (!autoMode ||
                autoMode && sliderFollowsControlMeasurement) {
            controlSlider.setSliderWithoutDeviceWrite(measure.getAmount());
        }
    }


}
