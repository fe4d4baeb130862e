package com.pelviria.roastingintelligence.listener;

/**
 * Told when alarms were added, removed or changed.
 */
public interface AlarmsChangeListener {

    /**
     * A single method, so a lambda can serve as the listener.
     */
    void alarmsChanged(AlarmsChangeEvent event);
}
