/*
 * Pushes pending outbox data to the remote connection as a background task: user and machine
 * preference files first, then each given roast file, then between-batch log files. For each roast
 * it loads the file, creates a remote lot when the lot has no id and saves that locally, and, once
 * the roast has an end date, uploads the finished roast, marks its schedule done, moves and
 * compacts the local file, and refreshes source lots and the consistency check. Afterwards it
 * reloads recent roasts and reports the upload count to the model. The finished-roast counter is
 * static, so it is shared by every instance.
 */
package org.pelviria.roastingintelligence.tasks;

import com.pelviria.roastingintelligence.config.FileSystemConfiguration;
import com.pelviria.util.Collect;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.listener.AbstractMessagePublisher;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotConsistencyCheck;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.UnsavedBetweenBatchLog;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.service.RoastPersister;
import org.pelviria.roastingintelligence.util.BetweenBatchLogFilters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoastUploader extends AbstractMessagePublisher implements Runnable {

    private final Logger logger = LoggerFactory.getLogger(RoastUploader.class);
    /**
     * Counts roasts finished by every uploader since class load; run adds it to the preferred
     * maximum when reloading recent roasts, e.g. a maximum of 20 after 3 synced roasts loads 23.
     */
    private static final AtomicInteger _syncedCounter = new AtomicInteger();

    private final AppModel _appModel;
    private final CsarConnection _connection;
    private final RoastPersister _roastPersister;
    /**
     * Roast files handled in order; when empty, run still handles preferences, recent roasts and
     * between-batch logs.
     */
    private final File[] _files;

    public RoastUploader(AppModel appModel, CsarConnection connection, RoastPersister roastPersister, File... files) {
        super();
        _appModel = appModel;
        _connection = connection;
        _roastPersister = roastPersister;
        _files = files;
    }

    /**
     * Reads the file as JSON, re-serialises it and stores it for the current user, then moves it
     * to the sent directory so later runs skip it; any failure is only logged and leaves the file
     * in the outbox for the next run.
     */
    private void uploadPreferences(File file) {
        try {
            final ObjectMapper mapper = new ObjectMapper();
            final JsonNode pref = mapper.readTree(new FileReader(file));
            logger.info("Uploading preferences for user {}", _appModel.getUserName());
            _connection.storeUserPreferences(mapper.writeValueAsString(pref));
            final FileSystemConfiguration.Directories dirs = _appModel.getDirectories();
            file.renameTo(new File(dirs.sentDirectory(), file.getName()));
        } catch (Exception ex) {
            logger.error("Error uploading user preferences", ex);
        }
    }

    /**
     * Same flow for machine preferences, keyed by the "selectedMachineId" field; if that field is
     * absent, get returns null, and the resulting exception is caught and logged, leaving the file
     * in place.
     */
    private void uploadChannelPreferences(File file) {
        try {
            final ObjectMapper mapper = new ObjectMapper();
            final JsonNode pref = mapper.readTree(new FileReader(file));
            final long machineId = pref.get("selectedMachineId").asLong();
            logger.info("Uploading preferences for machine {}", machineId);
            _connection.storeMachinePreferences(machineId, mapper.writeValueAsString(pref));
            final FileSystemConfiguration.Directories dirs = _appModel.getDirectories();
            file.renameTo(new File(dirs.sentDirectory(), file.getName()));
        } catch (Exception ex) {
            logger.error("Error uploading machine preferences", ex);
        }
    }

    @Override
    public void run() {
        final FileSystemConfiguration.Directories dirs = _appModel.getDirectories();

        // Preference failures are swallowed inside the upload methods, so they never stop the
        // roast loop below.
        final File prefFile = new File(dirs.outboxDirectory(), "preferences.json");
        if (prefFile.exists()) {
            uploadPreferences(prefFile);
        }

        final File machFile = new File(dirs.outboxDirectory(), "machine.json");
        if (machFile.exists()) {
            uploadChannelPreferences(machFile);
        }

        int nUploaded = 0;
        try {
            for (final File file : _files) {
                // Thread.interrupted clears the flag; checking before and after lot creation lets
                // a cancel stop between remote steps, returning without firing fireRoastsUploaded,
                // though the finally block still logs.
                if (Thread.interrupted()) {
                    return;
                }

                final Roast r = _roastPersister.load(file);

                // create lot if necessary
                if (r.getLot().getId() == null) {
                    logger.info("Uploading new file {}", file.getName());
                    // Saving right after startRoast persists the new lot id, so a later run does
                    // not start the same roast again.
                    final Lot l = _connection.startRoast(r);
                    r.setLot(l);
                    _roastPersister.save(r);
                }

                if (Thread.interrupted()) {
                    return;
                }

                // if roast finished, upload it
                if ((r.getLot().getId() != null) && (r.getEndDate() != null)) {
                    logger.info("Uploading file {}", file.getName());

                    // Removal goes through the iterator so the measure map can be changed while
                    // iterating; infinite or NaN amounts never reach finishRoast.
                    for (final Iterator<Measure> iter = r.getMeasures().values().iterator(); iter.hasNext();) {
                        final Measure m = iter.next();
                        if (m.getAmount().isInfinite() || m.getAmount().isNaN()) {
                            logger.warn("Skipping invalid measure: {}", m);
                            iter.remove();
                        }
                    }

                    _connection.finishRoast(r);
                    if (r.getScheduledId() != null) {
                        final Scheduled s = new Scheduled();
                        s.setId(r.getScheduledId());
                        s.setDone(true);
                        _connection.updateScheduled(s, r.getLot());
                    }
                    logger.info("Uploaded {} successfully to C-sar with ID {}", file.getName(), r.getLot().getIdTag());
                    // Move and compact each have their own catch, so a local failure after a
                    // successful upload is only logged and cannot reach the outer catch, which
                    // would abort the remaining files.
                    try {
                        _roastPersister.move(r);
                    } catch (Exception ex) {
                        logger.error("Error moving roast", ex);
                    }
                    try {
                        _roastPersister.compact(r);
                    } catch (Exception ex) {
                        logger.error("Error compacting roast", ex);
                    }

                    // Only source lots present in the local data are pushed; unknown ones are
                    // skipped.
                    for (final LotTransaction lt : r.getLot().getSources()) {
                        final Lot sourceLot = _appModel.getData().getLots().get(lt.getLot());
                        if (sourceLot != null) {
                            _connection.updateLot(sourceLot);
                        }
                    }

                    try {
                        // Copies the checks into a new map, replaces this lot's entry with the
                        // first check returned by the server and sets the copy back; any failure
                        // here, such as an unknown machine, is only logged.
                        final Map<Long, LotConsistencyCheck> checks = new LinkedHashMap<>(_appModel.getData()
                                .getChecks());
                        final Collection<LotConsistencyCheck> lcc = _connection.getLotConsistencyChecks(
                                _appModel.getData().getMachines().get(r.getMachine()).getGroup().getCode(),
                                Arrays.asList(r.getLot().getId()));
                        checks.put(r.getLot().getId(), Collect.first(lcc));
                        _appModel.getData().setChecks(checks);
                    } catch (Exception ex) {
                        logger.error("Error fetching checks", ex);
                    }

                    // Counted only when the finished-roast upload reaches this point.
                    nUploaded++;
                    _syncedCounter.incrementAndGet();
                }
            }

            try {
                _appModel.setRecentRoasts(_roastPersister.loadRecentRoasts(_appModel.getPreferences()
                        .getMaxRoastCount() + _syncedCounter.get()));
            } catch (Exception ex) {
                logger.error("Error loading roasts", ex);
            }

            // A null error signals success to listeners.
            _appModel.fireRoastsUploaded(nUploaded, null);

            // Betweenbatchlogs
            try {
                // Each log file is deleted once handled, whether stored or discarded as empty
                // because its previous and next batch are equal; an exception skips the remaining
                // logs but leaves the roast results already reported.
                final File[] files = _roastPersister.getFilesToUpload(BetweenBatchLogFilters.FILE_FILTER);
                if (files != null) {
                    for (final File file : files) {
                        logger.info("Uploading file {}", file.getName());
                        final UnsavedBetweenBatchLog betweenBatchLog = _roastPersister.loadBetweenBatchLog(file);
                        if (!betweenBatchLog.getPreviousBatch().equals(betweenBatchLog.getNextBatch())) {
                            _connection.storeBetweenBatchLog(betweenBatchLog);
                        } else {
                            logger.warn("Discarding empty between batch log");
                        }
                        file.delete();
                    }
                }
            } catch (Exception ex) {
                logger.error("Error uploading between batch log", ex);
            }

        } catch (Exception ex) {
            _appModel.fireRoastsUploaded(-1, ex);
            throw new RuntimeException("Error uploading roasts", ex);
        } finally {
            // Runs after success, failure and interrupt returns alike.
            if (nUploaded <= 0 && _files.length <= 0) {
                logger.info("Outbox empty. No files uploaded.");
            } else {
                logger.info("Uploaded {} of {} files from the outbox", nUploaded, _files.length);
            }
        }
    }
}
