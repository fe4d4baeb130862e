/*
 * Describes and creates the source for a Primo PID controller on a serial Modbus RTU line at 9600
 * baud. setup first reads the base serial settings and then the temperature unit. That unit
 * decides what getUnit reports for the temperature measures and is handed to each PrimoSource
 * created afterwards, so setup has to run before getMeasurementSources. The auto and manual mode
 * methods tie gasControl and setTemperatureControl together, so either name switches between the
 * two.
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
 * Creates one PrimoSource for the Primo PID (Modbus RTU, 9600 baud). The PID runs either on its own
 * set temperature (auto mode) or on the gas value (manual mode).
 */
public class PrimoSourceFactory extends SerialSourceFactory {

    private static final String PARAM_TEMP_UNIT = "temperatureUnit";

    private static final List<String> MEASURES = List.of("beanTemperature", "setTemperatureControl", "gas", "gasControl");

    private Unit _temperatureUnit = Unit.CELSIUS;

    @Override
    public Unit getUnit(String measureName) {
        if (!MEASURES.contains(measureName)) {
            return null;
        }
        // Only beanTemperature and setTemperatureControl contain "Temperature". gas and gasControl
        // fall through to percent.
        return measureName.contains("Temperature") ? _temperatureUnit : Unit.PERCENT;
    }

    @Override
    public Set<SourceParameter> getParameters() {
        Set<SourceParameter> parameters = new LinkedHashSet<>(super.getParameters());
        // The current unit is offered as the default, so the form shows the last choice.
        SourceParameter temperatureUnit = new SourceParameter(PARAM_TEMP_UNIT, String.class, _temperatureUnit.name());
        temperatureUnit.setOptions(new String[] { Unit.CELSIUS.name(), Unit.FAHRENHEIT.name() });
        parameters.add(temperatureUnit);
        return Collections.unmodifiableSet(parameters);
    }

    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception {
        super.setup(parameters);
        for (SourceParameter parameter : parameters) {
            if (PARAM_TEMP_UNIT.equals(parameter.getName())) {
                // Any value other than the exact FAHRENHEIT name falls back to Celsius, including
                // null or unknown text.
                _temperatureUnit = Unit.FAHRENHEIT.name().equals(parameter.getValue()) ? Unit.FAHRENHEIT : Unit.CELSIUS;
            }
        }
    }

    @Override
    public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
        // Each call creates a new source. The channels argument is not used.
        return new MeasurementSource[] { new PrimoSource(this, ModbusRtuParameters.of(_serialPort, 9600), _temperatureUnit) };
    }

    @Override
    public boolean supportsAutoMode(String measureName) {
        return "gasControl".equals(measureName) || "setTemperatureControl".equals(measureName);
    }

    @Override
    public String getAutoModeMeasurement(String measureName) {
        // Both control names map to setTemperatureControl in auto mode and to gasControl in manual
        // mode; for example, getManualModeMeasurement("setTemperatureControl") returns
        // "gasControl". Any other name gets null.
        return supportsAutoMode(measureName) ? "setTemperatureControl" : null;
    }

    @Override
    public String getManualModeMeasurement(String measureName) {
        return supportsAutoMode(measureName) ? "gasControl" : null;
    }
}
