/*
 * Adds a thermocouple type to the temperature sensor. The type must be non-null at construction
 * and is written to the device on each configure(), before the base change trigger. It can later
 * be replaced from a Channel's probe type.
 */
package org.pelviria.roastingintelligence.sensor.impl;

import com.phidget22.PhidgetException;
import com.phidget22.TemperatureSensor;
import com.phidget22.ThermocoupleType;

import org.pelviria.roastingintelligence.model.Channel;

public class ThermocoupleTemperatureSensorPhidget22 extends TemperatureSensorPhidget22 {
		
	private ThermocoupleType _type;
    
	public ThermocoupleTemperatureSensorPhidget22(int channel, boolean isVintDevice, Integer hubPort, ThermocoupleType type, String host, Integer port) throws PhidgetException {
		super(channel, isVintDevice, hubPort, host, port);
		
		if (type == null) {
			throw new IllegalArgumentException("Thermocouple type is null");
		}
		this._type = type;
	}

	public ThermocoupleTemperatureSensorPhidget22(int channel, boolean isVintDevice, ThermocoupleType type, String host, Integer port) throws PhidgetException {
		this(channel, isVintDevice, null, type, host, port);
	}

	public ThermocoupleTemperatureSensorPhidget22(TemperatureSensor phidget, boolean isVintDevice, ThermocoupleType type, String host, Integer port) throws PhidgetException {
		super(phidget, isVintDevice, host, port);

		if (type == null) {
			throw new IllegalArgumentException("Thermocouple type is null");
		}
		this._type = type;
	}
	
	public ThermocoupleType getThermocoupleType() {
		return _type;
	}
	
	/**
	 * Thermocouple type can be set after initialization; on configure the thermocouple type will be set again
	 * @param type
	 * @throws PhidgetException
	 */
	public void setThermocoupleType(ThermocoupleType type) throws PhidgetException {		
		// Only the field changes here. The device gets the new type on the next configure(),
		// called either from configureChannel() while attached or on the next attach.
		_type = type;
		// we will setup thermocouple on configure
	}

	@Override
    public void configure() throws PhidgetException {
		_phidget.setThermocoupleType(_type);		
		super.configure();
    }
	
	@Override
	public void configureChannel(Channel channel) throws PhidgetException {
		// The probe type must be the exact name of a ThermocoupleType constant, or valueOf throws
		// IllegalArgumentException. When the sensor is not attached, nothing is sent now and
		// configure() applies the type on attach.
		ThermocoupleType thermocoupleType = ThermocoupleType.valueOf(channel.getProbeType());		
		if (!_type.equals(thermocoupleType)) {
			setThermocoupleType(thermocoupleType);
		}
		if (_isAttached) {
			configure();
		}
	}
}
