package org.pelviria.roastingintelligence.util;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by name. Roast and log files are named by their time stamp
 * (yyyyMMdd_HHmmss_SSS), so this is the order in which they were written.
 */
public class FileComparator implements Comparator<File> {

    @Override
    public int compare(File f1, File f2) {
        // Name order equals write order only because the time stamps are fixed width and
        // zero-padded. Names with different prefixes sort by prefix first.
        return f1.getName().compareTo(f2.getName());
    }
}
