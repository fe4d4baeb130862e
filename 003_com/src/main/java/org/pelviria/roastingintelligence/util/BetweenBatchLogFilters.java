package org.pelviria.roastingintelligence.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;

/**
 * A single instance serves as both the file filter and the filename filter of between batch log
 * files.
 */
public class BetweenBatchLogFilters implements FileFilter, FilenameFilter {
	private static final BetweenBatchLogFilters FILTER = new BetweenBatchLogFilters();

	public static final FileFilter FILE_FILTER = FILTER;
	public static final FilenameFilter FILENAME_FILTER = FILTER;
	/**
	 * Example: betweenbatchlog-20240101_120000_000.json.
	 */
	public static final String FILE_PATTERN = "betweenbatchlog-\\d{8}_\\d{6}_\\d{3}\\.json";

	private BetweenBatchLogFilters() { }

	@Override
	public boolean accept(File file) {
		// The pattern must match the whole name, so a name with anything before or after it, such
		// as a trailing .bak, is rejected.
		return file.isFile() && !file.isHidden() && file.getName().matches(FILE_PATTERN);
	}

	@Override
	public boolean accept(File dir, String name) {
		// Only the name is checked here, so unlike accept(File) a directory or hidden file with a
		// matching name passes.
		return name.matches(FILE_PATTERN);
	}
}
