package org.pelviria.roastingintelligence.measurement;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.pelviria.roastingintelligence.model.CurveModel;

/**
 * Creates and configures measurement sources for one kind of device; setup must run before
 * getMeasurementSources so parameters such as port or version are applied.
 */
public interface MeasurementSourceFactory {

	/**
	 * Returns the combined number of probes of all measurement sources under the control of this factory.
	 * @return
	 */
	int getChannelCount();
	
	/**
	 * Probe types offered by this factory; getUnit and getAlias are looked up by these names.
	 */
	String[] getTypes();
		
	/**
	 * Returns the unit for the given probe type.
	 * @param type
	 * @return
	 */
	Unit getUnit(String type);
	
	/**
	 * returns an empty set if no parameters are required to setup the device
	 * @return
	 */
	Set<SourceParameter> getParameters();
	
	/**
	 * Applies the parameter values chosen by the user; implementations may throw when a required
	 * parameter is missing or invalid.
	 */
	void setup(Set<SourceParameter> params) throws Exception;
	
	/**
	 * Returns a list of warning messages generated while setting up the device.
	 * @return
	 */
	default List<String> getSetupWarnings() {
		return Collections.emptyList();
	}
	
	MeasurementSource[] getMeasurementSources() throws IOException ;
	
	/**
	 * By default a type is shown under its own name.
	 */
	default String getAlias(String type) {
		return type;
	}

	/**
	 * Calculates certain filtered curves based on other ones.
	 * 
	 * @param type The channel whose filtered curve to calculate
	 * @param sourceCurve The temperature curve to use as a basis
	 * @return Null if this factory doesn't implement curve filters
	 */
	default CurveModel getFilterCurveModel(String type, CurveModel sourceCurve) {
		// Null means the raw curve is used without filtering.
		return null;
	}
	
	default boolean supportsFilterOption(Set<SourceParameter> parameters) {
		return false;
	}
	
	default boolean supportsAutoStart(Set<SourceParameter> parameters) {
		return false;
	}
}
