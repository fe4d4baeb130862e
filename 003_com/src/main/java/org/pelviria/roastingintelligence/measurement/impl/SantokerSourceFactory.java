/*
 * Describes the two Celsius temperature measures of a Santoker roaster and creates its source on
 * the serial port configured by the base class.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.model.Channel;

/**
 * Creates one SantokerSource for Santoker roasters over a Bluetooth serial port.
 */
public class SantokerSourceFactory extends SerialSourceFactory {

    private static final List<String> MEASURES = List.of("beanTemperature", "exhaustTemperature");

    @Override
    public Unit getUnit(String measureName) {
        // Any name other than the two listed gets null.
        return MEASURES.contains(measureName) ? Unit.CELSIUS : null;
    }

    @Override
    public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
        // The port comes from the base class setup. The channels argument is not used.
        return new MeasurementSource[] { new SantokerSource(this, _serialPort) };
    }
}
