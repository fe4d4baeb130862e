package org.pelviria.roastingintelligence.model.impl;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.LongUnaryOperator;

import org.pelviria.roastingintelligence.model.CurveModel;

/**
 * Shows the source's values at times moved by the given function, e.g. t -> t - start to count
 * from a start.
 */
public class OffsetCurveModel extends DerivedCurveModel {

    private final LongUnaryOperator _offset;

    public OffsetCurveModel(CurveModel source, LongUnaryOperator offset) {
        super(source);
        _offset = offset;
        refresh(true);
    }

    @Override
    protected SortedMap<Long, Double> derive() {
        TreeMap<Long, Double> values = new TreeMap<>();
        for (Map.Entry<Long, Double> entry : getSource().getValues().entrySet()) {
            // If the function maps two times to the same time, the later source value overwrites
            // the earlier one.
            values.put(_offset.applyAsLong(entry.getKey()), entry.getValue());
        }
        return values;
    }
}
