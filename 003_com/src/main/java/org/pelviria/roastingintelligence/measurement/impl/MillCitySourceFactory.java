/*
 * Builds the measurement sources for Mill City roasters of several machine versions, using a
 * Phidget-based source, Modbus RTU serial sources, or both. setup must run before
 * getMeasurementSources: it reads the version, serial port, temperature unit and hidden filter
 * flag, and for VERSION1 to VERSION3 it also creates an inner Phidget factory that takes channel
 * count, types and units from this factory. getMeasurementSources then builds the RTU serial
 * parameters and returns one or two sources, depending on the version. getFilterCurveModel adds
 * duplicate removal to temperature curves, but only for VERSION4 with filtering switched on.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.ghgande.j2mod.modbus.util.SerialParameters;
import com.phidget22.PhidgetException;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.impl.RemoveDuplicatesCurveModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mill City Roasters plugin for Phidget and Modbus RTU based machine versions.
 */
public class MillCitySourceFactory extends SerialSourceFactory {
	
	/**
	 * The getParameters option list follows this declaration order. VERSION1 may run without a
	 * serial port, VERSION1 to VERSION3 also use the Phidget factory, and VERSION5 and VERSION5B
	 * talk at 9600 baud instead of 19200.
	 */
	public enum MillCityVersion {
		VERSION1, VERSION2A, VERSION2B, VERSION3, VERSION4, VERSION5, VERSION5B
	}
	
	private final Logger logger = LoggerFactory.getLogger(MillCitySourceFactory.class);
	
	/**
	 * Allowed values of the temperature unit parameter, given as enum names.
	 */
	private static final String[] TEMP_OPTIONS = new String[] {Unit.CELSIUS.name(), Unit.FAHRENHEIT.name()};
	
	private static final String PARAM_VERSION = "millCityVersion";
	private static final String PARAM_TEMP_UNIT = "temperatureUnit";
	
	/**
	 * Null until setup reads a version parameter. The end of setup and getMeasurementSources
	 * dereference it, so setup must have received a non-blank version.
	 */
	private MillCityVersion _millCityVersion;
	private Unit _temperatureUnit = Unit.FAHRENHEIT;
	/**
	 * Set from the hidden "filter" parameter. getFilterCurveModel only uses it for VERSION4.
	 */
	private boolean _filtered = false;
	
	/**
	 * Created by setup for VERSION1 to VERSION3 only and null otherwise. getMeasurementSources
	 * uses it for exactly those versions.
	 */
	private Phidget22SourceFactory phidgetSourceFactory = null;
	
	/**
	 * Phidget factory whose channel count, types and units come from the enclosing factory, so the
	 * Phidget source reports the Mill City measure names. Its only source wraps the outer factory,
	 * unit and version.
	 */
	class MillCityPhidgetSourceFactory extends Phidget22SourceFactory {

		@Override
		public int getChannelCount() {
			return MillCitySourceFactory.this.getChannelCount();
		}

		@Override
		public String[] getTypes() {
			return MillCitySourceFactory.this.getTypes();
		}

		@Override
		public Unit getUnit(String measureName) {
			return MillCitySourceFactory.this.getUnit(measureName);
		}

