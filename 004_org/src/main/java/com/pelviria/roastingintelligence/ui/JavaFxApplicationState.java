/*
 * Holds the application-wide UI state as observable JavaFX properties, so controllers can bind to
 * or listen on each value through its property accessor, or read and write it through a plain
 * getter and setter. The roast phase is the only value with derived behaviour. setPhase recomputes
 * the roastInProgress flag, which has no setter of its own, and empties the shared
 * autoMarkedEvents set when a roast ends. The replay, tracking and sync values are independent
 * stored values with no cross-checks between them.
 */
package com.pelviria.roastingintelligence.ui;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * State bean that contains the global application's state.
 */
public class JavaFxApplicationState {

    /**
     * setPhase accepts any change between these values; the only thing that matters is whether a
     * phase belongs to roastInProgressStates.
     */
    public enum Phase {
        STARTUP,
        SETUP,
        DETECTING,
        ROASTING,
        STOPPED
    }

    public enum TrackingPhase {
        IDLE,
        REPLAY,
        TRACKING,
        FINISHED;

        /**
         * True for REPLAY and TRACKING, false for IDLE and FINISHED; nothing in this class keeps
         * the separate tracking flag in step with this result.
         */
        public boolean isActive() {
            return this == REPLAY || this == TRACKING;
        }

    }

    /**
     * Phases that count as a roast in progress; STARTUP and SETUP fall outside it. Both the
     * roastInProgress flag and the clearing of autoMarkedEvents are decided by membership in this
     * set.
     */
    private final EnumSet<Phase> roastInProgressStates = EnumSet.of(Phase.DETECTING, Phase.ROASTING, Phase.STOPPED);

    /**
     * Starts at STARTUP, which is outside roastInProgressStates, so the initial false of
     * roastInProgress agrees with it.
     */
    private final ObjectProperty<Phase> phase = new SimpleObjectProperty<>(Phase.STARTUP);
    private final BooleanProperty replayAvailable = new SimpleBooleanProperty(false);
    private final BooleanProperty replayEnabled = new SimpleBooleanProperty(false);
    private final BooleanProperty replayStarted = new SimpleBooleanProperty(false);
    private final BooleanProperty replaying = new SimpleBooleanProperty(false);
    /**
     * Has no public setter; only setPhase writes it, so it always mirrors whether the current
     * phase is in roastInProgressStates.
     */
    private final BooleanProperty roastInProgress = new SimpleBooleanProperty(false);
    private final BooleanProperty roastConsistent = new SimpleBooleanProperty(false);
    private final StringProperty lastSynced = new SimpleStringProperty();
    /**
     * Nullable; starts as null until a caller sets it.
     */
    private final ObjectProperty<Long> scheduled = new SimpleObjectProperty<>();
    private final BooleanProperty betweenBatchStopped = new SimpleBooleanProperty(false);
    /**
     * A plain, non-observable HashSet shared with callers through getAutoMarkedEvents; setPhase
     * empties it whenever a roast ends.
     */
    private final Set<String> autoMarkedEvents = new HashSet<>();

    private final ObjectProperty<TrackingPhase> trackingPhase = new SimpleObjectProperty<>(TrackingPhase.IDLE);
    private final BooleanProperty trackingSupported = new SimpleBooleanProperty(false);
    private final BooleanProperty trackingAvailable = new SimpleBooleanProperty(false);
    private final BooleanProperty trackingEnabled = new SimpleBooleanProperty(false);
    private final BooleanProperty tracking = new SimpleBooleanProperty(false);

    public ObjectProperty<Phase> phaseProperty() {
        return phase;
    }

    public Phase getPhase() {
        return phase.get();
    }

    public void setPhase(Phase phase) {
        // The assert only runs with assertions enabled. Without them a null is stored, and
        // EnumSet.contains(null) returns false, so roastInProgress becomes false.
        assert phase != null;

        // Clears the set only when leaving the in-progress group. For example, ROASTING to SETUP
        // clears it, ROASTING to STOPPED keeps it, and STARTUP to SETUP does nothing.
        if (roastInProgressStates.contains(this.phase.get())
                && !roastInProgressStates.contains(phase)) {
            autoMarkedEvents.clear();
        }

        // The phase is set before roastInProgress, so a listener on phase that reads
        // getRoastInProgress still sees the previous flag. autoMarkedEvents, however, is already
        // cleared by then.
        this.phase.set(phase);
        this.roastInProgress.set(roastInProgressStates.contains(phase));
    }

