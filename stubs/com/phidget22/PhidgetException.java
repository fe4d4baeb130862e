// Stand-in for the Phidget22 Java library (com.phidget22), which no Maven registry serves.

package com.phidget22;

public class PhidgetException extends Exception {

    private final ErrorCode errorCode;

    public PhidgetException(ErrorCode errorCode) {
        super(errorCode.name());
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
