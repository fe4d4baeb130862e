/*
 * Immutable snapshot of a change to the live goal list, passed to LiveGoalsChangeListener. It
 * holds a copy of the full list, the changed goals sorted by their position in that list, and
 * their indexes in the same order.
 */
package com.pelviria.roastingintelligence.listener;

import com.pelviria.roastingintelligence.model.livegoals.LiveGoal;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.commons.lang3.tuple.Pair;

public class LiveGoalsChangeEvent {

	private static List<Integer> indexesOf(List<LiveGoal> liveGoals, Collection<LiveGoal> changedLiveGoals) {
		return changedLiveGoals.stream()
				.map(liveGoals::indexOf)
				.toList();
	}

	private final List<LiveGoal> liveGoals;
	private final List<LiveGoal> changedLiveGoals;
	private final List<Integer> changedLiveGoalsIndexes;
	private final ChangeType changeType;

	public LiveGoalsChangeEvent(List<LiveGoal> liveGoals, Collection<LiveGoal> changedLiveGoals, ChangeType changeType) {
		Objects.requireNonNull(liveGoals, "Null 'liveGoals' parameter.");
		Objects.requireNonNull(changeType, "Null 'changeType' parameter.");
		// Null changed goals are allowed only for CLEAR, where the changed and index lists are
		// always empty.
		if (changeType != ChangeType.CLEAR) {
			Objects.requireNonNull(changedLiveGoals, "Null 'changedLiveGoals' parameter.");
		}
		this.liveGoals = List.copyOf(liveGoals);
		this.changeType = changeType;
		// For example, goals [p,q,r] with changed {r,q} give [q,r] and indexes [1,2]. A goal that
		// is absent from the list maps to -1 and sorts first.
		this.changedLiveGoals = changeType == ChangeType.CLEAR ? List.of() : changedLiveGoals.stream()
				.map(ca -> Pair.of(liveGoals.indexOf(ca), ca))
				.sorted((p1, p2) -> new CompareToBuilder().append(p1.getLeft(), p2.getLeft()).toComparison())
				.map(Pair::getRight)
				.toList();
		// Computed from the sorted list, so position i of the index list belongs to position i of
		// getChangedLiveGoals.
		this.changedLiveGoalsIndexes = indexesOf(liveGoals, this.changedLiveGoals);
	}

	public ChangeType getChangeType() {
		return this.changeType;
	}

	public List<LiveGoal> getLiveGoals() {
		return this.liveGoals;
	}

	public List<LiveGoal> getChangedLiveGoals() {
		return this.changedLiveGoals;
	}

	public List<Integer> getChangedLiveGoalsIndexes() {
		return this.changedLiveGoalsIndexes;
	}

	public static enum ChangeType {
		ADD, REMOVE, CLEAR;
	}

}
