/*
 * Reads thermocouple temperatures from Phidget 1048 and 1051 channels and exposes them as named
 * measurement values. The detector offers each Phidget to filter; on attach, a configured channel
 * gets a thermocouple sensor from createSensor, and an unconfigured channel 4 gets a plain
 * temperature sensor for ambient readings. Both kinds are kept in _sensors by channel index and
 * opened with this object as their listener. _attachedDevices must hold the attached Phidget
 * before createSensor runs, because createSensor looks the device up there. Detach closes the
 * sensor and drops it from both maps, and the synchronized handlers keep this shared state
 * consistent.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.phidget22.ChannelClass;
import com.phidget22.DeviceClass;
import com.phidget22.DeviceID;
import com.phidget22.LogLevel;
import com.phidget22.Phidget;
import com.phidget22.PhidgetException;
import com.phidget22.TemperatureSensor;
import com.phidget22.ThermocoupleType;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.sensor.SensorPhidget22;
import org.pelviria.roastingintelligence.sensor.impl.TemperatureSensorPhidget22;
import org.pelviria.roastingintelligence.sensor.impl.ThermocoupleTemperatureSensorPhidget22;

/**
 * Manages up to 4 thermocouple sources
 */
public class Phidget1048Source extends AbstractManagedPhidget22Source {

	/**
	 * Per-instance logger; its debug level also decides whether the USB constructor turns on the
	 * Phidget library's own verbose logging.
	 */
	private final Log _log = LogFactory.getLog(Phidget1048Source.class);
	/**
	 * Internal sensor channel
	 */
	protected static final int AMBIENT_CHANNEL = 4;

	/**
	 * @param host		if null then connect over USB
	 * @param port		if null then connect over USB
	 */
	public Phidget1048Source(MeasurementSourceFactory factory, String host, Integer port, PhidgetDeviceDetector deviceDetector) {
		super(factory, host, port, deviceDetector);
		// Registers this source with the detector under the factory's simple class name so that
		// attach and detach events for matching channels reach this object.
		_detector.addDeviceFilter(getFactory().getClass().getSimpleName(), this);
	}

	public Phidget1048Source(MeasurementSourceFactory factory, PhidgetDeviceDetector deviceDetector) {
		this(factory, null, null, deviceDetector);

		// Only the USB constructor does this, and only when debug logging is on; it sets each
		// Phidget log source to verbose and sets up rotation before logging is enabled.
		if (_log.isDebugEnabled()) {
			try {
				com.phidget22.Log.addSource("phidget22usb", com.phidget22.LogLevel.VERBOSE);
				com.phidget22.Log.setSourceLevel("phidget22usb", com.phidget22.LogLevel.VERBOSE);
				com.phidget22.Log.addSource("_phidget22match", com.phidget22.LogLevel.VERBOSE);
				com.phidget22.Log.setSourceLevel("_phidget22match", com.phidget22.LogLevel.VERBOSE);
				com.phidget22.Log.addSource("_phidget22disp", com.phidget22.LogLevel.VERBOSE);
				com.phidget22.Log.setSourceLevel("_phidget22disp", com.phidget22.LogLevel.VERBOSE);
				com.phidget22.Log.addSource("_phidget22channel", com.phidget22.LogLevel.VERBOSE);
				com.phidget22.Log.setSourceLevel("_phidget22channel", com.phidget22.LogLevel.VERBOSE);
				com.phidget22.Log.addSource("_phidget22bridge", com.phidget22.LogLevel.VERBOSE);
				com.phidget22.Log.setSourceLevel("_phidget22bridge", com.phidget22.LogLevel.VERBOSE);
				com.phidget22.Log.setRotating(0x200000, 2);

				// Picks the log file: if the java.util.logging.config.file property names an
				// existing file with a "log" folder beside it, the file goes there; for example,
				// /opt/app/conf/logging.properties with /opt/app/conf/log present gives
				// /opt/app/conf/log/phidget22.log, and otherwise it goes in the user's home
				// directory.
				File logFile = null;
				String loggingConfigPath = System.getProperty("java.util.logging.config.file");
				if (loggingConfigPath != null) {
					File loggingPropertiesFile = new File(loggingConfigPath);
					if (loggingPropertiesFile.exists()) {
						File logDir = new File(loggingPropertiesFile.getParent(), "log");
						if (logDir.exists()) {
							logFile = new File(logDir, "phidget22.log");
						}
					}
				}
				if (logFile == null) {
					logFile = new File(FileUtils.getUserDirectory(), "phidget22.log");
				}				
				com.phidget22.Log.enable(com.phidget22.LogLevel.VERBOSE, logFile.getAbsolutePath());
			} catch (PhidgetException e) {
				// A failure here is only logged, so the source is still built without library
				// logging.
				_log.error("Error enabling Phidget logging", e);
			}	
		}
	}

