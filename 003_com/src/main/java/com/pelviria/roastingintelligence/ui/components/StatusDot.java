/*
 * Renders a status as a CSS modifier class on a plain Region. The property's invalidated hook
 * calls updateStyle, which removes every status-dot--* class and then adds the class for the
 * current value. This leaves one modifier, or none when the status is null.
 */
package com.pelviria.roastingintelligence.ui.components;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.layout.Region;

/**
 * Small colored dot that shows an on/off status through its style class.
 */
public class StatusDot extends Region {

    public enum Status {
        ON, OFF
    }

    private final ObjectProperty<Status> status = new SimpleObjectProperty<>(this, "status", Status.OFF) {
        @Override
        protected void invalidated() {
            updateStyle();
        }
    };

    public StatusDot() {
        getStyleClass().add("status-dot");
        // The property's initial OFF value never fires invalidated, so without this call no
        // modifier class would be set until the first change.
        updateStyle();
    }

    private void updateStyle() {
        for (Status s : Status.values()) {
            getStyleClass().remove(styleClass(s));
        }
        if (getStatus() != null) {
            getStyleClass().add(styleClass(getStatus()));
        }
    }

    private static String styleClass(Status status) {
        // For example, OFF yields status-dot--off.
        return "status-dot--" + status.name().toLowerCase();
    }

    public ObjectProperty<Status> statusProperty() {
        return status;
    }

    public Status getStatus() {
        return status.get();
    }

    public void setStatus(Status status) {
        this.status.set(status);
    }
}
