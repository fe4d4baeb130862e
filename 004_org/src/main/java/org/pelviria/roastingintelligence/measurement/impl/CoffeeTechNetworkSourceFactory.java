/*
 * Sets up a network source whose bean and drum temperatures are reported in a Celsius or
 * Fahrenheit unit chosen by the user, gas in percent, and drum and fan speeds in Hz. getParameters
 * adds the temperature unit choice to the inherited network parameters, and setup reads that
 * choice back after the superclass has handled its own. getMeasurementSources creates one
 * CoffeeTechNetworkSource for the inherited address field.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Channel;

public class CoffeeTechNetworkSourceFactory extends NetworkSourceFactory
{
	/**
	 * The options are enum names, which are the same strings setup compares against.
	 */
	private static final String[] TEMP_OPTIONS = new String[] { Unit.CELSIUS.name(), Unit.FAHRENHEIT.name() };

	private static final String PARAM_TEMP_UNIT = "temperatureUnit";

	private Unit _temperatureUnit = Unit.CELSIUS;

	// region MeasurementSourceFactory implementation
	// -----------------------------------------------------------------------------------------------------------------------------------

	@Override
	protected String getDefaultIpAddress()
	{
		return "192.168.1.27";
	}

	@Override
	public Unit getUnit(String measureName)
	{
		switch (measureName)
		{
		case "beanTemperature":
		case "drumTemperature":
			// Returns whichever unit the last setup stored, Celsius until then.
			return _temperatureUnit;
		case "gas":
		case "gasControl":
			return Unit.PERCENT;
		case "drumSpeed":
		case "drumSpeedControl":
		case "fanSpeed":
		case "fanSpeedControl":
			return Unit.HZ;
		default:
			return null;
		}
	}

	@Override
	public Set<SourceParameter> getParameters()
	{
		Set<SourceParameter> parameters = new LinkedHashSet<SourceParameter>(super.getParameters());

		// The current unit's name is offered as the default, so reopening the settings shows the
		// last choice.
		SourceParameter temperatureUnit = new SourceParameter(PARAM_TEMP_UNIT, String.class, _temperatureUnit.name());
		temperatureUnit.setOptions(TEMP_OPTIONS);
		parameters.add(temperatureUnit);

		return Collections.unmodifiableSet(parameters);
	}

	@Override
	public void setup(Set<SourceParameter> parameters) throws Exception
	{
		super.setup(parameters);

		for (SourceParameter parameter : parameters)
		{
			if (PARAM_TEMP_UNIT.equals(parameter.getName()))
			{
				// Only a case-insensitive match of FAHRENHEIT selects Fahrenheit; any other value,
				// including blank or null, falls back to Celsius.
				_temperatureUnit = Unit.FAHRENHEIT.name().equalsIgnoreCase(parameter.getValue()) ? Unit.FAHRENHEIT : Unit.CELSIUS;
			}
		}
	}

	@Override
	public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException
	{
		return new MeasurementSource[] { new CoffeeTechNetworkSource(this, _inetAddress) };
	}
}
