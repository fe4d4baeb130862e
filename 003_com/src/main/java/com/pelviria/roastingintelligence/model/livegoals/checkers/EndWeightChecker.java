/*
 * Supplies the roast's end weight as the measure for goals named "endWeight"; when the goal counts
 * as completed, passed or failed follows the parent class.
 */
package com.pelviria.roastingintelligence.model.livegoals.checkers;

import org.pelviria.roastingintelligence.model.Goal;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.MeasurementModel;
import org.pelviria.roastingintelligence.model.Roast;

/**
 * Goal endWeight.
 */
public class EndWeightChecker extends CompletedOnPassedOrFailedChecker {

    public EndWeightChecker() {
        // The default constructor turns continuous evaluation off.
        this(false);
    }

    public EndWeightChecker(boolean continuousEvaluation) {
        super("Checker.endWeight", continuousEvaluation);
    }


    @Override
    public boolean isGoalValid(Goal goal) {
        // The name is compared only after the parent's validation succeeds.
        return super.isGoalValid(goal) && "endWeight".equals(goal.getName());
    }

    @Override
    protected Measure computeMeasure(Roast roast, MeasurementModel measurementModel) {
        return roast.getEndWeight();
    }

}
