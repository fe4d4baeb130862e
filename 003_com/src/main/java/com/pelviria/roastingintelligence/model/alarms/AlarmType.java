package com.pelviria.roastingintelligence.model.alarms;

/**
 * An alarm goes off either on a roasting event (or a time) or when a measure crosses a target.
 */
public enum AlarmType {
    /**
     * Time-based alarms fall under EVENT_BASED, as there is no separate type.
     */
    EVENT_BASED, MEASURE_BASED
}
