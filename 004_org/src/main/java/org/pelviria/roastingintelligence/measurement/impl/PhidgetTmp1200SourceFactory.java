/*
 * Describes a six-channel RTD board whose types are the names of four RTDType constants and whose
 * readings are in Celsius. It adds a wire-setup parameter on top of the parent's network settings.
 * setup reads the wire setup into _rtdWireSetup after the parent's setup, and
 * getMeasurementSources hands it to each new PhidgetTmp1200Source.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.phidget22.RTDType;
import com.phidget22.RTDWireSetup;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Channel;

public class PhidgetTmp1200SourceFactory extends AbstractPhidgetNetworkingSourceFactory {
	
	private static final String PARAM_RTD_WIRE_SETUP = "rtdWireSetup";
	/**
	 * Three-wire is the default until setup replaces it, and getParameters shows it as the current
	 * value.
	 */
	protected RTDWireSetup _rtdWireSetup = RTDWireSetup.WIRES_3;
	
	public PhidgetTmp1200SourceFactory() {
		super();
	}

	@Override
	public int getChannelCount() {
		return 6;
	}

	@Override
	public String[] getTypes() {
		// Type strings are enum constant names, so they can be turned back into RTDType values by
		// name.
		return new String[] { RTDType.PT100_3850.name(), RTDType.PT1000_3850.name(), 
				RTDType.PT100_3920.name(), RTDType.PT1000_3920.name() };
	}

	@Override
	public Unit getUnit(String measureName) {		
		if (measureName.matches(".+Temperature")) {
			return Unit.CELSIUS;
		} else {
			return null;
		}
	}

	@Override
	public Set<SourceParameter> getParameters() {
		Set<SourceParameter> parameters = new LinkedHashSet<SourceParameter>();
		
		SourceParameter version =  new SourceParameter(PARAM_RTD_WIRE_SETUP, String.class, (_rtdWireSetup != null) ? _rtdWireSetup.name() : null);
		// Limits the choices to the three wiring names that setup can parse with valueOf.
		version.setOptions(new String[] { RTDWireSetup.WIRES_2.name(), RTDWireSetup.WIRES_3.name(), RTDWireSetup.WIRES_4.name() });
		parameters.add(version);

		parameters.addAll(super.getParameters());
		
		return Collections.unmodifiableSet(parameters);
	}

	@Override
	public void setup(Set<SourceParameter> parameters) throws Exception {
		super.setup(parameters);
		
		for (SourceParameter parameter : parameters) {
			// A blank value leaves the current setting unchanged; if several parameters share this
			// name, the last one wins, and a name that is not an RTDWireSetup constant makes
			// valueOf throw.
			if (PARAM_RTD_WIRE_SETUP.equals(parameter.getName()) && StringUtils.isNotBlank(parameter.getValue())) {
				_rtdWireSetup = RTDWireSetup.valueOf(parameter.getValue());
			}
		}
	}

	@Override
	public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
		try {
			return new MeasurementSource[] { new PhidgetTmp1200Source(this, _rtdWireSetup, _host, _port, getDeviceDetector()) };
		} catch (Exception ex) {
			throw new IOException("Error instantiating " + PhidgetTmp1200Source.class.getName(), ex);
		}
	}

}
