/*
 * Slides a region into and out of view beside another pane, by moving it horizontally, by widening
 * the pane's padding on the sliding side so its content is pushed aside, or both. slideIn,
 * slideOut and showColumns measure how much of the region overlaps the pane in scene coordinates
 * and pass the remaining distance to slide. slide either plays a timed transition or applies the
 * change at once. A status field tracks the position: it holds a SLIDING value while a transition
 * plays and the final value once it ends. The region is hidden whenever it is fully in, and the
 * constructor expects the JavaFX application thread.
 */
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

public class SlidingAnimation {

    private final Logger logger = LoggerFactory.getLogger(SlidingAnimation.class);

    private final Region slidingRegion;
    private final Region shrinkingPane;
    private final SlidingDirection direction;
    /**
     * Captured at construction; every padding update keeps the three non-sliding sides from this
     * value, and resetPosition restores it.
     */
    private final Insets initialPadding;
    private final boolean translate;
    private final BooleanProperty animated = new SimpleBooleanProperty(true);

    /**
     * Last transition built; a running one is stopped before a new slide is measured.
     */
    private ParallelTransition animation;
    private EventHandler<ActionEvent> onFinished;
    @SuppressWarnings("unused") private EventHandler<ActionEvent> onResize;
    /**
     * Because it holds SLIDING_IN or SLIDING_OUT during a transition, repeated slideIn or slideOut
     * requests for a move already under way are ignored.
     */
    private SlidingStatus status;
    private SlidingMode mode;

    public enum SlidingMode {
        SLIDE_AND_PUSH,
        SLIDE_OVER
    }

    public enum SlidingStatus {
        IN,
        OUT,
        HALFWAY,
        SLIDING_IN,
        SLIDING_OUT,
        SLIDING_HALFWAY
    }

    public enum SlidingDirection {
        /**
         * The factor gives the sign of the translation when sliding out: LTR moves the region
         * toward larger x, RTL toward smaller x.
         */
        LTR(+1.),
        RTL(-1.);
        private double translateXFactor;

        private SlidingDirection(double translateXFactor) {
            this.translateXFactor = translateXFactor;
        }

        public double getTranslateXFactor() {
            return translateXFactor;
        }
    }

    /**
     * A column's width is taken as the widest of its cells over all rows.
     */
    private static double getColumnWidth ( GridPane slidingGridPane, int c ) {
        double columnWidth = 0;   
        for ( int r = 0; r < slidingGridPane.getRowCount(); r++ ) {
            columnWidth = Math.max(columnWidth, slidingGridPane.getCellBounds(c, r).getWidth());
        }

        return columnWidth;
    }

    public SlidingAnimation(Region slidingRegion, Region shrinkingPane, SlidingDirection direction ) {
        this ( slidingRegion, shrinkingPane, direction, true );
    }

    public SlidingAnimation(Region slidingRegion, Region shrinkingPane, SlidingDirection direction, boolean translate) {
        assert ( Platform.isFxApplicationThread() );

        Objects.requireNonNull(slidingRegion, "Null 'slidingRegion' parameter");
        Objects.requireNonNull(shrinkingPane, "Null 'shrinkingPane' parameter");

        this.slidingRegion = slidingRegion;
        this.shrinkingPane = shrinkingPane;
        this.direction = direction;

        this.initialPadding = shrinkingPane.getPadding();
        this.status = SlidingStatus.IN;
        this.mode = SlidingMode.SLIDE_AND_PUSH;
        this.translate = translate;

        // A region inside the pane is made unmanaged so the pane neither sizes nor positions it,
        // leaving the padding changes to decide the pane's layout.
        if (JavaFxUtil.isAncestor(shrinkingPane, slidingRegion)) {
            slidingRegion.setManaged(false);
        }
        slidingRegion.setVisible(false);

        // With status IN, this places the region one full width off its showing side before
        // anything is displayed.
        resetPosition();
    }

    public SlidingStatus getStatus() {
        return status;
    }

    public SlidingMode getMode() {
        return mode;
    }

    /**
     * Sliding back in under the old mode first undoes the padding or translation the same way that
     * mode applied it.
     */
    public void setMode ( SlidingMode mode ) {
        if (this.mode == mode) {
            return;
        }

        slideIn();

        this.mode = mode;
    }

    public void setOnFinished(EventHandler<ActionEvent> onFinished) {
        this.onFinished = onFinished;
    }

    public void slideIn() {
        if (status == SlidingStatus.IN || status == SlidingStatus.SLIDING_IN) {
            return;
        }

        if (animation != null && animation.getStatus().equals(Animation.Status.RUNNING)) {
            animation.stop();
        }

        double visibleWidth = getVisibleWidth();
        if ( !translate  ) {
            // Without translation, the pane's original padding on the sliding side is excluded
            // from the distance, so only the width added beyond it is taken back.
            visibleWidth -= (SlidingDirection.RTL.equals(direction)) ? initialPadding.getRight() : initialPadding.getLeft();
        }

        slide(-visibleWidth, SlidingStatus.IN);
    }

