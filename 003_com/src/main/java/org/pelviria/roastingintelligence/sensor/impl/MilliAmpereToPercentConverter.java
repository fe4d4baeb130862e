package org.pelviria.roastingintelligence.sensor.impl;

import org.pelviria.roastingintelligence.measurement.impl.AbstractPhidget22Source;
import org.pelviria.roastingintelligence.sensor.SensorValueConverterPhidget22;

/**
 * Maps a current loop reading in mA (e.g. 4..20 mA) to a whole percent of minCurrent..maxCurrent.
 */
public class MilliAmpereToPercentConverter implements SensorValueConverterPhidget22 {

    private final double _minValue;
    private final double _maxValue;

    public MilliAmpereToPercentConverter(double minValue, double maxValue) {
        _minValue = minValue;
        _maxValue = maxValue;
    }

    @Override
    public double convertValue(double value) {
        // The reading and the range are both in mA, so nothing is scaled.
        return AbstractPhidget22Source.value2Percentage(value, _minValue, _maxValue);
    }

    @Override
    public double getChangeTrigger() {
        // half of one percent step of the range
        return (_maxValue - _minValue) / 100d / 2d;
    }
}
