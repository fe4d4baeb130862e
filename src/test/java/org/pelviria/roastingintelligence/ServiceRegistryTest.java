/*
 * Checks the service registry kept by RoastingIntelligenceApp. Registering one instance twice
 * leaves a single entry, and retrieveSingleton returns that instance. A second instance under the
 * same key makes retrieveSingleton throw IllegalStateException. Both registrations are removed in
 * a finally block so the key is left empty.
 */
package org.pelviria.roastingintelligence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pelviria.roastingintelligence.service.NotificationBusService;

import java.util.ServiceLoader;

import org.junit.jupiter.api.Test;

class ServiceRegistryTest {

    @Test
    void registersTheServiceLoaderProviderAsSingleton() {
        // the way run() registers the notification bus, under a key of its own: the program AppHarness runs
        // in this JVM holds its own bus
        Class<Object> key = Object.class;
        // Each new ServiceLoader creates its own provider instances, so the load at the second
        // lookup yields a different object than this one.
        NotificationBusService bus = ServiceLoader.load(NotificationBusService.class).findFirst().orElseThrow();
        RoastingIntelligenceApp.registerService(key, bus);
        RoastingIntelligenceApp.registerService(key, bus);
        // Registering the same object a second time must not add a second entry.
        assertEquals(1, RoastingIntelligenceApp.retrieveService(key).size());
        assertSame(bus, RoastingIntelligenceApp.retrieveSingleton(key));

        NotificationBusService second = ServiceLoader.load(NotificationBusService.class).findFirst().orElseThrow();
        RoastingIntelligenceApp.registerService(key, second);
        try {
            // With two distinct providers under one key, a singleton lookup is ambiguous and must
            // throw.
            assertThrows(IllegalStateException.class, () -> RoastingIntelligenceApp.retrieveSingleton(key));
        } finally {
            RoastingIntelligenceApp.unregisterService(key, second);
            RoastingIntelligenceApp.unregisterService(key, bus);
        }
    }
}
