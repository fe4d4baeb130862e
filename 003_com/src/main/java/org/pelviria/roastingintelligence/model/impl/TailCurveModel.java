package org.pelviria.roastingintelligence.model.impl;

import java.util.Collections;
import java.util.SortedMap;
import java.util.function.Supplier;

import org.pelviria.roastingintelligence.model.CurveModel;

/**
 * Shows the source's values from the time the supplier gives at each call on; none while it gives
 * null.
 */
public class TailCurveModel extends FacadeCurveModel {

    private final Supplier<Long> _startTime;

    public TailCurveModel(CurveModel source, Supplier<Long> startTime) {
        super(source);
        _startTime = startTime;
    }

    @Override
    public SortedMap<Long, Double> getValues() {
        // The supplier is asked on every read so the start can move without rebuilding the model.
        Long startTime = _startTime.get();
        // tailMap includes a value at startTime itself and stays backed by the source's map.
        return startTime == null ? Collections.emptySortedMap() : getSource().getValues().tailMap(startTime);
    }
}
