package org.pelviria.roastingintelligence.sensor.impl;

import com.phidget22.PhidgetException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for sensors on an analog Phidget that is reached either through a hub port or directly on a
 * device channel. The constructor only stores the flag, and subclasses call setChannel once their
 * phidget exists.
 */
public abstract class AbstractAnalogPhidget22Sensor extends AbstractPhidget22Sensor {

	private final Logger logger = LoggerFactory.getLogger(AbstractAnalogPhidget22Sensor.class);
	protected final boolean _isHubPortDevice;

	public AbstractAnalogPhidget22Sensor(int channel, boolean isHubPortDevice, String host, Integer port) {
		super(channel, host, port);
		this._isHubPortDevice = isHubPortDevice;
	}
	
	@Override
	public void setChannel(int channel) throws PhidgetException {
		if (_isHubPortDevice) {
			// if connected via hub port device, set Phidget to hub port device
			// and assign value to the hub port, the channel is set to 0
			getPhidget().setIsHubPortDevice(true);
			getPhidget().setHubPort(channel);
			getPhidget().setChannel(0);
		} else {
			// if connected via a direct interface set Phidget to directly
			// connected and assign value to the channel, the hub port is ignored
			getPhidget().setIsHubPortDevice(false);
			getPhidget().setChannel(channel);
		}
	}

	@Override
	public String getPhidgetName() {
		try {
			if (_isHubPortDevice) {
				// Names the hub port here, because in hub port mode the channel is always 0 and
				// would not tell sensors apart.
				return String.format("%s (Hub Port %d)", getPhidget().getClass().getSimpleName(), getPhidget().getHubPort());
			} else {
				return String.format("%s (Channel %d)", getPhidget().getClass().getSimpleName(), getPhidget().getChannel());
			}
		} catch (PhidgetException ex) {
			// Falls back to the bare class name so that logging during open or close never throws.
			logger.error("Error accessing phidget {}", getPhidget().getClass().getSimpleName(), ex);
			return getPhidget().getClass().getSimpleName();
		}
	}

}
