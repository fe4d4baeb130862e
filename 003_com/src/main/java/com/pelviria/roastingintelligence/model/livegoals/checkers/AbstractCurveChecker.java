package com.pelviria.roastingintelligence.model.livegoals.checkers;

import com.pelviria.roastingintelligence.model.livegoals.CheckResult;
import com.pelviria.util.model.Unit;

import java.math.BigDecimal;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.CurveData;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Goal;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.MeasurementModel;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.util.CollectionUtil;

/**
 * Checker that evaluates a named curve instead of a single value. It also supplies rate-of-rise
 * (RoR) helpers.
 */
public abstract class AbstractCurveChecker extends AbstractChecker {

	// ------ PROTECTED STATIC CONSTANTS ------

	protected static final int MOVING_WINDOW_SIZE = 4;

	protected static final long RISE_RATE_MILLIS = 30 * 1000L;

	// --- INSTANCE ---

	// ------ CONSTRUCTORS ------

	protected AbstractCurveChecker(String name, String curveName) {
		super(name);
		this.curveName = curveName;
	}

	// ------ INSTANCE FIELDS ------

	private final String curveName;

	// ------ PUBLIC METHODS ------

	@Override
	public CheckResult evaluate(Goal goal, CurveData actualCurve, CurveData referenceCurve) {
		// Empty curves are reported as missing before subclasses see them.
		if ((actualCurve == null) || (actualCurve.getValues() == null) || actualCurve.getValues().isEmpty()) {
			return CheckResult.missing(goal);
		}
		return evaluateCurve(goal, actualCurve, referenceCurve);
	}

	@Override
	public boolean isTimeBound() {
		return false;
	}

	// ------ PROTECTED METHODS ------

	protected abstract CheckResult evaluateCurve(Goal goal, CurveData actualCurve, CurveData referenceCurve);

	protected Measure getFirstValue(CurveData curve) {
		if (curve == null) {
			return null;
		}
		SortedMap<Long, Double> values = curve.getValues();
		if ((values == null) || values.isEmpty()) {
			return null;
		}
		return new Measure(values.get(values.firstKey()), curve.getUnit());
	}

	protected Measure getLastValue(CurveData curve) {
		if (curve == null) {
			return null;
		}
		SortedMap<Long, Double> values = curve.getValues();
		if ((values == null) || values.isEmpty()) {
			return null;
		}
		return new Measure(values.get(values.lastKey()), curve.getUnit());
	}

	protected Measure getValueAt(CurveData curve, long time) {
		if (curve == null) {
			return null;
		}
		return new Measure(getValueAt(curve.getValues(), time), curve.getUnit());
	}

	/**
	 * Passing null keeps the curve's own unit, and each point is still copied into a new Curve.
	 */
	protected CurveData getCurveInUnit(CurveData curve, Unit unit) {
		Unit originalUnit = curve.getUnit();
		Unit finalUnit = unit == null ? originalUnit : unit;
		Curve convertedCurve = new Curve(finalUnit);
		curve.getValues().forEach(
				(key, value) -> convertedCurve.put(key, convertValue(value, originalUnit, finalUnit)));
		return convertedCurve;
	}

	/**
	 * Calculates the RoR (Rate-of-Rise) curve for the passed <code>beanTemperature</code> input curve, with
	 * the default settings of moving window of {@link #MOVING_WINDOW_SIZE} and {@link #RISE_RATE_MILLIS}
	 * milliseconds of rise rate (gap for each individual RoR slope calculation).
	 * 
	 * @param curve
	 *            A <code>beanTemperature</code> {@link CurveData} curve.
	 * @param targetUnit
	 *            The target {@link Unit} of the RoR curve. May be <code>null</code>
	 * @return A RoR {@link CurveData} curve, in the target <code>targetUnit</code> unit but provided the
	 *         <code>curve</code> input was also a temperature curve (as in <code>°C</code> or
	 *         <code>°F</code>; see <code>convertValue</code> method)
	 */
	protected CurveData calcRoRCurve(CurveData curve, Unit targetUnit) {
		return calcRoRCurve(curve, MOVING_WINDOW_SIZE, RISE_RATE_MILLIS, targetUnit);
	}

	protected CurveData calcRoRCurve(CurveData curve, int windowSize, Unit targetUnit) {
		return calcRoRCurve(curve, windowSize, RISE_RATE_MILLIS, targetUnit);
	}

