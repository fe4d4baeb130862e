/*
 * Holds one machine roast profile as a mutable bean with a no-argument constructor and setters, so
 * it can be filled field by field. Identity rests on the id alone: equals and hashCode ignore
 * every other field, and toString gives the name. The reference roast is kept as an id plus a
 * modification date rather than as an object.
 */
package org.pelviria.roastingintelligence.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * A roast profile of a machine: batch size, blend components and the reference roast. JSON
 * {id, name, referenceId, referenceLastModified, batchSize, weightChange, notes, components}.
 */
public class Profile implements Identifiable {

    private Long _id;
    private String _name;
    private Long _referenceId;
    private Date _referenceLastModified;
    private Measure _batchSize;
    private BigDecimal _weightChange;
    private String _notes;
    /**
     * Starts as an empty list, and setComponents turns null into a new empty list, so the
     * components are never null and callers can iterate them without a check.
     */
    private List<BlendComponent> _components = new ArrayList<>();

    public Profile() {
    }

    public Profile(Long id, String name) {
        _id = id;
        _name = name;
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

    /**
     * @return the lot id of the reference roast
     */
    public Long getReferenceId() {
        return _referenceId;
    }

    public void setReferenceId(Long referenceId) {
        _referenceId = referenceId;
    }

    public Date getReferenceLastModified() {
        return _referenceLastModified;
    }

    public void setReferenceLastModified(Date referenceLastModified) {
        _referenceLastModified = referenceLastModified;
    }

    public Measure getBatchSize() {
        return _batchSize;
    }

    public void setBatchSize(Measure batchSize) {
        _batchSize = batchSize;
    }

    /**
     * @return the expected signed weight change as a fraction of the start weight, e.g. -0.15
     */
    public BigDecimal getWeightChange() {
        return _weightChange;
    }

    public void setWeightChange(BigDecimal weightChange) {
        _weightChange = weightChange;
    }

    public String getNotes() {
        return _notes;
    }

    public void setNotes(String notes) {
        _notes = notes;
    }

    /**
     * Returns the list itself, not a copy, so changes made through it change this profile.
     */
    public List<BlendComponent> getComponents() {
        return _components;
    }

    public void setComponents(List<BlendComponent> components) {
        _components = components != null ? components : new ArrayList<>();
    }

    @Override
    public boolean equals(Object obj) {
        // Compares ids only, so two profiles that both still have a null id are equal, and a
        // profile with the same id but other fields is equal too.
        return obj instanceof Profile && Objects.equals(_id, ((Profile) obj)._id);
    }

    @Override
    public int hashCode() {
        // Hashes the same id that equals compares, so equal profiles land in the same hash bucket;
        // a null id hashes to 0.
        return Objects.hashCode(_id);
    }

    @Override
    public String toString() {
        // Gives the bare name, which is null until one is set.
        return _name;
    }
}
