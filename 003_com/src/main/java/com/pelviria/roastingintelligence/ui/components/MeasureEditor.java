/*
 * Provides a numeric text field with a unit label, backed by a TextFormatter whose value property
 * holds the number. updateFormatter builds a locale-aware NumberFormat and installs it, and it
 * runs again whenever fractionEnabled changes. Each install replaces the value property, with any
 * attached validator detached first and reattached afterwards. A focus listener restores the
 * previous text when a non-nullable field is left blank. The optional UnitListener converts the
 * current value whenever the unit changes.
 */
package com.pelviria.roastingintelligence.ui.components;

import static com.pelviria.roastingintelligence.ui.JavaFxUtil.configureTooltip;
import static javafx.beans.binding.Bindings.createStringBinding;
import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.TextFieldUtils;
import com.pelviria.roastingintelligence.ui.util.Validators;
import com.pelviria.roastingintelligence.ui.util.Validators.Validator;
import com.pelviria.util.model.Unit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Locale.Category;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.util.converter.NumberStringConverter;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.model.Measure;

public class MeasureEditor extends BorderPane implements Initializable {
	@FXML
	private TextField input;

	@FXML
	private Label unitLabel;

	/**
	 * A single shared instance, so setNullable can remove the same listener that initialize added.
	 */
	private final ChangeListener<Boolean> focusListener = new FocusListener();

	/**
	 * A null unit shows as "?" and makes getMeasure return null.
	 */
	private final ObjectProperty<Unit> unit = new SimpleObjectProperty<>();

	// Required for bindings
	@SuppressWarnings("squid:S1948")
	private ObjectProperty<Number> value = new SimpleObjectProperty<>();

	private final BooleanProperty nullable = new SimpleBooleanProperty();

	private final BooleanProperty fractionEnabled = new SimpleBooleanProperty(true);

	private final BooleanProperty hideUnit = new SimpleBooleanProperty();

	/**
	 * Holds the text the field had when it gained focus, which FocusListener restores if the field
	 * is left blank.
	 */
	private String initialInput;

	/**
	 * Upper bound on displayed decimals while fractions are enabled. A value of -1 tells
	 * updateFormatter to adopt the locale format's own maximum.
	 */
	private int maximumFractionDigits = 3;

	private boolean consumeEnterKeyEvent = false;

	public MeasureEditor() {
		JavaFxUtil.loadComponent(this);
	}

	public MeasureEditor(Unit unit) {
		this();
		setUnit(unit);
	}

