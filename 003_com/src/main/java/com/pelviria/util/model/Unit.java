package com.pelviria.util.model;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Units of measurement. Units of the same kind convert into each other through the kind's base
 * unit (Celsius, kilogram, second, pascal, millimetre); other kinds stand alone.
 */
public enum Unit {

    CELSIUS(Kind.TEMPERATURE, "1", "1", "0"),
    FAHRENHEIT(Kind.TEMPERATURE, "5", "9", "32"),
    KG(Kind.WEIGHT, "1", "1", "0"),
    /**
     * 1 g is 1/1000 kg. The values are kept as strings so the BigDecimals stay exact.
     */
    G(Kind.WEIGHT, "1", "1000", "0"),
    LB(Kind.WEIGHT, "0.45359237", "1", "0"),
    MILLISECOND(Kind.TIME, "1", "1000", "0"),
    SECOND(Kind.TIME, "1", "1", "0"),
    MINUTE(Kind.TIME, "60", "1", "0"),
    HOUR(Kind.TIME, "3600", "1", "0"),
    /** Seconds, shown as a formatted duration (mm:ss). */
    DURATION(Kind.TIME, "1", "1", "0"),
    PASCAL(Kind.PRESSURE, "1", "1", "0"),
    KILOPASCAL(Kind.PRESSURE, "1000", "1", "0"),
    MILLIBAR(Kind.PRESSURE, "100", "1", "0"),
    MM(Kind.LENGTH, "1", "1", "0"),
    IN(Kind.LENGTH, "25.4", "1", "0"),
    PERCENT(Kind.PERCENT, "1", "1", "0"),
    NUMBER(Kind.NUMBER, "1", "1", "0"),
    RPM(Kind.RPM, "1", "1", "0"),
    HZ(Kind.HZ, "1", "1", "0"),
    AGTRON_COMMERCIAL(Kind.AGTRON_COMMERCIAL, "1", "1", "0"),
    COLORTRACK(Kind.COLORTRACK, "1", "1", "0");

    /**
     * Kinds with a single unit convert only to that unit itself.
     */
    private enum Kind {
        TEMPERATURE, WEIGHT, TIME, PRESSURE, LENGTH, PERCENT, NUMBER, RPM, HZ, AGTRON_COMMERCIAL, COLORTRACK
    }

    private final Kind _kind;
    // One of this unit is _numerator / _denominator base units; _zero is the base zero in this unit.
    private final BigDecimal _numerator;
    private final BigDecimal _denominator;
    private final BigDecimal _zero;

    Unit(Kind kind, String numerator, String denominator, String zero) {
        _kind = kind;
        _numerator = new BigDecimal(numerator);
        _denominator = new BigDecimal(denominator);
        _zero = new BigDecimal(zero);
    }

    /**
     * @return whether values of the other unit can be converted to this one.
     */
    public boolean isCompatible(Unit other) {
        // A null unit is never compatible.
        return other != null && _kind == other._kind;
    }

    /**
     * Converts an absolute value in the given unit to this unit, e.g. 200 Celsius to 392 Fahrenheit.
     */
    public BigDecimal from(BigDecimal value, Unit unit) {
        return from(value, unit, null, false);
    }

    /**
     * Converts a difference of values in the given unit to this unit, e.g. 10 Celsius to 18 Fahrenheit.
     */
    public BigDecimal fromRelative(BigDecimal value, Unit unit) {
        return from(value, unit, null, true);
    }

    /**
     * @param mathContext precision of the division, DECIMAL64 if null
     * @param relative    true to convert a difference (no zero-point shift), false for an absolute value
     */
    public BigDecimal from(BigDecimal value, Unit unit, MathContext mathContext, boolean relative) {
        // The same unit returns the value as given, without rounding to the math context.
        if (unit == this) {
            return value;
        }
        // A unit of another kind, or null, throws an exception instead of giving a number.
        if (!isCompatible(unit)) {
            throw new IllegalArgumentException("Cannot convert " + unit + " to " + this);
        }
        // The zero shift applies only to absolute values. For Fahrenheit, 392 - 32 = 360, then 360
        // * 5 / 9 = 200 Celsius.
        final BigDecimal v = relative ? value : value.subtract(unit._zero);
        // Both multiplications come before the single division, so the only rounding happens in
        // that division (16 digits with DECIMAL64). For 200 Celsius to Fahrenheit: 200 * 1 * 9 /
        // (1 * 5) = 360, and 360 + 32 = 392.
        BigDecimal result = v.multiply(unit._numerator).multiply(_denominator)
                .divide(unit._denominator.multiply(_numerator), mathContext != null ? mathContext : MathContext.DECIMAL64);
        return relative ? result : result.add(_zero);
    }
}
