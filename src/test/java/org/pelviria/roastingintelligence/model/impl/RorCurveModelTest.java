package org.pelviria.roastingintelligence.model.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.pelviria.util.model.Unit;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.listener.CurveModelListener;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.util.Smoothing;

class RorCurveModelTest {

    /** Records a bean temperature sample the way RoastingModel.put does. */
    private static void record(StandardCurveModel root, long time, double value) {
        // The value has to be in the map before the notification, because listeners read it when
        // they are told.
        root.getValues().put(time, value);
        root.fireCurveChanged(time);
    }

    @Test
    void rorOfRecordedBeanTemperature() {
        StandardCurveModel root = new StandardCurveModel("beanTemperature", Unit.CELSIUS);
        // the chain RoastingModel.getRorModel builds: RoR per minute, shown per 30 s, smoothed over 4
        CurveModel ror = new MovingAverageCurveModel(
                new ScalingCurveModel(new RorCurveModel(root, Smoothing.STANDARD), 30), 4);
        List<Long> told = new ArrayList<>();
        ror.addListener(new CurveModelListener() {
            @Override
            public void notifyCurveChanged(CurveModel source) {
            }

            @Override
            public void notifyCurveChanged(CurveModel source, long time) {
                told.add(time);
            }
        });
        // after the turning point at 60 s the beans rise by 0.2 C per second: 12 C per minute
        for (long s = 0; s <= 120; s++) {
            // Over the first 60 s the curve falls from 200 to 92, then rises to 104 at 120 s.
            record(root, s * 1000, s <= 60 ? 200 - 1.8 * s : 92 + 0.2 * (s - 60));
        }
        // At 29 s the chain has no value yet, and it must not announce one either.
        assertNull(ror.getValue(29000L));
        // 0.2 C per second × 30 s = 6.0.
        assertEquals(6.0, ror.getValue(120000L), 1e-9);
        // falling by 1.8 C per second before: -54 C per 30 s
        assertEquals(-54.0, ror.getValue(45000L), 1e-9);
        // The chain forwards the time of the last recorded sample.
        assertEquals(120000L, told.get(told.size() - 1));
        assertFalse(told.contains(29000L));
    }
}
