package com.pelviria.roastingintelligence.model.alarms;

/**
 * From which side the value must reach the target: LOWER rises to it, HIGHER falls to it, ANY
 * crosses it either way.
 */
public enum AlarmTargetDirection {
    /**
     * HIGHER and LOWER name the side the value starts from, not its direction of travel.
     */
    HIGHER, LOWER, ANY
}
