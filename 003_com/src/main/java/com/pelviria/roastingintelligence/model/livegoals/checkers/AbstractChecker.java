/*
 * Base class for live-goal checkers. It compares an actual measure against a goal's lower and
 * upper bounds and grades it as missing, passed or failed. The static helpers place each bound
 * either absolutely or relative to a reference value. getError turns the actual value into a
 * single number, and evaluate reads that number: 0 to 1 means inside the band, above 1 means over
 * the top, below 0 means under the bottom, and null means a plain pass. isGoalValid accepts only
 * goals whose start and end times are paired and whose two bounds share one unit.
 */
package com.pelviria.roastingintelligence.model.livegoals.checkers;

import com.pelviria.roastingintelligence.model.livegoals.CheckResult;
import com.pelviria.roastingintelligence.model.livegoals.Checker;
import com.pelviria.util.model.Unit;

import org.pelviria.roastingintelligence.model.Goal;
import org.pelviria.roastingintelligence.model.Measure;

public abstract class AbstractChecker implements Checker {

	// ------ PUBLIC STATIC CONSTANTS ------

	public static final double ONE = 1.0;

	public static final double ZERO = 0.0;

	// --- STATIC METHODS ---

	public static Measure calculateLowerBound(Goal goal, Measure referenceValue) {
		// Without a lower bound this returns null, and without a reference it returns the raw
		// bound. Otherwise the bound is converted to the reference's unit and, for a relative
		// goal, added to it, so a reference of 200 and a bound of -5 give 195.
		Measure lowerBound = goal.getLowerBound();
		if (lowerBound == null) {
			return null;
		} else if (referenceValue == null) {
			return lowerBound;
		}
		Unit referenceUnit = referenceValue.getUnit();
		Measure convertedLowerBound = lowerBound.toUnit(referenceUnit);
		if (goal.isAbsolute()) {
			return convertedLowerBound;
		} else {
			return referenceValue.add(convertedLowerBound);
		}
	}

	public static Measure calculateUpperBound(Goal goal, Measure referenceValue) {
		// Mirrors calculateLowerBound for the upper bound; a reference of 200 and a bound of +10
		// give 210 for a relative goal.
		Measure upperBound = goal.getUpperBound();
		if (upperBound == null) {
			return null;
		} else if (referenceValue == null) {
			return upperBound;
		}
		Unit referenceUnit = referenceValue.getUnit();
		Measure convertedUpperBound = upperBound.toUnit(referenceUnit);
		if (goal.isAbsolute()) {
			return convertedUpperBound;
		} else {
			return referenceValue.add(convertedUpperBound);
		}
	}

	// --- INSTANCE ---

	// ------ CONSTRUCTORS ------

	protected AbstractChecker(String name) {
		this.name = name;
	}

	// ------ INSTANCE FIELDS ------

	private final String name;

	// ------ PUBLIC METHODS ------

	@Override
	public CheckResult evaluate(Goal goal, Measure actualValue, Measure referenceValue) {
		// A missing actual value is reported before any bound work, so getError never sees it from
		// here.
		if (actualValue == null) {
			return CheckResult.missing(goal);
		}
		Measure error = getError(goal, actualValue, referenceValue);
		// Both ends of the 0..1 band are inclusive, so a value exactly on a bound passes. A null
		// error also counts as a pass.
		if (error != null && !((error.getAmount() >= ZERO) && (error.getAmount() <= ONE))) {
			return CheckResult.failed(goal, actualValue, referenceValue, error);
		}
		return CheckResult.passed(goal, actualValue, referenceValue, error);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean isGoalValid(Goal goal) {
		if (goal == null) {
			return false;
		}
	
		// Start and end time must either both be present or both be absent:
		Long startTime = goal.getStartTime();
		Long endTime = goal.getEndTime();
		if (!((startTime == null) && (endTime == null)) && !((startTime != null) && (endTime != null))) {
			return false;
		}
	
		// Mandatory bounds must exist, with consolidated units:
		Measure lower = goal.getLowerBound();
		Measure upper = goal.getUpperBound();
		if ((lower == null) || (upper == null) || (lower.getUnit() == null) || (upper.getUnit() == null)
				|| (lower.getUnit() != upper.getUnit())) {
			return false;
		}
	
		return true;
	}

	/**
	 * Defaults to false; subclasses may override it.
	 */
	public boolean isTimeBound() {
		return false;
	}

	// ------ PROTECTED METHODS ------

	protected Measure getError(Goal goal, Measure actualValue, Measure referenceValue) {
		// Unusable input gives a null error, which evaluate treats as a pass rather than a
		// failure.
		if (invalidParameters(goal, actualValue, referenceValue)) {
			return null;
		}
		// The lower bound's unit wins when present, and every value below is converted into that
		// one unit before comparing.
		Unit goalUnit = goal.getLowerBound() != null ? goal.getLowerBound().getUnit() : goal.getUpperBound().getUnit();
		Measure convertedValue = actualValue.toUnit(goalUnit);
		Measure upperBound = calculateUpperBound(goal, referenceValue);
		if (upperBound != null) {
			upperBound = upperBound.toUnit(goalUnit);
		}
		Measure lowerBound = calculateLowerBound(goal, referenceValue);
		if (lowerBound != null) {
			lowerBound = lowerBound.toUnit(goalUnit);
		}
		// Out of upper bound:
		if (upperBound != null) {
			// Overshoot is shifted up by one so it lands above the pass band: a value of 212
			// against an upper bound of 210 gives 2 + 1 = 3, which fails.
			Measure error = convertedValue.subtract(upperBound);
			if (error.getAmount() > ZERO) {
				return error.add(new Measure(ONE, convertedValue.getUnit()));
			}
		}
		// Out of lower bound:
		if (lowerBound != null) {
			// Undershoot stays negative, so it falls below the band: 198 against a lower bound of
			// 200 gives -2, which fails.
			Measure error = convertedValue.subtract(lowerBound);
			if (error.getAmount() < ZERO) {
				return error;
			}
		}
		// A one-sided goal whose value is inside its single bound has no span to scale against.
		if ((lowerBound == null) || (upperBound == null)) {
			// No error value calculate-able; simple pass/fail:
			return null;
		}
		// Relative position of the value between the bounds:
		double validPercentage = (convertedValue.getAmount() - lowerBound.getAmount())
				/ (upperBound.getAmount() - lowerBound.getAmount());
		// The result is a unitless fraction: 205 between 200 and 210 gives 0.5.
		return new Measure(validPercentage, Unit.NUMBER);
	}

	// private

	private static boolean invalidParameters(Goal goal, Measure actualValue, Measure referenceValue) {
		// A relative goal cannot be placed without a reference, so it counts as invalid here.
		if ((goal == null) || (actualValue == null) || (!goal.isAbsolute() && (referenceValue == null))) {
			return true;
		}
		if (!goal.hasBoundsDefined()) {
			return true;
		}
		return false;
	}

}
