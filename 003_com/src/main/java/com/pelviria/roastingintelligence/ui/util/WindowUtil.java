/*
 * Static helpers for building and showing alert dialogs, finding which screen a window or stage is
 * on, and sizing stages to fit that screen; the class keeps no state. The alert builders share one
 * flow: the short overloads delegate with null arguments to one of two full versions, and
 * showAlert builds its dialog through createTextFlowAlert, styles the OK button by alert type,
 * then places it with center(Stage, Dialog). The geometry helpers build on each other:
 * getScreenBounds feeds getSafeScreenBounds, which feeds getSafeWidth, getSafeHeight and
 * showSafeStage. VeilSupport uses screenForTopLeft to detect when a veiled window's top-left
 * corner moves onto a different screen.
 */
package com.pelviria.roastingintelligence.ui.util;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.ui.JavaFxController;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import java.net.UnknownHostException;
import java.util.Objects;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;

public final class WindowUtil {

    /**
     * Minimum width of the dialog pane built by createProgressAlert.
     */
    public static final double ALERT_MIN_WIDTH = 300;

    /**
     * Marker value for showSafeStage: a preferred size exactly equal to 1 is read as "use the mean
     * of minimum and maximum", never as a size of 1.
     */
    public static final double SAFE_SIZE_MEAN = 1D;

    /**
     * Marker value for showSafeStage: a preferred size of exactly 0 is read as "use the minimum
     * size".
     */
    public static final double SAFE_SIZE_MINIMUM = 0D;

    /**
     * Marker value for showSafeStage: the size is only set when it is greater than this, so -1 and
     * anything below it keep the stage's current size.
     */
    public static final double SAFE_SIZE_PREFERRED = -1;

    /**
     * Positions the dialog on WINDOW_SHOWN, when its own width and height are known. Example:
     * stage x=100, width 800, dialog width 400 gives x = 100 + 400 - 200 = 300. Returns the same
     * dialog so calls can be chained, as in showAlert.
     */
    public static <T> Dialog<T> center(Stage stage, Dialog<T> dialog) {
        dialog.initOwner(stage);

        // Read after initOwner, from the dialog pane's scene, which the filter below is attached
        // to.
        Window window = dialog.getDialogPane().getScene().getWindow();
        window.addEventFilter(WindowEvent.WINDOW_SHOWN, e -> {
            dialog.setX(stage.getX() + stage.getWidth() / 2 - dialog.getWidth() / 2);
            dialog.setY(stage.getY() + stage.getHeight() / 2 - dialog.getHeight() / 2);
        });
        return dialog;
    }

    /**
     * Without an owner, centers on the screen; otherwise centers on the owner using the stage's
     * current width and height, so those should already be set.
     */
    public static void center(Stage stage) {
        Objects.requireNonNull(stage, "Null 'stage' parameter");
        Window owner = stage.getOwner();
        if (owner == null) {
            stage.centerOnScreen();
        } else {
            // Example: owner x=0, width 1000, stage width 400 gives x = 0 + 600 / 2 = 300.
            stage.setX(owner.getX() + (owner.getWidth() - stage.getWidth()) / 2);
            stage.setY(owner.getY() + (owner.getHeight() - stage.getHeight()) / 2);
        }
    }

    public static Alert createAlert(AlertType type, String title, String contentText, ButtonType... buttonTypes) {
        return createAlert(type, title, contentText, null, buttonTypes);
    }

