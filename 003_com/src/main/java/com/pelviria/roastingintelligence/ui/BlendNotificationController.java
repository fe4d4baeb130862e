/*
 * Routes notifications on two bus topics to the production sidebar's blend list. createConsumer
 * maps each topic to a handler method and wraps it so that it runs on the FX thread; an unknown
 * topic throws as soon as its consumer is created. control must supply the sidebar before any
 * notification arrives, because the handler uses it without a check.
 */
package com.pelviria.roastingintelligence.ui;

import com.pelviria.roastingintelligence.model.notification.Notification;
import com.pelviria.roastingintelligence.ui.layout.ProductionSidebar;

import java.util.Collection;
import java.util.function.Consumer;

import javafx.application.Platform;

import org.pelviria.roastingintelligence.model.Lot;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlendNotificationController extends AbstractNotificationController {

    private static final Logger LOGGER = LoggerFactory.getLogger(BlendNotificationController.class);

    private final NotificationHandler handler = new NotificationHandler();

    @Override
    protected Consumer<Notification> createConsumer(String topic) {
        // The topic is matched once, when the consumer is created, and not on each notification.
        Consumer<Notification> consumer = switch (topic) {
            case "blend-created" -> handler::blendCreated;
            case "blend-collection-downloaded" -> handler::blendDownloaded;
            default -> throw new IllegalArgumentException("Unknown topic: " + topic);
        };

        // Each notification is deferred to the FX thread, so handlers may change sidebar controls.
        return n -> Platform.runLater(() -> consumer.accept(n));
    }

    public void control(ProductionSidebar productionSidebar) {
        handler.init(productionSidebar);
    }

    public NotificationHandler getHandler() {
        return handler;
    }

    public static final class NotificationHandler {

        private ProductionSidebar productionSidebar;

        /**
         * A notification without the blend-lot property is logged as a warning and otherwise
         * ignored.
         */
        public void blendCreated(Notification notification) {
            Lot blendLot = notification.getProperty(Lot.class, "blend-lot");
            if (blendLot != null) {
                productionSidebar.addLotToBlendList(blendLot);
            }
            else {
                LOGGER.warn("Received blend created notification without blend lot: {}", notification);
            }
        }

        public void blendDownloaded(Notification notification) {
            // The blend-lot-collection property replaces the whole blend list; when it is missing,
            // a warning is logged and the list stays as it is.
            Collection<Lot> blendLots = notification.getProperty(Collection.class, "blend-lot-collection");
            if (blendLots != null) {
                productionSidebar.setLotsToBlendList(blendLots);
            }
            else {
                LOGGER.warn("Received blends downloaded notification without blend lot list: {}", notification);
            }
        }

        public void init(ProductionSidebar productionSidebar) {
            this.productionSidebar = productionSidebar;
        }
    }
}
