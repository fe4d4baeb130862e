/*
 * Runs delayed, periodic and immediate work on one shared scheduler thread. schedule() waits on
 * that thread and then posts the runnable to the JavaFX thread, while the background variants run
 * it on the scheduler thread itself, so background tasks run one at a time and a slow one holds up
 * every later task and every hand-off to the JavaFX thread.
 */
package com.pelviria.roastingintelligence.ui.util;

import com.pelviria.roastingintelligence.util.RenamingThreadFactory;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

public final class PlatformScheduler {

    private static final String CLASSNAME = PlatformScheduler.class.getSimpleName();

    private static ScheduledExecutorService platformExecutor = Executors.newSingleThreadScheduledExecutor(
            new RenamingThreadFactory(CLASSNAME));

    public static ScheduledFuture<?> schedule(Runnable runnable, int delay, TimeUnit timeUnit) {
        return platformExecutor.schedule(() -> Platform.runLater(runnable), delay, timeUnit);
    }

    public static ScheduledFuture<?> scheduleBackgroundTask(Runnable runnable, int delay, TimeUnit timeUnit) {
        return platformExecutor.schedule(runnable, delay, timeUnit);
    }

    public static ScheduledFuture<?> schedulePeriodicBackgroundTask(Runnable runnable, long initialDelay, long period, TimeUnit timeUnit) {
        return platformExecutor.scheduleAtFixedRate(runnable, initialDelay, period, timeUnit);
    }

    public static void executeBackgroundTask(Runnable runnable) {
        platformExecutor.execute(runnable::run);
    }

    /**
     * New submissions are rejected after this; delayed tasks already queued still run by default,
     * periodic ones stop.
     */
    public static void shutdown() {
        platformExecutor.shutdown();
    }

    private PlatformScheduler() {
        // Hide constructor
    }
}
