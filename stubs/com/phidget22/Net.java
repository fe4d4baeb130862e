// Stand-in for the Phidget22 Java library (com.phidget22), which no Maven registry serves.

package com.phidget22;

public final class Net {

    private Net() {
    }

    /**
     * Registers nothing here; the library adds the server.
     */
    public static void addServer(String serverName, String address, int port, String password, int flags)
            throws PhidgetException {
    }
}
