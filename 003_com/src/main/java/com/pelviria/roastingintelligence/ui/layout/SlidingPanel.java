package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.ui.util.SlidingAnimation;
import com.pelviria.roastingintelligence.ui.util.SlidingAnimation.SlidingDirection;
import com.pelviria.roastingintelligence.ui.util.SlidingAnimation.SlidingMode;
import com.pelviria.roastingintelligence.ui.util.SlidingAnimation.SlidingStatus;

import java.util.function.Supplier;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

/**
 * Slides in and out beside a shrinking pane and shows one of its sidebars at a time.
 */
public class SlidingPanel extends StackPane {

    /**
     * Null until setShrinkingPane is called; the sliding methods throw before that.
     */
    private SlidingAnimation animation;
    /**
     * Used until setShrinkingPane supplies another mode.
     */
    private Supplier<SlidingMode> modeSupplier = () -> SlidingMode.SLIDE_AND_PUSH;

    /**
     * Lets a button toggle the given sidebar of its sliding panel; used from FXML as the static
     * property {@code SlidingPanel.panel="$sidebar"}.
     */
    public static void setPanel(ButtonBase button, Node panel) {
        // Stored under a key so getPanel can find the sidebar of a button.
        button.getProperties().put("sliding-panel", panel);
        button.setOnAction(e -> {
            // A detached sidebar is only brought to the front; a panel whose parent is no
            // SlidingPanel makes the button do nothing.
            if (panel instanceof DetachableSidebar && ((DetachableSidebar) panel).isDetached()) {
                ((DetachableSidebar) panel).getDetachedWindow().toFront();
            } else if (panel.getParent() instanceof SlidingPanel) {
                ((SlidingPanel) panel.getParent()).toggleSlidingPanel(panel);
            }
        });
    }

    public static Node getPanel(ButtonBase button) {
        return (Node) button.getProperties().get("sliding-panel");
    }

    public void setShrinkingPane(Region shrinkingPane, Supplier<SlidingMode> modeSupplier) {
        setShrinkingPane(shrinkingPane, SlidingDirection.LTR, modeSupplier);
    }

    public void setShrinkingPane(Region shrinkingPane, SlidingDirection direction, Supplier<SlidingMode> modeSupplier) {
        this.animation = new SlidingAnimation(this, shrinkingPane, direction);
        this.modeSupplier = modeSupplier;
    }

    public SlidingStatus getSlidingStatus() {
        return animation.getStatus();
    }

    public void slideIn(EventHandler<ActionEvent> onFinished) {
        animation.setOnFinished(e -> {
            // Hiding every child after sliding in leaves switchPanel to choose which one shows on
            // the next slide out.
            getChildren().forEach(c -> c.setVisible(false));
            if (onFinished != null) {
                onFinished.handle(e);
            }
        });
        animation.slideIn();
    }

    public void slideOut(EventHandler<ActionEvent> onFinished) {
        // The mode is asked anew on each slide out, so a change in the supplier's answer applies
        // the next time.
        animation.setMode(modeSupplier.get());
        animation.setOnFinished(onFinished);
        animation.slideOut();
    }

    /**
     * Slides out when hidden and in when shown.
     */
    public void slide() {
        SlidingStatus status = getSlidingStatus();
        // IN counts as hidden, and so does a slide in still running, which is reversed.
        if (status == SlidingStatus.IN || status == SlidingStatus.SLIDING_IN) {
            slideOut(null);
        } else {
            slideIn(null);
        }
    }

    /**
     * Shows the given child and hides the others, without sliding.
     */
    public void switchPanel(Node panel) {
        getChildren().forEach(c -> c.setVisible(c == panel));
    }

    /**
     * Hides the panel when it is shown; otherwise shows it, sliding out when needed.
     */
    public void toggleSlidingPanel(Node panel) {
        SlidingStatus status = getSlidingStatus();
        // OUT or a slide out under way counts as shown: the button of the visible panel hides it,
        // and another panel's button switches the content without sliding.
        boolean out = status == SlidingStatus.OUT || status == SlidingStatus.SLIDING_OUT;
        if (out && panel.isVisible()) {
            slideIn(null);
        } else {
            // Switching before sliding out makes the chosen panel visible while it slides.
            switchPanel(panel);
            if (!out) {
                slideOut(null);
            }
        }
    }
}
