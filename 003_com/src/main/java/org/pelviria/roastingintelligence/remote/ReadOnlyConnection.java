/*
 * Reads are left to CsarConnectionImpl unchanged. Each overridden write only logs through skip and
 * returns without calling super, so nothing reaches the server. Writes that must return something
 * give null or false, so callers have to accept those. startRoast is the one exception: it returns
 * the roast's own lot with a local id, so the steps after the start can carry on.
 */
package org.pelviria.roastingintelligence.remote;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.List;

import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.UnsavedBetweenBatchLog;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A connection that reads from the server like CsarConnectionImpl but never writes to it: every
 * upload is logged and dropped.
 */
public class ReadOnlyConnection extends CsarConnectionImpl {

    private final Logger logger = LoggerFactory.getLogger(ReadOnlyConnection.class);

    /**
     * Passes straight to the parent, which uses the client version and base URI for every read.
     */
    public ReadOnlyConnection(Version clientVersion, URI baseUri) {
        super(clientVersion, baseUri);
    }

    /**
     * Logs at info level with the name filled into the placeholder, so the log shows which upload
     * was dropped.
     */
    private void skip(String what) {
        logger.info("Read-only connection: not sending {}", what);
    }

    @Override
    public URL createSupportTicket(String subject, String description, File attachment) {
        // There is no ticket, so the URL is null; callers must not expect a link.
        skip("support ticket");
        return null;
    }

    @Override
    public void markReference(Long profileId, Long lotId) {
        skip("reference");
    }

    @Override
    public boolean updateScheduled(Scheduled scheduled, Lot roastedLot) {
        // False tells the caller that no schedule was changed.
        skip("schedule update");
        return false;
    }

    @Override
    public Lot startRoast(Roast roast) {
        // Example: a start date 5000 ms after the epoch gives the lot id -5000. Both getLot() and
        // getStartDate() must be non-null here.
        skip("roast start");
        // a local id (never one of the server's) lets the upload finish, so the roast moves to sent
        roast.getLot().setId(-roast.getStartDate().getTime());
        // This is the same lot object the roast holds, now with the local id.
        return roast.getLot();
    }

    @Override
    public void finishRoast(Roast roast) {
        skip("roast");
    }

    @Override
    public void update(Roast roast) {
        skip("roast update");
    }

    @Override
    public void update(WorkerTask task) {
        skip("task update");
    }

    @Override
    public void storeBetweenBatchLog(UnsavedBetweenBatchLog betweenBatchLog) {
        skip("between batch log");
    }

    @Override
    public void storeUserPreferences(String json) {
        skip("user preferences");
    }

    @Override
    public void storeMachinePreferences(long machineId, String json) {
        skip("machine preferences");
    }

    @Override
    public void storeAlarmPreferences(String json) {
        skip("alarm preferences");
    }

    @Override
    public void storeLiveGoalPreferences(String json) {
        skip("live goal preferences");
    }

    @Override
    public Lot createManualBlend(String groupCode, String name, List<LotTransaction> composition) {
        // No blend is created, so callers get null in place of a lot.
        skip("blend");
        return null;
    }

    @Override
    public Lot createBlendWithProfile(long profileId, String name, List<LotTransaction> composition) {
        skip("blend");
        return null;
    }
}
