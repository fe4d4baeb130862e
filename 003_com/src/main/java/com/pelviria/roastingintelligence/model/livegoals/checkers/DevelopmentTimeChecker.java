/*
 * Measures development time as the roast's duration minus the time of the firstCrack event taken
 * from a RoastingModel. The result is converted to the DURATION unit. When the model is not a
 * RoastingModel, or either time is missing, it falls back to the roast's stored developmentTime
 * measure. The static getDevelopmentTime is also used by DevelopmentTimeRatioChecker.
 */
package com.pelviria.roastingintelligence.model.livegoals.checkers;

import com.pelviria.roastingintelligence.model.livegoals.CheckResult;
import com.pelviria.util.model.Unit;

import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.model.Goal;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.MeasurementModel;
import org.pelviria.roastingintelligence.model.Roast;

public class DevelopmentTimeChecker extends MeasureChecker {
	
	// ------ CONSTRUCTORS ------
	
	public DevelopmentTimeChecker() {
		super("Checker.developmentTime");
	}

	// ------ OVERRIDDEN PUBLIC METHODS ------

	@Override
	public boolean isGoalValid(Goal goal) {
		// The MeasureChecker checks run first, and the goal name must then be exactly
		// developmentTime.
		return super.isGoalValid(goal) && "developmentTime".equals(goal.getName());
	}

	@Override
	public CheckResult evaluate(Goal goal, Measure actualValue, Measure referenceValue) {
		CheckResult evaluation = super.evaluate(goal, actualValue, referenceValue);
		// A passed or failed result keeps its status; only its evaluation is set back to ongoing.
		return (!evaluation.isPassed() && !evaluation.isFailed()) ? evaluation : CheckResult.passed(evaluation);
	}

	// ------ OVERRIDDEN PROTECTED METHODS ------

	@Override
	protected Measure computeMeasure(Roast roast, MeasurementModel model) {
		// Only a RoastingModel exposes event times, so other models go straight to the stored
		// measure.
		if (model instanceof RoastingModel roastingModel) {
			Long developmentTime = getDevelopmentTime(roast, roastingModel);
			if (developmentTime != null) {
				// The difference is in milliseconds and is converted to the DURATION unit.
				return new Measure(developmentTime, Unit.MILLISECOND).toUnit(Unit.DURATION);
			}
		}
		return roast.getMeasures().get(getMeasureName());
	}

	@Override
	protected String getMeasureName() {
		return "developmentTime";
	}

	// ------ STATIC PUBLIC METHOD ------

	public static Long getDevelopmentTime(Roast roast, RoastingModel roastingModel) {
		// With a duration of 600000 ms and first crack at 480000 this returns 120000. If either
		// value is null the result is null.
		Long duration = roast.getDuration();
		Long firstCrackTime = roastingModel.getEventTime("firstCrack");
		return ((duration != null) && (firstCrackTime != null)) ? duration - firstCrackTime : null;
	}

}
