package com.pelviria.roastingintelligence.service.impl;

import static java.util.Map.entry;

import com.pelviria.roastingintelligence.listener.ActiveGoalsChangeEvent;
import com.pelviria.roastingintelligence.listener.ActiveGoalsChangeListener;
import com.pelviria.roastingintelligence.listener.LiveGoalsChangeEvent;
import com.pelviria.roastingintelligence.listener.LiveGoalsChangeListener;
import com.pelviria.roastingintelligence.model.RoastingPhase;
import com.pelviria.roastingintelligence.model.livegoals.CheckResult;
import com.pelviria.roastingintelligence.model.livegoals.Checker;
import com.pelviria.roastingintelligence.model.livegoals.Checkers;
import com.pelviria.roastingintelligence.model.livegoals.LiveGoal;
import com.pelviria.roastingintelligence.model.livegoals.LiveGoalDisplayMode;
import com.pelviria.roastingintelligence.model.livegoals.LiveGoalType;
import com.pelviria.roastingintelligence.model.livegoals.checkers.AbstractCurveChecker;
import com.pelviria.roastingintelligence.model.livegoals.checkers.DurationChecker;
import com.pelviria.roastingintelligence.model.livegoals.checkers.FirstCrackChecker;
import com.pelviria.roastingintelligence.model.livegoals.checkers.WeightLossChecker;
import com.pelviria.roastingintelligence.service.LiveGoalService;
import com.pelviria.util.model.Unit;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.event.EventListenerSupport;
import org.apache.commons.lang3.tuple.Pair;
import org.pelviria.roastingintelligence.listener.CurveModelListener;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.CommentListener;
import org.pelviria.roastingintelligence.model.Commentable;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Goal;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.MeasurementModel;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.util.Messages;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The instance monitor guards liveGoals, activeGoals and the profile fields. Most public mutators
 * change state inside it and fire listener events after leaving it, so listeners can call back
 * into the service without holding the lock.
 */
public final class LiveGoalServiceImpl implements LiveGoalService {

  // LOGGER
  private final Logger logger = LoggerFactory.getLogger(LiveGoalServiceImpl.class);

  // CACHE
  private static final Map<String, Set<LiveGoalDisplayMode>> SUPPORTED_DISPLAY_MODES_CACHE;
  /**
   * Both maps are immutable and are built once in the static initializer, keyed by live goal id.
   * Localized names are therefore computed at class load through Messages and are not recomputed
   * later.
   */
  private static final Map<String, String> LOCALIZED_NAMES_CACHE;

  // LIVE GOALS - activation state
  private final List<LiveGoal> liveGoals = new ArrayList<>(); // NOSONAR

  // ACTIVE GOALS - active when tracking a current roast
  private final List<ActiveGoal> activeGoals = new ArrayList<>(); // NOSONAR

  /**
   * fire() returns a proxy that forwards each call to every registered listener. The constructor
   * always registers one listener here, which drives the dirty flag.
   */
  private final EventListenerSupport<LiveGoalsChangeListener> liveGoalsChangeListeners =
      EventListenerSupport.create(LiveGoalsChangeListener.class);

  /**
   * These listeners receive ADD, UPDATE and CLEAR events whenever activeGoals is rebuilt or a
   * check result is re-evaluated.
   */
  private final EventListenerSupport<ActiveGoalsChangeListener> activeGoalsChangeListeners =
      EventListenerSupport.create(ActiveGoalsChangeListener.class);

  /**
   * Publishes the "dirty", "dirtyNotificationEnabled" and "suspended" properties.
   * PropertyChangeSupport sends nothing when the old and new values are equal, so setting a flag
   * to its current value produces no event.
   */
  private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

  /**
   * Holds the goals stored under the current profile's id, copied from the map given to
   * setCurrentProfile. performRefresh reads it as the raw input to filterGoals.
   */
  private final List<Goal> currentProfileGoals = new LinkedList<>();

  /**
   * setCurrentProfile compares this by identity, so passing the same Profile instance again is
   * ignored.
   */
  private Profile currentProfile;
  /**
   * When this is null, createAdditionalGoals adds nothing and every relative goal is rejected,
   * because relative goals need a reference value.
   */
  private Roast currentProfileReference;

  // STATE
  private final AtomicBoolean dirty = new AtomicBoolean(false);
  /**
   * While false, the constructor's listener leaves the dirty flag alone. The replace and move
   * methods use this to fire a REMOVE/ADD pair and then set dirty once.
   */
  private final AtomicBoolean dirtyNotificationEnabled = new AtomicBoolean(true);
  /**
   * This flag is passed together with currentPhase to every Checkers.getChecker lookup, so it
   * affects which checker each goal receives.
   */
  private final AtomicBoolean postRoast = new AtomicBoolean(false);
  /**
   * Starts true. Until resume runs, performRefresh does nothing and no comment or curve listeners
   * are attached, even if a model is attached.
   */
  private final AtomicBoolean suspended = new AtomicBoolean(true);
  /**
   * Kept within 0.0 to 1.0 inclusive by setWarningThreshold.
   */
  private final AtomicReference<Double> warningThreshold = new AtomicReference<>(1.0d);
  /**
   * Set by attach and never ALWAYS, because attach rejects that phase before storing it.
   */
  private final AtomicReference<RoastingPhase> currentPhase = new AtomicReference<>();
  /**
   * Null while detached. isAttached reads it, and each new active goal records that state when it
   * is constructed.
   */
  private final AtomicReference<MeasurementModel> currentModel = new AtomicReference<>();

  /**
   * Registered only on Commentable models, and only while at least one visible event-based live
   * goal exists. It updates event-based active goals from the times of matching comments.
   */
  private final CommentListener eventBasedListener = new CommentListener() {
    @Override
    public void commentAdded(RoastingComment c) {
      // The snapshot of activeGoals is copied inside the lock so the event carries a consistent
      // list even if a refresh replaces the goals before listeners run.
      List<ActiveGoal> currentActiveGoals = null;
      List<EventActiveGoal> matchingGoals;
      synchronized (LiveGoalServiceImpl.this) {
        // A comment matches a goal when the comment's event equals the live goal id. Goals already
        // COMPLETED are left out, so a second comment for the same event does not re-evaluate
        // them.
        matchingGoals =
            getEventActiveGoals()
                .stream()
                .filter(ag -> ag.getLiveGoal().getId().equals(c.getEvent()))
                .filter(
                    ag ->
                        ag.getLastCheckResult().getEvaluationStatus()
                            != CheckResult.EvaluationStatus.COMPLETED)
                .toList();
        if (!matchingGoals.isEmpty()) {
          currentActiveGoals = new ArrayList<>(activeGoals);
        }
      }
      // The check results are updated after the monitor has been released.
      if (!matchingGoals.isEmpty()) {
        List<ActiveGoal> updatedGoals = new ArrayList<>();
        // The comment time is read as milliseconds and converted to Unit.DURATION, so it can be
        // compared with the goal's reference value in the same unit.
        Measure actualValue = new Measure(c.getTime(), Unit.MILLISECOND).toUnit(Unit.DURATION);
        matchingGoals.forEach(
            ag -> {
              CheckResult ocr = ag.getLastCheckResult();
              ag.updateCheckResult(actualValue, ag.getReferenceValue());
              CheckResult ncr = ag.getLastCheckResult();
              // A goal counts as updated only when its new CheckResult differs from the previous
              // one by equals.
              if (!ncr.equals(ocr)) {
                updatedGoals.add(ag);
              }
            });
        // No event fires unless at least one result changed. When one fires, it lists every
        // matching goal, including those whose result stayed the same.
        if (!updatedGoals.isEmpty()) {
          ActiveGoalsChangeEvent changeEvent =
              new ActiveGoalsChangeEvent(
                  currentActiveGoals,
                  matchingGoals.stream().map(ActiveGoal.class::cast).toList(),
                  ActiveGoalsChangeEvent.ChangeType.UPDATE);
          activeGoalsChangeListeners.fire().activeGoalsChanged(changeEvent);
        }
      }
    }

    // Removing a comment resets every goal whose live goal id equals the comment's event,
    // COMPLETED goals included, so they can be evaluated again when a new comment arrives.
    @Override
    public void commentRemoved(RoastingComment c) {
      List<ActiveGoal> currentActiveGoals = null;
      List<EventActiveGoal> matchingGoals;
      synchronized (LiveGoalServiceImpl.this) {
        matchingGoals =
            getEventActiveGoals()
                .stream()
                .filter(ag -> ag.getLiveGoal().getId().equals(c.getEvent()))
                .toList();
        if (!matchingGoals.isEmpty()) {
          matchingGoals.forEach(ActiveGoal::resetCheckResult);
          currentActiveGoals = new ArrayList<>(activeGoals);
        }
      }
      // The snapshot is set only when some goal matched, so a null snapshot means nothing was
      // reset and no event is sent.
      if (currentActiveGoals != null && !currentActiveGoals.isEmpty()) {
        ActiveGoalsChangeEvent changeEvent =
            new ActiveGoalsChangeEvent(
                currentActiveGoals,
                matchingGoals.stream().map(ActiveGoal.class::cast).toList(),
                ActiveGoalsChangeEvent.ChangeType.UPDATE);
        activeGoalsChangeListeners.fire().activeGoalsChanged(changeEvent);
      }
    }

    // Editing an existing comment does not re-evaluate anything; only adding and removing comments
    // do.
    @Override
    public void commentUpdated(RoastingComment c) {}
  };

  /**
   * Attached to the bean-temperature curve model while a visible value-based live goal exists.
   * Every timed change re-evaluates all value-based active goals against the attached model's
   * roast.
   */
  private final CurveModelListener valueBasedListener =
      new CurveModelListener() {
        @Override
        public void notifyCurveChanged(CurveModel source) {}

        @Override
        public void notifyCurveChanged(CurveModel source, long time) {
          // evaluateValueActiveGoals returns at once when getRoast gives null.
          evaluateValueActiveGoals(currentModel.get().getRoast());
        }
      };

