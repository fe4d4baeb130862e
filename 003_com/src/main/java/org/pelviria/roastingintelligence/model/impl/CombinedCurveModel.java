package org.pelviria.roastingintelligence.model.impl;

import java.util.SortedMap;
import java.util.TreeMap;

import org.pelviria.roastingintelligence.model.CurveModel;

/**
 * Shows the values of the first model, continued by the values of the second model after the
 * first one's last time (e.g. the measured curve and its prediction). It listens to the first
 * model; to follow the second one, add it as listener there.
 */
public class CombinedCurveModel extends DerivedCurveModel {

    private final CurveModel _continuation;

    public CombinedCurveModel(CurveModel source, CurveModel continuation) {
        super(source);
        _continuation = continuation;
        // Must come after the continuation is set, because derive reads it.
        refresh(true);
    }

    @Override
    protected SortedMap<Long, Double> derive() {
        SortedMap<Long, Double> first = getSource().getValues();
        TreeMap<Long, Double> values = new TreeMap<>(first);
        SortedMap<Long, Double> second = _continuation.getValues();
        // The +1 is needed because tailMap includes its start. Example: if the first model ends at
        // 5000, the second adds values from 5001 on. When the first is empty, the second is shown
        // in full.
        values.putAll(first.isEmpty() ? second : second.tailMap(first.lastKey() + 1));
        return values;
    }
}
