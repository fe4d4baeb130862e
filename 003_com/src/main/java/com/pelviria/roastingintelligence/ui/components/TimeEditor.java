/*
 * A text field for durations held as a Long, parsed and formatted by a DurationFormat.
 * valueProperty is bidirectionally bound to the value of the field's TextFormatter. When
 * negativeAllowed changes, the formatter is rebuilt with a new format, the binding moves to it and
 * the current value is kept. If the field is left blank, focus handling puts back the text it had
 * when focus arrived.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.TextFieldUtils;
import com.pelviria.util.text.DurationFormat;

import java.net.URL;
import java.text.Format;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.util.converter.FormatStringConverter;

import org.apache.commons.lang3.StringUtils;

public class TimeEditor extends BorderPane implements Initializable {

	@FXML
	private TextField input;

	private final ObjectProperty<Long> valueProperty = new SimpleObjectProperty<>();

	/**
	 * The order matters: the value is read before unbinding, because binding to the new formatter
	 * copies that formatter's empty value into valueProperty; setValue then restores it.
	 */
	private final BooleanProperty negativeAllowed = new SimpleBooleanProperty(true) {
		@Override
		protected void invalidated() {
			Long timeValue = TimeEditor.this.getValue();
			valueProperty.unbindBidirectional(formatterValueProperty());
			timeFormat = DurationFormat.getDurationInstance(get());
			initializeFormatter();
			TimeEditor.this.setValue(timeValue);
		}
	};

	private final ChangeListener<Boolean> focusListener = new FocusListener();

	/**
	 * Built from negativeAllowed's default of true until the property changes.
	 */
	private Format timeFormat = DurationFormat.getDurationInstance(negativeAllowed.get());

	/**
	 * Text the field held when it last gained focus.
	 */
	private String initialInput;

	public TimeEditor() {
		JavaFxUtil.loadComponent(this);
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		initializeFormatter();
		// On focus or click the current text becomes the prompt, so it stays visible as a hint
		// after the field is cleared.
		input.focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue) {
				input.setPromptText(input.getText());
			}
		});
		input.focusedProperty().addListener(focusListener);
		input.addEventHandler(MouseEvent.MOUSE_CLICKED, e -> input.setPromptText(input.getText()));
	}

	private void initializeFormatter() {
		TextFieldUtils.setTextFormatter(input, new TextFormatter<>(
				new FormatStringConverter<>(timeFormat)));
		// A bidirectional bind first takes the formatter's value, which overwrites valueProperty;
		// that is why invalidated sets the value again afterwards.
		valueProperty.bindBidirectional(formatterValueProperty());
	}

	@SuppressWarnings("unchecked")
	private ObjectProperty<Long> formatterValueProperty() {
		return (ObjectProperty<Long>) input.getTextFormatter().valueProperty();
	}

	public TextField getInput() {
		return input;
	}

	public ObjectProperty<Long> valueProperty() {
		return valueProperty;
	}

	public Long getValue() {
		return valueProperty.get();
	}

	public void setValue(Long value) {
		valueProperty.set(value);
	}

	public ReadOnlyBooleanProperty negativeAllowedProperty() {
		return negativeAllowed;
	}

	public boolean isNegativeAllowed() {
		return negativeAllowed.get();
	}

	public void setNegativeAllowed(boolean negativeAllowed) {
		this.negativeAllowed.set(negativeAllowed);
	}

	/**
	 * On focus gain it remembers the text; on focus loss, blank text is replaced by the remembered
	 * text. So clearing the field and tabbing away brings back the previous duration rather than a
	 * null value.
	 */
	private final class FocusListener implements ChangeListener<Boolean> {
		@Override
		public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
			if (newValue) {
				initialInput = input.getText();
			} else {
				if (StringUtils.isBlank(input.getText())) {
					input.setText(initialInput);
				}
			}
		}
	}

}