  static {
    // display modes
    var all =
        Set.of(
            LiveGoalDisplayMode.TARGET,
            LiveGoalDisplayMode.RANGE,
            LiveGoalDisplayMode.MEET_THE_REFERENCE);
    // RANGE alone is offered for the rate-of-rise goals, TARGET alone for the charge settings and
    // constant goals, and all three modes for goals compared against a reference.
    var range = Set.of(LiveGoalDisplayMode.RANGE);
    var target = Set.of(LiveGoalDisplayMode.TARGET);
    // The keys ending in a dash are prefixes. They stand for the per-curve goals built in
    // createAdditionalGoals, which liveGoalMatchesGoal pairs with them by name prefix.
    SUPPORTED_DISPLAY_MODES_CACHE =
        Map.ofEntries(
            entry("airflow", target),
            entry("ambientTemperature", target),
            entry("beanRoR", range),
            entry("chargeTemperature", all),
            entry("constantBeanTemp", target),
            entry("constantRoR", target),
            entry("developmentTime", all),
            entry("developmentTimeRatio", all),
            entry("duration", all),
            entry("endTemperature", all),
            entry("endWeight", all),
            entry("firstCrack", all),
            entry("gas", target),
            entry("chargeTemperature-", target),
            entry("endTemperature-", target),
            entry("roastValue", all),
            entry("roastValue2", all),
            entry("simpleRor10", range),
            entry("simpleRor15", range),
            entry("simpleRor30", range),
            entry("simpleRor60", range),
            entry("startWeight", all),
            entry("weightLoss", all));

    // localized names
    var charge = Messages.m_("chargeState");
    // Several names are joined from two looked-up pieces, for example the charge-state label, a
    // space, and the bean-temperature label for "chargeTemperature".
    LOCALIZED_NAMES_CACHE =
        Map.ofEntries(
            entry("airflow", Messages.m_(charge + " " + Messages.m_("airflow"))),
            entry("ambientTemperature", Messages.m_("ambientTemperature")),
            entry("beanRoR", Messages.m_("beanRoR")),
            entry("chargeTemperature", charge + " " + Messages.m_("beanTemperature")),
            entry("constantBeanTemp", Messages.m_("constantBeanTemp")),
            entry("constantRoR", Messages.m_("constantRoR")),
            entry(
                "endTemperature", Messages.m_(Messages.m_("End") + " " + Messages.m_("beanTemperature"))),
            entry("endWeight", Messages.m_("endWeight")),
            entry("firstCrack", Messages.m_("firstCrack")),
            entry("gas", Messages.m_(charge + " " + Messages.m_("gas"))),
            entry("developmentTime", Messages.m_("developmentTime")),
            entry("developmentTimeRatio", Messages.m_("developmentTimeRatio")),
            entry("duration", Messages.m_("duration")),
            entry("chargeTemperature-", Messages.m_("Other charge temp.")),
            entry("endTemperature-", Messages.m_("Other end temp.")),
            entry("roastValue", Messages.m_("roastValue")),
            entry("roastValue2", Messages.m_("roastValue2")),
            entry("simpleRor10", Messages.m_("simpleRor10")),
            entry("simpleRor15", Messages.m_("simpleRor15")),
            entry("simpleRor30", Messages.m_("simpleRor30")),
            entry("simpleRor60", Messages.m_("simpleRor60")),
            entry("startWeight", Messages.m_("startWeight")),
            entry("weightLoss", Messages.m_("weightLoss")));
  }

  /**
   * Registers the listener that sets dirty to true after each live-goal change while dirty
   * notifications are enabled.
   */
  public LiveGoalServiceImpl() {
    addLiveGoalsChangeListener(
        e -> {
          if (dirtyNotificationEnabled.get()) {
            // Inside the lambda, "this" is the service instance, so this block takes the same
            // monitor as the mutators.
            synchronized (this) {
              setDirty(true);
            }
          }
        });
  }

  // ****************************************************
  // LIVE GOALS methods
  // ****************************************************

  @Override
  public void addLiveGoals(Collection<LiveGoal> liveGoals) {
    // A null or empty argument changes nothing and fires no event. Otherwise the goals are
    // appended after the existing ones, in the argument's iteration order.
    if (liveGoals == null || liveGoals.isEmpty()) {
      return;
    }
    LiveGoalsChangeEvent changeEvent;
    synchronized (this) {
      this.liveGoals.addAll(liveGoals);
      changeEvent =
          new LiveGoalsChangeEvent(
              this.liveGoals, liveGoals, LiveGoalsChangeEvent.ChangeType.ADD);
      // refresh runs inside the lock so activeGoals already reflects the new list when the ADD
      // event reaches listeners.
      refresh();
    }
    // Firing outside the lock lets listeners call back into the service, for example the
    // constructor's dirty listener.
    liveGoalsChangeListeners.fire().liveGoalsChanged(changeEvent);
  }

  /**
   * Returns true only if at least one given goal was in the list; the REMOVE event and the refresh
   * happen only in that case.
   */
  @Override
  public boolean removeLiveGoals(Collection<LiveGoal> liveGoals) {
    boolean removed = false;
    if (liveGoals == null || liveGoals.isEmpty()) {
      return removed;
    }
    // Only goals present in the list are kept, so the REMOVE event names just the goals actually
    // being removed.
    Collection<LiveGoal> passedLiveGoals =
        liveGoals.stream().filter(this.liveGoals::contains).toList();
    LiveGoalsChangeEvent changeEvent;
    synchronized (this) {
      changeEvent =
          new LiveGoalsChangeEvent(
              this.liveGoals, passedLiveGoals, LiveGoalsChangeEvent.ChangeType.REMOVE);
      // removeAll reports whether the list changed, which decides both the refresh and the event.
      removed = this.liveGoals.removeAll(passedLiveGoals);
      if (removed) {
        refresh();
      }
    }
    if (removed) {
      liveGoalsChangeListeners.fire().liveGoalsChanged(changeEvent);
    }
    return removed;
  }

  /**
   * Always fires a CLEAR event with a null change set, even when the list was already empty.
   */
  @Override
  public void clearLiveGoals() {
    LiveGoalsChangeEvent changeEvent;
    synchronized (this) {
      changeEvent =
          new LiveGoalsChangeEvent(this.liveGoals, null, LiveGoalsChangeEvent.ChangeType.CLEAR);
      this.liveGoals.clear();
      refresh();
    }
    liveGoalsChangeListeners.fire().liveGoalsChanged(changeEvent);
  }

  /**
   * This is a read-only view, not a copy: it reflects later changes to the list and throws on any
   * attempt to modify it.
   */
  @Override
  public List<LiveGoal> getLiveGoals() {
    return Collections.unmodifiableList(liveGoals);
  }

  /**
   * Produces two events, CLEAR then ADD. With a null or empty argument only the clear happens,
   * leaving the list empty.
   */
  @Override
  public void setLiveGoals(Collection<LiveGoal> liveGoals) {
    clearLiveGoals();
    addLiveGoals(liveGoals);
  }

  /**
   * Replaces existing goals in place, matched by id, so positions are kept. Replacements whose id
   * is not in the list are ignored rather than appended.
   */
  @Override
  public boolean replaceLiveGoals(Collection<LiveGoal> liveGoals) {
    boolean replaced = false;
    if (liveGoals == null || liveGoals.isEmpty()) {
      return replaced;
    }
    LiveGoalsChangeEvent removeEvent;
    LiveGoalsChangeEvent addEvent;
    synchronized (this) {
      // Maps each replacement to the index of the first existing goal with the same id. Example:
      // with list [A(id x), B(id y)] and replacements [B2(id y), C(id z)], the map becomes {B2 ->
      // 1} and C is dropped.
      Map<LiveGoal, Integer> idToIndexMap = new HashMap<>();
      liveGoals.forEach(
          replacement ->
              this.liveGoals.stream()
                  .filter(lg -> lg.getId().equals(replacement.getId()))
                  .mapToInt(this.liveGoals::indexOf)
                  .findFirst()
                  .ifPresent(i -> idToIndexMap.put(replacement, i)));
      // The REMOVE event reads the goals at the mapped indices before they are overwritten, so it
      // names the outgoing instances.
      removeEvent =
          new LiveGoalsChangeEvent(
              this.liveGoals,
              idToIndexMap.values().stream().map(this.liveGoals::get).toList(),
              LiveGoalsChangeEvent.ChangeType.REMOVE);
      // set keeps each replacement at the old goal's position, so the order of the list is
      // unchanged.
      idToIndexMap.forEach((goal, index) -> this.liveGoals.set(index, goal));
      // Read after the overwrite, the same indices now give the incoming goals for the ADD event.
      addEvent =
          new LiveGoalsChangeEvent(
              this.liveGoals,
              idToIndexMap.values().stream().map(this.liveGoals::get).toList(),
              LiveGoalsChangeEvent.ChangeType.ADD);
      replaced = !idToIndexMap.isEmpty();
      if (replaced) {
        refresh();
      }
    }
    if (replaced) {
      // Dirty notifications are off while the REMOVE/ADD pair is fired. They are then turned back
      // on and dirty is set to true once, which sends at most one "dirty" property change.
      setDirtyNotificationEnabled(false);
      liveGoalsChangeListeners.fire().liveGoalsChanged(removeEvent);
      liveGoalsChangeListeners.fire().liveGoalsChanged(addEvent);
      setDirtyNotificationEnabled(true, true);
    }
    return replaced;
  }

