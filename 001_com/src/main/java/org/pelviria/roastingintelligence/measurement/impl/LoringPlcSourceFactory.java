/*
 * Creates one LoringPlcSource for the configured network address, ignoring the channels passed in.
 * It reports the four temperatures in Fahrenheit and gas in percent; any other name has no unit.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.model.Channel;

public class LoringPlcSourceFactory extends NetworkSourceFactory {

	private final Set<String> _supportedTemperatures = new HashSet<String>(
			Arrays.asList(new String[] { "beanTemperature", "inletTemperature",
					"stackTemperature", "returnTemperature" }));

	@Override
	protected String getDefaultIpAddress() {
		return "192.168.1.199";
	}

	@Override
	public Unit getUnit(final String measureName) {
		// The Fahrenheit unit is fixed; there is no parameter to change it.
		if (_supportedTemperatures.contains(measureName))
			return Unit.FAHRENHEIT;
		else if ("gas".equals(measureName))
			return Unit.PERCENT;
		else
			return null;
	}

	@Override
	public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
		return new MeasurementSource[] { new LoringPlcSource(this,
				_inetAddress) };
	}
}
