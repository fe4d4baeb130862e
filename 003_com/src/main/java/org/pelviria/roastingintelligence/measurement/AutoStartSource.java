package org.pelviria.roastingintelligence.measurement;

import org.pelviria.roastingintelligence.model.AutoStartListener;

/**
 * A source that reports when the machine starts or stops a roast.
 */
public interface AutoStartSource extends MeasurementSource {

    /**
     * Registers a listener told of roast starts and stops by the machine.
     */
    void addRoastingStartListener(AutoStartListener listener);
}
