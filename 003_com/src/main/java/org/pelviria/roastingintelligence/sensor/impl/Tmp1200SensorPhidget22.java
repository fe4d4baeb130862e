/*
 * Reads an RTD probe through a TemperatureSensor that is always addressed as a VINT device, and
 * requires both the RTD type and the wire setup at construction. configure() writes both to the
 * device before the base change trigger. Unlike the wire setup, the RTD type can be replaced from
 * a Channel's probe type.
 */
package org.pelviria.roastingintelligence.sensor.impl;

import com.phidget22.PhidgetException;
import com.phidget22.RTDType;
import com.phidget22.RTDWireSetup;
import com.phidget22.TemperatureSensor;

import org.pelviria.roastingintelligence.model.Channel;

public class Tmp1200SensorPhidget22 extends TemperatureSensorPhidget22 {
		
	private RTDType _rtdType;
    private final RTDWireSetup _wireSetup;

	public Tmp1200SensorPhidget22(int channel, RTDType type, RTDWireSetup wireSetup, String host, Integer port) throws PhidgetException {
		// No hub port is given here, so the base setChannel() uses the channel number as the hub
		// port.
		super(channel, true, host, port);
		
		if (type == null) {
			throw new IllegalArgumentException("RTD type not set");
		}
		if (wireSetup == null) {
			throw new IllegalArgumentException("RTD Wire Setup not set");
		}
		
		this._rtdType = type;
		this._wireSetup = wireSetup;
	}

	public Tmp1200SensorPhidget22(TemperatureSensor phidget, RTDType type, RTDWireSetup wireSetup, String host, Integer port) throws PhidgetException {
		super(phidget, true, host, port);
		
		if (type == null) {
			throw new IllegalArgumentException("RTD type not set");
		}
		if (wireSetup == null) {
			throw new IllegalArgumentException("RTD Wire Setup not set");
		}
		
		this._rtdType = type;
		this._wireSetup = wireSetup;
	}
	
	public RTDType getRtdType() {
		return _rtdType;
	}
	
	/**
	 * RTD type can be set after initialization; on configure the RTD type will be set again
	 * @param rtdType
	 * @throws PhidgetException
	 */
	public void setRtdType(RTDType rtdType) throws PhidgetException {		
		_rtdType = rtdType;
		// we will setup RTD settings on configure
	}

	@Override
    public void configure() throws PhidgetException {
		_phidget.setRTDType(_rtdType);
		_phidget.setRTDWireSetup(_wireSetup);
		super.configure();
    }
	
	@Override
	public void configureChannel(Channel channel) throws PhidgetException {
		// The probe type must exactly name an RTDType constant, or valueOf throws. The device is
		// reconfigured now only when attached, and otherwise on the next attach.
		RTDType rtdType = RTDType.valueOf(channel.getProbeType());		
		if (!_rtdType.equals(rtdType)) {
			setRtdType(rtdType);
		}
		if (_isAttached) {
			configure();
		}
	}
}
