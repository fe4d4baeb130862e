/*
 * Builds a roast with a bean temperature curve and a gas curve, writes it as JSON with JsonWriter,
 * reads it back with JsonReader, and checks that the curves and their units come back equal.
 */
package org.pelviria.roastingintelligence.util.json;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelviria.util.model.Unit;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.service.impl.JsonReader;
import org.pelviria.roastingintelligence.service.impl.JsonWriter;

class CurveSerializerTest {

    @Test
    void curvesSurviveTheRoastFileRoundTrip() throws Exception {
        Roast roast = new Roast();
        roast.addCurveValue("beanTemperature", 0L, 201.5, Unit.CELSIUS);
        roast.addCurveValue("beanTemperature", 1000L, 198.25, Unit.CELSIUS);
        // The gas value sits at -500, before time zero, so a negative time also goes through the
        // round trip.
        roast.addCurveValue("gas", -500L, 40.0, Unit.PERCENT);
        StringWriter writer = new StringWriter();
        new JsonWriter(new Version("4.12")).write(writer, roast);

        Roast read = new JsonReader().read(new StringReader(writer.toString()));

        assertEquals(roast.getCurves(), read.getCurves());
        Curve gas = read.getCurves().get("gas");
        assertEquals(Unit.PERCENT, gas.getUnit());
        assertEquals(Unit.CELSIUS, read.getCurves().get("beanTemperature").getUnit());
    }
}