  /**
   * Blank ids, equal ids, or an id with no goal in the list all return false with nothing changed
   * and no events sent.
   */
  @Override
  public boolean moveLiveGoalAfter(String liveGoalIdToMove, String liveGoalIdTarget) {
    if (StringUtils.isBlank(liveGoalIdToMove)
        || StringUtils.isBlank(liveGoalIdTarget)
        || liveGoalIdToMove.equals(liveGoalIdTarget)) {
      return false;
    }
    LiveGoalsChangeEvent removeEvent;
    LiveGoalsChangeEvent addEvent;
    synchronized (this) {
      // Ids are matched with equals, and the first goal with the given id is the one moved.
      LiveGoal liveGoalToMove =
          liveGoals.stream().filter(lg -> lg.getId().equals(liveGoalIdToMove)).findFirst().orElse(null);
      if (liveGoalToMove == null) {
        return false;
      }
      LiveGoal liveGoalTarget =
          liveGoals.stream().filter(lg -> lg.getId().equals(liveGoalIdTarget)).findFirst().orElse(null);
      if (liveGoalTarget == null) {
        return false;
      }
      removeEvent =
          new LiveGoalsChangeEvent(
              this.liveGoals, List.of(liveGoalToMove), LiveGoalsChangeEvent.ChangeType.REMOVE);
      // The goal is removed before the target index is read, because removal shifts later indices.
      // Example: moving A after C in [A, B, C] gives [B, C], where C is at 1, and insertion at 2
      // yields [B, C, A].
      this.liveGoals.remove(liveGoalToMove);
      int targetIndex = this.liveGoals.indexOf(liveGoalTarget);
      this.liveGoals.add(targetIndex + 1, liveGoalToMove);
      addEvent =
          new LiveGoalsChangeEvent(
              this.liveGoals, List.of(liveGoalToMove), LiveGoalsChangeEvent.ChangeType.ADD);
      refresh();
    }
    // Uses the same batching as replaceLiveGoals, so the move marks the service dirty once.
    setDirtyNotificationEnabled(false);
    liveGoalsChangeListeners.fire().liveGoalsChanged(removeEvent);
    liveGoalsChangeListeners.fire().liveGoalsChanged(addEvent);
    setDirtyNotificationEnabled(true, true);
    return true;
  }

  /**
   * Works like moveLiveGoalAfter but inserts at the target's own index, which places the goal
   * directly before it.
   */
  @Override
  public boolean moveLiveGoalBefore(String liveGoalIdToMove, String liveGoalIdTarget) {
    if (StringUtils.isBlank(liveGoalIdToMove)
        || StringUtils.isBlank(liveGoalIdTarget)
        || liveGoalIdToMove.equals(liveGoalIdTarget)) {
      return false;
    }
    LiveGoalsChangeEvent removeEvent;
    LiveGoalsChangeEvent addEvent;
    synchronized (this) {
      LiveGoal liveGoalToMove =
          liveGoals.stream().filter(lg -> lg.getId().equals(liveGoalIdToMove)).findFirst().orElse(null);
      if (liveGoalToMove == null) {
        return false;
      }
      LiveGoal liveGoalTarget =
          liveGoals.stream().filter(lg -> lg.getId().equals(liveGoalIdTarget)).findFirst().orElse(null);
      if (liveGoalTarget == null) {
        return false;
      }
      removeEvent =
          new LiveGoalsChangeEvent(
              this.liveGoals, List.of(liveGoalToMove), LiveGoalsChangeEvent.ChangeType.REMOVE);
      this.liveGoals.remove(liveGoalToMove);
      int targetIndex = this.liveGoals.indexOf(liveGoalTarget);
      // Example: moving C before A in [A, B, C] gives [A, B] after removal, where A is at 0, and
      // insertion at 0 yields [C, A, B].
      this.liveGoals.add(targetIndex, liveGoalToMove);
      addEvent =
          new LiveGoalsChangeEvent(
              this.liveGoals, List.of(liveGoalToMove), LiveGoalsChangeEvent.ChangeType.ADD);
      refresh();
    }
    setDirtyNotificationEnabled(false);
    liveGoalsChangeListeners.fire().liveGoalsChanged(removeEvent);
    liveGoalsChangeListeners.fire().liveGoalsChanged(addEvent);
    setDirtyNotificationEnabled(true, true);
    return true;
  }

  // ****************************************************
  // IN/OUT I/O methods
  // ****************************************************

  @Override
  public boolean containsLiveGoal(String liveGoalId) {
    // Reads the list without taking the monitor. A null id matches nothing, because equals(null)
    // is false.
    return liveGoals.stream().anyMatch(lg -> lg.getId().equals(liveGoalId));
  }

  @Override
  public boolean isDirty() {
    return dirty.get();
  }

  /**
   * Takes the previous value first so the property event carries the old and new states; no event
   * is sent when they are equal.
   */
  private void setDirty(boolean dirty) {
    boolean wasDirty = this.dirty.get();
    this.dirty.set(dirty);
    propertyChangeSupport.firePropertyChange("dirty", wasDirty, dirty);
  }

  @Override
  public boolean isDirtyNotificationEnabled() {
    return dirtyNotificationEnabled.get();
  }

  /**
   * Only changes the flag. It does not touch dirty, so a change suppressed while the flag was off
   * stays unrecorded unless the caller uses the two-argument form.
   */
  @Override
  public void setDirtyNotificationEnabled(boolean dirtyNotificationEnabled) {
    boolean wasDirtyNotificationEnabled = this.dirtyNotificationEnabled.get();
    this.dirtyNotificationEnabled.set(dirtyNotificationEnabled);
    propertyChangeSupport.firePropertyChange(
        "dirtyNotificationEnabled", wasDirtyNotificationEnabled, dirtyNotificationEnabled);
  }

  /**
   * The flag is restored before dirty is set, so a listener reacting to the "dirty" change already
   * sees notifications enabled.
   */
  @Override
  public void setDirtyNotificationEnabled(boolean dirtyNotificationEnabled, boolean newDirtyValue) {
    setDirtyNotificationEnabled(dirtyNotificationEnabled);
    setDirty(newDirtyValue);
  }

  /**
   * Because it delegates to replaceLiveGoals, only goals whose id already exists are imported; new
   * ids are skipped.
   */
  @Override
  public void importFrom(Collection<LiveGoal> liveGoals) {
    synchronized (this) {
      replaceLiveGoals(liveGoals);
      // This runs after replaceLiveGoals has set dirty to true, so the imported state ends up
      // clean.
      setDirty(false);
    }
  }

  /**
   * Returns a copy that later list changes do not affect, and marks the service clean as an
   * exported state.
   */
  @Override
  public List<LiveGoal> exportTo() {
    List<LiveGoal> exports;
    synchronized (this) {
      exports = new ArrayList<>(liveGoals);
      setDirty(false);
    }
    return exports;
  }

  // ****************************************************
  // MODEL methods
  // ****************************************************

  @Override
  public void attach(MeasurementModel model, RoastingPhase phase, boolean postRoast) {
    // phase must not be null and must not be ALWAYS. Both checks throw before any state is
    // changed.
    Objects.requireNonNull(phase, "Null 'phase' parameter.");
    if (phase == RoastingPhase.ALWAYS) {
      throw new IllegalArgumentException("Phase ALWAYS is not allowed.");
    }
    // Phase and post-roast mode are stored before the lock, and checker lookups during the refresh
    // below read them.
    currentPhase.set(phase);
    this.postRoast.set(postRoast);
    synchronized (this) {
      // A previously attached model is detached first, which removes its listeners and, when not
      // suspended, rebuilds the goals without it.
      if (currentModel.get() != null) {
        detach();
      }
      if (logger.isDebugEnabled()) {
        logger.debug(
            "Attaching model {} at phase {}",
            model == null ? null : model.getClass().getSimpleName(),
            phase);
      }
      // A null model leaves the service detached; the detach above has already removed the old
      // model's listeners.
      currentModel.set(model);
      if (model == null) {
        return;
      }
      // While suspended, the model is only stored. resume later performs the refresh and attaches
      // the listeners.
      if (!suspended.get()) {
        performRefresh();
        attachInnerListeners();
      }
    }
  }

  /**
   * Does nothing when no model is attached.
   */
  @Override
  public void detach() {
    synchronized (this) {
      MeasurementModel model = currentModel.get();
      if (model == null) {
        return;
      }
      if (logger.isDebugEnabled()) {
        logger.debug(
            "Detaching model {} at phase {}", model.getClass().getSimpleName(), currentPhase.get());
      }
      // The listeners must be removed before currentModel is cleared, because detachInnerListeners
      // finds the model and its curves through that field.
      detachInnerListeners();
      currentModel.set(null);
      // The rebuild runs with no model, so the new curve goals get a null curve model and register
      // no listener.
      if (!suspended.get()) {
        performRefresh();
      }
    }
  }

  /**
   * Reads the same field that attach and detach change, under the same monitor.
   */
  @Override
  public boolean isAttached() {
    synchronized (this) {
      return currentModel.get() != null;
    }
  }

  // ****************************************************
  // REFRESHER methods
  // ****************************************************

  @Override
  public void refresh() {
    // Takes no lock of its own; the callers in this class invoke it from synchronized blocks. Old
    // listeners are removed before the rebuild, and new ones are added afterwards for the goals
    // that now exist.
    if (!suspended.get()) {
      detachInnerListeners();
      performRefresh();
      attachInnerListeners();
    }
  }

  @Override
  public void suspend() {
    synchronized (this) {
      // compareAndSet makes a second suspend a no-op. Since the flag is already true at this
      // point, performRefresh returns at once, and the existing active goals stay in activeGoals
      // with their listeners removed.
      if (suspended.compareAndSet(false, true)) {
        detachInnerListeners();
        performRefresh();
        propertyChangeSupport.firePropertyChange("suspended", false, true);
      }
    }
  }

  @Override
  public void resume() {
    synchronized (this) {
      // The flag is cleared first so performRefresh and attachInnerListeners actually run. A
      // repeated resume changes nothing.
      if (suspended.compareAndSet(true, false)) {
        performRefresh();
        attachInnerListeners();
        propertyChangeSupport.firePropertyChange("suspended", true, false);
      }
    }
  }

