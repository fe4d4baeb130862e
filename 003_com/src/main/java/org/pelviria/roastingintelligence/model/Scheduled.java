/*
 * Holds one schedule entry as a mutable bean filled through setters. It refers to its profile by
 * id rather than holding a Profile object. It has no equals or hashCode, so entries compare by
 * identity.
 */
package org.pelviria.roastingintelligence.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An entry of a machine's production schedule: the profile to roast, the lots per blend component,
 * the weight and the roasting person.
 */
public class Scheduled {

    private Long _id;
    private Long _profileId;
    /**
     * Starts empty, and setComponentLots turns null into a new empty list, so callers can iterate
     * without a null check; the getter returns this list itself, not a copy.
     */
    private List<ComponentLot> _componentLots = new ArrayList<>();
    private Measure _weight;
    private String _roastingPerson;
    private String _notes;
    /**
     * As a primitive it cannot be null, and an entry counts as not done until setDone(true) is
     * called.
     */
    private boolean _done;

    public Long getId() {
        return _id;
    }

    public void setId(Long id) {
        _id = id;
    }

    public Long getProfileId() {
        return _profileId;
    }

    public void setProfileId(Long profileId) {
        _profileId = profileId;
    }

    public List<ComponentLot> getComponentLots() {
        return _componentLots;
    }

    public void setComponentLots(List<ComponentLot> componentLots) {
        _componentLots = componentLots != null ? componentLots : new ArrayList<>();
    }

    public Measure getWeight() {
        return _weight;
    }

    public void setWeight(Measure weight) {
        _weight = weight;
    }

    public String getRoastingPerson() {
        return _roastingPerson;
    }

    public void setRoastingPerson(String roastingPerson) {
        _roastingPerson = roastingPerson;
    }

    public String getNotes() {
        return _notes;
    }

    public void setNotes(String notes) {
        _notes = notes;
    }

    public boolean isDone() {
        return _done;
    }

    public void setDone(boolean done) {
        _done = done;
    }
}
