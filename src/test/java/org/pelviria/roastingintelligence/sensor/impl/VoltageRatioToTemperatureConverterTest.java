package org.pelviria.roastingintelligence.sensor.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class VoltageRatioToTemperatureConverterTest {

    /** Quarter bridge output of a resistance against three fixed resistors of the nominal value. */
    private static double ratio(double resistance, double nominal) {
        // With resistance equal to nominal the ratio is 0, which the last assertion expects to
        // read as 0 C. For Pt100 at 100 C: 138.5055 / 238.5055 − 0.5 ≈ 0.0807.
        return resistance / (resistance + nominal) - 0.5;
    }

    @Test
    void convertsPt100AndPt1000BridgeRatios() {
        // IEC 60751: Pt100 is 138.5055 ohm at 100 C, Pt1000 is 1758.56 ohm at 200 C
        assertEquals(100.0, new VoltageRatioToTemperatureConverter(100).convertValue(ratio(138.5055, 100)), 0.01);
        assertEquals(200.0, new VoltageRatioToTemperatureConverter(1000).convertValue(ratio(1758.56, 1000)), 0.01);
        assertEquals(0.0, new VoltageRatioToTemperatureConverter(100).convertValue(0), 1e-9);
    }
}
