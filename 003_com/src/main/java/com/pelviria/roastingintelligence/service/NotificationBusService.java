package com.pelviria.roastingintelligence.service;

import com.pelviria.roastingintelligence.model.notification.Notification;

import java.util.function.Consumer;

/**
 * Publish/subscribe bus for notifications, keyed by topic (see the TOPIC_ constants of
 * Notifications). Loaded through ServiceLoader at start-up.
 */
public interface NotificationBusService {

    /**
     * Hands the notification to every subscriber of the topic, on the caller's thread.
     */
    void publish(Notification notification, String topic);

    /**
     * Notifications published to the topic before its first subscriber arrived are handed to
     * that subscriber at once.
     */
    void subscribe(String topic, Consumer<Notification> subscriber);
}
