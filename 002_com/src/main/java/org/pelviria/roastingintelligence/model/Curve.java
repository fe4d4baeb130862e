/*
 * Holds a time series as values sorted by time key, tagged with one unit fixed at construction.
 * The curve is itself its value map, so getValues returns the live map rather than a copy, and
 * getChargeValue reads the value at or just before the charge point.
 */
package org.pelviria.roastingintelligence.model;

import com.pelviria.util.model.Unit;

import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A curve (time series) with a fixed unit.
 */
public class Curve extends TreeMap<Long, Double> implements CurveData {

	private static final long serialVersionUID = -771484998290838684L;

	private final Unit _unit;

	public Curve(Unit unit) {
		_unit = unit;
	}

	public Curve(Curve curve) {
		super(curve);
		_unit = curve.getUnit();
	}

	@Override
	public Unit getUnit() {
		return _unit;
	}

	@Override
	public SortedMap<Long, Double> getValues() {
		return this;
	}

	@Override
	public Curve clone() {
		return (Curve) super.clone();
	}

	/**
	 * Either the last value before time 1, or the first value.
	 */
	public static Measure getChargeValue(CurveData curve) {
		if (curve == null)
			return null;
		SortedMap<Long,Double> values = curve.getValues();
		if (values == null || values.isEmpty())
			return null;
		SortedMap<Long, Double> upToCharge = values.headMap(1L);
		// headMap(1L) keeps only keys below 1, meaning time 0 and earlier; keys {-500, 0, 2000}
		// give key 0, while keys {500, 1000} leave it empty and fall back to 500.
		Long time = upToCharge.isEmpty() ? values.firstKey() : upToCharge.lastKey();
		return new Measure(values.get(time), curve.getUnit());
	}
}
