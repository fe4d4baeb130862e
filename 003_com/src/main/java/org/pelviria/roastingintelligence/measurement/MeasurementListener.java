package org.pelviria.roastingintelligence.measurement;

/**
 * Told when a measurement source connects or loses its connection.
 */
public interface MeasurementListener {

    /** The source whose status changed, or null when the overall status should be refreshed. */
    void statusChanged(MeasurementSource source);
}
