package org.pelviria.roastingintelligence.measurement;

/**
 * The clock that drives polling: how often to poll and what time a poll is taken at.
 */
public interface TimeEmitter {

    /** Milliseconds between two polls. */
    long getInterval();

    /** The time of the current poll in milliseconds since the epoch. */
    long getTime();
}
