package org.pelviria.roastingintelligence.measurement;

import java.util.Set;

/**
 * Adds value ranges, writing and auto-mode queries on top of reading; implementations that don't
 * override the defaults report no auto mode and accept any control value unchanged.
 */
public interface MeasurementReaderWriter extends MeasurementSource {

	Double getMinValue(String measureName);
	Double getMaxValue(String measureName);
	
	void setValue(String measureName, Double value);
	
	Set<String> getConfiguredChannels();
	
	/**
	 * Indicates whether the given value indicates an automatic mode (like Auto or Idle) for a specific heater.
	 * @param channelName
	 * @param value
	 * @return
	 */
	default boolean valueIndicatesAutoMode(String channelName, double value) {
		return false;
	}

	/**
	 * Indicates whether the given channel supports an automatic mode.
	 * @param channelName
	 * @return
	 */
	default boolean supportsAutoMode(String channelName) {
		return false;
	}
	
	/**
	 * Returns the control values closest to the given new value that is valid for the source.
	 * @param measurement
	 * @param value
	 * @return
	 */
	default Double getValidControlValue(String measurement, double value) {
		// Default passes the requested value through, so a source without discrete steps accepts
		// any value as is.
		return Double.valueOf(value);
	}

	/**
	 * Does nothing by default; sources without auto mode ignore the request.
	 */
	default void setAutoMode(boolean autoMode, String measurement) {
	}

	/**
	 * Returns <code>true</code> if autoMode was activated, <code>false</code> if deactivated,
	 * <code>null</code> if not supported or undetermined.
	 */
	default Boolean getAutoMode(String measurement) {
		return null;
	}
	
}
