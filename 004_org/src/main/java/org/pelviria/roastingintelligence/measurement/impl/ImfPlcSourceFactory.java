/*
 * Creates a network PLC source, adding a legacyPlc flag to the superclass's network parameters.
 * setup reads the flag, getMeasurementSources passes it with the inherited address to
 * ImfPlcSource, and getFilterCurveModel adds duplicate filtering only for the legacy variant.
 * Bean, inlet and burner temperatures are in Celsius.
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
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.impl.RemoveDuplicatesCurveModel;

public class ImfPlcSourceFactory extends NetworkSourceFactory {

	private static final String PARAM_LEGACY_PLC = "legacyPlc";

	private boolean _legacyPlc;

	@Override
	protected String getDefaultIpAddress() {
		return "192.168.2.32";
	}

	@Override
	public Unit getUnit(String measureName) {

		if (!("beanTemperature".equals(measureName) || "inletTemperature".equals(measureName)
				|| "burnerTemperature".equals(measureName))) {
			return null;
		}
		return Unit.CELSIUS;
	}

	@Override
	public Set<SourceParameter> getParameters() {
		Set<SourceParameter> parameters = new LinkedHashSet<SourceParameter>(super.getParameters());

		// The flag's current value, as text, becomes the parameter's default.
		parameters.add(new SourceParameter(PARAM_LEGACY_PLC, Boolean.class, String.valueOf(_legacyPlc)));
		
		return Collections.unmodifiableSet(parameters);
	}

	@Override
	public void setup(Set<SourceParameter> parameters) throws Exception {
		super.setup(parameters);

		for (SourceParameter parameter : parameters) {
			if (PARAM_LEGACY_PLC.equals(parameter.getName())) {
				// Only a case-insensitive "true" turns legacy mode on; any other value, including
				// null, turns it off. If the parameter is absent, the current value stays.
				_legacyPlc = "true".equalsIgnoreCase(parameter.getValue());
			}
		}
	}

	@Override
	public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
		// Each call creates a new source using the _inetAddress inherited from the superclass.
		return new MeasurementSource[] { new ImfPlcSource(this, _inetAddress, _legacyPlc) };
	}

	@Override
	public CurveModel getFilterCurveModel(String measureName, CurveModel source) {
		// Non-legacy PLCs get null, meaning no filter.
		if (_legacyPlc) {
			return new RemoveDuplicatesCurveModel(source, 0.1, true, true);
		}
		return null;
	}
}
