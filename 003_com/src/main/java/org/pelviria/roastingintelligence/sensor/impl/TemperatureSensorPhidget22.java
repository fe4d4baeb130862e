/*
 * Reads a Phidget22 TemperatureSensor channel and stores each reported temperature unchanged as
 * the current reading. The constructor sets how the channel is addressed: a VINT hub port with or
 * without a channel index, or a direct channel. It then registers the base handlers and the
 * temperature handler. configure() sets the change trigger on each attach, and subclasses add
 * probe settings to it.
 */
package org.pelviria.roastingintelligence.sensor.impl;

import com.phidget22.Phidget;
import com.phidget22.PhidgetException;
import com.phidget22.TemperatureSensor;
import com.phidget22.TemperatureSensorTemperatureChangeEvent;
import com.phidget22.TemperatureSensorTemperatureChangeListener;

import org.pelviria.roastingintelligence.sensor.SensorPhidget22;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client to connect to a Phidget temperature sensor
 */
public class TemperatureSensorPhidget22 extends AbstractPhidget22Sensor implements SensorPhidget22, TemperatureSensorTemperatureChangeListener {
			
	private final Logger logger = LoggerFactory.getLogger(TemperatureSensorPhidget22.class);
    protected final TemperatureSensor _phidget;
    private final boolean _isVintDevice;
    private final Integer _hubPort;
    
	public TemperatureSensorPhidget22(int channel, boolean isVintDevice, Integer hubPort, String host, Integer port) throws PhidgetException {
		super(channel, host, port);
		_phidget = new TemperatureSensor();				
		this._isVintDevice = isVintDevice;
		this._hubPort = hubPort;
		
		// This call comes after _isVintDevice and _hubPort are assigned because setChannel() reads
		// both of them, and called any earlier they would still be false and null.
		setChannel(_channel);
		addListeners();
		_phidget.addTemperatureChangeListener(this);
	}

	public TemperatureSensorPhidget22(int channel, boolean isVintDevice, String host, Integer port) throws PhidgetException {
		this(channel, isVintDevice, null, host, port);
	}

	public TemperatureSensorPhidget22(TemperatureSensor phidget, boolean isVintDevice, String host, Integer port) throws PhidgetException {
		super(phidget.getChannel(), host, port);
		_phidget = phidget;
		_isVintDevice = isVintDevice;
		// The value comes from the given sensor, so it is never null on this path, and
		// getPhidgetName() uses the hub-port-and-channel form for a VINT device.
		_hubPort = phidget.getHubPort();
		
		addListeners();
		_phidget.addTemperatureChangeListener(this);
	}
	
	@Override
	public Phidget getPhidget() {
		return _phidget;
	}
	
	@Override
	public void setChannel(int channel) throws PhidgetException {
		if (_isVintDevice) {		
	        // Without a hub port, the channel argument becomes the hub port and the channel index
	        // is left as it is, so channel 2 gives hub port 2. With hub port 3 and channel 1, the
	        // device is addressed as hub port 3, channel 1.
	        if (_hubPort == null) {
				_phidget.setHubPort(channel);
	        } else {
				_phidget.setHubPort(_hubPort);
				_phidget.setChannel(channel);
	        }
		} else {
			_phidget.setIsHubPortDevice(false);
			_phidget.setHubPort(0);
			_phidget.setChannel(channel);
		}
	}
    
	@Override
	public String getPhidgetName() {
		try {
			if (!_isVintDevice) {
				return String.format("%s (Channel %d)", getPhidget().getClass().getSimpleName(), getPhidget().getChannel());
			} else {
		        if (_hubPort == null) {
					 return String.format("%s (Hub Port %d)", getPhidget().getClass().getSimpleName(), getPhidget().getHubPort());
		        } else {
					 return String.format("%s (Hub Port %d, Channel %d)", getPhidget().getClass().getSimpleName(), getPhidget().getHubPort(), getPhidget().getChannel());
		        }
			}
		} catch (PhidgetException e) {
			logger.error("Error accessing phidget {}", getPhidget().getClass().getSimpleName(), e);
			return getPhidget().getClass().getSimpleName();
		}
	}

	@Override
    public void configure() throws PhidgetException {
		// Temperature events are raised only after the temperature changes by at least 0.1
		// degrees.
		_phidget.setTemperatureChangeTrigger(0.1);
    }

	@Override
	public void onTemperatureChange(TemperatureSensorTemperatureChangeEvent e) {
		_value = e.getTemperature();
	}
	
	@Override
	public void close() {
		super.close();
		_phidget.removeTemperatureChangeListener(this);
	}
}