	@Override
	public boolean filter(Phidget phidget) throws PhidgetException {
		// Accepts only temperature-sensor channels of a 1048 or 1051 whose remote flag matches the
		// connection mode; a remote channel is wanted only when both host and port are set, so a
		// host with a null port counts as USB.
		return (DeviceID.PN_1048.equals(phidget.getDeviceID())
				|| DeviceID.PN_1051.equals(phidget.getDeviceID()))
				&& ChannelClass.TEMPERATURE_SENSOR.equals(phidget.getChannelClass())
				&& phidget.getIsRemote() == ((_host != null && _port != null));
	}

	@Override
	public synchronized void detachHandler(Phidget phidget) {
		try {
			// Removing the device first means createSensor can no longer find a Phidget that has
			// gone away.
			_attachedDevices.remove(phidget.getChannel());
			SensorPhidget22 sensor = _sensors.get(phidget.getChannel());
			if (sensor != null) {
				// The sensor is closed before it leaves the map, so a detached channel is never
				// left open and unreferenced.
				sensor.close();
				_sensors.remove(phidget.getChannel());
			}
		} catch (PhidgetException e) {
			_log.error("Error: ", e);
		}
	}

	@Override
	public synchronized void attachHandler(Phidget phidget) {
		try {
			// Stored before createSensor runs, because createSensor reads the device from this map
			// and returns null if it is absent.
			_attachedDevices.put(phidget.getChannel(), (TemperatureSensor) phidget);
			// The configured channel is looked up by the Phidget's channel number, so channel 2 on
			// the board pairs with the channel whose key is 2.
			Channel channel = getChannels().get(phidget.getChannel());
			if (channel != null) {
				SensorPhidget22 sensor = createSensor(channel);
				if (sensor != null) {
					sensor.setListener(this);
					_sensors.put(channel.getIndex(), sensor);
					sensor.open();
				} else {
					_log.error("Error creating sensor "+ channel.getIndex());
				}
			} else {
				// check to see if it's the ambient sensor
				if (phidget.getChannel() == AMBIENT_CHANNEL) {
					// Channel 4 with no configured channel becomes the ambient sensor; it has no
					// thermocouple type, and the VINT flag comes from the device class.
					SensorPhidget22 ambientSensor = new TemperatureSensorPhidget22((TemperatureSensor) phidget, DeviceClass.VINT.equals(phidget.getDeviceClass()), _host, _port);

					ambientSensor.setListener(this);
					_sensors.put(AMBIENT_CHANNEL, (SensorPhidget22) ambientSensor);
					ambientSensor.open();
				}
			}
		} catch (PhidgetException e) {
			_log.error("Error: ", e);
		}
	}

	@Override
	public synchronized Double getValue(String channelName) {
		// The name "ambientTemperature" bypasses the values map and reads the channel 4 sensor
		// directly, giving null if that sensor never attached.
		if (channelName.equals("ambientTemperature")) {
			return getAmbientTemperature();
		} else {
			return getValues().get(channelName);
		}
	}

	/**
	 * Special functionality to get the ambient temperature from the internal sensor
	 */
	public Double getAmbientTemperature() {
		SensorPhidget22 sensor = _sensors.get(AMBIENT_CHANNEL);
		return (sensor != null) ? _sensors.get(AMBIENT_CHANNEL).getValue() : null;
	}	

	@Override
	protected SensorPhidget22 createSensor(Channel channel) throws PhidgetException {
		// Returns null when the channel's Phidget has not attached yet; the probe type must match
		// a ThermocoupleType constant name exactly, or valueOf throws.
		TemperatureSensor phidget = (TemperatureSensor) _attachedDevices.get(channel.getIndex());
		if (phidget == null) {
			return null;
		}
		return new ThermocoupleTemperatureSensorPhidget22(phidget, DeviceClass.VINT.equals(phidget.getDeviceClass()), 
				ThermocoupleType.valueOf(channel.getProbeType()), _host, _port);	
	}	

}
