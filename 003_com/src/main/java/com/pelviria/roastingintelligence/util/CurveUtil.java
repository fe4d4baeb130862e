package com.pelviria.roastingintelligence.util;

import java.util.SortedMap;

/**
 * Curve helpers.
 */
public final class CurveUtil {

    private CurveUtil() {
    }

    /**
     * Samples a curve that records only its changes (like a control curve) once per second from
     * time 0: element i holds the last value at or before i seconds, or the first value for times
     * before it. An empty curve gives zeros.
     */
    public static double[] expandCurveFromZero(SortedMap<Long, Double> curve, int length) {
        double[] values = new double[length];
        if (curve == null || curve.isEmpty()) {
            return values;
        }
        // Times before the first recorded change take the first value.
        double first = curve.get(curve.firstKey());
        for (int i = 0; i < length; i++) {
            // headMap excludes its bound, so the +1 keeps a change made exactly at i seconds. For
            // example, i = 2 looks at keys below 2001 ms, including 2000.
            SortedMap<Long, Double> head = curve.headMap(i * 1000L + 1);
            values[i] = head.isEmpty() ? first : head.get(head.lastKey());
        }
        return values;
    }
}