  @Override
  public boolean isSuspended() {
    synchronized (this) {
      return suspended.get();
    }
  }

  // ****************************************************
  // SETTING methods
  // ****************************************************

  @Override
  public double getWarningThreshold() {
    // The value is always within 0.0 to 1.0, because the setter enforces that range.
    return this.warningThreshold.get();
  }

  @Override
  public void setWarningThreshold(double threshold) {
    // Validate.inclusiveBetween throws IllegalArgumentException outside the range: 1.0 is
    // accepted, 1.01 is rejected.
    Validate.inclusiveBetween(0.0, 1.0, threshold, "Warning threshold must be between 0.0 and 1.0");
    warningThreshold.set(threshold);
  }

  @Override
  public void setCurrentProfile(Profile profile, Roast reference, Map<Long, Collection<Goal>> goals) {
    synchronized (this) {
      // A null profile, or the same instance again, returns without reloading goals or the
      // reference roast.
      if (profile == null || this.currentProfile == profile) {
        return;
      }
      this.currentProfile = profile;
      this.currentProfileReference = reference;
      // GOALS
      this.currentProfileGoals.clear();
      // Only the entry under this profile's id is used; goals stored under other ids are ignored.
      Long profileId = this.currentProfile.getId();
      if (goals != null && goals.containsKey(profileId)) {
        this.currentProfileGoals.addAll(goals.get(profileId));
      }
      // Rebuilds the active goals for the new profile, unless the service is suspended.
      refresh();
    }
  }

  // ****************************************************
  // LISTENERS methods
  // ****************************************************

  @Override
  public void addLiveGoalsChangeListener(LiveGoalsChangeListener listener) {
    // Passing false as allowDuplicate makes a second registration of the same listener a no-op.
    synchronized (this) {
      liveGoalsChangeListeners.addListener(listener, false);
    }
  }

  @Override
  public void removeLiveGoalsChangeListener(LiveGoalsChangeListener listener) {
    synchronized (this) {
      liveGoalsChangeListeners.removeListener(listener);
    }
  }

  /**
   * Active-goal listeners are called from several threads and code paths, sometimes while the
   * service monitor is held.
   */
  @Override
  public void addActiveGoalsChangeListener(ActiveGoalsChangeListener listener) {
    synchronized (this) {
      activeGoalsChangeListeners.addListener(listener, false);
    }
  }

  @Override
  public void removeActiveGoalsChangeListener(ActiveGoalsChangeListener listener) {
    synchronized (this) {
      activeGoalsChangeListeners.removeListener(listener);
    }
  }

  /**
   * These delegate straight to PropertyChangeSupport, without taking the service monitor.
   */
  @Override
  public void addPropertyChangeListener(PropertyChangeListener listener) {
    this.propertyChangeSupport.addPropertyChangeListener(listener);
  }

  @Override
  public void removePropertyChangeListener(PropertyChangeListener listener) {
    this.propertyChangeSupport.removePropertyChangeListener(listener);
  }

