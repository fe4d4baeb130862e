package com.pelviria.roastingintelligence.model.livegoals.checkers;

import java.util.Objects;

import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.MeasurementModel;
import org.pelviria.roastingintelligence.model.Roast;

/**
 * Base class for a simple checker that does not need the measurement model for its evaluation.
 *
 */
public abstract class SimpleChecker extends AbstractChecker {

    /**
     * Constructor.
     * @param name the checker name
     */
    protected SimpleChecker(String name) {
        super(name);
    }

    @Override
    public Measure getActualValue(Roast actualRoast, MeasurementModel measurementModel) throws NullPointerException {
        // The actual roast must be non-null; the measurement model is passed on as given.
        Objects.requireNonNull(actualRoast, "Null 'roast' parameter");

        return computeMeasure(actualRoast, measurementModel);
    }

    @Override
    public Measure getReferenceValue(Roast referenceRoast) throws NullPointerException {
        Objects.requireNonNull(referenceRoast, "Null 'referenceRoast' parameter");

        // The reference side never gets a measurement model, so computeMeasure must handle a null
        // model.
        return computeMeasure(referenceRoast, null);
    }

    /**
     *
     * @param roast the roast
     * @param measurementModel the measurement model
     * @return a measure for the roast
     */
    protected abstract Measure computeMeasure(Roast roast, MeasurementModel measurementModel);

}
