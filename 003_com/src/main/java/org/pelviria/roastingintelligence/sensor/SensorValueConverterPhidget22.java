package org.pelviria.roastingintelligence.sensor;

import com.phidget22.PhidgetException;

/**
 * Turns a Phidget22 reading into the measured quantity.
 */
@FunctionalInterface
public interface SensorValueConverterPhidget22 {

    /**
     * Receives the raw reading; the change trigger below is in these raw units, not in the
     * converted ones.
     */
    double convertValue(double value) throws PhidgetException;

    /**
     * The smallest change of the raw reading that is reported, in raw units. 0 reports every
     * change.
     */
    default double getChangeTrigger() {
        return 0d;
    }
}
