/*
 * A single shared file filter exposed as both FileFilter and FilenameFilter. It accepts names of
 * eight digits, underscore, six digits, underscore, three digits and ".json". The File variant
 * also requires a regular, non-hidden file, while the name variant checks only the name.
 */
package org.pelviria.roastingintelligence.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;

public class RoastFilters implements FileFilter, FilenameFilter {
	private static final RoastFilters FILTER = new RoastFilters();
	
	public static final FileFilter FILE_FILTER = FILTER;
	public static final FilenameFilter FILENAME_FILTER = FILTER;
	public static final String FILE_PATTERN = "\\d{8}_\\d{6}_\\d{3}\\.json";
	
	private RoastFilters() { }
	
	@Override
	public boolean accept(File file) {
		return file.isFile() && !file.isHidden() && file.getName().matches(FILE_PATTERN);
	}

	@Override
	public boolean accept(File dir, String name) {
		return name.matches(FILE_PATTERN);
	}
}
