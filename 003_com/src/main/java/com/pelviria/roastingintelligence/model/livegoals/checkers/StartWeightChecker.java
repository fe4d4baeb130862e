/*
 * Supplies the roast's start weight as the measure for goals named "startWeight". The evaluate
 * override only delegates to the parent, so the comparison is CompletedOnPassedOrFailedChecker's.
 */
package com.pelviria.roastingintelligence.model.livegoals.checkers;

import com.pelviria.roastingintelligence.model.livegoals.CheckResult;

import org.pelviria.roastingintelligence.model.Goal;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.MeasurementModel;
import org.pelviria.roastingintelligence.model.Roast;

/**
 * Goal startWeight.
 */
public class StartWeightChecker extends CompletedOnPassedOrFailedChecker {

    public StartWeightChecker() {
        // The default constructor turns continuous evaluation off.
        this(false);
    }

    public StartWeightChecker(boolean continuousEvaluation) {
        super("Checker.startWeight", continuousEvaluation);
    }

    @Override
    public CheckResult evaluate(Goal goal, Measure actualValue, Measure referenceValue) {
        return super.evaluate(goal, actualValue, referenceValue);
    }


    @Override
    public boolean isGoalValid(Goal goal) {
        // The name is compared only after the parent's validation succeeds.
        return super.isGoalValid(goal) && "startWeight".equals(goal.getName());
    }

    @Override
    protected Measure computeMeasure(Roast roast, MeasurementModel measurementModel) {
        return roast.getStartWeight();
    }

}
