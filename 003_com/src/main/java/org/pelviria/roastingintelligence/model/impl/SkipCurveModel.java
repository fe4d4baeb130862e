package org.pelviria.roastingintelligence.model.impl;

import org.pelviria.roastingintelligence.model.CurveModel;

/**
 * Marks a curve the chart draws but skips where it reads curves (e.g. the values at the mouse
 * position), such as a prediction; the values are the source's.
 */
public class SkipCurveModel extends FacadeCurveModel {

    /**
     * The chart tells these curves apart by their type alone, so wrapping is all it takes.
     */
    public SkipCurveModel(CurveModel source) {
        super(source);
    }
}