    /**
     * The content text becomes the alert's plain content; the button style is applied only when it
     * is not blank.
     */
    public static Alert createAlert(AlertType type,
                                    String title,
                                    String contentText,
                                    String positiveButtonStyle,
                                    ButtonType... buttonTypes) {
        Alert alert = new Alert(type, contentText, buttonTypes);
        alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY); // now without fixed minimum height
        alert.setTitle(title);
        alert.setHeaderText(null);
        if (StringUtils.isNotBlank(positiveButtonStyle)) {
            JavaFxUtil.applyButtonStyles(alert, positiveButtonStyle);
        }
        JavaFxUtil.setDefaultLineSpacing(alert.getDialogPane());
        return alert;
    }

    /**
     * Combines optional HTML-like text and an optional node: text plus node are stacked in a VBox
     * 16 pixels apart, text alone becomes a TextFlow, a node alone is used as is, and with neither
     * the pane's content is left untouched.
     */
    public static Alert createAlert(AlertType type,
                                    String title,
                                    String contentText,
                                    Node furtherContentNode,
                                    String positiveButtonStyle,
                                    ButtonType... buttonTypes) {
        // Content text is passed as null here because the content node is set below instead.
        Alert alert = new Alert(type, null, buttonTypes);
        alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY); // now without fixed minimum height
        alert.setTitle(title);
        alert.setHeaderText(null);
        boolean validContentText = StringUtils.isNotBlank(contentText);
        boolean validContentNode = furtherContentNode != null;
        if (validContentText || validContentNode) {
            Node content = furtherContentNode;
            if (validContentText) {
                TextFlow tf = new TextFlow(JavaFxUtil.parseHtmlToTextNodes(contentText).toArray(new Node[0]));
                if (validContentNode) {
                    VBox vbox = new VBox();
                    vbox.setSpacing(16.0);
                    vbox.getChildren().addAll(tf, furtherContentNode);
                    content = vbox;
                } else {
                    content = tf;
                }
            }
            alert.getDialogPane().setContent(content);
        }
        if (StringUtils.isNotBlank(positiveButtonStyle)) {
            JavaFxUtil.applyButtonStyles(alert, positiveButtonStyle);
        }
        JavaFxUtil.setDefaultLineSpacing(alert.getDialogPane());
        return alert;
    }

    public static Alert createTextFlowAlert(AlertType type, String title, String contentText) {
        return createTextFlowAlert(type, title, contentText, null);
    }

    /**
     * Goes through the node-based overload with no extra node, so the text is parsed into a
     * TextFlow instead of being shown as plain text.
     */
    public static Alert createTextFlowAlert(AlertType type,
                                            String title,
                                            String contentText,
                                            String positiveButtonStyle) {
        return createAlert(type, title, contentText, null, positiveButtonStyle);
    }

    /**
     * Builds, but does not show, a dialog with an endless progress bar; the owner is optional.
     */
    public static Alert createProgressAlert(Stage owner, String headerText, Runnable onCloseCallback) {
        ProgressBar progressBar = new ProgressBar();
        progressBar.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
        Alert alert = new Alert(AlertType.NONE);
        if (owner != null) {
            alert.initOwner(owner);
        }
        alert.setResizable(false);
        alert.setHeaderText(headerText);
        alert.getDialogPane().setMinWidth(ALERT_MIN_WIDTH);
        alert.getDialogPane().getStylesheets().add(JavaFxController.STYLE_SHEET);
        alert.getDialogPane().setContent(progressBar);
        // A Cancel button is added only when there is a callback, and closing the dialog runs that
        // callback.
        if (onCloseCallback != null) {
            alert.getDialogPane().getButtonTypes().add(ButtonType.CANCEL);
            alert.setOnCloseRequest(e -> onCloseCallback.run());
        }
        JavaFxUtil.applyButtonStyles(alert);
        JavaFxUtil.setDefaultLineSpacing(alert.getDialogPane());
        return alert;
    }

    /**
     * Example: container 0,0,1920x1080 with an 800x600 stage gives (560, 240).
     */
    public static Point2D getCenteredPosition(Stage stage, Rectangle2D containerBounds) {
        double x = containerBounds.getMinX();
        double y = containerBounds.getMinY();
        x = x + containerBounds.getWidth() / 2 - stage.getWidth() / 2;
        y = y + containerBounds.getHeight() / 2 - stage.getHeight() / 2;
        return new Point2D(x, y);
    }

    /**
     * Uses the visual bounds of the first screen containing the stage's top-left corner, falling
     * back to the primary screen when the stage is null or that corner is on no screen.
     */
    public static Rectangle2D getScreenBounds(Stage stage) {
        Rectangle2D screenBounds = null;
        if (stage != null) {
            for (Screen screen : Screen.getScreens()) {
                if (screen.getBounds().contains(stage.getX(), stage.getY())) {
                    screenBounds = screen.getVisualBounds();
                    break;
                }
            }
        }
        if (screenBounds == null) {
            screenBounds = Screen.getPrimary().getVisualBounds();
        }
        return screenBounds;
    }

    /**
     * Shrinks the bounds by the padding on both sides. Example: visual bounds 0,0,1920x1040 with
     * padding 32 and 32 gives 32,32,1856x976. Padding larger than half the screen makes a negative
     * size, which Rectangle2D rejects with an exception.
     */
    public static Rectangle2D getSafeScreenBounds(Stage stage, double horizontalPadding, double verticalPadding) {
        Rectangle2D screenBounds = getScreenBounds(stage);
        return new Rectangle2D(screenBounds.getMinX() + horizontalPadding, screenBounds.getMinY() + verticalPadding,
                               screenBounds.getWidth() - horizontalPadding * 2, screenBounds.getHeight() - verticalPadding * 2);
    }

    /**
     * Caps the requested height at the screen's visual height less twice the vertical padding; the
     * horizontal padding is zero here, since only the height is used.
     */
    public static double getSafeHeight(double height, Stage stage, double verticalPadding) {
        return Math.min(height, getSafeScreenBounds(stage, 0.0, verticalPadding).getHeight());
    }

    public static double getSafeWidth(double width, Stage stage, double horizontalPadding) {
        return Math.min(width, getSafeScreenBounds(stage, horizontalPadding, 0.0).getWidth());
    }

    /**
     * Centers within the parent stage's rectangle when there is one, otherwise within the visual
     * bounds of the stage's own screen.
     */
    public static Point2D getScreenPosition(Stage stage, Stage parentStage) {
        if (parentStage != null) {
            return getCenteredPosition(stage,
                                       new Rectangle2D(parentStage.getX(), parentStage.getY(),
                                                       parentStage.getWidth(), parentStage.getHeight()));
        } else {
            return getCenteredPosition(stage, getScreenBounds(stage));
        }
    }

    /**
     * Returns the first screen the window overlaps, or the primary screen when the window is null
     * or overlaps none.
     */
    public static Screen screenFor(Window window) {
        return window == null ? Screen.getPrimary()
                              : screensFor(window).stream().filter(Objects::nonNull)
                                                   .findFirst().orElse(Screen.getPrimary());
    }

    /**
     * This methods returns all screens that contain areas belonging to this <i>JavaFX window</i>.
     */
    public static ObservableList<Screen> screensFor(final Window window) {
        // Returns an empty list for a null window.
        return window == null ? FXCollections.observableArrayList()
                              : Screen.getScreensForRectangle(window.getX(), window.getY(),
                                                              window.getWidth(), window.getHeight());
    }

    /**
     * This methods returns the <code>[Screen]</code> which contains the top-left corner of the window of this
     * <i>JavaFX Scene</i>, or <code>null</code> if there is none.
     */
    public static Screen screenForTopLeft(final Scene scene) {
        // Returns null when the scene, its window, or a screen containing the window's top-left
        // corner is missing; VeilSupport compares this against the screen it remembered.
        if (scene != null) {
            Window sceneContainer = scene.getWindow();
            if (sceneContainer != null) {
                return Screen.getScreens().stream().filter(s -> s.getBounds().contains(sceneContainer.getX(), sceneContainer.getY()))
                        .findFirst().orElse(null);
            }
        }
        return null;
    }

    /**
     * Only a Stage has these setters; other Window types are ignored without error, as in the two
     * methods below.
     */
    public static void setWindowMinWidth(Window window, double minWidth) {
        if (window instanceof Stage) {
            ((Stage) window).setMinWidth(minWidth);
        }
    }

    public static void setWindowMinHeight(Window window, double minHeight) {
        if (window instanceof Stage) {
            ((Stage) window).setMinHeight(minHeight);
        }
    }

    public static void setWindowMaxHeight(Window window, double maxHeight) {
        if (window instanceof Stage) {
            ((Stage) window).setMaxHeight(maxHeight);
        }
    }

    /**
     * Shows the alert modally through showAndWait, so the call blocks until the user closes it.
     */
    public static void showAlert(AlertType type, Stage stage, String title, String contentText) {
        Alert alert = createTextFlowAlert(type, title, contentText);
        switch (type) {
            case ERROR:
                JavaFxUtil.applyButtonStyles(alert, ButtonType.OK, "button--error");
                break;
            case WARNING:
                JavaFxUtil.applyButtonStyles(alert, ButtonType.OK, "button--warning");
                break;
            case CONFIRMATION:
                // Confirmation alerts are reduced to one OK button; the method returns nothing, so
                // the user's choice is not passed back.
                alert.getButtonTypes().setAll(ButtonType.OK);
                JavaFxUtil.applyButtonStyles(alert, ButtonType.OK, "button--primary");
                break;
            default:
                JavaFxUtil.applyButtonStyles(alert);
        }
        alert.getDialogPane().getStylesheets().add(JavaFxController.STYLE_SHEET);
        if (stage != null) {
            // The width limit is at least 800 or half the stage width. Example: a 2000-wide stage
            // gives 1000, a 1200-wide stage gives 800.
            alert.getDialogPane().setMaxWidth(Math.max(800.0, stage.getWidth() / 2.0));
            center(stage, alert).showAndWait();
        } else {
            alert.getDialogPane().setMaxWidth(800.0);
            alert.showAndWait();
        }
    }

    public static void showSetupAlert(Stage stage,
                                      Class<? extends MeasurementSourceFactory> sourceFactoryClass,
                                      Exception ex) {
        // The exception is appended through its toString, which gives its class name and message.
        showAlert(AlertType.ERROR, stage, m_("Error setting up measurement source"),
                  m_("Error setting up measurement source: {0}", m_(sourceFactoryClass.getSimpleName())) +
                        "\n\n" + ex);
    }

    /**
     * Overloads are chosen by the argument's declared type, so an UnknownHostException held in an
     * Exception variable goes to the overload above.
     */
    public static void showSetupAlert(Stage stage,
                                      Class<? extends MeasurementSourceFactory> sourceFactoryClass,
                                      UnknownHostException ex) {
        showAlert(AlertType.ERROR, stage, m_("Unknown host!"),
                  m_("Error setting up measurement source: {0}", m_(sourceFactoryClass.getSimpleName())) + "\n\n" +
                        m_("Unknown host: {0}", ex.getLocalizedMessage()));
    }

    public static void showSetupAlert(Stage stage, LinkageError e) {
        showAlert(AlertType.ERROR, stage, m_("Error loading native library!"),
                  e.getClass().getSimpleName() + ": " + e.getLocalizedMessage());
    }

    /**
     * Sizes the specified 'stage' to fit the safe bounds of its owner's screen, then shows and centers it.
     * A preferred size of {@link #SAFE_SIZE_MINIMUM} uses the minimum size, {@link #SAFE_SIZE_MEAN} the mean of
     * minimum and maximum size, and {@link #SAFE_SIZE_PREFERRED} keeps the stage's own size.
     */
    public static void showSafeStage(Stage stage,
                                     double minimumWidth,
                                     double minimumHeight,
                                     double preferredWidth,
                                     double preferredHeight,
                                     double padding) {
        // A null owner is fine and makes the screen helpers use the primary screen; an owner that
        // is not a Stage fails this cast.
        Stage ownerStage = (Stage) stage.getOwner();

        double minWidth = getSafeWidth(minimumWidth, ownerStage, padding);
        double minHeight = getSafeHeight(minimumHeight, ownerStage, padding);

        // The maximum size always uses a fixed 32 padding, independent of the 'padding' parameter
        // used for the minimum sizes.
        Rectangle2D safeScreenBounds = getSafeScreenBounds(ownerStage, 32, 32);
        double maxWidth = safeScreenBounds.getWidth();
        double maxHeight = safeScreenBounds.getHeight();

        stage.setMinWidth(minWidth);
        stage.setMinHeight(minHeight);
        stage.setMaxWidth(maxWidth);
        stage.setMaxHeight(maxHeight);

        // Temporary position at the safe area's corner; centerOnScreen after show moves the stage.
        stage.setX(safeScreenBounds.getMinX());
        stage.setY(safeScreenBounds.getMinY());

        // Example with min 400 and max 1856: preferred 0 gives 400, 1 gives 1128, -1 keeps the
        // current width, and 3000 is clamped to 1856 below.
        double width = preferredWidth == SAFE_SIZE_MINIMUM ? minWidth
                                                           : (preferredWidth == SAFE_SIZE_MEAN ? (minWidth + maxWidth) / 2 : preferredWidth);
        double height = preferredHeight == SAFE_SIZE_MINIMUM ? minHeight
                                                             : (preferredHeight == SAFE_SIZE_MEAN ? (minHeight + maxHeight) / 2 : preferredHeight);

        // On Windows, size and show the stage on a later pulse
        if (SystemUtils.IS_OS_WINDOWS) {
            // The method therefore returns before the stage is sized and shown on Windows; the
            // values used here were already worked out above.
            Platform.runLater(() -> {
                if (width > SAFE_SIZE_PREFERRED) {
                    stage.setWidth(Math.min(maxWidth, Math.max(minWidth, width)));
                }
                if (height > SAFE_SIZE_PREFERRED) {
                    stage.setHeight(Math.min(maxHeight, Math.max(minHeight, height)));
                }
                stage.show();
                stage.centerOnScreen();
            });
        } else {
            if (width > SAFE_SIZE_PREFERRED) {
                stage.setWidth(Math.min(maxWidth, Math.max(minWidth, width)));
            }
            if (height > SAFE_SIZE_PREFERRED) {
                stage.setHeight(Math.min(maxHeight, Math.max(minHeight, height)));
            }
            stage.show();
            stage.centerOnScreen();
        }
    }

    private WindowUtil() {
    }
}
