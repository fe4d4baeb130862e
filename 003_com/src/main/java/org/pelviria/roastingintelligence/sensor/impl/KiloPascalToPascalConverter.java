package org.pelviria.roastingintelligence.sensor.impl;

import org.pelviria.roastingintelligence.sensor.SensorValueConverterPhidget22;

/**
 * Pressure sensors report kPa; channels are kept in Pa.
 */
public class KiloPascalToPascalConverter implements SensorValueConverterPhidget22 {

    @Override
    public double convertValue(double value) {
        // Example: 1.5 kPa gives 1500.0 Pa.
        return value * 1000d;
    }
}
