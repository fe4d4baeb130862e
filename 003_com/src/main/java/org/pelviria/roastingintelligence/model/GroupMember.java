package org.pelviria.roastingintelligence.model;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The current user's membership in a group: permissions (e.g. "roastRoastingIntelligence") and the
 * modules the group has booked (e.g. "roast.goals", "task").
 */
public class GroupMember {

    private String _username;
    private Collection<String> _permissions = new ArrayList<>();
    private Collection<String> _modules = new ArrayList<>();

    public String getUsername() {
        return _username;
    }

    public void setUsername(String username) {
        _username = username;
    }

    public Collection<String> getPermissions() {
        return _permissions;
    }

    public void setPermissions(Collection<String> permissions) {
        // Null becomes an empty list, so a permission check needs no null test.
        _permissions = permissions != null ? permissions : new ArrayList<>();
    }

    public Collection<String> getModules() {
        return _modules;
    }

    public void setModules(Collection<String> modules) {
        // Likewise, no module booked gives an empty list, never null.
        _modules = modules != null ? modules : new ArrayList<>();
    }
}
