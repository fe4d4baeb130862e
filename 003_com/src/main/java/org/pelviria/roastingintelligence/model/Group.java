/*
 * Models a customer group whose identity is its code: equals and hashCode look only at the code,
 * so the same group loaded twice with different names still counts as one.
 */
package org.pelviria.roastingintelligence.model;

import java.util.Objects;

/**
 * A customer group (account) on the server; JSON {code, name}.
 */
public class Group {

    private String _code;
    private String _name;

    public Group() {
    }

    public Group(String code, String name) {
        _code = code;
        _name = name;
    }

    public String getCode() {
        return _code;
    }

    public void setCode(String code) {
        _code = code;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Group && Objects.equals(_code, ((Group) obj)._code);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(_code);
    }

    @Override
    public String toString() {
        // Falls back to the code when no name is set, e.g. a group built from its code alone.
        return _name != null ? _name : _code;
    }
}
