package org.pelviria.roastingintelligence.sensor;

/**
 * Told when the device of a Phidget22 sensor attaches or detaches.
 */
public interface SensorListenerPhidget22 {

    /**
     * Carries no readings, unlike SensorListener; the value is read through
     * SensorPhidget22.getValue.
     */
    void sensorAttached();

    void sensorDetached();
}
