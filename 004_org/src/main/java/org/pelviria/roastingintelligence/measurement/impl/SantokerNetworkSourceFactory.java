/*
 * Configures and creates the roaster's network source. It adds a required port parameter to the
 * network parameters inherited from NetworkSourceFactory. It reports Celsius for the two
 * temperatures and percent for the gas, airflow and drum speed readings and controls. It builds a
 * single SantokerNetworkSource from the configured address and port, so setup must run before
 * getMeasurementSources for the port to be set.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Channel;

public class SantokerNetworkSourceFactory extends NetworkSourceFactory {
    private static final String PARAM_PORT = "port";
    /**
     * Null until setup reads a port; setup fails if none is given.
     */
    private Integer _port;

    @Override
    protected String getDefaultIpAddress() {
        //TODO check list for IP address starting with 10.10.100.
        return "10.10.100.254";
    }

    @Override
    public Set<SourceParameter> getParameters() {
        final Set<SourceParameter> parameters = new LinkedHashSet<>(super.getParameters());
        // Offers the current port, or 20001 when none has been set up.
        parameters.add(new SourceParameter(PARAM_PORT, Integer.class, _port != null ? Integer.toUnsignedString(_port) : "20001"));
        return Collections.unmodifiableSet(parameters);

    }

    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception {
        super.setup(parameters);
        // Reset first so a port from an earlier setup does not survive when the new parameters
        // lack one.
        _port = null;

        for (SourceParameter parameter : parameters) {
            if (parameter.getValue() != null && !StringUtils.isBlank(parameter.getValue())) {
                if (PARAM_PORT.equals(parameter.getName())) {
                    // A non-numeric value makes Integer.valueOf throw NumberFormatException, which
                    // leaves setup uncaught.
                    _port = Integer.valueOf(parameter.getValue());
                }
            }
        }

        if (_port == null) {
            throw new IllegalArgumentException("Port required!");
        }
    }

    @Override
    public Unit getUnit(final String measureName) {
        if ("beanTemperature".equals(measureName)
                || "exhaustTemperature".equals(measureName)) {
            return Unit.CELSIUS;
        } else if ("gas".equals(measureName)
                || "gasControl".equals(measureName)
                || "airflow".equals(measureName)
                || "airflowControl".equals(measureName)
                || "drumSpeed".equals(measureName)
                || "drumSpeedControl".equals(measureName)) {
            return Unit.PERCENT;
        }
        // Any other name has no unit.
        return null;
    }

    @Override
    public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
        try {
            // The channels are ignored, since the source decodes all known measurements;
            // constructing it starts an event loop group without connecting, and a failure is
            // rethrown without its original exception attached.
            return new MeasurementSource[]{new SantokerNetworkSource(this, _inetAddress, _port)};
        } catch (Exception ex) {
            throw new IOException("Error initializing measurement source " + SantokerNetworkSource.class.getSimpleName());
        }
    }
}
