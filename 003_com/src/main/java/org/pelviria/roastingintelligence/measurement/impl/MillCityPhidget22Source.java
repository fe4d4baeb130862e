package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.phidget22.PhidgetException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.pelviria.roastingintelligence.model.Channel;

/**
 * The thermocouples of a Mill City roaster (versions 1 to 3) on a Phidget 1048 board. The wiring
 * is fixed, so the channels are mapped by name to the board inputs with type K probes, and the
 * Celsius readings are converted to the configured unit.
 */
public class MillCityPhidget22Source extends Phidget1048ManagedSource {

    /** Board input per channel name; the fourth input is free for an inlet probe. */
    private static final List<String> INPUTS = List.of("beanTemperature", "environmentalTemperature", "exhaustTemperature", "inletTemperature");

    private static final String PROBE_TYPE = "K";

    private final Unit _temperatureUnit;

    /**
     * The version is only checked for null here; the same board inputs and probe type are used for
     * every version.
     */
    public MillCityPhidget22Source(MillCitySourceFactory factory, Unit temperatureUnit, MillCitySourceFactory.MillCityVersion version,
            PhidgetDeviceDetector detector) throws PhidgetException {
        super(factory, detector);
        if (temperatureUnit == null || version == null) {
            throw new IllegalArgumentException("Temperature unit and version required");
        }
        _temperatureUnit = temperatureUnit;
    }

    @Override
    public synchronized void configure(Collection<Channel> channels) {
        List<Channel> mapped = new ArrayList<>();
        for (Channel channel : channels) {
            // The position in INPUTS is the board input number. Names not in the list give -1 and
            // are left out.
            int input = INPUTS.indexOf(channel.getName());
            // Channels read by the Modbus controls (gas, drum speed, airflow) are not on the board.
            if (input >= 0) {
                // The clone, not the caller's channel, gets the board index and probe type.
                Channel clone = channel.clone();
                clone.setIndex(input);
                clone.setProbeType(PROBE_TYPE);
                mapped.add(clone);
            }
        }
        super.configure(mapped);
    }

    @Override
    public Map<String, Double> getValues() {
        Map<String, Double> values = new LinkedHashMap<>();
        // Keeps the order of the base readings. Each Celsius value goes through BigDecimal into
        // the configured unit.
        super.getValues().forEach((name, celsius) -> values.put(name,
                _temperatureUnit.from(BigDecimal.valueOf(celsius), Unit.CELSIUS).doubleValue()));
        return values;
    }
}
