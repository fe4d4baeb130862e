// Stand-in for the Phidget22 Java library (com.phidget22), which no Maven registry serves.

package com.phidget22;

public enum RTDType {
    PT100_3850, PT100_3920, PT1000_3850, PT1000_3920
}
