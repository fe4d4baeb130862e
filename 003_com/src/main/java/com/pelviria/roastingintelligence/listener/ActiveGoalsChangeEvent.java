/*
 * Immutable snapshot passed to ActiveGoalsChangeListener, holding the full goal list after a
 * change, the goals that changed and their positions. The changed goals are reordered to follow
 * their position in the full list. Their indexes are computed from that same list, so the two
 * lists match element by element.
 */
package com.pelviria.roastingintelligence.listener;

import com.pelviria.roastingintelligence.service.LiveGoalService.ActiveGoal;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.commons.lang3.tuple.Pair;

public final class ActiveGoalsChangeEvent {

	public enum ChangeType {
		ADD,
		REMOVE,
		CLEAR,
		UPDATE;
	}

	private final List<ActiveGoal> activeGoals;
	private final List<ActiveGoal> changedActiveGoals;
	private final List<Integer> changedActiveGoalsIndexes;
	private final ChangeType changeType;

	private static List<Integer> indexesOf(List<ActiveGoal> activeGoals, Collection<ActiveGoal> changedActiveGoals) {
		return changedActiveGoals.stream()
				.map(activeGoals::indexOf)
				.toList();
	}

	public ActiveGoalsChangeEvent(List<ActiveGoal> activeGoals, Collection<ActiveGoal> changedActiveGoals, ChangeType changeType) {
		Objects.requireNonNull(activeGoals, "Null 'activeGoals' parameter.");
		Objects.requireNonNull(changeType, "Null 'changeType' parameter.");
		// CLEAR needs no changed goals, so null is accepted only for CLEAR and is then ignored.
		if (changeType != ChangeType.CLEAR) {
			Objects.requireNonNull(changedActiveGoals, "Null 'changedActiveGoals' parameter.");
		}
		this.activeGoals = List.copyOf(activeGoals);
		this.changeType = changeType;
		if (changeType == ChangeType.CLEAR) {
			this.changedActiveGoals = List.of();
		} else {
			// Sorts by position in activeGoals: with [a,b,c] and changed {c,a}, the result is
			// [a,c] and the indexes are [0,2]. A goal missing from the list gets -1 and sorts
			// first, and duplicate goals share the index of their first occurrence.
			this.changedActiveGoals = List.copyOf(changedActiveGoals).stream()
					.map(cag -> Pair.of(activeGoals.indexOf(cag), cag))
					.sorted((p1, p2) -> new CompareToBuilder().append(p1.getLeft(), p2.getLeft()).toComparison())
					.map(Pair::getRight)
					.toList();
		}
		this.changedActiveGoalsIndexes = indexesOf(activeGoals, this.changedActiveGoals);
	}

	public ChangeType getChangeType() {
		return this.changeType;
	}

	public List<ActiveGoal> getActiveGoals() {
		return this.activeGoals;
	}

	public List<ActiveGoal> getChangedActiveGoals() {
		return this.changedActiveGoals;
	}

	public List<Integer> getChangedActiveGoalsIndexes() {
		return this.changedActiveGoalsIndexes;
	}

}
