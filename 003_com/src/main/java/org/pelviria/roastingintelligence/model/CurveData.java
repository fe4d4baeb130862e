package org.pelviria.roastingintelligence.model;

import com.pelviria.util.model.Unit;

import java.util.SortedMap;

/**
 * Values of a curve by time in milliseconds, in one unit.
 */
public interface CurveData {

    Unit getUnit();

    /**
     * Sorted by time, so the first key is the earliest value.
     */
    SortedMap<Long, Double> getValues();
}