	private NumberFormat createFormat(Locale locale) {
		// Use a plain ASCII hyphen instead of the Unicode minus sign
		DecimalFormatSymbols formatSymbols = DecimalFormatSymbols.getInstance(locale);
		// Swapping the sign symbol makes a hyphen typed on the keyboard match the sign that the
		// format parses and prints.
		if (formatSymbols.getMinusSign() == '\u2212') {
			formatSymbols.setMinusSign('-');
		}
		DecimalFormat numberFormat = (DecimalFormat) NumberFormat.getInstance(locale);
		numberFormat.setDecimalFormatSymbols(formatSymbols);
		return numberFormat;
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		unitLabel.textProperty().bind(createStringBinding(() -> unit.get() != null ? m_(unit.get()) : "?", unit));
		// Attaches a tooltip only when the localized unit name is longer than three characters. A
		// two-character name gets none, while a four-character name gets one.
		unitLabel.tooltipProperty().bind(
				Bindings.createObjectBinding(() -> unit.get() != null && m_(unit.get()).length() > 3 ? configureTooltip(new Tooltip(m_(unit.get()))) : null,
						unit));
		unitLabel.visibleProperty().bind(hideUnit.not());

		updateFormatter();
		// Reinstalling the formatter is the only way the new digit limit takes effect, which is
		// why this also replaces the value property.
		fractionEnabled.addListener((ChangeListener<? super Boolean>) (observable, oldValue, newValue) -> updateFormatter());

		// Showing the current text as the prompt means that when the user clears the field, the
		// old value stays visible as a grey hint.
		input.focusedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
			if (newValue) {
				input.setPromptText(input.getText());
			}
		});

		input.focusedProperty().addListener(focusListener);
		input.addEventHandler(MouseEvent.MOUSE_CLICKED, e -> input.setPromptText(input.getText()));

		// When enabled, Enter is consumed here, so handlers further along the event route never
		// receive it.
		input.setOnKeyPressed(e -> {
			if (e.getCode() == KeyCode.ENTER && consumeEnterKeyEvent) {
				e.consume();
			}
		});
	}

	public boolean isConsumeEnterKeyEvent() {
		return consumeEnterKeyEvent;
	}

	public void setConsumeEnterKeyEvent(boolean consumeEnterKeyEvent) {
		this.consumeEnterKeyEvent = consumeEnterKeyEvent;
	}

	/**
	 * Each call adds another listener, so enabling the coupling twice converts the value twice per
	 * unit change.
	 */
	public void enableUnitValueCoupling(boolean relative) {
		unit.addListener(new UnitListener(relative));
	}

	public TextField getInput() {
		return input;
	}

	public Label getUnitLabel() {
		return unitLabel;
	}

	public ObjectProperty<Unit> unitProperty() {
		return unit;
	}

	public Unit getUnit() {
		return unit.get();
	}

	public void setUnit(Unit unit) {
		this.unit.set(unit);
	}

	public ObjectProperty<Number> valueProperty() {
		return value;
	}

	public Number getValue() {
		return value.get();
	}

	public void setValue(Number value) {
		this.value.set(value);
	}

	public BooleanProperty editableProperty() {
		return input.editableProperty();
	}

	public boolean isEditable() {
		return input.isEditable();
	}

	public void setEditable(boolean editable) {
		input.setEditable(editable);
	}

	public BooleanProperty nullableProperty() {
		return nullable;
	}

	public boolean isNullable() {
		return nullable.get();
	}

	public void setNullable(boolean nullable) {
		// The focus listener is what refills a blank field. Removing it for nullable editors lets
		// an empty field stand, so the value can stay null.
		this.nullable.set(nullable);
		if (nullable) {
			input.focusedProperty().removeListener(focusListener);
		} else {
			input.focusedProperty().addListener(focusListener);
		}
	}

	public Measure getMeasure() {
		if (value.get() == null || unit.get() == null) {
			return null;
		}
		// Returns a new Measure built from the current pair. It is null unless both the value and
		// the unit are set.
		return new Measure(value.get().doubleValue(), unit.get());
	}

	public void setMeasure(Measure measure) {
		if (measure != null) {
			value.set(measure.getAmount());
			unit.set(measure.getUnit());
		} else {
			value.set(null);
			unit.set(null);
		}
	}

	public boolean isFractionEnabled() {
		return fractionEnabled.get();
	}

	public BooleanProperty fractionEnabledProperty() {
		return fractionEnabled;
	}

	public void setFractionEnabled(boolean fractionEnabled) {
		this.fractionEnabled.set(fractionEnabled);
	}

	public BooleanProperty hideUnitProperty() {
		return hideUnit;
	}

	public boolean isHideUnit() {
		return hideUnit.get();
	}

	public void setHideUnit(boolean hideUnit) {
		this.hideUnit.set(hideUnit);
	}

	public void setTextFormatter(TextFormatter<?> formatter) {
		// The validator is tied to the value property, which the swap below replaces, so it is
		// detached first and reattached to the new property.
		Validator validator = Validators.getValidator(this);
		if (validator != null) {
			validator.uninstall();
		}
		TextFieldUtils.setTextFormatter(input, formatter);
		value = (ObjectProperty<Number>) input.getTextFormatter().valueProperty();
		if (validator != null) {
			validator.install();
		}
	}

	private void updateFormatter() {
		NumberFormat format = createFormat(Locale.getDefault(Category.FORMAT));
		// Happens only once, because afterwards the field holds the locale's limit instead of -1.
		if (maximumFractionDigits == -1) {
			maximumFractionDigits = format.getMaximumFractionDigits();
		}
		format.setMinimumFractionDigits(0);
		// With fractions disabled, 12.345 displays as "12". With fractions enabled and the default
		// limit of 3, it displays as "12.345".
		format.setMaximumFractionDigits(isFractionEnabled() ? maximumFractionDigits : 0);
		setTextFormatter(new TextFormatter<>(new NumberStringConverter(format)));
	}

	private final class FocusListener implements ChangeListener<Boolean> {
		@Override
		public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
			if (newValue) {
				initialInput = input.getText();
			} else if (StringUtils.isBlank(input.getText())) {
				input.setText(initialInput);
			}
		}
	}

	private class UnitListener implements ChangeListener<Unit> {
		private final boolean relative;

		UnitListener(boolean relative) {
			this.relative = relative;
		}

		@Override
		public void changed(ObservableValue<? extends Unit> observable, Unit oldValue, Unit newValue) {
			// Skips the conversion when there is no value, or when the unit is being set for the
			// first time, because there is no old unit to convert from.
			if (getValue() != null && oldValue != null) {
				BigDecimal v = BigDecimal.valueOf(getValue().doubleValue());
				// Relative conversion uses fromRelative and absolute conversion uses from. Both
				// take the old unit as the source of the conversion.
				v = relative ? newValue.fromRelative(v, oldValue) : newValue.from(v, oldValue);
				// Rounds to a whole number with banker's rounding, so 2.5 becomes 2 and 3.5
				// becomes 4, and any fraction from the conversion is dropped.
				MeasureEditor.this.setValue(v.setScale(0, RoundingMode.HALF_EVEN).doubleValue());
			}
		}

	}

}
