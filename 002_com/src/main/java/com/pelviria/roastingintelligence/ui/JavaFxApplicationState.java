/*
 * Holds the application's workflow state as bindable JavaFX properties: the current Phase, replay
 * flags, roast consistency, a scheduled value, a between-batch stop flag and a set of auto-marked
 * event names. setPhase is the only method here that updates roastInProgress, deriving it from the
 * new phase. It also clears autoMarkedEvents when a roast is left for STARTUP or SETUP. Setting
 * the phase through phaseProperty() directly skips both steps. Most other accessors are plain
 * getters, setters and property getters over one property each.
 */
package com.pelviria.roastingintelligence.ui;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * Tracks high-level state about the JavaFX application workflow.
 */
public class JavaFxApplicationState {

   public enum Phase {
      STARTUP,
      SETUP,
      DETECTING,
      ROASTING,
      STOPPED
   }

   /**
    * DETECTING and ROASTING count as running; STOPPED does not, unlike roastInProgressStates,
    * where a stopped roast still counts as in progress.
    */
   private static final EnumSet<Phase> ROAST_RUNNING_STATES = EnumSet.of(Phase.DETECTING, Phase.ROASTING);
   private final EnumSet<Phase> roastInProgressStates = EnumSet.of(Phase.DETECTING, Phase.ROASTING, Phase.STOPPED);

   private final ObjectProperty<Phase>          phase             = new SimpleObjectProperty<>(Phase.STARTUP);
   private final BooleanProperty                replayAvailable   = new SimpleBooleanProperty(false);
   private final BooleanProperty                replayEnabled     = new SimpleBooleanProperty(false);
   private final BooleanProperty                replayStarted     = new SimpleBooleanProperty(false);
   private final BooleanProperty                replaying         = new SimpleBooleanProperty(false);
   private final BooleanProperty                roastInProgress   = new SimpleBooleanProperty(false);
   private final BooleanProperty                roastConsistent   = new SimpleBooleanProperty(false);
   /**
    * Starts null, since no initial value is given.
    */
   private final ObjectProperty<Long>           scheduled         = new SimpleObjectProperty<>();
   private final BooleanProperty                betweenBatchStopped = new SimpleBooleanProperty(false);
   /**
    * A plain HashSet, not observable; getAutoMarkedEvents hands out this live set, so callers
    * change it directly and setPhase clears it in place.
    */
   private final Set<String>                    autoMarkedEvents  = new HashSet<>();

   /**
    * A null phase is reported as not running.
    */
   public static boolean isRoastRunning(Phase phase) {
      return phase != null && ROAST_RUNNING_STATES.contains(phase);
   }

   public ObjectProperty<Phase> phaseProperty() {
      return phase;
   }

   public Phase getPhase() {
      return phase.get();
   }

   public void setPhase(Phase phase) {
      assert phase != null;
      // The old phase is read before the set below: ROASTING to SETUP clears the events, while
      // ROASTING to STOPPED or STOPPED to DETECTING keeps them.
      if (roastInProgressStates.contains(this.phase.get()) && !roastInProgressStates.contains(phase)) {
         autoMarkedEvents.clear();
      }
      this.phase.set(phase);
      // This is updated after phase.set, so phase listeners still see the previous roastInProgress
      // value; e.g. going from SETUP to DETECTING fires phase listeners while roastInProgress is
      // still false.
      roastInProgress.set(roastInProgressStates.contains(phase));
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

   public ObjectProperty<Long> scheduledProperty() {
      return scheduled;
   }

   public Long getScheduled() {
      return scheduled.get();
   }

   public void setScheduled(Long scheduled) {
      this.scheduled.set(scheduled);
   }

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
}
