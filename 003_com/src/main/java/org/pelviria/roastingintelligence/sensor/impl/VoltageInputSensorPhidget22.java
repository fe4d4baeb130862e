/*
 * Reads a Phidget voltage input set to a given VoltageSensorType and passes each sensor value
 * through a SensorValueConverterPhidget22 to produce the current reading. The constructors set the
 * channel addressing, unless an existing input is passed in, and register the base handlers and
 * the sensor-change handler. On each attach, configure() sets the sensor type and the change
 * trigger taken from the converter.
 */
package org.pelviria.roastingintelligence.sensor.impl;

import com.phidget22.Phidget;
import com.phidget22.PhidgetException;
import com.phidget22.VoltageInput;
import com.phidget22.VoltageInputSensorChangeEvent;
import com.phidget22.VoltageInputSensorChangeListener;
import com.phidget22.VoltageSensorType;

import org.pelviria.roastingintelligence.sensor.SensorValueConverterPhidget22;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client to connect to a Phidget voltage input sensor
 */
public class VoltageInputSensorPhidget22 extends AbstractAnalogPhidget22Sensor implements VoltageInputSensorChangeListener {

	private final Logger logger = LoggerFactory.getLogger(VoltageInputSensorPhidget22.class);
	private final VoltageInput _phidget;
	private final VoltageSensorType _type;
	private final SensorValueConverterPhidget22 _valueConverter;

	public VoltageInputSensorPhidget22(int channel, boolean isHubPortDevice, VoltageSensorType type, SensorValueConverterPhidget22 valueConverter, String host, Integer port) throws PhidgetException {
		super(channel, isHubPortDevice, host, port);
		_phidget = new VoltageInput();
		_type = type;
		_valueConverter = valueConverter;

		setChannel(_channel);
		addListeners();
		_phidget.addSensorChangeListener(this);
	}

	public VoltageInputSensorPhidget22(int channel, boolean isHubPortDevice, VoltageSensorType type, String host, Integer port) throws PhidgetException {
		// The identity lambda passes each sensor value through unchanged.
		this(channel, isHubPortDevice, type, x -> x, host, port);
	}

	public VoltageInputSensorPhidget22(VoltageInput phidget, boolean isHubPortDevice, VoltageSensorType type, SensorValueConverterPhidget22 valueConverter, String host, Integer port)
			throws PhidgetException {
		super(phidget.getChannel(), isHubPortDevice, host, port);

		_phidget = phidget;
		_type = type;
		_valueConverter = valueConverter;

		addListeners();
		_phidget.addSensorChangeListener(this);
	}

	@Override
	public Phidget getPhidget() {
		return _phidget;
	}

	@Override
	public void configure() {
		// A failure in either setting is logged and not rethrown, so the base onAttach() marks the
		// sensor attached either way.
		try {
			_phidget.setSensorType(_type);
			_phidget.setSensorValueChangeTrigger(_valueConverter.getChangeTrigger());
		} catch (PhidgetException e) {
			logger.error("Error configuring sensor {}", getPhidgetName(), e);
		}
	}

	@Override
	public void onSensorChange(VoltageInputSensorChangeEvent e) {
		try {
			// This uses the sensor value, which the device reports in terms of the configured
			// sensor type rather than as raw voltage. If the conversion throws, the previous
			// reading stays.
			_value = _valueConverter.convertValue(e.getSensorValue());
		} catch (PhidgetException ex) {
			logger.error("Error reading value from  {}", getPhidgetName(), ex);
		}
	}

	@Override
	public void close() {
		super.close();
		_phidget.removeSensorChangeListener(this);
	}
}
