package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collection;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.model.Channel;

/**
 * Creates one ColorTrackLaserSource for the Colortrack real-time laser, which streams roast color
 * readings on a serial port.
 */
public class ColorTrackLaserSourceFactory extends SerialSourceFactory {

    @Override
    public Unit getUnit(String measureName) {
        // Only "roastColor" is read; any other name has no unit.
        return "roastColor".equals(measureName) ? Unit.COLORTRACK : null;
    }

    @Override
    public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
        // The source is handed the configured port itself and reads the laser stream from it.
        return new MeasurementSource[] { new ColorTrackLaserSource(this, _serialPort) };
    }
}
