// Stand-in for the Phidget22 Java library (com.phidget22), which no Maven registry serves.

package com.phidget22;

public class TemperatureSensor extends Phidget {

    public TemperatureSensor() throws PhidgetException {
    }

    public void addTemperatureChangeListener(TemperatureSensorTemperatureChangeListener l) {
    }

    public void removeTemperatureChangeListener(TemperatureSensorTemperatureChangeListener l) {
    }

    /**
     * These setters discard their values here, whereas the library applies them to the attached
     * channel.
     */
    public void setTemperatureChangeTrigger(double trigger) throws PhidgetException {
    }

    public void setThermocoupleType(ThermocoupleType type) throws PhidgetException {
    }

    public void setRTDType(RTDType type) throws PhidgetException {
    }

    public void setRTDWireSetup(RTDWireSetup setup) throws PhidgetException {
    }
}
