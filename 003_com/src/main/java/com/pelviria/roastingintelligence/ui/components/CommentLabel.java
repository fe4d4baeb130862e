/*
 * Renders one roasting comment as a row with a vertical block of type, time plus temperature, and
 * wrapped text. The basic init fills the labels from the comment. The longer init reuses it and
 * then, during the roasting phase, rewrites time and temperature against the running roast. reset
 * blanks everything so a reused cell shows nothing stale, and iconForEvent maps an event name to
 * an icon by its prefix or suffix.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxApplicationState;
import com.pelviria.roastingintelligence.ui.util.Icon;
import com.pelviria.util.text.DurationFormat;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * Shows a roasting comment: icon of its event, time, temperature and text. Inside a list cell a
 * double click starts editing the comment.
 */
public class CommentLabel extends HBox {

    private static final DurationFormat DURATION_FORMAT = DurationFormat.getDurationInstance(true);

    private final VBox content = new VBox();

    private final Label typeLabel = new Label();

    private final Label timeLabel = new Label();

    private final Label temperatureLabel = new Label();

    private final Label textLabel = new Label();

    public CommentLabel() {
        super(8);
        getStyleClass().add("comment-label");
        setAlignment(Pos.CENTER_LEFT);
        content.getStyleClass().add("comment-label__content");
        typeLabel.getStyleClass().add("comment-label__type");
        timeLabel.getStyleClass().add("comment-label__time");
        temperatureLabel.getStyleClass().add("comment-label__temperature");
        textLabel.getStyleClass().add("comment-label__text");
        textLabel.setWrapText(true);
        // A blank text hides the label, and this binding removes its space.
        textLabel.managedProperty().bind(textLabel.visibleProperty());
        HBox values = new HBox(8, timeLabel, temperatureLabel);
        content.getChildren().addAll(typeLabel, values, textLabel);
        // The content block takes the extra width, so wrapped text uses the full row.
        HBox.setHgrow(content, Priority.ALWAYS);
        getChildren().add(content);
    }

    /** A comment of a comments list: a double click edits it in the cell. */
    public CommentLabel(ListCell<RoastingComment> cell) {
        this();
        // Only a primary-button double click starts the edit; single clicks and other buttons do
        // nothing here.
        setOnMouseClicked(e -> {
            if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2) {
                cell.startEdit();
            }
        });
    }

    public void init(RoastingComment comment, Measure temperature) {
        // Comments without an event are labelled as plain text; event names go through the message
        // lookup.
        typeLabel.setText(comment.getEvent() != null ? Messages.m_(comment.getEvent()) : Messages.m_("Text"));
        typeLabel.setGraphic(iconForEvent(comment.getEvent()));
        // A comment without a time, or a missing temperature, leaves that label empty.
        timeLabel.setText(comment.getTime() != null ? DURATION_FORMAT.format(comment.getTime()) : null);
        temperatureLabel.setText(temperature != null ? temperature.toString() : null);
        textLabel.setText(comment.getText());
        // Text made only of whitespace counts as blank and stays hidden.
        textLabel.setVisible(StringUtils.isNotBlank(comment.getText()));
    }

    /**
     * A comment of the reference shown while roasting: while the roast runs the time is shown
     * relative to the current roast time and the temperature next to the current temperature.
     */
    public void init(RoastingComment comment, Measure temperature, RoastingModel roastingModel, long duration,
            JavaFxApplicationState state) {
        init(comment, temperature);
        // Outside the roasting phase, or for a comment without a time, the values from the basic
        // init remain.
        if (state.getPhase() == JavaFxApplicationState.Phase.ROASTING && comment.getTime() != null) {
            // Shows the time relative to the current roast time. A comment at 300 with duration
            // 240 shows 60, and the value turns negative once duration passes the comment.
            timeLabel.setText(DURATION_FORMAT.format(comment.getTime() - duration));
            Measure current = roastingModel.getTempAtTime(duration);
            if (temperature != null && current != null) {
                // The current temperature is converted to the reference's unit so both values
                // compare directly. If either one is missing, the plain reference temperature
                // stays.
                temperatureLabel.setText(temperature + " (" + current.toUnit(temperature.getUnit()) + ")");
            }
        }
    }

    public void reset() {
        typeLabel.setText(null);
        typeLabel.setGraphic(null);
        timeLabel.setText(null);
        temperatureLabel.setText(null);
        textLabel.setText(null);
        textLabel.setVisible(false);
    }

    public void addContentStyleClass(String styleClass) {
        // The guard keeps the class from being listed twice, so one remove call takes it off
        // again.
        if (!content.getStyleClass().contains(styleClass)) {
            content.getStyleClass().add(styleClass);
        }
    }

    public void removeContentStyleClass(String styleClass) {
        content.getStyleClass().remove(styleClass);
    }

    /** The icon of a comment event; text comments (no event) get the comment icon. */
    public static Node iconForEvent(String event) {
        // Checks run in order and the first match wins, so "gasTemperature" gets the gas icon, not
        // the temperature icon. Any event that matches none of them gets the coffee bean icon.
        if (event == null) {
            return Icon.COMMENT.load("icon--muted");
        } else if (event.startsWith("gas")) {
            return Icon.GAS.load("icon--muted");
        } else if (event.startsWith("airflow") || event.startsWith("fan") || event.startsWith("drumPressure")) {
            return Icon.AIRFLOW.load("icon--muted");
        } else if (event.startsWith("drumSpeed")) {
            return Icon.DRUM_SPEED.load("icon--muted");
        } else if (event.endsWith("Temperature")) {
            return Icon.TEMPERATURE.load("icon--muted");
        }
        return Icon.COFFEE_BEAN.load("icon--muted");
    }
}
