/*
 * Adds one slave id parameter for each of the three temperatures to the serial parameters. setup
 * stores the ids by measure name. getMeasurementSources turns each stored id into a Modbus target
 * on holding register 0x1000 with one-decimal 16-bit storage, and hands all three targets to one
 * CoffeeTechSource on the configured serial port.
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
import org.pelviria.roastingintelligence.util.Storage;

/**
 * Creates one CoffeeTechSource for the Coffee-Tech PIDs (Modbus RTU, 9600 baud). Each temperature
 * has its own controller, whose slave id is a parameter; all keep the process value in tenths of a
 * degree in holding register 0x1000.
 */
public class CoffeeTechSourceFactory extends SerialSourceFactory {

    private static final int TEMPERATURE_REGISTER = 0x1000;

    /** Measure name to its slave id parameter, in the order shown. */
    private static final Map<String, String> SLAVE_PARAMETERS = new LinkedHashMap<>();

    static {
        SLAVE_PARAMETERS.put("beanTemperature", "beanTemperatureSlave");
        SLAVE_PARAMETERS.put("exhaustTemperature", "exhaustTemperatureSlave");
        SLAVE_PARAMETERS.put("inletTemperature", "inletTemperatureSlave");
    }

    /**
     * Current slave id for each measure, starting at 1, 2 and 3, and changed only by setup.
     */
    private final Map<String, Integer> _slaveIds = new LinkedHashMap<>(Map.of(
            "beanTemperature", 1, "exhaustTemperature", 2, "inletTemperature", 3));

    @Override
    public Unit getUnit(String measureName) {
        return SLAVE_PARAMETERS.containsKey(measureName) ? Unit.CELSIUS : null;
    }

    @Override
    public Set<SourceParameter> getParameters() {
        Set<SourceParameter> parameters = new LinkedHashSet<>(super.getParameters());
        // Each parameter holds its measure's current id as text, e.g. "beanTemperatureSlave"
        // starts as "1".
        SLAVE_PARAMETERS.forEach((measure, name) ->
                parameters.add(new SourceParameter(name, Integer.class, String.valueOf(_slaveIds.get(measure)))));
        return Collections.unmodifiableSet(parameters);
    }

    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception {
        super.setup(parameters);
        for (SourceParameter parameter : parameters) {
            // Each incoming parameter is checked against all three names, and names that match
            // none are ignored.
            SLAVE_PARAMETERS.forEach((measure, name) -> {
                if (name.equals(parameter.getName())) {
                    if (StringUtils.isBlank(parameter.getValue())) {
                        // The exception leaves the lambda and ends setup, but ids already stored
                        // from earlier parameters in the set are kept.
                        throw new IllegalArgumentException(name + " required");
                    }
                    // Surrounding spaces are trimmed. Non-integer text makes valueOf throw a
                    // NumberFormatException, and no range is checked.
                    _slaveIds.put(measure, Integer.valueOf(parameter.getValue().trim()));
                }
            });
        }
    }

    @Override
    public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
        Map<String, GenericModbusSource.ModbusConfig> targets = new LinkedHashMap<>();
        _slaveIds.forEach((measure, slaveId) -> {
            // With the defaults, beanTemperature reads register 0x1000 on unit 1 and
            // exhaustTemperature reads it on unit 2; two measures given the same id read the same
            // controller.
            GenericModbusSource.ModbusConfig target = new GenericModbusSource.ModbusConfig(measure, TEMPERATURE_REGISTER);
            target.setUnitId(slaveId);
            target.setStorage(Storage.DECIMAL1_16);
            targets.put(measure, target);
        });
        return new MeasurementSource[] { new CoffeeTechSource(this, ModbusRtuParameters.of(_serialPort, 9600), targets) };
    }
}
