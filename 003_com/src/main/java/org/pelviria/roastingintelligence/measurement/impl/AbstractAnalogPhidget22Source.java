/*
 * Tracks analog Phidget22 devices as the device detector reports them and turns each attached
 * device into a sensor for the matching configured channel. A device is keyed by its hub port when
 * it is a VINT device and by its channel otherwise. That key is used both in the shared
 * attached-device map and for the channel lookup. Attach and detach are synchronized with the
 * parent's configure, which reads the same attached-device map to create sensors for devices that
 * were already present.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.phidget22.DeviceClass;
import com.phidget22.Phidget;
import com.phidget22.PhidgetException;

import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.sensor.SensorPhidget22;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractAnalogPhidget22Source extends AbstractManagedPhidget22Source {

	private final Logger logger = LoggerFactory.getLogger(AbstractAnalogPhidget22Source.class);

	protected final boolean _isHubPortDevice;

	protected DeviceClass _deviceClass;

	/**
	 * Constructor
	 * 
	 * @param factory source factory for this source
	 * @param isHubPortDevice is hub port device
	 * @param host server host
	 * @param port server port
	 * @param deviceDetector detects attached devices
	 */
	public AbstractAnalogPhidget22Source(MeasurementSourceFactory factory,
			boolean isHubPortDevice, String host, Integer port,
			PhidgetDeviceDetector deviceDetector) {
		super(factory, host, port, deviceDetector);
		// VINT is chosen for hub-port devices and INTERFACE_KIT for all others.
		_deviceClass = isHubPortDevice ? DeviceClass.VINT
				: DeviceClass.INTERFACE_KIT;
		_isHubPortDevice = isHubPortDevice;
	}

	@Override
	public synchronized void attachHandler(Phidget phidget) {
		try {
			// Channel indexes must use this numbering. For example, a VINT device on hub port 2
			// feeds the channel with index 2, while an interface-kit input on channel 2 does the
			// same.
			int index = DeviceClass.VINT.equals(phidget.getDeviceClass()) ? phidget
					.getHubPort() : phidget.getChannel();
			// The device is recorded even when no channel is configured for it, so a later
			// configure can still build its sensor.
			_attachedDevices.put(index, phidget);
			Channel channel = getChannels().get(index);
			if (channel != null) {
				SensorPhidget22 sensor = createSensor(channel);
				if (sensor != null) {
					sensor.setListener(this);
					// Sensors are keyed by channel index, which equals the attach index because
					// the channel map is keyed by getIndex.
					_sensors.put(channel.getIndex(), sensor);
					sensor.open();
				}
				else {
					logger.error("Error creating sensor {}", channel.getIndex());
				}
			}
		}
		catch (PhidgetException e) {
			logger.error("Error handling phidget attach", e);
		}
	}

	@Override
	public synchronized void detachHandler(Phidget phidget) {
		try {
			int index = DeviceClass.VINT.equals(phidget.getDeviceClass()) ? phidget
					.getHubPort() : phidget.getChannel();
			// The device is forgotten first; its sensor, if any, is closed and then dropped.
			_attachedDevices.remove(index);
			SensorPhidget22 sensor = _sensors.get(index);
			if (sensor != null) {
				sensor.close();
				_sensors.remove(index);
			}
		}
		catch (PhidgetException e) {
			logger.error("Error handling phidget detach", e);
		}
	}

}
