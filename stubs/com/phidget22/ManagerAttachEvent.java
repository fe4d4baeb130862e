// Stand-in for the Phidget22 Java library (com.phidget22), which no Maven registry serves.

package com.phidget22;

public class ManagerAttachEvent {

    private final Phidget source;
    private final Phidget value;

    public ManagerAttachEvent(Phidget source, Phidget value) {
        this.source = source;
        this.value = value;
    }

    public Phidget getSource() {
        return source;
    }

    public Phidget getChannel() {
        return value;
    }
}
