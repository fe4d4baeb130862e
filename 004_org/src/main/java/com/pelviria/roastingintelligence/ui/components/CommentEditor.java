/*
 * A form that edits one RoastingComment of a Commentable through time, temperature, numeric value
 * and free-text fields. init fills the fields from the comment and shows either the value field or
 * the text field, depending on the comment's event type. The update button, or Enter in any field,
 * leads to updateAndGetComment, which commits pending edits and writes them back. A changed time
 * or temperature replaces the comment at a new time; otherwise an update event is fired. init must
 * be called first, because comment and commentable stay null until then.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.util.NumberUtils;
import com.pelviria.util.text.DurationFormat;

import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.MessageFormat;
import java.util.Locale;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.util.converter.FormatStringConverter;
import javafx.util.converter.NumberStringConverter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.model.Commentable;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.util.Messages;

public class CommentEditor extends GridPane {

    /**
     * Shared by every editor and by both number fields; the default FORMAT locale is captured
     * once, when the class loads.
     */
    private static NumberStringConverter converter = new NumberStringConverter(Locale
            .getDefault(Locale.Category.FORMAT));
    private static DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(Locale
            .getDefault(Locale.Category.FORMAT));

    private final Log log = LogFactory.getLog(CommentEditor.class);
    @FXML private Button cancelButton;
    @FXML private TextField commentEditor;
    @FXML private TextField timeEditor;
    @FXML private TextField tempEditor;
    @FXML private TextField valueEditor;
    @FXML private Label typeLabel;
    @FXML private Button updateButton;

    private final TextFormatter<Long> timeFormatter;
    private final TextFormatter<Number> tempFormatter;
    private final TextFormatter<Number> valueFormatter;
    private final Format timeFormat = DurationFormat.getDurationInstance(true);
    private RoastingComment comment;
    private Measure temperature;
    private Commentable commentable;

    public CommentEditor() {
        // The @FXML fields used in the lines below are filled only by this load, so it has to come
        // first.
        JavaFxUtil.loadComponent(this);
        JavaFxUtil.setupTouchSupport(this);

        updateButton.setGraphic(Icon.CHECK_MARK.load());

        timeFormatter = new TextFormatter<>(new FormatStringConverter<>(timeFormat));
        timeEditor.setTextFormatter(timeFormatter);

        tempFormatter = new TextFormatter<Number>(converter);
        tempEditor.setTextFormatter(tempFormatter);

        valueFormatter = new TextFormatter<Number>(converter);
        valueEditor.setTextFormatter(valueFormatter);

        // Add event handler to update the comment if the Enter key is pressed
        timeEditor.addEventHandler(KeyEvent.KEY_PRESSED, event -> updateCommentOnEnter(event));
        tempEditor.addEventHandler(KeyEvent.KEY_PRESSED, event -> updateCommentOnEnter(event));
        valueEditor.addEventHandler(KeyEvent.KEY_PRESSED, event -> updateCommentOnEnter(event));
        commentEditor.addEventHandler(KeyEvent.KEY_PRESSED, event -> updateCommentOnEnter(event));

        // Bindings
        valueEditor.visibleProperty().bind(Bindings.createBooleanBinding(this::isValueVisible,
            typeLabel.textProperty()));

        commentEditor.visibleProperty().bind(Bindings.createBooleanBinding(this::isCommentVisible,
            typeLabel.textProperty()));
    }

    public void init(Commentable commentable, RoastingComment comment, Measure temperature) {
        this.commentable = commentable;
        this.comment = comment;
        this.temperature = temperature;
        // A comment without an event is labelled as plain text.
        typeLabel.setText((comment.getEvent() != null) ? Messages.m_(comment.getEvent()) : Messages
            .m_("Text"));
        typeLabel.setGraphic(CommentLabel.iconForEvent(comment.getEvent()));
        typeLabel.setTooltip(new Tooltip(typeLabel.getText()));

        timeFormatter.setValue(comment.getTime());

        // A null temperature leaves the field empty.
        tempFormatter.setValue(temperature != null ? Double.valueOf(temperature.getAmount()) : null);

        if (isValueVisible()) {
            String valueText = StringUtils.trim(comment.getText());
            // Parses with the locale's decimal symbols. For example, "12,5" parses in a
            // comma-decimal locale, while "high" falls through to the plain-text branch.
            if (NumberUtils.isParsable(valueText, decimalFormatSymbols)) {
                valueFormatter.setValue(converter.fromString(valueText));
            } else {
                log.warn(MessageFormat.format(
                    "Comment value is not a number: \"{0}\". Using it as a plain text instead.",
                    valueText));

                // Use no formatter to be able to edit any text value
                valueEditor.setTextFormatter(null);
                valueEditor.setText(valueText);
            }
        } else {
            valueFormatter.setValue(null);
        }

        // Text goes into the text field only when it is visible; for value-type events the text
        // lives in the value field instead.
        commentEditor.setText(isCommentVisible() ? comment.getText() : null);

        // Deferred onto the FX event queue so that focus is requested after the current handling
        // finishes. The order commentEditor, valueEditor, then tempEditor picks the first editor
        // shown.
        Platform.runLater(() -> {
            // Focus the first visible editor
            if (commentEditor.isVisible()) {
                commentEditor.selectAll();
                commentEditor.requestFocus();
            } else if (valueEditor.isVisible()) {
                valueEditor.selectAll();
                valueEditor.requestFocus();
            } else {
                tempEditor.selectAll();
                tempEditor.requestFocus();
            }
        });
    }

    private RoastingComment updateComment() {
        // The text is chosen first. The visible text field wins; otherwise a numeric value is
        // stored as a double string, such as 12 becoming "12.0"; otherwise the text is cleared.
        if (isCommentVisible()) {
            comment.setText(commentEditor.getText());
        } else if (isValueVisible() && valueFormatter.getValue() != null) {
            comment.setText(Double.toString(valueFormatter.getValue().doubleValue()));
        } else {
            comment.setText(null);
        }

        // A time change takes precedence: if both time and temperature were edited, only the new
        // time is used. For example, a time edited from 300 to 310 removes the comment and adds a
        // copy at 310 with the same event and the new text.
        if (timeFormatter.getValue() != null && !timeFormatter.getValue().equals(comment.getTime())) {
            // Remove original comment (because its time is different from the updated one)
            commentable.removeComment(comment);

            commentable.addComment(new RoastingComment(timeFormatter
                    .getValue(), comment.getEvent(), comment.getText()));
        } else if (tempFormatter
                .getValue() != null && (temperature == null || tempFormatter.getValue().doubleValue() != temperature.getAmount())) {
            // Temperature changed: move the comment to the time matching the new temperature
            Long time = commentable.getTimeForTemp(comment.getTime(), tempFormatter
                    .getValue().doubleValue());
            // If no time matches, the comment stays where it is and no update event is fired.
            if (time != null) {
                commentable.removeComment(comment);
                commentable.addComment(new RoastingComment(time, comment.getEvent(), comment
                        .getText()));
            }
        } else {
            // We still need to fire a comment update event
            commentable.fireCommentUpdated(comment);
        }

        // Returns the original object even when a replacement was added in its place.
        return comment;
    }

    public RoastingComment updateAndGetComment() {
        // Make sure that the latest edit is committed for all fields
        timeEditor.commitValue();
        tempEditor.commitValue();
        valueEditor.commitValue();
        commentEditor.commitValue();

        return updateComment();
    }

    public Button getCancelButton() {
        return cancelButton;
    }

    public Button getUpdateButton() {
        return updateButton;
    }

    private boolean isCommentVisible() {
        String event = comment != null ? comment.getEvent() : null;
        // Free-text comments always show the field. firstCrack, secondCrack and colorChange show
        // it only when they already carry non-empty text. Every other event hides it.
        return event == null
                || (("firstCrack".equals(event)
                || "secondCrack".equals(event)
                || "colorChange".equals(event))
                && comment != null && StringUtils.isNotEmpty(comment.getText()));
    }

    private boolean isValueVisible() {
        String event = comment != null ? comment.getEvent() : null;
        // Only gas and airflow comments hold a value. A firstCrack comment without text therefore
        // shows neither field, and focus goes to the temperature field.
        return event != null && (
                "gas".equals(event) || "airflow".equals(event));
    }

    private void updateCommentOnEnter(KeyEvent e) {
        if (KeyCode.ENTER.equals(e.getCode())) {
            // Consumed so the Enter press goes no further once it has been handled by firing the
            // update button.
            e.consume();
            updateButton.fire();
        }
    }

}
