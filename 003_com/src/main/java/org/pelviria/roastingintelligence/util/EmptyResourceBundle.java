package org.pelviria.roastingintelligence.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.ResourceBundle;

/**
 * A bundle without any key, used when no message bundle can be loaded.
 */
public class EmptyResourceBundle extends ResourceBundle {

    @Override
    protected Object handleGetObject(String key) {
        // With no parent, null makes getString and getObject throw MissingResourceException for
        // every key.
        return null;
    }

    @Override
    public Enumeration<String> getKeys() {
        return Collections.emptyEnumeration();
    }
}
