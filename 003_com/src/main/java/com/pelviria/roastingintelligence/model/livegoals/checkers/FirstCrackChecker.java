/*
 * Finds the time of the first-crack event among a roast's comments and reports it as a duration,
 * which serves as the reference value for goals named "firstCrack". The static helper can be
 * called without a checker instance.
 */
package com.pelviria.roastingintelligence.model.livegoals.checkers;

import com.pelviria.util.model.Unit;

import java.util.Objects;

import org.pelviria.roastingintelligence.model.Goal;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingComment;

/**
 * Goal firstCrack.
 *
 */
public class FirstCrackChecker extends AbstractChecker {

    public static Measure getFirstCrackMeasure(Roast roast) throws NullPointerException {
        Objects.requireNonNull(roast, "Null 'roast' parameter");

        // Only the first comment whose event is "firstCrack" counts, so later duplicates are
        // ignored; putting the literal first keeps a comment with a null event from throwing.
        final RoastingComment eventComment = roast.getComments().stream().filter(c -> "firstCrack".equals(c.getEvent()))
                .findFirst().orElse(null);

        // A roast with no such comment yields null; otherwise the comment time is read as
        // milliseconds and converted to Unit.DURATION.
        return eventComment == null
                ? null
                : new Measure(eventComment.getTime(), Unit.MILLISECOND).toUnit(Unit.DURATION);
    }

    public FirstCrackChecker() {
        super("Checker.firstCrack");
    }

    @Override
    public Measure getReferenceValue(Roast referenceRoast) throws NullPointerException {
        return getFirstCrackMeasure(referenceRoast);
    }

    @Override
    public boolean isGoalValid(Goal goal) {
        return super.isGoalValid(goal) && "firstCrack".equals(goal.getName());
    }

}
