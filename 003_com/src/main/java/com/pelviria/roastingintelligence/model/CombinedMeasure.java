package com.pelviria.roastingintelligence.model;

import org.pelviria.roastingintelligence.model.Measure;

/**
 * The latest value of a channel together with its rate of rise; either part may be null.
 */
public class CombinedMeasure {

    private final Measure measure;
    private final Measure rorMeasure;

    /**
     * Either argument may be null, so callers must check both getters before use.
     */
    public CombinedMeasure(Measure measure, Measure rorMeasure) {
        this.measure = measure;
        this.rorMeasure = rorMeasure;
    }

    public Measure getMeasure() {
        return measure;
    }

    public Measure getRorMeasure() {
        return rorMeasure;
    }
}
