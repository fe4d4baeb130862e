/*
 * Mutable bean for a user account, filled through setters, with no equals or hashCode of its own.
 */
package org.pelviria.roastingintelligence.model;

/**
 * A user account on the server; JSON {id, username, fullName}.
 */
public class User {

    private Long _id;
    private String _username;
    private String _fullName;

    public Long getId() {
        return _id;
    }

    public void setId(Long id) {
        _id = id;
    }

    public String getUsername() {
        return _username;
    }

    public void setUsername(String username) {
        _username = username;
    }

    public String getFullName() {
        return _fullName;
    }

    public void setFullName(String fullName) {
        _fullName = fullName;
    }

    @Override
    public String toString() {
        // Falls back to the username when no full name is set; if both are null, toString returns
        // null.
        return _fullName != null ? _fullName : _username;
    }
}
