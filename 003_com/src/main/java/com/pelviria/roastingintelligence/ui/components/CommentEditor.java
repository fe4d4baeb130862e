/*
 * Edits one RoastingComment of a Commentable: its time, the temperature where it sits, and either
 * free text or a numeric value, depending on the comment's event. init fills the fields from the
 * comment and focuses one of them. updateAndGetComment commits what was typed and writes it back.
 * A changed time or temperature replaces the comment with a new one at the new time, while other
 * edits only notify the Commentable. Pressing Enter in any field fires the update button.
 */
package com.pelviria.roastingintelligence.ui.components;

import static javafx.beans.binding.Bindings.createBooleanBinding;
import static javafx.scene.input.KeyCode.ENTER;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;
import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.util.NumberUtils;
import com.pelviria.util.text.DurationFormat;

import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.util.Locale;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.util.converter.FormatStringConverter;
import javafx.util.converter.NumberStringConverter;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.model.Commentable;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommentEditor extends GridPane {

    /**
     * One converter and one set of decimal symbols for the default format locale, shared by every
     * editor, so parsed and saved values use the same locale.
     */
    private static NumberStringConverter converter;
    private static DecimalFormatSymbols decimalFormatSymbols;

    private final Logger logger = LoggerFactory.getLogger(CommentEditor.class);

    static {
        Locale locale = Locale.getDefault(Locale.Category.FORMAT);
        converter = new NumberStringConverter(locale);
        decimalFormatSymbols = new DecimalFormatSymbols(locale);
    }

    @FXML
    private Button cancelButton;

    @FXML
    private TextField commentEditor;

    @FXML
    private TextField timeEditor;

    @FXML
    private TextField tempEditor;

    @FXML
    private TextField valueEditor;

    @FXML
    private Label typeLabel;

    @FXML
    private Button updateButton;

    private final TextFormatter<Long> timeFormatter;
    private final TextFormatter<Number> tempFormatter;
    private final TextFormatter<Number> valueFormatter;

    private final Format timeFormat = DurationFormat.getDurationInstance(true);

    /**
     * Set by init; both visibility bindings read it.
     */
    private RoastingComment comment;
    private Measure temperature;

    private Commentable commentable;

    public CommentEditor() {
        JavaFxUtil.loadComponent(this);

        updateButton.setGraphic(Icon.CHECK_MARK.load());

        timeFormatter = new TextFormatter<>(new FormatStringConverter<>(timeFormat));
        timeEditor.setTextFormatter(timeFormatter);

        tempFormatter = new TextFormatter<>(converter);
        tempEditor.setTextFormatter(tempFormatter);

        valueFormatter = new TextFormatter<>(converter);
        valueEditor.setTextFormatter(valueFormatter);

        timeEditor.addEventHandler(KeyEvent.KEY_PRESSED, e -> updateCommentOnEnter(e));
        tempEditor.addEventHandler(KeyEvent.KEY_PRESSED, e -> updateCommentOnEnter(e));
        valueEditor.addEventHandler(KeyEvent.KEY_PRESSED, e -> updateCommentOnEnter(e));
        commentEditor.addEventHandler(KeyEvent.KEY_PRESSED, e -> updateCommentOnEnter(e));
        // The bindings recompute when the type label text changes, which is why init assigns the
        // comment before setting that label.
        valueEditor.visibleProperty().bind(createBooleanBinding(this::isValueVisible, typeLabel.textProperty()));
        commentEditor.visibleProperty().bind(createBooleanBinding(this::isCommentVisible, typeLabel.textProperty()));
    }

    public void init(Commentable commentable, RoastingComment comment, Measure temperature) {
        this.commentable = commentable;
        this.comment = comment;
        this.temperature = temperature;

        typeLabel.setText(comment.getEvent() != null ? m_(comment.getEvent()) : m_("Text"));
        typeLabel.setGraphic(CommentLabel.iconForEvent(comment.getEvent()));
        typeLabel.setTooltip(new Tooltip(typeLabel.getText()));

        timeFormatter.setValue(comment.getTime());
        // A null temperature leaves the temperature field empty.
        tempFormatter.setValue(temperature != null ? temperature.getAmount() : null);
        if (isValueVisible()) {
            String valueText = StringUtils.trim(comment.getText());
            // Non-numeric stored values would be rejected by the number formatter, so the
            // formatter is removed and the raw text kept; valueFormatter then stays null and the
            // raw text is saved back as typed.
            if (NumberUtils.isParsable(valueText, decimalFormatSymbols)) {
                // Reinstalls the formatter in case an earlier init removed it for non-numeric
                // text.
                valueEditor.setTextFormatter(valueFormatter);
                valueFormatter.setValue(converter.fromString(valueText));
            } else {
                logger.warn("Comment value is not a number: \"{}\". Using it as a plain text instead.", valueText);
                valueEditor.setTextFormatter(null);
                valueEditor.setText(valueText);
            }
        } else {
            valueFormatter.setValue(null);
        }
        // Crack and color-change events with empty text get a hidden, cleared comment field.
        commentEditor.setText(isCommentVisible() ? comment.getText() : null);

        // Deferred to a later turn of the FX thread. The first visible field, in the order
        // comment, value, then temperature, gets focus with its text selected.
        Platform.runLater(() -> {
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

    /**
     * The text branches run in order: free text, raw non-numeric value text, formatted number,
     * otherwise null. For example, gas with a cleared value field saves null.
     */
    private RoastingComment updateComment() {
        if (isCommentVisible()) {
            this.comment.setText(commentEditor.getText());
        } else if (isValueVisible() && valueEditor.getTextFormatter() == null) {
            this.comment.setText(valueEditor.getText());
        } else if (isValueVisible() && valueFormatter.getValue() != null) {
            // Values are saved in the locale format they are read in, e.g. "12,5" for German.
            this.comment.setText(converter.toString(valueFormatter.getValue()));
        } else {
            this.comment.setText(null);
        }
        // A changed time takes precedence over a changed temperature. The comment is replaced by a
        // new one at the typed time, keeping the event and the text just set.
        if (timeFormatter.getValue() != null && !timeFormatter.getValue().equals(this.comment.getTime())) {
            commentable.removeComment(this.comment);
            commentable.addComment(new RoastingComment(timeFormatter.getValue(), this.comment.getEvent(), this.comment.getText()));
        } else if (tempFormatter.getValue() != null && (temperature == null || !tempFormatter.getValue().equals(converter.fromString(converter.toString(temperature.getAmount()))))) {
            // If no time is found for the typed temperature, the comment stays in place and no
            // update notice is sent.
            Long time = commentable.getTimeForTemp(this.comment.getTime(), tempFormatter.getValue().doubleValue());
            if (time != null) {
                commentable.removeComment(this.comment);
                commentable.addComment(new RoastingComment(time, this.comment.getEvent(), this.comment.getText()));
            }
        } else {
            commentable.fireCommentUpdated(this.comment);
        }
        return this.comment;
    }

    public RoastingComment updateAndGetComment() {
        // Commit each field first so the formatters hold what was typed, even if focus never left
        // the field.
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
        // Free-text comments always show the comment field. Crack and color-change events show it
        // only when they already carry text.
        return event == null || (("firstCrack".equals(event) || "secondCrack".equals(event) || "colorChange".equals(event)) &&
                comment != null && isNotEmpty(comment.getText()));
    }

    private boolean isValueVisible() {
        String event = comment != null ? comment.getEvent() : null;
        // Only gas and airflow events carry a numeric value.
        return event != null && ("gas".equals(event) || "airflow".equals(event));
    }

    private void updateCommentOnEnter(KeyEvent e) {
        if (ENTER.equals(e.getCode())) {
            // Consumed so that Enter triggers only this update and is not handled further.
            e.consume();
            updateButton.fire();
        }
    }

}
