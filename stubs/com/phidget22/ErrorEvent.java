// Stand-in for the Phidget22 Java library (com.phidget22), which no Maven registry serves.

package com.phidget22;

public class ErrorEvent {

    private final Phidget source;
    private final ErrorEventCode value;

    public ErrorEvent(Phidget source, ErrorEventCode value) {
        this.source = source;
        this.value = value;
    }

    public Phidget getSource() {
        return source;
    }

    public ErrorEventCode getCode() {
        return value;
    }
}
