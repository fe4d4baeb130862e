/*
 * Checks that SOURCE_FACTORY_COMPARATOR orders measurement source factories by group: the demo
 * source first, then the sensor, the generic Modbus TCP source and the machine's PLC source.
 */
package org.pelviria.roastingintelligence;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.DemoSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.GenericModbusTcpSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.LoringPlcSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.PhidgetTmp1100SourceFactory;

class DefaultsTest {

    @Test
    void sourceFactoriesAreOrderedByGroup() {
        MeasurementSourceFactory demo = new DemoSourceFactory();
        MeasurementSourceFactory sensor = new PhidgetTmp1100SourceFactory();
        MeasurementSourceFactory generic = new GenericModbusTcpSourceFactory();
        MeasurementSourceFactory machine = new LoringPlcSourceFactory();

        // The list starts in the reverse of the expected order, so a comparator that kept the
        // input order would fail the assertion.
        List<MeasurementSourceFactory> factories = new ArrayList<>(List.of(machine, generic, sensor, demo));
        factories.sort(MeasurementSourceFactory.SOURCE_FACTORY_COMPARATOR);
        assertEquals(List.of(demo, sensor, generic, machine), factories);
    }
}
