package org.pelviria.roastingintelligence.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelviria.util.model.Unit;

import java.math.BigDecimal;
import java.util.Objects;

import org.pelviria.roastingintelligence.util.MeasureFormat;

/**
 * An amount with its unit, e.g. 12.5 kg. Immutable; JSON {"amount":12.5,"unit":"KG"}.
 */
public final class Measure {

    private final double _amount;
    private final Unit _unit;

    @JsonCreator
    public Measure(@JsonProperty("amount") double amount, @JsonProperty("unit") Unit unit) {
        _amount = amount;
        _unit = unit;
    }

    /**
     * Boxed on each call, though the field is a primitive; never null.
     */
    public Double getAmount() {
        return _amount;
    }

    public Unit getUnit() {
        return _unit;
    }

    /**
     * Converts this (absolute) amount to the given unit; the same measure if the unit is equal.
     * Throws IllegalArgumentException for incompatible units.
     */
    public Measure toUnit(Unit unit) {
        // The same unit returns this measure, so no rounding through BigDecimal happens.
        if (unit == _unit) {
            return this;
        }
        // Converted through BigDecimal and back to double; a null target unit throws
        // NullPointerException here.
        return new Measure(unit.from(BigDecimal.valueOf(_amount), _unit).doubleValue(), unit);
    }

    /**
     * @return the sum in this measure's unit, the other converted first
     */
    public Measure add(Measure other) {
        // The result keeps this measure's unit, e.g. 1 kg plus 500 g gives 1.5 kg.
        return new Measure(_amount + other.toUnit(_unit).getAmount(), _unit);
    }

    /**
     * @return the difference in this measure's unit, the other converted first
     */
    public Measure subtract(Measure other) {
        return new Measure(_amount - other.toUnit(_unit).getAmount(), _unit);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Measure)) {
            return false;
        }
        final Measure other = (Measure) obj;
        // Compares exact amounts and units, so 1 kg and 1000 g are not equal. Double.compare makes
        // NaN equal to NaN and 0.0 unequal to -0.0, matching hashCode.
        return Double.compare(_amount, other._amount) == 0 && _unit == other._unit;
    }

    @Override
    public int hashCode() {
        return Objects.hash(_amount, _unit);
    }

    @Override
    public String toString() {
        return MeasureFormat.getInstance().format(this);
    }
}
