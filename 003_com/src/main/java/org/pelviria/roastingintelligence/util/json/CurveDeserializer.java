/*
 * Rebuilds a name-to-curve map from a JSON array of curve objects. For each object it reads the
 * unit, then each [time, value] pair, then the name, and it keeps the array order in a
 * LinkedHashMap.
 */
package org.pelviria.roastingintelligence.util.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.pelviria.roastingintelligence.model.Curve;

/**
 * Reads the curves written by {@link CurveSerializer}.
 */
public class CurveDeserializer extends StdDeserializer<Map<String, Curve>> {

    public CurveDeserializer() {
        super(Map.class);
    }

    @Override
    public Map<String, Curve> deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        Map<String, Curve> curves = new LinkedHashMap<>();
        JsonNode array = context.readTree(parser);
        for (JsonNode node : array) {
            JsonNode unit = node.get("unit");
            // A missing or JSON null unit gives a curve without unit. Any other text must match a
            // Unit constant name exactly, or valueOf throws IllegalArgumentException.
            Curve curve = new Curve(unit == null || unit.isNull() ? null : Unit.valueOf(unit.asText()));
            // path returns a missing node, which iterates as empty, when "values" is absent, so
            // such a curve stays empty.
            for (JsonNode value : node.path("values")) {
                // A JSON null second element is kept as a null entry, not as 0.
                curve.put(value.get(0).asLong(), value.get(1).isNull() ? null : value.get(1).asDouble());
            }
            curves.put(node.get("name").asText(), curve);
        }
        return curves;
    }
}
