/*
 * Checks a bean-temperature rate-of-rise goal whose name is given at construction. The parent's
 * calcRoRCurve turns the live curve into a RoR curve over the configured interval, in the goal's
 * unit. Each RoR point is then tested: once the RoR has reached the lower bound, dropping below it
 * fails, and any point above the upper bound fails. If no point fails, the result carries the
 * highest RoR seen. It is marked failed if the lower bound was never reached and passed otherwise.
 * In continuous mode every goal is reported as missing.
 */
package com.pelviria.roastingintelligence.model.livegoals.checkers;

import com.pelviria.roastingintelligence.model.livegoals.CheckResult;

import java.util.Map;
import java.util.SortedMap;

import org.pelviria.roastingintelligence.model.CurveData;
import org.pelviria.roastingintelligence.model.Goal;
import org.pelviria.roastingintelligence.model.Measure;

/**
 * BT RoR checker for the goal named by the given measure name.
 *
 */
public class SimpleRorChecker extends AbstractCurveChecker {

    /**
     * This is the interval converted from seconds at construction; for example 30 becomes 30000.
     */
    private final long rorIntervalMs;
    private final String measureName;
    private final boolean continuous;

    public SimpleRorChecker(String measureName, long rorIntervalSec) {
        this(measureName, rorIntervalSec, false);
    }

    public SimpleRorChecker(String measureName, long rorIntervalSec, boolean continuous) {
        super("Checker." + measureName, "beanTemperature");

        this.measureName = measureName;
        this.rorIntervalMs = rorIntervalSec * 1000;
        this.continuous = continuous;
    }

    @Override
    public boolean isGoalValid(Goal goal) {
        return super.isGoalValid(goal) && measureName.equals(goal.getName());
    }

    @Override
    protected CheckResult evaluateCurve(Goal goal, CurveData actualCurve, CurveData referenceCurve) {
        // The continuous flag is checked before any curve work, so no RoR curve is built in that
        // mode.
        if (continuous)
            return CheckResult.missing(goal);

        CurveData rorCurve = calcRoRCurve(actualCurve, 4, rorIntervalMs, unitFromGoal(goal));
        if (rorCurve == null)
            return CheckResult.missing(goal);

        final SortedMap<Long, Double> values = rorCurve.getValues();
        if (values == null || values.isEmpty())
            return CheckResult.missing(goal);

        return evaluateRoRValues(goal, values, rorCurve);
    }

    private CheckResult evaluateRoRValues(Goal goal, SortedMap<Long, Double> values, CurveData rorCurve) {
        // A null goal yields missing before its bounds are read.
        if (goal == null) {
            return CheckResult.missing(goal);
        }

        Measure upperBound = goal.getUpperBound();
        Measure lowerBound = goal.getLowerBound();
        boolean passedLowerBound = false;
        // Starting at negative infinity lets the first value replace it, and the map has already
        // been checked to be non-empty.
        Double maxRoR = Double.NEGATIVE_INFINITY;

        for (Map.Entry<Long, Double> element : values.entrySet()) {

            Double elementValue = element.getValue();

            // The flag is updated before the violation check, so the point that first reaches the
            // bound cannot fail against it; for example, with a lower bound of 5, values 3, 6 and
            // 4 set the flag at 6 and fail at 4.
            passedLowerBound = updatePassedLowerBound(lowerBound, elementValue, passedLowerBound);

            CheckResult violation = checkViolation(goal, elementValue, upperBound, lowerBound, passedLowerBound);

            if (violation != null) {
                return violation;
            }

            if ((elementValue) > maxRoR)
                maxRoR = elementValue;
        }

        return buildFinalResult(goal, lowerBound, passedLowerBound, maxRoR, rorCurve);

    }

    private static boolean updatePassedLowerBound(Measure lowerBound, Double elementValue, boolean passedLowerBound) {
        // Once set, the flag never resets; with no lower bound it stays false, which is harmless
        // because every use skips a null bound.
        if (!passedLowerBound && lowerBound != null)
            return elementValue >= lowerBound.getAmount();

        return passedLowerBound;
    }

    private static CheckResult checkViolation(Goal goal, Double elementValue, Measure upperBound,
            Measure lowerBound,
            boolean passedLowerBound) {

        // A drop below the lower bound is tested before the upper bound, and either failure
        // reports the offending value in that bound's unit.
        if (lowerBound != null && passedLowerBound && elementValue < lowerBound.getAmount())
            return CheckResult.failed(goal, new Measure(
                    elementValue, lowerBound.getUnit()));

        if (upperBound != null && elementValue > upperBound.getAmount())
            return CheckResult.failed(goal, new Measure(
                    elementValue, upperBound.getUnit()));

        return null;
    }

    private static CheckResult buildFinalResult(Goal goal, Measure lowerBound, boolean passedLowerBound,
            Double maxRoR,
            CurveData rorCurve) {

        // For example, with a lower bound of 5 and values 2, 3 and 4, the bound is never reached
        // and the result is failed with 4 in the bound's unit.
        if (lowerBound != null && !passedLowerBound) {
            return CheckResult.failed(goal, new Measure(
                    maxRoR, lowerBound.getUnit()));
        }

        // A passing result uses the RoR curve's unit, while failures use the unit of the bound
        // that was broken.
        return CheckResult.passed(goal, new Measure(
                maxRoR, rorCurve.getUnit()));
    }

}
