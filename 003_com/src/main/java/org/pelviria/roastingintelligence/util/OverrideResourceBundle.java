package org.pelviria.roastingintelligence.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Answers the keys given to {@link #override(String, String)} with their own text and every other
 * key from the parent bundle.
 */
public class OverrideResourceBundle extends ResourceBundle {

    private final Map<String, String> overrides = new LinkedHashMap<>();

    public OverrideResourceBundle(ResourceBundle parent) {
        setParent(parent);
    }

    public void override(String key, String value) {
        // A later call for the same key replaces the text. A null value is listed by getKeys, but
        // lookup still falls through to the parent.
        overrides.put(key, value);
    }

    @Override
    protected Object handleGetObject(String key) {
        // null lets ResourceBundle go on to the parent
        return overrides.get(key);
    }

    @Override
    public Enumeration<String> getKeys() {
        // Override keys come first and the parent's follow, each key only once.
        Set<String> keys = new LinkedHashSet<>(overrides.keySet());
        if (parent != null) {
            keys.addAll(Collections.list(parent.getKeys()));
        }
        return Collections.enumeration(keys);
    }
}
