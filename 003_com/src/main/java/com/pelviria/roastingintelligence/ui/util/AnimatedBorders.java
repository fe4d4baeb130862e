/*
 * Animates JavaFX region borders by building a looping Timeline in which each keyframe sets a
 * Border whose dash offset is one unit further than the last, so the dashes seem to travel around
 * the edge. The wait-ring methods turn a fixed-size square label into a circle with one bright
 * arc, and the other methods draw 10-on/5-off dashes in one color or in a color that varies
 * between two colors. Before animating, each method saves the region's cache flag, cache hint,
 * style classes and border in the region's properties map under the key constants.
 * stopAnRestoreOriginalBorder removes those entries, stops the timeline and puts the saved values
 * back after a short delay.
 */
package com.pelviria.roastingintelligence.ui.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.geometry.Pos;
import javafx.scene.CacheHint;
import javafx.scene.control.Label;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;
import javafx.scene.shape.StrokeType;
import javafx.util.Duration;

import org.apache.commons.lang3.Validate;

public final class AnimatedBorders {

    /**
     * Key of the running timeline in the region's properties; its presence is what
     * isAnimatedBorderSet reports.
     */
    public static final String ANIMATED_BORDER_TIMELINE_PROPERTY = "animated-border-timeline";

    /**
     * Keys for saved state; the cache, cache hint and style class entries are written only when
     * the cache entry is absent, so repeated calls keep the values saved first.
     */
    public static final String CACHE_PROPERTY = "cache";

    public static final String CACHE_HINT_PROPERTY = "cache-hint";

    /**
     * Border saved before animation, restored when the animation is stopped.
     */
    public static final String ORIGINAL_BORDER_PROPERTY = "original-border";

    public static final String STYLE_CLASS_PROPERTY = "style-class";

    public static final CornerRadii DEFAULT_CORNER_RADII = new CornerRadii(8);

    public static final BorderWidths DEFAULT_BORDER_WIDTHS = new BorderWidths(1.75);

    public static final Color WAIT_SEGMENT_COLOR = Color.valueOf("#00a44d");

    /**
     * Stroke width of the wait ring; it is also used as a negative background inset so the tinted
     * background extends under the ring.
     */
    private static final double WAIT_RING_WIDTH = 2.25;

    /**
     * Keyframes per cycle for the dashed borders, giving dash offsets 0 to 149.
     */
    private static final long ITERATION_LIMIT = 150L;

    /**
     * Milliseconds between keyframes; the frames land at 0, 30 and so on up to 149 × 30 = 4470 ms,
     * then the timeline loops.
     */
    private static final double ITERATION_STEP = 30;

    /**
     * The overloads without a bright fraction use 0.25, so the bright arc covers a quarter of the
     * ring.
     */
    public static Label createWaitRing(final double size) {
        return createWaitRing(size, 0.25);
    }

    public static Label createWaitRing(final Label label, final double size) {
        return createWaitRing(label, size, 0.25);
    }

    public static Label createWaitRing(final double size, final double brightPercent) {
        return createWaitRing(new Label(), size, brightPercent);
    }

    /**
     * Min, pref and max sizes are all set to size so the label is square and cannot resize, which
     * setWaitRingBorder checks for.
     */
    public static Label createWaitRing(final Label label, final double size, final double brightPercent) {
        Objects.requireNonNull(label, "Null 'label' parameter");
        Validate.isTrue(size > 0, "Non-positive size");

        label.setMinSize(size, size);
        label.setPrefSize(size, size);
        label.setMaxSize(size, size);

        label.setAlignment(Pos.CENTER);

        // Two background layers with 50% radii make circles: the first, inset by minus the ring
        // width, lies under the ring, and the second fills the label.
        label.setStyle("-fx-background-color: rgba(0, 164, 77, 0.2), -fx-color-neutral-10;"
            + " -fx-background-radius: 50%, 50%; -fx-background-insets: -" + WAIT_RING_WIDTH + ", 0;");

        return setWaitRingBorder(label, brightPercent);
    }

