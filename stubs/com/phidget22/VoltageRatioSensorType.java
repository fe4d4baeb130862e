// Stand-in for the Phidget22 Java library (com.phidget22), which no Maven registry serves.

package com.phidget22;

public enum VoltageRatioSensorType {
    /**
     * The library's enum lists many more sensor types.
     */
    VOLTAGE_RATIO, PN_1136, PN_1137, PN_1138
}
