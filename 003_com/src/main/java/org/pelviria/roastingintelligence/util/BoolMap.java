package org.pelviria.roastingintelligence.util;

import java.util.LinkedHashMap;

/**
 * A map of flags, e.g. one "ready" flag per measurement source.
 */
public class BoolMap<K> extends LinkedHashMap<K, Boolean> {

    private static final long serialVersionUID = 1L;

    /** The OR of all flags: true if at least one is set, false for an empty map. */
    public boolean getOr() {
        return containsValue(Boolean.TRUE);
    }

    /** The number of set flags. */
    public int getTrueCount() {
        // A null flag counts as unset, since only Boolean.TRUE passes the filter.
        return (int) values().stream().filter(Boolean.TRUE::equals).count();
    }
}
