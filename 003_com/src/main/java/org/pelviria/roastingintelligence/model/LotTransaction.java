package org.pelviria.roastingintelligence.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A weight taken from a (source) lot; JSON {lot, weight{amount,unit}}.
 */
public class LotTransaction {

    private final Long _lot;
    private final Measure _weight;

    /**
     * No setters, so Jackson uses this constructor; a property missing from the JSON arrives as
     * null.
     */
    @JsonCreator
    public LotTransaction(@JsonProperty("lot") Long lot, @JsonProperty("weight") Measure weight) {
        _lot = lot;
        _weight = weight;
    }

    /**
     * @return the id of the lot
     */
    public Long getLot() {
        return _lot;
    }

    public Measure getWeight() {
        return _weight;
    }
}
