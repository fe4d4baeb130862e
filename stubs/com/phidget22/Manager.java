// Stand-in for the Phidget22 Java library (com.phidget22), which no Maven registry serves.
// No libphidget22 here: the manager never reports a device.

package com.phidget22;

public class Manager {

    public Manager() throws PhidgetException {
    }

    public void open() throws PhidgetException {
    }

    public void close() throws PhidgetException {
    }

    public void addAttachListener(ManagerAttachListener l) {
    }

    public void removeAttachListener(ManagerAttachListener l) {
    }

    public void addDetachListener(ManagerDetachListener l) {
    }

    public void removeDetachListener(ManagerDetachListener l) {
    }
}
