package org.pelviria.roastingintelligence.model.impl;

import com.pelviria.util.model.Unit;

import java.util.Date;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.pelviria.roastingintelligence.model.CurveModel;

/**
 * A root model: holds the values put into it. Whoever changes the values tells the listeners with
 * fireCurveChanged.
 */
public class StandardCurveModel extends AbstractCurveModel {

    private final String _name;
    private final Date _zeroPoint;
    private final Unit _unit;
    /**
     * Not synchronized: a reader copying it on another thread can meet a
     * ConcurrentModificationException while it changes.
     */
    private final TreeMap<Long, Double> _values = new TreeMap<>();

    /**
     * A model of absolute times (the zero point is 1970-01-01).
     */
    public StandardCurveModel(String name, Unit unit) {
        this(name, new Date(0L), unit);
    }

    public StandardCurveModel(String name, Date zeroPoint, Unit unit) {
        _name = name;
        _zeroPoint = zeroPoint;
        _unit = unit;
    }

    @Override
    public String getName() {
        return _name;
    }

    @Override
    public Date getZeroPoint() {
        return _zeroPoint;
    }

    @Override
    public Unit getUnit() {
        return _unit;
    }

    /**
     * The values themselves, to be changed by the caller.
     */
    @Override
    public SortedMap<Long, Double> getValues() {
        // The live map, not a copy; a change through it reaches the listeners only when
        // fireCurveChanged is called.
        return _values;
    }

    /**
     * Replaces the values by copies of the given ones.
     */
    public void setValues(Map<Long, Double> values) {
        // The argument must not be this model's own map: clear runs first and would empty it. A
        // reader between the two calls sees no values.
        _values.clear();
        _values.putAll(values);
    }

    @Override
    public CurveModel getRootModel() {
        return this;
    }
}
