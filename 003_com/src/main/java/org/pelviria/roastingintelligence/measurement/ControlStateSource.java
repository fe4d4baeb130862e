package org.pelviria.roastingintelligence.measurement;

import java.util.Map;

import org.pelviria.roastingintelligence.model.ControlState;

/**
 * A source with on/off control states (e.g. burner, cooler) that can be read and switched.
 */
public interface ControlStateSource extends MeasurementSource {

    /** The last known value of each state; null values are not known yet. */
    Map<ControlState, Boolean> getStates();

    /**
     * The last known value of one state, null while not known yet.
     */
    Boolean getState(ControlState state);

    /**
     * Switches the given state on the device.
     */
    void setState(ControlState state, Boolean value);
}
