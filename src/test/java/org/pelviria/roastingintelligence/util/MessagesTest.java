package org.pelviria.roastingintelligence.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.util.Locale;
import org.junit.jupiter.api.Test;

/**
 * gettext lookups through Messages, which picks its bundle from the default locale once, when the
 * class initialises: each lookup here loads a fresh copy of Messages under the given locale.
 */
class MessagesTest {

    @Test
    void translatesForFrenchAndReturnsTheKeyForEnglish() throws Exception {
        assertEquals("Chargement", m_(Locale.FRENCH, "Charge"));
        assertEquals("Charge", m_(Locale.ENGLISH, "Charge"));
    }

    private static String m_(Locale locale, String key) throws Exception {
        Locale saved = Locale.getDefault();
        Locale.setDefault(locale);
        try {
            ClassLoader parent = MessagesTest.class.getClassLoader();
            ClassLoader fresh = new ClassLoader(parent) {
                @Override
                protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                    if (!name.startsWith(Messages.class.getName())) {
                        return super.loadClass(name, resolve);
                    }
                    synchronized (getClassLoadingLock(name)) {
                        Class<?> loaded = findLoadedClass(name);
                        if (loaded != null) {
                            return loaded;
                        }
                        try (InputStream in = parent.getResourceAsStream(name.replace('.', '/') + ".class")) {
                            byte[] bytes = in.readAllBytes();
                            return defineClass(name, bytes, 0, bytes.length);
                        } catch (Exception ex) {
                            throw new ClassNotFoundException(name, ex);
                        }
                    }
                }
            };
            return (String) fresh.loadClass(Messages.class.getName()).getMethod("m_", String.class).invoke(null, key);
        } finally {
            Locale.setDefault(saved);
        }
    }
}
