/*
 * Carries one message with its type, texts, named properties, prerequisite actions and an optional
 * gating binding, and is built through the nested NotificationBuilder. The builder gathers values
 * in mutable fields, and build passes the builder to the private constructor. The constructor
 * copies the properties and prerequisites, so a built notification does not change when the
 * builder is reused. The static of methods are shortcuts that fill in only type, title and
 * message, and builder() without a type uses NotificationType.NONE. Readers fetch properties by
 * name with a type check, and runPrerequisites runs the stored actions.
 */
package com.pelviria.roastingintelligence.model.notification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ObservableBooleanValue;

/**
 * An immutable message sent over the NotificationBusService: a type, an optional title and
 * message, named properties (see {@link Notifications}), prerequisites to run before it is
 * shown and an optional binding that holds its delivery back while false.
 */
public final class Notification {

    private final NotificationType type;
    private final String title;
    private final String message;
    private final Map<String, Object> properties;
    private final List<Runnable> prerequisites;
    private final ObservableBooleanValue binding;

    private Notification(NotificationBuilder builder) {
        type = builder.type;
        title = builder.title;
        message = builder.message;
        // Copies into a LinkedHashMap to keep insertion order, then wraps the copy so callers
        // cannot change it.
        properties = Collections.unmodifiableMap(new LinkedHashMap<>(builder.properties));
        // List.copyOf throws NullPointerException if any prerequisite is null.
        prerequisites = List.copyOf(builder.prerequisites);
        binding = builder.binding;
    }

    public static NotificationBuilder builder() {
        return builder(NotificationType.NONE);
    }

    public static NotificationBuilder builder(NotificationType type) {
        return new NotificationBuilder(type);
    }

    public static Notification of(String message) {
        return of(NotificationType.NONE, message);
    }

    public static Notification of(NotificationType type, String message) {
        return of(type, null, message);
    }

    public static Notification of(NotificationType type, String title, String message) {
        return builder(type).withTitle(title).withMessage(message).build();
    }

    public NotificationType getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public <T> T getProperty(Class<T> type, String name) {
        // A missing name gives null; a value of another type makes Class.cast throw
        // ClassCastException.
        return type.cast(properties.get(name));
    }

    public <T> T getProperty(Class<T> type, String name, T defaultValue) {
        T value = getProperty(type, name);
        // A stored null is treated like a missing property and also yields the default.
        return value != null ? value : defaultValue;
    }

    public ObservableBooleanValue getBinding() {
        return binding;
    }

    /**
     * Runs the prerequisites given to the builder, in their order.
     */
    public void runPrerequisites() {
        // Runs on the calling thread; an exception from one prerequisite stops the ones after it.
        prerequisites.forEach(Runnable::run);
    }

    @Override
    public String toString() {
        // Lists only the property names, not their values.
        return "Notification[" + type + ", title=" + title + ", message=" + message + ", properties=" + properties.keySet() + "]";
    }

    public static final class NotificationBuilder {
        private final NotificationType type;
        private final Map<String, Object> properties = new LinkedHashMap<>();
        private final List<Runnable> prerequisites = new ArrayList<>();
        private String title;
        private String message;
        private ObservableBooleanValue binding;

        private NotificationBuilder(NotificationType type) {
            this.type = type;
        }

        public NotificationBuilder withTitle(String title) {
            this.title = title;
            return this;
        }

        public NotificationBuilder withMessage(String message) {
            this.message = message;
            return this;
        }

        public NotificationBuilder withProperty(String name, Object value) {
            // Putting a name again replaces its value but keeps its first position in the order.
            properties.put(name, value);
            return this;
        }

        public NotificationBuilder withPrerequisite(Runnable prerequisite) {
            prerequisites.add(prerequisite);
            return this;
        }

        /**
         * Optional; stays null if never set, so getBinding can return null.
         */
        public NotificationBuilder withBinding(ObservableBooleanValue binding) {
            this.binding = binding;
            return this;
        }

        public Notification build() {
            return new Notification(this);
        }
    }
}
