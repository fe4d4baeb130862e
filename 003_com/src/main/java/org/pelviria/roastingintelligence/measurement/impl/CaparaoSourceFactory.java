/*
 * Reports the units of the eight measures of the Caparaó PLC and builds one CaparaoSource for the
 * configured network address.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.model.Channel;

/**
 * Creates one CaparaoSource for the Caparaó PLC (Modbus TCP).
 */
public class CaparaoSourceFactory extends NetworkSourceFactory {

    private static final List<String> MEASURES = List.of("beanTemperature", "exhaustTemperature", "gas", "gasControl", "airflow",
            "airflowControl", "drumSpeed", "drumSpeedControl");

    @Override
    protected String getDefaultIpAddress() {
        // No default address is offered for this PLC.
        return null;
    }

    @Override
    public Unit getUnit(String measureName) {
        // Names outside MEASURES get null, so a channel asking for an unknown measure gets no
        // unit.
        if (!MEASURES.contains(measureName)) {
            return null;
        }
        // The test is case-sensitive: "exhaustTemperature" gives CELSIUS, while "gasControl" and
        // "drumSpeedControl" give PERCENT.
        return measureName.contains("Temperature") ? Unit.CELSIUS : Unit.PERCENT;
    }

    @Override
    public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
        return new MeasurementSource[] { new CaparaoSource(this, _inetAddress) };
    }
}
