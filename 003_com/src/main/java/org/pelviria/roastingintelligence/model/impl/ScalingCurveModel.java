package org.pelviria.roastingintelligence.model.impl;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.pelviria.roastingintelligence.model.CurveModel;

/**
 * Shows a rate per minute (the RoR) per the given number of seconds, the user's time expression:
 * 10.0 per minute is 5.0 per 30 s.
 */
public class ScalingCurveModel extends DerivedCurveModel {

    private final double _factor;

    public ScalingCurveModel(CurveModel source, int seconds) {
        super(source);
        // 60.0 keeps the division in floating point; an integer 60 would turn 30 s into a factor
        // of 0.
        _factor = seconds / 60.0;
        refresh(true);
    }

    @Override
    protected SortedMap<Long, Double> derive() {
        TreeMap<Long, Double> values = new TreeMap<>();
        for (Map.Entry<Long, Double> entry : getSource().getValues().entrySet()) {
            // Nulls stay null so the gaps of the source remain gaps.
            values.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue() * _factor);
        }
        return values;
    }
}
