/*
 * Describes a two-input USB thermocouple module and creates its source. There is nothing to
 * configure, because the source finds the module itself when it is opened.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Channel;

/**
 * Creates one YoctopuceSource for a Yocto-Thermocouple (two thermocouple inputs) on USB.
 */
public class YoctopuceSourceFactory implements MeasurementSourceFactory {

    @Override
    public int getChannelCount() {
        // One channel per thermocouple input of the module.
        return 2;
    }

    @Override
    public String[] getTypes() {
        // The thermocouple types offered: K, J, E and T are literals, and the others come from
        // constants in AbstractYoctopuceSource.
        return new String[] { "K", "J", "E", "T", AbstractYoctopuceSource.TYPE_N, AbstractYoctopuceSource.TYPE_S,
            AbstractYoctopuceSource.TYPE_R };
    }

    @Override
    public Unit getUnit(String measureName) {
        // A name with at least one character before a trailing "Temperature" gets Celsius, such as
        // "beanTemperature". "Temperature" alone or "temperatureX" gets null.
        return measureName.matches(".+Temperature") ? Unit.CELSIUS : null;
    }

    @Override
    public Set<SourceParameter> getParameters() {
        return Collections.emptySet();
    }

    @Override
    public void setup(Set<SourceParameter> parameters) {
        // Nothing to set up: the module is looked up on USB when the source opens.
    }

    @Override
    public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
        // A new source per call. The channels argument is not used here.
        return new MeasurementSource[] { new YoctopuceSource(this) };
    }

    @Override
    public String toString() {
        // Shows the simple class name.
        return getClass().getSimpleName();
    }
}
