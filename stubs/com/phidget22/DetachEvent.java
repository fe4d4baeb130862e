// Stand-in for the Phidget22 Java library (com.phidget22), which no Maven registry serves.

package com.phidget22;

public class DetachEvent {

    private final Phidget source;

    public DetachEvent(Phidget source) {
        this.source = source;
    }

    public Phidget getSource() {
        return source;
    }
}
