/*
 * Builds a ControlsFX pop-over from the settings collected by the nested Builder. The constructor
 * reads the builder once and fills a BorderPane: the header row goes at the top, the content in
 * the center and the footer at the bottom. Each part is added only when the builder asked for it.
 * The pane becomes the pop-over's content node, drawn by NoTitlePopOverSkin. Every showAt variant
 * first sets the arrow side, then registers the bubble with WindowManager under its window id,
 * hiding an earlier window registered under that id, and only then shows it.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.WindowManager;
import com.pelviria.roastingintelligence.ui.components.skin.NoTitlePopOverSkin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Skin;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import org.controlsfx.control.PopOver;

/**
 * Pop-over with an optional header (title and icon, close button), a content and a footer. Built
 * with {@link #builder()}.
 */
public class PopOverBubble extends PopOver {

    /**
     * Key under which the bubble registers with WindowManager when it is shown; null means it is
     * never registered and any number of such bubbles may be open.
     */
    private final String windowId;

    private PopOverBubble(Builder builder) {
        this.windowId = builder.windowId;
        getStyleClass().add("popover-bubble");
        if (builder.darkBackground) {
            getStyleClass().add("popover-bubble--dark");
        }
        if (builder.id != null) {
            setId(builder.id);
        }
        setArrowLocation(builder.arrowLocation);
        setDetachable(builder.detachable);
        setDetached(builder.detached);
        // No animation, and the bubble closes on a click outside it or on Escape; all three are
        // fixed here and cannot be changed through the builder.
        setAnimated(false);
        setAutoHide(true);
        setHideOnEscape(true);

        BorderPane root = new BorderPane();
        root.getStyleClass().add("popover-bubble__root");
        // A width of zero or less means no limit, which is the builder's default, so the root
        // keeps its computed width.
        if (builder.minimumWidth > 0) {
            root.setMinWidth(builder.minimumWidth);
        }
        if (builder.maximumWidth > 0) {
            root.setMaxWidth(builder.maximumWidth);
        }

        // A close button alone is enough to create the header row, so a closable bubble without a
        // title still gets a header holding only the button.
        if (builder.header != null || builder.closable) {
            HBox header = new HBox(8);
            header.setAlignment(Pos.CENTER_LEFT);
            header.getStyleClass().add("popover-bubble__header");
            if (builder.headerSeparated) {
                header.getStyleClass().add("popover-bubble__header--separated");
            }
            if (builder.header != null) {
                // The header node is set to grow so a long title takes the free width of the row.
                HBox.setHgrow(builder.header, Priority.ALWAYS);
                header.getChildren().add(builder.header);
            }
            if (builder.closable) {
                // With the close button present, the header node and this spacer both grow and
                // share the spare width, which keeps the button at the right edge.
                Region spacer = new Region();
                HBox.setHgrow(spacer, Priority.ALWAYS);
                Button closeButton = new Button("\u2715");
                closeButton.getStyleClass().addAll("button--plain", "popover-bubble__close");
                // hide() also fires the onHidden handler set at the end of the constructor, so the
                // close button runs the builder's onClose callback.
                closeButton.setOnAction(e -> hide());
                header.getChildren().addAll(spacer, closeButton);
            }
            root.setTop(header);
        }

        if (!builder.content.isEmpty()) {
            VBox content = new VBox(4);
            content.getStyleClass().add("popover-bubble__content");
            if (builder.smallTextPadding) {
                content.getStyleClass().add("popover-bubble__content--small");
            }
            // Padding is set only if either value is positive, otherwise the CSS padding stays in
            // effect; vertical goes to top and bottom, horizontal to left and right, e.g.
            // withContentExtraPadding(12, 6) gives Insets(6, 12, 6, 12).
            if (builder.extraHorizontalPadding > 0 || builder.extraVerticalPadding > 0) {
                content.setPadding(new Insets(builder.extraVerticalPadding, builder.extraHorizontalPadding,
                        builder.extraVerticalPadding, builder.extraHorizontalPadding));
            }
            // When every node is a Text, e.g. after withContent("some text"), they go into one
            // TextFlow so they wrap as a single paragraph; a mix with any other node is stacked as
            // separate children with 4 px spacing.
            if (builder.content.stream().allMatch(Text.class::isInstance)) {
                TextFlow flow = new TextFlow(builder.content.toArray(new Node[0]));
                // The maximum width caps the flow as well, so the text wraps inside the bubble
                // instead of widening it.
                if (builder.maximumWidth > 0) {
                    flow.setMaxWidth(builder.maximumWidth);
                }
                content.getChildren().add(flow);
            } else {
                content.getChildren().addAll(builder.content);
            }
            root.setCenter(content);
        }

        if (builder.footer != null) {
            // The footer is the caller's own Region; it gets a 4 px top margin and a style class
            // added to its existing ones.
            BorderPane.setMargin(builder.footer, new Insets(4, 0, 0, 0));
            builder.footer.getStyleClass().add("popover-bubble__footer");
            root.setBottom(builder.footer);
        }

        setContentNode(root);
        // The callback is copied into a local so the handler does not refer to the builder; it
        // runs on every hide, whether caused by the close button, Escape or auto-hide.
        Runnable onClose = builder.onClose;
        if (onClose != null) {
            setOnHidden(e -> onClose.run());
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new NoTitlePopOverSkin(this);
    }

    /**
     * Uses the arrow location currently set, which is the builder's value until another showAt
     * call changes it.
     */
    public void showAt(Node owner) {
        showAt(owner, getArrowLocation());
    }

    /** Shows the bubble next to the owner, its arrow pointing at the side named by the location. */
    public void showAt(Node owner, ArrowLocation arrowLocation) {
        setArrowLocation(arrowLocation);
        register();
        show(owner);
    }

    /** Shows the bubble with its arrow pointing at the given screen coordinates. */
    public void showAt(Node owner, ArrowLocation arrowLocation, double screenX, double screenY) {
        setArrowLocation(arrowLocation);
        register();
        show(owner, screenX, screenY);
    }

    /**
     * The earlier window with the same id is hidden before this bubble is registered and before
     * show is called, so the new bubble replaces it rather than opening beside it.
     */
    private void register() {
        if (windowId != null) {
            // only one bubble with this id at a time
            WindowManager.get().getWindow(windowId).ifPresent(w -> w.hide());
            WindowManager.get().register(this, windowId);
        }
    }

    /**
     * Collects the bubble's settings with chained calls; build() reads them all into a new
     * PopOverBubble, and content added through several withContent calls accumulates in call
     * order.
     */
    public static class Builder {

        private String id;

        private String windowId;

        /**
         * The arrow points from the top center unless arrowLocation or a showAt call with a
         * location changes it.
         */
        private ArrowLocation arrowLocation = ArrowLocation.TOP_CENTER;

        private boolean closable;

        /**
         * Detachable by default; withoutDetachable is the only way to turn it off.
         */
        private boolean detachable = true;

        private boolean detached;

        private boolean darkBackground;

        private boolean smallTextPadding;

        private boolean headerSeparated;

        private double minimumWidth;

        private double maximumWidth;

        private double extraHorizontalPadding;

        private double extraVerticalPadding;

        private Runnable onClose;

        private Node header;

        private final List<Node> content = new ArrayList<>();

        private Region footer;

        public Builder withId(String id) {
            this.id = id;
            return this;
        }

        public Builder windowId(String windowId) {
            this.windowId = windowId;
            return this;
        }

        public Builder arrowLocation(ArrowLocation arrowLocation) {
            this.arrowLocation = arrowLocation;
            return this;
        }

        public Builder closable(boolean closable) {
            this.closable = closable;
            return this;
        }

        public Builder withoutDetachable() {
            this.detachable = false;
            return this;
        }

        public Builder withDetached() {
            this.detached = true;
            return this;
        }

        public Builder withDarkBackground() {
            this.darkBackground = true;
            return this;
        }

        public Builder withSmallTextPadding(boolean smallTextPadding) {
            this.smallTextPadding = smallTextPadding;
            return this;
        }

        public Builder minimumWidth(double minimumWidth) {
            this.minimumWidth = minimumWidth;
            return this;
        }

        public Builder maximumWidth(double maximumWidth) {
            this.maximumWidth = maximumWidth;
            return this;
        }

        public Builder onClose(Runnable onClose) {
            this.onClose = onClose;
            return this;
        }

        /**
         * Replaces any header set before with a wrapping label of the title and icon; the
         * separated flag from an earlier withHeader(Node, boolean) call stays as it was.
         */
        public Builder withHeader(String title, Node icon) {
            Label titleLabel = new Label(title, icon);
            titleLabel.getStyleClass().add("popover-bubble__title");
            titleLabel.setWrapText(true);
            this.header = titleLabel;
            return this;
        }

        /** Uses the given node as header, separated from the content by a line if asked. */
        public Builder withHeader(Node header, boolean separated) {
            this.header = header;
            this.headerSeparated = separated;
            return this;
        }

        public Builder withContent(String text) {
            return withContent(new Text(text));
        }

        /**
         * Appends the nodes after those added by earlier calls.
         */
        public Builder withContent(Node... nodes) {
            content.addAll(Arrays.asList(nodes));
            return this;
        }

        public Builder withContent(List<? extends Node> nodes) {
            content.addAll(nodes);
            return this;
        }

        public Builder withContentExtraPadding(double horizontal, double vertical) {
            this.extraHorizontalPadding = horizontal;
            this.extraVerticalPadding = vertical;
            return this;
        }

        public Builder withFooter(Region footer) {
            this.footer = footer;
            return this;
        }

        public PopOverBubble build() {
            return new PopOverBubble(this);
        }
    }

}
