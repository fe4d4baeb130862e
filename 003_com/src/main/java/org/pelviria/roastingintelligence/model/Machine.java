/*
 * Holds a roaster's server record: identity, type, owning group and location, processing step,
 * capacity, and the channel and event names it supports. Identity is the id only; equals and
 * hashCode ignore every other field, and toString gives the display name.
 */
package org.pelviria.roastingintelligence.model;

import java.util.Objects;

/**
 * A roaster as registered on the server. JSON {id, name, type, group{code,name}, location{id,name},
 * processingStep, capacity{amount,unit}, channels, forSamples}.
 */
public class Machine implements Identifiable {

    private Long _id;
    private String _name;
    private String _type;
    private Group _group;
    private Location _location;
    private String _processingStep;
    private Measure _capacity;
    private String[] _channels;
    private boolean _forSamples;
    private String[] _events;

    public Machine() {
    }

    /**
     * The parameters come in the order id, type, processingStep, name, group, which differs from
     * the field order, so callers must pass type before name; location, capacity, channels and
     * events stay unset.
     */
    public Machine(Long id, String type, String processingStep, String name, Group group) {
        _id = id;
        _type = type;
        _processingStep = processingStep;
        _name = name;
        _group = group;
    }

    @Override
    public Long getId() {
        return _id;
    }

    public void setId(Long id) {
        _id = id;
    }

    @Override
    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public String getType() {
        return _type;
    }

    public void setType(String type) {
        _type = type;
    }

    public Group getGroup() {
        return _group;
    }

    public void setGroup(Group group) {
        _group = group;
    }

    public Location getLocation() {
        return _location;
    }

    public void setLocation(Location location) {
        _location = location;
    }

    /**
     * @return e.g. "coffee/roasting" or "cocoa/roasting"
     */
    public String getProcessingStep() {
        return _processingStep;
    }

    public void setProcessingStep(String processingStep) {
        _processingStep = processingStep;
    }

    public Measure getCapacity() {
        return _capacity;
    }

    public void setCapacity(Measure capacity) {
        _capacity = capacity;
    }

    /**
     * @return the names of the channels this machine records, e.g. "beanTemperature"
     */
    public String[] getChannels() {
        return _channels;
    }

    public void setChannels(String[] channels) {
        _channels = channels;
    }

    public boolean isForSamples() {
        return _forSamples;
    }

    public void setForSamples(boolean forSamples) {
        _forSamples = forSamples;
    }

    /**
     * @return the events of the machine's processing step, e.g. "firstCrack"
     */
    public String[] getEvents() {
        return _events;
    }

    public void setEvents(String[] events) {
        _events = events;
    }

    @Override
    public boolean equals(Object obj) {
        // Two machines whose ids are both null count as equal, because Objects.equals treats two
        // nulls as equal.
        return obj instanceof Machine && Objects.equals(_id, ((Machine) obj)._id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(_id);
    }

    @Override
    public String toString() {
        // Returns the name as it stands, so a machine made without a name prints as null.
        return _name;
    }
}
