/*
 * Keeps a list of roasting alarms and, while attached to a measurement model and not suspended,
 * watches that model's curves so it can fire triggered-alarm events. Each change to the list
 * notifies alarm-change listeners, marks the service dirty and calls refresh. Refresh detaches the
 * curve listeners, rebuilds a time-sorted queue of event and time alarms plus one watcher per
 * measure alarm, then reattaches. Event alarms take their trigger times from the comments of the
 * model's reference roast, time alarms from their own time reference, and measure alarms fire when
 * a channel's value crosses a target. Shared state is guarded by the instance lock.
 */
package com.pelviria.roastingintelligence.service.impl;

import com.pelviria.roastingintelligence.listener.AlarmsChangeEvent;
import com.pelviria.roastingintelligence.listener.AlarmsChangeListener;
import com.pelviria.roastingintelligence.listener.TriggeredAlarmEvent;
import com.pelviria.roastingintelligence.listener.TriggeredAlarmListener;
import com.pelviria.roastingintelligence.model.RoastingPhase;
import com.pelviria.roastingintelligence.model.alarms.Alarm;
import com.pelviria.roastingintelligence.model.alarms.AlarmTargetDirection;
import com.pelviria.roastingintelligence.model.alarms.AlarmType;
import com.pelviria.roastingintelligence.service.AlarmService;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import org.apache.commons.lang3.event.EventListenerSupport;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.pelviria.roastingintelligence.listener.CurveModelListener;
import org.pelviria.roastingintelligence.model.Commentable;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.MeasurementModel;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingComment;

public class AlarmServiceImpl implements AlarmService {

	/**
	 * Master list in insertion order; replaceAlarms keeps each replaced alarm at its old index.
	 */
	private final List<Alarm> alarms = new ArrayList<>();
	/**
	 * Watchers registered on curve models by performRefresh; detachInnerListeners reads this set
	 * to unregister them.
	 */
	private final Set<MeasureBasedAlarmHolder> measureBasedAlarmsSet = new HashSet<>();
	/**
	 * Pending event and time alarms, sorted by ascending trigger time; the curve listeners poll
	 * entries as they fall due.
	 */
	private final Queue<EventBasedAlarmHolder> eventBasedAlarmsQueue = new LinkedList<>();

	private final EventListenerSupport<AlarmsChangeListener> alarmsChangeListeners = EventListenerSupport.create(AlarmsChangeListener.class);
	private final EventListenerSupport<TriggeredAlarmListener> triggeredAlarmListeners = EventListenerSupport.create(TriggeredAlarmListener.class);

	/**
	 * Publishes the "dirty", "dirtyNotificationEnabled" and "suspended" properties.
	 */
	private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

	/**
	 * Phase used to select alarms; attach never sets it to ALWAYS, because ALWAYS is the wildcard
	 * an alarm uses to match any phase.
	 */
	private final AtomicReference<RoastingPhase> currentTriggeringPhase = new AtomicReference<>();

	private final AtomicBoolean dirty = new AtomicBoolean(false);
	private final AtomicBoolean dirtyNotificationEnabled = new AtomicBoolean(true);

	/**
	 * Starts true, so nothing is watched or triggered until resume is called.
	 */
	private final AtomicBoolean suspended = new AtomicBoolean(true);
	private final AtomicReference<MeasurementModel> currentModel = new AtomicReference<>();

	public AlarmServiceImpl() {
		// Marks the service dirty on every list change unless replaceAlarms has switched
		// notifications off while it fires its two events.
		addAlarmsChangeListener((alarmsChangeEvent) -> {
			if(dirtyNotificationEnabled.get()) {
				synchronized(this) {
					setDirty(true);
				}
			}
		});
	}

	@Override
	public void addAlarms(final Collection<Alarm> alarms) {
		if(alarms != null && !alarms.isEmpty()) {
			AlarmsChangeEvent changeEvent;

			// The list mutation, the event snapshot and the rebuild happen under one lock;
			// listeners are fired after it is released.
			synchronized(this) {
				this.alarms.addAll(alarms);

				changeEvent = new AlarmsChangeEvent(this.alarms, alarms, AlarmsChangeEvent.ChangeType.ADD);

				refresh();
			}

			alarmsChangeListeners.fire().alarmsChanged(changeEvent);
		}
	}

