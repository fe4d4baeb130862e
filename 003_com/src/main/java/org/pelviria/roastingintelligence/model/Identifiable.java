package org.pelviria.roastingintelligence.model;

/**
 * A server object with a numeric id and a display name.
 */
public interface Identifiable {

    /**
     * Boxed, so implementations may return null, e.g. before an id is set.
     */
    Long getId();

    String getName();
}
