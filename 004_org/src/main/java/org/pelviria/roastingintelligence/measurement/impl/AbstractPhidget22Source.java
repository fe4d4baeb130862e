/*
 * Base for measurement sources that read Phidget22 sensors, with one sensor per active channel
 * index built by the subclass in createSensor. The constructor may register a remote Phidget
 * network server. configure closes everything, stores clones of the channels and builds sensors
 * without opening them, and open then opens every sensor. Attach and detach callbacks run
 * checkReady, which flips the ready flag and fires a status change. getValues returns an empty map
 * until that flag is true, and then maps each active channel's name to its sensor's latest
 * non-null value.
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.sensor.SensorListenerPhidget22;
import org.pelviria.roastingintelligence.sensor.SensorPhidget22;
import org.pelviria.roastingintelligence.util.MathUtil;

public abstract class AbstractPhidget22Source extends AbstractMeasurementSource implements SensorListenerPhidget22 {

	private static final Log _log = LogFactory.getLog(AbstractPhidget22Source.class);

	/**
	 * A LinkedHashMap keeps the channels in the order given to configure, which is also the key
	 * order of the map built by getValues.
	 */
	private final Map<Integer, Channel> _channels = new LinkedHashMap<Integer, Channel>();

	/**
	 * A concurrent map, because sensorAttached and sensorDetached read it through checkReady
	 * without holding the source's lock.
	 */
	protected final Map<Integer, SensorPhidget22> _sensors = new ConcurrentHashMap<Integer, SensorPhidget22>();

	private volatile boolean _ready = false;

	protected String _host;
	protected Integer _port;

	public AbstractPhidget22Source(MeasurementSourceFactory factory) {
		this(factory, null, null);
	}

	public AbstractPhidget22Source(MeasurementSourceFactory factory, String host, Integer port) {
		super(factory);

		//See if the host/ip and network port for the server have been configured
		_host = host != null ? host : System.getProperty("org.pelviria.roastingintelligence.phidgets.ip");
		
		if(port != null) {
			_port = port;
		}else {
			String portProperty = System.getProperty("org.pelviria.roastingintelligence.phidgets.port");
			
			// With neither a port property nor a host, _port stays null and no server is
			// registered below.
			if(portProperty != null || _host != null) {
				// Falls back to 5001 when a host is known but no port property is set;
				// a non-numeric property throws NumberFormatException.
				_port = portProperty != null ? Integer.valueOf(portProperty) : 5001;
			}
		}
		
		if (_host != null && _port != null) {
			try {
				// The server is always registered under the name "remote". A DUPLICATE error is
				// logged only at debug level and any other error at error level, and construction
				// goes on in both cases.
				Net.addServer("remote", _host, _port, "", 0);
				_log.debug(String.format("Added remote phidget server %s:%d", _host, _port));
			}catch(PhidgetException ex) {
				if(ex.getErrorCode().equals(ErrorCode.DUPLICATE)) {
					_log.debug(String.format("Duplicate remote phidget server %s:%d", _host, _port));
				}else {
					_log.error(String.format("Error adding remote phidget server %s:%d :", _host, _port), ex);
				}
			}
			
			_log.info(String.format("Connecting to server @%s:%d ", _host, _port));
		}
	}

	protected abstract SensorPhidget22 createSensor(Channel channel) throws PhidgetException;

	protected Collection<? extends Phidget> getPhidgets() {
		ArrayList<Phidget> phidgets = new ArrayList<>();

		for(SensorPhidget22 sensor : _sensors.values()) {
			phidgets.add(sensor.getPhidget());
		}

		return phidgets;
	}

	protected String getPhidgetName(Phidget phidget) {
		try {
			if(phidget.getIsHubPortDevice()) {
				return String.format("%s (Hub Port %d)", phidget.getClass().getSimpleName(), phidget.getHubPort());
			}else {
				return String.format("%s (Channel %d)", phidget.getClass().getSimpleName(), phidget.getChannel());
			}
		}catch(PhidgetException e) {
			_log.error("Error accessing phidget " + phidget.getClass().getSimpleName(), e);
			return phidget.getClass().getSimpleName();
		}
	}

	@Override
	public synchronized void open() {
		for(SensorPhidget22 sensor : _sensors.values()) {
			sensor.open();
		}
	}

	@Override
	public synchronized void close() throws IOException {
		// Ready is cleared before the sensors close, so getValues returns an empty map from here
		// on, and the status change fires even if the flag was already false.
		_ready = false;

		for(SensorPhidget22 sensor : _sensors.values()) {
			sensor.close();
		}

		fireStatusChanged();
	}

	@Override
	public synchronized boolean isReady() {
		checkReady();
		return _ready;
	}

	protected Map<Integer, Channel> getChannels() {
		return _channels;
	}

	@Override
	public synchronized void configure(Collection<Channel> channels) {
		try {
			// The old sensors are closed here because _sensors.clear() below drops their
			// references.
			close();
		}catch(IOException e) {
			_log.error("Error closing " + this.getClass().getSimpleName(), e);
		}

		_channels.clear();

		for(Channel channel : channels) {
			_log.info("Configuring " + channel.toString());
			_channels.put(channel.getIndex(), channel.clone());
		}
		
		_sensors.clear();

		for(Channel channel : getChannels().values()) {
			// Inactive channels stay in _channels but get no sensor, so they never count toward
			// readiness.
			if(!channel.isActive()) {
				continue;
			}

			try {
				SensorPhidget22 sensor = createSensor(channel);
				_sensors.put(channel.getIndex(), sensor);
				sensor.setListener(this);
			}catch(PhidgetException ex) {
				_log.error(String.format("Error creating Phidget at channel %d: %s", channel.getIndex(), ex));
			}
		}
	}

	@Override
	public synchronized Double getValue(String channelName) {
		// Goes through getValues, so an unready source, an unknown name or a sensor with no value
		// all give null.
		return getValues().get(channelName);
	}

	@Override
	public Map<String, Double> getValues() {
		//Sensors are disabled until all are ready
		if(!isReady()) {
			return Collections.emptyMap();
		}

		Map<String, Double> values = new LinkedHashMap<>();

		for(Channel channel : getChannels().values()) {
			if(!channel.isActive()) {
				continue;
			}

			// An exception from one sensor is logged and skipped, so the other channels are still
			// returned.
			try {
				if(_sensors.containsKey(channel.getIndex())) {
					SensorPhidget22 sensor = _sensors.get(channel.getIndex());
					Double temperature = sensor.getValue();

					if(temperature != null) {
						values.put(channel.getName(), temperature);
					}
				}
			}catch(Exception ex) {
				_log.error("Error reading from sensor channel " + channel.getIndex(), ex);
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

	// only fire per event if the source is ready and all phidgets are attached
	void checkReady() {
		// Ready means at least one sensor and every sensor attached. With no sensors the loop
		// never runs and the result is false; with three sensors where the second is detached, the
		// loop stops there with false.
		boolean newReady = false;

		for(SensorPhidget22 sensor : _sensors.values()) {
			if(sensor.getAttached()) {
				newReady = true;
			}else {
				newReady = false;
				break;
			}
		}

		// Listeners are told only when the flag actually changes, so repeated attach events on a
		// ready source stay silent.
		if(_ready != newReady) {
			_ready = newReady;
			fireStatusChanged();
		}
	}

	/**
	 * Calculates the percentage from an optional Phidget value with a known range: <code>(val - min) / (max - min) * 100</code>
	 * @param value		the current value
	 * @param minValue	the minimum value
	 * @param maxValue	the maximum value
	 * @return the calculated percentage value
	 */
	public static double value2Percentage(double value, double minValue, double maxValue) {
		// Value 30 in the range 0 to 60 gives 30 / 60 * 100 = 50, rounded with
		// MathUtil.roundHalfToEven to zero decimal places.
		return MathUtil.roundHalfToEven((value - minValue) / (maxValue - minValue) * 100d, 0);
	}
}
