/*
 * Describes a network roaster source whose readings are gas and control percentages, drum pressure
 * in pascal, drum speed in a selectable unit, and three Celsius temperatures, and builds one
 * GiesenPlcSource for it. getParameters exposes the drum speed unit as an extra parameter and
 * setup reads it back. The unit is then used both by getUnit and by each new source, so setup must
 * run before getMeasurementSources for a chosen unit to take effect; until then it stays HZ. Only
 * gasControl takes part in auto and manual mode handling.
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

public class GiesenPlcSourceFactory extends NetworkSourceFactory {

	private static final String[] DRUM_SPEED_UNIT_OPTIONS = new String[] {
	Unit.HZ.name(), Unit.RPM.name() };

	private static final String PARAM_DRUM_SPEED_UNIT = "drumSpeedUnit";

	private final Set<String> _supportedTemperatures = new HashSet<String>(
			Arrays.asList(new String[] { "beanTemperature",
					"exhaustTemperature", "otherTemperature" }));

	private Unit _drumSpeedUnit = Unit.HZ;

	@Override
	protected String getDefaultIpAddress() {
		return "192.168.2.180";
	}

	@Override
	public Unit getUnit(final String measureName) {
		if (measureName.equals("gas") || measureName.equals("gasControl")) {
			return Unit.PERCENT;
		} else if (measureName.equals("drumPressure")
				|| measureName.equals("drumPressureControl")) {
			return Unit.PASCAL;
		} else if (measureName.equals("drumSpeed")
				|| measureName.equals("drumSpeedControl")) {
			// Both the reading and its control share the unit chosen in setup.
			return _drumSpeedUnit;
		} else if (_supportedTemperatures.contains(measureName)) {
			return Unit.CELSIUS;
		} else {
			return null;
		}
	}

	@Override
	public String getAlias(String roasterField) {
		// The control field maps onto the same name as the drum speed reading; every other field
		// is its own alias.
		if ("drumSpeedControl".equals(roasterField)) {
			return "drumSpeed";
		}
		return roasterField;
	}

	@Override
	public Set<SourceParameter> getParameters() {
		final Set<SourceParameter> parameters = new LinkedHashSet<SourceParameter>(
				super.getParameters());

		SourceParameter drumSpeedUnit = new SourceParameter(
				PARAM_DRUM_SPEED_UNIT, String.class, _drumSpeedUnit.name());
		drumSpeedUnit.setOptions(DRUM_SPEED_UNIT_OPTIONS);
		parameters.add(drumSpeedUnit);

		return Collections.unmodifiableSet(parameters);
	}

	@Override
	public void setup(Set<SourceParameter> parameters) throws Exception {
		super.setup(parameters);

		for (SourceParameter parameter : parameters) {
			if (PARAM_DRUM_SPEED_UNIT.equals(parameter.getName())) {
				// Any value other than RPM, compared without case, falls back to HZ, and so does a
				// missing value.
				_drumSpeedUnit = Unit.RPM.name()
						.equalsIgnoreCase(parameter.getValue()) ? Unit.RPM
						: Unit.HZ;
			}
		}
	}

	@Override
	public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
		// The channels are not consulted; every call makes a new source with the current address
		// and drum speed unit.
		return new MeasurementSource[] { new GiesenPlcSource(this,
				_inetAddress, _drumSpeedUnit) };
	}

	@Override
	public boolean supportsAutoMode(String measureName) {
		return "gasControl".equals(measureName);
	}

	@Override
	public String getAutoModeMeasurement(String measureName) {
		return null;
	}

	@Override
	public String getManualModeMeasurement(String measureName) {
		return "gasControl".equals(measureName) ? "gasControl" : null;
	}
}