    public BooleanProperty replayAvailableProperty() {
        return replayAvailable;
    }

    public boolean isReplayAvailable() {
        return replayAvailable.get();
    }

    public void setReplayAvailable(boolean replayAvailable) {
        this.replayAvailable.set(replayAvailable);
    }

    public BooleanProperty replayEnabledProperty() {
        return replayEnabled;
    }

    public boolean isReplayEnabled() {
        return replayEnabled.get();
    }

    public void setReplayEnabled(boolean replayEnabled) {
        this.replayEnabled.set(replayEnabled);
    }

    public BooleanProperty replayStartedProperty() {
        return replayStarted;
    }

    public boolean isReplayStarted() {
        return replayStarted.get();
    }

    public void setReplayStarted(boolean replayStarted) {
        this.replayStarted.set(replayStarted);
    }

    public BooleanProperty replayingProperty() {
        return replaying;
    }

    public boolean isReplaying() {
        return replaying.get();
    }

    public void setReplaying(boolean replaying) {
        this.replaying.set(replaying);
    }

    public BooleanProperty roastInProgressProperty() {
        return roastInProgress;
    }

    public boolean getRoastInProgress() {
        return roastInProgress.get();
    }

    public boolean getRoastConsistent() {
        return roastConsistent.get();
    }

    public void setRoastConsistent(boolean roastConsistent) {
        this.roastConsistent.set(roastConsistent);
    }

    public BooleanProperty roastConsistentProperty() {
        return roastConsistent;
    }

    public StringProperty lastSyncedProperty() {
        return lastSynced;
    }

    public String getLastSynced() {
        return lastSynced.get();
    }

    public void setLastSynced(String lastSynced) {
        this.lastSynced.set(lastSynced);
    }

    public ObjectProperty<Long> scheduledProperty() {
        return scheduled;
    }

    public Long getScheduled() {
        return scheduled.get();
    }

    public void setScheduled(Long scheduled) {
        this.scheduled.set(scheduled);
    }

    /**
     * Returns the live set, not a copy; callers add to it directly, and setPhase empties it when
     * the roast ends.
     */
    public Set<String> getAutoMarkedEvents() {
        return autoMarkedEvents;
    }

    public BooleanProperty betweenBatchStoppedProperty() {
        return betweenBatchStopped;
    }

    public boolean isBetweenBatchStopped() {
        return betweenBatchStopped.get();
    }

    public void setBetweenBatchStopped(boolean stopped) {
        betweenBatchStopped.set(stopped);
    }

    public ObjectProperty<TrackingPhase> trackingPhaseProperty() {
        return trackingPhase;
    }

    public TrackingPhase getTrackingPhase() {
        return trackingPhase.get();
    }

    /**
     * Setting this does not touch the tracking, trackingEnabled or trackingAvailable flags;
     * callers keep them consistent themselves.
     */
    public void setTrackingPhase(TrackingPhase trackingPhase) {
        this.trackingPhase.set(trackingPhase);
    }

    public BooleanProperty trackingSupportedProperty() {
        return trackingSupported;
    }

    public boolean isTrackingSupported() {
        return trackingSupported.get();
    }

    public void setTrackingSupported(boolean trackingSupported) {
        this.trackingSupported.set(trackingSupported);
    }

    public BooleanProperty trackingAvailableProperty() {
        return trackingAvailable;
    }

    public boolean isTrackingAvailable() {
        return trackingAvailable.get();
    }

    public void setTrackingAvailable(boolean trackingAvailable) {
        this.trackingAvailable.set(trackingAvailable);
    }

    public BooleanProperty trackingEnabledProperty() {
        return trackingEnabled;
    }

    public boolean isTrackingEnabled() {
        return trackingEnabled.get();
    }

    public void setTrackingEnabled(boolean trackingEnabled) {
        this.trackingEnabled.set(trackingEnabled);
    }

    public BooleanProperty trackingProperty() {
        return tracking;
    }

    public boolean isTracking() {
        return tracking.get();
    }

    public void setTracking(boolean tracking) {
        this.tracking.set(tracking);
    }
}
