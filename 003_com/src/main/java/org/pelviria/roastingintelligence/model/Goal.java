package org.pelviria.roastingintelligence.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collection;
import java.util.Set;

/**
 * A target for a roast value (e.g. "endTemperature", "beanRoR"), with bounds either absolute or
 * relative to the reference roast, optionally in a time window, for all profiles of a group
 * (global) or for some profiles.
 */
public class Goal {

    private String _name;
    private String _localizedMessage;
    private Measure _lowerBound;
    private Measure _upperBound;
    private Long _startTime;
    private Long _endTime;
    private boolean _absolute;
    private boolean _global;
    /**
     * Null until set; it is not replaced by an empty set.
     */
    private Set<Long> _profiles;
    private Long _lastModified;

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public String getLocalizedMessage() {
        return _localizedMessage;
    }

    public void setLocalizedMessage(String localizedMessage) {
        _localizedMessage = localizedMessage;
    }

    public Measure getLowerBound() {
        return _lowerBound;
    }

    public void setLowerBound(Measure lowerBound) {
        _lowerBound = lowerBound;
    }

    public Measure getUpperBound() {
        return _upperBound;
    }

    public void setUpperBound(Measure upperBound) {
        _upperBound = upperBound;
    }

    public Long getStartTime() {
        return _startTime;
    }

    public void setStartTime(Long startTime) {
        _startTime = startTime;
    }

    public Long getEndTime() {
        return _endTime;
    }

    public void setEndTime(Long endTime) {
        _endTime = endTime;
    }

    /**
     * @return true if the bounds are values, false if they are offsets to the reference value
     */
    public boolean isAbsolute() {
        return _absolute;
    }

    public void setAbsolute(boolean absolute) {
        _absolute = absolute;
    }

    public boolean isGlobal() {
        return _global;
    }

    public void setGlobal(boolean global) {
        _global = global;
    }

    /**
     * @return the ids of the profiles the goal applies to
     */
    public Set<Long> getProfiles() {
        return _profiles;
    }

    public void setProfiles(Set<Long> profiles) {
        _profiles = profiles;
    }

    public Long getLastModified() {
        return _lastModified;
    }

    public void setLastModified(Long lastModified) {
        _lastModified = lastModified;
    }

    public boolean hasBoundsDefined() {
        // Only a bound counts; a time window alone defines no goal.
        return _lowerBound != null || _upperBound != null;
    }

    /**
     * @return false only if both bounds are set and the lower one lies above the upper one
     */
    @JsonIgnore
    public boolean isSatisfiable() {
        // A missing bound leaves the goal satisfiable. The upper bound is converted to the lower
        // bound's unit first, e.g. lower 200 °C against upper 390 °F (about 198.9 °C) gives false.
        // Incompatible units throw IllegalArgumentException from toUnit.
        return _lowerBound == null || _upperBound == null
                || _lowerBound.getAmount() <= _upperBound.toUnit(_lowerBound.getUnit()).getAmount();
    }

    @Override
    public String toString() {
        // A missing bound prints as "null".
        return String.format("%s [%s, %s]", _name, _lowerBound, _upperBound);
    }
}
