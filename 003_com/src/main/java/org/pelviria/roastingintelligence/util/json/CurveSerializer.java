/*
 * Writes a name-to-curve map as one JSON array, with one object per entry in the map's iteration
 * order. Each object holds the curve's unit name and every time/value entry as a two-element
 * array, so CurveDeserializer can restore both names and gaps.
 */
package org.pelviria.roastingintelligence.util.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.util.Map;

import org.pelviria.roastingintelligence.model.Curve;

/**
 * Writes the curves of a roast as an array of
 * <code>{"name" : NAME, "unit" : UNIT, "values" : [[TIME, VALUE], ...]}</code>, read back by
 * {@link CurveDeserializer}.
 */
public class CurveSerializer extends StdSerializer<Map<String, Curve>> {

    public CurveSerializer() {
        // The boolean only selects the StdSerializer constructor that accepts the raw Map class
        // for the generic handled type.
        super(Map.class, false);
    }

    @Override
    public void serialize(Map<String, Curve> curves, JsonGenerator jgen, SerializerProvider provider)
            throws IOException {
        jgen.writeStartArray();
        for (Map.Entry<String, Curve> entry : curves.entrySet()) {
            jgen.writeStartObject();
            jgen.writeStringField("name", entry.getKey());
            // A curve without unit is written as "unit": null, which the deserializer turns back
            // into a null unit.
            jgen.writeStringField("unit", entry.getValue().getUnit() == null ? null : entry.getValue().getUnit().name());
            jgen.writeArrayFieldStart("values");
            for (Map.Entry<Long, Double> value : entry.getValue().entrySet()) {
                jgen.writeStartArray();
                jgen.writeNumber(value.getKey());
                // A null value is written as JSON null, so the pair keeps its time stamp and reads
                // back as a null entry.
                if (value.getValue() == null) {
                    jgen.writeNull();
                } else {
                    jgen.writeNumber(value.getValue());
                }
                jgen.writeEndArray();
            }
            jgen.writeEndArray();
            jgen.writeEndObject();
        }
        jgen.writeEndArray();
    }
}
