package com.pelviria.roastingintelligence.ui.util;

import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.MenuBar;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.stage.Screen;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.apache.commons.lang3.SystemUtils;

/**
 * Veils the scene of a given 'sceneChildNode' temporarily, optionally leaving that node unveiled as a 'hole' in the
 * veil.
 */
public class VeilSupport {

    public static final String HOLE_PADDING_PROPERTY = "hole-padding";

    public static final String VEILED_ROOT_ID = "veiledRoot";

    private Window window = null;

    /**
     * Scene size changes are handled on a later pulse, so the veil is rebuilt after the new layout
     * bounds exist rather than during the property change.
     */
    private final ChangeListener<Number> resizeListener =
            (observable, oldValue, newValue) -> Platform.runLater(this::updateVeil);

    private final StackPane veiledRoot;

    private final boolean spanAcrossWindows;

    private final String veilStyle;

    private boolean makeNodeVisible;

    private Parent originalRoot;

    private Node sceneChildNode;

    /**
     * Starts true so the first hidden event unveils. When spanning windows, it is cleared on
     * uninstall, and the next hidden event only sets it back instead of unveiling.
     */
    private boolean veiled = true;

    private Scene veiledScene;

    private Screen veiledScreen;

    private final ChangeListener<Number> movedListener = (observable, oldValue, newValue) -> {
        // On macOS, moving the window so its top-left corner lands on another screen hides the
        // window and rebuilds the veil. A corner that lies on no screen yields null, which also
        // differs from the remembered screen.
        if (window != null && WindowUtil.screenForTopLeft(veiledScene) != veiledScreen) {
            window.hide();
            if (veiledScene != null) {
                updateVeil();
            }
        }
    };

    private EventHandler<WindowEvent> unveilHandler = null;

    /** Disable the menu bar in the specified Scene. */
    public static void disableApplicationMenu(final Scene applicationScene) {
        Parent root = applicationScene.getRoot();
        // An AnchorPane root is only looked through when its first child is a BorderPane; any
        // other first child leaves the menu untouched. An AnchorPane with no children throws here.
        if (root instanceof AnchorPane) {
            Node realRoot = root.getChildrenUnmodifiable().get(0);
            root = realRoot instanceof BorderPane ? (BorderPane) realRoot : null;
        }
        if (root instanceof BorderPane) {
            BorderPane borderPane = (BorderPane) root;
            if (borderPane.getTop() instanceof MenuBar) {
                MenuBar menuBar = (MenuBar) borderPane.getTop();
                // On macOS each menu is disabled one by one rather than the whole bar, so the bar
                // itself stays enabled.
                if (SystemUtils.IS_OS_MAC_OSX) {
                    menuBar.getMenus().forEach(m -> m.setDisable(true));
                } else {
                    menuBar.setDisable(true);
                }
            }
        }
    }

    /** Re-enable the menu bar in the specified Scene. */
    public static void enableApplicationMenu(final Scene applicationScene) {
        Parent root = applicationScene.getRoot();
        if (root instanceof AnchorPane) {
            Node realRoot = root.getChildrenUnmodifiable().get(0);
            root = realRoot instanceof BorderPane ? (BorderPane) realRoot : null;
        }
        if (root instanceof BorderPane) {
            BorderPane borderPane = (BorderPane) root;
            if (borderPane.getTop() instanceof MenuBar) {
                MenuBar menuBar = (MenuBar) borderPane.getTop();
                if (SystemUtils.IS_OS_MAC_OSX) {
                    menuBar.getMenus().forEach(m -> m.setDisable(false));
                } else {
                    menuBar.setDisable(false);
                }
            }
        }
    }

    /** The padding around the hole around the specified Node to use when that Node is the veil hole. */
    public static int getHolePadding(final Node node) {
        Integer padding = (Integer) Objects.requireNonNull(node, "Null 'node' parameter").getProperties().get(HOLE_PADDING_PROPERTY);
        return padding != null ? padding : 0;
    }

    /** Set the padding around the hole around the specified Node to use when that Node is the veil hole. */
    public static void setHolePadding(final Node node, final int padding) {
        // Zero is stored as null, which removes the key, so getHolePadding falls back to 0 without
        // leaving a stored zero behind.
        Objects.requireNonNull(node, "Null 'node' parameter").getProperties().put(HOLE_PADDING_PROPERTY, padding != 0 ? padding : null);
    }

