/*
 * Gives Celsius to the four temperatures of the Lilla PLC source and creates one LillaPlcSource on
 * the configured address. The channels passed in are ignored, and no default IP address is
 * offered.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.model.Channel;

/**
 * Creates one LillaPlcSource for the Lilla PLC (Siemens S7).
 */
public class LillaPlcSourceFactory extends NetworkSourceFactory {

    /**
     * All four names are temperatures, and any other name gets a null unit.
     */
    private static final List<String> MEASURES = List.of("beanTemperature", "exhaustTemperature", "burnerTemperature", "stackTemperature");

    @Override
    protected String getDefaultIpAddress() {
        return null;
    }

    @Override
    public Unit getUnit(String measureName) {
        return MEASURES.contains(measureName) ? Unit.CELSIUS : null;
    }

    @Override
    public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
        return new MeasurementSource[] { new LillaPlcSource(this, _inetAddress) };
    }
}
