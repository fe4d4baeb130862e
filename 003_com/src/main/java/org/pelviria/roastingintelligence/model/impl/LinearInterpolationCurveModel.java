package org.pelviria.roastingintelligence.model.impl;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.pelviria.roastingintelligence.model.CurveModel;

/**
 * Shows the source's values plus, in gaps longer than a second, linearly interpolated values at
 * every full second between them.
 */
public class LinearInterpolationCurveModel extends DerivedCurveModel {

    private static final long STEP = 1000L;

    public LinearInterpolationCurveModel(CurveModel source) {
        super(source);
        refresh(true);
    }

    @Override
    protected SortedMap<Long, Double> derive() {
        TreeMap<Long, Double> values = new TreeMap<>();
        Map.Entry<Long, Double> previous = null;
        for (Map.Entry<Long, Double> entry : getSource().getValues().entrySet()) {
            // No values are interpolated next to a null value.
            if (previous != null && previous.getValue() != null && entry.getValue() != null) {
                // Example: 100.0 at 500 and 103.0 at 3500 give 100.5 at 1000, 101.5 at 2000 and
                // 102.5 at 3000.
                double k = (entry.getValue() - previous.getValue()) / (entry.getKey() - previous.getKey());
                // floorDiv rounds down for negative times too. Example: -1500 starts at -1000. The
                // limit t < key keeps the source's own time from being written twice.
                for (long t = Math.floorDiv(previous.getKey(), STEP) * STEP + STEP; t < entry.getKey(); t += STEP) {
                    values.put(t, previous.getValue() + k * (t - previous.getKey()));
                }
            }
            // Source values are always kept, null values too.
            values.put(entry.getKey(), entry.getValue());
            previous = entry;
        }
        return values;
    }
}
