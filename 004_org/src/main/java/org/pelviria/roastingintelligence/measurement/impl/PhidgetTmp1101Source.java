/*
 * Reads thermocouple channels of a TMP1101 the same way as the 1048 source: it keeps all of the
 * parent's attach, detach, ambient-channel and value handling. Only the device filter changes.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.phidget22.ChannelClass;
import com.phidget22.DeviceID;
import com.phidget22.Phidget;
import com.phidget22.PhidgetException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;

public class PhidgetTmp1101Source extends Phidget1048Source {

	/**
	 * Declared separately from the parent's per-instance logger, which the inherited code keeps
	 * using.
	 */
	private static final Log _log = LogFactory.getLog(PhidgetTmp1101Source.class);
	
	/**
	 * @param host		if null, connect over USB
	 * @param port		if null, connect over USB
	 */
	public PhidgetTmp1101Source(MeasurementSourceFactory factory, String host, Integer port, PhidgetDeviceDetector deviceDetector) {
		super(factory, host, port, deviceDetector);
	}

	public PhidgetTmp1101Source(MeasurementSourceFactory factory, PhidgetDeviceDetector deviceDetector) {
		this(factory, null, null, deviceDetector);
	}

	@Override
	public boolean filter(Phidget phidget) throws PhidgetException {
		// Accepts only TMP1101 temperature channels, with the same rule that remote channels are
		// wanted only when both host and port are set.
		return DeviceID.PN_TMP1101.equals(phidget.getDeviceID())
				&& ChannelClass.TEMPERATURE_SENSOR.equals(phidget.getChannelClass())
				&& phidget.getIsRemote() == ((_host != null && _port != null));
	}
}
