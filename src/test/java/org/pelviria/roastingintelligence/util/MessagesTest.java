/*
 * Checks that Messages translates keys for French, returns them unchanged for English and fills in
 * a placeholder. The helper m_ sets the default locale and defines a new copy of Messages in a
 * throwaway class loader, so the locale choice made at class initialisation runs again. It then
 * calls m_ on that copy by reflection and restores all three default locales afterwards.
 */
package org.pelviria.roastingintelligence.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

    @Test
    void fillsTheMinuteCountIntoTheFrenchBetweenBatchLimitMessage() throws Exception {
        // a French user whose between-batch recording runs past its limit must read the minute count
        String text = m_(Locale.FRENCH, "The recording limit of {0} minutes was exceeded and the between batch protocol is now stopped.", 15L);
        assertTrue(text.contains("15 minutes"), text);
    }

    private static String m_(Locale locale, String key, Object... parameters) throws Exception {
        // All three defaults are saved because setDefault(locale) also replaces the DISPLAY and
        // FORMAT defaults, and the finally block restores each so later tests keep their locale.
        Locale saved = Locale.getDefault();
        Locale savedDisplay = Locale.getDefault(Locale.Category.DISPLAY);
        Locale savedFormat = Locale.getDefault(Locale.Category.FORMAT);
        Locale.setDefault(locale);
        try {
            ClassLoader parent = MessagesTest.class.getClassLoader();
            ClassLoader fresh = new ClassLoader(parent) {
                @Override
                protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                    // Only classes whose names start with the full name of Messages, such as its
                    // nested classes, are defined anew; JUnit, the JDK and everything else come
                    // from the parent.
                    if (!name.startsWith(Messages.class.getName())) {
                        return super.loadClass(name, resolve);
                    }
                    // The per-name lock and the findLoadedClass check stop a second request from
                    // defining the same class twice, which defineClass would reject.
                    synchronized (getClassLoadingLock(name)) {
                        Class<?> loaded = findLoadedClass(name);
                        if (loaded != null) {
                            return loaded;
                        }
                        // Reads the same class file the parent would use; if the resource is
                        // missing, in is null and the resulting exception is rethrown as
                        // ClassNotFoundException.
                        try (InputStream in = parent.getResourceAsStream(name.replace('.', '/') + ".class")) {
                            byte[] bytes = in.readAllBytes();
                            return defineClass(name, bytes, 0, bytes.length);
                        } catch (Exception ex) {
                            throw new ClassNotFoundException(name, ex);
                        }
                    }
                }
            };
            Class<?> messages = fresh.loadClass(Messages.class.getName());
            // Without parameters the one-argument m_ is called; otherwise the varargs overload is
            // looked up as m_(String, Object[]), and the array is passed as its single argument.
            return (String) (parameters.length == 0 ? messages.getMethod("m_", String.class).invoke(null, key)
                    : messages.getMethod("m_", String.class, Object[].class).invoke(null, key, parameters));
        } finally {
            Locale.setDefault(saved);
            Locale.setDefault(Locale.Category.DISPLAY, savedDisplay);
            Locale.setDefault(Locale.Category.FORMAT, savedFormat);
        }
    }
}
