/*
 * Checks two delivery rules of the first notification bus that ServiceLoader finds. A warning
 * published before anyone subscribes must still reach a later subscriber on the same topic. A
 * notification carrying a binding must be held back until that binding turns true.
 */
package com.pelviria.roastingintelligence.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviria.roastingintelligence.model.notification.Notification;
import com.pelviria.roastingintelligence.model.notification.NotificationType;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import javafx.beans.property.SimpleBooleanProperty;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory.ConfigurationWarning;

class NotificationBusServiceTest {

    /**
     * If no provider is registered, orElseThrow throws NoSuchElementException while the test
     * instance is being built.
     */
    private final NotificationBusService bus = ServiceLoader.load(NotificationBusService.class).findFirst().orElseThrow();
    private final List<Notification> received = new ArrayList<>();

    @Test
    void deliversStartUpWarningsToTheLaterSubscriber() {
        // published at start-up, before the window subscribes
        RoastingIntelligenceApp.publishConfigurationWarnings(bus, List.of(new ConfigurationWarning("Probe", "Check the probe")));
        // Subscribing only after the publish is the point here: the stored warning must be handed
        // to this subscriber during subscribe.
        bus.subscribe("system-connector-configuration", received::add);

        assertEquals(1, received.size());
        assertEquals(NotificationType.WARNING, received.get(0).getType());
        assertEquals("Probe", received.get(0).getTitle());
        assertEquals("Check the probe", received.get(0).getMessage());
    }

    @Test
    void holdsBackWhileTheBindingIsFalse() {
        SimpleBooleanProperty roastInProgress = new SimpleBooleanProperty(true);
        bus.subscribe("system-status-data-received", received::add);
        // The binding is the negation of roastInProgress, so it is false while the roast runs. It
        // turns true once roastInProgress is set to false below, which must trigger the single
        // delivery.
        bus.publish(Notification.builder(NotificationType.SUCCESS).withBinding(roastInProgress.not()).build(),
                "system-status-data-received");
        assertTrue(received.isEmpty());

        roastInProgress.set(false);
        assertEquals(1, received.size());
    }
}
