package com.pelviria.roastingintelligence.ui.handler.measurement;

import com.pelviria.roastingintelligence.model.CombinedMeasure;
import com.pelviria.roastingintelligence.ui.components.ControlSlider;

import java.math.BigDecimal;

import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Measure;

/**
 * Gas control where the value -1 on the device means auto mode; the toggle and the slider share
 * that one device value.
 */
public class ControlHandlerGiesenGasControl extends AbstractControlHandler {

    public ControlHandlerGiesenGasControl(ControlSlider controlSlider) {
        super(controlSlider);
        controlSlider.getControlPanel().disableProperty().bind(controlSlider.getAutoModeToggle().onProperty());

        // enable autoMode button because gas uses -1 as autoMode state
        controlSlider.getAutoModeToggle().setVisible(true);

        controlSlider.getAutoModeToggle().onProperty().addListener((observable, oldValue, newValue) -> {
            // getAndSet re-arms the flag; a toggle change made while it was false came from the
            // device, so nothing is written back.
            if (!controlSlider.getIsUserInput().getAndSet(true)) {
                return;
            }
            if (newValue) {
                // autoMode is activated
                controlSlider.writeToDevice(-1);
            }
            else {
                // autoMode is deactivated
                controlSlider.writeToDevice(controlSlider.getSlider().getValue());
            }
        });
    }

    public boolean isInAutoMode() {
        return controlSlider.getAutoModeToggle().isOn();
    }

    @Override
    public void process(Channel channel, CombinedMeasure combinedMeasure) {

        Measure measure = combinedMeasure.getMeasure();
        if (measure == null) {
            controlSlider.setDisable(true);
            return;
        }

        if (controlSlider.isDisable()) {
            controlSlider.setDisable(false);
        }

        if (controlSlider.getSlider().isValueChanging()) {
            return;
        }

        // While a write is pending, device updates only clear the pending state on an exact match;
        // other values are ignored so the slider does not jump back.
        if (controlSlider.getWriteToDeviceIsPending().get()) {
            // check if the update from the hardware match the pending write
            // this either indicates a change from the hardware side or
            // if the update matches pendingWrite, whether the hardware accepted the written value
            BigDecimal receivedValue = ControlSlider.toBigDecimal(measure.getAmount());

            // BigDecimal equals also compares scale, so both sides must go through the same
            // toBigDecimal rounding.
            if (receivedValue.equals(controlSlider.getPendingValueToWrite())) {
                controlSlider.getWriteToDeviceIsPending().set(false);
            }
            return;
        }

        double value = measure.getAmount();

        // check if we currently are in auto mode
        if (isInAutoMode()) {
            // autoMode is activated ...

            // ... but gas is not
            if (value != -1) {
                // Flag cleared around setOn so the listener treats this as device feedback and
                // writes nothing.
                controlSlider.getIsUserInput().set(false);
                controlSlider.getAutoModeToggle().setOn(false);
                controlSlider.getIsUserInput().set(true);
            }
        }
        else {
            // autoMode is deactivated ...
            if (ControlSlider.toBigDecimal(value).equals(ControlSlider.toBigDecimal(-1.0))) {
                // ... but the gas control is in autoMode
                controlSlider.getIsUserInput().set(false);
                controlSlider.getAutoModeToggle().setOn(true);
                controlSlider.getIsUserInput().set(true);
            }
            else {
                // Only a non-auto value moves the slider; -1 never reaches it.
                controlSlider.setSliderWithoutDeviceWrite(value);
            }
        }
    }
}