    /**
     * Requires a square region with equal min and max sizes, because the ring geometry is computed
     * from the min width alone.
     */
    public static <T extends Region> T setWaitRingBorder(final T region, final double brightPercent) {
        Objects.requireNonNull(region, "Null 'region' parameter");
        Validate.isTrue(region.getMinWidth() == region.getMinHeight(), "Region is not square");
        Validate.isTrue(region.getMinWidth() == region.getMaxWidth(), "Region is resizable");
        Validate.isTrue(region.getMinHeight() == region.getMaxHeight(), "Region is resizable");

        // Clamps the fraction into [0, 1]; for example 1.4 becomes 1 and -0.2 becomes 0.
        final double percent = Math.min(Math.max(brightPercent, 0), 1);

        if (region.getProperties().get(CACHE_PROPERTY) == null) {
            region.getProperties().put(CACHE_PROPERTY, region.isCache());
            region.getProperties().put(CACHE_HINT_PROPERTY, region.getCacheHint());
            region.getProperties().put(STYLE_CLASS_PROPERTY, new ArrayList<>(region.getStyleClass()));
        }

        region.setCache(true);
        region.setCacheHint(CacheHint.SPEED);

        // The stroke is drawn outside, so the ring width is added on both sides; a size of 20
        // gives a diameter of 24.5 and a perimeter of (24.5 - 2.25) × π ≈ 69.9.
        final double diameter = region.getMinWidth() + WAIT_RING_WIDTH * 2;
        final double perimeter = (diameter - WAIT_RING_WIDTH) * Math.PI;
        // One full revolution of the dash per second
        final double iterationStep = 1000 / perimeter;
        // Mutable holder so the lambda can advance the time; starting one step below zero puts the
        // first keyframe at 0 ms, and the sequential ordered stream keeps the times increasing.
        final double[] iteration = { -iterationStep };

        final CornerRadii cornerRadii = new CornerRadii(diameter / 2 + 0.5);
        final BorderWidths borderWidths = new BorderWidths(WAIT_RING_WIDTH);

        // About perimeter × 10 frames, with the offset rising 1 per frame and the time rising 1000
        // / perimeter ms, gives roughly ten revolutions per cycle. The dash array splits the
        // circumference into one arc of percent × perimeter and one gap covering the rest.
        final KeyFrame[] keyFrames = Stream.iterate(0D, next -> next + 1).limit((long) (perimeter * 10))
            .map(s -> new BorderStrokeStyle(StrokeType.OUTSIDE, StrokeLineJoin.ROUND, StrokeLineCap.SQUARE, 10, s,
                List.of(perimeter * percent, perimeter * (1 - percent))))
            .map(strokeStyle -> new BorderStroke(WAIT_SEGMENT_COLOR, strokeStyle, cornerRadii, borderWidths))
            .map(borderStroke -> new Border(borderStroke))
            .map(border -> new KeyFrame(Duration.millis(iteration[0] += iterationStep),
                new KeyValue(region.borderProperty(), border, Interpolator.EASE_IN)))
            .toArray(KeyFrame[]::new);

        final Object timelineObject = region.getProperties().get(ANIMATED_BORDER_TIMELINE_PROPERTY);

        // An already running ring keeps its playback position: only its frames are swapped, so
        // changing the bright fraction does not restart the rotation, and the saved original
        // border is kept.
        if (timelineObject instanceof final Timeline timeline) {
            final Duration currentTime = timeline.getCurrentTime();
            timeline.stop();
            timeline.getKeyFrames().setAll(keyFrames);
            timeline.playFrom(currentTime);
        } else {
            // The border is saved only when no timeline exists yet, so the pre-animation border is
            // the one restored later.
            region.getProperties().put(ORIGINAL_BORDER_PROPERTY, region.getBorder());

            final Timeline newTimeline = new Timeline(keyFrames);
            newTimeline.setCycleCount(Timeline.INDEFINITE);
            newTimeline.play();

            region.getProperties().put(ANIMATED_BORDER_TIMELINE_PROPERTY, newTimeline);
        }

        return region;
    }

    public static <T extends Region> T setAnimatedBorder(final T region) {
        return setAnimatedBorder(region, WAIT_SEGMENT_COLOR);
    }

    /**
     * Draws round-capped 10-on/5-off dashes in one color, moving the offset by 1 every 30 ms.
     */
    public static <T extends Region> T setAnimatedBorder(final T region, final Color color) {
        return setAnimatedBorder(region, color, DEFAULT_CORNER_RADII, DEFAULT_BORDER_WIDTHS);
    }

