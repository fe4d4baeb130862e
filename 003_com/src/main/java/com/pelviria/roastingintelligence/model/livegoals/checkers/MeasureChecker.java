package com.pelviria.roastingintelligence.model.livegoals.checkers;

import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.MeasurementModel;
import org.pelviria.roastingintelligence.model.Roast;

/**
 * Checker on measures.
 *
 */
public abstract class MeasureChecker extends CompletedOnPassedOrFailedChecker {

    /**
     * @param name the name of the goal to check
     */
    public MeasureChecker(String name) {
        // Non-continuous unless the two-argument constructor is used.
        super(name);
    }

    /**
     * @param name the name of the goal to check
     * @param continuousEvaluation whether the goal is evaluated continuously
     */
    public MeasureChecker(String name, boolean continuousEvaluation) {
        super(name, continuousEvaluation);
    }

    @Override
    protected Measure computeMeasure(Roast roast, MeasurementModel measurementModel) {
        // Yields null when the roast has no measure under that name.
        return roast.getMeasures().get(getMeasureName());
    }

    /**
     * @return name of measure to get from roast
     */
    protected abstract String getMeasureName();

}
