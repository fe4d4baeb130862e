/*
 * Adapts a Sensor to the measurement-source contract by registering itself as the sensor's
 * listener and caching the latest reading of each active channel by name. Channel definitions
 * arrive through configure and are kept as clones keyed by index. They are replayed to the sensor
 * on every attach. Value callbacks then fill the cache, detach empties it, and reads combine the
 * cache with the sensor's ambient temperature.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.sensor.Sensor;
import org.pelviria.roastingintelligence.sensor.SensorListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SensorSource extends AbstractMeasurementSource implements SensorListener {

    private final Logger logger = LoggerFactory.getLogger(SensorSource.class);
    private final Sensor _sensor;
    /**
     * A concurrent map lets getValue and getValues, which are not synchronized, read while sensor
     * callbacks write.
     */
    private final ConcurrentHashMap<String, Double> _values;
    private final Map<Integer, Channel> _channels = new LinkedHashMap<>();

    public SensorSource(MeasurementSourceFactory factory, Sensor sensor) {
        super(factory);
        if (sensor == null) {
            throw new NullPointerException("sensor must not be null");
        }
        _sensor = sensor;
        _values = new ConcurrentHashMap<>(4);
    }

    @Override
    public synchronized void open() {
        try {
            // The listener is added before the sensor opens, so any attach or value callback
            // raised during open reaches this source.
            _sensor.addSensorListener(this);
            _sensor.open();
        }
        catch (IOException ex) {
            logger.error("Error opening sensor", ex);
        }
    }

    @Override
    public synchronized void close() throws IOException {
        try {
            _sensor.removeSensorListener(this);
            _sensor.close();
            logger.info("Sensor closed");
        }
        catch (IOException ex) {
            logger.error("Error closing sensor", ex);
        }
    }

    @Override
    public synchronized boolean isReady() {
        return _sensor.isAttached(); 
    }

    @Override
    public Double getValue(final String channelName) {
        // Ambient temperature bypasses the cache and is read from the sensor on each call. A null
        // channelName throws NullPointerException here.
        if (channelName.equals("ambientTemperature")) {
            return _sensor.getAmbientTemperature();
        }
        return _values.get(channelName);
    }

    @Override
    public Map<String, Double> getValues() {
        HashMap<String, Double> values = new HashMap<>(_values);
        // This is added after the cache is copied, so the live ambient reading replaces any cached
        // entry with that name.
        values.put("ambientTemperature", _sensor.getAmbientTemperature());
        return values;
    }

    @Override
    public void sensorAttached() {
        // Replays the stored channel clones, so a configuration set before the sensor was attached
        // still takes effect.
        _sensor.configure(new ArrayList<>(_channels.values()));
        fireStatusChanged();
    }

    @Override
    public void sensorDetached() {
        // Clearing on detach means getValue returns null for every cached channel until new
        // readings arrive.
        _values.clear();
        fireStatusChanged();
    }

    @Override
    public void sensorValueChanged(final int channelIndex, final double value) {
        // Readings for inactive channels are dropped without a log entry. Only indices unknown to
        // the last configure call are logged.
        if (_channels.containsKey(channelIndex)) {
            Channel channel = _channels.get(channelIndex);
            if (channel.isActive()) {
                _values.put(channel.getName(), value);
            }
        }
        else {
            logger.warn("Unexpected event for sensor channel {}", channelIndex);
        }
    }

    @Override
    public void sensorError(final Exception exception) {
        logger.error("Sensor error", exception);
    }

    @Override
    public void configure(final Collection<Channel> channels) {
        // Each call replaces the whole channel set. Because the map is keyed by index, a repeated
        // index keeps only the last channel.
        _channels.clear();
        for (Channel channel : channels) {
            logger.info("Configuring {}", channel);
            _channels.put(channel.getIndex(), channel.clone());
        }
        _sensor.configure(channels);
    }
}
