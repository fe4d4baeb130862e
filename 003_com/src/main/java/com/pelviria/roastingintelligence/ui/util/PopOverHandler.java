/*
 * Shows a comment editor in its own modeless window instead of a popover, and acts as a mouse
 * handler deciding when to open or close it. The constructor builds a PopOverBubble, moves its
 * root into a new Stage, and wires escape-to-hide, dragging and on-screen clamping. handle()
 * expects both press and release events: a press outside the open window closes it, and a release
 * close to its press calls the supplied handler with the screen point, which is expected to call
 * show(). show() places the window near that point and focuses the first visible editor.
 */
package com.pelviria.roastingintelligence.ui.util;

import com.pelviria.roastingintelligence.ui.components.CommentPopupContent;
import com.pelviria.roastingintelligence.ui.components.PopOverBubble;

import java.util.function.BiConsumer;

import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

import org.apache.commons.lang3.SystemUtils;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * Replacement for the Popover class, showing the content in its own stage.
 *
 * @param <T>
 *            the content node
 */
public class PopOverHandler<T extends CommentPopupContent> implements EventHandler<MouseEvent> {

    private final T content;
    private final BiConsumer<PopOverHandler<T>, Point2D> handler;
    private final Stage imeAwarePopOver;

    /**
     * Set when a press closed the window, so the matching release does not reopen it at once.
     */
    private volatile boolean closed;

    /**
     * Screen position of the last press, compared with the release to tell a click from a drag.
     */
    private volatile double pressedScreenX;
    private volatile double pressedScreenY;

    public PopOverHandler(Node header, T content, BiConsumer<PopOverHandler<T>, Point2D> handler) {
        this.content = content;
        this.handler = handler;

        // Build the close button.
        Button closeButton = new Button(Messages.m_("Close"));
        closeButton.getStyleClass().add("button--plain");
        closeButton.setMaxHeight(Double.POSITIVE_INFINITY);
        closeButton.setMaxWidth(Double.POSITIVE_INFINITY);

        // The IME aware pop up is a modeless stage holding the content of the PopOverBubble,
        // so that input methods have direct access to the inputs.
        imeAwarePopOver =
                initImeAwarePopOver(PopOverBubble.builder().withHeader(header, true).withContent(content).withFooter(closeButton)
                        .closable(false).withDetached().build());

        closeButton.setOnAction(event -> hide());
    }

