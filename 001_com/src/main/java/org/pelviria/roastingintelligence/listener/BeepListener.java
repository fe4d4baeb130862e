/*
 * Queues a beep task at most twice during a roast. The first beep comes when the running roast
 * reaches one minute before the reference roast's first-crack comment, and the second one minute
 * before the reference roast's total duration. Each threshold is cleared once it fires, and the
 * else-if allows at most one beep per curve update, so a late first-crack beep pushes the end beep
 * to a later update.
 */
package org.pelviria.roastingintelligence.listener;

import java.util.Collection;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.commons.lang3.time.DateUtils;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.tasks.BeepTask;

public class BeepListener implements CurveModelListener {

    protected final ScheduledExecutorService executor;
    private final RoastingModel roastingModel;
    /**
     * Null when the reference roast has no "firstCrack" comment, and again after its beep has
     * fired.
     */
    private Long firstCrackThreshold;
    private Long endThreshold;

    public BeepListener(ScheduledExecutorService executor, RoastingModel roastingModel, Roast referenceRoast) {
        this.executor = executor;
        this.roastingModel = roastingModel;
        // Get first crack time if possible. Beep 1 minute before event
        final Collection<RoastingComment> comments = referenceRoast.getComments();
        for (RoastingComment comment : comments) {
            if ("firstCrack".equals(comment.getEvent())) {
                // Only the first matching comment counts; e.g. a crack at 540000 ms gives a
                // threshold of 480000.
                firstCrackThreshold = comment.getTime() - DateUtils.MILLIS_PER_MINUTE;
                break;
            }
        }

        // Beep 1 minute before the end of the reference roast
        endThreshold = referenceRoast.getDuration() - DateUtils.MILLIS_PER_MINUTE;
    }

    protected void beep() {
        executor.execute(new BeepTask(3, 900, 500));
    }

    @Override
    public void notifyCurveChanged(CurveModel source, final long time) {
        if (firstCrackThreshold != null && roastingModel.getDuration() >= firstCrackThreshold) {
            beep();
            firstCrackThreshold = null;
        } else if (endThreshold != null && roastingModel.getDuration() >= endThreshold) {
            beep();
            endThreshold = null;
        }
    }

    @Override
    public void notifyCurveChanged(CurveModel source) {
    }
}
