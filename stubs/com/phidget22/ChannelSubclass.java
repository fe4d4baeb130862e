// Stand-in for the Phidget22 Java library (com.phidget22), which no Maven registry serves.

package com.phidget22;

public enum ChannelSubclass {
    NOTHING, VOLTAGE_INPUT_SENSOR_PORT, VOLTAGE_RATIO_INPUT_SENSOR_PORT
}
