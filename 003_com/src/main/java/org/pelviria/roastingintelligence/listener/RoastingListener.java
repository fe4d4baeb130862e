package org.pelviria.roastingintelligence.listener;

import org.pelviria.roastingintelligence.RoastingModel;

/**
 * Told by the RoastingManager about each step of a roast's life.
 */
public interface RoastingListener {

    /**
     * Called when the RoastingManager starts a roast.
     */
    void roastingStarted(RoastingModel roastingModel);

    /**
     * The start date was set by hand or by the start detection.
     */
    void roastingForced(RoastingModel roastingModel);

    /**
     * Called when the roast is aborted rather than stopped.
     */
    void roastingAborted(RoastingModel roastingModel);

    /**
     * Called when the roast is stopped; saving it is reported by roastingFinalized.
     */
    void roastingStopped(RoastingModel roastingModel);

    /**
     * The finished roast has been saved.
     */
    void roastingFinalized(RoastingModel roastingModel);
}
