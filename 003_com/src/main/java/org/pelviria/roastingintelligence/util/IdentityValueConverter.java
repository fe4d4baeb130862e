/*
 * Value converter that returns its input unchanged in both directions.
 */
package org.pelviria.roastingintelligence.util;

public class IdentityValueConverter implements ValueConverter {
    
    @Override
    public double convertValueToPercent(double value) {
        return value;
    }

    @Override
    public double convertPercentToValue(double pct) {
        return pct;
    }

}