	protected CurveData calcRoRCurve(CurveData curve, int windowSize, long rorIntervalMs, Unit targetUnit) {
		// Pre-conditions:
		if (curve == null) {
			return null;
		}
		SortedMap<Long, Double> values = curve.getValues();
		if ((values == null) || values.isEmpty()) {
			return null;
		}
		Unit unit = curve.getUnit();
		// RoR only applies to curves whose unit is compatible with temperature.
		if (!unit.isCompatible(Unit.CELSIUS)) {
			return null;
		}
		// Calculate:
		return calcCurve(windowSize, rorIntervalMs, targetUnit, unit, values);
	}

	private Curve calcCurve(int windowSize, long rorIntervalMs, Unit targetUnit, Unit unit,
			SortedMap<Long, Double> values) {
		Unit tUnit = targetUnit == null ? unit : targetUnit;
		Curve rorCurve = new Curve(tUnit);
		DescriptiveStatistics stats = new DescriptiveStatistics(windowSize);
		SortedMap<Long, Double> convertedValues = convertValues(values, unit, tUnit);
		for (Map.Entry<Long, Double> element : convertedValues.entrySet()) {
			long time = element.getKey();
			Double value = element.getValue();
			// Points earlier than one interval have no reference point behind them, so they are
			// skipped.
			if ((value == null) || (time < rorIntervalMs)) {
				// Do not include in RoR curve:
				continue;
			}
			long referenceTime = time - rorIntervalMs;
			// The lookup uses the unconverted values and then converts the result, so it matches
			// convertedValues.
			Double valueAtReferenceTime = getValueAt(values, referenceTime);
			Double referenceValue = valueAtReferenceTime != null ? convertValue(valueAtReferenceTime, unit, tUnit) : null;
			if (referenceValue == null) {
				continue;
			}
			double riseRate = value - referenceValue;
			stats.addValue(riseRate);
			// Each stored point is the mean of the last windowSize raw rises, not the raw rise
			// itself. With a 30 s interval, a rise of 3.0 at window 4 over rises 2, 3, 3, 4 stores
			// 3.0.
			rorCurve.put(time, stats.getMean());
		}
		return rorCurve;
	}

	/**
	 * Finds the curve named <code>curveName</code> of this instance in the passed roast.
	 *
	 * @param roast
	 *            A {@link Roast} instance; may be <code>null</code>.
	 * @return The curve, or <code>null</code> if the roast is <code>null</code> or has no curve with that name.
	 */
	public Curve getCurve(Roast roast) {
		if (roast == null) {
			return null;
		}
		return roast.getCurves().get(curveName);
	}

	public CurveModel getCurveModel(MeasurementModel measurementModel) {
		if (measurementModel == null) {
			return null;
		}
		Channel channel = measurementModel.getChannel(curveName);
		if (channel == null) {
			return null;
		}
		return measurementModel.getCurveModel(channel);
	}

	protected Double convertValue(Double value, Unit originalUnit, Unit targetUnit) {
		// A missing value stays null; otherwise it passes through unchanged when the units are the
		// same instance. The converted value is boxed, so a null is never unboxed by the condition.
		return (value == null || originalUnit == targetUnit) ? value : Double.valueOf(targetUnit.from(BigDecimal.valueOf(value), originalUnit)
				.doubleValue());
	}

	protected SortedMap<Long, Double> convertValues(SortedMap<Long, Double> values, Unit originalUnit,
			Unit targetUnit) {
		if (originalUnit == targetUnit) {
			// Returns the caller's own map without copying when no conversion is needed.
			return values;
		}
		SortedMap<Long, Double> convertedValues = new TreeMap<>();
		for (Map.Entry<Long, Double> entry : values.entrySet()) {
			convertedValues.put(entry.getKey(), convertValue(entry.getValue(), originalUnit, targetUnit));
		}
		return convertedValues;
	}

	protected Double getValueAt(SortedMap<Long, Double> values, long time) {
		if (values == null) {
			return null;
		}
		// Matches the nearest sample within 500 ms of the given time. The result may be null.
		return CollectionUtil.getProximateValue(values, time, 500L);
	}

	protected Unit unitFromGoal(Goal goal) {
		if (goal == null) {
			return null;
		}
		Unit unit = goal.getLowerBound() != null ? goal.getLowerBound().getUnit() : null;
		// The lower bound's unit wins, and the upper bound's unit is used only when the lower one
		// gives none.
		unit = (unit == null) && (goal.getUpperBound() != null) ? goal.getUpperBound().getUnit() : unit;
		return unit;
	}

}
