/*
 * Central catalogue of measurement-series keys: string names for states, temperatures, controls,
 * roast results and rate-of-rise series, plus whole-name regex patterns that group keys by suffix.
 * Two helpers derive companion series names by appending a fixed suffix. A static map links some
 * keys to default units; it stays empty until initDefaultMeasureUnits is called with Preferences,
 * and getDefaultMeasureUnits hands out a read-only view of that same map, so callers see entries
 * only once initialisation has run.
 */
package org.pelviria.roastingintelligence.util;

import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.util.model.Unit;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Defines some string constants for the measurement series so they are always
 * consistent throughout the application.
 *
 */
public final class Measures {

	/**
	 * Matched against a whole name, this accepts every *State key below, e.g. "chargeState", but
	 * not the bare word "State", because .+ needs at least one character before it.
	 */
	public static final String STATE_PATTERN = ".+[sS]tate";
	public static final String CHARGE_STATE = "chargeState";
	public static final String DISCHARGE_STATE = "dischargeState";
	public static final String BURNER_STATE = "burnerState";
	public static final String COOLER_STATE = "coolerState";
	public static final String STIRRER_STATE = "stirrerState";
	public static final String STANDBY_STATE = "standbyState";
	public static final String DRUM_STATE = "drumState";
	
	public static final String REFERENCE_PREFIX = "Perfect ";

	/**
	 * As a whole-name match it accepts "beanTemperature" and "exhaustTemperature", but not
	 * "beanTemperaturePrediction", "exhaustTemperatureControl" or "afterburnerTemperature2", since
	 * nothing may follow the word.
	 */
	public static final String TEMPERATURE_PATTERN = ".+Temperature";
	public static final String BEAN_TEMPERATURE = "beanTemperature";
	public static final String PREDICTION = "beanTemperaturePrediction";
	public static final String ENVIRONMENTAL_TEMPERATURE = "environmentalTemperature";
	public static final String EXHAUST_TEMPERATURE_CONTROL = "exhaustTemperatureControl";
	public static final String SET_TEMPERATURE_CONTROL = "setTemperatureControl";
	
	/**
	 * Accepts both "gasControl" and "exhaustTemperatureControl", so the temperature controls fall
	 * under this pattern rather than TEMPERATURE_PATTERN.
	 */
	public static final String CONTROL_PATTERN = ".+[cC]ontrol";
	public static final String PREDICTION_PATTERN = ".+[pP]rediction";

	/**
	 * Needs a non-empty bracketed part directly before "RoR", e.g. "[beanTemperature]RoR"; the
	 * plain key BEAN_ROR ("beanRoR") does not match.
	 */
	public static final String PREDICTION_ROR_PATTERN = "\\[.+\\]RoR.*";

	public static final String GAS_CONTROL = "gasControl";
	public static final String AIRFLOW_CONTROL = "airflowControl";
	public static final String DRUM_PRESSURE_CONTROL = "drumPressureControl";
	public static final String DRUM_SPEED_CONTROL = "drumSpeedControl";
	public static final String FAN_SPEED_CONTROL = "fanSpeedControl";

	public static final String EXHAUST_TEMPERATURE = "exhaustTemperature";
	public static final String BURNER_TEMPERATURE = "burnerTemperature";
	public static final String INLET_TEMPERATURE = "inletTemperature";
	public static final String STACK_TEMPERATURE = "stackTemperature";
	public static final String RETURN_TEMPERATURE = "returnTemperature";
	public static final String AFTERBURNER_TEMPERATURE = "afterburnerTemperature";
	/**
	 * The trailing digit keeps this key outside TEMPERATURE_PATTERN when matched as a whole name.
	 */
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
	
	public static final String CUSTOM = "custom";
	public static final String CUSTOM_CONTROL = "customControl";
	
	/**
	 * Unlike END_TEMPERATURE, this key gets no entry in the default unit map.
	 */
	public static final String CHARGE_TEMPERATURE = "chargeTemperature";
	public static final String END_TEMPERATURE = "endTemperature";
	public static final String ROAST_VALUE = "roastValue";
	public static final String ROAST_VALUE2 = "roastValue2";
	public static final String ROAST_COLOR = "roastColor";

	public static final String DURATION = "duration";
	public static final String DEVELOPMENT_TIME = "developmentTime";
	public static final String DEVELOPMENT_TIME_RATIO = "developmentTimeRatio";
	public static final String START_WEIGHT = "startWeight";
	public static final String END_WEIGHT = "endWeight";
	public static final String WEIGHT_LOSS = "weightLoss";

	public static final String SIMPLE_ROR_10 = "simpleRor10";
	public static final String SIMPLE_ROR_15 = "simpleRor15";
	public static final String SIMPLE_ROR_30 = "simpleRor30";
	public static final String SIMPLE_ROR_60 = "simpleRor60";
	public static final String BEAN_ROR = "beanRoR";
	public static final String CONSTANT_ROR = "constantRoR";
	/**
	 * Uses the short form "Temp", so it does not match TEMPERATURE_PATTERN.
	 */
	public static final String CONSTANT_BEAN_TEMPERATURE = "constantBeanTemp";
	
	/**
	 * Plain HashMap filled only by initDefaultMeasureUnits; keys it does not list, such as the
	 * state, control and RoR keys or FAN_SPEED, have no default unit, so a get on them returns
	 * null.
	 */
	private static final Map<String, Unit> DEFAULT_MEASURE_UNITS = new HashMap<>();

