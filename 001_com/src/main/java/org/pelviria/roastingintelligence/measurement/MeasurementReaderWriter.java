package org.pelviria.roastingintelligence.measurement;

import java.util.Set;

public interface MeasurementReaderWriter extends MeasurementSource {

    Double getMinValue(String measure);

    Double getMaxValue(String measure);

    void setValue(String measure, Double value);

    Set<String> getConfiguredChannels();

    /**
     * Does nothing by default; sources without auto mode ignore the request.
     */
    default void setAutoMode(boolean autoMode, String measurement) {
    }

    /**
     * Returns <code>true</code> if autoMode was activated, <code>false</code> if deactivated,
     * <code>null</code> if not supported or undetermined.
     */
    default Boolean getAutoMode(String measurement) {
        return null;
    }
}
