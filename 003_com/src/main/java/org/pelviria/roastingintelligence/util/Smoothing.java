package org.pelviria.roastingintelligence.util;

/**
 * How much the rate of rise is smoothed: the rise is taken over this interval. A longer interval
 * gives a calmer curve that follows changes later.
 */
public enum Smoothing {

    /** "Sensitive": the raw rise over 10 s, for experts. */
    LOW(10000L),
    /** The recommended rise over 30 s. */
    STANDARD(30000L),
    /** "Noise smoothing": the rise over 60 s. */
    HIGH(60000L);

    /**
     * In milliseconds. The constants run from shortest to longest interval, which ordinal() and
     * compareTo follow.
     */
    private final long _interval;

    Smoothing(long interval) {
        _interval = interval;
    }

    /**
     * @return the interval in ms over which the rise is taken
     */
    public long getInterval() {
        return _interval;
    }
}
