/*
 * Describes the measures and switchable states of a Probat sample roaster reached over the network
 * and creates its source from the configured address. getUnit reports Celsius for the five
 * temperature names, pascal for drumPressure and percent for the gas, airflow and drum speed
 * values. Unlisted names get null. The three states are offered whatever parameters are passed in.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.ControlState;

/**
 * Creates one ProbatSampleRoasterSource for Probat P III series sample roasters, which talk JSON
 * over a WebSocket. Besides the controls, the cooler, stirrer and standby can be switched.
 */
public class ProbatSampleRoasterSourceFactory extends NetworkSourceFactory {

    private static final List<String> MEASURES = List.of("beanTemperature", "exhaustTemperature", "inletTemperature",
            "drumTemperature", "otherTemperature", "gas", "gasControl", "airflow", "airflowControl", "drumSpeed",
            "drumSpeedControl", "drumPressure");

    private static final String[] STATES = { "coolerState", "stirrerState", "standbyState" };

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
        if ("drumPressure".equals(measureName)) {
            return Unit.PASCAL;
        }
        return measureName.contains("Temperature") ? Unit.CELSIUS : Unit.PERCENT;
    }

    @Override
    public ControlState[] getSupportedStates(Set<SourceParameter> parameters) {
        // The parameters are ignored. Each call builds new ControlState objects tagged with this
        // factory's class.
        return Stream.of(STATES).map(state -> new ControlState(state, getClass())).toArray(ControlState[]::new);
    }

    @Override
    public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
        // Each call builds a new source from the address set up by the base class. The channels
        // are not passed on.
        return new MeasurementSource[] { new ProbatSampleRoasterSource(this, _inetAddress) };
    }
}
