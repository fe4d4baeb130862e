package com.pelviria.roastingintelligence.model.notification;

/**
 * Kind of a notification; NONE carries only data or plain status text.
 */
public enum NotificationType {
    /**
     * A new constant also needs a case in the toast switch, which is exhaustive.
     */
    NONE, SUCCESS, INFO, WARNING, ERROR
}
