package org.pelviria.roastingintelligence.model.impl;

import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Supplier;

import org.pelviria.roastingintelligence.model.CurveModel;

/**
 * Shows the source's values, but from the start to the end time (both inclusive, given by the
 * suppliers at each call) the values of the overwriting model instead, if it has any there. While a
 * supplier gives null, the source's values are shown unchanged. It passes on the source's changes
 * only.
 */
public class OverwriteCurveModel extends FacadeCurveModel {

    private final CurveModel _overwrite;
    private final Supplier<Long> _startTime;
    private final Supplier<Long> _endTime;

    public OverwriteCurveModel(CurveModel source, CurveModel overwrite, Supplier<Long> startTime,
            Supplier<Long> endTime) {
        // Only the source is listened to; changes of the overwriting model fire nothing here.
        super(source);
        _overwrite = overwrite;
        _startTime = startTime;
        _endTime = endTime;
    }

    @Override
    public SortedMap<Long, Double> getValues() {
        Long startTime = _startTime.get();
        Long endTime = _endTime.get();
        // A reversed window counts like a missing one.
        if (startTime == null || endTime == null || startTime > endTime) {
            return getSource().getValues();
        }
        // The +1 makes the end time inclusive.
        SortedMap<Long, Double> overwrite = _overwrite.getValues().subMap(startTime, endTime + 1);
        // An empty range in the overwriting model leaves the source's values there unchanged.
        if (overwrite.isEmpty()) {
            return getSource().getValues();
        }
        // Example: source 1..10 s, overwrite 5..12 s, window 6..10 s: source 1..5 s, then overwrite
        // 6..10 s.
        TreeMap<Long, Double> values = new TreeMap<>(getSource().getValues());
        values.subMap(startTime, endTime + 1).clear();
        values.putAll(overwrite);
        return values;
    }
}
