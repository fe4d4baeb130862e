/*
 * Opens the user preference node for an application instance and applies any stored locale as the
 * JVM default.
 */
package com.pelviria.roastingintelligence.config;

import java.io.File;
import java.util.Locale;
import java.util.prefs.Preferences;

import org.apache.commons.lang3.LocaleUtils;

public class PreferencesConfiguration {
	
	public static String createSettingsPath(String instance) {
		String suffix = instance != null ? File.separator + instance : "";
		return "org" + File.separator + "pelviria" + File.separator + "roastingintelligence" + suffix;
	}
	
	public static Preferences createPreferences(String instance) {
		// Names must be non-empty lowercase letters or digits, so "" or "Lab1" throw before any
		// preference node is touched.
		if (instance != null && !instance.matches("[a-z0-9]+")) {
			throw new IllegalArgumentException("Instance name must only contain the following characters: a-z0-9");
		}
		// "default" is treated like null, so it opens the base settings node with no suffix.
		if ("default".equals(instance)) {
			instance = null;
		}
		return Preferences.userRoot().node(createSettingsPath(instance));
	}
	
	public Preferences preferences(String instance) {
		Preferences prefs = createPreferences(instance);
		String localeString = prefs.get("locale", null);
		if (localeString != null) {
			// This changes the default locale for the whole JVM, which affects all later
			// locale-sensitive formatting.
			Locale.setDefault(LocaleUtils.toLocale(localeString));
		}
		
		return prefs;
	}

}
