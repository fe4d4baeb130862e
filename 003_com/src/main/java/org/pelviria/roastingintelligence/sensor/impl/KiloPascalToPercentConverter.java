package org.pelviria.roastingintelligence.sensor.impl;

import org.pelviria.roastingintelligence.measurement.impl.AbstractPhidget22Source;
import org.pelviria.roastingintelligence.sensor.SensorValueConverterPhidget22;

/**
 * Maps a pressure in kPa to a whole percent of the range minPressure..maxPressure, given in Pa.
 */
public class KiloPascalToPercentConverter implements SensorValueConverterPhidget22 {

    /**
     * Both bounds in Pa, while the readings arrive in kPa.
     */
    private final double _minValue;
    private final double _maxValue;

    public KiloPascalToPercentConverter(double minValue, double maxValue) {
        _minValue = minValue;
        _maxValue = maxValue;
    }

    @Override
    public double convertValue(double value) {
        // The reading is turned into Pa first to match the range.
        return AbstractPhidget22Source.value2Percentage(value * 1000d, _minValue, _maxValue);
    }

    @Override
    public double getChangeTrigger() {
        // half of one percent step of the range, in kPa
        return (_maxValue - _minValue) / 100d / 2d / 1000d;
    }
}
