package com.pelviria.roastingintelligence.ui;

import com.pelviria.roastingintelligence.ui.components.HyperlinkText;
import com.pelviria.roastingintelligence.ui.util.DelegatingBuilderFactory;
import com.pelviria.util.model.Unit;
import com.sun.javafx.print.Units;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.MethodInfoList;
import io.github.classgraph.ScanResult;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MultipleSelectionModel;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.control.skin.ListViewSkin;
import javafx.scene.control.skin.VirtualFlow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.InputMethodEvent;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.BuilderFactory;
import javafx.util.Duration;
import javafx.util.converter.IntegerStringConverter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.Validate;
import org.pelviria.roastingintelligence.util.Messages;
import org.girod.javafx.svgimage.LoaderParameters;
import org.girod.javafx.svgimage.SVGImage;
import org.girod.javafx.svgimage.SVGLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JavaFxUtil {

    /** The converter to string integers, e.g. for property bindings */
    public static final IntegerStringConverter INTEGER_STRING_CONVERTER = new IntegerStringConverter();

    private static final Pattern TAG_PATTERN = Pattern.compile("<(/?)(\\p{Alpha}+)([^>]*)>");
    private static final Pattern STYLE_PATTERN = Pattern.compile("style=\"([^\"]*)\"");
    private static final Pattern HREF_PATTERN = Pattern.compile("href=\"([^\"]*)\"");

    private static final String LINE_SPACING_CHILDREN_KEY = "lineSpacingChildren";

    private static final String LENGTH_LIMIT_IME_COMPOSITION_ACTIVE_PROPERTY =
        JavaFxUtil.class.getName() + ".lengthLimitImeCompositionActive";

    private static final String LENGTH_LIMIT_IME_HANDLER_INSTALLED_PROPERTY =
        JavaFxUtil.class.getName() + ".lengthLimitImeHandlerInstalled";

    /** The logger to use */
    private static final Logger LOGGER = LoggerFactory.getLogger(JavaFxUtil.class);

    /** Indicates whether touch screen events have been detected */
    private static volatile boolean touchScreenDetected;

    /** Path to the monospace font package (TTF format) */
    public static final URL FONT_MONOSPACE_URL = JavaFxUtil.class.getResource("/fonts/NotoMono-Regular.ttf");

    private static final int[] ICON_RESOLUTIONS = { 16, 32, 48, 64, 96, 128, 256, 512, 1024 };

    /** The content divider class name is not accessible so better use this string based check */
    private static final String CONTENT_DIVIDER_CLASS_NAME = "javafx.scene.control.skin.SplitPaneSkin$ContentDivider";

    /** Standard colors for chart series */
    public static final Color BLUE = Color.rgb(51, 102, 204);
    public static final Color RED = Color.rgb(220, 57, 18);
    public static final Color ORANGE = Color.rgb(255, 153, 0);
    public static final Color GREEN = Color.rgb(16, 150, 24);
    public static final Color PURPLE = Color.rgb(153, 0, 153);

    public static final Color[] COLORS = { BLUE, RED, ORANGE, GREEN, PURPLE, Color.rgb(0, 153, 198), Color.rgb(221, 68, 119), Color.rgb(102, 170, 0),
            Color.rgb(184, 46, 46), Color.rgb(49, 99, 149) };

    /** Colors for warnings and errors that match the standard color sets above */
    public static final Color WARNING = Color.rgb(145, 113, 63);
    public static final Color ERROR = Color.rgb(145, 63, 69);

    /** Line spacing to be applied globally on UI labels, text nodes and text flows */
    public static final double LINE_SPACING_FACTOR = 0.175;

    /** Button types that represent positive user actions, e.g. applying or saving changes */
    private static final ButtonType[] BUTTON_TYPES_POSITIVE = new ButtonType[] { ButtonType.APPLY, ButtonType.OK, ButtonType.YES, ButtonType.FINISH };

    /** Button types that represent negative user actions, e.g. un-doing or canceling changes */
    private static final ButtonType[] BUTTON_TYPES_NEGATIVE = new ButtonType[] { ButtonType.CANCEL, ButtonType.CLOSE, ButtonType.NO };

    /** The format to apply for displaying date time information */
    private static DateFormat dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

    /** The format to apply for displaying date information */
    private static DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

    /** The format to apply for displaying time information */
    private static DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

    /** Builder factory to use */
    private static BuilderFactory builderFactory = new DelegatingBuilderFactory();

    public static NodeOrientation getNodeOrientation() {
        return NodeOrientation.LEFT_TO_RIGHT;
    }

    public static boolean isTouchScreenDetected() {
        return touchScreenDetected;
    }

    public static void setTouchScreenDetected(boolean touchScreenDetected) {
        JavaFxUtil.touchScreenDetected = touchScreenDetected;
    }

    /**
     * Creates a new instance of <code>ColumnConstraints</code> with the given horizontal grow priority
     *
     * @param priority
     * the priority to assign
     * @return
     * a new instance of <code>ColumnConstraints</code>
     */
    public static ColumnConstraints newColumnConstraints(Priority priority) {
        ColumnConstraints cc = new ColumnConstraints();
        cc.setHgrow(priority);
        return cc;
    }

    /**
     * Checks if the given node is an ancestor of another node.
     *
     * @param ancestorCandidate
     * node to check if it is an ancestor
     * @param node
     * node to check as child
     * @return
     * <code>true</code> if the given ancestorCandidate is an ancestor of node
     */
    public static boolean isAncestor(Node ancestorCandidate, Node node) {
        if (ancestorCandidate == null) {
            return false;
        }
        // Walk the parent chain of the given node and compare equality with
        // ancestorCandidate. If the parents match, we found the ancestor node.
        Node n = node;
        while (n != null) {
            n = n.getParent();
            if (n == ancestorCandidate) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a handler to double click events on the specified divider of the
     * given {@code SplitPane}.
     *
     * @param splitPane
     * split pane to add the double click listener
     * @param dividerIndex
     * index of the divider to add the double click listener
     * @param handler
     * the handler to execute when a double click on the specified
     * divider is detected
     * @return
     * the resulting event handler
     */
    public static EventHandler<MouseEvent> addDividerDoubleClickHandler(SplitPane splitPane, int dividerIndex, Runnable handler) {

        Objects.requireNonNull(splitPane, "Null 'splitPane' parameter");
        Objects.requireNonNull(handler, "Null 'handler' parameter");
        Validate.isTrue(dividerIndex >= 0, "Negative 'dividerIndex' parameter");

        EventHandler<MouseEvent> eventHandler = (MouseEvent event) -> {

            // Execute the runnable passed to this method if the specified divider is double clicked
            if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2 && (event.getTarget() instanceof Node)
                    && dividerIndex < splitPane.getDividers().size()) {

                Node target = (Node) event.getTarget();
                String skinDividerClassName = JavaFxUtil.CONTENT_DIVIDER_CLASS_NAME;
                // A click may land on the divider itself or on one of its children, such as the
                // grabber, so the parent is tried when the target is not the divider.
                Node targetParent = skinDividerClassName.equals(target.getClass().getName()) ? target : target.getParent();

                if (targetParent != null) {

                    String className = targetParent.getClass().getName();
                    // The divider class is not public, so its getDivider method is found by a
                    // class scan with visibility ignored and invoked reflectively. A scan runs on
                    // every qualifying double click.
                    try (ScanResult scanResult = new ClassGraph()
                        .enableClassInfo()
                            .enableMethodInfo()
                            .enableSystemJarsAndModules()
                            .ignoreClassVisibility()
                            .ignoreMethodVisibility()
                            .acceptClasses(className)
                            .scan()) {

                        ClassInfo classInfo = scanResult.getClassInfo(className);
                        MethodInfoList methodInfoList = classInfo.getMethodInfo("getDivider");

                        // When the clicked node has no getDivider method, for example a
                        // non-divider parent, the click is ignored.
                        if (!methodInfoList.isEmpty()) {

                            Method method = methodInfoList.get(0).loadClassAndGetMethod();
                            method.setAccessible(true);

                            SplitPane.Divider clickedDivider = (SplitPane.Divider) method.invoke(targetParent);

                            // Identity comparison with the divider at dividerIndex ensures only
                            // the requested divider triggers the handler.
                            if (clickedDivider == splitPane.getDividers().get(dividerIndex)) {
                                handler.run();
                            }
                        }
                    }
                    catch (Exception ex) {
                        LOGGER.warn("Error invoking method 'getDivider' on {}: {}", className, ex.getMessage());
                    }
                }
            }
        };

        // Registered as event filter, not as event handler
        splitPane.addEventFilter(MouseEvent.MOUSE_CLICKED, eventHandler);

        return eventHandler;
    }

    /**
     * Convenient method to convert from JAVA AWT Color to JAVA FX Color
     * Both have different independent class so we need to do it manually
     *
     * @param awtColor
     * the AWT color to convert
     * @return
     * the corresponding JavaFX color
     */
    public static Color colorFromAwt(java.awt.Color awtColor) {
        // AWT alpha is 0..255 while JavaFX opacity is 0..1, hence the division. Example: alpha 128
        // gives about 0.502.
        return Color.rgb(awtColor.getRed(), awtColor.getGreen(), awtColor.getBlue(), (double) awtColor.getAlpha() / 255);
    }

    public static java.awt.Color colorToAwt(Color jfxColor) {
        // JavaFX components are already 0..1 doubles, matching the float constructor of the AWT
        // color.
        return new java.awt.Color((float) jfxColor.getRed(), (float) jfxColor.getGreen(), (float) jfxColor.getBlue(), (float) jfxColor.getOpacity());
    }

    /**
     * Converts a <code>JavaFX Color</code> instance to a 3 Byte (RGB) hex string, ignoring its opacity
     */
    public static String colorToHexString(Color color) {
        // Color.hashCode packs RGBA into one int with alpha in the low byte; the unsigned shift by
        // 8 drops alpha and leaves RGB. Left padding restores leading zeros, e.g. rgb(0, 0, 255)
        // gives "0000ff".
        return StringUtils.leftPad(Integer.toHexString(color.hashCode() >>> 8), 6, "0");
    }

    /** Formats the given date to a string representation */
    public static String formatDateTime(Date date) {
        return dateTimeFormat.format(date);
    }

    /** Formats the given date to a string representation */
    public static String formatDate(Date date) {
        return dateFormat.format(date);
    }

    /** Formats the given time to a string representation */
    public static String formatTime(Date date) {
        return timeFormat.format(date);
    }

    /**
     * Places the given object as controller and root of the scene graph of its
     * accompanying FXML definition. The FXML definition matches the caller's class name
     * (or the name of one of its super classes) and must be located next to its class on the classpath, e.g.
     * </p>
     * <code>utilities/utilities/ui/MainView.java</code>
     * </p>
     * <code>utilities/utilities/ui/MainView.fxml</code>
     *
     * @param component
     * the component used as root and controller
     */
    public static void loadComponent(Object component) {

        Class<? extends Object> componentClass = component.getClass();
        URL fxmlResource = null;

        // Loop up the class hierarchy until a fxml resource has been found
        do {
            String template = componentClass.getSimpleName() + ".fxml";
            fxmlResource = componentClass.getResource(template);
            componentClass = componentClass.getSuperclass();
        }
        while (fxmlResource == null);

        // Wrapping the messages bundle means a missing key resolves to the key text instead of
        // failing the FXML load.
        FXMLLoader fxmlLoader = new FXMLLoader(fxmlResource, new JavaFxUtil.FailSafeResourceBundle(Messages.getBundle()));
        fxmlLoader.setBuilderFactory(builderFactory);
        fxmlLoader.setRoot(component);
        fxmlLoader.setController(component);
        try {
            fxmlLoader.load();
        }
        catch (IOException ex) {
            // An IOException is rethrown as an Error, so callers are not forced to handle a load
            // failure of a bundled view.
            throw new Error("Error loading " + component.getClass().getSimpleName(), ex);
        }
    }

    /**
     * Finds the parent node of the given type for the given leaf node.
     *
     * @param leaf
     * the leaf node
     * @return
     * the parent with the given type or <code>null</code> if none could be found
     */
    @SuppressWarnings("unchecked")
    public static <T extends Parent> T findParent(Node leaf, Class<T> parentType) {

        Parent parent = leaf.getParent();
        while (parent != null) {
            if (parentType.isAssignableFrom(parent.getClass())) {
                return (T) parent;
            }
            parent = parent.getParent();
        }

        return null;
    }

    /**
     * Returns all children (direct and indirect) of the <code>rootNode</code> as a stream.
     *
     * @param <T>
     * the type of the children to search
     * @param rootNode
     * the root or parent
     * @return
     * a stream containing the children or an empty stream if none exist or this is not a parent
     */
    @SuppressWarnings("unchecked")
    public static <T extends Node> Stream<T> newRecursiveChildrenStream(Parent rootNode, Class<T> nodeType) {

        // For a scroll pane its content is used as the only child
        ObservableList<Node> children = rootNode instanceof ScrollPane
                ? FXCollections.singletonObservableList(((ScrollPane) rootNode).getContent())
                : rootNode.getChildrenUnmodifiable();
        Stream<T> recursiveStream = children.stream().flatMap(c -> {
            if (c instanceof Parent) {
                Stream<T> childrenStream = newRecursiveChildrenStream((Parent) c, nodeType);
                // A parent is emitted before its descendants, giving a pre-order walk; a null type
                // matches every node.
                if (nodeType == null || nodeType.isAssignableFrom(c.getClass())) {
                    return Stream.concat(Stream.of((T) c), childrenStream);
                }
                return childrenStream;
            }
            return nodeType == null || nodeType.isAssignableFrom(c.getClass()) ? Stream.of((T) c) : Stream.empty();
        });

        return recursiveStream;
    }

    /**
     * Returns all children (direct and indirect) of the <code>rootNode</code> as a stream.
     *
     * @param rootNode
     * the root or parent
     * @return
     * a stream containing the children or an empty stream if none exist or this is not a parent
     */
    public static Stream<Node> newRecursiveChildrenStream(Parent rootNode) {
        return newRecursiveChildrenStream(rootNode, null);
    }

    /**
     * Reverses the order of buttons in all panes with the style class
     * <code>button-bar--reversable</code>. This is only done on Windows.
     *
     * @param rootNode
     * reference node from which to lookup all nodes
     */
    public static void reverseButtonBars(Parent rootNode) {

        // Button bars are only reversed on Windows
        if (!SystemUtils.IS_OS_WINDOWS) {
            return;
        }

        rootNode.lookupAll(".button-bar--reversable").forEach((n) -> {

            Pane buttonBar = (Pane) n;

            // Work on a copy of the children list since setAll replaces its content
            ArrayList<Node> buttons = new ArrayList<>(buttonBar.getChildren());
            Collections.reverse(buttons);
            buttonBar.getChildren().setAll(buttons);
        });
    }

    /**
     * Removes the row with the given index and moves all nodes below up by one row.
     *
     * @param gridPane
     * the grid pane to work on
     * @param rowIndex
     * index of row to remove (0-based)
     */
    public static void removeRow(GridPane gridPane, int rowIndex) {

        // Remove nodes at row index
        for (Iterator<Node> it = gridPane.getChildren().iterator(); it.hasNext();) {
            Node node = it.next();
            Integer r = GridPane.getRowIndex(node);
            r = r == null ? 0 : r;
            GridPane.setRowIndex(node, r);
            if (r == rowIndex) {
                it.remove();
            }
        }

        // Update row indexes of all following nodes
        for (Iterator<Node> it = gridPane.getChildren().iterator(); it.hasNext();) {
            Node node = it.next();
            Integer r = GridPane.getRowIndex(node);
            // Runs after matching nodes are removed, so only the rows below the removed one remain
            // with r >= rowIndex and move up by one.
            if (r >= rowIndex) {
                GridPane.setRowIndex(node, r - 1);
            }
        }
    }

    /**
     * Copies the given string to the system clipboard.
     *
     * @param string
     * the string to copy in the clipboard
     */
    public static void copyToClipboard(String string) {
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        content.putString(string);
        clipboard.setContent(content);
    }

    /**
     * Adds the given style class to all positive button types (e.g. <code>ButtonType.OK</code>)
     * available in the alert and the style <code>button--plain</code> to all
     * negative button types (e.g. <code>ButtonType.Cancel</code>).
     *
     * @param alert
     * the alert
     * @param positiveButtonStyle
     * the style to add to all positive button types
     */
    public static void applyButtonStyles(Alert alert, String positiveButtonStyle) {

        // Add positive button types
        for (ButtonType buttonType : BUTTON_TYPES_POSITIVE) {

            Node button = alert.getDialogPane().lookupButton(buttonType);
            if (button != null) {
                button.getStyleClass().add(positiveButtonStyle);
            }
        }

        // Add negative button types
        for (ButtonType buttonType : BUTTON_TYPES_NEGATIVE) {

            Node button = alert.getDialogPane().lookupButton(buttonType);
            if (button != null) {
                button.getStyleClass().add("button--plain");
            }
        }
    }

    /**
     * Adds the given style class to the positive button types (e.g. <code>ButtonType.OK</code>),
     * and the style <code>button--plain</code> to all
     * negative button types (e.g. <code>ButtonType.Cancel</code>).
     *
     * @param alert
     * the alert
     * @param positiveType
     * the positive button type to apply given style to
     * @param positiveButtonStyle
     * the style to add to all positive button types
     */
    public static void applyButtonStyles(Alert alert, ButtonType positiveType, String positiveButtonStyle) {

        // Add positive button type
        Node button = alert.getDialogPane().lookupButton(positiveType);
        if (button != null) {
            button.getStyleClass().add(positiveButtonStyle);
        }

        // Add negative button types
        for (ButtonType buttonType : BUTTON_TYPES_NEGATIVE) {

            button = alert.getDialogPane().lookupButton(buttonType);
            if (button != null) {
                button.getStyleClass().add("button--plain");
            }
        }

    }

    /**
     * Adds the style <code>button--primary</code> to all positive button types
     * available in the alert and the style <code>button--plain</code> to all
     * negative button types.
     *
     * @see #applyButtonStyles(Alert, String)
     *
     * @param alert
     * the alert
     */
    public static void applyButtonStyles(Alert alert) {
        JavaFxUtil.applyButtonStyles(alert, "button--primary");
    }

    /**
     * Sets an array of icons of different resolutions to the given stage.
     *
     * @param stage
     * the stage to set the icons on
     */
    public static void setIcons(Stage stage) {
        // Every resolution is loaded on its own, so a missing icon is logged and the others are
        // still added.
        for (int res : ICON_RESOLUTIONS) {
            String iconPath = String.format("/images/pelviria%sx%s.png", res, res);
            try {
                stage.getIcons().add(new Image(JavaFxUtil.class.getResourceAsStream(iconPath)));
            }
            catch (Exception ex) {
                LOGGER.error("Error loading icon {}", iconPath, ex);
            }
        }
    }

    /** Sets the text color of the given labeled to the given argument */
    public static void setTextColor(Labeled node, Color color) {
        // Color.toString yields "0xrrggbbaa"; characters 2 to 8 are the six RGB hex digits, so
        // opacity is dropped.
        String colorString = "#" + color.toString().substring(2, 8);
        node.setStyle("-fx-text-fill: " + colorString);
    }

    public static void setTextColor(Text node, Color color) {
        // Same "0xrrggbbaa" slicing as above; Text uses -fx-fill instead of -fx-text-fill.
        String colorString = "#" + color.toString().substring(2, 8);
        node.setStyle("-fx-fill: " + colorString);
    }

    /**
     * Loads the given resource as SVG formatted image.
     *
     * @param url
     * the image resource
     * @param styleClass
     * style class to set; may be <code>null</code>
     * @param scale
     * scale to apply using {@link SVGImage#setScaleX(double)} and
     * {@link SVGImage#setScaleY(double)}; if not greater than 0, no manual scaling is applied
     * @return
     * the SVGImage object
     */
    public static SVGImage loadSvg(URL url, String styleClass, double scale) {

        // Load default style sheet so all model color classes are properly applied
        LoaderParameters params = new LoaderParameters();
        // The application style sheet is passed to the loader so style classes inside the SVG
        // resolve.
        params.styleSheets = JavaFxController.STYLE_SHEET;

        // Scale line widths along with the image
        params.scale = scale;
        params.scaleLineWidth = true;

        SVGImage svgImage = SVGLoader.load(url, params);

        svgImage.getStyleClass().add("svg-image");
        if (styleClass != null) {
            svgImage.getStyleClass().add(styleClass);
        }

        // Scaling is applied to the node only for positive values; -1 from the overloads means no
        // node scaling, though the value still goes into params.scale.
        if (scale > 0) {
            svgImage.setScaleX(scale);
            svgImage.setScaleY(scale);
        }

        return svgImage;
    }

    /**
     * Loads the given resource as SVG formatted image without changing its
     * size.
     *
     * @param url
     * the image resource
     * @param styleClass
     * style class to set; may be <code>null</code>
     * @return
     * the SVGImage object
     */
    public static SVGImage loadSvg(URL url, String styleClass) {
        return loadSvg(url, styleClass, -1);
    }

    /**
     * Loads the given resource as SVG formatted image.
     *
     * @param url
     * the image resource
     * @param scale
     * scale to apply using {@link SVGImage#setScaleX(double)} and
     * {@link SVGImage#setScaleY(double)}; if not greater than 0, no manual scaling is
     * applied
     * @return
     * the SVGImage object
     */
    public static SVGImage loadSvg(URL url, double scale) {
        return loadSvg(url, null, scale);
    }

    /**
     * Loads the given resource as SVG formatted image without changing its
     * size.
     *
     * @param url
     * the image resource
     * @return
     * the SVGImage object
     */
    public static SVGImage loadSvg(URL url) {
        return loadSvg(url, (String) null);
    }

    /**
     * Squares the size of the given SVG image using the image's max dimension
     * and center the image horizontally and vertically.
     *
     * @param svgImage
     * the image
     * @return
     * the given image centered in a container if necessary
     */
    public static Parent squareImage(SVGImage svgImage) {

        double width = svgImage.getWidth();
        double height = svgImage.getHeight();

        // The longer side becomes the box size, so the result is square with the image unchanged.
        if (width < height) {
            return squareImage(svgImage, height);
        }

        if (width > height) {
            return squareImage(svgImage, width);
        }

        // Image is squared already so return it unchanged
        return svgImage;
    }

    /**
     * Squares the size of the given SVG image max dimension and center the
     * image horizontally and vertically. Does not squash or distort the image,
     * only add whitespace.
     *
     * @param icon
     * the image
     * @param size
     * the size to use for the box size in all dimensions
     * @return
     * the given image centered in a container if necessary
     */
    public static Parent squareImage(SVGImage icon, double size) {

        Validate.isTrue(size > 0, "Size must be greater than 0");

        if (icon == null) {
            return null;
        }

        // Exact double equality decides whether the icon can be returned unwrapped.
        if (icon.getWidth() == size && icon.getHeight() == size) {
            return icon;
        }

        // The box is fixed to size in both dimensions and centres the icon, adding whitespace
        // without scaling it.
        HBox graphics = new HBox(icon);
        graphics.setMinWidth(size);
        graphics.setMinHeight(size);
        graphics.setMaxWidth(size);
        graphics.setMaxHeight(size);
        graphics.setAlignment(Pos.CENTER);

        return graphics;
    }

    /**
     * Creates a context menu for the given node.
     * </p>
     * An existing previous context menu is hidden.
     * </p>
     * The context menu is removed when the context menu is hidden.
     *
     * @return
     * the new context menu
     */
    public static ContextMenu createContextMenu(Node owner) {

        ContextMenu contextMenu = new ContextMenu();
        contextMenu.setAutoHide(true);

        // Hides a menu still showing for this owner before the new one is created; the owner's
        // properties map keeps track of the visible menu.
        if (owner.getProperties().containsKey(ContextMenu.class)) {
            ((ContextMenu) owner.getProperties().get(ContextMenu.class)).hide();
        }

        // The menu is stored only once shown and removed when hidden, so the map holds only a
        // visible menu.
        contextMenu.setOnShown(e -> {
            owner.getProperties().put(ContextMenu.class, contextMenu);
        });

        contextMenu.setOnHidden(e -> {
            owner.getProperties().remove(ContextMenu.class);
        });

        return contextMenu;
    }

    /**
     * Adds a style to the given list, but only if the list does not contain the
     * style.
     *
     * @param styleClass
     * list of styles to operate on
     * @param style
     * style to add to the list
     */
    public static void addStyleIfNotPresent(ObservableList<String> styleClass, String style) {

        Objects.requireNonNull(styleClass, "Null `styleClass` parameter");
        Validate.notBlank(style, "Blank `style` parameter");

        if (!styleClass.contains(style)) {
            styleClass.add(style);
        }
    }

    /**
     * Replaces one or more style classes with a given replacement. If the
     * replacement is not present, it is added.
     *
     * @param styleClass
     * list of styles to operate on
     * @param replacement
     * style to add in case the list does not contain yet
     * @param styles
     * one or more styles to remove
     */
    public static void replaceStyles(ObservableList<String> styleClass, String replacement, String... styles) {

        Objects.requireNonNull(styleClass, "Null `styleClass` parameter");
        Validate.notBlank(replacement, "Blank `replacement` parameter");
        Validate.notEmpty(styles, "Empty `styles` parameter");

        styleClass.removeAll(styles);
        addStyleIfNotPresent(styleClass, replacement);
    }

    /**
     * Sets the given style recursively on all nodes in the given subtree.
     *
     * @param node
     * node to set the style
     * @param style
     * the style to set
     */
    public static void setStyleRecursively(Node node, String style) {

        node.setStyle(style);

        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {

                if (child instanceof Parent) {
                    setStyleRecursively((Parent) child, style);
                }
                else {
                    child.setStyle(style);
                }
            }
        }
    }

    /**
     * Binds the given button to the given property. Must be invoked
     * at latest once the whole JavaFX scene graph has been initialized
     * to work properly.
     * </p>
     * <code>property == true  =></code> graphic, text, tooltip and action is set using the given arguments<br>
     * <code>property == false =></code> previous graphic, text, tooltip and action is set
     *
     * @param button
     * the button to bind
     * @param property
     * the property to bind to the button control
     * @param image
     * the graphic to set when the property is set to <code>true</code>
     * @param text
     * the text to set when the property is set to <code>true</code>
     * @param action
     * the action to set when the property is set to <code>true</code>
     * @param tooltip
     * the tooltip to set when the property is set to <code>true</code>
     */
    public static void bindButtonToBoolean(Button button, BooleanProperty property, Node image, String text, EventHandler<ActionEvent> action, Tooltip tooltip) {

        // The button's current graphic, text, action and tooltip are read before binding and
        // become the values for false; after binding they can no longer be set directly.
        bindButtonToBoolean(button, property, image, text, action, tooltip, //
                button.getGraphic(), button.getText(), button.getOnAction(), button.getTooltip());

        // The button is only visible while the property is true
        button.visibleProperty().bind(property);
    }

    /**
     * Binds the given button to the given property. Must be invoked
     * at latest once the whole JavaFX scene graph has been initialized
     * to work properly.
     * </p>
     * <code>property == true  =></code> image1, text1 and action1 are set<br>
     * <code>property == false =></code> image2, text2 and action2 are set
     *
     * @param button
     * the button to bind
     * @param property
     * the property to bind to the button control
     * @param image1
     * the image to set when the property is set to <code>true</code>
     * @param text1
     * the text to set when the property is set to <code>true</code>
     * @param action1
     * the action to set when the property is set to <code>true</code>
     * @param tooltip1
     * the tooltip to set when the property is set to <code>true</code>
     * @param image2
     * the image to set when the property is set to <code>false</code>
     * @param text2
     * the text to set when the property is set to <code>false</code>
     * @param action2
     * the action to set when the property is set to <code>false</code>
     * @param tooltip2
     * the tooltip to set when the property is set to <code>false</code>
     */
    public static void bindButtonToBoolean(Button button, BooleanProperty property, Image image1, String text1, EventHandler<ActionEvent> action1,
            Tooltip tooltip1, Image image2, String text2, EventHandler<ActionEvent> action2, Tooltip tooltip2) {

        ImageView graphic1 = new ImageView(image1);
        ImageView graphic2 = new ImageView(image2);

        bindButtonToBoolean(button, property, graphic1, text1, action1, tooltip1, graphic2, text2, action2, tooltip2);
    }

    /**
     * Binds the given button to the given property. Must be invoked
     * at latest once the whole JavaFX scene graph has been initialized
     * to work properly.
     * </p>
     * <code>property == true  =></code> graphic1, text1, action1 and tooltip1 are set<br>
     * <code>property == false =></code> graphic2, text2, action2 and tooltip2 are set
     *
     * @param button
     * the button to bind
     * @param property
     * the property to bind to the button control
     * @param graphic1
     * the graphic to set as button graphic when the property is set to <code>true</code>
     * @param text1
     * the text to set when the property is set to <code>true</code>
     * @param action1
     * the action to set when the property is set to <code>true</code>
     * @param tooltip1
     * the tooltip to set when the property is set to <code>true</code>
     * @param graphic2
     * the graphic to set as button graphic when the property is set to <code>false</code>
     * @param text2
     * the text to set when the property is set to <code>false</code>
     * @param action2
     * the action to set when the property is set to <code>false</code>
     * @param tooltip2
     * the tooltip to set when the property is set to <code>false</code>
     */
    public static void bindButtonToBoolean(Button button, BooleanProperty property, Node graphic1, String text1, EventHandler<ActionEvent> action1,
            Tooltip tooltip1, Node graphic2, String text2, EventHandler<ActionEvent> action2, Tooltip tooltip2) {

        // Each binding depends only on the property, so all four attributes switch together when
        // it changes.
        button.graphicProperty().bind(Bindings.createObjectBinding(() -> property.get() ? graphic1 : graphic2, property));
        button.textProperty().bind(Bindings.createStringBinding(() -> property.get() ? text1 : text2, property));
        button.tooltipProperty().bind(Bindings.createObjectBinding(() -> property.get() ? tooltip1 : tooltip2, property));
        button.onActionProperty().bind(Bindings.createObjectBinding(() -> property.get() ? action1 : action2, property));
    }

    /**
     * Binds the style property to the given color property.
     *
     * @param style
     * the string style for which we are defining the color of
     * @param styleProperty
     * the style property to bind
     * @param colorProperty
     * the color to use in the style
     */
    public static void bindStyleToColor(String style, StringProperty styleProperty, ObjectProperty<Color> colorProperty) {

        // The color is written as six hex RGB digits, so opacity never reaches the style.
        styleProperty.bind(Bindings.createStringBinding(() -> String.format("%s: #%s", style, colorToHexString(colorProperty.get())), colorProperty));
    }

    /**
     * Selects the first toggle in the given toggle group whose user data
     * equals the given user data.
     *
     * @param toggleGroup
     * the toggle group to select the toggle in
     * @param userData
     * the user data we are looking for
     */
    public static void selectToggle(ToggleGroup toggleGroup, Object userData) {

        for (Toggle toggle : toggleGroup.getToggles()) {

            // userData must not be null; toggles whose user data is null are never selected.
            if (userData.equals(toggle.getUserData())) {
                toggleGroup.selectToggle(toggle);
                break;
            }
        }
    }

    /**
     * Configure the tooltips of all controls having one. See {@link #configureTooltip(Tooltip)}
     * for more details about the configuration applied.
     *
     * @param parent
     * the parent (or rootNode) having controls to configure
     */
    public static void configureTooltips(Parent parent) {
        newRecursiveChildrenStream(parent, javafx.scene.control.Control.class).filter(c -> c.getTooltip() != null).forEach(c -> configureTooltip(c.getTooltip()));
    }

    /**
     * Configures the given tooltip to be shown after a shorter delay.
     *
     * @param tooltip
     * the tooltip to configure
     */
    public static Tooltip configureTooltip(Tooltip tooltip) {

        // 400 ms replaces the default show delay of Tooltip.
        tooltip.setShowDelay(Duration.millis(400));

        return tooltip;
    }

    public static Units toPrintUnit(Unit unit) {

        // Only millimetres and inches map to print units; any other unit, including null, throws.
        if (Unit.MM.equals(unit)) {
            return Units.MM;
        }

        if (Unit.IN.equals(unit)) {
            return Units.INCH;
        }

        throw new IllegalArgumentException("Not a valid print unit: " + unit);
    }

    /**
     * Creates a property that turns <code>true</code> if the length of the
     * given {@code textInput} exceeds the given {@code maxLength} or
     * <code>false</code> otherwise.
     * </p>
     * Optionally sets a label to show the number of available characters.
     * The number will be negative if the value of {@code maxLength} is
     * exceeded.
     *
     * @param maxLength
     * maximum allowed length of input
     * @param textInput
     * input field to check length property of
     * @param availableChars
     * reference to a label used to display the remaining characters; may be
     * <code>null</code>; otherwise its style classes are adjusted depending
     * upon the returned property
     * @return
     * a boolean property that turns <code>true</code> or <code>false</code>
     */
    public static BooleanProperty createLengthOverrunProperty(int maxLength, TextInputControl textInput, Label availableChars) {

        Validate.isTrue(maxLength > 0, "`maxLength` parameter must be greater than 0");
        Objects.requireNonNull(textInput, "Null 'textInput' parameter");

        BooleanProperty lengthOverrun = new SimpleBooleanProperty();

        textInput.lengthProperty().addListener((observable, oldValue, newValue) -> {

            // A null length is treated as 0. The remaining count becomes negative once over the
            // limit. Example: limit 10 and 12 characters gives -2.
            int chars = maxLength - (newValue != null ? newValue.intValue() : 0);
            lengthOverrun.set(chars < 0);

            if (availableChars != null) {

                availableChars.setText(JavaFxUtil.INTEGER_STRING_CONVERTER.toString(chars));
                // Both classes are removed before one is added, so the label never carries both
                // states at once.
                availableChars.getStyleClass().removeAll("comment-under-limit", "comment-over-limit");

                if (lengthOverrun.get()) {
                    availableChars.getStyleClass().add("comment-over-limit");
                }
                else {
                    availableChars.getStyleClass().add("comment-under-limit");
                }
            }
        });

        return lengthOverrun;
    }

    /**
     * Truncates the given string if it exceeds the given size.
     *
     * @param text
     * the text to truncate if exceeding the max length
     * @param maxLength
     * maximum number of characters of the returned string
     * @return
     * a string with a maximum number of characters given by <code>maxLength</code>
     */
    @SuppressWarnings("null")
    public static String clamp(String text, int maxLength) {

        Validate.isTrue(maxLength > 0, "`maxLength` parameter must be greater than 0");

        // Null or empty text is returned unchanged; longer text is cut to the first maxLength
        // characters.
        if (!StringUtils.isEmpty(text) && text.length() > maxLength) {
            return text.substring(0, maxLength);
        }

        return text;
    }

    /**
     * Creates a new text formatter which prohibits entering more than <code>maxLength</code> characters.
     *
     * @param maxLength
     * the maximum length to accept
     * @return
     * the new text formatter
     */
    public static TextFormatter<String> createLengthLimitingTextFormatter(int maxLength) {

        Validate.isTrue(maxLength > 0, "`maxLength` parameter must be greater than 0");

        return new TextFormatter<>(c -> {

            if (c.isContentChange()) {

                javafx.scene.control.Control target = c.getControl();
                if (!(target instanceof TextInputControl)) {
                    return c;
                }

                TextInputControl control = (TextInputControl) target;
                // Installed lazily on the first content change, because the formatter does not
                // know its control until a change arrives; repeat calls return early through the
                // installed marker.
                installLengthLimitImeTracking(control);

                // Changes made while the control is unfocused, for example programmatic setText
                // calls, pass unchecked and may exceed maxLength.
                if (!control.isFocused()) {
                    return c;
                }

                // While an input method composes or commits text the change passes through, so a
                // composition is not cut off midway; the flag is set by the handler installed
                // below.
                if (Boolean.TRUE.equals(control.getProperties().get(LENGTH_LIMIT_IME_COMPOSITION_ACTIVE_PROPERTY))) {
                    return c;
                }

                // getControlNewText is the full text after this change; if it fits, nothing is
                // trimmed.
                if (c.getControlNewText().length() <= maxLength) {
                    return c;
                } // No change necessary because we have enough space

                int beforeChangeLength = c.getRangeStart();
                // Number of characters kept after the replaced range. Example: text "abcdef"
                // (length 6), range 2..4 replaced: 2 chars before, 6 - 4 = 2 chars after.
                int afterChangeLength = c.getControlText().length() - c.getRangeEnd();
                // Room left for the inserted text once the untouched text on both sides is
                // counted. Example: maxLength 5, 2 before and 2 after leaves 1 character to
                // insert.
                int availableSpace = maxLength - beforeChangeLength - afterChangeLength;

                // Purge the text that we are about to insert in the case, where we don't have enough space at the end of the entered string
                if (availableSpace <= 0) {
                    c.setText("");
                }
                else {
                    // Keeps the leading part of the inserted text that fits. Example: inserting
                    // "xyz" with 1 character of room keeps "x".
                    int acceptableInsertLength = Math.min(c.getText().length(), availableSpace);
                    c.setText(c.getText().substring(0, acceptableInsertLength));
                }
            }

            return c;
        });
    }

    /** Guard the JavaFX IME commit reset that can transiently violate max-length properties while composing or committing text. */
    private static void installLengthLimitImeTracking(TextInputControl control) {

        // Runs before the null check below, so this call receives the control even when the early
        // return would apply.
        MacOsFxUtil.installImeCompositionResetWorkaround(control);

        // The marker in the node properties makes installation idempotent, so each control gets at
        // most one input method handler however often it is edited.
        if (control == null || Boolean.TRUE.equals(control.getProperties().get(LENGTH_LIMIT_IME_HANDLER_INSTALLED_PROPERTY))) {
            return;
        }

        control.getProperties().put(LENGTH_LIMIT_IME_HANDLER_INSTALLED_PROPERTY, Boolean.TRUE);
        control.addEventHandler(InputMethodEvent.INPUT_METHOD_TEXT_CHANGED, event -> {
            // Marks a composition as active for the current pulse only; runLater clears the flag
            // on the next FX event cycle, so changes arriving in the same cycle as the input
            // method event skip the length check.
            control.getProperties().put(LENGTH_LIMIT_IME_COMPOSITION_ACTIVE_PROPERTY, Boolean.TRUE);
            Platform.runLater(() -> control.getProperties().put(LENGTH_LIMIT_IME_COMPOSITION_ACTIVE_PROPERTY, Boolean.FALSE));
        });
    }

    /**
     * Creates for the given event a readable string. Very useful sometimes for debugging.
     *
     * @param e
     * event to create the string from
     * @return
     * pretty printed string of the given event
     */
    public static String toString(KeyEvent e) {

        StringBuilder sb = new StringBuilder("KeyEvent [");

        sb.append("eventType = ").append(e.getEventType());
        sb.append(", character = ").append(e.getCharacter());
        sb.append(", text = ").append(e.getText());

        sb.append(", code = ").append(e.getCode());
        sb.append(" (");
        if (e.getCode().isArrowKey()) {
            sb.append("arrow key");
        }
        if (e.getCode().isDigitKey()) {
            sb.append("digit key");
        }
        if (e.getCode().isFunctionKey()) {
            sb.append("function key");
        }
        if (e.getCode().isKeypadKey()) {
            sb.append("keypad key");
        }
        if (e.getCode().isLetterKey()) {
            sb.append("letter key");
        }
        if (e.getCode().isMediaKey()) {
            sb.append("media key");
        }
        if (e.getCode().isModifierKey()) {
            sb.append("modifier key");
        }
        if (e.getCode().isNavigationKey()) {
            sb.append("navigation key");
        }
        if (e.getCode().isWhitespaceKey()) {
            sb.append("whitespace key");
        }
        sb.append(")");

        if (e.isShiftDown()) {
            sb.append(", shift down");
        }
        if (e.isControlDown()) {
            sb.append(", control down");
        }
        if (e.isAltDown()) {
            sb.append(", alt down");
        }
        if (e.isMetaDown()) {
            sb.append(", meta down");
        }
        if (e.isShortcutDown()) {
            sb.append(", shortcut down");
        }

        sb.append("]");

        return sb.toString();
    }

    /**
     * Retrieves the list cell of the given index or <code>null</code> if the
     * index is invalid or the list view has no <code>ListViewSkin</code>.
     */
    @SuppressWarnings("unchecked")
    public static <T> ListCell<T> getListCell(ListView<T> listView, int index) {

        // Out-of-range indices return null instead of asking the flow for a non-existent row.
        if (listView == null || index < 0 || index >= listView.getItems().size()) {
            return null;
        }

        if (!(listView.getSkin() instanceof ListViewSkin)) {
            return null;
        }

        ListViewSkin<?> skin = (ListViewSkin<?>) listView.getSkin();
        // Depends on the VirtualFlow being the first child of ListViewSkin; a cell is only
        // available for rows the flow currently holds.
        VirtualFlow<?> virtualFlow = (VirtualFlow<?>) skin.getChildren().get(0);

        return (ListCell<T>) virtualFlow.getCell(index);
    }

    /**
     * Selects the given item exclusively so the selection model does not contain any other item.
     *
     * @param listView
     * the list view to select the item on
     * @param item
     * the item to select
     */
    public static <T> void selectItemExclusively(ListView<T> listView, T item) {

        Objects.requireNonNull(listView, "Null 'listView' parameter");
        Objects.requireNonNull(item, "Null 'item' parameter");
        // The item must already be in the list, otherwise select would have nothing to keep.
        Validate.isTrue(listView.getItems().contains(item), "The item to select must be part of the ListView items");

        MultipleSelectionModel<T> selectionModel = listView.getSelectionModel();
        selectionModel.select(item);

        List<Integer> selectedIndices = new ArrayList<>(selectionModel.getSelectedIndices());

        // Only if more than one index is selected, other items have to be unselected
        if (selectedIndices.size() > 1) {
            Collections.reverse(selectedIndices);

            // Now remove the not matching selection (Reason to do that reversed, when one
            // removes one index, it changes the following ones). If we clear the whole collection
            // than the selection will be lost as well
            selectedIndices.stream().filter((i) -> !Objects.equals(listView.getItems().get(i), item)).forEach(selectionModel::clearSelection);
        }
    }

    /**
     * Parse the given HTML string to multiple  {@link Text} nodes. The returned text nodes have the
     * style of the HTML string applied.
     * </p>
     * Only the tags <code>b</code>, <code>strong</code>, <code>i</code>, <code>span</code> and <code>a</code>
     * are supported; other tags like <code>&lt;br /&gt;</code> cause an <code>IllegalArgumentException</code>.
     *
     * @param html
     * the HTML string
     * @return
     * the text nodes parsed from the string
     */
    public static List<Text> parseHtmlToTextNodes(String html) {

        if (StringUtils.isEmpty(html)) {
            // Empty input still yields one empty Text node, so callers always receive a non-empty
            // list.
            return List.of(new Text());
        }

        List<Text> nodes = new ArrayList<>();

        StringBuilder style = new StringBuilder();
        Matcher matcher = TAG_PATTERN.matcher(html);

        // Collect style of all spans until we have the closing tags
        Deque<String> spanStyleStack = new ArrayDeque<>();

        // First consider the whole string
        int lastIndex = 0;
        while (matcher.find()) {

            String tag = matcher.group(2);
            String tagContent = matcher.group(3); // Content of the tag after its name, without the pointy brackets
            boolean isClosingTag = "/".equals(matcher.group(1));

            // Create text node for previous tag string first
            if (matcher.start() > lastIndex) {
                addTextNode(html, lastIndex, matcher.start(), style, nodes);
            }

            switch (tag) {

                case "b":
                case "strong":
                    style = handleSimpleTag(isClosingTag, style, "-fx-font-weight: bold; ");
                    break;

                case "i":
                    style = handleSimpleTag(isClosingTag, style, "-fx-font-style: italic; ");
                    break;

                case "span":
                    style = handleSpanTag(isClosingTag, spanStyleStack, style, tagContent);
                    break;

                case "a":
                    // Check if we have a start tag
                    if (!isClosingTag) {
                        // If it is a start tag, we need to capture the full hyperlink text including its tag so we need to consume the next characters until
                        // we find a closing a tag. Otherwise we get a Text Node instead of a HyperlinkText for each character
                        Matcher hrefMatcher = HREF_PATTERN.matcher(tagContent);
                        if (hrefMatcher.find()) {
                            String href = hrefMatcher.group(1);
                            // Seek for usable text in between the start and end tag
                            int nextTagIndex = html.indexOf("</a>", matcher.end());
                            if (StringUtils.isNotBlank(href) && nextTagIndex != -1) {
                                String linkText = html.substring(matcher.end(), nextTagIndex);
                                handleLinkText(linkText, nodes, href);
                                // lastIndex and region of pattern matching are advanced to the end of the a tag
                                lastIndex = nextTagIndex + 4;
                                matcher.region(lastIndex, html.length());
                                // skip "style"-specific code below and continue to top of while loop with the next eligible tag
                                continue;
                            }
                        }
                    }
                    // An a tag without a usable href or closing tag, and any closing a tag, is
                    // dropped as markup and its text is kept as plain text.
                    break;

                default:

                    // Avoid having unhandled tags
                    throw new IllegalArgumentException("Unsupported HTML tag: " + tag);
            }

            // Moves past this tag so its markup is never emitted as text.
            lastIndex = matcher.end();
        }

        // Create text node for remaining text if any
        if (lastIndex < html.length()) {
            addTextNode(html, lastIndex, html.length(), style, nodes);
        }

        return nodes;
    }

    private static void handleLinkText(String linkText, List<Text> nodes, String href) {
        // Errors SHOULD NOT be thrown, keep consuming HTML text and create pure Text() object if necessary
        if (!StringUtils.isEmpty(linkText)) {

            // Processing nested tags in HTML link text (like <span>) is out of scope.
            // For the sake of not throwing errors simply remove unsupported tags prior to creating the HyperlinkText object.
            Matcher unsupportedMatcher = TAG_PATTERN.matcher(linkText);
            if (unsupportedMatcher.find()) {
                LOGGER.warn("Unsupported HTML tags found in link text will be removed: {}", linkText);
                // Nested tags are stripped from the link text, leaving only its plain text for the
                // hyperlink.
                linkText = unsupportedMatcher.replaceAll("");
            }

            nodes.add(new HyperlinkText(linkText, href));
        }
    }

    private static StringBuilder handleSpanTag(boolean isClosingTag, Deque<String> spanStyleStack, StringBuilder builder, String tagContent) {
        if (isClosingTag) {

            // Remove last added style from stack
            String spanStyle = spanStyleStack.pollFirst();

            if (spanStyle != null) {
                // The style string is removed everywhere it occurs, so if an outer element already
                // applied an identical style, closing the inner one also drops the outer one.
                builder = new StringBuilder(builder.toString().replace(spanStyle, ""));
            }
        }
        else {

            // Use stack and get the first value, not the last
            Matcher styleMatcher = STYLE_PATTERN.matcher(tagContent);
            if (styleMatcher.find()) {

                String spanStyle = styleMatcher.group(1);
                if (StringUtils.isNotEmpty(spanStyle)) {
                    // The appended separator keeps several stacked styles valid as one CSS
                    // declaration list.
                    spanStyle += "; ";
                    spanStyleStack.offerFirst(spanStyle);
                    builder.append(spanStyle);
                }
            }
        }
        return builder;
    }

    private static StringBuilder handleSimpleTag(boolean isClosingTag, StringBuilder builder, String style) {
        if (isClosingTag) {
            // Removing by text means a closing tag undoes every open occurrence of the same style,
            // e.g. closing an inner b inside an outer strong ends bold for the rest.
            builder = new StringBuilder(builder.toString().replace(style, ""));
        }
        else {
            builder.append(style);
        }
        return builder;
    }

    /** Adds a new text node to the given list of text nodes using the part of the HTML string given by the indexes */
    private static void addTextNode(String html, int beginIndex, int endIndex, StringBuilder style, List<Text> nodes) {

        String textContent = html.substring(beginIndex, endIndex);
        if (StringUtils.isNotEmpty(textContent)) {

            Text textNode = new Text(textContent);

            if (StringUtils.isNotBlank(style.toString())) {
                textNode.setStyle(style.toString());
            }

            nodes.add(textNode);
        }
    }

    /**
     * Keeps a toggling control selected, ensuring that clicking an already selected RadioButton or ToggleButton does not toggle it off, but keeps it
     * selected.
     *
     * @param toggleGroup
     * the toggle group that has a toggle that can be set unselected using the UI
     */
    public static void preventToggleGroupBeingUnselected(final ToggleGroup toggleGroup) {

        toggleGroup.selectedToggleProperty().addListener((observable, oldToggle, newToggle) -> {
            // A null new toggle means the user deselected the current one; selecting the old
            // toggle again keeps the group selected. This also applies when the selection is
            // cleared in code.
            if (newToggle == null) {
                oldToggle.setSelected(true);
            }

        });
    }

    /** Sets the default line spacing on the given nodes */
    public static void setDefaultLineSpacing(Node node) {
        setLineSpacing(LINE_SPACING_FACTOR, node);
    }

    /** Sets the line spacing of the given nodes if they support line spacing (labels, text nodes) */
    public static void setLineSpacing(double lineSpacing, Node node) {

        if (node == null) {
            return;
        }

        if (node instanceof Labeled) {

            Labeled labeled = (Labeled) node;
            if (!labeled.lineSpacingProperty().isBound()) {
                // Spacing scales with font size. Example: factor 0.175 at a 12 px font gives 2.1
                // px. Bound properties are left alone because setting them would throw.
                labeled.setLineSpacing(lineSpacing * labeled.getFont().getSize());
            }
        }
        else if (node instanceof Text) {

            Text text = (Text) node;
            if (!text.lineSpacingProperty().isBound()) {
                text.setLineSpacing(lineSpacing * text.getFont().getSize());
            }
        }
        else if (node instanceof TextFlow) {
            updateLineSpacing((TextFlow) node, lineSpacing);
        }
        else if (node instanceof Parent) {

            // The descendant stream does not include the parent node itself, and every descendant
            // is handled with the same rules as the direct cases above.
            JavaFxUtil.newRecursiveChildrenStream((Parent) node).forEach(n -> {

                if (n instanceof Labeled) {

                    Labeled labeled = (Labeled) n;
                    if (!labeled.lineSpacingProperty().isBound()) {
                        labeled.setLineSpacing(lineSpacing * labeled.getFont().getSize());
                    }
                }
                else if (n instanceof Text) {

                    Text text = (Text) n;
                    if (!text.lineSpacingProperty().isBound()) {
                        text.setLineSpacing(lineSpacing * text.getFont().getSize());
                    }
                }
                else if (n instanceof TextFlow) {
                    updateLineSpacing((TextFlow) n, lineSpacing);
                }
            });
        }
    }

    /** Sets the specified line spacing in the text flow if possible */
    private static void setLineSpacing(TextFlow flow, double lineSpacing) {

        if (!flow.lineSpacingProperty().isBound()) {

            // Only the first Labeled or Text child decides the spacing; a flow without one is left
            // unchanged.
            flow.getChildren().stream()
                    .filter(n -> n instanceof Labeled || n instanceof Text)
                    .findFirst()
                    .ifPresent(n -> {

                        if (n instanceof Labeled) {
                            Labeled labeled = (Labeled) n;
                            flow.setLineSpacing(lineSpacing * labeled.getFont().getSize());
                        }
                        else if (n instanceof Text) {
                            Text text = (Text) n;
                            flow.setLineSpacing(lineSpacing * text.getFont().getSize());
                        }
                    });
        }
    }

    /**
     * Helper method to update a text flow for adjusting the line spacing if
     * the children collection has changed.
     *
     * @param flow
     * the text flow to update
     * @param lineSpacing
     * the line spacing factor to apply
     */
    @SuppressWarnings("unchecked")
    private static void updateLineSpacing(TextFlow flow, double lineSpacing) {

        // Remove previous listener if present
        if (flow.getProperties().containsKey(LINE_SPACING_CHILDREN_KEY)) {
            // Replaces the listener stored under this key, so repeated calls leave one children
            // listener per text flow.
            flow.getChildren().removeListener((ListChangeListener<? super Node>) flow.getProperties().get(LINE_SPACING_CHILDREN_KEY));
        }

        // Create a listener that keeps the line spacing up to date when children are added or removed
        ListChangeListener<? super Node> childrenListener = c -> {
            JavaFxUtil.setLineSpacing(flow, lineSpacing);
        };

        // Add listener to children and set initial line spacing
        flow.getChildren().addListener(childrenListener);
        flow.getProperties().put(LINE_SPACING_CHILDREN_KEY, childrenListener);
        JavaFxUtil.setLineSpacing(flow, lineSpacing);
    }

    /**
     * Executes the given consumer once the given property is non-null.
     * If the property value is non-null already, it is executed immediately.
     *
     * @param property
     * the property that is set to a non-null value later
     * @param consumer
     * the consumer to execute when the property value is non-null
     */
    public static <T> void executeOnceWhenPropertyIsNonNull(ObservableValue<T> property, Consumer<T> consumer) {

        if (property == null) {
            return;
        }

        T value = property.getValue();
        if (value != null) {
            consumer.accept(value);
        }
        else {

            InvalidationListener listener = new InvalidationListener() {

                @Override
                public void invalidated(Observable observable) {

                    // Checks the value again because invalidation also fires when the value is
                    // still null; the listener is removed before the consumer runs, so the
                    // consumer is called at most once.
                    T value = property.getValue();
                    if (value != null) {

                        property.removeListener(this);
                        consumer.accept(value);
                    }
                }
            };

            property.addListener(listener);
        }
    }

    private JavaFxUtil() {
    }

    /** A resource bundle that delegates to another bundle by default and returns the missing key from <code>handleGetObject</code> */
    public static class FailSafeResourceBundle extends ResourceBundle {

        public FailSafeResourceBundle(ResourceBundle parent) {
            setParent(parent);
        }

        @Override
        protected Object handleGetObject(String key) {
            // The parent must be checked with containsKey first, since getObject on it would throw
            // for a missing key.
            if (parent.containsKey(key)) {
                return parent.getObject(key);
            }

            if (JavaFxUtil.LOGGER.isTraceEnabled()) {
                JavaFxUtil.LOGGER.trace("Missing translation for key \"{}\"", key);
            }

            return key;
        }

        @Override
        public Enumeration<String> getKeys() {
            return parent.getKeys();
        }

        @Override
        public boolean containsKey(String key) {
            // Returning true for every key stops ResourceBundle from consulting the parent chain
            // and reporting a key as missing; handleGetObject does the parent lookup itself.
            return true; // Avoid looping up to the parent
        }
    }

    /**
     * Runs the callable on the FX application thread and waits for its result.
     */
    public static <T> T callOnFXThreadAndWait(java.util.concurrent.Callable<T> callable) {
        java.util.concurrent.FutureTask<T> task = new java.util.concurrent.FutureTask<>(callable);
        if (Platform.isFxApplicationThread()) {
            task.run();
        } else {
            Platform.runLater(task);
        }
        try {
            return task.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (java.util.concurrent.ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
    }

    /**
     * @return the screen that shows the centre of the window, the primary screen if there is no window
     */
    public static Screen screenFor(Window window) {
        if (window == null) {
            return Screen.getPrimary();
        }
        double x = window.getX() + window.getWidth() / 2;
        double y = window.getY() + window.getHeight() / 2;
        return Screen.getScreens().stream().filter(s -> s.getVisualBounds().contains(x, y)).findFirst().orElse(Screen.getPrimary());
    }

    /**
     * @return the position that centres the stage over its owner (or on its screen) and keeps it inside the screen
     */
    public static Point2D getScreenPosition(Stage stage, Window owner) {
        Rectangle2D bounds = screenFor(owner != null ? owner : stage).getVisualBounds();
        Rectangle2D area = owner != null ? new Rectangle2D(owner.getX(), owner.getY(), owner.getWidth(), owner.getHeight()) : bounds;
        double x = area.getMinX() + (area.getWidth() - stage.getWidth()) / 2;
        double y = area.getMinY() + (area.getHeight() - stage.getHeight()) / 2;
        x = Math.max(bounds.getMinX(), Math.min(x, bounds.getMaxX() - stage.getWidth()));
        y = Math.max(bounds.getMinY(), Math.min(y, bounds.getMaxY() - stage.getHeight()));
        return new Point2D(x, y);
    }

    /**
     * Shows the stage with the given size, shrunk to fit its screen less the margin (but not below the minimum size), and
     * centred on the screen.
     */
    public static void showSafeStage(Stage stage, double minWidth, double minHeight, double width, double height, double margin) {
        Rectangle2D bounds = screenFor(stage).getVisualBounds();
        stage.setWidth(Math.max(minWidth, Math.min(width, bounds.getWidth() - 2 * margin)));
        stage.setHeight(Math.max(minHeight, Math.min(height, bounds.getHeight() - 2 * margin)));
        Point2D position = getScreenPosition(stage, null);
        stage.setX(position.getX());
        stage.setY(position.getY());
        stage.show();
    }

    /**
     * Plays a sine tone on the default audio output and returns when it has been played.
     *
     * @param volume amplification of the tone (1.0 = half of full scale)
     */
    public static void tone(int hz, int millis, double volume) throws javax.sound.sampled.LineUnavailableException {
        float sampleRate = 8000f;
        byte[] buffer = new byte[(int) (sampleRate * millis / 1000)];
        for (int i = 0; i < buffer.length; i++) {
            double angle = i / (sampleRate / hz) * 2.0 * Math.PI;
            buffer[i] = (byte) Math.max(Byte.MIN_VALUE, Math.min(Byte.MAX_VALUE, Math.sin(angle) * 63 * volume));
        }
        javax.sound.sampled.AudioFormat format = new javax.sound.sampled.AudioFormat(sampleRate, 8, 1, true, false);
        try (javax.sound.sampled.SourceDataLine line = javax.sound.sampled.AudioSystem.getSourceDataLine(format)) {
            line.open(format);
            line.start();
            line.write(buffer, 0, buffer.length);
            line.drain();
        }
    }
}
