// Stand-in for the Phidget22 Java library (com.phidget22), which no Maven registry serves.

package com.phidget22;

public enum RTDWireSetup {
    WIRES_2, WIRES_3, WIRES_4
}
