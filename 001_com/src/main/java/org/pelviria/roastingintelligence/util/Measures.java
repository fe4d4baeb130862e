/*
 * Constant measure keys, curve-name regexes and helpers that derive related curve names. As
 * whole-name regexes, TEMPERATURE_PATTERN accepts "beanTemperature" but not
 * "afterburnerTemperature2", "exhaustTemperatureControl" or "beanTemperaturePrediction", because
 * the name must end in "Temperature". Those two instead match CONTROL_PATTERN and
 * PREDICTION_PATTERN. Each pattern needs at least one character before its suffix.
 */
package org.pelviria.roastingintelligence.util;

public final class Measures {
	// reference curve prefix
	public static final String REFERENCE_PREFIX = "Perfect ";
	
	// temperatures and predictions
	public static final String TEMPERATURE_PATTERN = ".+Temperature";
	public static final String BEAN_TEMPERATURE = "beanTemperature";
	public static final String PREDICTION = "beanTemperaturePrediction";
	public static final String ENVIRONMENTAL_TEMPERATURE = "environmentalTemperature";
	
	// control sets
	public static final String EXHAUST_TEMPERATURE_CONTROL = "exhaustTemperatureControl";
	public static final String SET_TEMPERATURE_CONTROL = "setTemperatureControl";
	public static final String CONTROL_PATTERN = ".+[cC]ontrol";
	public static final String PREDICTION_PATTERN = ".+[pP]rediction";
	/**
	 * Matches names that begin with a bracketed part followed by "RoR" and anything after it, such
	 * as "[x]RoR".
	 */
	public static final String PREDICTION_ROR_PATTERN = "\\[.+\\]RoR.*";

	public static final String GAS_CONTROL = "gasControl";
	public static final String AIRFLOW_CONTROL = "airflowControl";
	public static final String DRUM_PRESSURE_CONTROL = "drumPressureControl";
	public static final String DRUM_SPEED_CONTROL = "drumSpeedControl";

	// numeric measures
	public static final String EXHAUST_TEMPERATURE = "exhaustTemperature";
	public static final String BURNER_TEMPERATURE = "burnerTemperature";
	public static final String INLET_TEMPERATURE = "inletTemperature";
	public static final String STACK_TEMPERATURE = "stackTemperature";
	public static final String RETURN_TEMPERATURE = "returnTemperature";
	public static final String AFTERBURNER_TEMPERATURE = "afterburnerTemperature";
	public static final String AFTERBURNER2_TEMPERATURE = "afterburnerTemperature2";
	public static final String DRUM_TEMPERATURE = "drumTemperature";
	public static final String OTHER_TEMPERATURE = "otherTemperature";
	public static final String AMBIENT_TEMPERATURE = "ambientTemperature";
	public static final String DRUM_PRESSURE = "drumPressure";
	public static final String DRUM_SPEED = "drumSpeed";
	public static final String FAN_SPEED = "fanSpeed";
	public static final String GAS = "gas";
	public static final String GAS_PRESSURE = "gasPressure";
	public static final String AIRFLOW = "airflow";
	
	// custom measures
	public static final String CUSTOM = "custom";
	/**
	 * Ends in "Control", so it also falls under CONTROL_PATTERN.
	 */
	public static final String CUSTOM_CONTROL = "customControl";
	
	// calculated (roast)-measure values
	public static final String END_TEMERATURE = "endTemperature";
	public static final String ROAST_VALUE = "roastValue";
	public static final String ROAST_VALUE2 = "roastValue2";
	public static final String ROAST_COLOR = "roastColor";
	public static final String DURATION = "duration";
	public static final String DEVELOPMENT_TIME = "developmentTime";
	public static final String DEVELOPMENT_TIME_RATIO = "developmentTimeRatio";
	public static final String START_WEIGHT = "startWeight";
	public static final String END_WEIGHT = "endWeight";
	public static final String WEIGHT_LOSS = "weightLoss";
	 
	/**
	 * Appends a suffix to the name: "beanTemperature" becomes "beanTemperatureReference".
	 */
	public static String curveNameForReference(String curveName) {
		return curveName + "Reference";
	}
	
	/**
	 * "gas" becomes "gasBetweenBatch".
	 */
	public static String curveNameForBetweenBatch(String curveName) {
		return curveName + "BetweenBatch";
	}
	
	/**
	 * The private constructor keeps the class from being instantiated.
	 */
	private Measures() { }
}
