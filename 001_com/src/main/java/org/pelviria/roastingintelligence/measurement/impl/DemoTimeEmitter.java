/*
 * Supplies simulated time for demo runs. It advances a fixed second on every read instead of
 * following the clock, and restarts from the current time when a roast starts.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.measurement.TimeEmitter;
import org.pelviria.roastingintelligence.util.NanoTime;

public class DemoTimeEmitter implements TimeEmitter, RoastingListener {

    private long _time = NanoTime.currentTimeMillis();

    @Override
    public long getInterval() {
        return 100;
    }

    @Override
    public long getTime() {
        // The increment happens before the value is returned, so the first read after a reset
        // yields start plus 1000 ms and the next yields start plus 2000 ms.
        return _time += 1000;
    }

    @Override
    public void roastingStarted(RoastingModel roastingModel) {
        _time = NanoTime.currentTimeMillis();
    }

    @Override
    public void roastingForced(RoastingModel roastingModel) {
    }

    @Override
    public void roastingAborted(RoastingModel roastingModel) {
    }

    @Override
    public void roastingStopped(RoastingModel roastingModel) {
    }

    @Override
    public void roastingFinalized(RoastingModel roastingModel) {
    }
}
