/*
 * Mirrors a source curve into its own sorted map and, each time a step closes, replaces the
 * readings inside that step with a straight line on a 1000-key grid. A step closes when a reading
 * differs from the source value at the last step time by at least the threshold, or lies at least
 * the maximum step length after it. Source events trigger either a full rebuild or a single-key
 * update, followed by notifications to this model's listeners.
 */
package org.pelviria.roastingintelligence.model.impl;

import com.pelviria.util.model.Unit;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.pelviria.roastingintelligence.listener.CurveModelListener;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.util.MathUtil;

/**
 * Interpoliert die Punkte in der Kurve
 * falls Werte über mehrere Punkte gleich sind.
 *
 */
public class DuplicateInterpolationCurveModel extends FacadeCurveModel implements
		CurveModelListener {

	private final CurveModel _source;
	private final TreeMap<Long, Double> _values = new TreeMap<Long, Double>();
	// threshold given in CELSIUS, stored in the unit of the curve
	private final double _threshold;
	private final boolean _useAverage;
	// Zeitpunkt der letzten bearbeiteten Stufe
	private Long _lastStepTime;
	private final boolean _update;
	// maximum step length in seconds
	private final int _maxStepLength;

	public DuplicateInterpolationCurveModel(final CurveModel source, final double threshold,
			final boolean useAverage, final boolean update, final int maxStepLength) {
		super(source);

		_source = source;
		assert threshold > 0;
		_threshold = Unit.FAHRENHEIT.equals(getUnit()) ? Unit.FAHRENHEIT.fromRelative(BigDecimal
				.valueOf(threshold), Unit.CELSIUS).doubleValue() : threshold;
		_useAverage = useAverage;
		_update = update;
		// Zero or negative disables the time limit; Integer.MAX_VALUE times 1000L is computed in
		// long, so it cannot overflow.
		_maxStepLength = maxStepLength > 0 ? maxStepLength : Integer.MAX_VALUE;
		// Registering before the initial rebuild means later source changes reach this model; the
		// rebuild fills _values and _lastStepTime.
		_source.addListener(this);
		notifyCurveChanged(_source);
	}

	public DuplicateInterpolationCurveModel(final CurveModel source, final double threshold,
			final boolean useAverage, final boolean update) {
		this(source, threshold, useAverage, update, 0);
	}

	public DuplicateInterpolationCurveModel(final CurveModel source, final double threshold,
			final boolean useAverage) {
		this(source, threshold, useAverage, false, 0);
	}

	public DuplicateInterpolationCurveModel(final CurveModel source, final double threshold) {
		this(source, threshold, false, false, 0);
	}

	@Override
	public CurveModel getRootModel() {
		return _source.getRootModel();
	}

	@Override
	public String getName() {
		return _source.getName();
	}

	@Override
	public Date getZeroPoint() {
		return _source.getZeroPoint();
	}

	@Override
	public Unit getUnit() {
		return _source.getUnit();
	}

	@Override
	public Double getValue(final long time) {
		return _values.get(time);
	}

	@Override
	public SortedMap<Long, Double> getValues() {
		return Collections.unmodifiableSortedMap(this._values);
	}

	public Long getLastStepTime() {
		return _lastStepTime;
	}

	/**
	 * Fills the gap between the entry just below time and time with linear values every 1000 keys,
	 * rounded to one decimal, e.g. 0→20.0 and 3000→23.0 give k=0.001 and fill 1000→21.0 and
	 * 2000→22.0; gaps of 1000 or less are left alone.
	 */
	private void interpolate(final TreeMap<Long, Double> values, final long time) {
		Map.Entry<Long, Double> previousEntry;
		double k;
		previousEntry = values.lowerEntry(time);
		if (previousEntry == null) {
			return;
		}
		if (time - previousEntry.getKey() <= 1000) {
			return;
		}
		// k = delta y / delta x
		k = (values.get(time) - previousEntry.getValue())
				/ (time - previousEntry.getKey());
		for (long t = 1000; t < time - previousEntry.getKey(); t += 1000) {
			final long filledValueKey = previousEntry.getKey() + t;
			final double filledValueValue = previousEntry.getValue() + (t * k);
			values.put(filledValueKey, MathUtil.roundHalfToEven(filledValueValue, 1));
		}
	}

	public void delete(final TreeMap<Long, Double> interpolatedValues, final Long fromKey,
			final Long toKey) {
		// The next key is fetched before removal so the walk can continue; a null fromKey removes
		// nothing and toKey itself is kept.
		for (Long key = fromKey; (key != null) && (key < toKey);) {
			final Long nextKey = interpolatedValues.higherKey(key);
			interpolatedValues.remove(key);
			key = nextKey;
		}
	}

	public void processStep(final TreeMap<Long, Double> stepValues, final TreeMap<Long, Double> interpolatedValues,
			final Long time, final Long lastStepTime) {
		// With averaging on, the step end becomes the mean of both ends' source values, e.g. 20.0
		// and 23.0 give 21.5.
		if (_useAverage && (lastStepTime != null)) {
			interpolatedValues.put(time,
					(stepValues.get(time) + stepValues.get(lastStepTime)) / 2.0);
		}
		// Keeps the step's first point and clears everything after it up to time, so the old
		// readings inside the step give way to the interpolated line.
		final Long fromKey = stepValues.higherKey(stepValues.firstKey());
		delete(interpolatedValues, fromKey, time);
		interpolate(interpolatedValues, time);
	}

	@Override
	public void notifyCurveChanged(final CurveModel source, final long time) {
		if (source.getValues().containsKey(Long.valueOf(time))) {
			_values.put(time, source.getValue(time));
			if (_lastStepTime == null) {
				_lastStepTime = time;
				return;
			}
			// Compared against the source value at the last step, not _values, because averaging
			// may have changed the stored one.
			if ((Math.abs(source.getValues().get(_lastStepTime).doubleValue()
					- _values.get(Long.valueOf(time)).doubleValue()) >= _threshold)
					|| (time - _lastStepTime >= _maxStepLength * 1000L)) {
				final TreeMap<Long, Double> stepValues = new TreeMap<Long, Double>(source
						.getValues().tailMap(_lastStepTime));
				processStep(stepValues, _values, time, _lastStepTime);
				_lastStepTime = time;
				// Each source key from the previous step time onward is announced, because the
				// step rewrote that stretch.
				for (final Long key : stepValues.keySet()) {
					fireCurveChanged(key);
				}
			} else if (_update) {
				fireCurveChanged(time);
			}
		} else if (_values.remove(Long.valueOf(time)) != null){
			fireCurveChanged(time);
		}
	}

	/**
	 * Rebuilds from scratch by replaying every source entry through the same step rule, then sends
	 * one whole-curve notification instead of per-key events.
	 */
	@Override
	public synchronized void notifyCurveChanged(final CurveModel source) {
		_values.clear();
		if (!source.getValues().isEmpty()) {
			Long lastStepTime = null;
			for (final Map.Entry<Long, Double> entry : source.getValues().entrySet()) {
				_values.put(entry.getKey(), entry.getValue());
				if (lastStepTime == null) {
					lastStepTime = entry.getKey();
					continue;
				}
				if ((Math.abs(source.getValues().get(lastStepTime).doubleValue()
						- _values.get(entry.getKey()).doubleValue()) >= _threshold)
						|| (entry.getKey() - lastStepTime >= _maxStepLength * 1000L)) {
					final TreeMap<Long, Double> stepValues = new TreeMap<Long, Double>(source
							.getValues().tailMap(lastStepTime));
					processStep(stepValues, _values, entry.getKey(), lastStepTime);
					lastStepTime = entry.getKey();
				}
			}

			_lastStepTime = lastStepTime;
		} else {
			_lastStepTime = null;
		}
		fireCurveChanged();
	}

}
