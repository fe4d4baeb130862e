/*
 * Checks unit handling in Measure and lot allocation. Weights from lots in different units are
 * converted to the batch's unit. Subtraction converts the second operand into the first one's
 * unit, and milliseconds convert to duration seconds.
 */
package org.pelviria.roastingintelligence.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelviria.util.model.Unit;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MeasureTest {

    @Test
    void allocationAddsWeightsInTheStartWeightUnit() {
        // A lot holding 2.2046 lb (1 kg) runs out; the rest of a 3 kg batch comes from the second lot.
        Lot small = new Lot(1L, "small");
        small.setWeight(new Measure(2.20462262, Unit.LB));
        Lot large = new Lot(2L, "large");
        large.setWeight(new Measure(50, Unit.KG));
        LotAllocation allocation = new LotAllocation();
        allocation.addComponent(null, BigDecimal.ONE, List.of(small, large));

        // The small lot covers 2.20462262 lb, about 1 kg, of the 3 kg, so the large lot supplies
        // the remaining 2 kg; both results are expected in kilograms.
        Map<Lot, Measure> weights = allocation.allocate(new Measure(3, Unit.KG));

        assertEquals(1.0, weights.get(small).getAmount(), 1e-6);
        assertEquals(Unit.KG, weights.get(small).getUnit());
        assertEquals(2.0, weights.get(large).getAmount(), 1e-6);
    }

    @Test
    void subtractConvertsTheOtherMeasureFirst() {
        // 90 C is 194 F, and 212 F minus 194 F leaves 18 F.
        Measure difference = new Measure(212, Unit.FAHRENHEIT).subtract(new Measure(90, Unit.CELSIUS));
        assertEquals(new Measure(18, Unit.FAHRENHEIT), difference);
    }

    @Test
    void millisecondsBecomeDurationSeconds() {
        // 90000 ms is 90 s.
        assertEquals(90.0, new Measure(90000L, Unit.MILLISECOND).toUnit(Unit.DURATION).getAmount(), 1e-9);
    }
}
