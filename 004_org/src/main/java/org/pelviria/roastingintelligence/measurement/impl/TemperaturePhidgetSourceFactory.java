/*
 * Describes a four-channel temperature input board: it offers types K, J, E and T, reports Celsius
 * for temperature channel names and creates one Phidget1048ManagedSource that uses the inherited
 * device detector.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collection;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.model.Channel;

public class TemperaturePhidgetSourceFactory extends Phidget22SourceFactory {

    public static final String TYPE_K = "K";
    public static final String TYPE_J = "J";
    public static final String TYPE_E = "E";
    public static final String TYPE_T = "T";

    @Override
    public int getChannelCount() {
        return 4;
    }

    @Override
    public String[] getTypes() {
        return new String[]{TYPE_K, TYPE_J, TYPE_E, TYPE_T};
    }

    @Override
    public Unit getUnit(String measureName) {
        // matches needs the whole name to end in Temperature with at least one character before
        // it: beanTemperature gives Celsius, while Temperature alone or beanTemperatureRate gives
        // null.
        if (measureName.matches(".+Temperature")) {
            return Unit.CELSIUS;
        }
        return null;
    }

    @Override
    public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
        try {
            // One source serves all channels, which are not passed to it; constructor failures are
            // wrapped with their cause.
            return new MeasurementSource[]{new Phidget1048ManagedSource(this, getDeviceDetector())};
        } catch (Exception ex) {
            throw new IOException("Error instantiating MeasurementSources", ex);
        }
    }
}
