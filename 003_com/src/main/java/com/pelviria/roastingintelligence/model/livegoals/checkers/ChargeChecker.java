/*
 * Grades a single point of a named curve against a goal. With continuous evaluation it takes the
 * curve's last value, so the check follows the live curve. Otherwise it takes the first value and
 * wraps the result as completed, so it is judged only once. For relative goals the reference is
 * the first value of the reference curve, and bounds are then placed by AbstractChecker.
 */
package com.pelviria.roastingintelligence.model.livegoals.checkers;

import com.pelviria.roastingintelligence.model.livegoals.CheckResult;

import java.util.SortedMap;

import org.pelviria.roastingintelligence.model.CurveData;
import org.pelviria.roastingintelligence.model.Goal;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;

public class ChargeChecker extends AbstractCurveChecker {
	
	// ------ CONSTRUCTORS ------
	
	public ChargeChecker(String goalAndCurveName, boolean continuousEvaluation, boolean fullValidation) {
		// The goal name doubles as the curve name.
		this(goalAndCurveName, goalAndCurveName, continuousEvaluation, fullValidation);
	}

	public ChargeChecker(String goalName, String curveName, boolean continuousEvaluation, boolean fullValidation) {
		// The checker's name is the goal name prefixed with "Checker.".
		super("Checker." + goalName, curveName);
		this.goalName = goalName;
		this.continuousEvaluation = continuousEvaluation;
		this.fullValidation = fullValidation;
	}

	// ------ INSTANCE FIELDS ------

	private final String goalName;

	private final boolean continuousEvaluation;

	private final boolean fullValidation;

	// ------ OVERRIDDEN PUBLIC METHODS ------

	@Override
	public boolean isGoalValid(Goal goal) {
		if (goal == null) {
			return false;
		}
		// Without fullValidation only the name is checked, so a goal lacking bounds or with
		// unpaired times is still accepted.
		return fullValidation ?
				super.isGoalValid(goal) && goalName.equals(goal.getName()) :
				goalName.equals(goal.getName());
	}

	@Override
	public Measure getReferenceValue(Roast referenceRoast) throws NullPointerException, UnsupportedOperationException {
		// Null when the roast is null, has no curve of this name, or the curve is empty.
		return getFirstValue(getCurve(referenceRoast));
	}

	// ------ OVERRIDDEN PROTECTED METHODS ------

	@Override
	protected CheckResult evaluateCurve(Goal goal, CurveData actualCurve, CurveData referenceCurve) {
		// This repeats the empty-curve guard from evaluate(Goal, CurveData, CurveData) so the
		// method also holds when called directly.
		if (actualCurve == null) {
			return CheckResult.missing(goal);
		}
		SortedMap<Long, Double> values = actualCurve.getValues();
		if ((values == null) || values.isEmpty()) {
			return CheckResult.missing(goal);
		}
		// Init:
		Measure actualValue = null;
		Measure referenceValue = null;
		// First or last:
		actualValue = continuousEvaluation ? getLastValue(actualCurve) : getFirstValue(actualCurve);
		// Set up reference if relative evaluation:
		if ((goal != null) && !goal.isAbsolute()) {
			// Absolute goals leave the reference null, and getError accepts that.
			referenceValue = getFirstValue(referenceCurve);
		}
		// Evaluate:
		return continuousEvaluation ?
				evaluate(goal, actualValue, referenceValue) :
				CheckResult.completed(evaluate(goal, actualValue, referenceValue));
	}

}
