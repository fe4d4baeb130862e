// Stand-in for the Phidget22 Java library (com.phidget22), which no Maven registry serves.

package com.phidget22;

public enum DeviceID {
    NOTHING, PN_1046, PN_1048, PN_1051, PN_TMP1100, PN_TMP1101, PN_TMP1200
}
