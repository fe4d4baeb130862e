/*
 * Gives a millisecond wall-clock time computed from an anchor pair of nanoTime and
 * currentTimeMillis plus the monotonic nanoseconds elapsed since then. Changes to the system clock
 * therefore have no effect until sync sets a new anchor.
 */
package org.pelviria.roastingintelligence.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NanoTime {
   private static final Log _log = LogFactory.getLog(NanoTime.class);
   private static volatile long _nanos, _millis;

   static {
      sync();
   }

   public static synchronized void sync() {
      _nanos = System.nanoTime();
      _millis = System.currentTimeMillis();
   }

   public static synchronized long currentTimeMillis() {
      // Rounds to the nearest millisecond: 1,499,999 ns elapsed adds 1 ms, and 1,500,000 adds 2.
      long elapsedMillis = Math.round((System.nanoTime() - _nanos) / 1000000.0);
      long currentMillis = _millis + elapsedMillis;

      if (_log.isTraceEnabled()) {
    	  long diff = System.currentTimeMillis() - currentMillis;
    	  // At trace level, it logs the drift from the system clock when it exceeds one
    	  // millisecond.
    	  if (Math.abs(diff) > 1)
    		  _log.trace("nanoTime/currentTimeMillis = " + diff);
      }

      return currentMillis;
   }
}
