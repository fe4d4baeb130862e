package org.pelviria.roastingintelligence.model.impl;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.util.Smoothing;

/**
 * The rate of rise (RoR) of the source: at each time, the rise since the last value at least the
 * smoothing's interval earlier, per minute, in the source's unit (e.g. Celsius per minute). Times
 * less than the interval after the first value have none.
 */
public class RorCurveModel extends DerivedCurveModel {

    /**
     * Milliseconds per minute, as the times are in ms.
     */
    private static final double MINUTE = 60000.0;

    private final long _interval;

    public RorCurveModel(CurveModel source, Smoothing smoothing) {
        super(source);
        _interval = smoothing.getInterval();
        refresh(true);
    }

    @Override
    protected SortedMap<Long, Double> derive() {
        SortedMap<Long, Double> source = getSource().getValues();
        TreeMap<Long, Double> values = new TreeMap<>();
        for (Map.Entry<Long, Double> entry : source.entrySet()) {
            // The bound is exclusive, so the +1 keeps keys up to key - interval. Example: interval
            // 30000 and entry at 60000 give the keys up to 30000.
            SortedMap<Long, Double> head = source.headMap(entry.getKey() - _interval + 1);
            // A null at either end skips this time rather than computing a rise across a gap.
            if (head.isEmpty() || entry.getValue() == null || head.get(head.lastKey()) == null) {
                continue;
            }
            // Example: 150.0 at 60000 and 145.0 at 30000 give 10.0 per minute.
            long reference = head.lastKey();
            values.put(entry.getKey(), (entry.getValue() - head.get(reference)) * MINUTE / (entry.getKey() - reference));
        }
        return values;
    }
}