	@Override
	public boolean removeAlarms(final Collection<Alarm> alarms) {
		boolean removed = false;

		if(alarms != null && !alarms.isEmpty()) {
			// Only alarms actually present are reported in the REMOVE event, so listeners never
			// see unknown entries.
			final List<Alarm> filteredAlarms = alarms
					.stream()
					.filter(this.alarms::contains)
					.toList();

			AlarmsChangeEvent changeEvent;

			synchronized(this) {
				changeEvent = new AlarmsChangeEvent(this.alarms, filteredAlarms, AlarmsChangeEvent.ChangeType.REMOVE);

				// refresh and the event run only if something was removed, so a call with no
				// matching alarms changes nothing.
				removed = this.alarms.removeAll(filteredAlarms);

				if(removed) {
					refresh();
				}
			}

			if(removed) {
				alarmsChangeListeners.fire().alarmsChanged(changeEvent);
			}
		}

		return removed;
	}

	@Override
	public void clearAlarms() {
		AlarmsChangeEvent changeEvent;

		synchronized(this) {
			// Passes null as the changed collection because the whole list is dropped.
			changeEvent = new AlarmsChangeEvent(this.alarms, null, AlarmsChangeEvent.ChangeType.CLEAR);

			alarms.clear();

			refresh();
		}

		alarmsChangeListeners.fire().alarmsChanged(changeEvent);
	}

	@Override
	public List<Alarm> getAlarms() {
		// Read-only view of the live list, so callers see later changes but cannot mutate it.
		return Collections.unmodifiableList(this.alarms);
	}

	@Override
	public void setAlarms(final Collection<Alarm> alarms) {
		// Not atomic: listeners receive a CLEAR event and then, for a non-empty input, a separate
		// ADD event.
		clearAlarms();
		addAlarms(alarms);
	}

	@Override
	public boolean replaceAlarms(final Collection<Alarm> alarms) {
		boolean replaced = false;

		if(alarms != null && !alarms.isEmpty()) {
			AlarmsChangeEvent removeEvent;
			AlarmsChangeEvent addEvent;

			synchronized(this) {
				// Maps each replacement to the index of the first stored alarm with the same id.
				// For example, with [A(id1), B(id2)] and replacements [B'(id2), C(id3)], the map
				// is {B'→1}, B is reported removed, B' takes index 1 and is reported added, and C
				// is ignored.
				final Map<Alarm, Integer> idToIndexMap = new HashMap<>();

				alarms.forEach((replacement) -> this.alarms
						.stream()
						.filter((Alarm a) -> a.getId().equals(replacement.getId()))
						.mapToInt(this.alarms::indexOf)
						.findFirst()
						.ifPresent((int i) -> idToIndexMap.put(replacement, i)));

				removeEvent = new AlarmsChangeEvent(this.alarms, idToIndexMap.values().stream().map(this.alarms::get).toList(), AlarmsChangeEvent.ChangeType.REMOVE);

				idToIndexMap.forEach((alarm, index) -> this.alarms.set(index, alarm));

				addEvent = new AlarmsChangeEvent(this.alarms, idToIndexMap.values().stream().map(this.alarms::get).toList(), AlarmsChangeEvent.ChangeType.ADD);

				replaced = !idToIndexMap.isEmpty();

				if(replaced) {
					refresh();
				}
			}

			if(replaced) {
				// Both events are fired with the dirty listener off, and then the service is
				// marked dirty once at the end.
				setDirtyNotificationEnabled(false);

				alarmsChangeListeners.fire().alarmsChanged(removeEvent);
				alarmsChangeListeners.fire().alarmsChanged(addEvent);

				setDirtyNotificationEnabled(true, true);
			}
		}

		return replaced;
	}

	@Override
	public boolean containsAlarm(final String alarmId) {
		return alarms.stream()
				.anyMatch((a) -> a.getId().equals(alarmId));
	}

	@Override
	public boolean isDirty() {
		return dirty.get();
	}

