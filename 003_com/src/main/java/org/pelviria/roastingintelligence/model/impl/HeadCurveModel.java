package org.pelviria.roastingintelligence.model.impl;

import java.util.SortedMap;
import java.util.function.Supplier;

import org.pelviria.roastingintelligence.model.CurveModel;

/**
 * Shows the source's values before the time the supplier gives at each call; all of them while it
 * gives null.
 */
public class HeadCurveModel extends FacadeCurveModel {

    private final Supplier<Long> _endTime;

    public HeadCurveModel(CurveModel source, Supplier<Long> endTime) {
        super(source);
        _endTime = endTime;
    }

    @Override
    public SortedMap<Long, Double> getValues() {
        Long endTime = _endTime.get();
        // The supplier is asked on every call and the end time itself is excluded. A change of the
        // end time fires no event.
        return endTime == null ? getSource().getValues() : getSource().getValues().headMap(endTime);
    }
}
