package org.pelviria.roastingintelligence.util.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

/**
 * 
 * Special serializer to present a map as an array of entries of the form <code>{"name" : NAME, "value" : VALUE
 * }</code> (or <code>"values"</code> for map and collection values) rather than <code>{"NAME" : VALUE}</code>
 * 
 */
public class MapAsNameValuesSerializer extends StdSerializer<Map<String, ?>> {

    public MapAsNameValuesSerializer() {
        // The second argument tells StdSerializer the raw Map.class stands for the generic
        // Map<String, ?> type this serializer handles.
        super(Map.class, false);
    }

    @Override public void serialize(Map<String, ?> value, JsonGenerator jgen, SerializerProvider provider)
            throws IOException, JsonProcessingException {
        // An empty map yields an empty array.
        jgen.writeStartArray();
        for (Map.Entry<String, ?> entry : value.entrySet()) {
            jgen.writeStartObject();

            jgen.writeFieldName("name");
            jgen.writeString(entry.getKey());

            // Nested maps and collections are tagged "values" and everything else, including a
            // null entry value, is tagged "value".
            if ((entry.getValue() instanceof Map<?, ?>) || (entry.getValue() instanceof Collection<?>)) {
                jgen.writeFieldName("values");
            } else {
                jgen.writeFieldName("value");
            }

            // writeObject hands the value back to the generator's codec, so nested maps serialize
            // by their own registered serializer.
            jgen.writeObject(entry.getValue());
            jgen.writeEndObject();
        }
        jgen.writeEndArray();
    }
}
