/*
 * Resolves the data directory for an application instance under the user's home folder, creates it
 * on disk, and lets a stored preference override the default location. The returned Directories
 * record then supplies the outbox, sent and log subdirectories, creating each one the first time
 * it is requested.
 */
package com.pelviria.roastingintelligence.config;

import java.io.File;
import java.util.prefs.Preferences;

public class FileSystemConfiguration {
	
	@Deprecated
	static final String PREF_DATA_DIRECTORY = "dataDirectory";
	
	/**
	 * A null instance maps to the default folder, so null and "default" give the same path, for
	 * example <home>/PelviriaRoastingIntelligence/default.
	 */
	public static String createDataDirectory(String instance) {
		String suffix = File.separator + (instance != null ? instance : "default");
		return System.getProperty("user.home") + File.separator + "PelviriaRoastingIntelligence" + suffix;
	}

	public Directories directories(String instance, Preferences preferences) {
		String defaultDataDirectoryPath = createDataDirectory(instance);
		String dataDirectoryPath = preferences.get(PREF_DATA_DIRECTORY, null);
		if (dataDirectoryPath == null) {
			dataDirectoryPath = defaultDataDirectoryPath;
		} else if (defaultDataDirectoryPath.equals(dataDirectoryPath)) {
			// A stored path that equals the default adds nothing, so it is removed, and the
			// directory still resolves to that same default path.
			preferences.remove(PREF_DATA_DIRECTORY);
		}
		File dataDirectory = new File(dataDirectoryPath);
		dataDirectory.mkdirs();
		return new Directories(dataDirectory);
	}

	public record Directories(File dataDirectory) {
		private File getSubDirectory(String subDirName) {
			File subDirectory = new File(dataDirectory, subDirName);
			if (!subDirectory.exists()) {
				subDirectory.mkdirs();
			}
			return subDirectory;
		}

		public File outboxDirectory() {
			return getSubDirectory("outbox");
		}

		public File sentDirectory() {
			return getSubDirectory("sent");
		}
		
		
		public File logDirectory() {
			return getSubDirectory("log");
		}
		
	}

}
