/*
 * Collects the string keys that name roast measures, regex patterns that sort those keys into
 * temperatures, controls and predictions, helpers that derive suffixed curve names, and a shared
 * static map of default units per measure. The unit map starts empty and is filled only by
 * initDefaultMeasureUnits, so getDefaultMeasureUnits yields an empty view until that call. The
 * view is read-only but live, so it also shows entries added later.
 */
package org.pelviria.roastingintelligence.util;

import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.util.model.Unit;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Final with a private constructor, so it is used only through its static members.
 */
public final class Measures {

  private Measures() { }

  /**
   * Ends in a space, so concatenating a name directly leaves exactly one space between the two
   * words.
   */
  public static final String REFERENCE_PREFIX = "Perfect ";

  /**
   * Under a whole-string match such as String.matches, at least one character must come before
   * Temperature and nothing after it: "beanTemperature" matches, while "afterburnerTemperature2"
   * and "Temperature" alone do not.
   */
  public static final String TEMPERATURE_PATTERN = ".+Temperature";
  public static final String BEAN_TEMPERATURE = "beanTemperature";
  /**
   * Under a whole-string match this key fits PREDICTION_PATTERN and not TEMPERATURE_PATTERN,
   * because it does not end in Temperature.
   */
  public static final String PREDICTION = "beanTemperaturePrediction";
  public static final String ENVIRONMENTAL_TEMPERATURE = "environmentalTemperature";
  /**
   * Ends in Control, so a whole-string match puts it under CONTROL_PATTERN rather than
   * TEMPERATURE_PATTERN.
   */
  public static final String EXHAUST_TEMPERATURE_CONTROL = "exhaustTemperatureControl";

  /**
   * The character class accepts either case, so both "gasControl" and "xcontrol" match, but
   * "Control" alone does not.
   */
  public static final String CONTROL_PATTERN = ".+[cC]ontrol";
  public static final String PREDICTION_PATTERN = ".+[pP]rediction";
  /**
   * The brackets are escaped literals: "[beanTemperature]RoR" and "[gas]RoR2" match, while "[]RoR"
   * fails because the brackets must hold at least one character.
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
   * Appends the suffix to the key, so "beanTemperature" becomes "beanTemperatureReference"; a null
   * measure gives "nullReference" through string concatenation.
   */
  public static String curveNameForReference(String measure) {
    return measure + "Reference";
  }

  /**
   * For example, "gas" becomes "gasBetweenBatch".
   */
  public static String curveNameForBetweenBatch(String measure) {
    return measure + "BetweenBatch";
  }

  /**
   * Default unit per measure, filled by {@link #initDefaultMeasureUnits(Preferences)}.
   */
  private static final Map<String, Unit> DEFAULT_MEASURE_UNITS = new HashMap<>();

  /**
   * Writes through the returned map throw UnsupportedOperationException.
   */
  public static Map<String, Unit> getDefaultMeasureUnits() {
    return Collections.unmodifiableMap(DEFAULT_MEASURE_UNITS);
  }

  /**
   * Puts 28 distinct keys, each mapped to whatever preferences.getUnit returns for a base unit, so
   * calling it again replaces every value. The control keys, FAN_SPEED and ROAST_VALUE get no
   * entry, and lookups for them return null.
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
    DEFAULT_MEASURE_UNITS.put(END_TEMERATURE, preferences.getUnit(Unit.CELSIUS));
    DEFAULT_MEASURE_UNITS.put(ENVIRONMENTAL_TEMPERATURE, preferences.getUnit(Unit.CELSIUS));
    DEFAULT_MEASURE_UNITS.put(EXHAUST_TEMPERATURE, preferences.getUnit(Unit.CELSIUS));
    DEFAULT_MEASURE_UNITS.put(INLET_TEMPERATURE, preferences.getUnit(Unit.CELSIUS));
    DEFAULT_MEASURE_UNITS.put(OTHER_TEMPERATURE, preferences.getUnit(Unit.CELSIUS));
    // The prediction key gets the same Celsius base as the bean temperature it sits beside.
    DEFAULT_MEASURE_UNITS.put(PREDICTION, preferences.getUnit(Unit.CELSIUS));
    DEFAULT_MEASURE_UNITS.put(RETURN_TEMPERATURE, preferences.getUnit(Unit.CELSIUS));
    DEFAULT_MEASURE_UNITS.put(STACK_TEMPERATURE, preferences.getUnit(Unit.CELSIUS));
    DEFAULT_MEASURE_UNITS.put(ROAST_COLOR, preferences.getUnit(Unit.COLORTRACK));
    DEFAULT_MEASURE_UNITS.put(END_WEIGHT, preferences.getUnit(Unit.KG));
    DEFAULT_MEASURE_UNITS.put(START_WEIGHT, preferences.getUnit(Unit.KG));
    DEFAULT_MEASURE_UNITS.put(GAS_PRESSURE, preferences.getUnit(Unit.MILLIBAR));
    DEFAULT_MEASURE_UNITS.put(DRUM_PRESSURE, preferences.getUnit(Unit.MILLIBAR));
    DEFAULT_MEASURE_UNITS.put(AIRFLOW, preferences.getUnit(Unit.PERCENT));
    DEFAULT_MEASURE_UNITS.put(DEVELOPMENT_TIME_RATIO, preferences.getUnit(Unit.PERCENT));
    DEFAULT_MEASURE_UNITS.put(DRUM_SPEED, preferences.getUnit(Unit.PERCENT));
    DEFAULT_MEASURE_UNITS.put(GAS, preferences.getUnit(Unit.PERCENT));
    DEFAULT_MEASURE_UNITS.put(WEIGHT_LOSS, preferences.getUnit(Unit.PERCENT));
    // Both time measures take SECOND as their base unit.
    DEFAULT_MEASURE_UNITS.put(DEVELOPMENT_TIME, preferences.getUnit(Unit.SECOND));
    DEFAULT_MEASURE_UNITS.put(DURATION, preferences.getUnit(Unit.SECOND));
  }

}
