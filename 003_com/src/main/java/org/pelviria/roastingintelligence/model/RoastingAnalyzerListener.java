package org.pelviria.roastingintelligence.model;

import java.util.Date;

import org.pelviria.roastingintelligence.RoastingModel;

/**
 * Notified of roast phases the analyzer detects from the bean temperature.
 */
public interface RoastingAnalyzerListener {

    /**
     * Each call gets the model the phase was found in and the date of the detected point.
     */
    void startDetected(RoastingModel roastingModel, Date date);

    // sic: the name the callers use
    void truningPointDetected(RoastingModel roastingModel, Date date);

    void endDetected(RoastingModel roastingModel, Date date);
}
