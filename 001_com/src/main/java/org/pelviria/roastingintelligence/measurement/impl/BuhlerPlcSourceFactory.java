/*
 * Creates a single BuhlerPlcSource on the configured network address and reports the unit of each
 * measure it knows.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.model.Channel;

/**
 * Contains specific temperature measurements - see {@link #_supportedTemperatures}.
 */
public class BuhlerPlcSourceFactory extends NetworkSourceFactory {

    /**
     * Only these three names resolve to Celsius in getUnit.
     */
    private final Set<String> _supportedTemperatures = new HashSet<>(Arrays.asList(
            "beanTemperature", "burnerTemperature", "afterburnerTemperature"));

    @Override
    protected String getDefaultIpAddress() {
        return "192.168.1.10";
    }

    @Override
    public Unit getUnit(String measureName) {
        // Drum pressure is in millibar, airflow and drum speed are in percent, and the three
        // listed temperatures are in Celsius; any other name yields null.
        if ("drumPressure".equals(measureName)) {
            return Unit.MILLIBAR;
        } else if ("airflow".equals(measureName) || "drumSpeed".equals(measureName)) {
            return Unit.PERCENT;
        } else if (_supportedTemperatures.contains(measureName)) {
            return Unit.CELSIUS;
        }
        return null;
    }

    @Override
    public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
        // The channels are not consulted; one source reads everything.
        return new MeasurementSource[]{
                new BuhlerPlcSource(this, _inetAddress)
        };
    }
}
