/*
 * Turns a JSON array of name/value objects into a map. Jackson first calls createContextual with
 * the annotated property, which yields a copy that knows the map's value type. deserialize then
 * walks the array's tokens, reads each object's name and value, and puts them into a new or given
 * map.
 */
package org.pelviria.roastingintelligence.util.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.deser.ContextualDeserializer;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Counterpart of {@link MapAsNameValuesSerializer}: reads an array of entries of the form
 * <code>{"name" : NAME, "value" : VALUE}</code> (or <code>"values"</code>) into a map. The values
 * are read as the content type of the annotated map property.
 */
public class MapAsNameValuesDeserializer extends StdDeserializer<Map<String, Object>> implements ContextualDeserializer {

    private static final long serialVersionUID = 1L;

    /**
     * Null only in the instance made by the public constructor; every contextual copy sets it,
     * falling back to Object.
     */
    private final JavaType valueType;

    public MapAsNameValuesDeserializer() {
        this(null);
    }

    private MapAsNameValuesDeserializer(JavaType valueType) {
        super(Map.class);
        this.valueType = valueType;
    }

    @Override
    public JsonDeserializer<?> createContextual(DeserializationContext ctxt, BeanProperty property) {
        // For a Map<String, X> property the content type is X, so each value is read as X. Without
        // a property, values are read as plain Object.
        JavaType type = property != null ? property.getType().getContentType() : null;
        return new MapAsNameValuesDeserializer(type != null ? type : ctxt.constructType(Object.class));
    }

    @Override
    public Map<String, Object> deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        return deserialize(p, ctxt, new LinkedHashMap<>());
    }

    /**
     * Fills the given map; used for map properties that only have a getter.
     */
    @Override
    public Map<String, Object> deserialize(JsonParser p, DeserializationContext ctxt, Map<String, Object> map) throws IOException {
        // Anything but an array goes to Jackson's unexpected-token handling, which throws unless a
        // problem handler supplies a result.
        if (p.currentToken() != JsonToken.START_ARRAY) {
            return (Map<String, Object>) ctxt.handleUnexpectedToken(Map.class, p);
        }
        // The loop stops at the first token that does not open an object, normally the array's
        // END_ARRAY.
        while (p.nextToken() == JsonToken.START_OBJECT) {
            String name = null;
            Object value = null;
            while (p.nextToken() == JsonToken.FIELD_NAME) {
                String field = p.currentName();
                // Moves onto the field's value, so it can be read, or skipped with its children
                // for unknown fields.
                p.nextToken();
                if ("name".equals(field)) {
                    name = p.getValueAsString();
                } else if ("value".equals(field) || "values".equals(field)) {
                    value = p.currentToken() == JsonToken.VALUE_NULL ? null : ctxt.readValue(p, valueType);
                } else {
                    p.skipChildren();
                }
            }
            // An object without "name" is dropped. If an object has both "value" and "values", the
            // later one wins, and a repeated name overwrites the earlier entry.
            if (name != null) {
                map.put(name, value);
            }
        }
        return map;
    }
}
