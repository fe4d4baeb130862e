package org.pelviria.roastingintelligence.model.impl;

import java.util.Date;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.model.CurveModel;

/**
 * Shows the source's values with times relative to its own zero point: at first the roast's start
 * date, or the roasting model's initial date while no start is known.
 */
public class RelativeCurveModel extends DerivedCurveModel {

    /**
     * Volatile so other threads see a new zero point.
     */
    private volatile Date _zeroPoint;

    public RelativeCurveModel(RoastingModel roastingModel, CurveModel source) {
        super(source);
        // The start date is read only here; later starts need setZeroPoint.
        _zeroPoint = roastingModel.getStartDate() != null ? roastingModel.getStartDate() : roastingModel.getInitialDate();
        refresh(true);
    }

    @Override
    public Date getZeroPoint() {
        return _zeroPoint;
    }

    /**
     * Moves time 0 to the given date; the values are shifted at once.
     */
    public void setZeroPoint(Date zeroPoint) {
        _zeroPoint = zeroPoint;
        // Fires a change of the whole model, because every time shifts.
        refresh(true);
    }

    @Override
    protected SortedMap<Long, Double> derive() {
        // Example: a source of absolute times (zero point 0) and a zero point of 10:00:00 show the
        // sample of 10:00:05 at 5000.
        long shift = _zeroPoint.getTime() - getSource().getZeroPoint().getTime();
        TreeMap<Long, Double> values = new TreeMap<>();
        for (Map.Entry<Long, Double> entry : getSource().getValues().entrySet()) {
            // Times that were later than the zero point become positive; earlier ones become
            // negative.
            values.put(entry.getKey() - shift, entry.getValue());
        }
        return values;
    }
}
