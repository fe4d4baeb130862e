package org.pelviria.roastingintelligence.sensor.impl;

import org.pelviria.roastingintelligence.sensor.SensorValueConverterPhidget22;

/**
 * Converts the voltage ratio (V/V) of a platinum RTD (Pt100/Pt1000) in a quarter Wheatstone
 * bridge, whose three fixed resistors equal the probe's nominal resistance, into degrees Celsius.
 * The bridge gives ratio = Rt / (Rt + R0) - 1/2; the temperature follows from Callendar-Van Dusen
 * for t >= 0 (IEC 60751): Rt = R0 (1 + A t + B t^2).
 */
public class VoltageRatioToTemperatureConverter implements SensorValueConverterPhidget22 {

    private static final double A = 3.9083e-3;
    private static final double B = -5.775e-7;

    private final double _resistance;

    /** @param resistance the nominal resistance R0 at 0 degrees Celsius, 100 or 1000 ohm */
    public VoltageRatioToTemperatureConverter(double resistance) {
        _resistance = resistance;
    }

    @Override
    public double convertValue(double voltageRatio) {
        // Solves the bridge equation for Rt: Rt = R0 (0.5 + ratio) / (0.5 - ratio). A ratio of 0
        // gives Rt = R0; a ratio of 0.5 divides by zero.
        double rt = _resistance * (0.5d + voltageRatio) / (0.5d - voltageRatio);
        // The root of B t^2 + A t + (1 - Rt/R0) = 0 that lies near zero, as B is negative.
        // Example: Rt = R0 gives sqrt(A^2) = A and t = 0.
        return (-A + Math.sqrt(A * A - 4d * B * (1d - rt / _resistance))) / (2d * B);
    }
}
