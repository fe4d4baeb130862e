/*
 * Configures a network source for an Atilla machine in one of three versions, and picks from that
 * version the source class and the units of the gas and airflow readings. setup runs the network
 * setup first and then stores the version named by the version parameter, which getUnit and
 * getMeasurementSources read afterwards. supportsAutoStart ignores the stored version and reads it
 * from the parameters it is given, so it can answer before setup.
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

public class AtillaSourceFactory extends NetworkSourceFactory {

	public enum AtillaVersion { VERSION1, VERSION2, VERSION3 }

	private AtillaVersion _machineVersion = AtillaVersion.VERSION1;
	
	private static final String PARAM_VERSION = "version";
	
	@Override
	protected String getDefaultIpAddress() {
		return "192.168.0.20";
	}
	
	@Override
	public Unit getUnit(String measureName) {
		// Temperatures are always Celsius here, whatever the version.
		if("beanTemperature".equals(measureName)
				 || "exhaustTemperature".equals(measureName)
				 || "drumTemperature".equals(measureName)) {
			return Unit.CELSIUS;
		}else if("gas".equals(measureName)) {
			// The gas and airflow readings change unit with the version: VERSION1 reports millibar
			// and RPM, while VERSION2 and VERSION3 report percent. The control channels are
			// percent or RPM for every version.
			return AtillaVersion.VERSION1.equals(_machineVersion) ? Unit.MILLIBAR : Unit.PERCENT;
		}else if("airflow".equals(measureName)) {
			return AtillaVersion.VERSION1.equals(_machineVersion) ? Unit.RPM : Unit.PERCENT;
		}else if("gasControl".equals(measureName) || "airflowControl".equals(measureName)) {
			return Unit.PERCENT;
		}else if("drumSpeed".equals(measureName) || "drumSpeedControl".equals(measureName)) {
			return Unit.RPM;
		}else {
			return null;
		}
	}
	
	@Override
	public Set<SourceParameter> getParameters() {
		Set<SourceParameter> parameters = new LinkedHashSet<>(super.getParameters());
		
		// Each parameter's default is the stored version, so after setup the parameter shows what
		// was chosen.
		SourceParameter version = new SourceParameter(PARAM_VERSION, String.class, _machineVersion != null ? _machineVersion.name() : null);
		version.setOptions(new String[] { AtillaVersion.VERSION1.name(), AtillaVersion.VERSION2.name(), AtillaVersion.VERSION3.name() });
		version.setOptionDisplayName(AtillaVersion.VERSION1.name(), "Atilla Gold Plus");
		version.setOptionDisplayName(AtillaVersion.VERSION2.name(), "Atilla Gold Plus & Automation");
		version.setOptionDisplayName(AtillaVersion.VERSION3.name(), "Atilla Gold Plus & Automation RE");
		parameters.add(version);
		
		return Collections.unmodifiableSet(parameters);
	}
	
	@Override
	public void setup(Set<SourceParameter> parameters) throws Exception {
		super.setup(parameters);

		for(SourceParameter parameter : parameters) {
			if(PARAM_VERSION.equals(parameter.getName())) {
				String value = parameter.getValue();
				
				// A blank version is rejected here; a non-blank name that is not an enum constant
				// makes valueOf throw IllegalArgumentException.
				if(value == null || value.trim().length() == 0) {
					throw new IllegalArgumentException("Version of the Atilla machine required!");			
				}
				
				_machineVersion = AtillaVersion.valueOf(value);
			}
		}
	}
	
	@Override
	public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
		MeasurementSource source = null;
		try {
			// VERSION2 and VERSION3 share AtillaV2Source and differ only in the boolean flag
			// passed to it.
			switch(_machineVersion) {
			case VERSION1:
				source = new AtillaSource(this, _inetAddress);
				break;
			case VERSION2:
				source = new AtillaV2Source(this, _inetAddress, false);
				break;
			case VERSION3:
				source = new AtillaV2Source(this, _inetAddress, true);
				break;
			default:
				throw new IllegalStateException("Invalid version");
			}
			
			return new MeasurementSource[] { source };
		}catch(Exception e) {
			// A source that was already built is closed before the same exception is passed on to
			// the caller.
			if(source != null) {
				source.close();
			}
			throw e;
		}

	}
	
	@Override
	public boolean supportsAutoStart(Set<SourceParameter> parameters) {
		// Returns true as soon as a version parameter names VERSION2 or VERSION3. It returns false
		// for VERSION1 or when no version parameter is present, and throws for a blank or unknown
		// version.
		for(SourceParameter parameter : parameters) {
			if(PARAM_VERSION.equals(parameter.getName())) {
				String value = parameter.getValue();
				
				if(value == null || value.trim().length() == 0) {
					throw new IllegalArgumentException("Version of the Atilla machine required!");			
				}
				
				AtillaVersion machineVersion = AtillaVersion.valueOf(value);
				
				if(AtillaVersion.VERSION2.equals(machineVersion) || AtillaVersion.VERSION3.equals(machineVersion)) {
					return true;
				}
			}
		}
		
		return false;
	}
}
