/*
 * Per-topic subscribers and pending queues live in two maps guarded by the instance lock. publish
 * and subscribe hold that lock only while they read or change the maps. Delivery runs after the
 * lock is released, so a subscriber that publishes or subscribes from its callback does not run
 * under it. A held-back notification comes back through publish once its binding turns true.
 */
package com.pelviria.roastingintelligence.service.impl;

import com.pelviria.roastingintelligence.model.notification.Notification;
import com.pelviria.roastingintelligence.service.NotificationBusService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Delivers synchronously; a failing subscriber is logged and does not stop the others. Up to
 * MAX_PENDING notifications per topic are kept until the topic's first subscriber arrives, so
 * start-up notices are not lost. A notification whose binding is false is held back until the
 * binding turns true.
 */
public class NotificationBusServiceImpl implements NotificationBusService {

    private static final Logger LOGGER = LoggerFactory.getLogger(NotificationBusServiceImpl.class);
    /**
     * A topic with no subscriber keeps its first 50 notifications in order; the 51st and later
     * ones are dropped without a log entry.
     */
    private static final int MAX_PENDING = 50;

    /**
     * Lists keep subscription order, and a topic, once present, is never removed.
     */
    private final Map<String, List<Consumer<Notification>>> subscribers = new HashMap<>();
    /**
     * A topic's queue is removed when its first subscriber arrives, so later publishes bypass it.
     */
    private final Map<String, List<Notification>> pending = new HashMap<>();
    // strong references, as bindings are observed weakly by their sources
    private final Set<Notification> heldBack = new HashSet<>();

    @Override
    public void publish(Notification notification, String topic) {
        ObservableBooleanValue binding = notification.getBinding();
        // The binding is read outside the lock, on the publishing thread.
        if (binding != null && !binding.get()) {
            holdBack(notification, binding, topic);
            return;
        }
        List<Consumer<Notification>> receivers;
        synchronized (this) {
            receivers = subscribers.get(topic);
            if (receivers == null) {
                List<Notification> queue = pending.computeIfAbsent(topic, t -> new ArrayList<>());
                if (queue.size() < MAX_PENDING) {
                    queue.add(notification);
                }
                return;
            }
            // Delivery iterates over a snapshot, so a subscribe during delivery affects only later
            // publishes.
            receivers = List.copyOf(receivers);
        }
        receivers.forEach(receiver -> deliver(receiver, notification, topic));
    }

    @Override
    public void subscribe(String topic, Consumer<Notification> subscriber) {
        List<Notification> queued;
        synchronized (this) {
            subscribers.computeIfAbsent(topic, t -> new ArrayList<>()).add(subscriber);
            // Removing the queue means queued notifications reach only the first subscriber; later
            // subscribers of the topic never see them.
            queued = pending.remove(topic);
        }
        if (queued != null) {
            queued.forEach(notification -> deliver(subscriber, notification, topic));
        }
    }

    private synchronized void holdBack(Notification notification, ObservableBooleanValue binding, String topic) {
        heldBack.add(notification);
        // The listener removes itself at the first true value, so each held-back notification is
        // republished at most once. publish checks the binding again: false at publish, then true,
        // means a listener is added, then removed, and the notification is delivered or queued.
        binding.addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (Boolean.TRUE.equals(newValue)) {
                    binding.removeListener(this);
                    synchronized (NotificationBusServiceImpl.this) {
                        heldBack.remove(notification);
                    }
                    publish(notification, topic);
                }
            }
        });
    }

    private static void deliver(Consumer<Notification> subscriber, Notification notification, String topic) {
        // Only RuntimeException is caught; an Error thrown by a subscriber propagates and skips
        // the remaining subscribers.
        try {
            subscriber.accept(notification);
        } catch (RuntimeException ex) {
            LOGGER.error("Error delivering {} on topic {}", notification, topic, ex);
        }
    }
}
