/*
 * Describes the temperature measures of a San Franciscan roaster and creates the source for the
 * chosen PID controller on a Modbus RTU line at 9600 baud. setup reads the serial settings and
 * then the controller choice. That choice sets the unit getUnit reports for all three temperatures
 * and which source class getMeasurementSources builds, so setup must run first for a Eurotherm to
 * be used.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Channel;

/**
 * San Franciscan roasters: the "version" parameter picks the PID controller on the Modbus RTU line,
 * a Watlow EZ-Zone (temperatures in Fahrenheit) or a Eurotherm (Celsius).
 */
public class WatlowEzZoneSourceFactory extends SerialSourceFactory {

    private static final String PARAM_VERSION = "version";

    /**
     * Its constant names are the stored values of the version parameter and are parsed with
     * valueOf in setup.
     */
    public enum PidController { WATLOW_EZ_ZONE, EUROTHERM }

    private static final List<String> MEASURES = List.of("beanTemperature", "exhaustTemperature", "environmentalTemperature");

    /**
     * Stays Watlow EZ-Zone until setup receives a non-null version value.
     */
    private PidController _controller = PidController.WATLOW_EZ_ZONE;

    @Override
    public Unit getUnit(String measureName) {
        if (!MEASURES.contains(measureName)) {
            return null;
        }
        // All three measures share one unit: Fahrenheit for Watlow EZ-Zone, Celsius for Eurotherm.
        return PidController.WATLOW_EZ_ZONE.equals(_controller) ? Unit.FAHRENHEIT : Unit.CELSIUS;
    }

    @Override
    public Set<SourceParameter> getParameters() {
        Set<SourceParameter> parameters = new LinkedHashSet<>(super.getParameters());
        SourceParameter version = new SourceParameter(PARAM_VERSION, String.class, _controller.name());
        version.setOptions(new String[] { PidController.WATLOW_EZ_ZONE.name(), PidController.EUROTHERM.name() });
        version.setOptionDisplayName(PidController.WATLOW_EZ_ZONE.name(), "Watlow EZ-Zone");
        version.setOptionDisplayName(PidController.EUROTHERM.name(), "Eurotherm");
        parameters.add(version);
        return Collections.unmodifiableSet(parameters);
    }

    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception {
        super.setup(parameters);
        for (SourceParameter parameter : parameters) {
            if (PARAM_VERSION.equals(parameter.getName()) && parameter.getValue() != null) {
                // A null value keeps the current controller. Unknown text makes valueOf throw
                // IllegalArgumentException out of setup.
                _controller = PidController.valueOf(parameter.getValue());
            }
        }
    }

    @Override
    public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
        // Any exception from building either source, checked or unchecked, comes back as an
        // IOException that names the controller.
        try {
            if (PidController.EUROTHERM.equals(_controller)) {
                return new MeasurementSource[] {
                    new SanFranciscanEurothermSource(this, ModbusRtuParameters.of(_serialPort, 9600)) };
            }
            return new MeasurementSource[] { new WatlowEzZoneSource(this, ModbusRtuParameters.of(_serialPort, 9600)) };
        } catch (Exception ex) {
            throw new IOException("Error initializing " + _controller + " source", ex);
        }
    }
}
