/*
 * Turns preferences, sync data, roasts, between-batch logs, worker tasks, alarms and live goals
 * into indented JSON through one shared ObjectMapper. That mapper writes colors as hex strings and
 * leaves out null map values. The tree-based writers first install a property filter on the
 * mapper, convert the object to an ObjectNode, add a "version" field and then write the tree. The
 * short roast and between-batch-log writers instead pass their filters to a per-call ObjectWriter.
 * The mapper's filter provider is shared, mutable state, so the filters in force for the
 * worker-task writer depend on the last tree-based method that ran.
 */
package org.pelviria.roastingintelligence.service.impl;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.model.alarms.Alarm;
import com.pelviria.roastingintelligence.model.livegoals.LiveGoal;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.ser.FilterProvider;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;

import java.awt.Color;
import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.UnsavedBetweenBatchLog;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.remote.Version;

public class JsonWriter {

    /**
     * Its toString() becomes the "version" field of every tree-built output; the
     * ObjectWriter-based methods add no such field.
     */
    private final Version _version;
    private final ObjectMapper _mapper;

    public JsonWriter(Version version) {
        _version = version;

        SimpleModule module = new SimpleModule();
        module.addSerializer(Color.class, new ColorSerializer());

        _mapper = new ObjectMapper();
        // With failOnUnknownId off, a bean tagged with a filter id that the current provider does
        // not register is written with all its properties instead of raising an error.
        _mapper.setFilters(new SimpleFilterProvider().setFailOnUnknownId(false));
        _mapper.registerModule(module);
        _mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
        // Map entries whose value is null are omitted from the output.
        _mapper.configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
    }

    /**
     * Writes a Color as six hex digits with the alpha channel dropped.
     */
    public class ColorSerializer extends JsonSerializer<Color> {
        @Override
        public void serialize(Color value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
            // Masking with 0xffffff strips the alpha byte, and leftPad restores leading zeros; for
            // example, opaque blue gives getRGB 0xff0000ff, which masks to 0xff, hex "ff", padded
            // to "0000ff".
            String colorHexString = StringUtils.leftPad(Integer.toHexString(value.getRGB() & 0xffffff), 6, "0");
            jgen.writeString(colorHexString);
        }
    }

    public void write(Writer writer, Preferences preferences) throws IOException {
        // The "preferences" filter drops the machine-specific lists; this provider stays installed
        // on the mapper after the method returns.
        FilterProvider filters = new SimpleFilterProvider().addFilter("preferences", SimpleBeanPropertyFilter.serializeAllExcept("sources", "channels", "states"));
        _mapper.setFilterProvider(filters);

        // The version is put after conversion, so it is the tree's last key, or it replaces a
        // property already named "version".
        ObjectNode rootNode = _mapper.convertValue(preferences, ObjectNode.class);
        rootNode.put("version", _version.toString());
        _mapper.writeValue(writer, rootNode);
    }

    public void writeMachinePreferences(Writer writer, Preferences preferences) throws IOException {
        // The inverse of the filter in write(Writer, Preferences): only the selected machine id
        // and the machine-specific lists survive.
        FilterProvider filters = new SimpleFilterProvider().addFilter(
                "preferences",
                SimpleBeanPropertyFilter.filterOutAllExcept("selectedMachineId", "sources", "channels", "states"));
        _mapper.setFilterProvider(filters);

        ObjectNode rootNode = _mapper.convertValue(preferences, ObjectNode.class);
        // The tree is already built, so the provider can be cleared here; the writeValue below and
        // later calls then run with no filter provider until another method installs one.
        _mapper.setFilterProvider(null);
        rootNode.put("version", _version.toString());
        _mapper.writeValue(writer, rootNode);
    }

    public void write(Writer writer, Data data) throws IOException {
        _mapper.setFilterProvider(new SimpleFilterProvider().addFilter("roast", SimpleBeanPropertyFilter.serializeAll()));
        ObjectNode rootNode = _mapper.convertValue(data, ObjectNode.class);
        rootNode.put("version", _version.toString());
        _mapper.writeValue(writer, rootNode);
    }

    public void write(Writer writer, Roast roast) throws IOException {
        // Registers a pass-all "roast" filter so that the roast is written in full.
        _mapper.setFilterProvider(new SimpleFilterProvider().addFilter("roast", SimpleBeanPropertyFilter.serializeAll()));
        ObjectNode rootNode = _mapper.convertValue(roast, ObjectNode.class);
        rootNode.put("version", _version.toString());
        _mapper.writeValue(writer, rootNode);
    }

    public void writeShort(Writer writer, Roast roast) throws IOException {
        // A per-call writer leaves the shared provider untouched; only the "notes" property of
        // beans filtered as "roast" is kept, and no version is added.
        FilterProvider filters = new SimpleFilterProvider().addFilter("roast", SimpleBeanPropertyFilter.filterOutAllExcept("notes"));
        _mapper.writer(filters).writeValue(writer, roast);
    }

    public void writeBetweenBatchLog(Writer writer, UnsavedBetweenBatchLog betweenBatchLog) throws IOException {
        // The duration and the links to the previous and next batch are left out of the written
        // log.
        FilterProvider filters = new SimpleFilterProvider().addFilter("unsavedBetweenBatchLog", SimpleBeanPropertyFilter.serializeAllExcept("duration", "previousBatch", "nextBatch"));
        _mapper.writer(filters).writeValue(writer, betweenBatchLog);
    }

    public void write(Writer writer, WorkerTask task) throws IOException {
        // Uses whatever filter provider the shared mapper holds at this moment, as left by the
        // last method that set one.
        _mapper.writer().writeValue(writer, task);
    }

    public void writeAlarms(Writer writer, List<Alarm> alarms) throws IOException {
        // The list is wrapped in an object so that a version can sit beside it; an empty list is
        // written as an empty "alarms" array.
        ObjectNode rootNode = _mapper.createObjectNode();
        rootNode.put("alarms", _mapper.valueToTree(alarms));
        rootNode.put("version", _version.toString());
        _mapper.writeValue(writer, rootNode);
    }

    public void writeLiveGoals(Writer writer, List<LiveGoal> liveGoals) throws IOException {
        ObjectNode rootNode = _mapper.createObjectNode();
        rootNode.put("liveGoals", _mapper.valueToTree(liveGoals));
        rootNode.put("version", _version.toString());
        _mapper.writeValue(writer, rootNode);
    }
}
