/*
 * Reads a Phidget voltage-ratio input in bridge mode and turns each reported ratio into a value
 * through a SensorValueConverterPhidget22, which becomes the sensor's current reading. The
 * constructors set the channel addressing, unless an existing input is passed in, and register the
 * attach, detach, error and ratio-change handlers. That way configure() runs on every attach, and
 * readings arrive once the base open() starts the device.
 */
package org.pelviria.roastingintelligence.sensor.impl;

import com.phidget22.BridgeGain;
import com.phidget22.Phidget;
import com.phidget22.PhidgetException;
import com.phidget22.VoltageRatioInput;
import com.phidget22.VoltageRatioInputVoltageRatioChangeEvent;
import com.phidget22.VoltageRatioInputVoltageRatioChangeListener;

import org.pelviria.roastingintelligence.sensor.SensorValueConverterPhidget22;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client to connect to a Phidget bridge (voltage ratio input) sensor
 */
public class RtdSensorPhidget22 extends AbstractAnalogPhidget22Sensor implements VoltageRatioInputVoltageRatioChangeListener  {

	private final Logger logger = LoggerFactory.getLogger(RtdSensorPhidget22.class);
	private static final BridgeGain GAIN = BridgeGain.GAIN_1X;
	private static final int DATA_INTERVAL = 1000;
	private final VoltageRatioInput _phidget;
	private final SensorValueConverterPhidget22 _valueConverter;

	public RtdSensorPhidget22(int channel, boolean isHubPortDevice, SensorValueConverterPhidget22 valueConverter) throws PhidgetException {
		this(channel, isHubPortDevice, valueConverter, null, null);
	}
	
	public RtdSensorPhidget22(int channel, boolean isHubPortDevice, SensorValueConverterPhidget22 valueConverter, String host, Integer port) throws PhidgetException {
		super(channel, isHubPortDevice, host, port);
		_phidget = new VoltageRatioInput();
		_valueConverter = valueConverter;
		
		// Addressing must be set before open(). The handlers are added now so the first attach
		// after open() already reaches configure().
		setChannel(_channel);
		addListeners();
		_phidget.addVoltageRatioChangeListener(this);
	}

	public RtdSensorPhidget22(VoltageRatioInput phidget, boolean isHubPortDevice, VoltageRatioToTemperatureConverter valueConverter) throws PhidgetException {
		// The channel number is read from the given input and setChannel() is not called, so the
		// hub port and channel that object already holds are kept.
		super(phidget.getChannel(), isHubPortDevice, null, null);
		_phidget = phidget;
		_valueConverter = valueConverter;
		
		addListeners();
		_phidget.addVoltageRatioChangeListener(this);
	}

	@Override
	public Phidget getPhidget() {
		return _phidget;
	}

	@Override
	public void configure() throws PhidgetException {
		// Failures are logged and not rethrown, so the base onAttach() still marks the sensor
		// attached even if part of this setup failed.
		try {
			_phidget.setBridgeEnabled(true);
			_phidget.setBridgeGain(GAIN);
			_phidget.setDataInterval(DATA_INTERVAL);
		} catch (PhidgetException e) {
			logger.error("Error configuring sensor {}", getPhidgetName(), e);
		}
	}

	@Override
	public void onVoltageRatioChange(VoltageRatioInputVoltageRatioChangeEvent e) {
		try {
			// If the conversion throws, the previous reading stays in place.
			_value = _valueConverter.convertValue(e.getVoltageRatio());
		} catch (PhidgetException ex) {
			logger.error("Error reading value from  {}", getPhidgetName(), ex);
		}
	}

	@Override
	public void close() {
		super.close();
		_phidget.removeVoltageRatioChangeListener(this);
	}
}
