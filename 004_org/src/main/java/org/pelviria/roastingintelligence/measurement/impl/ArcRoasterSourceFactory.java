/*
 * Configures a serial Arc Roaster source whose kind depends on a chosen machine version and
 * temperature unit. getParameters adds a version choice and a temperature-unit choice to the
 * serial parameters. setup stores both choices after the serial setup has run.
 * getMeasurementSources then builds a HBRoasterSModelSource with four fixed temperature channels
 * for VERSION2, or a HBRoasterSource for any other version. Only VERSION1 gets a filtered curve.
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

public class ArcRoasterSourceFactory extends SerialSourceFactory {

	public static enum ArcRoasterVersion {
		VERSION1, VERSION2
	}

	private static final String PARAM_VERSION = "version";
	private static final String PARAM_TEMP_UNIT = "temperatureUnit";
	
	/**
	 * The option values are the enum names, which setup compares back against Unit.FAHRENHEIT.
	 */
	private static final String[] TEMP_OPTIONS = new String[] { Unit.CELSIUS.name(), Unit.FAHRENHEIT.name()};
	
	private ArcRoasterVersion _version = ArcRoasterVersion.VERSION1;
	private Unit _temperatureUnit = Unit.CELSIUS;
	
	@Override
	public Unit getUnit(String measureName) {
		// Only these five temperature names get a unit, the one chosen in setup; any other name,
		// null included, gives null.
		if("beanTemperature".equals(measureName) || "inletTemperature".equals(measureName) ||
				"exhaustTemperature".equals(measureName) || "environmentalTemperature".equals(measureName) || "ambientTemperature".equals(measureName)) {
			return _temperatureUnit;
		}
		
		return null;
	}

	@Override
	public Set<SourceParameter> getParameters() {
		Set<SourceParameter> parameters = new LinkedHashSet<>();
		
		parameters.addAll(super.getParameters());
		
		// Each parameter's default is the current choice, so after setup the parameters show what
		// was stored.
		SourceParameter version = new SourceParameter(PARAM_VERSION, String.class, _version != null ? _version.name() : null);
		version.setOptions(new String[] { ArcRoasterVersion.VERSION1.name(), ArcRoasterVersion.VERSION2.name() });
		version.setOptionDisplayName(ArcRoasterVersion.VERSION1.name(), "before February 2022");
		version.setOptionDisplayName(ArcRoasterVersion.VERSION2.name(), "February 2022 onwards");
		parameters.add(version);
		
		SourceParameter temperatureUnit = new SourceParameter(PARAM_TEMP_UNIT, String.class, _temperatureUnit.name());
		temperatureUnit.setOptions(TEMP_OPTIONS);
		parameters.add(temperatureUnit);
		
		return Collections.unmodifiableSet(parameters);
	}

	@Override
	public void setup(Set<SourceParameter> parameters) throws Exception {
		super.setup(parameters);

		for(SourceParameter parameter : parameters) {
			
			if(PARAM_TEMP_UNIT.equals(parameter.getName())) {
				// Any value other than FAHRENHEIT, ignoring case and including null, falls back to
				// Celsius.
				_temperatureUnit = 	Unit.FAHRENHEIT.name().equalsIgnoreCase(parameter.getValue()) ? Unit.FAHRENHEIT : Unit.CELSIUS;
			}else if(PARAM_VERSION.equals(parameter.getName())) {
				String value = parameter.getValue();
				
				// A blank version is rejected here; a non-blank name that is not an enum constant
				// makes valueOf throw IllegalArgumentException as well.
				if(value == null || value.trim().length() == 0) {
					throw new IllegalArgumentException("Arc Roaster version required!");			
				}
				
				_version = ArcRoasterVersion.valueOf(value);
			} 
		}
	}

	@Override
	public MeasurementSource[] getMeasurementSources(Collection<Channel> configuredChannels) throws IOException {
		if (ArcRoasterVersion.VERSION2.equals(_version)) {
			List<String> channels = new ArrayList<>(4);
			channels.add("exhaustTemperature");
			channels.add("inletTemperature");
			channels.add("beanTemperature");
			channels.add("environmentalTemperature");
						
			// Only this branch passes the temperature unit to the source; the VERSION1 source gets
			// just the serial port.
			return new MeasurementSource[] { new HBRoasterSModelSource(this, _serialPort, channels, _temperatureUnit) };
		}
		
		return new MeasurementSource[] { new HBRoasterSource(this, _serialPort) };
	}
	
	@Override
	public CurveModel getFilterCurveModel(String type, CurveModel sourceModel) {
		//Only version 1 sources get a filtered curve
		if (ArcRoasterVersion.VERSION1.equals(_version)) {
			// Wraps the raw curve for VERSION1; VERSION2 gets null, which means no filtered curve.
			return new RemoveDuplicatesCurveModel(sourceModel, 0.3, false, false, 4);
		}
		
		return null;
	}
	
}
