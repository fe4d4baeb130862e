/*
 * Mutable id-and-name bean filled through setters; unlike Profile it defines no equals or
 * hashCode, so instances compare by identity.
 */
package org.pelviria.roastingintelligence.model;

/**
 * A project a lot belongs to; JSON {id, name}.
 */
public class Project implements Identifiable {

    private Long _id;
    private String _name;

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

    @Override
    public String toString() {
        return _name;
    }
}
