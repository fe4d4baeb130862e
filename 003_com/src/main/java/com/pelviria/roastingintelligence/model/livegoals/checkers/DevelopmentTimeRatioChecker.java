/*
 * Measures the development time ratio. When the model is a RoastingModel and a development time
 * can be derived, the RoastingModel computes the ratio from the roast duration and that time.
 * Otherwise the roast's stored developmentTimeRatio measure is used. Evaluation keeps passed and
 * failed statuses in the same way as DevelopmentTimeChecker.
 */
package com.pelviria.roastingintelligence.model.livegoals.checkers;

import com.pelviria.roastingintelligence.model.livegoals.CheckResult;

import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.model.Goal;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.MeasurementModel;
import org.pelviria.roastingintelligence.model.Roast;

public class DevelopmentTimeRatioChecker extends MeasureChecker {
	
	// ------ CONSTRUCTORS ------
	
	public DevelopmentTimeRatioChecker() {
		super("Checker.developmentTimeRatio");
	}

	// ------ OVERRIDDEN PUBLIC METHODS ------

	@Override
	public boolean isGoalValid(Goal goal) {
		// The MeasureChecker checks run first, and the goal name must then be exactly
		// developmentTimeRatio.
		return super.isGoalValid(goal) && "developmentTimeRatio".equals(goal.getName());
	}

	@Override
	public CheckResult evaluate(Goal goal, Measure actualValue, Measure referenceValue) {
		CheckResult evaluation = super.evaluate(goal, actualValue, referenceValue);
		// A passed or failed result keeps its status, the same as in DevelopmentTimeChecker.
		return (!evaluation.isPassed() && !evaluation.isFailed()) ? evaluation : CheckResult.passed(evaluation);
	}

	// ------ OVERRIDDEN PROTECTED METHODS ------

	@Override
	protected Measure computeMeasure(Roast roast, MeasurementModel model) {
		if (model instanceof RoastingModel roastingModel) {
			// This reuses the duration-minus-first-crack calculation, so both checkers agree on
			// the development time.
			Long developmentTime = DevelopmentTimeChecker.getDevelopmentTime(roast, roastingModel);
			if (developmentTime != null) {
				// The ratio comes from calcDevelopmentTimeRatio, given the total duration and the
				// development time.
				return roastingModel.calcDevelopmentTimeRatio(roast.getDuration(), developmentTime);
			}
		}
		// This fallback covers models without event times and roasts missing a duration or first
		// crack.
		return roast.getMeasures().get(getMeasureName());
	}

	@Override
	protected String getMeasureName() {
		return "developmentTimeRatio";
	}

}
