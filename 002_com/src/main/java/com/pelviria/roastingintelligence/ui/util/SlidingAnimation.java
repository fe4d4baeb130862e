package com.pelviria.roastingintelligence.ui.util;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import java.util.Objects;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.ParallelTransition;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.util.Duration;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Slides a region horizontally in and out. Optionally the sliding region is
 * translated along the X-axis, and in {@link SlidingMode#SLIDE_AND_PUSH} mode
 * the padding of the shrinking pane is changed along with the slide so the
 * pane's content is pushed aside.
 */
public class SlidingAnimation {

    // Fields
    private final Logger logger = LoggerFactory.getLogger(SlidingAnimation.class);

    private final Region slidingRegion;
    private final Region shrinkingPane;
    private final SlidingDirection direction;
    private final Insets initialPadding; // initial padding of the shrinkingPane

    private final boolean translate;

    private final BooleanProperty animated = new SimpleBooleanProperty(true);

    private ParallelTransition animation;
    private EventHandler<ActionEvent> onFinished;
    private EventHandler<ActionEvent> onResize;

    private SlidingStatus status;
    private SlidingMode mode;

    // Static methods

    private static double getColumnWidth(GridPane slidingGridPane, int c) {
        double columnWidth = 0;
        for (int r = 0; r < slidingGridPane.getRowCount(); r++) {
            // A column is as wide as its widest cell across all rows, taken from the current
            // layout.
            columnWidth = Math.max(columnWidth, slidingGridPane.getCellBounds(c, r).getWidth());
        }
        return columnWidth;
    }

    // Constructor

    public SlidingAnimation(final Region slidingRegion, final Region shrinkingPane, final SlidingDirection direction) {
        this(slidingRegion, shrinkingPane, direction, true);
    }

    public SlidingAnimation(final Region slidingRegion, final Region shrinkingPane, final SlidingDirection direction, boolean translate) {
        assert Platform.isFxApplicationThread();

        Objects.requireNonNull(slidingRegion, "Null 'slidingRegion' parameter");
        Objects.requireNonNull(shrinkingPane, "Null 'shrinkingPane' parameter");

        this.slidingRegion = slidingRegion;
        this.shrinkingPane = shrinkingPane;
        this.direction = direction;
        // Captured once as the baseline. Padding animations change only the one side that is
        // pushed and reset the others to these values.
        this.initialPadding = shrinkingPane.getPadding();
        this.status = SlidingStatus.IN;
        this.mode = SlidingMode.SLIDE_AND_PUSH;
        this.translate = translate;

        if (JavaFxUtil.isAncestor(shrinkingPane, slidingRegion)) {
            // An unmanaged node is left out of the parent's layout, so the overlay does not take
            // up space inside the pane it slides over.
            slidingRegion.setManaged(false);
        }
        slidingRegion.setVisible(false);

        // Puts the region fully off-edge by its own width, with status IN, before any slide.
        resetPosition();
    }

    // Public methods

    public SlidingStatus getStatus() {
        return status;
    }

    /**
     * @return Current SlidingMode, i.e. whether the sliding region is shown on top of the workspace
     * (slide over) or it pushes the workspace (slide and push)
     */
    public SlidingMode getMode() {
        return mode;
    }

    /**
     * Sets the current SlidingMode, i.e. whether the sliding region is shown on top of the workspace
     * (slide over) or it pushes the workspace (slide and push).
     * The sliding region is slid in before the mode is changed.
     * @param mode New mode.
     */
    public void setMode(SlidingMode mode) {
        if (this.mode == mode) {
            return;
        }
        // Slides in first, so the old mode's padding or offset is undone before the other mode
        // starts adding its own.
        this.slideIn();
        this.mode = mode;
    }

    /**
     * Sets the action to perform when a slide finishes.
     * <p>Any previous action is replaced.</p>
     * @param onFinished Event handler to be performed.
     */
    public void setOnFinished(EventHandler<ActionEvent> onFinished) {
        this.onFinished = onFinished;
    }

    public void slideIn() {
        if (status == SlidingStatus.IN || status == SlidingStatus.SLIDING_IN) {
            // Already sliding in or it has been already in
            return;
        } else if ((animation != null) && (animation.getStatus().equals(Animation.Status.RUNNING))) {
            // Stop the current animation
            animation.stop();
        }

        // Amount of pixels to move to get the slideableRegion hidden next to the edge of the viewport
        double visibleWidth = getVisibleWidth();

        // When not using translate, the initial padding on the side affected
        // by the width changes is subtracted from the visible width.
        if (!translate) {
            // Without translation, width changes come from padding alone, so the original padding
            // on that side is already counted in the overlap and must not be slid back.
            visibleWidth -= SlidingDirection.RTL.equals(direction) ?
                    initialPadding.getRight() :
                    initialPadding.getLeft();
        }

        // A negative width slides back, and the slide covers only the part of the region that is
        // currently visible.
        slide(-visibleWidth, SlidingStatus.IN);
    }

    public void slideOut() {
        if (status == SlidingStatus.OUT || status == SlidingStatus.SLIDING_OUT) {
            // Already sliding out or it has been already out
            return;
        } else if ((animation != null) && (animation.getStatus().equals(Animation.Status.RUNNING))) {
            // Stop the current animation
            animation.stop();
        }

        // When coming from IN, this re-anchors the region off-edge first. For example, with width
        // 200 and 0 visible, the slide below is 200 pixels.
        resetPosition();

        // Amount of pixels to move to get the slideableRegion hidden next to the edge of the viewport
        double visibleWidth = getVisibleWidth();

        // Layout width of the sliding region so the slidingWidth computed accounts for things like insets
        double slidingRegionLayoutWidth = getSlidingRegionWidth();

        final double slidingWidth = slidingRegionLayoutWidth - visibleWidth;

        slide(slidingWidth, SlidingStatus.OUT);
    }

    /**
     * Slides in or out the sliding region so that the <i>n</i> most
     * significant columns are visible, where <i>n</i> is specified with the
     * <code>columns</code> parameter.
     * <p/>
     * In other words, slides out to show the last <code>columns</code>
     * columns in a left-to-right layout and the first <code>columns</code>
     * columns in a right-to-left layout, as defined by the slide orientation.
     * <p/>
     * Slides in (i.e. hide it) when <i>columns</i> == 0 and slides out (i.e.
     * fully shows it) when <i>columns</i> equals the total number of columns
     * in the layout.
     * <p/>
     * Requires the sliding region to be a
     * {@link javafx.scene.layout.GridPane} or a subclass of it and that the
     * slide orientation be horizontal (i.e. LTR or RTL).
     *
     * @param columns The number of columns to show, e.g. 2 shows the first or
     *                last two columns.
     */
    public void showColumns(int columns) {
        if (slidingRegion instanceof GridPane) {

            GridPane slidingGridPane = (GridPane) slidingRegion;
            int columnCount = slidingGridPane.getColumnCount();

            // Validate against the number of columns in the layout.
            Validate.inclusiveBetween(0L, columnCount, columns,
                    "Invalid number of columns: " + columns);

            double width = 0;

            // Sum the layouted width of each column and add gap to account for
            // the padding around.

            if (SlidingDirection.RTL.equals(direction)) {
                // From 0 to columns - 1
                for (int c = 0; c < columns; c++) {
                    width += getColumnWidth(slidingGridPane, c);
                }
            } else {
                // From columnCount - 1 to columnCount - columns
                for (int c = columnCount - 1; c >= columnCount - columns; c--) {
                    width += getColumnWidth(slidingGridPane, c);
                }
            }

            // Adds the gaps between the shown columns. For example, 3 columns with an hgap of 5
            // add 10. With 0 columns this is negative, and slideTo clamps it to 0.
            width += slidingGridPane.getHgap() * (columns - 1);

            slideTo(width);

        } else {

            throw new UnsupportedOperationException("Sliding region is not a GridPane");
        }
    }

    public BooleanProperty animatedProperty() {
        return animated;
    }

    public boolean isAnimated() {
        return animated.get();
    }

    public void setAnimated(boolean animated) {
        this.animated.set(animated);
    }

    // Private methods

    private double getVisibleWidth() {
        Bounds slidingRegionBoundsInLocal = this.slidingRegion.getLayoutBounds();
        Bounds slidingRegionBoundsInScene = this.slidingRegion.localToScene(slidingRegionBoundsInLocal);

        Bounds shrinkingPaneBoundsInLocal = this.shrinkingPane.getLayoutBounds();
        Bounds shrinkingPaneBoundsInScene = this.shrinkingPane.localToScene(shrinkingPaneBoundsInLocal);

        double visibleWidth = 0;
        if (shrinkingPaneBoundsInScene.intersects(slidingRegionBoundsInScene)) {

            double intersectionRight = Math.min(shrinkingPaneBoundsInScene.getMaxX(), slidingRegionBoundsInScene.getMaxX());
            double intersectionLeft = Math.max(shrinkingPaneBoundsInScene.getMinX(), slidingRegionBoundsInScene.getMinX());

            visibleWidth = intersectionRight - intersectionLeft;
        }
        return visibleWidth;
    }

    private void resetPosition() {
        if (translate && status == SlidingStatus.IN) {
            // LTR gives a negative offset, so the region starts off the left edge. RTL starts it
            // off the right edge.
            double offsetX = -direction.getTranslateXFactor() * getSlidingRegionWidth();
            slidingRegion.setTranslateX(offsetX);
            shrinkingPane.setPadding(initialPadding);
        }
    }

    private void slideTo(double width) {
        if ((animation != null) && (animation.getStatus().equals(Animation.Status.RUNNING))) {
            // Stop the current animation
            animation.stop();
        }

        // Amount of pixels to move to get the slideableRegion hidden next to the edge of the viewport
        double visibleWidth = getVisibleWidth();

        // Layout width of the sliding region so the slidingWidth computed accounts for things like insets
        double slidingRegionLayoutWidth = getSlidingRegionWidth();

        // Clamped to the range from 0 to the region width. The extremes are routed to slideIn and
        // slideOut, so those states get their full handling.
        final double slidingWidth = Math.max(0, Math.min(width, slidingRegionLayoutWidth));

        if (slidingWidth == 0) {

            slideIn();

        } else if (slidingWidth == slidingRegionLayoutWidth) {

            slideOut();

        } else {

            // Moves only the difference from what is visible now. For example, with 120 visible
            // and a target of 80, the move is -40.
            this.slide(slidingWidth - visibleWidth, SlidingStatus.HALFWAY);
        }
    }

    private double getSlidingRegionWidth() {
        // Preferred width of the sliding region, falling back to its layout width
        double w = slidingRegion.getPrefWidth();
        // -1 is Region.USE_COMPUTED_SIZE, meaning no explicit preferred width was set.
        if (w == -1) {
            w = slidingRegion.getLayoutBounds().getWidth();
        }
        return w;
    }

    private void slide(double slidingWidth, SlidingStatus finalStatus) {
        // A zero-width move does nothing. A call made while an animation is still running is
        // dropped and not queued.
        if (shrinkingPane == null || slidingWidth == 0 || ((animation != null) && (animation.getStatus().equals(Animation.Status.RUNNING)))) {
            return;
        }

        if (slidingRegion.isVisible() == false) {
            slidingRegion.setVisible(true);
        }

        if (isAnimated()) {
            slideWithAnimation(slidingWidth, finalStatus);
        } else {
            slideWithoutAnimation(slidingWidth, finalStatus);
        }
    }

    private void slideWithAnimation(final double slidingWidth, final SlidingStatus finalStatus) {
        int duration = 300; // ms
        // One padding step of 1 pixel is taken per cycle, so the number of cycles is the distance
        // in whole pixels. A fractional remainder is dropped from the padding change.
        int cycles = (int) Math.abs(slidingWidth);
        if (cycles == 0) {
            logger.warn("Cycles is 0: no animation performed (slidingWidth: {})", slidingWidth);
            status = finalStatus;
            if (finalStatus == SlidingStatus.IN) {
                slidingRegion.setVisible(false);
            }
            return;
        }
        // For example, with 300 ms and 7 cycles, frame starts at 42 and the loop ends at 43,
        // making the duration 301 ms.
        int frame = duration / cycles;

        // Extend the duration until it is a whole multiple of the frame length
        while (true) {
            if (duration % cycles == 0) {
                break;
            }
            frame++;
            duration = cycles * frame;
        }

        animation = new ParallelTransition();

        if (translate) {
            TranslateTransition translateAnimation = createTranslateAnimation(slidingWidth, duration);
            animation.getChildren().add(translateAnimation);
        }

        if (mode == SlidingMode.SLIDE_AND_PUSH) {
            // Each cycle shifts the padding by 1 pixel toward the slide direction, so over all
            // cycles the padding changes by about slidingWidth.
            Timeline paddingChangeTimeline = createPaddingAnimation(frame, (slidingWidth > 0) ? 1 : -1);
            paddingChangeTimeline.setCycleCount(cycles);
            animation.getChildren().add(paddingChangeTimeline);
        }

        animation.setOnFinished(event -> {
            // Deferred to a later pulse, so status changes and callbacks run after the transition
            // has fully ended.
            Platform.runLater(() -> {

                status = finalStatus;
                if (finalStatus == SlidingStatus.IN) {
                    slidingRegion.setVisible(false);
                }

                if (onFinished != null) {
                    onFinished.handle(event);
                }
            });
        });

        // The SLIDING_* status is set before play(), so repeated slideIn or slideOut calls return
        // early while the animation is running.
        switch (finalStatus) {
            case IN:
                status = SlidingStatus.SLIDING_IN;
                break;
            case OUT:
                status = SlidingStatus.SLIDING_OUT;
                break;
            case HALFWAY:
                status = SlidingStatus.SLIDING_HALFWAY;
                break;
            default:
                throw new IllegalStateException("Invalid final status: " + finalStatus);
        }

        animation.play();
    }

    private void slideWithoutAnimation(final double slidingWidth, final SlidingStatus finalStatus) {
        animation = null;
        if (translate) {
            // Relative to the current offset, matching the animated path's target in
            // createTranslateAnimation.
            slidingRegion.setTranslateX(slidingRegion.getTranslateX() + direction.getTranslateXFactor() * slidingWidth);
        }
        if (mode == SlidingMode.SLIDE_AND_PUSH) {
            if (SlidingDirection.RTL.equals(direction)) {
                shrinkingPane.setPadding(new Insets(
                        initialPadding.getTop(),
                        shrinkingPane.getPadding().getRight() + slidingWidth,
                        initialPadding.getBottom(),
                        initialPadding.getLeft()
                ));
            } else {
                shrinkingPane.setPadding(new Insets(
                        initialPadding.getTop(),
                        initialPadding.getRight(),
                        initialPadding.getBottom(),
                        shrinkingPane.getPadding().getLeft() + slidingWidth
                ));
            }
        }
        status = finalStatus;
        if (finalStatus == SlidingStatus.IN) {
            slidingRegion.setVisible(false);
        }
        if (onFinished != null) {
            onFinished.handle(new ActionEvent());
        }
    }

    /**
     * Each frame adds increment to the pushed side and re-reads the current padding. The total
     * therefore depends on the cycle count set by the caller.
     */
    private Timeline createPaddingAnimation(int frame, final double increment) {
        Timeline paddingAnimation;
        if (SlidingDirection.RTL.equals(direction)) {
            paddingAnimation =  new Timeline(new KeyFrame(Duration.millis(frame),
                                            (ActionEvent e) -> shrinkingPane.setPadding(new Insets(
                                                    initialPadding.getTop(),
                                                    shrinkingPane.getPadding().getRight()+increment,
                                                    initialPadding.getBottom(),
                                                    initialPadding.getLeft()))
                            )
                    );
        } else {
            paddingAnimation =  new Timeline(new KeyFrame(Duration.millis(frame),
                                            (ActionEvent e) -> shrinkingPane.setPadding(new Insets(
                                                    initialPadding.getTop(),
                                                    initialPadding.getRight(),
                                                    initialPadding.getBottom(),
                                                    shrinkingPane.getPadding().getLeft()+increment))
                            )
                    );
        }
        return paddingAnimation;
    }

    private TranslateTransition createTranslateAnimation(final double slidingWidth, int duration) {
        TranslateTransition translator = new TranslateTransition(Duration.millis(duration), slidingRegion);
        // The target is computed when the animation is created, from the current offset, so
        // HALFWAY moves build on the previous position.
        final double tx = slidingRegion.getTranslateX() + direction.getTranslateXFactor() * slidingWidth;
        translator.setToX(tx);
        return translator;
    }

    public enum SlidingDirection {
        LTR(1.0d),
        RTL(-1.0d);

        private double translateXFactor;

        SlidingDirection(double translateXFactor) {
            this.translateXFactor = translateXFactor;
        }

        public double getTranslateXFactor() {
            return translateXFactor;
        }
    }

    public enum SlidingMode {
        SLIDE_AND_PUSH, // Slides the window and the view behind as well
        SLIDE_OVER // Just slides the window to overlay the view behind
    }

    public enum SlidingStatus {
        IN, // Hidden
        OUT, // Visible
        HALFWAY, // Between IN and OUT, i.e. only partially visible
        SLIDING_IN, // Animation towards IN started
        SLIDING_OUT, // Animation towards OUT started
        SLIDING_HALFWAY // Animation towards HALFWAY started
    }
}
