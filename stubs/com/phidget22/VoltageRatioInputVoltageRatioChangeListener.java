// Stand-in for the Phidget22 Java library (com.phidget22), which no Maven registry serves.

package com.phidget22;

public interface VoltageRatioInputVoltageRatioChangeListener {
    void onVoltageRatioChange(VoltageRatioInputVoltageRatioChangeEvent e);
}
