package com.pelviria.roastingintelligence.ui.util;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs the wrapped runnable on the first call only; later calls do nothing.
 */
public class OnceRunnable implements Runnable {

    private final Runnable delegate;

    private final AtomicBoolean done = new AtomicBoolean();

    public OnceRunnable(Runnable delegate) {
        this.delegate = delegate;
    }

    @Override
    public void run() {
        // compareAndSet lets exactly one caller through, even across threads. The flag stays set
        // if the delegate throws. A null delegate never runs and never sets the flag.
        if (delegate != null && done.compareAndSet(false, true)) {
            delegate.run();
        }
    }
}