	private void setDirty(final boolean dirty) {
		// PropertyChangeSupport does not fire when the old and new values are equal, so repeatedly
		// setting the same flag stays quiet.
		final boolean wasDirty = isDirty();

		this.dirty.set(dirty);

		propertyChangeSupport.firePropertyChange("dirty", wasDirty, dirty);
	}

	@Override
	public boolean isDirtyNotificationEnabled() {
		return dirtyNotificationEnabled.get();
	}

	@Override
	public void setDirtyNotificationEnabled(final boolean dirtyNotificationEnabled) {
		final boolean wasDirtyNotificationEnabled = isDirtyNotificationEnabled();

		this.dirtyNotificationEnabled.set(dirtyNotificationEnabled);

		propertyChangeSupport.firePropertyChange("dirtyNotificationEnabled", wasDirtyNotificationEnabled, dirtyNotificationEnabled);
	}

	@Override
	public void setDirtyNotificationEnabled(final boolean dirtyNotificationEnabled, final boolean newDirtyValue) {
		setDirtyNotificationEnabled(dirtyNotificationEnabled);
		setDirty(newDirtyValue);
	}

	@Override
	public void importFrom(final Collection<Alarm> alarms) {
		// The lock is re-entrant, so the nested clear and add calls proceed; their listeners run
		// synchronously and set dirty, which the following line resets.
		synchronized(this) {
			setAlarms(alarms);

			setDirty(false);
		}
	}

	@Override
	public List<Alarm> exportTo() {
		final List<Alarm> exports;

		synchronized(this) {
			// Hands out a copy, so later list changes do not reach the caller; exporting counts as
			// saving and clears dirty.
			exports = new ArrayList<>(this.alarms);

			setDirty(false);
		}

		return exports;
	}

	@Override
	public void attach(final MeasurementModel model, final RoastingPhase phase) {
		// A null model is allowed and just records the phase with nothing attached; a null phase
		// is rejected.
		Objects.requireNonNull(phase, "Null 'phase' parameter.");

		if(phase == RoastingPhase.ALWAYS) {
			throw new IllegalArgumentException("Phase ALWAYS is not allowed.");
		}

		synchronized(this) {
			// Drops the previous model's listeners before the model reference is replaced.
			if(currentModel.get() != null) {
				detach();
			}

			currentTriggeringPhase.set(phase);
			currentModel.set(model);

			if(model == null) {
				return;
			}

			// While suspended, the model and phase are only stored; resume later builds the queue
			// and attaches the listeners.
			if(!suspended.get()) {
				performRefresh();

				attachInnerListeners();
			}
		}
	}

	@Override
	public void detach() {
		// Returns without taking the lock when nothing is attached.
		if(currentModel.get() == null) {
			return;
		}

		synchronized(this) {
			// Listeners are removed while currentModel still points to the old model, so its
			// curves can be found.
			detachInnerListeners();

			currentModel.set(null);
			currentTriggeringPhase.set(null);

			if(!suspended.get()) {
				performRefresh();
			}
		}
	}

	@Override
	public void refresh() {
		synchronized(this) {
			// Called after every list change; while suspended it does nothing, because resume
			// rebuilds everything anyway.
			if(!suspended.get()) {
				detachInnerListeners();

				performRefresh();

				attachInnerListeners();
			}
		}
	}

	@Override
	public void suspend() {
		synchronized(this) {
			// compareAndSet makes a repeated suspend a no-op. performRefresh sees the flag already
			// set, so it only empties the queue and the watcher set.
			if(suspended.compareAndSet(false, true)) {
				detachInnerListeners();

				performRefresh();

				propertyChangeSupport.firePropertyChange("suspended", false, true);
			}
		}
	}

	@Override
	public void resume() {
		synchronized(this) {
			// The flag is cleared before performRefresh, which returns early while suspended.
			if(suspended.compareAndSet(true, false)) {
				performRefresh();

				attachInnerListeners();

				propertyChangeSupport.firePropertyChange("suspended", true, false);
			}
		}
	}

	@Override
	public boolean isSuspended() {
		synchronized(this) {
			return suspended.get();
		}
	}

