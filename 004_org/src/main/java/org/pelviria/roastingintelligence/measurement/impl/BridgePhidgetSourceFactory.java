/*
 * Describes a four-channel Phidget bridge input that offers Pt100 and Pt1000 types and reports
 * channels whose names end in Temperature in Celsius. Each call to getMeasurementSources creates
 * one Phidget1046ManagedSource through the inherited device detector and wraps any construction
 * failure in an IOException.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collection;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.model.Channel;

public class BridgePhidgetSourceFactory extends Phidget22SourceFactory
{
	public static final String TYPE_PT100 = "Pt100";

	public static final String TYPE_PT1000 = "Pt1000";

	// region MeasurementSourceFactory implementation
	// -----------------------------------------------------------------------------------------------------------------------------------

	@Override
	public int getChannelCount()
	{
		return 4;
	}

	@Override
	public String[] getTypes()
	{
		return new String[] { TYPE_PT100, TYPE_PT1000 };
	}

	@Override
	public Unit getUnit(String measureName)
	{
		// At least one character must precede "Temperature"; every other measure gets no unit.
		if (measureName.matches(".+Temperature"))
		{
			return Unit.CELSIUS;
		}
		else
		{
			return null;
		}
	}

	@Override
	public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException
	{
		try
		{
			return new MeasurementSource[] { new Phidget1046ManagedSource(this, getDeviceDetector()) };
		}
		catch (Exception ex)
		{
			throw new IOException("Error instantiating MeasurementSources", ex);
		}
	}
}