    public void slideOut() {
        if (status == SlidingStatus.OUT || status == SlidingStatus.SLIDING_OUT) {
            return;
        }

        if (animation != null && animation.getStatus().equals(Animation.Status.RUNNING)) {
            animation.stop();
        }

        // The region is returned off-side and the padding restored when the status is IN, so
        // sliding out starts from a known position.
        resetPosition();

        final double visibleWidth = getVisibleWidth();
        final double slidingRegionLayoutWidth = getSlidingRegionWidth();
        // The distance is the part still hidden: a 300-pixel region with nothing visible slides
        // 300.
        slide(slidingRegionLayoutWidth- visibleWidth, SlidingStatus.OUT);
    }

    /**
     * RTL sums the first columns and LTR the last ones, these being the columns that enter view
     * first. Example: three 100-pixel columns with hgap 10 and columns 2 give 100 + 100 + 10 =
     * 210.
     */
    public void showColumns( int columns ) {
        if ( slidingRegion instanceof GridPane ) {
            final GridPane slidingGridPane = (GridPane) slidingRegion;
            final int columnCount = slidingGridPane.getColumnCount();

            Validate.inclusiveBetween(0, columnCount, columns, "Invalid number of columns: " + columns);

            double width = 0;
            if ( SlidingDirection.RTL.equals(direction) ) {
                for ( int c = 0; c < columns; c++ ) {
                    width += getColumnWidth(slidingGridPane, c);
                }
            }
            else {
                for ( int c = columnCount - 1; c >= columnCount - columns; c-- ) {
                    width += getColumnWidth(slidingGridPane, c);
                }
            }
            // With columns 0 this yields minus one gap, which slideTo clamps to 0 and turns into a
            // slide in.
            width += slidingGridPane.getHgap() * ( columns - 1 );

            slideTo(width);
        }
        else {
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

    /**
     * Horizontal overlap of both layout bounds in scene coordinates, or 0 when they don't
     * intersect.
     */
    private double getVisibleWidth() {
        final Bounds slidingRegionBoundsInLocal = slidingRegion.getLayoutBounds();
        final Bounds slidingRegionBoundsInScene = slidingRegion.localToScene(slidingRegionBoundsInLocal);

        final Bounds shrinkingPaneBoundsInLocal = shrinkingPane.getLayoutBounds();
        final Bounds shrinkingPaneBoundsInScene = shrinkingPane.localToScene(shrinkingPaneBoundsInLocal);

        double visibleWidth = 0.;

        if (shrinkingPaneBoundsInScene.intersects(slidingRegionBoundsInScene)) {
            double intersectionRight = Math.min(shrinkingPaneBoundsInScene.getMaxX(), slidingRegionBoundsInScene.getMaxX());
            double intersectionLeft = Math.max(shrinkingPaneBoundsInScene.getMinX(), slidingRegionBoundsInScene.getMinX());

            visibleWidth = intersectionRight - intersectionLeft;
        }
        return visibleWidth;
    }

    private void resetPosition() {
        if (translate) {
            if (status == SlidingStatus.IN) {
                // For LTR (factor +1) and width 300 this gives translateX -300, just left of the
                // region's layout position.
                double offsetX = -direction.getTranslateXFactor() * getSlidingRegionWidth();

                slidingRegion.setTranslateX(offsetX);
                shrinkingPane.setPadding(initialPadding);
            }
        }
    }

    private void slideTo(double width) {
        if (animation != null && animation.getStatus().equals(Animation.Status.RUNNING)) {
            animation.stop();
        }

        final double visibleWidth = getVisibleWidth();
        final double slidingRegionLayoutWidth = getSlidingRegionWidth();
        // The target is clamped to [0, region width]; 0 and the full width are passed to slideIn
        // and slideOut so the status ends as IN or OUT. Anything between slides by target minus
        // current overlap: target 210 with 100 visible slides 110.
        final double slidingWidth = Math.max(0, Math.min(width, slidingRegionLayoutWidth));

        if (slidingWidth == 0) {
            slideIn();
        } else if (slidingWidth == slidingRegionLayoutWidth) {
            slideOut();
        } else {
            double x = slidingWidth - visibleWidth;
            slide(x, SlidingStatus.HALFWAY);
        }
    }

    private double getSlidingRegionWidth() {
        double w = slidingRegion.getPrefWidth();
        // -1 is Region.USE_COMPUTED_SIZE, so the current layout width is used instead.
        if ( w == -1 ) {
            w = slidingRegion.getLayoutBounds().getWidth();
        }
        return w;
    }

    private void slide(double slidingWidth, final SlidingStatus finalStatus) {
        // A zero distance or a transition still running leaves position and status unchanged.
        if (shrinkingPane != null && slidingWidth != 0 && (animation == null || !animation.getStatus().equals(Animation.Status.RUNNING))) {

            if (!slidingRegion.isVisible()) {
                slidingRegion.setVisible(true);
            }

            if (isAnimated()) {
                slideWithAnimation(slidingWidth, finalStatus);
            } else {
                slideWithoutAnimation(slidingWidth, finalStatus);
            }
        }
    }

    private void slideWithAnimation(double slidingWidth, final SlidingStatus finalStatus) {
        int duration = 300; // time for complete move of sliding
                            // container
        final int cycles = (int) Math.abs(slidingWidth);
        if ( cycles == 0 ) {
            logger.warn("Cycles is 0: no animation performed (slidingWidth: {})", slidingWidth);
            this.status = finalStatus;
            if (finalStatus == SlidingStatus.IN) {
                slidingRegion.setVisible(false);
            }
            return;
        }
        // same time for each step (one pixel)
        int frame = duration / cycles;
        // adjust "frame" and "duration" so that the duration is a whole number of frames
        for (; duration % cycles != 0; duration = cycles * frame) {
            frame++;
        }

        animation = new ParallelTransition();
        if ( translate ) {
            animation.getChildren().add(createTranslateAnimation(slidingWidth, duration));
        }
        // Each frame changes the padding by one pixel for cycles frames, so it moves the truncated
        // distance over the same total time as the translation.
        if (mode == SlidingMode.SLIDE_AND_PUSH) {
            Timeline paddingAnimation = createPaddingAnimation(frame, slidingWidth > 0 ? 1 : -1);
            paddingAnimation.setCycleCount(cycles);
            animation.getChildren().add(paddingAnimation);
        }

        // Status, hiding and the caller's handler run after the transition finishes, so the status
        // stays at its SLIDING value until then.
        animation.setOnFinished(e -> Platform.runLater(() -> {
            status = finalStatus;
            if (finalStatus == SlidingStatus.IN) {
                slidingRegion.setVisible(false);
            }

            if (onFinished != null) {
                onFinished.handle(e);
            }
        }));

        // The transitional status is set before play so that slideIn and slideOut calls made
        // during the transition are filtered by it.
        SlidingStatus status;
        switch (finalStatus) {
            case OUT:
                status = SlidingStatus.SLIDING_OUT;
                break;
            case IN:
                status = SlidingStatus.SLIDING_IN;
                break;
            case HALFWAY:
                status = SlidingStatus.SLIDING_HALFWAY;
                break;
            default:
                throw new IllegalStateException("Invalid final status: " + finalStatus);
        }
        this.status = status;
        animation.play();
    }

    /**
     * Applies the whole distance at once and still calls onFinished, with a fresh event.
     */
    private void slideWithoutAnimation(double slidingWidth, final SlidingStatus finalStatus) {
        this.animation = null;
        if ( translate ) {
            slidingRegion.setTranslateX(slidingRegion.getTranslateX() + direction.getTranslateXFactor() * slidingWidth);
        }

        if (mode == SlidingMode.SLIDE_AND_PUSH) {
            if (SlidingDirection.RTL.equals(direction)) {
                // RTL widens the right padding and LTR the left, each added to the current value
                // so repeated slides accumulate.
                shrinkingPane.setPadding(new Insets(initialPadding.getTop(), shrinkingPane.getPadding().getRight() + slidingWidth, initialPadding.getBottom(), initialPadding.getLeft()));
            } else {
                shrinkingPane.setPadding(new Insets(initialPadding.getTop(), initialPadding.getRight(), initialPadding.getBottom(), shrinkingPane.getPadding().getLeft()
                        + slidingWidth));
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

    private Timeline createPaddingAnimation(int frame, double increment) {
        Timeline paddingAnimation;

        if (SlidingDirection.RTL.equals(direction)) {
            paddingAnimation = new Timeline(new KeyFrame(new Duration(frame),
                e -> shrinkingPane.setPadding(new Insets(
                    initialPadding.getTop(), shrinkingPane.getPadding().getRight() + increment,
                    initialPadding.getBottom(), initialPadding.getLeft()))));
        } else {
            paddingAnimation = new Timeline(new KeyFrame(new Duration(frame),
                e -> shrinkingPane.setPadding(new Insets(
                    initialPadding.getTop(), initialPadding.getRight(),
                    initialPadding.getBottom(), shrinkingPane.getPadding().getLeft() + increment))));
        }
        return paddingAnimation;
    }

    /**
     * The target is the current translation plus the signed distance, so successive slides add up
     * rather than restarting from zero.
     */
    private TranslateTransition createTranslateAnimation(double slidingWidth, int duration) {
        TranslateTransition translator = new TranslateTransition(new Duration(duration), slidingRegion);
        double tx = slidingRegion.getTranslateX() + direction.getTranslateXFactor() * slidingWidth;
        translator.setToX(tx);

        return translator;
    }
}
