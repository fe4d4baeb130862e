/*
 * Checks RoRChecker against a bean temperature curve sampled once a second and keyed in
 * milliseconds, using an absolute goal built by the goal helper. The first test places windows
 * over two slopes: one must pass, and one must fail with the steeper rise as the checked value.
 * The second gives Fahrenheit bounds to a Celsius curve that has one null reading, and expects the
 * rise converted into the goal's unit.
 */
package com.pelviria.roastingintelligence.model.livegoals.checkers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviria.roastingintelligence.model.livegoals.CheckResult;
import com.pelviria.util.model.Unit;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.model.Goal;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.impl.StandardCurveModel;

class RoRCheckerTest {

    private static Goal goal(long startTime, long endTime) {
        Goal goal = new Goal();
        goal.setName("beanRoR");
        goal.setAbsolute(true);
        goal.setLowerBound(new Measure(5, Unit.CELSIUS));
        goal.setUpperBound(new Measure(15, Unit.CELSIUS));
        goal.setStartTime(startTime);
        goal.setEndTime(endTime);
        return goal;
    }

    @Test
    void failsOnlyWhereTheRiseInTheWindowIsTooSteep() {
        // 18 C per 30 s during the first minute, then 9 C per 30 s
        StandardCurveModel curve = new StandardCurveModel("beanTemperature", Unit.CELSIUS);
        for (long s = 0; s <= 180; s++) {
            // The two slopes meet at 60 s (100 + 0.6 × 60 = 136), so the curve has no jump there.
            // Over 30 s the rise is 0.6 × 30 = 18 C before that point and 0.3 × 30 = 9 C after it.
            curve.getValues().put(s * 1000, s <= 60 ? 100 + 0.6 * s : 136 + 0.3 * (s - 60));
        }
        RoRChecker checker = new RoRChecker();

        // The 90–150 s window lies wholly in the 9 C slope, inside 5..15. The window from 30 s
        // also takes in 30–60 s, where the 18 C rise is above the upper bound of 15.
        assertTrue(checker.evaluate(goal(90000L, 150000L), curve, null).isPassed());
        CheckResult result = checker.evaluate(goal(30000L, 150000L), curve, null);
        assertTrue(result.isFailed());
        assertEquals(18.0, result.getCheckedValue().getAmount(), 1e-9);
    }

    @Test
    void skipsAMissingSampleWhenTheGoalIsInAnotherUnit() {
        // 9 C per 30 s throughout, with no reading at 1:45; the goal is in Fahrenheit
        StandardCurveModel curve = new StandardCurveModel("beanTemperature", Unit.CELSIUS);
        for (long s = 0; s <= 180; s++) {
            curve.getValues().put(s * 1000, s == 105 ? null : 100 + 0.3 * s);
        }
        Goal goal = goal(90000L, 150000L);
        goal.setLowerBound(new Measure(9, Unit.FAHRENHEIT));
        goal.setUpperBound(new Measure(27, Unit.FAHRENHEIT));

        CheckResult result = new RoRChecker().evaluate(goal, curve, null);
        assertTrue(result.isPassed());
        // As a temperature difference, 9 C is 9 × 1.8 = 16.2 F, with no 32 offset, and that lies
        // within 9..27 F.
        assertEquals(16.2, result.getCheckedValue().getAmount(), 1e-6);
    }
}
