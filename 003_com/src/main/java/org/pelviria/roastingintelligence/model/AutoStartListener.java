package org.pelviria.roastingintelligence.model;

/**
 * Notified when a roaster signals by itself that a roast starts or stops.
 */
public interface AutoStartListener {

    /**
     * Called on the roaster's own signal, not on a user action.
     */
    void autoStart();

    void autoStop();
}
