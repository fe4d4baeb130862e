/*
 * Extends the pressure-sensor factory so that gas and airflow are reported as percentages of a
 * pressure range, which defaults to 0 to 2000. The range is offered ahead of the hub parameters,
 * read back in setup after the parent has read its own, and passed as primitives to a
 * VoltageRatioSource.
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

/**
 * Factory to produce a VoltageRatioSource for a pressure sensor, scaled to percent
 */
public class PressureSensorPercentSourceFactory extends PressureSensorSourceFactory {
	
	private static final String PARAM_MIN_PRESSURE = "minPressure";
	private static final String PARAM_MAX_PRESSURE = "maxPressure";	
	
	/**
	 * Defaults until setup replaces them; getParameters shows them as current values.
	 */
	protected Double _minPressure = 0d;
	protected Double _maxPressure = 2000d;
	
	public PressureSensorPercentSourceFactory() {
	}
	
	@Override
	public Unit getUnit(String measureName) {
		// Replaces the parent's Pascal measures: here only "gas" and "airflow" have a unit, namely
		// percent.
		if (!measureName.equals("gas") && !measureName.equals("airflow")) {
			return null;
		} else {
			return Unit.PERCENT;
		}
	}

	@Override
	public Set<SourceParameter> getParameters() {
		Set<SourceParameter> parameters = new LinkedHashSet<SourceParameter>();

		parameters.add(new SourceParameter(PARAM_MIN_PRESSURE, Double.class, (_minPressure != null) ? String.valueOf(_minPressure) : null));
		parameters.add(new SourceParameter(PARAM_MAX_PRESSURE, Double.class, (_maxPressure != null) ? String.valueOf(_maxPressure) : null));

		parameters.addAll(super.getParameters());
				
		return Collections.unmodifiableSet(parameters);
	}

	@Override
	public void setup(Set<SourceParameter> parameters) throws Exception {
		super.setup(parameters);
		
		// Element 0 becomes the minimum and element 1 the maximum.
		Double[] minMaxValues = checkMinMaxValues(parameters, PARAM_MIN_PRESSURE, PARAM_MAX_PRESSURE);
		_minPressure = minMaxValues[0];
		_maxPressure = minMaxValues[1];
	}

	@Override
	public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
		// Unlike the parent, this passes the pressure range to VoltageRatioSource; the hub flag is
		// true only for the exact name "VINT Hub".
		return new MeasurementSource[] { new VoltageRatioSource(this, _minPressure.doubleValue(), _maxPressure.doubleValue(), _phidgetHub.equals("VINT Hub"), 
				_host, _port, getDeviceDetector()) };
	}
}
