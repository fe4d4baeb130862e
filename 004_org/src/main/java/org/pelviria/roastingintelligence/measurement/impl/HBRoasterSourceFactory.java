/*
 * Creates the serial measurement source for the roaster and picks the filters for its curves, both
 * according to a version parameter. getParameters offers the version, defaulting to the current
 * value, ahead of the superclass's serial parameters. setup reads the version back after the
 * superclass setup, and getMeasurementSources and getFilterCurveModel branch on it. VERSION1
 * yields an HBRoasterSource; VERSION2 yields an HBRoasterSModelSource with four fixed channels in
 * Celsius.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.impl.RemoveDuplicatesCurveModel;

public class HBRoasterSourceFactory extends SerialSourceFactory {
	
	public static enum HBRoasterVersion {
		VERSION1, VERSION2
	}
	
	private static final String PARAM_VERSION = "version";
	
	/**
	 * Stays VERSION1 until setup reads another value.
	 */
	private HBRoasterVersion _hbRoasterVersion = HBRoasterVersion.VERSION1;
	
	@Override
	public Unit getUnit(String measureName) {

		// All five temperatures, ambient included, are in Celsius; any other name has no unit.
		if (!("beanTemperature".equals(measureName) || "inletTemperature".equals(measureName)
				|| "exhaustTemperature".equals(measureName) || "drumTemperature".equals(measureName) || "ambientTemperature".equals(measureName))) {
			return null;
		}
		return Unit.CELSIUS;
	}

	@Override
	public Set<SourceParameter> getParameters() {
		Set<SourceParameter> parameters = new LinkedHashSet<SourceParameter>();
		SourceParameter version = new SourceParameter(PARAM_VERSION, String.class, _hbRoasterVersion != null ?
				_hbRoasterVersion.name() : null);
		
		// The two options are labelled with the machine models each version covers.
		version.setOptions(new String[] {HBRoasterVersion.VERSION1.name(), HBRoasterVersion.VERSION2.name()});
		version.setOptionDisplayName(HBRoasterVersion.VERSION1.name(), "M2, M6, L2, L6");
		version.setOptionDisplayName(HBRoasterVersion.VERSION2.name(), "M2S, M6S, L2S, L6S");
		
		parameters.add(version);

		parameters.addAll(super.getParameters());

		return Collections.unmodifiableSet(parameters);
	}

	@Override
	public void setup(Set<SourceParameter> parameters) throws Exception {
		super.setup(parameters);

		for (SourceParameter parameter : parameters) {
			if (PARAM_VERSION.equals(parameter.getName())) {
				String value = parameter.getValue();
				
				// A blank value fails setup rather than keeping the previous version. An unknown
				// name also throws, because valueOf raises IllegalArgumentException. If no version
				// parameter is passed at all, the current version stays.
				if (value != null && value.trim().length() != 0) {
					_hbRoasterVersion = HBRoasterVersion.valueOf(value);
				} else {
					throw new IllegalArgumentException("Version of the HB Roastermachine required!");
				}
			}
		}
	}

	@Override
	public MeasurementSource[] getMeasurementSources(Collection<Channel> configuredChannels) throws IOException {
		try {
			// VERSION2 gets the four channels in the same order HBRoasterSource uses.
			if (HBRoasterVersion.VERSION2.equals(_hbRoasterVersion)) {
				List<String> channels = new ArrayList<String>(4);
				channels.add("exhaustTemperature");
				channels.add("inletTemperature");
				channels.add("beanTemperature");
				channels.add("drumTemperature");

				return new MeasurementSource[] { new HBRoasterSModelSource(this, _serialPortName, channels, Unit.CELSIUS) };
			}
			return new MeasurementSource[] { new HBRoasterSource(this, _serialPortName) };
		} catch (Exception ex) {
			// Any construction failure is wrapped in an IOException to match the method's
			// signature.
			throw new IOException("Error initializing " + HBRoasterSource.class.getSimpleName(), ex);
		}
	}
	
	@Override
	public CurveModel getFilterCurveModel(String measureName, CurveModel source) {
		// VERSION1 filters every measure with the same settings. VERSION2 filters only
		// inletTemperature, and every other case gets null, meaning no filter.
		if (HBRoasterVersion.VERSION1.equals(_hbRoasterVersion)) {
			return new RemoveDuplicatesCurveModel(source, 0.3, false, false, 4);
		}
		if (HBRoasterVersion.VERSION2.equals(_hbRoasterVersion) && "inletTemperature".equals(measureName)) {
			return new RemoveDuplicatesCurveModel(source, 1.5, true, true);
		}
		return null;
	}
}
