package org.pelviria.roastingintelligence.measurement;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * One setting of a source factory (host, serial port, version...), held as text. Parameters are
 * equal when their names are, so a set holds each name once.
 */
public class SourceParameter {

    private final String _name;
    private final Class<?> _type;
    private String _value;
    private String[] _options;
    private final Map<String, String> _optionDisplayNames = new HashMap<>();
    private String _displayName;
    private boolean _hidden;

    public SourceParameter(String name, Class<?> type, String value) {
        _name = name;
        _type = type;
        _value = value;
    }

    public String getName() {
        return _name;
    }

    /** String, Integer, Double or Boolean; decides how the value is edited. */
    public Class<?> getType() {
        return _type;
    }

    public String getValue() {
        return _value;
    }

    public void setValue(String value) {
        _value = value;
    }

    /** The values to choose from, or null for free input. */
    public String[] getOptions() {
        return _options;
    }

    public void setOptions(String[] options) {
        _options = options;
    }

    /** The text shown for an option, or null if none was set (the option is then translated). */
    public String getOptionDisplayName(String option) {
        return _optionDisplayNames.get(option);
    }

    public void setOptionDisplayName(String option, String displayName) {
        _optionDisplayNames.put(option, displayName);
    }

    /** The label shown instead of the translated name, or null. */
    public String getDisplayName() {
        return _displayName;
    }

    public void setDisplayName(String displayName) {
        _displayName = displayName;
    }

    /** Hidden parameters are set by the program (e.g. the filter option), not by the user. */
    public boolean isHidden() {
        return _hidden;
    }

    public void setHidden(boolean hidden) {
        _hidden = hidden;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SourceParameter && Objects.equals(_name, ((SourceParameter) obj)._name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(_name);
    }

    @Override
    public String toString() {
        return _name + "=" + _value;
    }
}
