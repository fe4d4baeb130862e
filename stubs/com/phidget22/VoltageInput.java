// Stand-in for the Phidget22 Java library (com.phidget22), which no Maven registry serves.

package com.phidget22;

public class VoltageInput extends Phidget {

    public VoltageInput() throws PhidgetException {
    }

    public void addSensorChangeListener(VoltageInputSensorChangeListener l) {
    }

    public void removeSensorChangeListener(VoltageInputSensorChangeListener l) {
    }

    public void setSensorType(VoltageSensorType type) throws PhidgetException {
    }

    public void setSensorValueChangeTrigger(double trigger) throws PhidgetException {
    }
}
