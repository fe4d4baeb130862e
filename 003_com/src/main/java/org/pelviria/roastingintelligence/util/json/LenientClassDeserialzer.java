package org.pelviria.roastingintelligence.util.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * As a standard <code>Class</code> deserializer works in most cases this
 * deserializer is just a lenient implementation that ignores not found classes.
 *
 */
public class LenientClassDeserialzer extends StdDeserializer<Class<?>> {
	/**
	 * The serial id.
	 */
	private static final long serialVersionUID = 1L;
	
	private final Logger logger = LoggerFactory.getLogger(LenientClassDeserialzer.class);

	/**
	 * Constructor.
	 */
	protected LenientClassDeserialzer() {
		// The raw Class token is the only literal available for Class<?>.
		super(Class.class);
	}

	/**
	 * Deserialize method implementation.
	 * 
	 * @param jp parser
	 * @param ctxt deserialization context
	 * @return parsed value
	 */
	@Override
	public Class<?> deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
		// Stays null for non-string tokens and for names that cannot be loaded, so callers must
		// accept a null class.
		Class<?> clazz = null;
		if (jp.getCurrentToken() == JsonToken.VALUE_STRING) {
			String className = jp.getValueAsString();
			try {
				// Loads through the caller's class loader and runs static initialisers of the
				// named class.
				clazz = Class.forName(className);
			} catch (ClassNotFoundException cnfe) {
				logger.warn("Class not found: {}", className);
			}

		}

		return clazz;
	}

}
