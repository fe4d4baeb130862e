/*
 * Reports the three Kraffe temperatures in Celsius and passes the bare serial port to one
 * KraffePlcSource. Unlike the Modbus factories here, it gives no baud rate, and it ignores the
 * channels.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.model.Channel;

/**
 * Creates one KraffePlcSource for the Kraffe PLC, which sets up its own serial link.
 */
public class KraffePlcSourceFactory extends SerialSourceFactory {

    /**
     * The third name is ambientTemperature, so a request for environmentalTemperature gets a null
     * unit.
     */
    private static final List<String> MEASURES = List.of("beanTemperature", "exhaustTemperature", "ambientTemperature");

    @Override
    public Unit getUnit(String measureName) {
        return MEASURES.contains(measureName) ? Unit.CELSIUS : null;
    }

    @Override
    public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
        return new MeasurementSource[] { new KraffePlcSource(this, _serialPort) };
    }
}
