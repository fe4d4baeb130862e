/*
 * Judges a goal by the last point of one named curve, comparing the live roast's final value with
 * the reference roast's final value unless the goal is absolute. An empty or absent live curve
 * gives a missing result. When built for continuous evaluation it reports every goal as missing,
 * so it only yields a value when evaluated once. The fullValidation flag decides whether the
 * parent's goal validation is combined with the name match.
 */
package com.pelviria.roastingintelligence.model.livegoals.checkers;

import com.pelviria.roastingintelligence.model.livegoals.CheckResult;

import java.util.SortedMap;

import org.pelviria.roastingintelligence.model.CurveData;
import org.pelviria.roastingintelligence.model.Goal;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;

public class EndChecker extends AbstractCurveChecker {

    /**
     * When true, evaluateCurve returns missing for every goal, whatever the curve holds.
     */
    private final boolean continuousEvaluation;
    private final boolean fullValidation;
    private final String goalName;

    public EndChecker(String name, String curveName, boolean continuousEvaluation, boolean fullValidation) {
        // The checker name gets a "Checker." prefix, while the goal name is kept bare for
        // matching; for example name "foo" gives checker "Checker.foo" and accepts goals named
        // "foo".
        super("Checker." + name, curveName);

        this.goalName = name;
        this.continuousEvaluation = continuousEvaluation;
        this.fullValidation = fullValidation;
    }

    @Override
    public boolean isGoalValid(Goal goal) {
        if (goal == null)
            return false;

        if (fullValidation)
            return super.isGoalValid(goal) && goalName.equals(goal.getName());

        return goalName.equals(goal.getName());
    }

    @Override
    public Measure getReferenceValue(Roast referenceRoast) throws NullPointerException, UnsupportedOperationException {
        return getLastValue(getCurve(referenceRoast));
    }

    @Override
    protected CheckResult evaluateCurve(Goal goal, CurveData actualCurve, CurveData referenceCurve) {
        // The continuous flag is tested before any values are read, so even a full curve is
        // reported as missing in that mode.
        if (actualCurve == null || continuousEvaluation)
            return CheckResult.missing(goal);

        SortedMap<Long, Double> values = actualCurve.getValues();
        if (values == null || values.isEmpty())
            return CheckResult.missing(goal);

        Measure actualValue = getLastValue(actualCurve);

        Measure referenceValue = null;
        // Absolute goals are judged on the actual value alone, so the reference curve is not read
        // and null is passed as the reference.
        if (goal != null && !goal.isAbsolute()) {
            referenceValue = getLastValue(referenceCurve);
        }

        return CheckResult.passed(evaluate(goal, actualValue, referenceValue));
    }

}
