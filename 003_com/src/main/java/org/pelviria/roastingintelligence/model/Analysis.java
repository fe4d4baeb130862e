package org.pelviria.roastingintelligence.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.pelviria.roastingintelligence.util.json.MapAsNameValuesDeserializer;
import org.pelviria.roastingintelligence.util.json.MapAsNameValuesSerializer;

/**
 * The latest cupping or physical analysis of a lot: its date and measured values by name (e.g.
 * "finalScore", "moisture"), as [{name, value{amount,unit}}] like a roast's measures.
 */
public class Analysis {

    private Long _id;
    private Date _date;
    private Map<String, Measure> _measures = new LinkedHashMap<>();

    public Long getId() {
        return _id;
    }

    public void setId(Long id) {
        _id = id;
    }

    public Date getDate() {
        return _date;
    }

    public void setDate(Date date) {
        _date = date;
    }

    /**
     * Written as a list of name/value pairs rather than a JSON object; the deserializer on
     * setMeasures reads the same form back.
     */
    @JsonSerialize(using = MapAsNameValuesSerializer.class)
    public Map<String, Measure> getMeasures() {
        return _measures;
    }

    @JsonDeserialize(using = MapAsNameValuesDeserializer.class)
    public void setMeasures(Map<String, Measure> measures) {
        // Null becomes an empty insertion-ordered map, so getMeasures never returns null.
        _measures = measures != null ? measures : new LinkedHashMap<>();
    }
}
