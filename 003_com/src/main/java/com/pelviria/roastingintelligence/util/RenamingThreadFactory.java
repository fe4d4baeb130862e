package com.pelviria.roastingintelligence.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Default thread factory whose threads are named "&lt;name&gt;-&lt;n&gt;", so they can be told
 * apart in logs and thread dumps.
 */
public class RenamingThreadFactory implements ThreadFactory {

    private final ThreadFactory delegate = Executors.defaultThreadFactory();
    private final AtomicInteger counter = new AtomicInteger();
    private final String name;

    public RenamingThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // The delegate keeps the default thread settings (non-daemon, normal priority). Only the
        // name changes.
        Thread thread = delegate.newThread(runnable);
        // The atomic counter starts at 1 and gives distinct numbers per factory, even when threads
        // are created concurrently.
        thread.setName(name + "-" + counter.incrementAndGet());
        return thread;
    }
}