		@Override
		public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
			try {
				return new MeasurementSource[] {new MillCityPhidget22Source(MillCitySourceFactory.this, MillCitySourceFactory.this._temperatureUnit, MillCitySourceFactory.this._millCityVersion, getDeviceDetector())};
			} catch (PhidgetException e) {
				// Rewrapped so the failure fits the IOException signature.
				throw new IOException(e);
			}
		}
		
	}
	
	@Override
	public Unit getUnit(String measureName) {
		// Every temperature measure follows the configured unit, which is Fahrenheit until setup
		// changes it. Names not listed here return null.
		if ("beanTemperature".equals(measureName) || "exhaustTemperature".equals(measureName) || "environmentalTemperature".equals(measureName) || "inletTemperature".equals(measureName) || "drumTemperature".equals(measureName)) {
			return _temperatureUnit;
		} else if ("gas".equals(measureName)) {
			return Unit.KILOPASCAL;
		} else if ("drumSpeed".equals(measureName) || "airflow".equals(measureName)) {
			return Unit.HZ;
		}
		return null;
	}
	
	@Override
	public Set<SourceParameter> getParameters() {
		Set<SourceParameter> parameters = new LinkedHashSet<>();
		// Defaults to the current version name, or to null before setup.
		SourceParameter version = new SourceParameter(PARAM_VERSION, String.class, _millCityVersion != null ? _millCityVersion.name() : null);
		version.setOptions(new String[] {MillCityVersion.VERSION1.name(), MillCityVersion.VERSION2A.name(), MillCityVersion.VERSION2B.name(), MillCityVersion.VERSION3.name(), MillCityVersion.VERSION4.name(), MillCityVersion.VERSION5.name(), MillCityVersion.VERSION5B.name()});
		parameters.add(version);
		// LinkedHashSet keeps insertion order, so the version comes first, then the inherited
		// serial parameters, then unit and filter.
		parameters.addAll(super.getParameters());
		SourceParameter temperatureUnit = new SourceParameter(PARAM_TEMP_UNIT, String.class, _temperatureUnit.name());
		temperatureUnit.setOptions(TEMP_OPTIONS);
		parameters.add(temperatureUnit);
		SourceParameter filtered = new SourceParameter("filter", Boolean.class, String.valueOf(_filtered));
		filtered.setHidden(true);
		parameters.add(filtered);
		// Callers get a read-only view.
		return Collections.unmodifiableSet(parameters);
	}
	
	@Override
	public void setup(Set<SourceParameter> parameters) throws Exception {
		// Removes the set's surrounding braces from the logged text.
		logger.info("Parameters: {}", StringUtils.strip(parameters.toString(), "{}"));
		for (SourceParameter parameter : parameters) {
			if (PARAM_VERSION.equals(parameter.getName())) {
				String value = parameter.getValue();
				if (value != null && value.trim().length() != 0) {
					// valueOf needs an exact constant name such as "VERSION4". Any other text
					// throws IllegalArgumentException.
					_millCityVersion = MillCityVersion.valueOf(value);
				} else {
					throw new IllegalArgumentException("Version of the Mill City machine required!");
				}
			} else if ("serialPort".equals(parameter.getName())) {
				_serialPort = parameter.getValue();
				if (_serialPort == null || _serialPort.trim().length() == 0) {
					// Only VERSION1 may omit the port. This relies on the version parameter being
					// handled earlier in the loop; while _millCityVersion is null the check
					// throws, and getParameters lists the version first for that reason.
					if (!MillCityVersion.VERSION1.equals(_millCityVersion)) {
						throw new IllegalArgumentException("Serial port required!");
					}
				}
				if (_serialPort != null) {
					// For example, "/dev/ttyUSB0" becomes "ttyUSB0". Other names are kept as they
					// are.
					_serialPortName = _serialPort.startsWith("/dev/") ? _serialPort.substring(5) : _serialPort; 
				}
				checkLinuxGroupMembership("dialout");
			} else if (PARAM_TEMP_UNIT.equals(parameter.getName())) {
				// Any value other than "fahrenheit" in any case, including null, selects Celsius.
				_temperatureUnit = Unit.FAHRENHEIT.name().equalsIgnoreCase(parameter.getValue()) ? Unit.FAHRENHEIT : Unit.CELSIUS;
			} else if ("filter".equals(parameter.getName())) {
				// True only for "true" in any case. Null and other text give false.
				_filtered = Boolean.valueOf(parameter.getValue());
			}
		}
		// Runs after the loop so that the final version decides. The Phidget factory receives the
		// same full parameter set.
		if (_millCityVersion.equals(MillCityVersion.VERSION1) || _millCityVersion.equals(MillCityVersion.VERSION2A) || _millCityVersion.equals(MillCityVersion.VERSION2B) || _millCityVersion.equals(MillCityVersion.VERSION3)) {
			phidgetSourceFactory = new MillCityPhidgetSourceFactory();
			phidgetSourceFactory.setup(parameters);
		}
	}
	
	@Override
	public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
		try {
			SerialParameters parameters = new SerialParameters();
			parameters.setPortName(_serialPortName);
			parameters.setEncoding("rtu");
			parameters.setDatabits(8);
			parameters.setParity(0);
			parameters.setStopbits(3);
			parameters.setEcho(false);
			// VERSION5 and VERSION5B use 9600 baud, and every other version uses 19200.
			if (_millCityVersion.equals(MillCityVersion.VERSION5) || _millCityVersion.equals(MillCityVersion.VERSION5B)) {
				parameters.setBaudRate(9600);
			} else {
				parameters.setBaudRate(19200);
			}
			switch (_millCityVersion) {
			case VERSION1:
				// VERSION1 reads through Phidget only, so the serial parameters built above go
				// unused.
				return phidgetSourceFactory.getMeasurementSources(channels);
			case VERSION2A:
			case VERSION2B:
			case VERSION3:
				// Takes the first Phidget source and pairs it with a Modbus source on the serial
				// link.
				return new MeasurementSource[] {phidgetSourceFactory.getMeasurementSources(channels)[0], new MillCitySource(this, parameters, _millCityVersion)};
			case VERSION4:
				return new MeasurementSource[] {new MillCityMcrSource(this, parameters)};
			case VERSION5:
			case VERSION5B:
				return new MeasurementSource[] {new MillCityV5Source(this, parameters, _millCityVersion, _temperatureUnit)};
			default:
				throw new IllegalStateException("Invalid version");
			}
		} catch (Exception ex) {
			// Every failure, including the IOException from the Phidget factory, reaches the
			// caller as a RuntimeException.
			throw new RuntimeException("Error creating MillCity source", ex);
		}
	}
	
	@Override
	public CurveModel getFilterCurveModel(String measureName, CurveModel source) {
		// matches needs the whole name to fit, so "beanTemperature" qualifies but "Temperature"
		// alone does not, because .+ requires at least one character.
		if (_filtered && MillCityVersion.VERSION4.equals(_millCityVersion) && measureName.matches(".+Temperature")) {
			return new RemoveDuplicatesCurveModel(source, 0.8);
		}
		// Null means the curve is not filtered.
		return null;
	}
	
	@Override
	public boolean supportsFilterOption(Set<SourceParameter> parameters) {
		// Returns true only when a version parameter names VERSION4. An unknown version name makes
		// valueOf throw.
		for (SourceParameter parameter : parameters) {
			if (MillCitySourceFactory.PARAM_VERSION.equals(parameter.getName()) && parameter.getValue() != null) {
				if (MillCityVersion.VERSION4.equals(MillCityVersion.valueOf(parameter.getValue()))) {
					return true;
				}
			}
		}
		return false;
	}
	
}
