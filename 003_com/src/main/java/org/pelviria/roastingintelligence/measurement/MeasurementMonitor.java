package org.pelviria.roastingintelligence.measurement;

import java.io.IOException;

import org.pelviria.roastingintelligence.model.MeasurementModel;

/**
 * Polls one source and puts its values into the registered models.
 */
public interface MeasurementMonitor {

    MeasurementSource getSource();

    /**
     * Registers a model to receive this source's values on each poll.
     */
    void addModel(MeasurementModel model);

    void removeModel(MeasurementModel model);

    void start();

    /** Stops polling and closes the source. */
    void stop() throws IOException;
}