    public static <T extends Region> T setAnimatedBorder(final T region, final Color color,
        final CornerRadii cornerRadii, final BorderWidths borderWidths) {
        Objects.requireNonNull(region, "Null 'region' parameter");
        Objects.requireNonNull(region, "Null 'color' parameter");
        Objects.requireNonNull(region, "Null 'cornerRadii' parameter");
        Objects.requireNonNull(region, "Null 'borderWidths' parameter");

        if (region.getProperties().get(CACHE_PROPERTY) == null) {
            region.getProperties().put(CACHE_PROPERTY, region.isCache());
            region.getProperties().put(CACHE_HINT_PROPERTY, region.getCacheHint());
            region.getProperties().put(STYLE_CLASS_PROPERTY, new ArrayList<>(region.getStyleClass()));
        }

        region.setCache(true);
        region.setCacheHint(CacheHint.SPEED);

        // Stopping the previous timeline keeps two timelines from writing the same border
        // property; the original border is saved only on the first animation.
        final Object previousTimeline = region.getProperties().get(ANIMATED_BORDER_TIMELINE_PROPERTY);
        if (previousTimeline instanceof final Timeline previous) {
            previous.stop();
        } else {
            region.getProperties().put(ORIGINAL_BORDER_PROPERTY, region.getBorder());
        }

        final double[] iteration = { -ITERATION_STEP };

        final KeyFrame[] keyFrames = Stream.iterate(0D, next -> next + 1).limit(ITERATION_LIMIT)
            .map(s -> new BorderStrokeStyle(StrokeType.OUTSIDE, StrokeLineJoin.ROUND, StrokeLineCap.ROUND, 10, s,
                List.of(10D, 5D)))
            .map(strokeStyle -> new BorderStroke(color, strokeStyle, cornerRadii, borderWidths))
            .map(borderStroke -> new Border(borderStroke))
            .map(border -> new KeyFrame(Duration.millis(iteration[0] += ITERATION_STEP),
                new KeyValue(region.borderProperty(), border, Interpolator.EASE_IN)))
            .toArray(KeyFrame[]::new);

        final Timeline timeline = new Timeline(keyFrames);
        timeline.setCycleCount(Timeline.INDEFINITE);
        timeline.play();

        region.getProperties().put(ANIMATED_BORDER_TIMELINE_PROPERTY, timeline);

        return region;
    }

    public static <T extends Region> T setAnimatedBorder(final T region, final Color color1, final Color color2) {
        return setAnimatedBorder(region, color1, color2, DEFAULT_CORNER_RADII, DEFAULT_BORDER_WIDTHS);
    }

    /**
     * Same dash motion as the single-color variant, but each frame's color is interpolated from
     * color1 toward color2 according to the frame's dash offset.
     */
    public static <T extends Region> T setAnimatedBorder(final T region, final Color color1, final Color color2,
        final CornerRadii cornerRadii, final BorderWidths borderWidths) {
        Objects.requireNonNull(region, "Null 'region' parameter");
        Objects.requireNonNull(region, "Null 'color1' parameter");
        Objects.requireNonNull(region, "Null 'color2' parameter");
        Objects.requireNonNull(region, "Null 'cornerRadii' parameter");
        Objects.requireNonNull(region, "Null 'borderWidths' parameter");

        if (region.getProperties().get(CACHE_PROPERTY) == null) {
            region.getProperties().put(CACHE_PROPERTY, region.isCache());
            region.getProperties().put(CACHE_HINT_PROPERTY, region.getCacheHint());
            region.getProperties().put(STYLE_CLASS_PROPERTY, new ArrayList<>(region.getStyleClass()));
        }

        region.setCache(true);
        region.setCacheHint(CacheHint.SPEED);

        region.getProperties().put(ORIGINAL_BORDER_PROPERTY, region.getBorder());

        final double[] iteration = { -ITERATION_STEP };

        final KeyFrame[] keyFrames = Stream.iterate(0D, next -> next + 1).limit(ITERATION_LIMIT)
            .map(s -> new BorderStrokeStyle(StrokeType.OUTSIDE, StrokeLineJoin.ROUND, StrokeLineCap.ROUND, 10, s,
                List.of(10D, 5D)))
            .map(strokeStyle -> new BorderStroke(
                // @formatter:off
                color1.interpolate(color2, getColorInterpolationFraction(strokeStyle.getDashOffset())),
                // @formatter:on
                strokeStyle, cornerRadii, borderWidths))
            .map(borderStroke -> new Border(borderStroke))
            .map(border -> new KeyFrame(Duration.millis(iteration[0] += ITERATION_STEP),
                new KeyValue(region.borderProperty(), border, Interpolator.EASE_IN)))
            .toArray(KeyFrame[]::new);

        final Timeline timeline = new Timeline(keyFrames);
        timeline.setCycleCount(Timeline.INDEFINITE);
        timeline.play();

        region.getProperties().put(ANIMATED_BORDER_TIMELINE_PROPERTY, timeline);

        return region;
    }

    public static <T extends Region> T setAnimatedBorder(final T region,
        final BorderStrokeStyle borderStrokeStyle, final Color color1, final Color color2) {
        return setAnimatedBorder(region, borderStrokeStyle, color1, color2, DEFAULT_CORNER_RADII,
            DEFAULT_BORDER_WIDTHS);
    }

