/*
 * Reports weight loss as a percentage for goals named "weightLoss", derived from the roast's
 * weight change through the static helper, which can be called without a checker instance.
 */
package com.pelviria.roastingintelligence.model.livegoals.checkers;

import com.pelviria.util.model.Unit;

import org.pelviria.roastingintelligence.model.Goal;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.MeasurementModel;
import org.pelviria.roastingintelligence.model.Roast;

/**
 * Goal weightLoss.
 *
 */
public class WeightLossChecker extends CompletedOnPassedOrFailedChecker {

    /**
     * The result is null unless both the start and end weights are set, so getWeightChange is only
     * called when both exist; the change is negated and scaled, so a change of -0.15 gives 15
     * percent.
     */
    public static Measure getWeightLoss(Roast roast) {
        return roast.getStartWeight() == null || roast.getEndWeight() == null ? null
                : new Measure(-100 * roast.getWeightChange(), Unit.PERCENT);
    }

    public WeightLossChecker() {
        // The default constructor turns continuous evaluation off.
        this(false);
    }

    public WeightLossChecker(boolean continuousEvaluation) {
        super("Checker.weightLoss", continuousEvaluation);
    }

    @Override
    public boolean isGoalValid(Goal goal) {
        // The name is compared only after the parent's validation succeeds.
        return super.isGoalValid(goal) && "weightLoss".equals(goal.getName());
    }

    @Override
    protected Measure computeMeasure(Roast roast, MeasurementModel measurementModel) {
        return getWeightLoss(roast);
    }

}
