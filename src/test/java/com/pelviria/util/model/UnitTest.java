/*
 * Checks Unit conversions: temperature points shift by the zero offset while temperature
 * differences only scale, weight converts by a factor, and units of different kinds refuse to
 * convert.
 */
package com.pelviria.util.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class UnitTest {

    @Test
    void temperaturePointsShiftTheZeroButDifferencesDoNot() {
        assertEquals(392.0, Unit.FAHRENHEIT.from(BigDecimal.valueOf(200), Unit.CELSIUS).doubleValue(), 1e-9);
        assertEquals(200.0, Unit.CELSIUS.from(BigDecimal.valueOf(392), Unit.FAHRENHEIT).doubleValue(), 1e-9);
        // A difference converts without the 32 offset: 10 × 9 / 5 = 18.
        assertEquals(18.0, Unit.FAHRENHEIT.fromRelative(BigDecimal.valueOf(10), Unit.CELSIUS).doubleValue(), 1e-9);
    }

    @Test
    void weightsConvertByFactor() {
        // One kilogram is 2.20462262 pounds, checked to within 1e-8.
        assertEquals(2.20462262, Unit.LB.from(BigDecimal.ONE, Unit.KG).doubleValue(), 1e-8);
    }

    @Test
    void unitsOfOtherKindsDoNotConvert() {
        assertFalse(Unit.CELSIUS.isCompatible(Unit.PERCENT));
        // isCompatible is false across kinds, and from throws IllegalArgumentException rather than
        // returning a value.
        assertThrows(IllegalArgumentException.class, () -> Unit.KG.from(BigDecimal.ONE, Unit.CELSIUS));
    }
}
