/*
 * Adds a shared PhidgetDeviceDetector to the Phidget22 source and reconciles channel changes
 * incrementally instead of closing every sensor. Attach handlers in subclasses fill the
 * attached-device map. configure then drops the sensors of channels that disappeared and
 * reconfigures the sensors that remain. It also creates sensors for new channels whose device is
 * already attached, leaving the rest to the attach handler. open only starts the detector, and
 * close closes the sensors before removing this factory's device filter.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.phidget22.Phidget;
import com.phidget22.PhidgetException;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.sensor.SensorPhidget22;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractManagedPhidget22Source extends
		AbstractPhidget22Source implements PhidgetDeviceDetector.DeviceFilter {

	private final Logger logger = LoggerFactory.getLogger(AbstractManagedPhidget22Source.class);

	protected final PhidgetDeviceDetector _detector;

	/**
	 * Keyed by hub port or channel as reported at attach time, in attach order.
	 */
	protected final Map<Integer, Phidget> _attachedDevices = new LinkedHashMap<Integer, Phidget>();

	public AbstractManagedPhidget22Source(MeasurementSourceFactory factory, String host, Integer port, PhidgetDeviceDetector deviceDetector) {
		super(factory, host, port);
		_detector = deviceDetector;
	}

	public AbstractManagedPhidget22Source(MeasurementSourceFactory factory, PhidgetDeviceDetector deviceDetector) {
		this(factory, null, null, deviceDetector);
	}

	@Override
	synchronized public void configure(Collection<Channel> channels) {
		// Old channel keys are captured before the map is cleared. For example, old {0,1,2} and
		// new {1,3} leave {0,2} as unused after the removeAll below.
		Set<Integer> unusedChannels = new HashSet<Integer>(getChannels()
				.keySet());
		getChannels().clear();
		for (Channel channel : channels) {
			logger.debug("Channel: {}, {}, {}", channel.getIndex(),
					channel.getProbeType(), channel.getName());
			getChannels().put(channel.getIndex(), channel.clone());
		}
		unusedChannels.removeAll(getChannels().keySet());
		for (Integer channelIndex : unusedChannels) {
			SensorPhidget22 sensor = _sensors.get(channelIndex);
			if (sensor != null) {
				// Sensors of removed channels are closed, unhooked from this listener, and removed
				// from the map.
				sensor.close();
				sensor.setListener(null);
				_sensors.remove(channelIndex);
			}
		}
		for (Channel channel : getChannels().values()) {
			if (_sensors.containsKey(channel.getIndex())) {
				try {
					// A sensor that already exists is reconfigured in place. On failure it stays
					// in the map and only an error is logged.
					_sensors.get(channel.getIndex()).configureChannel(channel);
				}
				catch (PhidgetException e) {
					logger.error("Error reconfiguring sensor at channel {}",
							channel.getIndex());
				}
			}
			else {
				Phidget phidget = _attachedDevices.get(channel.getIndex());
				if (phidget == null) {
					// no device attached at this channel yet, the sensor
					// is created in attachHandler
					continue;
				}
				try {
					logger.info("Creating sensor {}", channel.getIndex());
					// createSensor may return null, which is logged and leaves the channel without
					// a sensor.
					SensorPhidget22 sensor = createSensor(channel);
					if (sensor != null) {
						sensor.setListener(this);
						_sensors.put(channel.getIndex(), sensor);
						sensor.open();
					}
					else {
						logger.error("Error creating sensor {}",
								channel.getIndex());
					}
				}
				catch (PhidgetException e) {
					logger.error("Error creating sensor at channel {}", channel.getIndex());
				}
			}
		}
	}

	@Override
	synchronized public void open() {
		if (!_detector.isOpen()) {
			_detector.open();
		}
	}

	@Override
	public void close() throws IOException {
		super.close();
		// The filter key is the simple class name of this source's factory.
		_detector.removeDeviceFilter(getFactory().getClass().getSimpleName());
	}

}
