/*
 * Checks a bean rate-of-rise goal against the live beanTemperature curve between the goal's start
 * and end times. The curve is converted to the goal's unit, or kept in its own unit when the goal
 * gives none, and then walked in time order. For each point, the rise over the preceding 30
 * seconds goes into a rolling window of four values. The mean of that window is evaluated while
 * the point lies inside the goal window. The first evaluation that does not pass ends the walk;
 * otherwise the last evaluation inside the window is returned, or missing if there was none.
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
import org.jetbrains.annotations.NotNull;

/**
 * Goal beanRoR.
 *
 */
public class RoRChecker extends AbstractCurveChecker {

    public RoRChecker() {
        super("Checker.beanRoR", "beanTemperature");
    }

    @Override
    public boolean isGoalValid(Goal goal) {
        // Both times are required because every point's timestamp is compared against the start
        // and the end.
        return super.isGoalValid(goal)
                && "beanRoR".equals(goal.getName()) && goal.getStartTime() != null && goal.getEndTime() != null;
    }

    @Override
    public boolean isTimeBound() {
        return true;
    }

    @Override
    protected CheckResult evaluateCurve(Goal goal, CurveData actualCurve, CurveData referenceCurve) {

        Unit goalUnit = unitFromGoal(goal);

        if (goalUnit == null) {
            goalUnit = actualCurve.getUnit();
        }

        CurveData curveInGoalUnit = getCurveInUnit(actualCurve, goalUnit);
        if (curveInGoalUnit == null)
            return CheckResult.missing(goal);

        final SortedMap<Long, Double> values = curveInGoalUnit.getValues();

        if (values == null || values.isEmpty())
            return CheckResult.missing(goal);

        return evaluateCurve(goal, values, goalUnit);
    }

    @NotNull
    private CheckResult evaluateCurve(Goal goal, SortedMap<Long, Double> values, Unit goalUnit) {
        // A window of 4 keeps only the four most recent rises, so getMean averages at most four
        // values.
        final DescriptiveStatistics stats = new DescriptiveStatistics(4);
        CheckResult evaluation = null;

        for (Map.Entry<Long, Double> element : values.entrySet()) {
            Long time = element.getKey();
            Double value = element.getValue();

            Measure movingAverage = computeMovingAverage(value, time, values, stats, goalUnit);
            // Points that cannot be evaluated return the previous result unchanged, so the last
            // evaluation inside the window is carried forward.
            evaluation = evaluateAtTime(goal, time, movingAverage, evaluation);

            if (evaluation != null && !evaluation.isPassed())
                return evaluation;

            // The walk stops at the first point at or after the end time, so later points are
            // never read.
            if (goal != null && time.compareTo(goal.getEndTime()) >= 0)
                break;
        }

        // No rise was ever added, for example when the curve covers less than 30 seconds.
        if (stats.getN() == 0)
            return CheckResult.missing(goal);

        return evaluation != null ? evaluation : CheckResult.missing(goal);
    }

    // Rise over the last 30 seconds, averaged over a window of 4 values
    private Measure computeMovingAverage(Double value, Long time, SortedMap<Long, Double> values,
            DescriptiveStatistics stats, Unit goalUnit) {

        // Times are in milliseconds, and points before 30000 have no full 30-second lookback.
        if (value == null || time < 30000L)
            return null;

        // If no earlier value is found, the point is skipped without touching the window; for
        // example, 150 at 60000 against 120 at 30000 adds a rise of 30, and with earlier rises 28,
        // 29 and 31 the mean is 29.5.
        Double referenceValue = getValueAt(values, time - 30000L);

        if (referenceValue == null)
            return null;

        stats.addValue(value - referenceValue);

        return new Measure(stats.getMean(), goalUnit);
    }

    private CheckResult evaluateAtTime(Goal goal, Long time, Measure movingAverage,
            CheckResult previousEvaluation) {

        // The average is computed before this window test, so rises from before the start time
        // still fill the rolling window.
        if (goal != null && (movingAverage == null || time.compareTo(goal.getStartTime()) < 0
                || time.compareTo(goal.getEndTime()) > 0))
            return previousEvaluation;

        return evaluate(goal, movingAverage, null);
    }

}
