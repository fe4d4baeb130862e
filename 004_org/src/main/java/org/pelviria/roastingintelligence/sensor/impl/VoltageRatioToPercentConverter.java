/*
 * Turns a Phidget22 voltage-ratio reading into a percentage of a configured min-to-max range by
 * delegating to AbstractPhidget22Source.value2Percentage, and reports a change threshold of half a
 * percent of that range.
 */
package org.pelviria.roastingintelligence.sensor.impl;

import com.phidget22.PhidgetException;

import org.pelviria.roastingintelligence.measurement.impl.AbstractPhidget22Source;
import org.pelviria.roastingintelligence.sensor.SensorValueConverterPhidget22;

public class VoltageRatioToPercentConverter implements SensorValueConverterPhidget22 {

  private final Double _minValue;
  private final Double _maxValue;
  private final double _changeTrigger;

  /**
   * Both bounds are unboxed when the trigger is computed, so a null bound throws
   * NullPointerException; for 0 to 5 the trigger is 5 / 100 / 2 = 0.025.
   */
  public VoltageRatioToPercentConverter(Double minValue, Double maxValue) {
    _minValue = minValue;
    _maxValue = maxValue;
    //changeTrigger: half of one percent step of the range (maxValue - minValue)
    _changeTrigger = ((maxValue - minValue) / 100d / 2d);
  }

  @Override
  public double convertValue(double value) throws PhidgetException {
    return AbstractPhidget22Source.value2Percentage(value, _minValue, _maxValue);
  }

  @Override
  public double getChangeTrigger() {
    return _changeTrigger;
  }
}
