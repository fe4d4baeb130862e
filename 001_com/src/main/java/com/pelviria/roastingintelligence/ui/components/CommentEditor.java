/*
 * Inline editor for one RoastingComment inside a comments list cell, with fields for time,
 * temperature, a numeric value and free text. The constructor loads the layout and wires the
 * formatters, Enter-key handlers and visibility bindings; init must then fill the fields. Enter or
 * the update button pushes typed text into the formatters, then writes the comment's text and
 * hands the comment to the list cell, either with a new time or as a plain update. The event type
 * decides whether the text field or the value field is shown.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.layout.CommentsPanel;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.roastingintelligence.util.NumberUtils;
import com.pelviria.util.text.DurationFormat;

import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.MessageFormat;
import java.util.Locale;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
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

	private final Log log = LogFactory.getLog(CommentEditor.class);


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
     * Shared by all editors and built on first construction from the default FORMAT locale; both
     * numeric formatters use this converter.
     */
    private static NumberStringConverter converter = null;
    
    private static DecimalFormatSymbols decimalFormatSymbols = null;
    
    private final CommentsPanel.CommentListCell listCell;

    /**
     * Set by init and read again on commit to tell which field the user changed.
     */
    private RoastingComment comment;

    private Measure temperature;

    private Commentable commentable;
    
    public CommentEditor(CommentsPanel.CommentListCell listCell, Commentable commentable) {
        this.listCell = listCell;
        this.commentable = commentable;
        // This call fills the @FXML fields, and every step below depends on it.
        JavaFxUtil.loadComponent(this);

		updateButton.setGraphic(Icon.CHECK_MARK.load());

		timeFormatter = new TextFormatter<>(new FormatStringConverter<Long>(timeFormat));
		timeEditor.setTextFormatter(timeFormatter);
		
		// Shared locale-dependent number converter and symbols, created once
        if(converter==null || decimalFormatSymbols == null){
            Locale locale = Locale.getDefault(Locale.Category.FORMAT);
            if(converter==null) converter = new NumberStringConverter(locale);
            if(decimalFormatSymbols==null) decimalFormatSymbols = new DecimalFormatSymbols(locale);
        }
		
		tempFormatter = new TextFormatter<>(converter);
		tempEditor.setTextFormatter(tempFormatter);

		valueFormatter = new TextFormatter<>(converter);
		valueEditor.setTextFormatter(valueFormatter);

        timeEditor.addEventHandler(KeyEvent.KEY_PRESSED, e -> updateCommentOnEnter(e));
        tempEditor.addEventHandler(KeyEvent.KEY_PRESSED, e -> updateCommentOnEnter(e));
        valueEditor.addEventHandler(KeyEvent.KEY_PRESSED, e -> updateCommentOnEnter(e));
        commentEditor.addEventHandler(KeyEvent.KEY_PRESSED, e -> updateCommentOnEnter(e));

		// Visibility is recomputed when the type label text changes, and init sets that text
		// before it fills the fields.
		valueEditor.visibleProperty().bind(
				Bindings.createBooleanBinding(() -> isValueVisible(), typeLabel.textProperty()));
		commentEditor.visibleProperty().bind(
				Bindings.createBooleanBinding(() -> isCommentVisible(), typeLabel.textProperty()));
    }

    public void init(RoastingComment comment, Measure temperature) {
        this.comment = comment;
        this.temperature = temperature;

    	typeLabel.setText(comment.getEvent() != null ? Messages.m_(comment.getEvent()) : Messages.m_("Text"));
    	typeLabel.setGraphic(CommentLabel.iconForEvent(comment.getEvent()));
    	typeLabel.setTooltip(new Tooltip(typeLabel.getText()));

    	timeFormatter.setValue(comment.getTime());
    	tempFormatter.setValue(temperature != null ? temperature.getAmount() : null);

		// For gas and airflow the number is kept as the comment's text. Parsable text, such as
		// "12.5" with a point as the decimal separator, fills the value formatter; anything else
		// is shown raw with the formatter detached.
		if (isValueVisible()) {
			String valueText = StringUtils.trim(comment.getText());
			if (NumberUtils.isParsable(valueText, decimalFormatSymbols))
				valueFormatter.setValue(converter.fromString(valueText));
			else {
				log.warn(MessageFormat.format("Comment value is not a number: \"{0}\". Using it as a plain text instead.", valueText));
				valueEditor.setTextFormatter(null);
				valueEditor.setText(valueText);
			}
		} else
			valueFormatter.setValue(null);

		commentEditor.setText(isCommentVisible() ? comment.getText() : null);

		// Focus and select the first visible editor
		Platform.runLater(() -> {
			// Focus goes to the text field if it is visible, else to the value field, else to the
			// temperature field, with its content selected.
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
     * The text is written first: the raw text when the text field shows, the value formatted by
     * the converter when one is present, otherwise null. Then exactly one path hands the comment
     * to the list cell, and a changed time takes priority over a changed temperature, which takes
     * priority over a plain update.
     */
    private void updateComment() {
       //Update text
        if (isCommentVisible())
        	comment.setText(commentEditor.getText());
        else if (isValueVisible() && valueFormatter.getValue() != null)
        	comment.setText(converter.toString(valueFormatter.getValue()));
        else
        	comment.setText(null);

        //Update time
        if (timeFormatter.getValue() != null && (!timeFormatter.getValue().equals(comment.getTime()))) {
			listCell.updateCommentTime((Long)timeFormatter.getValue(), comment);
        }
        //Update the time by temperature
        else if(tempFormatter.getValue()!=null  && (temperature== null || !Double.valueOf(tempFormatter.getValue().doubleValue()).equals(temperature.getAmount())) ){
            // A temperature edit, such as 180.0 shown and 190 typed with the time unchanged, asks
            // the commentable for a time from the current time and 190.0.
            Long updatedTime = commentable.getTimeForTemp(comment.getTime(),tempFormatter.getValue().doubleValue());
            if(updatedTime!=null){
                listCell.updateCommentTime(updatedTime, comment);
            } else{
                // When no time matches, the edit is committed without moving the comment.
                listCell.commitEdit(comment);
            }
        }
        //Commit
        else{
            listCell.updateComment(comment);
        }
    }

    public void updateCommentOnEnter(KeyEvent e) {
        if(KeyCode.ENTER.equals(e.getCode())){
            // The event is consumed so the key press goes no further once this editor has handled
            // the commit.
            e.consume();
            commitAndUpdate();
        }
    }

    @FXML
    public void cancelCommentOnAction(ActionEvent e) {
        // The comment is left as it was, because fields are written to it only in updateComment.
        listCell.cancelEdit();
    }

    @FXML
    public void updateCommentOnAction(ActionEvent e) {
        commitAndUpdate();
    }

    private void commitAndUpdate() {
        // Each commitValue moves typed text into its formatter's value; without it, updateComment
        // would read the previously committed values.
        timeEditor.commitValue();
        tempEditor.commitValue();
        valueEditor.commitValue();
        commentEditor.commitValue();
        updateComment();
    }

    private boolean isCommentVisible () {
    	String event = comment != null ? comment.getEvent() : null;
    	// A null event means a plain text comment; the three marker events show the field only
    	// when they already have text.
    	return event == null || (("firstCrack".equals(event) || "secondCrack".equals(event) || "colorChange".equals(event)) &&
    			comment != null && StringUtils.isNotEmpty(comment.getText()));
    }

    private boolean isValueVisible () {
    	String event = comment != null ? comment.getEvent() : null;
    	// This never holds at the same time as isCommentVisible, so gas and airflow show only the
    	// value field.
    	return event != null && ("gas".equals(event) || "airflow".equals(event));
    }

}
