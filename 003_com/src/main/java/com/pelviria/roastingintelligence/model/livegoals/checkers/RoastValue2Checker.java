package com.pelviria.roastingintelligence.model.livegoals.checkers;

import org.pelviria.roastingintelligence.model.Goal;

/**
 * Goal roastValue2.
 */
public class RoastValue2Checker extends MeasureChecker {

    public RoastValue2Checker() {
        this(false);
    }

    public RoastValue2Checker(boolean continuousEvaluation) {
        super("Checker.roastValue2", continuousEvaluation);
    }

    @Override
    public boolean isGoalValid(Goal goal) {
        // The inherited checks run first, so a null goal never reaches getName().
        return super.isGoalValid(goal) && "roastValue2".equals(goal.getName());
    }

    @Override
    protected String getMeasureName() {
        return "roastValue2";
    }

}
