package com.pelviria.roastingintelligence.ui.handler.measurement;

import com.pelviria.roastingintelligence.ui.components.ControlSlider;

/**
 * The measured gas of a Giesen roaster: while the gas control is in auto mode (-1) the slider
 * shows the gas the roaster actually burns.
 */
public class ControlHandlerGiesenGas extends ControlHandlerManualMeasurement {

    public ControlHandlerGiesenGas(ControlSlider controlSlider) {
        // Only values of the "gas" channel reach this handler. The auto mode toggle decides
        // whether they move the slider.
        super("gas", controlSlider);
    }
}
