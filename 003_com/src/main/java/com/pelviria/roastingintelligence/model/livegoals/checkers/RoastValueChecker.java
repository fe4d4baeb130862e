package com.pelviria.roastingintelligence.model.livegoals.checkers;

import org.pelviria.roastingintelligence.model.Goal;

/**
 * Goal roastValue.
 *
 */
public class RoastValueChecker extends MeasureChecker {

    public RoastValueChecker() {
        this(false);
    }

    public RoastValueChecker(boolean continuousEvaluation) {
        super("Checker.roastValue", continuousEvaluation);
    }

    @Override
    public boolean isGoalValid(Goal goal) {
        // The inherited checks run first, so a null goal never reaches getName().
        return super.isGoalValid(goal) && "roastValue".equals(goal.getName());
    }

    @Override
    protected String getMeasureName() {
        return "roastValue";
    }

}
