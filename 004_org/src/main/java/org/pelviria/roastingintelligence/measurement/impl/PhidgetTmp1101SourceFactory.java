/*
 * Describes a four-channel thermocouple board with K, J, E and T probe types and Celsius readings,
 * and builds one PhidgetTmp1101Source per request. Temperature measure names follow the same rule
 * as the other thermocouple factories.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collection;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.model.Channel;

public class PhidgetTmp1101SourceFactory extends AbstractPhidgetNetworkingSourceFactory {
	
	public PhidgetTmp1101SourceFactory() {
		super();
	}

	@Override
	public int getChannelCount() {
		return 4;
	}

	@Override
	public String[] getTypes() {
		return new String[] { "K", "J", "E", "T" };
	}

	@Override
	public Unit getUnit(String measureName) {		
		// Matches names ending in "Temperature" with at least one character in front, such as
		// "exhaustTemperature".
		if (measureName.matches(".+Temperature")) {
			return Unit.CELSIUS;
		} else {
			return null;
		}
	}

	@Override
	public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
		try {
			return new MeasurementSource[] { new PhidgetTmp1101Source(this, _host, _port, getDeviceDetector()) };
		} catch (Exception ex) {
			// Any failure while building the source is wrapped as an IOException that names the
			// source class.
			throw new IOException("Error instantiating " + PhidgetTmp1101Source.class.getName(), ex);
		}
	}

}
