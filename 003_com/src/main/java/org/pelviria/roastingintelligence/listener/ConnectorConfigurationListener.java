package org.pelviria.roastingintelligence.listener;

import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;

/**
 * Told when the parameters of a connector (a measurement source factory) were edited.
 */
public interface ConnectorConfigurationListener {

    /**
     * Called with the edited factory itself, which creates the sources.
     */
    void settingsChanged(MeasurementSourceFactory connector);
}