	private Measures() {
		// no instance to be created
	}
	
	/**
	 * Appends "Reference": "beanTemperature" becomes "beanTemperatureReference", which no longer
	 * matches TEMPERATURE_PATTERN as a whole name; a null argument yields "nullReference".
	 */
	public static String curveNameForReference(String curveName) {
		return curveName + "Reference";
	}
	
	/**
	 * Same scheme with the suffix "BetweenBatch", e.g. "gas" becomes "gasBetweenBatch".
	 */
	public static String curveNameForBetweenBatch(String curveName) {
		return curveName + "BetweenBatch";
	}

	/**
	 * Returns a read-only view, not a copy: it is empty before initDefaultMeasureUnits has run and
	 * shows the entries afterwards, while writes through it throw UnsupportedOperationException.
	 */
	public static Map<String, Unit> getDefaultMeasureUnits() {
		return Collections.unmodifiableMap(DEFAULT_MEASURE_UNITS);
	}

	/**
	 * Maps each key to whatever Preferences returns for one of seven base units; calling it again
	 * overwrites entries with the new preferences' units and removes nothing. It is not
	 * synchronized and writes to a plain HashMap.
	 */
	public static void initDefaultMeasureUnits(Preferences preferences) {
		DEFAULT_MEASURE_UNITS.put(ROAST_VALUE, preferences.getUnit(Unit.AGTRON_COMMERCIAL));
		DEFAULT_MEASURE_UNITS.put(ROAST_VALUE2, preferences.getUnit(Unit.AGTRON_COMMERCIAL));
		DEFAULT_MEASURE_UNITS.put(AFTERBURNER_TEMPERATURE, preferences.getUnit(Unit.CELSIUS));
		DEFAULT_MEASURE_UNITS.put(AFTERBURNER2_TEMPERATURE, preferences.getUnit(Unit.CELSIUS));
		DEFAULT_MEASURE_UNITS.put(AMBIENT_TEMPERATURE, preferences.getUnit(Unit.CELSIUS));
		DEFAULT_MEASURE_UNITS.put(BEAN_TEMPERATURE, preferences.getUnit(Unit.CELSIUS));
		DEFAULT_MEASURE_UNITS.put(BURNER_TEMPERATURE, preferences.getUnit(Unit.CELSIUS));
		DEFAULT_MEASURE_UNITS.put(DRUM_TEMPERATURE, preferences.getUnit(Unit.CELSIUS));
		DEFAULT_MEASURE_UNITS.put(END_TEMPERATURE, preferences.getUnit(Unit.CELSIUS));
		DEFAULT_MEASURE_UNITS.put(ENVIRONMENTAL_TEMPERATURE, preferences.getUnit(Unit.CELSIUS));
		DEFAULT_MEASURE_UNITS.put(EXHAUST_TEMPERATURE, preferences.getUnit(Unit.CELSIUS));
		DEFAULT_MEASURE_UNITS.put(INLET_TEMPERATURE, preferences.getUnit(Unit.CELSIUS));
		DEFAULT_MEASURE_UNITS.put(OTHER_TEMPERATURE, preferences.getUnit(Unit.CELSIUS));
		DEFAULT_MEASURE_UNITS.put(PREDICTION, preferences.getUnit(Unit.CELSIUS));
		DEFAULT_MEASURE_UNITS.put(RETURN_TEMPERATURE, preferences.getUnit(Unit.CELSIUS));
		DEFAULT_MEASURE_UNITS.put(STACK_TEMPERATURE, preferences.getUnit(Unit.CELSIUS));
		DEFAULT_MEASURE_UNITS.put(ROAST_COLOR, preferences.getUnit(Unit.COLORTRACK));
		DEFAULT_MEASURE_UNITS.put(END_WEIGHT, preferences.getUnit(Unit.KG));
		DEFAULT_MEASURE_UNITS.put(START_WEIGHT, preferences.getUnit(Unit.KG));
		DEFAULT_MEASURE_UNITS.put(GAS_PRESSURE, preferences.getUnit(Unit.MILLIBAR));
		DEFAULT_MEASURE_UNITS.put(DRUM_PRESSURE, preferences.getUnit(Unit.MILLIBAR));
		// Airflow, gas and drum speed are stored as percentages, alongside the ratio and loss
		// figures.
		DEFAULT_MEASURE_UNITS.put(AIRFLOW, preferences.getUnit(Unit.PERCENT));
		DEFAULT_MEASURE_UNITS.put(DEVELOPMENT_TIME_RATIO, preferences.getUnit(Unit.PERCENT));
		DEFAULT_MEASURE_UNITS.put(DRUM_SPEED, preferences.getUnit(Unit.PERCENT));
		DEFAULT_MEASURE_UNITS.put(GAS, preferences.getUnit(Unit.PERCENT));
		DEFAULT_MEASURE_UNITS.put(WEIGHT_LOSS, preferences.getUnit(Unit.PERCENT));
		DEFAULT_MEASURE_UNITS.put(DEVELOPMENT_TIME, preferences.getUnit(Unit.SECOND));
		DEFAULT_MEASURE_UNITS.put(DURATION, preferences.getUnit(Unit.SECOND));
	}
}
