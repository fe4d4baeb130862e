package com.pelviria.roastingintelligence.ui;

import com.pelviria.roastingintelligence.model.notification.Notification;
import com.pelviria.roastingintelligence.service.NotificationBusService;

import java.util.function.Consumer;

/**
 * Base of the controllers that turn bus notifications into UI changes: each subscribed topic gets
 * the consumer made by createConsumer.
 */
public abstract class AbstractNotificationController {

    /**
     * Throws IllegalArgumentException for a topic the controller does not handle.
     */
    protected abstract Consumer<Notification> createConsumer(String topic);

    /**
     * Topics are subscribed in the given order. A topic that createConsumer rejects throws and
     * leaves the later topics unsubscribed, while the earlier ones stay subscribed.
     */
    public void subscribe(NotificationBusService notificationBusService, String... topics) {
        for (String topic : topics) {
            notificationBusService.subscribe(topic, createConsumer(topic));
        }
    }
}
