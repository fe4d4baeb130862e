package org.pelviria.roastingintelligence.util.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

/**
 * Reads a reference to another object as its id: either the plain id (<code>42</code>,
 * <code>"42"</code>) or the referenced object itself (<code>{"id" : 42, ...}</code>).
 */
public class ReferenceDeserializer extends StdDeserializer<Long> {

    private static final long serialVersionUID = 1L;

    public ReferenceDeserializer() {
        super(Long.class);
    }

    @Override
    public Long deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        if (p.currentToken() == JsonToken.START_OBJECT) {
            // readTree consumes the whole object. A missing or null id gives null, and a
            // non-numeric id gives 0 through asLong.
            JsonNode id = ctxt.readTree(p).get("id");
            return id != null && !id.isNull() ? id.asLong() : null;
        }
        // Accepts a number or a numeric string such as "42".
        return _parseLong(p, ctxt, Long.class);
    }
}
