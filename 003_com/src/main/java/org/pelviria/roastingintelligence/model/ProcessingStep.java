package org.pelviria.roastingintelligence.model;

/**
 * A processing step on the server (e.g. coffee/roasting) with the events it knows.
 */
public class ProcessingStep {

    /**
     * Null until set; nothing here creates an empty array.
     */
    private String[] _events;

    public String[] getEvents() {
        return _events;
    }

    public void setEvents(String[] events) {
        _events = events;
    }
}
