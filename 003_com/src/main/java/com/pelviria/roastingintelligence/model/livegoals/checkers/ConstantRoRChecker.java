/*
 * Flags a bean-temperature rate of rise that stays too flat. The RoR is built in Celsius with a
 * 23-point moving mean and then scanned with a rolling 60-point variance window. The goal must be
 * named constantRoR with no bounds, and no reference value is used.
 */
package com.pelviria.roastingintelligence.model.livegoals.checkers;

import com.pelviria.roastingintelligence.model.livegoals.CheckResult;
import com.pelviria.util.model.Unit;

import java.util.Map;
import java.util.SortedMap;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.pelviria.roastingintelligence.model.CurveData;
import org.pelviria.roastingintelligence.model.Goal;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;

/**
 * Fails if the variance of the RoR curve (averaged over {@link ConstantRoRChecker#ROR_MEAN_WINDOW ROR_MEAN_WINDOW}
 * values) over the last {@link ConstantRoRChecker#VARIANCE_WINDOW VARIANCE_WINDOW} values is below
 * {@link ConstantRoRChecker#ROR_VARIANCE ROR_VARIANCE}.
 */
public class ConstantRoRChecker extends AbstractCurveChecker {
	
	/**
	 * Once full, the rolling window drops its oldest value for each new one.
	 */
	private static final int VARIANCE_WINDOW = 60;

	/**
	 * Passed to calcRoRCurve as the moving-mean window size.
	 */
	private static final int ROR_MEAN_WINDOW = 23;
	
	/**
	 * Compared against the sample variance that DescriptiveStatistics reports for the window.
	 */
	private static final double ROR_VARIANCE = 0.002;

	// ------ CONSTRUCTORS ------

	public ConstantRoRChecker() {
		super("Checker.constantRoR", "beanTemperature");
	}

	// ------ OVERRIDDEN PUBLIC METHODS ------

	@Override
	public Measure getReferenceValue(Roast referenceRoast) throws NullPointerException,
			UnsupportedOperationException {
		return null;
	}

	@Override
	public boolean isGoalValid(Goal goal) {
		if (goal == null) {
			return false;
		}
		return "constantRoR".equals(goal.getName())
				&& (goal.getLowerBound() == null)
				&& (goal.getUpperBound() == null);
	}

	// ------ OVERRIDDEN PROTECTED METHODS ------

	@Override
	protected CheckResult evaluateCurve(Goal goal, CurveData actualCurve, CurveData referenceCurve) {
		// Calculate the RoR curve in Celsius:
		CurveData rorCurve = calcRoRCurve(actualCurve, ROR_MEAN_WINDOW, Unit.CELSIUS);
		if (rorCurve == null) {
			return CheckResult.missing(goal);
		}
		SortedMap<Long, Double> values = rorCurve.getValues();
		if ((values == null) || values.isEmpty()) {
			return CheckResult.missing(goal);
		}
		
		DescriptiveStatistics stats = new DescriptiveStatistics(VARIANCE_WINDOW);
		for (Map.Entry<Long, Double> element : values.entrySet()) {
			Double value = element.getValue();
			stats.addValue(value);
			// Nothing is tested until 60 RoR values have accrued, so a curve with fewer RoR points
			// always passes.
			if (stats.getN() >= VARIANCE_WINDOW) {
				double variance = stats.getVariance();
				if (variance < ROR_VARIANCE) {
					return CheckResult.failed(goal);
				}
			}
		}
		return CheckResult.passed(goal);
	}
}
