package org.pelviria.roastingintelligence.model.impl;

import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

import org.pelviria.roastingintelligence.model.CurveModel;

/**
 * Shows the source's values as steps: each value holds until 1 ms before the next one, so a line
 * through the points rises or falls vertically.
 */
public class StepCurveModel extends DerivedCurveModel {

    public StepCurveModel(CurveModel source) {
        super(source);
        refresh(true);
    }

    @Override
    protected SortedMap<Long, Double> derive() {
        TreeMap<Long, Double> values = new TreeMap<>();
        Map.Entry<Long, Double> previous = null;
        for (Map.Entry<Long, Double> entry : getSource().getValues().entrySet()) {
            // Example: 50 at 0 and 60 at 5000 give 50 at 0, 50 at 4999 and 60 at 5000.
            if (previous != null && entry.getKey() - 1 > previous.getKey()
                    && !Objects.equals(previous.getValue(), entry.getValue())) {
                values.put(entry.getKey() - 1, previous.getValue());
            }
            values.put(entry.getKey(), entry.getValue());
            previous = entry;
        }
        return values;
    }
}
