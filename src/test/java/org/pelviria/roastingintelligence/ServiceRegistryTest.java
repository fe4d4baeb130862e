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
        // the way run() sets up the notification bus
        NotificationBusService bus = ServiceLoader.load(NotificationBusService.class).findFirst().orElseThrow();
        RoastingIntelligenceApp.registerService(NotificationBusService.class, bus);
        RoastingIntelligenceApp.registerService(NotificationBusService.class, bus);
        assertEquals(1, RoastingIntelligenceApp.retrieveService(NotificationBusService.class).size());
        assertSame(bus, RoastingIntelligenceApp.retrieveSingleton(NotificationBusService.class));

        NotificationBusService second = ServiceLoader.load(NotificationBusService.class).findFirst().orElseThrow();
        RoastingIntelligenceApp.registerService(NotificationBusService.class, second);
        try {
            assertThrows(IllegalStateException.class, () -> RoastingIntelligenceApp.retrieveSingleton(NotificationBusService.class));
        } finally {
            RoastingIntelligenceApp.unregisterService(NotificationBusService.class, second);
            RoastingIntelligenceApp.unregisterService(NotificationBusService.class, bus);
        }
    }
}