    /**
     * The caller's stroke style is used unchanged in every frame, so only the color changes, with
     * the frame index standing in for the offset when computing the interpolation fraction.
     */
    public static <T extends Region> T setAnimatedBorder(final T region,
        final BorderStrokeStyle borderStrokeStyle, final Color color1, final Color color2,
        final CornerRadii cornerRadii, final BorderWidths borderWidths) {
        Objects.requireNonNull(region, "Null 'region' parameter");
        Objects.requireNonNull(region, "Null 'borderStrokeStyle' parameter");
        Objects.requireNonNull(region, "Null 'color1' parameter");
        Objects.requireNonNull(region, "Null 'color2' parameter");
        Objects.requireNonNull(region, "Null 'cornerRadii' parameter");
        Objects.requireNonNull(region, "Null 'borderWidths' parameter");

        if (region.getProperties().get(CACHE_PROPERTY) == null) {
            region.getProperties().put(CACHE_PROPERTY, region.isCache());
            region.getProperties().put(CACHE_HINT_PROPERTY, region.getCacheHint());
            region.getProperties().put(STYLE_CLASS_PROPERTY, new ArrayList<>(region.getStyleClass()));
        }

        region.setCache(true);
        region.setCacheHint(CacheHint.SPEED);

        region.getProperties().put(ORIGINAL_BORDER_PROPERTY, region.getBorder());

        final double[] iteration = { -ITERATION_STEP };

        final KeyFrame[] keyFrames = Stream.iterate(0D, next -> next + 1).limit(ITERATION_LIMIT)
            .map(s -> new BorderStroke(
                // @formatter:off
                    color1.interpolate(color2, getColorInterpolationFraction(s)),
                    // @formatter:on
                    borderStrokeStyle, cornerRadii, borderWidths))
            .map(borderStroke -> new Border(borderStroke))
            .map(border -> new KeyFrame(Duration.millis(iteration[0] += ITERATION_STEP),
                new KeyValue(region.borderProperty(), border, Interpolator.EASE_IN)))
            .toArray(KeyFrame[]::new);

        final Timeline timeline = new Timeline(keyFrames);
        timeline.setCycleCount(Timeline.INDEFINITE);
        timeline.play();

        region.getProperties().put(ANIMATED_BORDER_TIMELINE_PROPERTY, timeline);

        return region;
    }

    /**
     * Removes all saved entries at once and then restores them 30 ms later; any missing entry
     * falls back to no style classes, CacheHint.DEFAULT and caching off.
     */
    public static <T extends Region> T stopAnRestoreOriginalBorder(final T region) {
        Objects.requireNonNull(region, "Null 'region' parameter");

        // Null when no animation was set, in which case there is nothing to stop.
        final Timeline timeline = (Timeline) region.getProperties()
            .remove(ANIMATED_BORDER_TIMELINE_PROPERTY);
        if (timeline != null) {
            timeline.stop();
        }

        final Boolean cache = (Boolean) region.getProperties().remove(CACHE_PROPERTY);
        final CacheHint cacheHint = (CacheHint) region.getProperties().remove(CACHE_HINT_PROPERTY);
        final Border originalBorder = (Border) region.getProperties().remove(ORIGINAL_BORDER_PROPERTY);
        @SuppressWarnings("unchecked")
        final List<String> styleClass = (List<String>) region.getProperties().remove(STYLE_CLASS_PROPERTY);

        PlatformScheduler.schedule(() -> {
            region.setBorder(originalBorder);
            region.getStyleClass().setAll(styleClass != null ? styleClass : List.of());
            region.setCacheHint(cacheHint != null ? cacheHint : CacheHint.DEFAULT);
            region.setCache(cache != null ? cache : false);
        }, 30, TimeUnit.MILLISECONDS);

        return region;
    }

    /**
     * True from the first animation call until the timeline key is removed by
     * stopAnRestoreOriginalBorder.
     */
    public static boolean isAnimatedBorderSet(final Region region) {
        return region.getProperties().containsKey(ANIMATED_BORDER_TIMELINE_PROPERTY);
    }

    /**
     * Triangle wave over one cycle: offsets 0 to 75 rise from 0 to 1, and higher offsets fall
     * back, so 149 gives 1 / 75 ≈ 0.013 and the color loops smoothly.
     */
    private static double getColorInterpolationFraction(double dashOffset) {
        dashOffset = dashOffset < (ITERATION_LIMIT / 2D) ? dashOffset : (ITERATION_LIMIT - dashOffset);
        return dashOffset / (ITERATION_LIMIT / 2D);
    }

    private AnimatedBorders() {}

}
