/*
 * Describes a pressure sensor read through a Phidget hub as a voltage ratio, offering three sensor
 * types and reporting drum and gas pressure in Pascals. getMeasurementSources builds one
 * VoltageRatioSource from the hub choice, host and port set up by the parent.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collection;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.model.Channel;

/**
 * Factory to produce a VoltageRatioSource for a pressure sensor
 */
public class PressureSensorSourceFactory extends HubSensorSourceFactory {
	
	public static final String PHIDGET_1136 = "Phidget 1136";
	public static final String PHIDGET_1137 = "Phidget 1137";
	public static final String PHIDGET_1138 = "Phidget 1138";
	
	public PressureSensorSourceFactory() {
	}
	
	@Override
	public String[] getTypes() {
		return new String[] { PHIDGET_1136, PHIDGET_1137, PHIDGET_1138 };
	}

	@Override
	public Unit getUnit(String measureName) {
		// The literal comes first in each comparison, so a null measure name gets no unit instead
		// of throwing; only "drumPressure" and "gasPressure" give Pascals.
		if (!"drumPressure".equals(measureName) && !"gasPressure".equals(measureName)) {
			return null;
		} else {
			return Unit.PASCAL;
		}
	}

	@Override
	public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
		// The hub flag is true only when the stored hub name is exactly "VINT Hub".
		return new MeasurementSource[] { new VoltageRatioSource(this, _phidgetHub.equals("VINT Hub"), 
				_host, _port, getDeviceDetector()) };
	}

}
