/*
 * Describes the measures of a Typhoon PLC and collects the Modbus TCP port and three holding
 * register numbers that differ per machine. getParameters shows the port and one
 * "<measure>Register" parameter per register. setup parses these back and rejects a blank
 * register. getMeasurementSources passes the address, port and the three registers to
 * TyphoonSource. Until setup has run, the registers are null.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Channel;

/**
 * Creates one TyphoonSource for the Typhoon PLC (Modbus TCP). The holding registers of bean
 * temperature, environmental temperature and gas differ per machine and are required parameters.
 */
public class TyphoonSourceFactory extends NetworkSourceFactory {

    /**
     * Parameter name for the TCP port, which defaults to 502, the standard Modbus TCP port.
     */
    private static final String PARAM_PORT = "port";

    /** Measure name to its register, in the order the parameters are shown. */
    private final Map<String, Integer> _registers = new LinkedHashMap<>();

    private int _port = 502;

    /**
     * The keys are inserted in a fixed order with null values. They also decide which names
     * getUnit knows and which parameters setup accepts.
     */
    public TyphoonSourceFactory() {
        _registers.put("beanTemperature", null);
        _registers.put("environmentalTemperature", null);
        _registers.put("gas", null);
    }

    @Override
    protected String getDefaultIpAddress() {
        return null;
    }

    @Override
    public Unit getUnit(String measureName) {
        if (!_registers.containsKey(measureName)) {
            return null;
        }
        // The two temperature keys are reported in Celsius.
        return "gas".equals(measureName) ? Unit.PERCENT : Unit.CELSIUS;
    }

    @Override
    public Set<SourceParameter> getParameters() {
        Set<SourceParameter> parameters = new LinkedHashSet<>(super.getParameters());
        parameters.add(new SourceParameter(PARAM_PORT, Integer.class, String.valueOf(_port)));
        // For example, the key "gas" with nothing stored gives a parameter "gasRegister" with a
        // null value; after setup with 40 it shows "40".
        _registers.forEach((measure, register) -> parameters.add(new SourceParameter(measure + "Register", Integer.class,
                register != null ? register.toString() : null)));
        return Collections.unmodifiableSet(parameters);
    }

    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception {
        super.setup(parameters);
        for (SourceParameter parameter : parameters) {
            // Removing the suffix maps "beanTemperatureRegister" to the map key "beanTemperature".
            String measure = StringUtils.removeEnd(parameter.getName(), "Register");
            // A blank port keeps the previous port. Non-numeric text throws NumberFormatException.
            if (PARAM_PORT.equals(parameter.getName()) && StringUtils.isNotBlank(parameter.getValue())) {
                _port = Integer.parseInt(parameter.getValue().trim());
            } else if (_registers.containsKey(measure)) {
                // Throws for a blank register. Parameters handled earlier in this loop have
                // already been applied by then.
                if (StringUtils.isBlank(parameter.getValue())) {
                    throw new IllegalArgumentException(parameter.getName() + " required");
                }
                // The value is trimmed, so " 100 " gives 100. Non-numeric text throws
                // NumberFormatException.
                _registers.put(measure, Integer.valueOf(parameter.getValue().trim()));
            }
        }
    }

    @Override
    public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
        // Uses the values from the last setup. Before any setup, all three registers are null.
        return new MeasurementSource[] { new TyphoonSource(this, _inetAddress, _port, _registers.get("beanTemperature"),
                _registers.get("environmentalTemperature"), _registers.get("gas")) };
    }
}
