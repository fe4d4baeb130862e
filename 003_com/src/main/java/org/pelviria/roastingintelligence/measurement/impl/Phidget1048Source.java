/*
 * Reads thermocouple channels on a 1048 board that are addressed by channel index instead of
 * attached device objects, plus the ambient sensor on channel 4. configure runs the base setup for
 * the given channels and then adds the ambient sensor. getValue and getAmbientTemperature serve
 * ambientTemperature from that slot.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.phidget22.PhidgetException;
import com.phidget22.ThermocoupleType;

import java.util.Collection;

import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.sensor.SensorPhidget22;
import org.pelviria.roastingintelligence.sensor.impl.TemperatureSensorPhidget22;
import org.pelviria.roastingintelligence.sensor.impl.ThermocoupleTemperatureSensorPhidget22;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Phidget1048Source extends AbstractPhidget22Source {
    private final Logger logger = LoggerFactory.getLogger(Phidget1048Source.class);
    private final static int AMBIENT_CHANNEL = 4;
    public Phidget1048Source(MeasurementSourceFactory factory) {
        super(factory);
    }

    @Override
    protected SensorPhidget22 createSensor(Channel channel) throws PhidgetException {
        // The probe type must be a ThermocoupleType constant name such as K, or valueOf throws.
        ThermocoupleType thermocoupleType = ThermocoupleType.valueOf(channel.getProbeType());
        return new ThermocoupleTemperatureSensorPhidget22(channel.getIndex(), false, thermocoupleType, _host, _port);
    }

    @Override
    public synchronized void configure(Collection<Channel> channels) {
        // The base setup runs first, then put replaces whatever is already stored under key 4 with
        // the ambient sensor.
        super.configure(channels);
        try {
            SensorPhidget22 sensor = new TemperatureSensorPhidget22(AMBIENT_CHANNEL, false, _host, _port);
            _sensors.put(AMBIENT_CHANNEL, sensor);
            sensor.setListener(this);
        } catch (PhidgetException ex) {
            // Losing the ambient sensor leaves the channels configured by the base class in place.
            logger.error("Error configuring ambient channel", ex);
        }
    }

    @Override
    public synchronized Double getValue(String channelName) {
        if (channelName.equals("ambientTemperature")) {
            return getAmbientTemperature();
        }
        return getValues().get(channelName);
    }

    public Double getAmbientTemperature() {
        // The key is absent until configure has run, or when creating the ambient sensor threw, so
        // the result is null.
        if (_sensors.containsKey(AMBIENT_CHANNEL)) {
            return _sensors.get(AMBIENT_CHANNEL).getValue();
        }
        return null;
    }
}
