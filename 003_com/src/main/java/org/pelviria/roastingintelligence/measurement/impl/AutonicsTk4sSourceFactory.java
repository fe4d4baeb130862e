package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.model.Channel;

/**
 * Creates one AutonicsTk4sSource for up to three Autonics TK4S temperature controllers (units 1 to
 * 3) on one Modbus RTU line at 9600 baud, as fitted to Proaster roasters.
 */
public class AutonicsTk4sSourceFactory extends SerialSourceFactory {

    private static final List<String> MEASURES = List.of("beanTemperature", "exhaustTemperature", "environmentalTemperature");

    @Override
    public Unit getUnit(String measureName) {
        // Only the three temperatures have a unit; any other name gets null.
        return MEASURES.contains(measureName) ? Unit.CELSIUS : null;
    }

    @Override
    public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
        try {
            // One source serves all three units on the line; the channels are not used here.
            return new MeasurementSource[] { new AutonicsTk4sSource(this, ModbusRtuParameters.of(_serialPort, 9600)) };
        } catch (Exception ex) {
            // Any construction failure is wrapped, so callers only handle IOException.
            throw new IOException("Error initializing " + AutonicsTk4sSource.class.getSimpleName(), ex);
        }
    }
}
