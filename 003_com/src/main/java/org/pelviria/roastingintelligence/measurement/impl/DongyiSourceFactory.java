/*
 * Adds three settings to the serial parameters of the base factory: the register of the bean
 * temperature, the word order and a decimal correction. It passes them, with the port at 9600
 * baud, to one DongyiSource. getParameters reports the current values so they can be edited, and
 * setup parses them back into the fields. setup must run before getMeasurementSources, because the
 * register stays null until then and would reach the source as null.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Channel;

/**
 * Creates one DongyiSource for Dongyi / Yoshan PIDs (Modbus RTU, 9600 baud). Machines differ in
 * the first register, the word order and the scale of the two float temperatures, so these are
 * parameters.
 */
public class DongyiSourceFactory extends SerialSourceFactory {

    /**
     * These names appear in getParameters and are matched again in setup.
     */
    private static final String PARAM_REGISTER_BEAN = "beanTemperatureRegister";
    private static final String PARAM_BIG_ENDIAN = "bigEndian";
    private static final String PARAM_DECIMAL_CORRECTION = "decimalCorrection";

    private static final List<String> MEASURES = List.of("beanTemperature", "exhaustTemperature", "environmentalTemperature");

    /**
     * Null until setup assigns it; unlike the other two settings, it has no default.
     */
    private Integer _beanTemperatureRegister;
    private boolean _bigEndian;
    /**
     * Stays 1 unless setup reads a non-blank correction.
     */
    private double _decimalCorrection = 1d;

    @Override
    public Unit getUnit(String measureName) {
        return MEASURES.contains(measureName) ? Unit.CELSIUS : null;
    }

    @Override
    public Set<SourceParameter> getParameters() {
        Set<SourceParameter> parameters = new LinkedHashSet<>(super.getParameters());
        // A register that has not been set is reported as a null value, not as the string "null".
        parameters.add(new SourceParameter(PARAM_REGISTER_BEAN, Integer.class,
                _beanTemperatureRegister != null ? _beanTemperatureRegister.toString() : null));
        parameters.add(new SourceParameter(PARAM_BIG_ENDIAN, Boolean.class, String.valueOf(_bigEndian)));
        parameters.add(new SourceParameter(PARAM_DECIMAL_CORRECTION, Double.class, String.valueOf(_decimalCorrection)));
        return Collections.unmodifiableSet(parameters);
    }

    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception {
        // The base factory reads its own parameters, such as the serial port, first.
        super.setup(parameters);
        for (SourceParameter parameter : parameters) {
            String value = parameter.getValue();
            if (PARAM_REGISTER_BEAN.equals(parameter.getName())) {
                // This check runs only when the parameter is in the set. A blank value throws
                // IllegalArgumentException, a non-numeric one throws NumberFormatException, and "
                // 4 " becomes 4.
                if (StringUtils.isBlank(value)) {
                    throw new IllegalArgumentException("Register (bean temp.) required");
                }
                _beanTemperatureRegister = Integer.valueOf(value.trim());
            } else if (PARAM_BIG_ENDIAN.equals(parameter.getName())) {
                // parseBoolean returns false for null and for anything other than "true" in any
                // case, so a missing value turns the flag off.
                _bigEndian = Boolean.parseBoolean(value);
            } else if (PARAM_DECIMAL_CORRECTION.equals(parameter.getName()) && StringUtils.isNotBlank(value)) {
                _decimalCorrection = Double.parseDouble(value.trim());
            }
        }
    }

    @Override
    public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
        return new MeasurementSource[] {
            new DongyiSource(this, ModbusRtuParameters.of(_serialPort, 9600), _beanTemperatureRegister, _bigEndian,
                    _decimalCorrection) };
    }
}
