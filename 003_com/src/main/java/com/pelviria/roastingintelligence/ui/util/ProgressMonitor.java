package com.pelviria.roastingintelligence.ui.util;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javafx.application.Platform;
import javafx.scene.Cursor;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Waits in the background for a future and shows the wait cursor on the stage meanwhile. The
 * outcome is reported on the FX thread through {@link #succeeded(Object)} or {@link #failed()}.
 */
public class ProgressMonitor<T> implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProgressMonitor.class);

    private final Stage stage;

    private final CompletableFuture<T> future;

    private volatile Throwable exception;

    public ProgressMonitor(Stage stage, CompletableFuture<T> future) {
        this.stage = stage;
        this.future = future;
    }

    @Override
    public void run() {
        // future.get() blocks, so run() belongs on a background thread. Every UI change is posted
        // with Platform.runLater.
        setCursor(Cursor.WAIT);
        try {
            T result = future.get();
            Platform.runLater(() -> succeeded(result));
        } catch (InterruptedException ex) {
            // The interrupt flag is restored so the thread running this still sees the interrupt.
            Thread.currentThread().interrupt();
            // The field is volatile and set before failed() is posted, so the FX thread reads the
            // value.
            exception = ex;
            Platform.runLater(this::failed);
        } catch (ExecutionException ex) {
            // The cause is unwrapped so failed() and getException() see the task's own exception.
            exception = ex.getCause() != null ? ex.getCause() : ex;
            Platform.runLater(this::failed);
        } finally {
            // Posted after the outcome, and runLater keeps posting order, so the cursor is reset
            // after succeeded() or failed() has run. It is reset whatever happens.
            setCursor(Cursor.DEFAULT);
        }
    }

    private void setCursor(Cursor cursor) {
        Platform.runLater(() -> {
            if (stage != null && stage.getScene() != null) {
                stage.getScene().setCursor(cursor);
            }
        });
    }

    /** Called on the FX thread with the future's result. */
    public void succeeded(T result) {
    }

    /** Called on the FX thread when the future failed, see {@link #getException()}. */
    public void failed() {
        LOGGER.error("Background task failed", exception);
    }

    public Throwable getException() {
        return exception;
    }
}
