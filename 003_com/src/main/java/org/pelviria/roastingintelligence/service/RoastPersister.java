/*
 * Declares the local storage of roasts and between-batch logs: saving and loading their files,
 * listing the files still to upload, and moving a roast out once it is sent.
 */
package org.pelviria.roastingintelligence.service;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.List;

import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.UnsavedBetweenBatchLog;

/**
 * Keeps roasts and between-batch logs on local storage until they are uploaded.
 */
public interface RoastPersister {

    /**
     * The filter picks which of the waiting files are returned.
     */
    File[] getFilesToUpload(FileFilter filter);

    Roast load(File file) throws IOException;

    /**
     * This can throw any Exception, not only IOException as load does, so callers need a broader
     * catch.
     */
    List<Roast> loadRecentRoasts(int maxRoasts) throws Exception;

    File save(Roast roast) throws IOException;

    File saveNew(Roast roast) throws IOException;

    File saveAsDemoRoast(Curve etCurve, String extension, long timeFactor) throws IOException;

    /**
     * Moves an uploaded roast out of the outbox.
     */
    File move(Roast roast) throws IOException;

    boolean compact(Roast roast) throws IOException;

    /**
     * Between-batch logs have their own load and save pair, separate from the roast methods.
     */
    UnsavedBetweenBatchLog loadBetweenBatchLog(File file) throws IOException;

    File saveBetweenBatchLog(UnsavedBetweenBatchLog betweenBatchLog) throws IOException;
}
