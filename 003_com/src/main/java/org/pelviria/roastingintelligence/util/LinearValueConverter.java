package org.pelviria.roastingintelligence.util;

/**
 * Despite the method names, the output range is whatever the constructor gets, not necessarily 0
 * to 100.
 */
public class LinearValueConverter implements ValueConverter {
    private final double _inMin, _inMax, _outMin, _outMax;

    /**
     * Creates a new converter mapping the given input range linearly onto the given output range.
     * 
     * @param inMin minimum input value
     * @param inMax maximum input value
     * @param outMin minimum output value
     * @param outMax maximum output value
     */
    public LinearValueConverter(double inMin, double inMax, double outMin, double outMax) {
        super();
        _inMin = inMin;
        _inMax = inMax;
        _outMin = outMin;
        _outMax = outMax;
    }

    @Override
    public double convertValueToPercent(double val) {
        // Example: input 0 to 200 onto 0 to 100 maps 50 to 25. Equal input bounds divide by zero
        // and give an infinite or NaN result.
        return ((val - _inMin) * (_outMax - _outMin)) / (_inMax - _inMin) + _outMin;
    }

    @Override
    public double convertPercentToValue(double pct) {
        // Inverse of the mapping above; equal output bounds give an infinite or NaN result.
        return (pct - _outMin) * (_inMax - _inMin) / (_outMax - _outMin) + _inMin;
    } 
}
