/*
 * Turns roast lifecycle callbacks and upload results into analytics track events. Each event goes
 * through the shared Analytics client under the anonymous client id, plus the user id when one is
 * known. The static appOpened lets a caller send an event before any tracker exists. Roast events
 * carry the machine's id, type and group code when the roasting model has them. Master data and
 * task callbacks send nothing.
 */
package com.pelviria.roastingintelligence.remote;

import com.pelviria.roastingintelligence.Data;
import com.segment.analytics.Analytics;
import com.segment.analytics.messages.TrackMessage;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.WorkerTask;

/**
 * Sends usage events (app opened, roasts started and finished, uploads) to Segment analytics.
 */
public class SegmentTracker implements RoastingListener, CsarDataListener {

    private final Analytics analytics;
    /**
     * Sent as the anonymous id of every event, whether or not a user id is known.
     */
    private final String clientId;
    /**
     * May be null; the events then carry only the anonymous id.
     */
    private final String userId;

    public SegmentTracker(Analytics analytics, String clientId, String userId, Data data) {
        this.analytics = analytics;
        this.clientId = clientId;
        this.userId = userId;
        // The data is not tracked; the constructor takes it like the listener methods do.
    }

    public static void appOpened(Analytics analytics, String clientId, String userId) {
        track(analytics, clientId, userId, "App Opened", new HashMap<>());
    }

    /**
     * Shared by the static and the instance path, so both build messages the same way; enqueue
     * hands the message to the client's queue instead of sending it on this thread.
     */
    private static void track(Analytics analytics, String clientId, String userId, String event,
            Map<String, Object> properties) {
        TrackMessage.Builder builder = TrackMessage.builder(event).anonymousId(clientId).properties(properties);
        if (userId != null) {
            builder.userId(userId);
        }
        analytics.enqueue(builder);
    }

    /**
     * A model without a machine still sends the event, with empty properties; groupCode is added
     * only when both the machine and its group are present.
     */
    private void trackRoast(String event, RoastingModel roastingModel) {
        Map<String, Object> properties = new HashMap<>();
        Machine machine = roastingModel.getMachine();
        if (machine != null) {
            properties.put("machineId", machine.getId());
            properties.put("machineType", machine.getType());
        }
        if (machine != null && machine.getGroup() != null) {
            properties.put("groupCode", machine.getGroup().getCode());
        }
        track(analytics, clientId, userId, event, properties);
    }

    @Override
    public void roastingStarted(RoastingModel roastingModel) {
        trackRoast("Roast Started", roastingModel);
    }

    @Override
    public void roastingForced(RoastingModel roastingModel) {
        trackRoast("Roast Forced", roastingModel);
    }

    @Override
    public void roastingAborted(RoastingModel roastingModel) {
        trackRoast("Roast Aborted", roastingModel);
    }

    @Override
    public void roastingStopped(RoastingModel roastingModel) {
        trackRoast("Roast Stopped", roastingModel);
    }

    @Override
    public void roastingFinalized(RoastingModel roastingModel) {
        trackRoast("Roast Finalized", roastingModel);
    }

    @Override
    public void dataReceived(Data data) {
        // Master data is not tracked.
    }

    @Override
    public void tasksReceived(Collection<WorkerTask> tasks) {
        // Tasks are not tracked.
    }

    @Override
    public void roastsUploaded(int count, Throwable ex) {
        // The sign of count picks the event: 3 sends "Roasts Uploaded" with count 3, -2 sends
        // "Roast Upload Failed" with count -2, and 0 sends nothing.
        if (count != 0) {
            Map<String, Object> properties = new HashMap<>();
            properties.put("count", count);
            track(analytics, clientId, userId, count > 0 ? "Roasts Uploaded" : "Roast Upload Failed", properties);
        }
    }
}
