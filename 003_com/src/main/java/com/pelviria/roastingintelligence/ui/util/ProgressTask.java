/*
 * Base class for background tasks that show a progress alert, and optionally play an animation,
 * while they run; subclasses supply call(). The alert is built up front with a cancel action that
 * calls cancel(true), shown centred over the stage once the task is scheduled, and closed when the
 * task is done, while the outcome hooks only log.
 */
package com.pelviria.roastingintelligence.ui.util;

import javafx.animation.Animation;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.stage.Stage;

import org.pelviria.roastingintelligence.util.Messages;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task showing a progress alert while it runs.
 */
public abstract class ProgressTask<T> extends Task<T> {
    private final Logger logger = LoggerFactory.getLogger(ProgressTask.class);

    private final Stage stage;
    private final Animation animation;
    private final Alert alert;

    public ProgressTask(Stage stage) {
        this(stage, Messages.m_("Syncing data ..."), null);
    }

    public ProgressTask(Stage stage, Animation animation) {
        this(stage, Messages.m_("Syncing data ..."), animation);
    }

    public ProgressTask(Stage stage, String title) {
        this(stage, title, null);
    }

    public ProgressTask(Stage stage, String title, Animation animation) {
        this.stage = stage;
        this.animation = animation;
        alert = WindowUtil.createProgressAlert(stage, title, () -> cancel(true));
    }

    @Override
    protected void scheduled() {
        WindowUtil.center(stage, alert).show();
    }

    @Override
    protected void running() {
        if (animation != null) {
            animation.play();
        }
    }

    @Override
    protected void done() {
        if (animation != null) {
            animation.pause();
        }

        // done() comes from FutureTask and may run off the JavaFX thread, so closing the alert is
        // posted to that thread.
        Platform.runLater(alert::close);
    }

    @Override
    protected void succeeded() {
        logger.info("Task completed successfully");
    }

    @Override
    protected void cancelled() {
        logger.info("Task cancelled");
    }

    @Override
    protected void failed() {
        // The full stack trace is logged only at debug level; otherwise just the exception message
        // is logged.
        if (logger.isDebugEnabled()) {
            logger.debug("Task failed", getException());
        } else {
            logger.info("Task failed: {}", getException().getMessage());
        }
    }
}
