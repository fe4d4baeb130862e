/*
 * Turns JSON text into roasts, between-batch logs, preferences, data, alarms and live goals with
 * one shared Jackson mapper that ignores unknown properties and decodes colors from hex strings.
 * Roast and preference files are first read as a tree, reshaped from older layouts, and only then
 * bound to their classes through a TreeTraversingParser. Alarm and live-goal files must carry a
 * version field and their list field, or reading fails with an IOException. The remaining readers
 * bind the text directly with no migration.
 */
package org.pelviria.roastingintelligence.service.impl;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.model.alarms.Alarm;
import com.pelviria.roastingintelligence.model.livegoals.LiveGoal;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TreeTraversingParser;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.awt.Color;
import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.UnsavedBetweenBatchLog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonReader {
	private final Logger logger = LoggerFactory.getLogger(JsonReader.class);
    private final ObjectMapper _mapper;

    public JsonReader() {
        final SimpleModule module = new SimpleModule();
        module.addDeserializer(Color.class, new ColorDeserializer());

        _mapper = new ObjectMapper();
        // Lets files with extra or retired fields still load instead of failing on them.
        _mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        _mapper.registerModule(module);
    }

    public Roast read(Reader reader) throws IOException {
        final ObjectNode rootNode = _mapper.readValue(reader, ObjectNode.class);
        // The version is removed so it is not bound to Roast and is only logged.
        final JsonNode versionNode = rootNode.remove("version");
        if (versionNode != null) {
            logger.debug("Loading roast file version {}", versionNode.asText());
        }

        final JsonNode roastValueNode = rootNode.remove("roastValue");
        if (roastValueNode != null) {
            final String roastValue = roastValueNode.asText();
            // A blank value or the literal text "null" is dropped; any other value becomes a
            // measure with the default roast-value unit.
            if (roastValue != null && roastValue.trim().length() > 0 && !roastValue.trim().equals("null")) {
            	// findValue searches this node and all its descendants, so a "measures" field
            	// nested deeper than the root would also be picked up here.
            	ObjectNode measureNode = (ObjectNode) rootNode.findValue("measures");
            	if (measureNode == null) {
            		measureNode = _mapper.createObjectNode();
            	}
            	final ObjectNode newNode = _mapper.createObjectNode();
            	newNode.put("amount", roastValue);
                newNode.put("unit", Defaults.ROAST_VALUE_UNIT.name());
                // Adds the roast value in the object form, which the next step then turns into an
                // array entry, so this must run first.
                measureNode.put("roastValue", newNode);
                rootNode.put("measures", measureNode);
            }
        }
        
        // Convert measures stored as an object into an array of name/value entries
        final JsonNode measureNode = rootNode.get("measures");
        // An object such as {"roastValue": X} becomes [{"name": "roastValue", "value": X}];
        // measures already stored as an array are left as they are.
        if (measureNode != null && measureNode.isObject()) {
            final ArrayNode measureArray = _mapper.createArrayNode();
        	final Iterator<Map.Entry<String, JsonNode>> iterator = measureNode.fields();
        	while (iterator.hasNext()) {
        		final Map.Entry<String, JsonNode> entry = iterator.next();
	            final ObjectNode newNode = _mapper.createObjectNode();
	            newNode.put("name", entry.getKey());
	            newNode.put("value", entry.getValue());
	            measureArray.add(newNode);
        	}
	        rootNode.put("measures", measureArray);
        }
        
        if (rootNode.has("schedule")) {
        	// The schedule is discarded before binding, so it never reaches the Roast object.
        	rootNode.remove("schedule");
        }
        final Roast roast = _mapper.readValue(new TreeTraversingParser(rootNode), Roast.class);
        return roast;
    }

	public UnsavedBetweenBatchLog readBetweenBatchLog(Reader reader) throws IOException {
        final UnsavedBetweenBatchLog betweenBatchLog = _mapper.readValue(reader, UnsavedBetweenBatchLog.class);
        return betweenBatchLog;
    }

    public Preferences readPreferences(Reader reader) throws IOException {
        final ObjectNode rootNode = _mapper.readValue(reader, ObjectNode.class);
        
        try {
        	final JsonNode channelsNode = rootNode.get("channels");
        	if (channelsNode != null) {
        		for (JsonNode jsonNode : channelsNode) {
        			final ObjectNode channelNode = (ObjectNode) jsonNode;
        			final JsonNode nameNode = channelNode.get("name");
        			// The pattern needs at least one character before "Temperature", so a channel
        			// named just "Temperature" is not migrated.
        			if (nameNode != null && nameNode.asText() != null && nameNode.asText().matches(".+Temperature")) {
        				final JsonNode rorNode = channelNode.get("riseRate");
        				if (rorNode != null) {
        					// Derives the boolean flag from the numeric rise rate; e.g. riseRate 2
        					// gives ror true, while 0 or a non-numeric value gives false.
        					channelNode.put("ror", Boolean.valueOf(rorNode.asInt() > 0));
        				}
        			}
				}
        	}
        } catch (Exception ex) {
			// A failed migration is only logged; binding still runs on whatever changes were
			// already made to the tree.
			logger.error("Error migrating AppModel", ex);
        }
        
        final Preferences preferences = _mapper.readValue(new TreeTraversingParser(rootNode), Preferences.class);
        return preferences;
    }

    public Data readData(Reader reader) throws IOException {
        final Data data = _mapper.readValue(reader, Data.class);
        return data;
    }
    
    public List<Alarm> readAlarms(Reader reader) throws IOException {
    	final ObjectNode rootNode = _mapper.readValue(reader, ObjectNode.class);
        // Both the version and the alarms field are required; either one missing fails the read
        // with an IOException.
        final JsonNode versionNode = rootNode.remove("version");
        if (versionNode != null) {
            logger.debug("Loading alarms file version {}", versionNode.asText());
            final JsonNode alarmsNode = rootNode.get("alarms");
            if (alarmsNode != null) {
            	final List<Alarm> alarms = _mapper.treeToValue(alarmsNode, TypeFactory.defaultInstance().constructCollectionType(List.class, Alarm.class));
            	return alarms;
            } else {
            	throw new IOException("Error reading alarms file: missing alarms data.");
            }
        } else {
        	throw new IOException("Error reading alarms file: missing version.");
        }
    }

    public List<LiveGoal> readLiveGoals(Reader reader) throws IOException {
    	final ObjectNode rootNode = _mapper.readValue(reader, ObjectNode.class);
        // Same rules as readAlarms: both the version and the liveGoals field must be present.
        final JsonNode versionNode = rootNode.remove("version");
        if (versionNode != null) {
            logger.debug("Loading live goals file version {}", versionNode.asText());
            final JsonNode liveGoalsNode = rootNode.get("liveGoals");
            if (liveGoalsNode != null) {
            	final List<LiveGoal> liveGoals = _mapper.treeToValue(liveGoalsNode, TypeFactory.defaultInstance().constructCollectionType(List.class, LiveGoal.class));
            	return liveGoals;
            } else {
            	throw new IOException("Error reading live goals file: missing live goals data.");
            }
        } else {
        	throw new IOException("Error reading live goals file: missing version.");
        }
    }

    public class ColorDeserializer extends JsonDeserializer<Color> {
        @Override
        public Color deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
            final String colorHexString = jp.getText();
            if (StringUtils.isNotBlank(colorHexString)) {
            	// Parses the text as a hexadecimal RGB value; e.g. "FF0000" gives red, and
            	// Color(int) treats it as fully opaque. Text that is not hex throws
            	// NumberFormatException, while blank text yields null.
            	return new Color(Integer.parseInt(colorHexString, 16));
            } else {
            	return null;
            }
        }
    }
}
