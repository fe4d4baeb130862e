package com.pelviria.roastingintelligence.ui.components.skin;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.skin.TextFieldSkin;
import javafx.scene.text.TextAlignment;

/**
 * The TextFieldWithIconAndMessageSkin places a {@link javafx.scene.control.Label Label} with configurable text and
 * icon at the right side of a {@link TextField TextField}.<p>
 * This behavior is deactivated if the message is <code>null</code> and the icon node is not set.
 */
public class TextFieldWithIconAndMessageSkin extends TextFieldSkin {

    /**
     * The default offset from the right border of the text field.
     */
    private static final double DEFAULT_RIGHT_OFFSET = 0.0;

    /**
     * Unmanaged child of the skin: the parent layout ignores it, so layoutChildren alone sizes and
     * places it, on top of the text area.
     */
    private final Label messageLabel;
    private double rightOffset = DEFAULT_RIGHT_OFFSET;

    public TextFieldWithIconAndMessageSkin(TextField control) {
        this(control, (String) null);
    }

    public TextFieldWithIconAndMessageSkin(TextField control, String message) {
        this(control, message, (Node) null);
    }

    public TextFieldWithIconAndMessageSkin(TextField control, String message, Node icon) {
        super(control);

        messageLabel = new Label();
        messageLabel.getStyleClass().add("text-field-message");
        messageLabel.setAlignment(Pos.CENTER_RIGHT);
        messageLabel.setTextAlignment(TextAlignment.RIGHT);
        messageLabel.setGraphicTextGap(4);
        // Unmanaged so the label does not change the text field's preferred size; it is laid out
        // by hand in layoutChildren.
        messageLabel.setManaged(false);
        // Clicks pass through the label to the text field underneath.
        messageLabel.setMouseTransparent(true);
        getChildren().add(messageLabel);
        setMessage(message);
        setIcon(icon);
    }

    /**
     * Sets the message to be displayed right of the text field. The message is
     * deactivated if <code>null</code> is supplied.
     */
    public final void setMessage(String message) {
        // A null message is stored as the empty string, so getMessage never returns null and the
        // empty check below means "no message".
        this.messageLabel.setText((message != null) ? message : "");
        updateContentDisplay();
        getSkinnable().requestLayout();
    }

    /**
     * @return The message displayed at the right side of the text field.
     */
    public final String getMessage() {
        return this.messageLabel.getText();
    }

    /**
     * Sets the icon to be displayed right of the message Label. The icon is
     * removed if <code>null</code> is supplied.
     */
    public final void setIcon(Node icon) {
        this.messageLabel.setGraphic(icon);
        updateContentDisplay();
        getSkinnable().requestLayout();
    }

    /**
     * @return The icon displayed together with the message Label
     */
    public final Node getIcon() {
        return this.messageLabel.getGraphic();
    }

    /**
     * Shifts the layout position of the message Label away from the right border of the text field.
     */
    public final void setRightOffset(double offset) {
        this.rightOffset = offset;
        getSkinnable().requestLayout();
    }

    /**
     * @return The shift of the message Label from the right border of the text field
     */
    public final double getRightOffset() {
        return this.rightOffset;
    }

    /**
     * @return The Label control that displays the message - mainly for convenience (e.g. to configure the font)
     */
    public final Label getMessageLabel() {
        return this.messageLabel;
    }

    /**
     * Picks what the label shows: text only, icon only, or icon right of the text. With neither,
     * RIGHT is set but layoutChildren skips placing the label.
     */
    private void updateContentDisplay() {
        boolean hasMessage = !messageLabel.getText().isEmpty();
        boolean hasIcon = messageLabel.getGraphic() != null;
        if (hasMessage && !hasIcon) {
            messageLabel.setContentDisplay(ContentDisplay.TEXT_ONLY);
        } else if (!hasMessage && hasIcon) {
            messageLabel.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        } else {
            messageLabel.setContentDisplay(ContentDisplay.RIGHT);
        }
    }

    @Override
    protected void layoutChildren(double x, double y, double w, double h) {
        super.layoutChildren(x, y, w, h);
        boolean hasMessage = !messageLabel.getText().isEmpty();
        boolean hasIcon = messageLabel.getGraphic() != null;
        if (!hasMessage && !hasIcon) {
            return;
        }
        // Preferred size is capped by the field, so a long message is clipped rather than
        // overflowing it.
        double prefLabelWidth = snapSizeX(messageLabel.prefWidth(-1));
        double prefLabelHeight = snapSizeY(messageLabel.prefHeight(-1));
        // A rightOffset wider than the field gives zero width, never a negative one.
        double labelWidth = Math.min(prefLabelWidth, Math.max(0, w - this.rightOffset));
        double labelHeight = Math.min(prefLabelHeight, Math.max(0, h));

        // Set the position to the right, kept inside the text field bounds
        double desiredX = x + w - labelWidth - this.rightOffset;
        double minX = x;
        double maxX = x + w - labelWidth;
        // Clamped to [x, x + w - labelWidth]. Example: x=0, w=200, labelWidth=60, rightOffset=20
        // gives 120; a negative offset is clamped back to 140.
        double labelX = snapPositionX(Math.max(minX, Math.min(desiredX, maxX)));

        // Vertical center in the text field
        double centeredY = y + (h - labelHeight) / 2;
        double minY = y;
        double maxY = y + h - labelHeight;
        // Centered, then clamped to the field height; labelHeight is never above h, so the clamp
        // only guards rounding.
        double labelY = snapPositionY(Math.max(minY, Math.min(centeredY, maxY)));

        messageLabel.resizeRelocate(labelX, labelY, labelWidth, labelHeight);
    }
}