	@Override
	public void addAlarmsChangeListener(final AlarmsChangeListener listener) {
		synchronized(this) {
			// With allowDuplicate false, a listener that is already registered is not added again.
			alarmsChangeListeners.addListener(listener, false);
		}
	}

	@Override
	public void removeAlarmsChangeListener(final AlarmsChangeListener listener) {
		synchronized(this) {
			alarmsChangeListeners.removeListener(listener);
		}
	}

	@Override
	public void addTriggeredAlarmListener(final TriggeredAlarmListener listener) {
		synchronized(this) {
			triggeredAlarmListeners.addListener(listener, false);
		}
	}

	@Override
	public void removeTriggeredAlarmListener(final TriggeredAlarmListener listener) {
		synchronized(this) {
			triggeredAlarmListeners.removeListener(listener);
		}
	}

	@Override
	public void addPropertyChangeListener(final PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(listener);
	}

	@Override
	public void removePropertyChangeListener(final PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(listener);
	}

	@Override
	public void addPropertyChangeListener(final String propertyName, final PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
	}

	@Override
	public void removePropertyChangeListener(final String propertyName, final PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
	}

	/**
	 * Triggered-alarm listeners run while the instance lock is held, so they execute serialized
	 * with refreshes and queue polling.
	 */
	private void triggerAlarm(final Alarm alarm, final long triggerTime, final RoastingPhase triggerPhase) {
		if(alarm != null) {
			final TriggeredAlarmEvent event = new TriggeredAlarmEvent(alarm, triggerTime, triggerPhase);

			synchronized(this) {
				triggeredAlarmListeners.fire().alarmTriggered(event);
			}
		}
	}

	/**
	 * Only called when a model is known to be non-null, or when both enable checks fail on a null
	 * model; measure watchers are attached in performRefresh instead.
	 */
	private void attachInnerListeners() {
		final MeasurementModel cm = currentModel.get();

		// Only one of the two listeners is attached. When a reference roast exists, the
		// event-based listener also serves the time alarms and compares them against relative
		// sample times.
		if(isEventBasedEnabled()) {
			cm.getCurveModel(cm.getChannel("beanTemperature")).addListener(eventBasedListener);
		} else if(isTimeBasedEnabled()) {
			cm.getCurveModel(cm.getChannel("beanTemperature")).addListener(timeBasedListener);
		}
	}

	private void detachInnerListeners() {
		final MeasurementModel cm = currentModel.get();

		if(cm != null) {
			// Both listeners are removed unconditionally, because either one may be the attached
			// one.
			cm.getCurveModel(cm.getChannel("beanTemperature")).removeListener(eventBasedListener);
			cm.getCurveModel(cm.getChannel("beanTemperature")).removeListener(timeBasedListener);
		}

		// The set itself is left intact here; performRefresh empties it before rebuilding.
		measureBasedAlarmsSet.forEach((holder) -> holder.getCurveModel().removeListener(holder));
	}

	private boolean isEventBasedEnabled() {
		return isEventBasedEnabled(alarms.stream().filter(this::matchesCurrentTriggeringPhase));
	}

	/**
	 * True only with an attached model, a reference roast, a phase and at least one event-based
	 * alarm for that phase; the enabled flag is not checked here.
	 */
	private boolean isEventBasedEnabled(final Stream<Alarm> alarmsStream) {
		final MeasurementModel cm = currentModel.get();

		return cm != null && cm.getCurrentReference() != null && currentTriggeringPhase.get() != null && (alarmsStream.anyMatch((a) -> a.getType() == AlarmType.EVENT_BASED));
	}

	private boolean isMeasureBasedEnabled() {
		return isMeasureBasedEnabled(alarms.stream().filter(this::matchesCurrentTriggeringPhase));
	}

	private boolean isMeasureBasedEnabled(final Stream<Alarm> alarmsStream) {
		return currentModel.get() != null && currentTriggeringPhase.get() != null && alarmsStream.anyMatch((a) -> a.getType() == AlarmType.MEASURE_BASED);
	}

	private boolean isTimeBasedEnabled() {
		return isTimeBasedEnabled(alarms.stream().filter(this::matchesCurrentTriggeringPhase));
	}

