/*
 * Supplies the unit for each named measure of the Schuilenburg PLC source and builds that source
 * from the network address held by the NetworkSourceFactory base class. The requested channels
 * play no part in building it.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collection;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.model.Channel;

public class SchuilenburgPlcSourceFactory extends NetworkSourceFactory {

    @Override
    public Unit getUnit(String measureName) {
        // Names are matched exactly and case-sensitively. Any name not listed, such as
        // inletTemperature, yields null rather than a unit.
        switch (measureName) {
            case "beanTemperature":
            case "exhaustTemperature":
            case "burnerTemperature":
                return Unit.CELSIUS;
            case "gas":
            case "gasControl":
            case "airflow":
            case "airflowControl":
            case "drumSpeed":
                return Unit.PERCENT;
            case "drumPressure":
                return Unit.MILLIBAR;
            default:
                return null;
        }
    }

    @Override
    protected String getDefaultIpAddress() {
        return "";
    }

    @Override
    public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
        // Exactly one source is returned, and it shares this factory and its _inetAddress. Any
        // construction failure comes back as an IOException.
        try {
            return new MeasurementSource[] {
                new SchuilenburgPlcSource(this, _inetAddress)
            };
        }
        catch (Exception ex) {
            throw new IOException("Error initializing measurement source");
        }
    }
}
