// Stand-in for the Phidget22 Java library (com.phidget22), which no Maven registry serves.

package com.phidget22;

public class VoltageRatioInputVoltageRatioChangeEvent {

    private final Phidget source;
    private final double value;

    public VoltageRatioInputVoltageRatioChangeEvent(Phidget source, double value) {
        this.source = source;
        this.value = value;
    }

    public Phidget getSource() {
        return source;
    }

    public double getVoltageRatio() {
        return value;
    }
}