	/**
	 * Needs no reference roast, only an event-based alarm whose trigger is the time trigger.
	 */
	private boolean isTimeBasedEnabled(final Stream<Alarm> alarmsStream) {
		final MeasurementModel cm = currentModel.get();

		return cm != null && currentTriggeringPhase.get() != null && alarmsStream.anyMatch((a) -> a.getType() == AlarmType.EVENT_BASED && Alarm.TIME_TRIGGER.equals(a.getTrigger()));
	}

	private boolean matchesCurrentTriggeringPhase(final Alarm alarm) {
		final RoastingPhase triggeringPhase = currentTriggeringPhase.get();

		return alarm.getTriggeringPhase() == triggeringPhase || alarm.getTriggeringPhase() == RoastingPhase.ALWAYS;
	}

	/**
	 * Empties both collections first, so a suspended service is left with nothing pending.
	 */
	private void performRefresh() {
		eventBasedAlarmsQueue.clear();
		measureBasedAlarmsSet.clear();

		if(suspended.get()) {
			return;
		}

		final boolean eventBasedEnabled = isEventBasedEnabled();

		if(eventBasedEnabled || isTimeBasedEnabled()) {
			final MeasurementModel cm = currentModel.get();
			// Elapsed roast time when the model is Commentable, otherwise 0; holders due at or
			// before it are dropped as already passed.
			final long currentTime = cm instanceof Commentable cmm ? cmm.getDuration().longValue() : 0;

			final List<EventBasedAlarmHolder> alarmHolders = new ArrayList<>();
			final List<Alarm> enabledEventBasedAlarms = alarms
					.stream()
					.filter(this::matchesCurrentTriggeringPhase)
					.filter((a) -> a.getType() == AlarmType.EVENT_BASED)
					.filter(Alarm::isEnabled)
					.toList();

			// Time alarms fire at their own time reference, for example 420000 if the reference is
			// 420000 and the current time is lower.
			enabledEventBasedAlarms
					.stream()
					.filter((Alarm a) -> Alarm.TIME_TRIGGER.equals(a.getTrigger()))
					.map((Alarm a) -> Pair.of(a, a.getTimeReference()))
					.filter((p) -> p.getRight() > currentTime)
					.forEach((p) -> alarmHolders.add(new EventBasedAlarmHolder(p.getLeft(), p.getRight())));


			if(eventBasedEnabled) {
				final Roast referenceRoast = cm.getCurrentReference();
				final Collection<RoastingComment> referenceComments = referenceRoast.getComments();

				// For LOWER or ANY, an alarm fires before each matching reference comment. A
				// comment at 300000 with an offset of 30000 gives 270000.
				enabledEventBasedAlarms
						.stream()
						.filter((Alarm a) -> !Alarm.TIME_TRIGGER.equals(a.getTrigger()))
						.forEach((Alarm a) -> referenceComments.stream()
								.filter((c) -> a.getTrigger().equals(c.getEvent()))
								.filter((c) -> a.getTargetDirection() == AlarmTargetDirection.LOWER || a.getTargetDirection() == AlarmTargetDirection.ANY)
								.map((c) -> new EventBasedAlarmHolder(a, c.getTime() - a.getTimeOffset()))
								.filter((h) -> h.getTriggerTime() > currentTime)
								.forEach(alarmHolders::add));

				// For HIGHER or ANY, it fires after the comment, giving 330000 in the same case.
				// An ANY alarm yields both holders, and if the current time is 280000, only 330000
				// is kept.
				enabledEventBasedAlarms
						.stream()
						.filter((Alarm a) -> !Alarm.TIME_TRIGGER.equals(a.getTrigger()))
						.forEach((Alarm a) -> referenceComments.stream()
								.filter((c) -> a.getTrigger().equals(c.getEvent()))
								.filter((c) -> a.getTargetDirection() == AlarmTargetDirection.HIGHER || a.getTargetDirection() == AlarmTargetDirection.ANY)
								.map((c) -> new EventBasedAlarmHolder(a, c.getTime() + a.getTimeOffset()))
								.filter((h) -> h.getTriggerTime() > currentTime)
								.forEach(alarmHolders::add));
			}

			// Stream sorting is stable, so holders with equal times keep their insertion order:
			// time alarms first, then before-comment holders, then after-comment holders.
			eventBasedAlarmsQueue.addAll(alarmHolders.stream().sorted((h1, h2) -> NumberUtils.compare(h1.getTriggerTime(), h2.getTriggerTime())).toList());
		}

		if(isMeasureBasedEnabled()) {
			final MeasurementModel cm = currentModel.get();

			// A measure alarm's trigger names a channel; alarms whose channel or curve model
			// cannot be resolved are skipped.
			alarms.stream()
					.filter(this::matchesCurrentTriggeringPhase)
					.filter((a) -> a.getType() == AlarmType.MEASURE_BASED)
					.filter(Alarm::isEnabled)
					.map((a) -> Pair.of(a, cm.getChannel(a.getTrigger())))
					.filter((p) -> p.getRight() != null)
					.map((p) -> Triple.of(p.getLeft(), p.getRight(), cm.getCurveModel(p.getRight())))
					.filter((t) -> t.getRight() != null)
					.forEach((t) -> {
						final CurveModel curveModel = t.getRight();
						final MeasureBasedAlarmHolder holder = new MeasureBasedAlarmHolder(t.getLeft(), curveModel);

						curveModel.addListener(holder);
						// The holder is kept so detachInnerListeners can unregister it on the next
						// refresh.
						measureBasedAlarmsSet.add(holder);
					});
		}
	}

