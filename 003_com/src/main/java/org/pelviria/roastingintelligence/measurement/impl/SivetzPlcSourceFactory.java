/*
 * Describes five measures of a Sivetz PLC reached over the network and creates its source from the
 * configured address. The three temperatures are reported in Celsius and gas and airflow in
 * percent.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.model.Channel;

/**
 * Creates one SivetzClickPlcSource for the Sivetz Click PLC (Modbus TCP).
 */
public class SivetzPlcSourceFactory extends NetworkSourceFactory {

    private static final List<String> MEASURES = List.of("beanTemperature", "exhaustTemperature", "inletTemperature", "gas", "airflow");

    @Override
    protected String getDefaultIpAddress() {
        // There is no default, so the address has to be entered by the user.
        return null;
    }

    @Override
    public Unit getUnit(String measureName) {
        if (!MEASURES.contains(measureName)) {
            return null;
        }
        // Names not in the list return null before this check, so "Temperature" decides only among
        // the five listed names.
        return measureName.contains("Temperature") ? Unit.CELSIUS : Unit.PERCENT;
    }

    @Override
    public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
        return new MeasurementSource[] { new SivetzClickPlcSource(this, _inetAddress) };
    }
}
