/*
 * Reads a gas level and an airflow setting from three Phidget voltage-ratio inputs on fixed
 * channels: 0 for gas, 1 and 3 for two airflow lines. The constructor creates and registers all
 * sensors, so `configure` has nothing left to do. `getValues` scales each raw ratio to a 0–1000
 * reading with `mapToRange`. Gas then goes through the injected converter, and the two airflow
 * lines are read as on/off signals that together pick 100, 50 or 0.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.phidget22.PhidgetException;
import com.phidget22.VoltageRatioSensorType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.sensor.SensorPhidget22;
import org.pelviria.roastingintelligence.sensor.SensorValueConverter;
import org.pelviria.roastingintelligence.sensor.impl.VoltageRatioInputSensorPhidget22;
import org.pelviria.roastingintelligence.util.MathUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiedrichGasAirflowPhidget22Source extends AbstractPhidget22Source {

    private static final Logger LOGGER = LoggerFactory.getLogger(DiedrichGasAirflowPhidget22Source.class);
    private static final int GAS_CHANNEL = 0;
    private static final int AIR100_CHANNEL = 1;
    private static final int AIR0_CHANNEL = 3;
    private static final int DATA_INTERVAL = 1000;
    /**
     * A ratio of 1.0 is treated as full scale, which maps to 1000.
     */
    private static final double MAX_VOLTAGE_RATIO = 1.0d;
    protected static final int MAX_PHIDGET21_SENSOR_VALUE = 1000;

    /**
     * Turns the 0–1000 gas reading into the reported gas value.
     */
    private final SensorValueConverter _gasValueConverter;

    public DiedrichGasAirflowPhidget22Source(final MeasurementSourceFactory factory, final SensorValueConverter gasValueConverter) {
        super(factory);
        _gasValueConverter = gasValueConverter;
        // Static sensor channel configuration
        Channel gasChannel = new Channel("Gas");
        gasChannel.setIndex(GAS_CHANNEL);
        Channel air100Channel = new Channel("Air100");
        air100Channel.setIndex(AIR100_CHANNEL);
        Channel air0Channel = new Channel("Air0");
        air0Channel.setIndex(AIR0_CHANNEL);
        List<Channel> channels = new ArrayList<>();
        channels.add(gasChannel);
        channels.add(air100Channel);
        channels.add(air0Channel);
        for(Channel channel : channels) {
            try {
                // Sensors are stored in the inherited `_sensors` map under their channel index,
                // which is how `getValues` finds them later; a `PhidgetException` aborts
                // construction.
                SensorPhidget22 sensor = createSensor(channel);
                _sensors.put(channel.getIndex(), sensor);
            }
            catch (PhidgetException e) {
                throw new IllegalArgumentException(String.format("Error creating VoltageRatioInput at channel %d: %s", channel.getIndex(), e));
            }
        }
    }

    @Override
    protected SensorPhidget22 createSensor(Channel channel) throws PhidgetException {
        // Each sensor gets the inherited `_host` and `_port` as they are at construction time, and
        // it reports back to this source as its listener.
        SensorPhidget22 sensor = new VoltageRatioInputSensorPhidget22(channel.getIndex(), false, VoltageRatioSensorType.VOLTAGE_RATIO, DATA_INTERVAL, _host, _port);
        sensor.setListener(this);
        return sensor;
    }

    @Override
    public synchronized void configure(Collection<Channel> channels) {
        // ignored, channels already setup in the constructor
    }

    /**
     * Map the given input to the sensor value range (0 ... n).
     * <p>
     *     The value for max input equals the max range value.
     * </p>
     * @param input the input to map
     * @param maxInput the max expected input value
     * @param maxRange the max range value
     * @return the sensor value
     */
    public static int mapToRange(double input, double maxInput, int maxRange) {
        // round half to even
        int sensorValue = (int)MathUtil.roundHalfToEven((input / maxInput) * maxRange);
        // Results above `maxRange` are logged but returned as they are, without clamping, and
        // negative inputs are not checked. Rounding is half to even, so 0.5 with `maxInput` 1.0
        // and `maxRange` 5 gives 2.5, which rounds to 2.
        if (sensorValue > maxRange) {
            LOGGER.error("Input higher than expected. Input: {}, max input: {}, sensor value: {}", input, maxInput, sensorValue);
        }
        return sensorValue;
    }
    
    @Override
    public Map<String, Double> getValues() {
        // Don't even try to access the sensors if the application isn't ready to read
        if (!isReady()) {
            return Collections.emptyMap();
        }
        try {
            Map<String, Double> values = new HashMap<>();
            // A null reading (nothing received yet) leaves gas out of the map instead of reporting
            // a value.
            Double gasValue = _sensors.get(GAS_CHANNEL).getValue();
            if (gasValue != null) {
                int gasRange = mapToRange(gasValue, MAX_VOLTAGE_RATIO, MAX_PHIDGET21_SENSOR_VALUE);
                double gas = _gasValueConverter.convertValue(gasRange);
                values.put("gas", gas);
            }
            Double air100Value = _sensors.get(AIR100_CHANNEL).getValue();
            Double air0Value = _sensors.get(AIR0_CHANNEL).getValue();
            if (air100Value != null && air0Value != null) {
                int air100Range = mapToRange(air100Value, MAX_VOLTAGE_RATIO, MAX_PHIDGET21_SENSOR_VALUE);
                int air0Range = mapToRange(air0Value, MAX_VOLTAGE_RATIO, MAX_PHIDGET21_SENSOR_VALUE);
                // A line counts as on when its reading is above 500; for example ratio 0.8 gives
                // 800 (on) and 0.1 gives 100 (off).
                boolean air100 = air100Range > MAX_PHIDGET21_SENSOR_VALUE/2;
                boolean air0 = air0Range > MAX_PHIDGET21_SENSOR_VALUE/2;
                Integer air = null;
                // Only the 100 line on gives 100, neither line on gives 50, and only the 0 line on
                // gives 0. When both are on, airflow is left out.
                if (air100 && !air0) {
                    air = 100;
                } else if (!air100 && !air0) {
                    air = 50;
                } else if (!air100 && air0) {
                    air = 0;
                } else {
                    // in theory not possible 
                    LOGGER.warn("Inconsistent sensor state: channel1={} and channel3={}", air100Range, air0Range);
                }
                if (air != null) {
                    values.put("airflow", (double)air);
                }
            }
            return values;
        }
        catch (Exception ex) {
            LOGGER.error("Error reading values", ex);
            // Any failure returns an empty map, not the partly filled one.
            return Collections.emptyMap();
        }
    }

}
