package org.pelviria.roastingintelligence.model.impl;

import java.util.SortedMap;
import java.util.TreeMap;

import org.pelviria.roastingintelligence.model.CurveModel;

/**
 * Shows the source's values plus a point at the start and at the end time, so the curve begins and
 * ends there exactly. The added point takes the value interpolated between its neighbours, or the
 * value before it when nothing follows; nothing is added before the first value.
 */
public class StartEndPointCurveModel extends DerivedCurveModel {

    // absolute times in ms, null while not set
    private volatile Long _startTime;
    /**
     * Volatile so that a derive on another thread sees the time set last.
     */
    private volatile Long _endTime;

    public StartEndPointCurveModel(CurveModel source) {
        super(source);
        refresh(true);
    }

    public Long getStartTime() {
        return _startTime;
    }

    /**
     * @param startTime absolute time in ms
     */
    public void setStartTime(long startTime) {
        _startTime = startTime;
        refresh(true);
    }

    public Long getEndTime() {
        return _endTime;
    }

    /**
     * @param endTime absolute time in ms
     */
    public void setEndTime(long endTime) {
        _endTime = endTime;
        refresh(true);
    }

    @Override
    protected SortedMap<Long, Double> derive() {
        SortedMap<Long, Double> source = getSource().getValues();
        TreeMap<Long, Double> values = new TreeMap<>(source);
        // The source's times are relative to the zero point, the start and end times absolute.
        long zero = getZeroPoint().getTime();
        // Both points are interpolated from the source, not from values, so the start point never
        // shifts the end point.
        for (Long time : new Long[] { _startTime, _endTime }) {
            if (time != null) {
                addPoint(source, values, time - zero);
            }
        }
        return values;
    }

    private static void addPoint(SortedMap<Long, Double> source, TreeMap<Long, Double> values, long time) {
        Long lower = AbstractCurveModel.lowerKey(source, time);
        // A point already at that time is kept as it is; a time before the first value or after a
        // null gets no point.
        if (source.containsKey(time) || lower == null || source.get(lower) == null) {
            return;
        }
        double value = source.get(lower);
        SortedMap<Long, Double> tail = source.tailMap(time);
        // With nothing after, or a null after, the earlier value is held flat.
        if (!tail.isEmpty() && tail.get(tail.firstKey()) != null) {
            // Example: 100.0 at 0 and 110.0 at 2000 give 105.0 at 1000.
            long upper = tail.firstKey();
            // The time is not a key, so upper is greater than time and greater than lower, and the
            // divisor is never zero.
            value += (tail.get(upper) - value) * (time - lower) / (upper - lower);
        }
        values.put(time, value);
    }
}