    private static Rectangle toRectangle(Bounds bounds) {
        return toRectangle(bounds, 0);
    }

    /**
     * The padding grows the rectangle on every side. For example, bounds (10, 20, 100x50) with
     * padding 4 give (6, 16, 108x58).
     */
    private static Rectangle toRectangle(Bounds bounds, int padding) {
        return new Rectangle(bounds.getMinX() - padding, bounds.getMinY() - padding,
                             bounds.getWidth() + 2 * padding, bounds.getHeight() + 2 * padding);
    }


    public VeilSupport(final boolean spanAcrossWindows) {
        this(0.35, spanAcrossWindows);
    }

    public VeilSupport(final double alpha, final boolean spanAcrossWindows) {
        veiledRoot = new StackPane();
        // Every mouse event is consumed at the veil root, so nothing underneath, including the
        // hole, receives clicks while veiled.
        veiledRoot.addEventFilter(MouseEvent.ANY, event -> event.consume());
        veiledRoot.setId(VEILED_ROOT_ID);
        // Alpha is clamped to [0, 1]. For example, 1.5 becomes "rgba(0, 0, 0, 1.0)" and the
        // default 0.35 gives "rgba(0, 0, 0, 0.35)".
        veilStyle = "-fx-fill: rgba(0, 0, 0, " + Double.toString(Math.min(1.0, Math.max(0.0, alpha))) + ")";

        this.spanAcrossWindows = spanAcrossWindows;
    }

    public Parent getOriginalRoot() {
        return originalRoot;
    }

    /**
     * Veil the scene of the specified 'sceneChildNode'. If 'makeNodeVisible' is <code>true</code>, the
     * 'sceneChildNode' is left unveiled as a 'hole' in the veil.
     *
     * @param makeNodeVisible if <code>true</code>, the special 'hole-padding' <i>Node property</i> sets the padding offset
     */
    public void setVeiledScene(final Node sceneChildNode, final boolean makeNodeVisible) {
        // remember the 'sceneChildNode' and whether to visibly include it in the veil
        this.sceneChildNode = sceneChildNode;
        this.makeNodeVisible = makeNodeVisible;

        // now retrieve the scene of the 'sceneChildNode'
        Scene scene = sceneChildNode.getScene();
        // Calling again with a node in the same scene skips the re-rooting and only updates the
        // veil for the new node or hole flag.
        if (scene != veiledScene) {

            // The previous scene is restored only while it still has the veil root. If its root
            // was replaced elsewhere, it is left alone, and its menu is not re-enabled on this
            // path.
            if (veiledScene != null && veiledScene.getRoot() == veiledRoot) {
                veiledScene.widthProperty().removeListener(resizeListener);
                veiledScene.heightProperty().removeListener(resizeListener);

                Window sceneContainer = veiledScene.getWindow();
                if (SystemUtils.IS_OS_MAC && sceneContainer != null) {
                    sceneContainer.xProperty().removeListener(movedListener);
                    sceneContainer.yProperty().removeListener(movedListener);
                    veiledScreen = null;
                }

                // The original root is always child 0 of the veil root, and the veil shape is
                // child 1.
                Parent previousRoot = (Parent) veiledRoot.getChildren().get(0);
                veiledRoot.getChildren().remove(previousRoot);
                veiledScene.setRoot(previousRoot);
                enableApplicationMenu(veiledScene);

                // done with the veiled scene
                veiledScene = null;
                originalRoot = null;
            }

            if (scene != null) {
                disableApplicationMenu(scene);

                veiledScene = scene;
                originalRoot = veiledScene.getRoot();
                // Keeps the original root pinned to the top-left so the veil, which is also
                // top-left aligned and translated by its own minimum, lines up with scene
                // coordinates.
                StackPane.setAlignment(originalRoot, Pos.TOP_LEFT);
                veiledRoot.getChildren().clear();
                veiledRoot.getChildren().add(originalRoot);
                veiledScene.setRoot(veiledRoot);
                veiledScene.widthProperty().addListener(resizeListener);
                veiledScene.heightProperty().addListener(resizeListener);

                Window sceneContainer = veiledScene.getWindow();
                if (SystemUtils.IS_OS_MAC && sceneContainer != null) {
                    veiledScreen = WindowUtil.screenForTopLeft(veiledScene);
                    sceneContainer.xProperty().addListener(movedListener);
                    sceneContainer.yProperty().addListener(movedListener);
                }
            }
        }
        if (veiledScene != null) {
            updateVeil();
        }
    }

