package org.pelviria.roastingintelligence.sensor;

/**
 * Turns a raw sensor reading into the measured quantity.
 */
@FunctionalInterface
public interface SensorValueConverter {

    /**
     * Takes the raw reading and returns the value in the channel's unit.
     */
    double convertValue(double value);
}
