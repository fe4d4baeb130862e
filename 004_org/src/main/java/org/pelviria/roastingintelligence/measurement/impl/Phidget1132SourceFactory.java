/*
 * Builds the configuration for a single Phidget1132Source that reports gas and airflow as
 * percentages, with an input current range that defaults to 4 to 20. getParameters presents these
 * two settings ahead of the hub settings, and setup reads them back from the submitted parameters
 * after the parent has read its own. getMeasurementSources passes the stored range, hub choice,
 * host and port to the new source.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.phidget22.PhidgetException;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Channel;

/**
 * Factory to produce a Phidget1132Source
 */
public class Phidget1132SourceFactory extends HubSensorSourceFactory {
	
	private static final String PARAM_MIN_CURRENT = "minCurrent";
	private static final String PARAM_MAX_CURRENT = "maxCurrent";	
	
	/**
	 * Defaults used until setup replaces them; they are also the starting values shown by
	 * getParameters.
	 */
	protected Double _minCurrent = 4d;
	protected Double _maxCurrent = 20d;
	
	public Phidget1132SourceFactory() {
	}
	
	@Override
	public String[] getTypes() {
		return new String[] { "Default" };
	}
	
	@Override
	public Unit getUnit(String measureName) {
		// Only "gas" and "airflow" are percent measures; every other name has no unit here.
		if (!measureName.equals("gas") && !measureName.equals("airflow")) {
			return null;
		} else {
			return Unit.PERCENT;
		}
	}

	@Override
	public Set<SourceParameter> getParameters() {
		// A LinkedHashSet keeps insertion order, so the current range comes before the parent's
		// parameters, and the returned view cannot be modified.
		Set<SourceParameter> parameters = new LinkedHashSet<SourceParameter>();

		parameters.add(new SourceParameter(PARAM_MIN_CURRENT, Double.class, (_minCurrent != null) ? String.valueOf(_minCurrent) : null));
		parameters.add(new SourceParameter(PARAM_MAX_CURRENT, Double.class, (_maxCurrent != null) ? String.valueOf(_maxCurrent) : null));

		parameters.addAll(super.getParameters());
				
		return Collections.unmodifiableSet(parameters);
	}

	@Override
	public void setup(Set<SourceParameter> parameters) throws Exception {
		super.setup(parameters);
		
		// Element 0 of the result is the minimum and element 1 is the maximum.
		Double[] minMaxValues = checkMinMaxValues(parameters, PARAM_MIN_CURRENT, PARAM_MAX_CURRENT);
		_minCurrent = minMaxValues[0];
		_maxCurrent = minMaxValues[1];
	}

	@Override
	public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
		try {
			// The hub flag is true only when the hub name is exactly "VINT Hub"; a
			// PhidgetException from the constructor is rethrown as an IOException.
			return new MeasurementSource[] { new Phidget1132Source(this, _minCurrent, _maxCurrent, _phidgetHub.equals("VINT Hub"), 
					_host, _port, getDeviceDetector()) };
		} catch (PhidgetException ex) {
			throw new IOException("Error instantiating " + Phidget1132Source.class.getName(), ex);
		}
	}

}