    private Stage initImeAwarePopOver(PopOverBubble popOver) {
        Stage customPopOver = new Stage();

        customPopOver.initModality(Modality.NONE);
        customPopOver.initStyle(SystemUtils.IS_OS_MAC_OSX ? StageStyle.UTILITY : StageStyle.UNDECORATED);
        customPopOver.setResizable(false);

        // Load all the content of the PopOverBubble into the new scene.
        Scene scene = popOver.getScene();
        Parent root = scene.getRoot();
        // A Parent can be the root of only one scene, so the bubble's scene gets a placeholder
        // root before its original root is handed to the new scene.
        scene.setRoot(new BorderPane());
        Scene customScene = new Scene(root);
        customPopOver.setScene(customScene);

        // Hide on escape.
        customScene.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                customPopOver.hide();
                event.consume();
            }
        });

        // Drag the container, but not its content and not from the outside area.
        double[] dragOffset = new double[2];
        boolean[] isDragging = new boolean[1];
        customScene.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
            // Presses outside the window or on buttons and text inputs start no drag, so those
            // controls keep their normal mouse behaviour.
            if (isOutsideImeAwarePopOver(event) || isTargetInteractive((Node) event.getTarget())) {
                isDragging[0] = false;
                return;
            }
            isDragging[0] = true;
            // Offset from the window corner to the pointer; a press at screen x 520 with the
            // window at x 400 stores 120, and dragging to x 600 moves the window to 480.
            dragOffset[0] = event.getScreenX() - customPopOver.getX();
            dragOffset[1] = event.getScreenY() - customPopOver.getY();
        });
        customScene.addEventFilter(MouseEvent.MOUSE_DRAGGED, event -> {
            if (isDragging[0]) {
                customPopOver.setX(event.getScreenX() - dragOffset[0]);
                customPopOver.setY(event.getScreenY() - dragOffset[1]);
            }
        });
        customScene.addEventFilter(MouseEvent.MOUSE_RELEASED, event -> isDragging[0] = false);

        // Ensure the window is always within bounds.
        customPopOver.addEventHandler(WindowEvent.WINDOW_SHOWN, event -> clampToScreen(customPopOver));
        return customPopOver;
    }

    private void clampToScreen(Stage stage) {
        Rectangle2D screenBounds = WindowUtil.getScreenBounds(stage);
        double x = stage.getX();
        double y = stage.getY();
        double w = stage.getWidth();
        double h = stage.getHeight();
        // Clamp so the entire window is within the usable area
        double clampedX = Math.max(screenBounds.getMinX(), Math.min(x, screenBounds.getMaxX() - w));
        double clampedY = Math.max(screenBounds.getMinY(), Math.min(y, screenBounds.getMaxY() - h));
        // Only update if the position was changed
        if (clampedX != x) {
            stage.setX(clampedX);
        }
        if (clampedY != y) {
            stage.setY(clampedY);
        }
    }

    private boolean isOutsideImeAwarePopOver(MouseEvent e) {
        if (imeAwarePopOver == null) {
            return false;
        }

        double x = e.getScreenX();
        double y = e.getScreenY();

        // Points exactly on an edge count as inside.
        return (x < imeAwarePopOver.getX() || x > imeAwarePopOver.getX() + imeAwarePopOver.getWidth())
                || (y < imeAwarePopOver.getY() || y > imeAwarePopOver.getY() + imeAwarePopOver.getHeight());
    }

    /**
     * Walks up the parent chain until it finds a button or text input, or reaches the root.
     */
    private boolean isTargetInteractive(Node target) {
        if (target == null) {
            return false;
        }

        if (target instanceof ButtonBase || target instanceof TextInputControl) {
            return true;
        }

        var parent = target.getParent();
        if (parent == null || parent == target) {
            return false;
        }

        return isTargetInteractive(parent);
    }

    public T getContentNode() {
        return content;
    }

    public void show(Node node, Point2D location) {
        // initOwner may only be called before a stage is first shown, so the owner is set once,
        // from the first node that has a scene.
        if (imeAwarePopOver.getOwner() == null && node != null && node.getScene() != null) {
            imeAwarePopOver.initOwner(node.getScene().getWindow());
        }
        // Position relative to the click location
        imeAwarePopOver.setX(location.getX() - 140.0);
        imeAwarePopOver.setY(location.getY() - 12.0);
        imeAwarePopOver.show();
        // Focus goes to the gas editor if its container is visible, else the air editor, else the
        // note field; the two editors also get their text selected so typing replaces it.
        if (content.getGasEditor().getParent().isVisible()) {
            content.getGasEditor().requestFocus();
            content.getGasEditor().selectAll();
        } else if (content.getAirEditor().getParent().isVisible()) {
            content.getAirEditor().requestFocus();
            content.getAirEditor().selectAll();
        } else {
            content.getNoteInput().requestFocus();
        }
    }

    public void hide() {
        imeAwarePopOver.hide();
    }

    @Override
    @SuppressWarnings({"PMD.NPathComplexity", "PMD.CognitiveComplexity"})
    public void handle(MouseEvent e) {
        // Only primary mouse button
        if (!e.getButton().equals(MouseButton.PRIMARY)) {
            return;
        }

        // Ignore right click on mac
        if (SystemUtils.IS_OS_MAC_OSX && e.isControlDown()) {
            return;
        }

        if (MouseEvent.MOUSE_PRESSED.equals(e.getEventType())) {
            // reset state on mouse pressed
            closed = false;

            // A press outside an open window only closes it; the position is still recorded below,
            // but closed keeps the release from reopening it.
            if (imeAwarePopOver != null && imeAwarePopOver.isShowing()
                    && (isOutsideImeAwarePopOver(e))) {
                hide();
                closed = true;
            }

            // remember positions on MOUSE_PRESSED
            pressedScreenX = e.getScreenX();
            pressedScreenY = e.getScreenY();
        } else if (!closed && MouseEvent.MOUSE_RELEASED.equals(e.getEventType())
                && Math.abs(e.getScreenX() - pressedScreenX) <= 5 && Math.abs(e.getScreenY() - pressedScreenY) <= 5) {
            handler.accept(this, new Point2D(e.getScreenX(), e.getScreenY()));
            e.consume();
        }
    }
}