	/**
	 * Immutable pairing of an alarm with one computed trigger time, in milliseconds relative to
	 * the roast start; one alarm may own several holders.
	 */
	private static class EventBasedAlarmHolder {

		private final Alarm alarm;
		private final long triggerTime;

		EventBasedAlarmHolder(final Alarm alarm, final long triggerTime) {
			this.alarm = alarm;
			this.triggerTime = triggerTime;
		}

		public Alarm getAlarm() {
			return alarm;
		}

		public long getTriggerTime() {
			return triggerTime;
		}

	}

	/**
	 * Inner class so it can call triggerAlarm and read the current phase. It is recreated on each
	 * refresh, which resets previousMeasure.
	 */
	private class MeasureBasedAlarmHolder implements CurveModelListener {

		private final Alarm alarm;
		private final CurveModel curveModel;
		/**
		 * Last non-null value seen; null until the first sample arrives.
		 */
		private Double previousMeasure = null;

		MeasureBasedAlarmHolder(final Alarm alarm, final CurveModel curveModel) {
			this.alarm = alarm;
			this.curveModel = curveModel;
		}

		public Alarm getAlarm() {
			return alarm;
		}

		public CurveModel getCurveModel() {
			return curveModel;
		}

		@Override
		public void notifyCurveChanged(final CurveModel source, final long time) {
			final Double currentMeasure = source.getValue(time);

			// A missing value is skipped without touching previousMeasure, so a gap does not break
			// crossing detection.
			if(currentMeasure == null) {
				return;
			}

			if(isValidTimeRange(time)) {
				final double targetValue = alarm.getTargetMeasure().getAmount();

				// On the first sample, only an exact hit fires, because there is no earlier value
				// to cross from.
				if(previousMeasure == null && currentMeasure.doubleValue() == targetValue) {
					triggerAlarm(alarm, time, currentTriggeringPhase.get());
				} else if(previousMeasure != null) {
					triggerAlarmByDirection(time, currentMeasure, targetValue);
				}
			}

			// Updated even outside the time window, so a crossing right at the window's start is
			// compared against a real earlier value.
			previousMeasure = currentMeasure;
		}

		@Override
		public void notifyCurveChanged(final CurveModel source) {
			// Do nothing.
		}

		/**
		 * Applies a window only when both reference and offset are positive: reference 600000 and
		 * offset 60000 accept 540000 to 600000 inclusive. The window is checked against the sample
		 * time as the curve reports it.
		 */
		private boolean isValidTimeRange(final long time) {
			boolean validTimeRange = true;

			if(alarm.getTimeReference() > 0 && alarm.getTimeOffset() > 0) {
				validTimeRange = time >= alarm.getTimeReference() - alarm.getTimeOffset() && time <= alarm.getTimeReference();
			}

			return validTimeRange;
		}

