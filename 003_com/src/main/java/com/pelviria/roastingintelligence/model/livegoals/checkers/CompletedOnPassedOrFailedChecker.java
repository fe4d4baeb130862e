/*
 * Evaluates like SimpleChecker but, unless continuous, marks any passed or failed result as
 * completed so the goal is settled at its first decisive outcome. Results that are neither passed
 * nor failed, such as missing ones, are returned unchanged so evaluation can continue.
 */
package com.pelviria.roastingintelligence.model.livegoals.checkers;

import com.pelviria.roastingintelligence.model.livegoals.CheckResult;

import org.pelviria.roastingintelligence.model.Goal;
import org.pelviria.roastingintelligence.model.Measure;

public abstract class CompletedOnPassedOrFailedChecker extends SimpleChecker {
	
	// ------ CONSTRUCTORS ------
	
	protected CompletedOnPassedOrFailedChecker(String name) {
		// Defaults to non-continuous, so results are settled once decided.
		this(name, false);
	}

	protected CompletedOnPassedOrFailedChecker(String name, boolean continuous) {
		super(name);
		this.continuous = continuous;
	}

	// ------ INSTANCE FIELDS ------

	private final boolean continuous;

	// ------ OVERRIDDEN PUBLIC METHODS ------

	@Override
	public CheckResult evaluate(Goal goal, Measure actualValue, Measure referenceValue) {
		CheckResult evaluation = super.evaluate(goal, actualValue, referenceValue);
		if (continuous) {
			return evaluation;
		}
		// Only a decisive result gets wrapped; anything else is returned as-is so the goal can
		// still be decided later.
		return (!evaluation.isPassed() && !evaluation.isFailed()) ?
				evaluation :
				CheckResult.completed(evaluation);
	}

}
