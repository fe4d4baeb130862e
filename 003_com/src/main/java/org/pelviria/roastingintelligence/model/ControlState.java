/*
 * Identifies an on/off roaster state by its name together with the source factory that reports it.
 * The object is immutable and built through the annotated constructor, so JSON reading fills the
 * final fields directly; equality and hashing use both fields, while toString shows only the name.
 */
package org.pelviria.roastingintelligence.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Objects;

import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.util.json.LenientClassDeserialzer;

/**
 * An on/off state of the roaster (e.g. "chargeState", see Measures.*_STATE) reported by a source.
 * Equal by name and source factory.
 */
public final class ControlState {

    private final String _name;
    private final Class<? extends MeasurementSourceFactory> _sourceFactory;

    /**
     * Jackson must use this constructor because the fields are final and there are no setters; the
     * source factory class is read with the lenient class deserializer.
     */
    @JsonCreator
    public ControlState(@JsonProperty("name") String name,
            @JsonProperty("sourceFactory") @JsonDeserialize(using = LenientClassDeserialzer.class) Class<? extends MeasurementSourceFactory> sourceFactory) {
        _name = name;
        _sourceFactory = sourceFactory;
    }

    public String getName() {
        return _name;
    }

    public Class<? extends MeasurementSourceFactory> getSourceFactory() {
        return _sourceFactory;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ControlState)) {
            return false;
        }
        final ControlState other = (ControlState) obj;
        // The same state name reported by two different source factories gives two unequal states,
        // so both can sit in one set.
        return Objects.equals(_name, other._name) && Objects.equals(_sourceFactory, other._sourceFactory);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields equals compares, keeping hash-based sets and maps consistent.
        return Objects.hash(_name, _sourceFactory);
    }

    @Override
    public String toString() {
        return _name;
    }
}
