// Stand-in for the Phidget22 Java library (com.phidget22), which no Maven registry serves.

package com.phidget22;

public class VoltageRatioInput extends Phidget {

    public VoltageRatioInput() throws PhidgetException {
    }

    public void addSensorChangeListener(VoltageRatioInputSensorChangeListener l) {
    }

    public void removeSensorChangeListener(VoltageRatioInputSensorChangeListener l) {
    }

    public void addVoltageRatioChangeListener(VoltageRatioInputVoltageRatioChangeListener l) {
    }

    public void removeVoltageRatioChangeListener(VoltageRatioInputVoltageRatioChangeListener l) {
    }

    /**
     * These setters keep nothing here, whereas the library applies each value to the attached
     * channel.
     */
    public void setSensorType(VoltageRatioSensorType type) throws PhidgetException {
    }

    public void setSensorValueChangeTrigger(double trigger) throws PhidgetException {
    }

    public void setVoltageRatioChangeTrigger(double trigger) throws PhidgetException {
    }

    public void setDataInterval(int interval) throws PhidgetException {
    }

    public void setBridgeEnabled(boolean enabled) throws PhidgetException {
    }

    public void setBridgeGain(BridgeGain gain) throws PhidgetException {
    }
}
