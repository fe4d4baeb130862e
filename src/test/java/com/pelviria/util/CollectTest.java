/*
 * Checks that CollectionUtil.getProximateKey returns the map key nearest a target when it lies
 * within the allowed deviation, and null when none does.
 */
package com.pelviria.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.util.CollectionUtil;

class CollectTest {

    @Test
    void proximateKeyIsTheNearestWithinTheDeviation() {
        TreeMap<Long, Double> curve = new TreeMap<>();
        curve.put(1000L, 1.0);
        curve.put(2000L, 2.0);
        // 1600 is 600 from 1000 but only 400 from 2000, so only 2000 lies within 500 and is
        // returned.
        assertEquals(2000L, CollectionUtil.getProximateKey(curve, 1600L, 500L));
        // The nearest key, 2000, is 1000 away from 3000, which is beyond 500, so the result is
        // null.
        assertNull(CollectionUtil.getProximateKey(curve, 3000L, 500L));
    }
}
