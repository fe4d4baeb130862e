package org.pelviria.roastingintelligence.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Comparator;

/**
 * A comment or event (e.g. "firstCrack", "gas") at a time of the roast, in ms from its start.
 * Time and event are fixed; the text can be edited. JSON {time, event, text}.
 */
public class RoastingComment implements Cloneable {

    /**
     * Can be null when read from JSON without a time; sorting such comments fails.
     */
    private final Long _time;
    private final String _event;
    private String _text;

    @JsonCreator
    public RoastingComment(@JsonProperty("time") Long time, @JsonProperty("event") String event,
            @JsonProperty("text") String text) {
        _time = time;
        _event = event;
        _text = text;
    }

    public Long getTime() {
        return _time;
    }

    public String getEvent() {
        return _event;
    }

    public String getText() {
        return _text;
    }

    public void setText(String text) {
        _text = text;
    }

    @Override
    public RoastingComment clone() {
        try {
            // A shallow copy is enough: time and event are final and text is an immutable String,
            // so editing the copy's text leaves this one unchanged.
            return (RoastingComment) super.clone();
        } catch (CloneNotSupportedException ex) {
            // Cannot happen, since this class implements Cloneable.
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public String toString() {
        return String.format("%s %s %s", _time, _event, _text);
    }

    /**
     * Orders comments by time, earliest first.
     */
    public static class TimeComparator implements Comparator<RoastingComment> {

        @Override
        public int compare(RoastingComment c1, RoastingComment c2) {
            // Unboxes both times, so a comment with a null time throws NullPointerException.
            return Long.compare(c1.getTime(), c2.getTime());
        }
    }
}