		/**
		 * Called only once previousMeasure is non-null, so unboxing it is safe.
		 */
		private void triggerAlarmByDirection(final long time, final double currentMeasure, final double targetValue) {
			switch(alarm.getTargetDirection()) {
				case LOWER -> {
					// Fires on a rise reaching the target, for example a previous value of 199 and
					// a current value of 200 with a target of 200.
					if(currentMeasure >= targetValue && previousMeasure < targetValue) {
						triggerAlarm(alarm, time, currentTriggeringPhase.get());
					}
				}

				case HIGHER -> {
					// Fires on a fall reaching the target, for example a previous value of 201 and
					// a current value of 200 with a target of 200.
					if(currentMeasure <= targetValue && previousMeasure > targetValue) {
						triggerAlarm(alarm, time, currentTriggeringPhase.get());
					}
				}

				case ANY -> {
					if(currentMeasure >= targetValue && previousMeasure < targetValue || currentMeasure <= targetValue && previousMeasure > targetValue) {
						triggerAlarm(alarm, time, currentTriggeringPhase.get());
					}
				}

				default -> {
					// Do nothing.
				}
			}
		}

	}

	/**
	 * Attached when a reference roast exists; the queue then holds both comment-derived and time
	 * alarms.
	 */
	private final CurveModelListener eventBasedListener = new CurveModelListener() {
		@Override
		public void notifyCurveChanged(final CurveModel source) {
			// Do nothing.
		}

		@Override
		public void notifyCurveChanged(final CurveModel source, final long time) {
			// Locking the service keeps refresh from rebuilding the queue while it is being
			// polled.
			synchronized(AlarmServiceImpl.this) {
				if(!eventBasedAlarmsQueue.isEmpty()) {
					// currentModel is non-null here because detach removes this listener before
					// clearing the model.
					final long modelTime = currentModel.get().getStartDate().getTime() - source.getZeroPoint().getTime();

					final long relativeTime = time - modelTime;

					// The queue is sorted by ascending trigger time, so the loop stops at the
					// first holder still in the future. Every overdue holder is polled and fired
					// in one pass with the current relative sample time, not its own trigger time.
					// Each alarm therefore fires at most once per refresh.
					for(EventBasedAlarmHolder h = eventBasedAlarmsQueue.peek(); h != null && h.getTriggerTime() <= relativeTime; h = eventBasedAlarmsQueue.peek()) {
						triggerAlarm(eventBasedAlarmsQueue.poll().getAlarm(), relativeTime, currentTriggeringPhase.get());
					}
				}
			}
		}
	};

	/**
	 * Attached instead of the event-based listener when there is no reference roast, so the queue
	 * holds only time alarms; its body is otherwise the same.
	 */
	private final CurveModelListener timeBasedListener = new CurveModelListener() {
		@Override
		public void notifyCurveChanged(final CurveModel source) {
			// Do nothing.
		}

		@Override
		public void notifyCurveChanged(final CurveModel source, final long time) {
			synchronized(AlarmServiceImpl.this) {
				// An empty queue skips the time conversion entirely, for example once every time
				// alarm has fired.
				if(!eventBasedAlarmsQueue.isEmpty()) {
					final long modelTime = currentModel.get().getStartDate().getTime() - source.getZeroPoint().getTime();

					final long relativeTime = time - modelTime;

					// Sample times count from the curve's zero point: 0 for the hub's absolute times,
					// the roast start for a roast's curves. For example, a start of 1,000,000 and an
					// absolute sample at 1,090,000 give a relative time of 90,000, which is compared
					// against the alarm's time reference.
					for(EventBasedAlarmHolder h = eventBasedAlarmsQueue.peek(); h != null && h.getTriggerTime() <= relativeTime; h = eventBasedAlarmsQueue.peek()) {
						// Each fired holder is removed, so a time alarm fires once until the next
						// refresh recomputes the queue.
						triggerAlarm(eventBasedAlarmsQueue.poll().getAlarm(), relativeTime, currentTriggeringPhase.get());
					}
				}
			}
		}
	};

}
