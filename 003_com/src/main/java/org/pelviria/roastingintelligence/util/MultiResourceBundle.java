/*
 * Presents a fixed list of bundles as one ResourceBundle: each key lookup walks the bundles in
 * constructor order, and the key listing merges all their keys without duplicates.
 */
package org.pelviria.roastingintelligence.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Joins several bundles into one; a key is answered by the first bundle that has it.
 */
public class MultiResourceBundle extends ResourceBundle {

    private final List<ResourceBundle> bundles;

    public MultiResourceBundle(ResourceBundle... bundles) {
        // List.of copies the array into an unmodifiable list and throws NullPointerException on a
        // null array or a null bundle.
        this.bundles = List.of(bundles);
    }

    @Override
    protected Object handleGetObject(String key) {
        for (ResourceBundle bundle : bundles) {
            if (bundle.containsKey(key)) {
                return bundle.getObject(key);
            }
        }
        // No parent is set in this class, so a key missing from every bundle makes getObject throw
        // MissingResourceException.
        return null;
    }

    @Override
    public Enumeration<String> getKeys() {
        Set<String> keys = new LinkedHashSet<>();
        for (ResourceBundle bundle : bundles) {
            // A key held by several bundles is listed once, at the position where its first bundle
            // lists it.
            keys.addAll(Collections.list(bundle.getKeys()));
        }
        return Collections.enumeration(keys);
    }
}
