// Stand-in for the install4j runtime API (com.install4j.api), which only the vendor's repository serves.

package com.install4j.api;

public final class Util {

    private static final String OS = System.getProperty("os.name", "").toLowerCase();

    private Util() {
    }

    public static boolean isWindows() {
        return OS.startsWith("windows");
    }

    public static boolean isMacOS() {
        return OS.startsWith("mac");
    }
}
