package org.pelviria.roastingintelligence.model.impl;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.pelviria.roastingintelligence.model.CurveModel;

/**
 * Shows at each time the mean of the source's value there and the values before it, the given
 * number of values in all (fewer at the beginning).
 */
public class MovingAverageCurveModel extends DerivedCurveModel {

    private final int _window;

    public MovingAverageCurveModel(CurveModel source, int window) {
        super(source);
        _window = window;
        refresh(true);
    }

    @Override
    protected SortedMap<Long, Double> derive() {
        TreeMap<Long, Double> values = new TreeMap<>();
        ArrayDeque<Double> window = new ArrayDeque<>(_window);
        double sum = 0;
        for (Map.Entry<Long, Double> entry : getSource().getValues().entrySet()) {
            // Null values are skipped and get no averaged value.
            if (entry.getValue() == null) {
                continue;
            }
            // Example: window 4 over 2, 3, 3, 4, 6 gives 2, 2.5, 2.67, 3 and 4.
            window.addLast(entry.getValue());
            sum += entry.getValue();
            // The window must be at least 1. With 0, every value is removed again and the mean
            // becomes 0/0, which is NaN.
            if (window.size() > _window) {
                sum -= window.removeFirst();
            }
            values.put(entry.getKey(), sum / window.size());
        }
        return values;
    }
}
