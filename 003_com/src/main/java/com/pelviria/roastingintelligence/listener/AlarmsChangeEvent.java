/*
 * Immutable snapshot of a change to the alarm list, sent to listeners. It holds a copy of the full
 * list, the changed alarms ordered by their position in that list, and the matching indexes in the
 * same order.
 */
package com.pelviria.roastingintelligence.listener;

import com.pelviria.roastingintelligence.model.alarms.Alarm;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.commons.lang3.tuple.Pair;

public class AlarmsChangeEvent {

	private static List<Integer> indexesOf(List<Alarm> alarms, Collection<Alarm> changedAlarms) {
		return changedAlarms.stream()
				.map(alarms::indexOf)
				.toList();
	}

	private final List<Alarm> alarms;
	private final List<Alarm> changedAlarms;
	private final List<Integer> changedAlarmsIndexes;
	private final ChangeType changeType;

	public AlarmsChangeEvent(List<Alarm> alarms, Collection<Alarm> changedAlarms, ChangeType changeType) {
		Objects.requireNonNull(alarms, "Null 'alarms' parameter.");
		Objects.requireNonNull(changeType, "Null 'changeType' parameter.");
		// Only CLEAR accepts a null changedAlarms, which it ignores and reports as empty changed
		// and index lists.
		if (changeType != ChangeType.CLEAR) {
			Objects.requireNonNull(changedAlarms, "Null 'changedAlarms' parameter.");
		}
		this.alarms = List.copyOf(alarms);
		this.changeType = changeType;
		// indexOf runs against the caller's list, so with alarms [x,y,z] and changed {z,x} this
		// gives [x,z], and the indexes computed below are [0,2]. Alarms that are not in the list
		// get -1 and come first.
		this.changedAlarms = changeType == ChangeType.CLEAR ? List.of() : changedAlarms.stream()
				.map(ca -> Pair.of(alarms.indexOf(ca), ca))
				.sorted((p1, p2) -> new CompareToBuilder().append(p1.getLeft(), p2.getLeft()).toComparison())
				.map(Pair::getRight)
				.toList();
		this.changedAlarmsIndexes = indexesOf(alarms, this.changedAlarms);
	}

	public ChangeType getChangeType() {
		return this.changeType;
	}

	public List<Alarm> getAlarms() {
		return this.alarms;
	}

	public List<Alarm> getChangedAlarms() {
		return this.changedAlarms;
	}

	public List<Integer> getChangedAlarmsIndexes() {
		return this.changedAlarmsIndexes;
	}

	public static enum ChangeType {
		ADD, REMOVE, CLEAR;
	}

}
