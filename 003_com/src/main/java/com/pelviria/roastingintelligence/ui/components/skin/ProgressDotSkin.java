/*
 * Draws a ProgressBar as a circle track with a round Arc wedge on top. The wedge starts at 90
 * degrees, the top of the dot. Its length is recomputed on every progress change, while
 * layoutChildren only recentres both shapes in the content area.
 */
package com.pelviria.roastingintelligence.ui.components.skin;

import javafx.scene.control.ProgressBar;
import javafx.scene.control.SkinBase;
import javafx.scene.shape.Arc;
import javafx.scene.shape.ArcType;
import javafx.scene.shape.Circle;

/**
 * Draws a progress bar as a small dot that fills like a pie. An indeterminate progress shows a
 * full dot.
 */
public class ProgressDotSkin extends SkinBase<ProgressBar> {

    private static final double RADIUS = 5;

    private final Circle track = new Circle(RADIUS);

    private final Arc fill = new Arc(0, 0, RADIUS, RADIUS, 90, 0);

    public ProgressDotSkin(ProgressBar control) {
        super(control);
        track.getStyleClass().add("progress-dot__track");
        fill.getStyleClass().add("progress-dot__fill");
        fill.setType(ArcType.ROUND);
        control.getStyleClass().add("progress-dot");
        getChildren().addAll(track, fill);
        registerChangeListener(control.progressProperty(), o -> update());
        update();
    }

    private void update() {
        double progress = getSkinnable().getProgress();
        // Negative lengths sweep clockwise. Progress 0.25 gives -90, a quarter wedge. Values above
        // 1 clamp to a full -360, and a negative (indeterminate) progress also gives -360.
        fill.setLength(progress < 0 ? -360 : -360 * Math.min(1, progress));
    }

    @Override
    protected void layoutChildren(double x, double y, double w, double h) {
        double cx = x + w / 2;
        double cy = y + h / 2;
        track.setCenterX(cx);
        track.setCenterY(cy);
        fill.setCenterX(cx);
        fill.setCenterY(cy);
    }

    @Override
    protected double computePrefWidth(double height, double top, double right, double bottom, double left) {
        // The preferred size is the dot's diameter of 10 plus the insets on that axis.
        return left + right + 2 * RADIUS;
    }

    @Override
    protected double computePrefHeight(double width, double top, double right, double bottom, double left) {
        return top + bottom + 2 * RADIUS;
    }
}
