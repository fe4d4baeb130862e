/*
 * Fails a roast once the bean temperature's rate of rise, after having been positive, drops to
 * zero or below. The goal must be named constantBeanTemp and carry no bounds, and no reference
 * value is used. The rate of rise comes from calcRoRCurve with the default moving window, in the
 * goal's unit. For a valid goal with no bounds that unit is null, so the curve keeps its own unit.
 */
package com.pelviria.roastingintelligence.model.livegoals.checkers;

import com.pelviria.roastingintelligence.model.livegoals.CheckResult;

import java.util.Map;
import java.util.SortedMap;

import org.pelviria.roastingintelligence.model.CurveData;
import org.pelviria.roastingintelligence.model.Goal;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;

public class ConstantBeanTempChecker extends AbstractCurveChecker {
	
	// ------ CONSTRUCTORS ------

	public ConstantBeanTempChecker() {
		// The checker always reads the curve named beanTemperature.
		super("Checker.constantBeanTemp", "beanTemperature");
	}

	// ------ PUBLIC CONSTANTS ------

	public static final double ZERO = 0.0;

	// ------ OVERRIDDEN PUBLIC METHODS ------

	@Override
	public Measure getReferenceValue(Roast referenceRoast) throws NullPointerException,
			UnsupportedOperationException {
		// The check depends only on the shape of the curve, so there is no reference value.
		return null;
	}

	@Override
	public boolean isGoalValid(Goal goal) {
		if (goal == null) {
			return false;
		}
		// Bounds must be absent because the outcome is pass or fail by shape alone.
		return "constantBeanTemp".equals(goal.getName())
				&& (goal.getLowerBound() == null)
				&& (goal.getUpperBound() == null);
	}

	// ------ OVERRIDDEN PROTECTED METHODS ------

	@Override
	protected CheckResult evaluateCurve(Goal goal, CurveData actualCurve, CurveData referenceCurve) {
		// Calculate the RoR curve; fails as soon as the RoR drops to zero or below
		// after having been positive at least once.
		CurveData rorCurve = calcRoRCurve(actualCurve, MOVING_WINDOW_SIZE, unitFromGoal(goal));
		// calcRoRCurve gives null for a null or empty curve or one whose unit is not compatible
		// with Celsius.
		if (rorCurve == null) {
			return CheckResult.missing(goal);
		}
		SortedMap<Long, Double> values = rorCurve.getValues();
		if ((values == null) || values.isEmpty()) {
			return CheckResult.missing(goal);
		}
		// Non-positive values before the first positive one are tolerated. RoR values of -1, 2, 0
		// fail at the 0, while -1, -0.5, 3 pass.
		boolean rorWasPositiveOnce = false;
		for (Map.Entry<Long, Double> element : values.entrySet()) {
			if (element.getValue() > ZERO) {
				rorWasPositiveOnce = true;
			} else if (rorWasPositiveOnce && (element.getValue() <= ZERO)) {
				return CheckResult.failed(goal);
			}
		}
		return CheckResult.passed(goal);
	}

}
