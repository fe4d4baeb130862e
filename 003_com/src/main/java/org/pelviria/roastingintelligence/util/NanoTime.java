/*
 * Gives a wall-clock time in milliseconds that advances with System.nanoTime instead of the system
 * clock: sync records a paired nano and milli reading, and currentTimeMillis adds the time elapsed
 * since then, so clock adjustments only show after another sync.
 */
package org.pelviria.roastingintelligence.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NanoTime {
  private static final Logger LOGGER = LoggerFactory.getLogger(NanoTime.class);
  
  private static volatile long _nanos;
  private static volatile long _millis;

  static {
    sync();
  }

  public static synchronized void sync() {
    _nanos = System.nanoTime();
    _millis = System.currentTimeMillis();
  }

  public static synchronized long currentTimeMillis() {
    // Example: 2,500,000 ns elapsed is 2.5 ms, which Math.round turns into 3.
    long elapsedMillis = Math.round((System.nanoTime()-_nanos)/1e6);
    long currentTimeMillis = _millis + elapsedMillis;
    if(LOGGER.isTraceEnabled()) {
      long diff = System.currentTimeMillis()-currentTimeMillis;
      if(Math.abs(diff)>1) {
        LOGGER.trace("nanoTime/currentTimeMillis = {}", diff);
      }
    }
    return currentTimeMillis;
  }
  
  private NanoTime() {
    //no instance to be created
  }
}
