/*
 * Describes the PLC source to the rest of the program: the unit of each measurement name, the
 * configurable parameters, and a single source instance on request. The temperature unit is a user
 * parameter. getParameters offers it next to the inherited network parameters, and setup reads it
 * back, so the three temperature measurements report whichever unit was last set up.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Channel;

public class KirschUndMausserPlcSourceFactory extends NetworkSourceFactory {
	private static final String[] TEMP_OPTIONS = new String[] { 
		Unit.CELSIUS.name(), Unit.FAHRENHEIT.name() 
	};
	
	private static final String PARAM_TEMP_UNIT = "temperatureUnit";
	
	private Unit _temperatureUnit = Unit.CELSIUS;

	/**
	 * Measurement names whose unit follows the temperature parameter instead of a fixed unit.
	 */
	private final Set<String> _supportedTemperatures = new HashSet<>(Arrays.asList(
			"beanTemperature",
			"exhaustTemperature",
			"inletTemperature"));
	
	@Override
	protected String getDefaultIpAddress() {
		return "10.32.176.124";
	}

	@Override
	public Unit getUnit(String measureName) {
		if ("gas".equals(measureName) || "gasControl".equals(measureName) || 
				"airflow".equals(measureName) || "airflowControl".equals(measureName)) {
			return Unit.PERCENT;
		}
		
		if ("gasPressure".equals(measureName) || "drumPressure".equals(measureName)) {
			return Unit.PASCAL;
		}
		
		if ("drumSpeed".equals(measureName) || "drumSpeedControl".equals(measureName)) {
			return Unit.RPM;
		}
		
		if (_supportedTemperatures.contains(measureName)) {
			return _temperatureUnit;
		}
		
		return null;
	}
	
	@Override
	public Set<SourceParameter> getParameters() {
		Set<SourceParameter> parameters = new LinkedHashSet<>(super.getParameters());
		// The default is the current unit, so after setup the parameter shows the chosen value.
		SourceParameter temperatureUnit = new SourceParameter(PARAM_TEMP_UNIT, String.class, _temperatureUnit.name());
		temperatureUnit.setOptions(TEMP_OPTIONS);
		
		parameters.add(temperatureUnit);
		
		return Collections.unmodifiableSet(parameters);
	}
	
	@Override
	public void setup(Set<SourceParameter> parameters) throws Exception {
		super.setup(parameters);
		
		for (SourceParameter parameter : parameters) {
			if (PARAM_TEMP_UNIT.equals(parameter.getName())) {
				// Any value other than FAHRENHEIT, ignoring case, selects Celsius, including a
				// null value.
				_temperatureUnit = Unit.FAHRENHEIT.name().equalsIgnoreCase(parameter.getValue()) ?
						Unit.FAHRENHEIT : Unit.CELSIUS;
			}
		}
	}
	
	@Override
	public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
		// The channels are ignored; each call creates one new source.
		return new MeasurementSource[] { new KirschUndMausserPlcSource(this, _inetAddress, _temperatureUnit) };
	}
	
}
