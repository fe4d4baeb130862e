package com.pelviria.roastingintelligence.listener;

/**
 * Told when an alarm goes off.
 */
public interface TriggeredAlarmListener {

    /**
     * A single method, so a lambda can serve as the listener.
     */
    void alarmTriggered(TriggeredAlarmEvent event);
}
