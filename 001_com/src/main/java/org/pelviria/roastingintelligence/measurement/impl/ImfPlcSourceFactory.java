/*
 * Configures a network roaster source with two parameters, a legacy PLC flag and a Celsius or
 * Fahrenheit temperature unit, and builds one ImfPlcSource from them. getParameters appends both
 * after the inherited parameters, and setup reads them back after the inherited setup.
 * getMeasurementSources passes the stored values to each new source, so setup has to run first for
 * non-default values to apply. Temperatures and the set point are reported in the chosen unit, and
 * the percentage controls in percent.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;

public class ImfPlcSourceFactory extends NetworkSourceFactory {

	private static final String PARAM_LEGACY_PLC = "legacyPlc";

	private static final String[] TEMP_OPTIONS = new String[] {
			Unit.CELSIUS.name(), Unit.FAHRENHEIT.name() };

	private static final String PARAM_TEMP_UNIT = "temperatureUnit";

	private Unit _temperatureUnit = Unit.CELSIUS;
	private boolean _legacyPlc;

	@Override
	protected String getDefaultIpAddress() {
		return "192.168.2.32";
	}

	@Override
	public Unit getUnit(final String measureName) {
		if ("beanTemperature".equals(measureName)
				|| "inletTemperature".equals(measureName)
				|| "burnerTemperature".equals(measureName)
				|| "setTemperatureControl".equals(measureName))
			return _temperatureUnit;
		else if ("custom".equals(measureName) || "customControl".equals(measureName)
				|| "airflow".equals(measureName) || "airflowControl".equals(measureName)
				|| "drumSpeed".equals(measureName) || "drumSpeedControl".equals(measureName))
			return Unit.PERCENT;
		else
			return null;
	}

	@Override
	public Set<SourceParameter> getParameters() {
		final Set<SourceParameter> parameters = new LinkedHashSet<SourceParameter>(
				super.getParameters());

		// The current flag is offered as the default, as the string true or false.
		parameters.add(new SourceParameter(PARAM_LEGACY_PLC, Boolean.class,
				String.valueOf(_legacyPlc)));

		SourceParameter temperatureUnit = new SourceParameter(PARAM_TEMP_UNIT,
				String.class, _temperatureUnit.name());
		temperatureUnit.setOptions(TEMP_OPTIONS);
		parameters.add(temperatureUnit);

		return Collections.unmodifiableSet(parameters);
	}

	@Override
	public void setup(Set<SourceParameter> parameters) throws Exception {
		super.setup(parameters);

		for (SourceParameter parameter : parameters) {
			if (PARAM_LEGACY_PLC.equals(parameter.getName())) {
				// Only a value equal to true, ignoring case, turns legacy mode on; anything else,
				// including null, turns it off.
				_legacyPlc = "true".equalsIgnoreCase(parameter.getValue());
			} else if (PARAM_TEMP_UNIT.equals(parameter.getName())) {
				// Any value other than FAHRENHEIT falls back to Celsius.
				_temperatureUnit = Unit.FAHRENHEIT.name().equalsIgnoreCase(
						parameter.getValue()) ? Unit.FAHRENHEIT : Unit.CELSIUS;
			}
		}
	}

	@Override
	public MeasurementSource[] getMeasurementSources() throws IOException {
		return new MeasurementSource[] { new ImfPlcSource(this, _inetAddress,
				_legacyPlc, _temperatureUnit) };
	}
	
	@Override
	public boolean supportsAutoMode(String measureName) {
		return "customControl".equals(measureName) || "setTemperatureControl".equals(measureName);
	}

	@Override
	public String getAutoModeMeasurement(String measureName) {
		// Both controls form one pair: setTemperatureControl is the measurement used in auto mode
		// and customControl the one used in manual mode, matching the mode checks in
		// ImfPlcSource.setValue.
		return "customControl".equals(measureName)
				|| "setTemperatureControl".equals(measureName) ? "setTemperatureControl"
				: null;
	}

	@Override
	public String getManualModeMeasurement(String measureName) {
		return "customControl".equals(measureName)
				|| "setTemperatureControl".equals(measureName) ? "customControl"
				: null;
	}
}
