/*
 * Checks a roast's total duration, reading the roast's millisecond duration and converting it to
 * the DURATION unit. The goal must be named duration. With neverEvaluate set, no actual value is
 * produced, though a null roast is still rejected.
 */
package com.pelviria.roastingintelligence.model.livegoals.checkers;

import com.pelviria.util.model.Unit;

import java.util.Objects;

import org.pelviria.roastingintelligence.model.Goal;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.MeasurementModel;
import org.pelviria.roastingintelligence.model.Roast;

public class DurationChecker extends SimpleChecker {
	
	// ------ CONSTRUCTORS ------
	
	public DurationChecker() {
		this(false);
	}

	/**
	 * When neverEvaluate is true, getActualValue returns null instead of computing a duration.
	 */
	public DurationChecker(boolean neverEvaluate) {
		super("Checker.duration");
		this.neverEvaluate = neverEvaluate;
	}

	// ------ INSTANCE FIELDS ------

	private final boolean neverEvaluate;

	// ------ OVERRIDDEN PUBLIC METHODS ------

	@Override
	public Measure getActualValue(Roast roast, MeasurementModel model) throws NullPointerException {
		if (neverEvaluate) {
			// A null roast throws even in this mode, so callers see the same NullPointerException
			// as in normal mode.
			Objects.requireNonNull(roast, "Null 'roast' parameter");
			return null;
		}
		return super.getActualValue(roast, model);
	}

	@Override
	public boolean isGoalValid(Goal goal) {
		return super.isGoalValid(goal) && "duration".equals(goal.getName());
	}

	// ------ OVERRIDDEN PROTECTED METHODS ------

	@Override
	protected Measure computeMeasure(Roast roast, MeasurementModel model) {
		return getDuration(roast);
	}

	// ------ STATIC METHODS ------

	public static Measure getDuration(Roast roast) throws NullPointerException {
		// The roast's duration is taken as milliseconds, and a null roast throws
		// NullPointerException.
		return new Measure(roast.getDuration(), Unit.MILLISECOND).toUnit(Unit.DURATION);
	}

}
