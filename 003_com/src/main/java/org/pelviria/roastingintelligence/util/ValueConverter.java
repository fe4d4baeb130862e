/*
 * Two-way mapping between a raw value and its percentage representation.
 */
package org.pelviria.roastingintelligence.util;

public interface ValueConverter {
  public double convertValueToPercent(double value);
  public double convertPercentToValue(double percent);
}
