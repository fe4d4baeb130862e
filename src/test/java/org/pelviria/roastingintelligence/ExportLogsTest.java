/*
 * Packs the program's files into a zip and checks the entry names: the logging configuration, each
 * plain file in the data directory's log folder under log/, and at most five entries under sent/.
 */
package org.pelviria.roastingintelligence;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Export log files (Help › Export log files writes what packFiles packs to the chosen ri.log.zip). */
class ExportLogsTest {

    @Test
    void packsTheDataFilesLogsAndLatestSentRoasts(@TempDir File dir) throws Exception {
        File zip = new File(dir, "ri.log.zip");
        AppHarness.start().packFiles(zip);
        List<String> names;
        try (ZipFile archive = new ZipFile(zip)) {
            // The names are read inside the try, so the archive is closed before the checks run.
            names = archive.stream().map(ZipEntry::getName).toList();
        }
        File data = AppHarness.appModel().getDirectories().dataDirectory();
        assertTrue(names.contains("log4j2.yaml"), names.toString());
        for (File log : new File(data, "log").listFiles(File::isFile)) {
            assertTrue(names.contains("log/" + log.getName()), names.toString());
        }
        // Zero sent entries also passes; only more than five fails.
        assertTrue(names.stream().filter(n -> n.startsWith("sent/")).count() <= 5, names.toString());
    }
}
