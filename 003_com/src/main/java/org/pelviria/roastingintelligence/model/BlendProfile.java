/*
 * Holds a named blend recipe as an ordered list of BlendComponent entries, each with its share and
 * candidate lots. The id and name fulfil Identifiable, and toString returns the name so the
 * profile can be shown directly in lists.
 */
package org.pelviria.roastingintelligence.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A recipe for a blend: its components with their shares.
 */
public class BlendProfile implements Identifiable {

    private Long _id;
    private String _name;
    private List<BlendComponent> _components = new ArrayList<>();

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

    public List<BlendComponent> getComponents() {
        return _components;
    }

    public void setComponents(List<BlendComponent> components) {
        // A null list, e.g. from JSON without components, becomes an empty list, so getComponents
        // never returns null.
        _components = components != null ? components : new ArrayList<>();
    }

    @Override
    public String toString() {
        return _name;
    }
}
