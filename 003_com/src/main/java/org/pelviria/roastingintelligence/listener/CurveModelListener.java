package org.pelviria.roastingintelligence.listener;

import java.util.SortedSet;

import org.pelviria.roastingintelligence.model.CurveModel;

/**
 * Is told when the values of a curve model change.
 */
public interface CurveModelListener {

    /**
     * Any number of values may have changed.
     */
    void notifyCurveChanged(CurveModel source);

    /**
     * The value at the given time (in the source's time base) was added, changed or removed.
     */
    void notifyCurveChanged(CurveModel source, long time);

    /**
     * The values at the given times changed; by default each time is passed on by itself.
     */
    default void notifyCurveChanged(CurveModel source, SortedSet<Long> times) {
        // The set is sorted, so single-time listeners see ascending times; an empty set notifies
        // nothing.
        for (Long time : times) {
            notifyCurveChanged(source, time);
        }
    }
}