  @Override
  public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
    this.propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
  }

  @Override
  public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
    this.propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
  }

  // ****************************************************
  // ACTIVE GOALS methods
  // ****************************************************

  @Override
  public List<ActiveGoal> getActiveGoals() {
    // A read-only view of the live list, not a snapshot, so iterating it during a refresh sees the
    // list as it changes.
    return Collections.unmodifiableList(activeGoals);
  }

  /**
   * Re-evaluates curve-based goals first, then value-based goals. Event-based goals are not
   * touched here, since they only change through comments.
   */
  @Override
  public void forceEvaluation(Roast roast) {
    Objects.requireNonNull(roast, "Null 'roast' parameter.");
    evaluateCurveActiveGoals(roast);
    evaluateValueActiveGoals(roast);
  }

  @Override
  public void clearActiveGoals() {
    ActiveGoalsChangeEvent changeEvent;
    synchronized (this) {
      // The CLEAR event carries the list before it is cleared. When performRefresh calls this, the
      // event fires while the caller still holds the monitor.
      changeEvent =
          new ActiveGoalsChangeEvent(
              this.activeGoals, null, ActiveGoalsChangeEvent.ChangeType.CLEAR);
      // Only the list is emptied; the curve listeners of removed goals are taken off separately in
      // detachInnerListeners.
      activeGoals.clear();
    }
    activeGoalsChangeListeners.fire().activeGoalsChanged(changeEvent);
  }

  // ****************************************************
  // UTILITY methods
  // ****************************************************

  @Override
  public List<LiveGoal> createDefaultLiveGoals() {
    // Returns an immutable list. endTemperature is the only curve-based default, the others are
    // value-based, and all use the target display mode.
    return List.of(
        LiveGoal.valueBasedBuilder("weightLoss").withTargetDisplayMode().build(),
        LiveGoal.valueBasedBuilder("developmentTime").withTargetDisplayMode().build(),
        LiveGoal.valueBasedBuilder("developmentTimeRatio").withTargetDisplayMode().build(),
        LiveGoal.valueBasedBuilder("duration").withTargetDisplayMode().build(),
        LiveGoal.curveBasedBuilder("endTemperature").withTargetDisplayMode().build(),
        LiveGoal.valueBasedBuilder("roastValue").withTargetDisplayMode().build(),
        LiveGoal.valueBasedBuilder("roastValue2").withTargetDisplayMode().build());
  }

  @Override
  public Map<String, Set<LiveGoalDisplayMode>> getSupportedDisplayModes() {
    // The same immutable map is returned to every caller.
    return SUPPORTED_DISPLAY_MODES_CACHE;
  }

  @Override
  public Map<String, String> getLocalizedNames() {
    return LOCALIZED_NAMES_CACHE;
  }

  // ****************************************************
  // HELPER methods
  // ****************************************************

  private void evaluateCurveActiveGoals(Roast roast) {
    // The roast is only checked for null. Each curve goal evaluates against its own curve model
    // and reference curve.
    if (roast == null) {
      return;
    }
    synchronized (this) {
      List<CurveActiveGoal> curveActiveGoals = getCurveActiveGoals();
      if (!curveActiveGoals.isEmpty()) {
        for (CurveActiveGoal cag : curveActiveGoals) {
          cag.handleCurveValueChanged();
        }
      }
    }
  }

  /**
   * Evaluates value-based goals against the given roast; a null roast does nothing.
   */
  private void evaluateValueActiveGoals(Roast roast) {
    if (roast == null) {
      return;
    }
    synchronized (this) {
      List<ValueActiveGoal> valueActiveGoals = getValueActiveGoals();
      if (!valueActiveGoals.isEmpty()) {
        handleValueChanged(roast, valueActiveGoals);
      }
    }
  }

  /**
   * Both the live goal type and the instance type are checked, because a curve-based live goal can
   * also be represented by a MissingActiveGoal or a ReferenceActiveGoal, which cannot be evaluated
   * against a curve.
   */
  private List<CurveActiveGoal> getCurveActiveGoals() {
    return activeGoals.stream()
        .filter(ag -> ag.getLiveGoal().getType() == LiveGoalType.CURVE_BASED)
        .filter(CurveActiveGoal.class::isInstance)
        .map(CurveActiveGoal.class::cast)
        .toList();
  }

  private List<ValueActiveGoal> getValueActiveGoals() {
    return activeGoals.stream()
        .filter(ag -> ag.getLiveGoal().getType() == LiveGoalType.VALUE_BASED)
        .filter(ValueActiveGoal.class::isInstance)
        .map(ValueActiveGoal.class::cast)
        .toList();
  }

  /**
   * The comment listener is added only when the model is Commentable and a visible event-based
   * live goal exists. The bean-temperature listener is added only when a visible value-based goal
   * exists. Curve goals register their own listeners when they are created.
   */
  private void attachInnerListeners() {
    var cm = currentModel.get();
    if (cm != null) {
      if (isEventBasedGoalAvailable() && cm instanceof Commentable commentable) {
        commentable.addCommentListener(eventBasedListener);
      }
      if (isValueBasedGoalAvailable()) {
        CurveModel beanTemperatureCurveModel = getBeanTemperatureCurveModel(cm);
        if (beanTemperatureCurveModel != null) {
          beanTemperatureCurveModel.addListener(valueBasedListener);
        }
      }
    }
  }

  /**
   * Removes both model listeners without checking whether they were added, and then takes each
   * curve goal's listener off its curve model.
   */
  private void detachInnerListeners() {
    var cm = currentModel.get();
    if (cm != null) {
      if (cm instanceof Commentable commentable) {
        commentable.removeCommentListener(eventBasedListener);
      }
      var beanTemperatureCurveModel = getBeanTemperatureCurveModel(cm);
      if (beanTemperatureCurveModel != null) {
        beanTemperatureCurveModel.removeListener(valueBasedListener);
      }
    }
    // These listeners were added when the curve goals were created in createRangeCurveActiveGoal,
    // createCurveActiveGoalWithReference and createMissingCurveActiveGoal.
    getCurveActiveGoals().stream()
        .filter(cag -> cag.getCurve() != null)
        .forEach(cag -> cag.getCurve().removeListener(cag));
  }

  /**
   * Looks up the "beanTemperature" channel and its curve model. If either is absent, a warning is
   * logged and null is returned, so callers skip the value listener.
   */
  private CurveModel getBeanTemperatureCurveModel(MeasurementModel measurementModel) {
    Channel beanTemperatureChannel = measurementModel.getChannel("beanTemperature");
    if (beanTemperatureChannel == null) {
      logger.warn("Cannot attach value-based live goals: missing BEAN_TEMPERATURE channel");
      return null;
    }
    CurveModel beanTemperatureCurveModel = measurementModel.getCurveModel(beanTemperatureChannel);
    if (beanTemperatureCurveModel == null) {
      logger.warn("Cannot attach value-based live goals: missing BEAN_TEMPERATURE curve model");
    }
    return beanTemperatureCurveModel;
  }

  /**
   * Only visible live goals count, so hidden goals never cause listeners to be attached or active
   * goals to be created.
   */
  private boolean isCurveBasedGoalAvailable() {
    return liveGoals.stream()
        .filter(LiveGoal::isVisible)
        .anyMatch(lg -> lg.getType() == LiveGoalType.CURVE_BASED);
  }

  private boolean isEventBasedGoalAvailable() {
    return liveGoals.stream()
        .filter(LiveGoal::isVisible)
        .anyMatch(lg -> lg.getType() == LiveGoalType.EVENT_BASED);
  }

  private boolean isValueBasedGoalAvailable() {
    return liveGoals.stream()
        .filter(LiveGoal::isVisible)
        .anyMatch(lg -> lg.getType() == LiveGoalType.VALUE_BASED);
  }

  /**
   * Rebuilds activeGoals from scratch and does nothing while suspended. The CLEAR and ADD events
   * describe the rebuild, and event-based goals are then seeded from comments already in the
   * model.
   */
  private void performRefresh() {
    if (suspended.get()) {
      return;
    }
    List<ActiveGoal> currentActiveGoals = null;
    ActiveGoalsChangeEvent changeEvent = null;
    List<EventActiveGoal> eventActiveGoals;
    synchronized (this) {
      // The CLEAR event fires here while this method still holds the monitor.
      clearActiveGoals();
      // The profile's goals are filtered first, and goals derived from the reference roast are
      // appended for every name not yet covered.
      List<Goal> filteredGoals = createAdditionalGoals(filterGoals(currentProfile, currentProfileGoals));
      if (filteredGoals.isEmpty()) {
        return;
      }
      List<ActiveGoal> newActiveGoals = new ArrayList<>();
      for (Goal g : filteredGoals) {
        // createActiveGoal returns null when no visible live goal matches the goal, or when the
        // goal's mode and data rule it out.
        ActiveGoal activeGoal = createActiveGoal(g, currentProfileReference);
        if (activeGoal != null) {
          newActiveGoals.add(activeGoal);
        }
      }
      // final steps
      addMissingGoals(newActiveGoals);
      if (!newActiveGoals.isEmpty()) {
        // sort new active goals according with live goals order:
        Map<String, Integer> idToIndexMap = getIdToIndexMap(this.liveGoals);
        // The sort is by position in liveGoals, and ids not found go last. List.sort is stable, so
        // several per-curve goals that all map to the "chargeTemperature-" live goal keep their
        // creation order.
        newActiveGoals.sort(
            Comparator.comparingInt(
                ag -> idToIndexMap.getOrDefault(ag.getLiveGoal().getId(), Integer.MAX_VALUE)));
        activeGoals.addAll(newActiveGoals);
        changeEvent =
            new ActiveGoalsChangeEvent(
                activeGoals, newActiveGoals, ActiveGoalsChangeEvent.ChangeType.ADD);
      }
      // Event goals are copied together with a snapshot of activeGoals so their seeding and the
      // UPDATE event below happen outside the lock.
      eventActiveGoals = getEventActiveGoals();
      if (!eventActiveGoals.isEmpty()) {
        // create a copy of activeGoals to notify:
        currentActiveGoals = new ArrayList<>(activeGoals);
        eventActiveGoals = new ArrayList<>(eventActiveGoals);
      }
    }
    if (changeEvent != null) {
      activeGoalsChangeListeners.fire().activeGoalsChanged(changeEvent);
    }
    // Runs after the lock is released. When no event goal exists, the snapshot is still null and
    // nothing happens.
    forceEventActiveGoalsUpdate(currentActiveGoals, eventActiveGoals);
  }

  /**
   * Compares by live goal id, so a live goal already represented by any active goal gets no extra
   * entry.
   */
  private void addMissingGoals(List<ActiveGoal> newActiveGoals) {
    liveGoals.stream()
        .filter(
            lg ->
                lg.isVisible()
                    && newActiveGoals.stream()
                        .noneMatch(ag -> ag.getLiveGoal().getId().equals(lg.getId())))
        .map(this::createMissingActiveGoal)
        .forEach(newActiveGoals::add);
  }

  /**
   * For each event goal, the first comment whose event equals its id provides the actual time. An
   * UPDATE event listing all event goals then fires, even if no comment matched.
   */
  private void forceEventActiveGoalsUpdate(
      List<ActiveGoal> currentActiveGoals, List<EventActiveGoal> eventActiveGoals) {
    if (currentActiveGoals != null && !currentActiveGoals.isEmpty()) {
      if (this.currentModel.get() instanceof Commentable commentable) {
        eventActiveGoals.forEach(
            ag ->
                commentable.getComments().stream()
                    .filter(c -> ag.getLiveGoal().getId().equals(c.getEvent()))
                    .findFirst()
                    .ifPresent(
                        c -> {
                          Measure actualValue =
                              new Measure(c.getTime(), Unit.MILLISECOND).toUnit(Unit.DURATION);
                          ag.updateCheckResult(actualValue, ag.getReferenceValue());
                        }));
      }
      // finally fire
      ActiveGoalsChangeEvent changeEvent =
          new ActiveGoalsChangeEvent(
              currentActiveGoals,
              eventActiveGoals.stream().map(ActiveGoal.class::cast).toList(),
              ActiveGoalsChangeEvent.ChangeType.UPDATE);
      activeGoalsChangeListeners.fire().activeGoalsChanged(changeEvent);
    }
  }

  /**
   * Maps each id to its position in the list. With a repeated id the later position wins, because
   * put overwrites: for ids [x, y, x], x maps to 2.
   */
  private Map<String, Integer> getIdToIndexMap(List<LiveGoal> liveGoals) {
    int size = liveGoals.size();
    Map<String, Integer> idToIndexMap = new HashMap<>(size);
    for (int i = 0; i < size; i++) {
      idToIndexMap.put(liveGoals.get(i).getId(), i);
    }
    return idToIndexMap;
  }

  /**
   * Without a reference roast the goals are returned unchanged. Otherwise each known goal name
   * that is not already present gets a bare Goal, and every curve of the reference adds one charge
   * and one end goal, so a curve named "k" yields "chargeTemperature-k" and "endTemperature-k".
   */
  private List<Goal> createAdditionalGoals(List<Goal> goals) {
    if (currentProfileReference == null) {
      return goals;
    }
    var charge = Messages.m_("chargeState");
    List<Goal> updatedGoals = new ArrayList<>(goals);
    // charge temp
    createReferenceGoal(
        "chargeTemperature",
        getLocalizedNames().get("chargeTemperature"),
        goals,
        updatedGoals);
    currentProfileReference
        .getCurves()
        .keySet()
        .forEach(
            curveName -> {
              createReferenceGoal(
                  "chargeTemperature-" + curveName,
                  charge + " " + Messages.m_(curveName),
                  goals,
                  updatedGoals);
            });
    // gas
    createReferenceGoal("gas", getLocalizedNames().get("gas"), goals, updatedGoals);
    // airflow
    createReferenceGoal("airflow", getLocalizedNames().get("airflow"), goals, updatedGoals);
    // ambient temp
    createReferenceGoal(
        "ambientTemperature",
        getLocalizedNames().get("ambientTemperature"),
        goals,
        updatedGoals);
    // first crack
    createReferenceGoal(
        "firstCrack", getLocalizedNames().get("firstCrack"), goals, updatedGoals);
    // development time
    createReferenceGoal(
        "developmentTime",
        getLocalizedNames().get("developmentTime"),
        goals,
        updatedGoals);
    // development time ratio
    createReferenceGoal(
        "developmentTimeRatio",
        getLocalizedNames().get("developmentTimeRatio"),
        goals,
        updatedGoals);
    // duration
    createReferenceGoal("duration", getLocalizedNames().get("duration"), goals, updatedGoals);

    // end temperature
    createReferenceGoal(
        "endTemperature",
        getLocalizedNames().get("endTemperature"),
        goals,
        updatedGoals);
    currentProfileReference
        .getCurves()
        .keySet()
        .forEach(
            curveName -> {
              createReferenceGoal(
                  "endTemperature-" + curveName,
                  Messages.m_("end") + " " + Messages.m_(curveName),
                  goals,
                  updatedGoals);
            });
    // start weight
    createReferenceGoal(
        "startWeight", getLocalizedNames().get("startWeight"), goals, updatedGoals);
    // end weight
    createReferenceGoal(
        "endWeight", getLocalizedNames().get("endWeight"), goals, updatedGoals);
    // weight loss
    createReferenceGoal(
        "weightLoss", getLocalizedNames().get("weightLoss"), goals, updatedGoals);
    // roast value 1
    createReferenceGoal(
        "roastValue", getLocalizedNames().get("roastValue"), goals, updatedGoals);
    // roast value 2
    createReferenceGoal(
        "roastValue2", getLocalizedNames().get("roastValue2"), goals, updatedGoals);
    // const value
    createReferenceGoal(
        "constantBeanTemp", getLocalizedNames().get("constantBeanTemp"), goals, updatedGoals);
    // const RoR
    createReferenceGoal(
        "constantRoR", getLocalizedNames().get("constantRoR"), goals, updatedGoals);
    return updatedGoals;
  }

  private void createReferenceGoal(
      String name, String localizedMessage, List<Goal> goals, List<Goal> updatedGoals) {
    // The check runs against the input goals only, so a name the profile already has is never
    // duplicated. The new Goal carries just its name and localized message.
    if (goals.stream().map(Goal::getName).noneMatch(name::equals)) {
      Goal goal = new Goal();
      goal.setName(name);
      goal.setLocalizedMessage(localizedMessage);
      updatedGoals.add(goal);
    }
  }

  /**
   * Uses the first visible live goal that matches the goal by name, then builds the active goal
   * type that the live goal's type calls for.
   */
  private ActiveGoal createActiveGoal(Goal g, Roast reference) {
    LiveGoal liveGoal =
        liveGoals.stream()
            .filter(lg -> liveGoalMatchesGoal(lg, g))
            .filter(LiveGoal::isVisible)
            .findFirst()
            .orElse(null);
    if (liveGoal == null) {
      return null;
    }
    // Checks if a goal is already present in the current list of active goals
    if (activeGoals.stream().anyMatch(ag -> ag.getGoal() == g)) {
      return null;
    }
    // A switch expression over the enum with no default must cover every constant, so adding a
    // LiveGoalType constant requires a new case here.
    return switch (liveGoal.getType()) {
      case CURVE_BASED:
        {
          yield createCurveActiveGoal(g, liveGoal, reference);
        }
      case EVENT_BASED:
        {
          yield createEventActiveGoal(g, liveGoal, reference);
        }
      case VALUE_BASED:
        {
          yield createValueActiveGoal(g, liveGoal, reference);
        }
    };
  }

  /**
   * A goal matches a live goal when its name equals the live goal id. The two dash-ended ids also
   * match by prefix, so "endTemperature-" matches "endTemperature-k", while "endTemperature"
   * matches only itself.
   */
  private boolean liveGoalMatchesGoal(LiveGoal lg, Goal g) {
    if (lg == null || g == null) {
      return false;
    }
    var id = lg.getId();
    var name = g.getName();
    return id.equals(name)
        || "chargeTemperature-".equals(id) && name.startsWith("chargeTemperature-")
        || "endTemperature-".equals(id) && name.startsWith("endTemperature-");
  }

  /**
   * Builds an active goal with no checker that only carries a reference value, for goals no
   * checker can evaluate.
   */
  private ActiveGoal createReferenceActiveGoal(Goal g, LiveGoal liveGoal, Roast reference) {
    if (!isValidReferenceActiveGoal(g, liveGoal, reference)) {
      return null;
    }
    String goalName = g.getName();
    // Charge and end temperatures have no data of their own; both are read from the
    // "beanTemperature" measure or curve.
    if ("chargeTemperature".equals(goalName) || "endTemperature".equals(goalName)) {
      goalName = "beanTemperature";
    }
    Measure refValue = getReferenceValue(g, liveGoal, reference, goalName);
    if (refValue == null) {
      return null;
    }
    return new ReferenceActiveGoal(currentProfile, liveGoal, g, refValue, isAttached());
  }

  /**
   * Returns false for absolute goals and when there is no reference roast. For the relative goals
   * that remain, it passes when the live goal is in target or meet-the-reference mode.
   */
  private boolean isValidReferenceActiveGoal(Goal g, LiveGoal liveGoal, Roast reference) {
    if (liveGoal == null || g == null) {
      return false;
    }
    if (reference == null || g.isAbsolute()) {
      return false;
    }
    boolean isTarget = liveGoal.isTarget();
    boolean isMeetTheReference = liveGoal.isMeetTheReference() && !g.isAbsolute();
    boolean isRange = liveGoal.isRange() && g.isAbsolute();
    return isTarget || isMeetTheReference || isRange;
  }

  /**
   * Three sources are tried in order: a value computed from the live goal's type, then the
   * reference's measures by name, then a point on the reference curve of that name. The first
   * non-null result wins.
   */
  private static Measure getReferenceValue(Goal g, LiveGoal liveGoal, Roast reference, String goalName) {
    Measure refValue = getTypedReferenceValue(liveGoal, reference);
    if (refValue == null) {
      refValue = getMeasureReferenceValue(reference, goalName);
    }
    if (refValue == null) {
      refValue = getCurveReferenceValue(g, reference, goalName);
    }
    return refValue;
  }

  /**
   * Event-based live goals always take the first-crack measure, whatever their id. For value-based
   * live goals only duration, endWeight, startWeight and weightLoss have a computed value; every
   * other id falls through to the measure and curve lookups.
   */
  private static Measure getTypedReferenceValue(LiveGoal liveGoal, Roast reference) {
    if (liveGoal.getType() == LiveGoalType.EVENT_BASED) {
      return FirstCrackChecker.getFirstCrackMeasure(reference);
    }
    if (liveGoal.getType() != LiveGoalType.VALUE_BASED) {
      return null;
    }
    Measure value;
    switch (liveGoal.getId()) {
      case "duration":
        {
          value = DurationChecker.getDuration(reference);
          break;
        }
      case "endWeight":
        {
          value = reference.getEndWeight();
          break;
        }
      case "startWeight":
        {
          value = reference.getStartWeight();
          break;
        }
      case "weightLoss":
        {
          value = WeightLossChecker.getWeightLoss(reference);
          break;
        }
      default:
        {
          value = null;
        }
    }
    return value;
  }

  /**
   * Yields null when the reference has no measures, or has none under this name.
   */
  private static Measure getMeasureReferenceValue(Roast reference, String goalName) {
    Map<String, Measure> measures = reference.getMeasures();
    if (measures != null && !measures.isEmpty()) {
      return measures.get(goalName);
    }
    return null;
  }

  /**
   * Converts one point of the named reference curve into a Measure in that curve's unit.
   */
  private static Measure getCurveReferenceValue(Goal g, Roast reference, String goalName) {
    Curve curve = getReferenceCurve(reference, goalName);
    if (curve == null) {
      return null;
    }
    Map.Entry<Long, Double> entry = getReferenceCurveEntry(g, curve);
    if (entry == null) {
      return null;
    }
    return new Measure(entry.getValue(), curve.getUnit());
  }

  private static Curve getReferenceCurve(Roast reference, String goalName) {
    Map<String, Curve> curves = reference.getCurves();
    if (curves != null && !curves.isEmpty()) {
      return curves.get(goalName);
    }
    return null;
  }

  /**
   * The goal's own name picks the point, not the remapped one. A goal named "endTemperature" reads
   * the last beanTemperature point; "chargeTemperature" and every other name read the first.
   */
  private static Map.Entry<Long, Double> getReferenceCurveEntry(Goal g, Curve curve) {
    return "endTemperature".equals(g.getName()) ? curve.lastEntry() : curve.firstEntry();
  }

  /**
   * Returns null for invalid inputs. Without a curve checker, it falls back to a reference-only
   * goal in target mode. Absolute range goals with bounds get a range curve goal; all others are
   * compared against the reference.
   */
  private ActiveGoal createCurveActiveGoal(Goal g, LiveGoal liveGoal, Roast reference) {
    if (hasInvalidCurveActiveGoalInputs(g, liveGoal, reference)) {
      return null;
    }
    final AbstractCurveChecker curveChecker = getCurveChecker(g);
    if (curveChecker == null) {
      return createReferenceActiveGoalIfTarget(g, liveGoal, reference);
    }
    // The curve model comes from the attached model. While detached it is null, and the goal then
    // registers no listener.
    final CurveModel curve = curveChecker.getCurveModel(this.currentModel.get());
    if (shouldCreateRangeCurveActiveGoal(g, liveGoal)) {
      return createRangeCurveActiveGoal(g, liveGoal, curveChecker, curve);
    }
    return createCurveActiveGoalWithReference(g, liveGoal, reference, curveChecker, curve);
  }

  /**
   * A relative goal needs a reference roast; an absolute goal does not. A curve goal also requires
   * at least one visible curve-based live goal.
   */
  private boolean hasInvalidCurveActiveGoalInputs(Goal g, LiveGoal liveGoal, Roast reference) {
    return liveGoal == null
        || !isCurveBasedGoalAvailable()
        || (reference == null && (g != null && !g.isAbsolute()));
  }

  private AbstractCurveChecker getCurveChecker(Goal g) {
    final Checker checker = Checkers.getChecker(g.getName(), this.currentPhase.get(), this.postRoast.get());
    if (checker instanceof AbstractCurveChecker curveChecker) {
      return curveChecker;
    }
    return null;
  }

  private AbstractCurveChecker getCurveChecker(LiveGoal lg) {
    final Checker checker =
        Checkers.getChecker(lg.getId(), this.currentPhase.get(), this.postRoast.get());
    if (checker instanceof AbstractCurveChecker curveChecker) {
      return curveChecker;
    }
    return null;
  }

  /**
   * Only target mode can fall back to a goal that just shows the reference value.
   */
  private ActiveGoal createReferenceActiveGoalIfTarget(Goal g, LiveGoal liveGoal, Roast reference) {
    return liveGoal.isTarget() ? createReferenceActiveGoal(g, liveGoal, reference) : null;
  }

  /**
   * Requires an absolute goal, defined bounds and a live goal in range mode. The event and value
   * variants below use the same rule.
   */
  private boolean shouldCreateRangeCurveActiveGoal(Goal g, LiveGoal liveGoal) {
    return g != null && g.isAbsolute() && g.hasBoundsDefined() && liveGoal.isRange();
  }

  /**
   * A range curve goal has no reference curve or reference value; its goal's bounds alone decide
   * the result.
   */
  private ActiveGoal createRangeCurveActiveGoal(
      Goal g, LiveGoal liveGoal, AbstractCurveChecker curveChecker, CurveModel curve) {
    final CurveActiveGoal activeGoal =
        new CurveActiveGoal(currentProfile, liveGoal, g, curveChecker, curve, isAttached());
    if (curve != null) {
      curve.addListener(activeGoal);
    }
    return activeGoal;
  }

  private ActiveGoal createCurveActiveGoalWithReference(
      Goal g,
      LiveGoal liveGoal,
      Roast reference,
      AbstractCurveChecker curveChecker,
      CurveModel curve) {
    // Target mode always proceeds, even without a reference roast; meet-the-reference mode needs
    // one.
    final boolean useReference =
        (reference != null && liveGoal.isMeetTheReference()) || liveGoal.isTarget();
    if (!useReference) {
      return null;
    }
    // The checker computes the reference value from the reference roast; it may be null.
    final Measure refValue = curveChecker.getReferenceValue(reference);
    // Without a reference value, or with neither target mode nor bounds, target mode falls back to
    // a reference-only goal and other modes produce nothing.
    if (refValue == null || (!liveGoal.isTarget() && !g.hasBoundsDefined())) {
      return liveGoal.isTarget() ? createReferenceActiveGoal(g, liveGoal, reference) : null;
    }
    final CurveActiveGoal activeGoal =
        new CurveActiveGoal(
            currentProfile, liveGoal, g, curveChecker, curve, curveChecker.getCurve(reference), refValue, isAttached());
    if (curve != null) {
      curve.addListener(activeGoal);
    }
    return activeGoal;
  }

  /**
   * Same decision flow as for curve goals, except that any checker type is accepted and no curve
   * listener is needed, since comments drive the updates.
   */
  private ActiveGoal createEventActiveGoal(Goal g, LiveGoal liveGoal, Roast reference) {
    if (hasInvalidEventActiveGoal(g, liveGoal, reference)) {
      return null;
    }
    final Checker checker = Checkers.getChecker(g.getName(), this.currentPhase.get(), this.postRoast.get());
    if (checker == null) {
      return liveGoal.isTarget() ? createReferenceActiveGoal(g, liveGoal, reference) : null;
    }
    if (shouldCreateRangeEventActiveGoal(g, liveGoal)) {
      return new EventActiveGoal(currentProfile, liveGoal, g, checker, isAttached());
    }
    return createEventActiveGoalWithReference(g, liveGoal, reference, checker);
  }

  /**
   * Needs a visible event-based live goal; relative goals also need a reference roast.
   */
  private boolean hasInvalidEventActiveGoal(Goal g, LiveGoal liveGoal, Roast reference) {
    return liveGoal == null
        || !isEventBasedGoalAvailable()
        || (reference == null && (g != null && !g.isAbsolute()));
  }

  private boolean shouldCreateRangeEventActiveGoal(Goal g, LiveGoal liveGoal) {
    return g != null && g.isAbsolute() && g.hasBoundsDefined() && liveGoal.isRange();
  }

  /**
   * Stores the checker's reference value, which the comment handlers pass to updateCheckResult as
   * the expected value.
   */
  private ActiveGoal createEventActiveGoalWithReference(
      Goal g, LiveGoal liveGoal, Roast reference, Checker checker) {
    final boolean useReference =
        (reference != null && liveGoal.isMeetTheReference()) || liveGoal.isTarget();
    if (!useReference) {
      return null;
    }
    final Measure refValue = checker.getReferenceValue(reference);
    if (refValue == null || (!liveGoal.isTarget() && !g.hasBoundsDefined())) {
      return liveGoal.isTarget() ? createReferenceActiveGoal(g, liveGoal, reference) : null;
    }
    return new EventActiveGoal(currentProfile, liveGoal, g, checker, refValue, isAttached());
  }

  /**
   * Same decision flow as for event goals. The value goals built here are then evaluated on each
   * timed bean-temperature update.
   */
  private ActiveGoal createValueActiveGoal(Goal g, LiveGoal liveGoal, Roast reference) {
    if (hasInvalidValueActiveGoal(g, liveGoal, reference)) {
      return null;
    }
    final Checker checker = Checkers.getChecker(g.getName(), this.currentPhase.get(), this.postRoast.get());
    if (checker == null) {
      return liveGoal.isTarget() ? createReferenceActiveGoal(g, liveGoal, reference) : null;
    }
    if (shouldCreateRangeValueActiveGoal(g, liveGoal)) {
      return new ValueActiveGoal(currentProfile, liveGoal, g, checker, isAttached());
    }
    return createValueActiveGoalWithReference(g, liveGoal, reference, checker);
  }

  /**
   * Needs a visible value-based live goal; relative goals also need a reference roast.
   */
  private boolean hasInvalidValueActiveGoal(Goal g, LiveGoal liveGoal, Roast reference) {
    return liveGoal == null
        || !isValueBasedGoalAvailable()
        || (reference == null && (g != null && !g.isAbsolute()));
  }

  private boolean shouldCreateRangeValueActiveGoal(Goal g, LiveGoal liveGoal) {
    return g != null && g.isAbsolute() && g.hasBoundsDefined() && liveGoal.isRange();
  }

  /**
   * Uses the same fallback rules as the curve and event variants: target mode can end in a
   * reference-only goal, other modes produce nothing.
   */
  private ActiveGoal createValueActiveGoalWithReference(
      Goal g, LiveGoal liveGoal, Roast reference, Checker checker) {
    final boolean useReference =
        (reference != null && liveGoal.isMeetTheReference()) || liveGoal.isTarget();
    if (!useReference) {
      return null;
    }
    final Measure refValue = checker.getReferenceValue(reference);
    if (refValue == null || (!liveGoal.isTarget() && !g.hasBoundsDefined())) {
      return liveGoal.isTarget() ? createReferenceActiveGoal(g, liveGoal, reference) : null;
    }
    return new ValueActiveGoal(currentProfile, liveGoal, g, checker, refValue, isAttached());
  }

  /**
   * Builds the entry for a visible live goal that has no matching goal. It has no Goal, so its
   * checker runs without goal bounds or a reference.
   */
  private ActiveGoal createMissingActiveGoal(LiveGoal liveGoal) {
    return switch (liveGoal.getType()) {
      case CURVE_BASED:
        {
          yield createMissingCurveActiveGoal(liveGoal);
        }
      case EVENT_BASED:
        {
          yield createMissingEventActiveGoal(liveGoal);
        }
      case VALUE_BASED:
        {
          yield createMissingValueActiveGoal(liveGoal);
        }
    };
  }

  /**
   * Without a curve checker for the live goal id, a MissingActiveGoal stands in; otherwise the
   * curve goal listens to its curve model when one exists.
   */
  private ActiveGoal createMissingCurveActiveGoal(LiveGoal lg) {
    final AbstractCurveChecker curveChecker = getCurveChecker(lg);
    if (curveChecker == null) {
      return new MissingActiveGoal(currentProfile, lg, isAttached());
    }
    final CurveModel curve = curveChecker.getCurveModel(this.currentModel.get());
    final CurveActiveGoal activeGoal =
        new CurveActiveGoal(currentProfile, lg, curveChecker, curve, isAttached());
    if (curve != null) {
      curve.addListener(activeGoal);
    }
    return activeGoal;
  }

  /**
   * Without a checker for the id, a MissingActiveGoal stands in, so the live goal still appears in
   * activeGoals.
   */
  private ActiveGoal createMissingEventActiveGoal(LiveGoal lg) {
    Checker checker = Checkers.getChecker(lg.getId(), this.currentPhase.get(), this.postRoast.get());
    if (checker == null) {
      return new MissingActiveGoal(currentProfile, lg, isAttached());
    }
    return new EventActiveGoal(currentProfile, lg, checker, isAttached());
  }

  /**
   * The same fallback as for event goals, but producing a ValueActiveGoal that is evaluated on
   * curve updates.
   */
  private ActiveGoal createMissingValueActiveGoal(LiveGoal lg) {
    Checker checker = Checkers.getChecker(lg.getId(), this.currentPhase.get(), this.postRoast.get());
    if (checker == null) {
      return new MissingActiveGoal(currentProfile, lg, isAttached());
    }
    return new ValueActiveGoal(currentProfile, lg, checker, isAttached());
  }

  /**
   * Keeps only goals that apply to the profile, then drops those whose name equals the id of a
   * live goal that is hidden, and absolute goals that cannot be shown as a range. Goals matched
   * only by a dash prefix are not checked in this last step.
   */
  private List<Goal> filterGoals(Profile profile, List<Goal> goals) {
    List<Goal> filteredGoals = filterNotMatchingGoals(profile, goals);
    if (filteredGoals.isEmpty()) {
      return filteredGoals;
    }
    List<LiveGoal> lgs;
    synchronized (this) {
      lgs = this.liveGoals;
    }
    // final step, filter out absolute goals without satisfiable bounds
    List<Goal> toBeRemoved = new ArrayList<>();
    lgs.stream()
        .map(lg -> Pair.of(lg, filteredGoals.stream().filter(g -> g.getName().equals(lg.getId())).toList()))
        .collect(Collectors.toMap(Pair::getLeft, Pair::getRight))
        .forEach(
            (lg, fgl) ->
                fgl.stream()
                    .filter(g -> shouldBeRemoved(lg, g))
                    .forEach(toBeRemoved::add));
    if (!toBeRemoved.isEmpty()) {
      // The early return above matters: filterNotMatchingGoals returns an immutable List.of() when
      // empty, while any non-empty result is a LinkedList that supports removeAll.
      filteredGoals.removeAll(toBeRemoved);
    }
    return filteredGoals;
  }

  /**
   * goals must not be null. Goals without a lastModified time are dropped. Profile-specific goals
   * are placed first, then global ones, newest first within each group, and putIfAbsent keeps the
   * first goal per name. Example: a specific relative "duration" modified at 5 beats a global
   * relative "duration" modified at 9.
   */
  public static List<Goal> filterNotMatchingGoals(Profile profile, Collection<Goal> goals) {
    if (profile == null || goals.isEmpty()) {
      return List.of();
    }
    Long pid = profile.getId();
    Map<String, Goal> absoluteGoalMap = new HashMap<>();
    Map<String, Goal> relativeGoalMap = new HashMap<>();
    Comparator<? super Goal> newestFirstComparator =
        Comparator.<Goal>comparingLong(g -> g.getLastModified()).reversed();
    goals
        .stream()
        .filter(g -> isValidSpecificGoal(g, pid))
        .filter(g -> g.getLastModified() != null)
        .sorted(newestFirstComparator)
        .forEach(g -> putInMap(g, absoluteGoalMap, relativeGoalMap));
    goals
        .stream()
        .filter(g -> isValidGlobalGoal(g, pid))
        .filter(g -> g.getLastModified() != null)
        .sorted(newestFirstComparator)
        .forEach(g -> putInMap(g, absoluteGoalMap, relativeGoalMap));
    // The result lists absolute goals first, then relative ones. The same name can appear twice,
    // once in each group, and order within a group follows HashMap iteration.
    List<Goal> filteredGoals = new LinkedList<>();
    filteredGoals.addAll(absoluteGoalMap.values());
    filteredGoals.addAll(relativeGoalMap.values());
    return filteredGoals;
  }

  /**
   * Absolute and relative goals are kept in separate maps, so one of each kind may exist per name.
   */
  private static void putInMap(
      Goal g, Map<String, Goal> absoluteGoalMap, Map<String, Goal> relativeGoalMap) {
    if (g.isAbsolute()) {
      absoluteGoalMap.putIfAbsent(g.getName(), g);
    } else {
      relativeGoalMap.putIfAbsent(g.getName(), g);
    }
  }

  /**
   * A specific goal is non-global and lists this profile id.
   */
  private static boolean isValidSpecificGoal(Goal g, Long profileId) {
    Set<Long> profiles = g.getProfiles();
    return !g.isGlobal() && profiles != null && profiles.contains(profileId);
  }

  /**
   * A global goal that lists this profile id is excluded here, and isValidSpecificGoal also
   * rejects it because it is global, so it is never used for this profile.
   */
  private static boolean isValidGlobalGoal(Goal g, Long profileId) {
    Set<Long> profiles = g.getProfiles();
    return g.isGlobal() && (profiles == null || !profiles.contains(profileId));
  }

  /**
   * A hidden live goal removes all of its goals. An absolute goal stays only if it has bounds, is
   * satisfiable and its live goal shows RANGE. Relative goals of visible live goals are always
   * kept.
   */
  private boolean shouldBeRemoved(LiveGoal lg, Goal g) {
    if (!lg.isVisible()) {
      return true;
    }
    return g.isAbsolute()
        && (!g.hasBoundsDefined()
            || !g.isSatisfiable()
            || lg.getDisplayMode() != LiveGoalDisplayMode.RANGE);
  }

  /**
   * Updates every value goal not yet COMPLETED with the checker's actual value, taken from the
   * roast and the attached model. The UPDATE event lists all goals evaluated, whether their result
   * changed or not.
   */
  private void handleValueChanged(Roast roast, List<ValueActiveGoal> valueActiveGoals) {
    List<ActiveGoal> currentActiveGoals = null;
    List<ValueActiveGoal> matchingGoals;
    synchronized (this) {
      matchingGoals =
          valueActiveGoals
              .stream()
              .filter(
                  ag ->
                      ag.getLastCheckResult().getEvaluationStatus()
                          != CheckResult.EvaluationStatus.COMPLETED)
              .toList();
      // Evaluation happens under the monitor; the event is fired after the lock is released.
      if (!matchingGoals.isEmpty()) {
        matchingGoals.forEach(
            ag ->
                ag.updateCheckResult(
                    ag.getChecker().getActualValue(roast, this.currentModel.get()),
                    ag.getReferenceValue()));
        currentActiveGoals = new ArrayList<>(activeGoals);
      }
    }
    // The snapshot is set only when some goal was evaluated, so an all-COMPLETED list sends no
    // event.
    if (currentActiveGoals != null && !currentActiveGoals.isEmpty()) {
      ActiveGoalsChangeEvent changeEvent =
          new ActiveGoalsChangeEvent(
              currentActiveGoals,
              matchingGoals.stream().map(ActiveGoal.class::cast).toList(),
              ActiveGoalsChangeEvent.ChangeType.UPDATE);
      activeGoalsChangeListeners.fire().activeGoalsChanged(changeEvent);
    }
  }

  private List<EventActiveGoal> getEventActiveGoals() {
    return activeGoals.stream()
        .filter(ag -> ag.getLiveGoal().getType() == LiveGoalType.EVENT_BASED)
        .filter(EventActiveGoal.class::isInstance)
        .map(EventActiveGoal.class::cast)
        .toList();
  }

  // ****************************************************
  // ACTIVE GOAL types
  // ****************************************************

  private static class BaseActiveGoal extends ActiveGoal {
    private final Measure referenceValue;

    BaseActiveGoal(
        Profile profile,
        LiveGoal liveGoal,
        Goal goal,
        Checker checker,
        Measure referenceValue,
        boolean attached) {
      super(profile, liveGoal, goal, checker);
      this.referenceValue = referenceValue;
      // When the goal is built while a model is attached, it starts with a waiting result for its
      // goal.
      if (attached) {
        // by default when attached the active goal is in waiting state
        this.setLastCheckResult(CheckResult.waiting(goal));
      }
    }

    @Override
    public Measure getReferenceValue() {
      return referenceValue;
    }
  }

  /**
   * A non-static inner class, so it can lock the service and fire through the service's
   * active-goal listeners when its curve changes.
   */
  private class CurveActiveGoal extends BaseActiveGoal implements CurveModelListener {
    private final CurveModel curve;
    private final Curve referenceCurve;

    CurveActiveGoal(
        Profile profile,
        LiveGoal liveGoal,
        AbstractCurveChecker checker,
        CurveModel curve,
        boolean attached) {
      this(profile, liveGoal, null, checker, curve, null, null, attached);
    }

    CurveActiveGoal(
        Profile profile,
        LiveGoal liveGoal,
        Goal goal,
        AbstractCurveChecker checker,
        CurveModel curve,
        boolean attached) {
      this(profile, liveGoal, goal, checker, curve, null, null, attached);
    }

    CurveActiveGoal(
        Profile profile,
        LiveGoal liveGoal,
        Goal goal,
        AbstractCurveChecker checker,
        CurveModel curve,
        Curve referenceCurve,
        Measure referenceValue,
        boolean attached) {
      super(profile, liveGoal, goal, checker, referenceValue, attached);
      this.curve = curve;
      this.referenceCurve = referenceCurve;
    }

    public CurveModel getCurve() {
      return this.curve;
    }

    /**
     * Only timed curve notifications trigger an evaluation.
     */
    @Override
    public void notifyCurveChanged(CurveModel source) {}

    @Override
    public void notifyCurveChanged(CurveModel source, long time) {
      handleCurveValueChanged();
    }

    /**
     * COMPLETED goals are never re-evaluated. A new result is stored and announced only when it
     * differs from the last one by equals. The event carries the live activeGoals list.
     */
    public void handleCurveValueChanged() {
      CheckResult lcr = this.getLastCheckResult();
      if (lcr.getEvaluationStatus() == CheckResult.EvaluationStatus.COMPLETED) {
        // stop evaluating "COMPLETED" goals
        return;
      }
      CheckResult ncr;
      // The checker runs under the service monitor. When a curve notification triggers this, the
      // event below fires after the lock is released; when evaluateCurveActiveGoals calls it, the
      // monitor is still held.
      synchronized (LiveGoalServiceImpl.this) {
        ncr = this.getChecker().evaluate(this.getGoal(), curve, referenceCurve);
      }
      // An unchanged result sends no event, which keeps frequent curve updates from flooding
      // listeners.
      if (!ncr.equals(lcr)) {
        setLastCheckResult(ncr);
        ActiveGoalsChangeEvent changeEvent =
            new ActiveGoalsChangeEvent(
                activeGoals, List.of(this), ActiveGoalsChangeEvent.ChangeType.UPDATE);
        activeGoalsChangeListeners.fire().activeGoalsChanged(changeEvent);
      }
    }
  }

  /**
   * Its result changes only through updateCheckResult, called with comment times from the comment
   * listener and from forceEventActiveGoalsUpdate.
   */
  private static class EventActiveGoal extends BaseActiveGoal {
    EventActiveGoal(Profile profile, LiveGoal liveGoal, Checker checker, boolean attached) {
      this(profile, liveGoal, null, checker, null, attached);
    }

    EventActiveGoal(
        Profile profile, LiveGoal liveGoal, Goal goal, Checker checker, boolean attached) {
      this(profile, liveGoal, goal, checker, null, attached);
    }

    EventActiveGoal(
        Profile profile,
        LiveGoal liveGoal,
        Goal goal,
        Checker checker,
        Measure referenceValue,
        boolean attached) {
      super(profile, liveGoal, goal, checker, referenceValue, attached);
    }
  }

  /**
   * Has no goal, checker or reference value. It lets a visible live goal that has no usable data
   * still appear in activeGoals.
   */
  private static class MissingActiveGoal extends BaseActiveGoal {
    MissingActiveGoal(Profile profile, LiveGoal liveGoal, boolean attached) {
      super(profile, liveGoal, null, null, null, attached);
    }
  }

  /**
   * Carries a reference value but no checker, so it shows the reference without being evaluated.
   */
  private static class ReferenceActiveGoal extends BaseActiveGoal {
    ReferenceActiveGoal(
        Profile profile, LiveGoal liveGoal, Goal goal, Measure referenceValue, boolean attached) {
      super(profile, liveGoal, goal, null, referenceValue, attached);
    }
  }

  /**
   * Evaluated in handleValueChanged with the actual value its checker computes from the roast and
   * the attached model.
   */
  private static class ValueActiveGoal extends BaseActiveGoal {
    ValueActiveGoal(Profile profile, LiveGoal liveGoal, Checker checker, boolean attached) {
      this(profile, liveGoal, null, checker, null, attached);
    }

    ValueActiveGoal(
        Profile profile, LiveGoal liveGoal, Goal goal, Checker checker, boolean attached) {
      this(profile, liveGoal, goal, checker, null, attached);
    }

    ValueActiveGoal(
        Profile profile,
        LiveGoal liveGoal,
        Goal goal,
        Checker checker,
        Measure referenceValue,
        boolean attached) {
      super(profile, liveGoal, goal, checker, referenceValue, attached);
    }
  }
}
