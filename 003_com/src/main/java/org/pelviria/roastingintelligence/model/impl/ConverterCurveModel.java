/*
 * Converts every source value into a fixed target unit and adds a constant offset.
 * DerivedCurveModel rebuilds the whole map on each source change, and getUnit reports the target
 * unit instead of the source's.
 */
package org.pelviria.roastingintelligence.model.impl;

import com.pelviria.util.model.Unit;

import java.math.BigDecimal;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.pelviria.roastingintelligence.model.CurveModel;

/**
 * Shows the source's values in another unit, plus an offset given in that unit.
 */
public class ConverterCurveModel extends DerivedCurveModel {

    private final Unit _unit;
    private final double _offset;

    /**
     * An offset of 0.0 gives a pure unit conversion.
     */
    public ConverterCurveModel(CurveModel source, Unit unit) {
        this(source, unit, 0.0);
    }

    public ConverterCurveModel(CurveModel source, Unit unit, double offset) {
        super(source);
        _unit = unit;
        _offset = offset;
        // Runs only after _unit and _offset are set, because derive reads both.
        refresh(true);
    }

    @Override
    public Unit getUnit() {
        return _unit;
    }

    @Override
    protected SortedMap<Long, Double> derive() {
        // Read again on every derive, so the conversion follows the source's unit as it is at that
        // moment.
        Unit sourceUnit = getSource().getUnit();
        TreeMap<Long, Double> values = new TreeMap<>();
        for (Map.Entry<Long, Double> entry : getSource().getValues().entrySet()) {
            // A null value stays null at its time, so gaps in the source survive the conversion.
            Double value = entry.getValue();
            // Example: 200 Celsius becomes 392 Fahrenheit, with an offset of 2 then 394.
            values.put(entry.getKey(), value == null ? null
                    : _unit.from(BigDecimal.valueOf(value), sourceUnit).doubleValue() + _offset);
        }
        return values;
    }
}
