package org.pelviria.roastingintelligence.model.impl;

import java.util.Objects;
import java.util.function.Consumer;

import org.pelviria.roastingintelligence.model.CurveModel;

/**
 * Drops the repeated values of a curve that changes in steps (a sensor of low resolution) and
 * interpolates between the steps, see {@link DuplicateInterpolationCurveModel}. A listener may be
 * told when the last step moves.
 */
public class RemoveDuplicatesCurveModel extends DuplicateInterpolationCurveModel {

    private static final double DEFAULT_THRESHOLD = 0.1;

    private Consumer<Long> _lastStepTimeListener;

    public RemoveDuplicatesCurveModel(CurveModel source) {
        this(source, DEFAULT_THRESHOLD);
    }

    public RemoveDuplicatesCurveModel(CurveModel source, double threshold) {
        super(source, threshold);
    }

    public RemoveDuplicatesCurveModel(CurveModel source, double threshold, boolean useAverage, boolean update) {
        super(source, threshold, useAverage, update);
    }

    public RemoveDuplicatesCurveModel(CurveModel source, double threshold, boolean useAverage, boolean update,
            int maxStepLength) {
        super(source, threshold, useAverage, update, maxStepLength);
    }

    public void setLastStepTimeListener(Consumer<Long> lastStepTimeListener) {
        _lastStepTimeListener = lastStepTimeListener;
    }

    @Override
    public void notifyCurveChanged(CurveModel source, long time) {
        // The last step time is read before the change so the listener hears only of an actual
        // move; read afterwards it would always equal the current one.
        Long lastStepTime = getLastStepTime();
        super.notifyCurveChanged(source, time);
        fireLastStepTimeChanged(lastStepTime);
    }

    @Override
    public synchronized void notifyCurveChanged(CurveModel source) {
        // Same order as above: take the old last step time first, then let the curve change.
        Long lastStepTime = getLastStepTime();
        super.notifyCurveChanged(source);
        fireLastStepTimeChanged(lastStepTime);
    }

    private void fireLastStepTimeChanged(Long previous) {
        // The listener is still unset while the super constructor builds the curve.
        if (_lastStepTimeListener != null && !Objects.equals(previous, getLastStepTime())) {
            _lastStepTimeListener.accept(getLastStepTime());
        }
    }
}
