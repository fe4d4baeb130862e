// Stand-in for the fxsvgimage library (org.girod.javafx.svgimage), published only on JitPack, not on a Maven registry.

package org.girod.javafx.svgimage;

public final class GlobalConfig {

    private static final GlobalConfig INSTANCE = new GlobalConfig();

    /** 0 returns an empty image for an unreadable SVG; any other value lets the error through. */
    private short exceptionsHandling = 1;

    public static GlobalConfig getInstance() {
        return INSTANCE;
    }

    public short getExceptionsHandling() {
        return exceptionsHandling;
    }

    public void setExceptionsHandling(short exceptionsHandling) {
        this.exceptionsHandling = exceptionsHandling;
    }
}
