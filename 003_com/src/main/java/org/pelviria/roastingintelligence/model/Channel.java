/*
 * Describes one configured measurement channel; several derived checks (active, rate of rise
 * supported, control, primary) are computed from the source factory and the name rather than
 * stored. The name is the identity: equals, hashCode and toString use only it, so collections
 * treat channels with the same name as one, whatever their index, source or colour. clone gives an
 * independent copy whose visibility set can be changed without touching the original.
 */
package org.pelviria.roastingintelligence.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.awt.Color;
import java.util.EnumSet;
import java.util.Objects;

import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.util.Measures;
import org.pelviria.roastingintelligence.util.json.LenientClassDeserialzer;

/**
 * A measured series (e.g. "beanTemperature") as configured by the user: the source factory that
 * delivers it, the input index and probe type there, colour, visibility, offset and rate of rise.
 * Channels are equal by name.
 */
public class Channel implements Cloneable {

    public enum Visibility {
        CHART, STATUS
    }

    private String _name;
    private int _index;
    private Class<MeasurementSourceFactory> _sourceFactory;
    private String _probeType;
    private Color _color;
    /**
     * A new channel starts visible both in the chart and in the status display.
     */
    private EnumSet<Visibility> _visibility = EnumSet.allOf(Visibility.class);
    private double _offset;
    private boolean _rorEnabled;

    public Channel() {
    }

    public Channel(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public int getIndex() {
        return _index;
    }

    public void setIndex(int index) {
        _index = index;
    }

    public Class<MeasurementSourceFactory> getSourceFactory() {
        return _sourceFactory;
    }

    @SuppressWarnings("unchecked")
    @JsonDeserialize(using = LenientClassDeserialzer.class)
    public void setSourceFactory(Class<? extends MeasurementSourceFactory> sourceFactory) {
        // The wider wildcard type accepted here is narrowed by an unchecked cast; the field only
        // ever stores the class as given.
        _sourceFactory = (Class<MeasurementSourceFactory>) sourceFactory;
    }

    /**
     * @return whether a source delivers this channel.
     */
    @JsonIgnore
    public boolean isActive() {
        // Only the factory being set counts; index and probe type play no part, so a channel with
        // a factory but index 0 is still active.
        return _sourceFactory != null;
    }

    public String getProbeType() {
        return _probeType;
    }

    public void setProbeType(String probeType) {
        _probeType = probeType;
    }

    public Color getColor() {
        return _color;
    }

    public void setColor(Color color) {
        _color = color;
    }

    public EnumSet<Visibility> getVisibility() {
        return _visibility;
    }

    public void setVisibility(EnumSet<Visibility> visibility) {
        // A null set becomes an empty set, which hides the channel everywhere, instead of the
        // all-visible default of a new channel.
        _visibility = visibility != null ? visibility : EnumSet.noneOf(Visibility.class);
    }

    public boolean isVisible(Visibility visibility) {
        return _visibility.contains(visibility);
    }

    public double getOffset() {
        return _offset;
    }

    public void setOffset(double offset) {
        _offset = offset;
    }

    @JsonProperty("ror")
    public boolean isRorEnabled() {
        return _rorEnabled;
    }

    @JsonProperty("ror")
    public void setRorEnabled(boolean rorEnabled) {
        _rorEnabled = rorEnabled;
    }

    /**
     * @return whether a rate of rise can be computed: temperature channels only.
     */
    @JsonIgnore
    public boolean isRorSupported() {
        // String.matches needs the whole name to match the pattern, not just a part of it; a null
        // name is never supported.
        return _name != null && _name.matches(Measures.TEMPERATURE_PATTERN);
    }

    @JsonIgnore
    public boolean isControlChannel() {
        return _name != null && _name.matches(Measures.CONTROL_PATTERN);
    }

    /**
     * @return whether this is the bean temperature, the channel the roast is steered by.
     */
    @JsonIgnore
    public boolean isPrimary() {
        return Measures.BEAN_TEMPERATURE.equals(_name);
    }

    @Override
    public Channel clone() {
        try {
            final Channel clone = (Channel) super.clone();
            // super.clone copies fields shallowly, so without this step clone and original would
            // share one EnumSet and a visibility change on one would show on both.
            clone._visibility = EnumSet.copyOf(_visibility);
            return clone;
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Two channels with null names are equal, because Objects.equals treats two nulls as
        // equal.
        return obj instanceof Channel && Objects.equals(_name, ((Channel) obj)._name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(_name);
    }

    @Override
    public String toString() {
        return _name;
    }
}
