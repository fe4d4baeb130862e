/*
 * Adds six control limits (min and max for gas, airflow and drum speed) to the network parameters
 * of the Coffed Auto PLC. getParameters offers the current limits as editable integers. setup
 * checks all of them together before storing any. getMeasurementSources then hands the stored
 * limits to a new CoffedNetworkSource, so limits edited after a source was built only reach the
 * next one.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Channel;

/**
 * Creates one CoffedNetworkSource for the Coffed Auto PLC (Modbus TCP). The ranges of the gas,
 * airflow and drum speed controls differ per machine and are parameters, in percent.
 */
public class CoffedNetworkSourceFactory extends NetworkSourceFactory {

    private static final List<String> MEASURES = List.of("beanTemperature", "exhaustTemperature", "gas", "gasControl",
            "airflow", "airflowControl", "drumSpeed", "drumSpeedControl");

    /** Limit parameters in pairs (min, max) with their defaults. */
    private final Map<String, Integer> _limits = new LinkedHashMap<>();

    /**
     * The defaults are 0-100 for gas, 45-100 for airflow and 22-100 for drum speed; the insertion
     * order is also the order in which the parameters are listed.
     */
    public CoffedNetworkSourceFactory() {
        _limits.put("minGas", 0);
        _limits.put("maxGas", 100);
        _limits.put("minAirflow", 45);
        _limits.put("maxAirflow", 100);
        _limits.put("minDrumSpeed", 22);
        _limits.put("maxDrumSpeed", 100);
    }

    @Override
    protected String getDefaultIpAddress() {
        return null;
    }

    @Override
    public Unit getUnit(String measureName) {
        if (!MEASURES.contains(measureName)) {
            return null;
        }
        return measureName.contains("Temperature") ? Unit.CELSIUS : Unit.PERCENT;
    }

    @Override
    public Set<SourceParameter> getParameters() {
        Set<SourceParameter> parameters = new LinkedHashSet<>(super.getParameters());
        // A SourceParameter is equal to another with the same name, so a limit named like a
        // parameter from the superclass would be dropped, because the set keeps the first one.
        _limits.forEach((name, value) -> parameters.add(new SourceParameter(name, Integer.class, String.valueOf(value))));
        return Collections.unmodifiableSet(parameters);
    }

    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception {
        super.setup(parameters);
        // Changes go into a copy first, so a rejected value leaves every stored limit as it was.
        Map<String, Integer> limits = new LinkedHashMap<>(_limits);
        for (SourceParameter parameter : parameters) {
            if (limits.containsKey(parameter.getName())) {
                // A blank limit is rejected. A limit missing from the set keeps its previous
                // value.
                if (StringUtils.isBlank(parameter.getValue())) {
                    throw new IllegalArgumentException(parameter.getName() + " required");
                }
                // Surrounding spaces are allowed, but text such as "50%" or "4.5" makes parseInt
                // throw a NumberFormatException.
                int value = Integer.parseInt(parameter.getValue().trim());
                // Both ends are allowed, so 0 and 100 are valid.
                if (value < 0 || value > 100) {
                    throw new IllegalArgumentException(parameter.getName() + " must be between 0 and 100");
                }
                limits.put(parameter.getName(), value);
            }
        }
        for (String measure : new String[] { "Gas", "Airflow", "DrumSpeed" }) {
            // Min must be strictly smaller than max: minAirflow 45 with maxAirflow 45 is rejected,
            // while 45 with 46 passes.
            if (limits.get("min" + measure) >= limits.get("max" + measure)) {
                throw new IllegalArgumentException("min" + measure + " must be smaller than max" + measure);
            }
        }
        _limits.putAll(limits);
    }

    @Override
    public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
        // The six limits are passed as min/max gas, then airflow, then drum speed.
        CoffedNetworkSource.Limits limits = new CoffedNetworkSource.Limits(_limits.get("minGas"), _limits.get("maxGas"),
                _limits.get("minAirflow"), _limits.get("maxAirflow"), _limits.get("minDrumSpeed"), _limits.get("maxDrumSpeed"));
        return new MeasurementSource[] { new CoffedNetworkSource(this, _inetAddress, limits) };
    }
}