    /**
     * Register veiling/unveiling support for the specified 'window'. The <i>'scene child node'</i> to be unveiled
     * (see {@link #setVeiledScene(Node, boolean)}) should belong to the same <code>[Scene]</code> added to the 'window'.
     */
    public void installHandler(final Window window) {
        Objects.requireNonNull(window, "Null 'window' parameter.");
        // The window is stored before the duplicate-install check, so a rejected second call still
        // replaces the window used by the move listener.
        this.window = window;
        if (unveilHandler != null) {
            throw new IllegalStateException("'installHandler' method invoked before uninstalling the previous one.");
        }
        unveilHandler = e -> {
            if (veiled) {
                unveil();
                // Unveiling on hide also removes this handler, so each install reacts to one
                // hidden event that finds the scene veiled.
                uninstallHandler(window);
            } else {
                veiled = true;
            }
        };
        window.setOnHidden(unveilHandler);
    }

    public void uninstallHandler(final Window window) {
        unveil();
        if (spanAcrossWindows) {
            veiled = false;
        }
        // setOnHidden registers through the onHidden property, so removeEventHandler may not
        // detach it; the handler field is cleared regardless.
        Objects.requireNonNull(window, "Null 'window' parameter.").removeEventHandler(WindowEvent.WINDOW_HIDDEN, unveilHandler);
        unveilHandler = null;
    }

    /** Immediately remove the veil from the scene. */
    public void unveil() {
        // A no-op unless the scene currently has the veil root, as its root or inside a veil put up
        // later, so repeated calls and calls before any veiling are harmless.
        if (veiledScene != null && veiledRoot.getScene() == veiledScene) {
            veiledScene.widthProperty().removeListener(resizeListener);
            veiledScene.heightProperty().removeListener(resizeListener);

            if (SystemUtils.IS_OS_MAC) {
                Window sceneContainer = veiledScene.getWindow();
                if (sceneContainer != null) {
                    sceneContainer.xProperty().removeListener(movedListener);
                    sceneContainer.yProperty().removeListener(movedListener);
                    veiledScreen = null;
                }
            }

            Parent previousRoot = (Parent) veiledRoot.getChildren().get(0);
            veiledRoot.getChildren().remove(previousRoot);
            if (veiledScene.getRoot() == veiledRoot) {
                veiledScene.setRoot(previousRoot);
            } else {
                // a veil put up later wraps this one as its child 0: the original root takes its place
                ((StackPane) veiledRoot.getParent()).getChildren().set(0, previousRoot);
            }
            enableApplicationMenu(veiledScene);

            // done with the veiled scene
            veiledScene = null;
            originalRoot = null;
        }
    }

    /** Rebuild the veil shape over the original root, cutting out the hole if requested. */
    private void updateVeil() {

        // First get the actual bounds of the original scene graph root item
        // this uses the 'localToScene' method to get the proper corner offsets (if any)
        // in terms of the top-level scene, even if current Node is not the scene's root
        Parent oldRoot = (Parent) veiledRoot.getChildren().get(0);
        // Scene coordinates are used so the veil covers the root's actual on-screen area even when
        // it is offset inside the scene.
        Rectangle oldRootBounds = toRectangle(oldRoot.localToScene(oldRoot.getBoundsInLocal()));

        Shape veil = oldRootBounds;
        if (makeNodeVisible) {
            // now subtract the 'sceneChildNode' bounds, including its 'hole-padding', from the veil
            Rectangle holeBounds =
                    toRectangle(sceneChildNode.localToScene(sceneChildNode.getBoundsInLocal()), getHolePadding(sceneChildNode));
            // With zero padding, the hole is exactly the node's scene bounds.
            veil = Shape.subtract(oldRootBounds, holeBounds);
        }
        veil.setStyle(veilStyle);
        StackPane.setAlignment(veil, Pos.TOP_LEFT);

        // and translate the veil
        veil.setTranslateX(veil.getBoundsInLocal().getMinX());
        veil.setTranslateY(veil.getBoundsInLocal().getMinY());

        // finally set the new veil
        if (veiledRoot.getChildren().size() == 1) {
            veiledRoot.getChildren().add(veil);
        } else {
            veiledRoot.getChildren().set(1, veil);
        }

        if (!spanAcrossWindows) {
            veiled = true;
        }
    }

}
