/*
 * Base for measurement sources that read Phidget22 sensors, either locally or through a remote
 * Phidget network server. The constructor settles host and port from its arguments or from system
 * properties and registers the server. configure closes the source, rebuilds the channel map, and
 * creates an unopened sensor for each active channel via the subclass's createSensor, so open must
 * come after it. getValues reads every active channel's sensor into a map keyed by channel name,
 * but only while the source is ready. Readiness is recomputed by checkReady on every attach,
 * detach or isReady call, and a status event fires on each change.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.phidget22.ErrorCode;
import com.phidget22.Net;
import com.phidget22.Phidget;
import com.phidget22.PhidgetException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.sensor.SensorListenerPhidget22;
import org.pelviria.roastingintelligence.sensor.SensorPhidget22;
import org.pelviria.roastingintelligence.util.MathUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for sources reading from Phidget22 sensors, optionally through a
 * remote Phidget server.
 * 
 */
public abstract class AbstractPhidget22Source extends AbstractMeasurementSource
		implements SensorListenerPhidget22 {

	/**
	 * Used when a host is given without a port.
	 */
	protected static final int DEFAULT_PORT = 5001;

	private final Logger logger = LoggerFactory.getLogger(AbstractPhidget22Source.class);

	/**
	 * Keyed by channel index; insertion order fixes the order of the map that getValues returns.
	 */
	private final Map<Integer, Channel> _channels = new LinkedHashMap<Integer, Channel>();

	/**
	 * A concurrent map, because getValues and checkReady read it without holding this object's
	 * lock.
	 */
	protected final Map<Integer, SensorPhidget22> _sensors = new ConcurrentHashMap<Integer, SensorPhidget22>();

	private volatile boolean _ready = false;

	protected String _host;

	protected Integer _port;

	/**
	 * Constructor.
	 * 
	 * @param factory
	 */
	public AbstractPhidget22Source(final MeasurementSourceFactory factory) {
		this(factory, null, null);
	}

	public AbstractPhidget22Source(final MeasurementSourceFactory factory, String host, Integer port) {
		super(factory);

		setNetworkParams(host, port);

		// System properties are consulted only when the host argument is null or blank. For
		// example, an ip property with a blank port property gives port 5001.
		if (_host == null) {
			String portProperty = System
					.getProperty("org.pelviria.roastingintelligence.phidgets.port");
			// A non-numeric port property makes Integer.valueOf throw NumberFormatException out of
			// the constructor.
			setNetworkParams(
					System.getProperty("org.pelviria.roastingintelligence.phidgets.ip"),
					StringUtils.isNotBlank(portProperty) ? Integer
							.valueOf(portProperty) : null);
		}

		if (_host != null && _port != null) {
			try {
				// Registers a server named "remote" with an empty password and flags 0. A
				// DUPLICATE error is logged at debug level and otherwise ignored.
				Net.addServer("remote", _host, _port, "", 0);
				logger.debug("Added remote phidget server {}:{}", _host, _port);
			}
			catch (PhidgetException ex) {
				if (ex.getErrorCode().equals(ErrorCode.DUPLICATE)) {
					logger.debug("Duplicate remote phidget server {}:{}", _host, _port);
				} else {
					logger.error("Error adding remote phidget server {}:{}", _host, _port, ex);
				}
			}
			logger.info("Connecting to server @{}:{}", _host, _port);
		}
	}

	private void setNetworkParams(String host, Integer port) {
		_host = StringUtils.defaultIfBlank(host, null);
		_port = (_host == null) ? null : ((port != null) ? port : DEFAULT_PORT);
	}

	abstract protected SensorPhidget22 createSensor(Channel channel)
			throws PhidgetException;

	protected Collection<? extends Phidget> getPhidgets() {
		// Returns a new list holding the phidget of each current sensor.
		ArrayList<Phidget> phidgets = new ArrayList<Phidget>();
		for (SensorPhidget22 sensor : _sensors.values()) {
			phidgets.add(sensor.getPhidget());
		}
		return phidgets;
	}

	protected String getPhidgetName(Phidget phidget) {
		try {
			// The label shows the hub port for hub-port devices and the channel otherwise. If the
			// device cannot be read, only the class name is returned.
			if (phidget.getIsHubPortDevice()) {
				return String.format("%s (Hub Port %d)", phidget.getClass()
						.getSimpleName(), phidget.getHubPort());
			}
			else {
				return String.format("%s (Channel %d)", phidget.getClass()
						.getSimpleName(), phidget.getChannel());
			}
		}
		catch (PhidgetException e) {
			logger.error("Error accessing phidget {}", phidget.getClass()
					.getSimpleName(), e);
			return phidget.getClass().getSimpleName();
		}
	}

	@Override
	synchronized public void open() {
		for (SensorPhidget22 sensor : _sensors.values()) {
			sensor.open();
		}
	}

	@Override
	synchronized public void close() throws IOException {
		// Readiness is cleared before the sensors close, so getValues returns an empty map from
		// this point on.
		_ready = false;
		for (SensorPhidget22 sensor : _sensors.values()) {
			sensor.close();
		}
		fireStatusChanged();
	}

	@Override
	synchronized public boolean isReady() {
		// Readiness is recomputed from the sensors on every call, which may fire a status event.
		checkReady();
		return _ready;
	}

	protected Map<Integer, Channel> getChannels() {
		return _channels;
	}

	@Override
	synchronized public void configure(final Collection<Channel> channels) {
		try {
			// Closing first shuts down the old sensors before they are discarded. Sensors created
			// below stay unopened until open is called.
			close();
		}
		catch (IOException e) {
			logger.error("Error closing {}", getClass().getSimpleName(), e);
		}
		_channels.clear();
		for (Channel channel : channels) {
			logger.info("Configuring {}", channel);
			_channels.put(channel.getIndex(), channel.clone());
		}
		_sensors.clear();
		for (Channel channel : getChannels().values()) {
			if (!channel.isActive()) {
				continue;
			}
			try {
				SensorPhidget22 sensor = createSensor(channel);
				// Inactive channels get no sensor. A sensor whose creation throws is logged and
				// skipped.
				_sensors.put(channel.getIndex(), sensor);
				sensor.setListener(this);
			}
			catch (PhidgetException ex) {
				logger.error("Error creating Phidget at channel {}",
						channel.getIndex(), ex);
			}
		}
	}

	@Override
	synchronized public Double getValue(final String channelName) {
		// Builds the whole value map to read one name, so the result is null when the source is
		// not ready, the channel is unknown, or no value was read.
		return getValues().get(channelName);
	}

	@Override
	public Map<String, Double> getValues() {

		// Empty whenever any sensor is detached or no sensor exists.
		if (!isReady()) {
			return Collections.emptyMap();
		}

		Map<String, Double> values = new LinkedHashMap<String, Double>();
		for (Channel channel : getChannels().values()) {
			if (!channel.isActive()) {
				continue;
			}
			try {
				if (_sensors.containsKey(channel.getIndex())) {
					SensorPhidget22 sensor = _sensors.get(channel.getIndex());
					// Null readings are left out. A failing channel is logged and skipped while
					// the others are still read.
					Double temperature = sensor.getValue();
					if (temperature != null) {
						values.put(channel.getName(), temperature);
					}
				}
			}
			catch (Exception ex) {
				logger.error("Error reading from sensor channel {}",
						channel.getIndex(), ex);
			}
		}
		return values;
	}

	@Override
	public void sensorAttached() {
		checkReady();
	}

	@Override
	public void sensorDetached() {
		checkReady();
	}

	void checkReady() {
		// Ready only if there is at least one sensor and every sensor is attached. With three
		// sensors and the second detached, the loop breaks with false; with no sensors it stays
		// false.
		boolean newReady = false;
		for (SensorPhidget22 sensor : _sensors.values()) {
			if (!sensor.getAttached()) {
				newReady = false;
				break;
			}
			newReady = true;
		}
		// Status listeners hear only about transitions, not about every check.
		if (_ready != newReady) {
			_ready = newReady;
			fireStatusChanged();
		}
	}

	public static double value2Percentage(double value, double minValue,
			double maxValue) {
		// Scales linearly and rounds with MathUtil.roundHalfToEven at 0 places. For example, value
		// 30 with range 20..60 gives (10 / 40) * 100 = 25. If minValue equals maxValue, the double
		// division yields infinity or NaN, not an exception.
		return MathUtil.roundHalfToEven((value - minValue)
				/ (maxValue - minValue) * 100, 0);
	}
}
