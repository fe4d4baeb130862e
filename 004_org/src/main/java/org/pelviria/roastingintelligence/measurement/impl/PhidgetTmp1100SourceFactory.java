/*
 * Describes a six-channel thermocouple board that accepts K, J, E and T probe types and reports in
 * Celsius. It builds one PhidgetTmp1100Source for the configured host and port.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collection;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.model.Channel;

public class PhidgetTmp1100SourceFactory extends AbstractPhidgetNetworkingSourceFactory {
	
	public PhidgetTmp1100SourceFactory() {
		super();
	}

	@Override
	public int getChannelCount() {
		return 6;
	}

	@Override
	public String[] getTypes() {
		return new String[] { "K", "J", "E", "T" };
	}

	@Override
	public Unit getUnit(String measureName) {		
		// The name needs at least one character before "Temperature": "beanTemperature" is in
		// Celsius, while "Temperature" alone has no unit.
		if (measureName.matches(".+Temperature")) {
			return Unit.CELSIUS;
		} else {
			return null;
		}
	}

	@Override
	public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
		try {
			return new MeasurementSource[] { 
					new PhidgetTmp1100Source(this, _host, _port, getDeviceDetector()) 
			};
		} catch (Exception ex) {
			// Any construction failure is wrapped as an IOException, whatever its type.
			throw new IOException("Error instantiating MeasurementSources", ex);
		}
	}

}
