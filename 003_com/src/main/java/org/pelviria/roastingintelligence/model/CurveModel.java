package org.pelviria.roastingintelligence.model;

import java.util.Date;
import java.util.SortedMap;

import org.pelviria.roastingintelligence.listener.CurveModelListener;

/**
 * A curve whose values may change. Models are stacked: a model wraps another one (its source) and
 * shows its values changed (converted, filtered, interpolated...); the innermost model is the root
 * model, which holds the measured values. Times are milliseconds after the zero point.
 */
public interface CurveModel extends CurveData {

    String getName();

    /**
     * @return the date of time 0
     */
    Date getZeroPoint();

    /**
     * Boxed result; the time is in ms after getZeroPoint, the same scale as the keys of getValues.
     */
    Double getValue(long time);

    /**
     * @return the innermost model, which holds the values put into the curve
     */
    CurveModel getRootModel();

    /**
     * @return this model or the first model of the given type among its sources, or null
     */
    <T extends CurveModel> T getModel(Class<T> type);

    /**
     * @return the values from the given time on
     */
    SortedMap<Long, Double> tailCurve(long time);

    void addListener(CurveModelListener listener);

    void removeListener(CurveModelListener listener);

    /**
     * Tells the listeners that any number of values changed.
     */
    void fireCurveChanged();

    /**
     * Tells the listeners that the value at the given time changed.
     */
    void fireCurveChanged(long time);
}
