package org.pelviria.roastingintelligence.measurement;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public interface MeasurementSourceFactory {

    /**
     * maximum number of supported channels
     */
    public int getChannelCount();

    public String[] getTypes();

    public Unit getUnit(String measureName);

    /**
     * List of parameters this Factory can be configured with.
     */
    public Set<SourceParameter> getParameters();

    /**
     * Initialize the factory.
     */
    public void setup(Set<SourceParameter> parameterSet) throws Exception;

    /**
     * Warnings about the current setup; empty if there are none.
     */
    public default List<String> getSetupWarnings() {
        return Collections.emptyList();
    }

    public MeasurementSource[] getMeasurementSources() throws IOException;

    /**
     * By default a measure is its own alias.
     */
    public default String getAlias(String measureName) {
        return measureName;
    }

    /**
     * Defaults to false; factories that override this should also supply the auto and manual
     * measurement names below.
     */
    public default boolean supportsAutoMode(String measureName) {
        return false;
    }

    /**
     * Null means no auto-mode counterpart for the field.
     */
    public default String getAutoModeMeasurement(String field) {
        return null;
    }

    public default String getManualModeMeasurement(String field) {
        return null;
    }
}
