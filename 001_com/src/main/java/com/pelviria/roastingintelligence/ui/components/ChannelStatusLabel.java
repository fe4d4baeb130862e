/*
 * Renders one monitoring channel as a row: the name, a value formatted to one decimal with its
 * localized unit, and an optional RoR number in its own container. Each setter stores its Measure
 * or color and redraws the matching labels at once. Auto mode replaces the value with a localized
 * "Auto" text but keeps recording incoming values. The value label's font size marks it as primary
 * (3em) or secondary (2em), and both fonts are created once and shared by every instance.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import java.net.URL;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * Displays a status for one monitoring channel - the channel name, the measured value with its unit
 * and optionally a secondary value (RoR).
 */
public class ChannelStatusLabel extends HBox implements Initializable {

	private static final Log log = LogFactory.getLog(ChannelStatusLabel.class);

	/**
	 * Both sizes are multiples of the platform default font size; if loading fails, the constant
	 * is null.
	 */
	private static final Font FONT3EM = loadFont(Font.getDefault().getSize() * 3);

	private static final Font FONT2EM = loadFont(Font.getDefault().getSize() * 2);

	/**
	 * Shared by every instance and set up in the static block; it follows the default locale's
	 * separators.
	 */
	private static final NumberFormat FORMAT = NumberFormat.getInstance();

	private static final String NULL_STRING = "-";

    @FXML
    private Label nameLabel;

    @FXML
    private Label valueLabel;

    @FXML
    private Label unitLabel;

    @FXML
    private Text rorValueLabel;

    @FXML
    private StackPane rorContainer;

    private Measure value;

    private Measure secondaryValue;

    private Color valueCcolor;

    private Color rorColor;

    private boolean autoMode = false;

    /**
     * When the default locale's language is Arabic, the system font is used at the given size;
     * otherwise the monospace font file is read. Any exception is logged and yields null.
     */
    private static Font loadFont (double size) {
    	try {
    		if (Defaults.LOCALE_ARABIC.getLanguage().equals(Locale.getDefault().getLanguage()))
    			return Font.font(size);
			return Font.loadFont(JavaFxUtil.FONT_MONOSPACE_URL.openStream(), size);
    	} catch (Exception e) {
    		log.error("Error loading font " + JavaFxUtil.FONT_MONOSPACE_URL, e);
    		return null;
    	}
    }

    static {
    	// This gives exactly one decimal with no grouping, so 1234.56 formats as "1234.6", not
    	// "1,234.56", in an English locale.
    	FORMAT.setMinimumFractionDigits(1);
    	FORMAT.setMaximumFractionDigits(1);
    	FORMAT.setGroupingUsed(false);
    }

    public ChannelStatusLabel() {
        // The @FXML labels are filled by this call, so the font can only be set afterwards; a new
        // label therefore starts as primary.
        JavaFxUtil.loadComponent(this);
    	valueLabel.setFont(FONT3EM);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
    	// The starting state is a placeholder name, "-" as the value with the unit hidden, and no
    	// RoR.
    	setName("?");
    	setValue(null);
        setRorVisible(false);
    }

    public boolean isRorVisible() {
        return rorContainer.isVisible();
    }

    public void setRorVisible(boolean visible) {
        rorContainer.setVisible(visible);
    }

    public boolean isPrimaryValue() {
        // Identity check against the shared font instance; true means the larger, primary
        // size.
        return valueLabel.getFont() == FONT3EM;
    }

    public void setPrimaryValue(boolean primaryValue) {
        valueLabel.setFont(primaryValue ? FONT3EM : FONT2EM);
    }

    public String getName() {
        return nameLabel.getText();
    }

    public void setName(String name) {
        nameLabel.setText(name);
    }

    public Measure getValue() {
		return value;
	}

	public void setAutoMode(boolean autoMode) {
		// The stored value is kept while auto mode is on, so turning it off redraws the latest
		// measure through setValue.
		this.autoMode = autoMode;
		if (autoMode) {
			valueLabel.setText(Messages.m_("Auto"));
			unitLabel.setVisible(false);
		} else
			setValue(value);
	}

    public void setValue(Measure value) {
    	// The value is stored before the auto-mode check, so the newest measure is still shown
    	// once auto mode ends.
    	this.value = value;

    	if (autoMode)
    		return;

        // A null measure shows "-" and hides the unit; otherwise the amount is formatted, so
        // 201.46 shows "201.5", and the unit is localized.
        if (value != null) {
            String text = FORMAT.format(value.getAmount());
            Messages.m_(value.getUnit());
            valueLabel.setText(text);
            unitLabel.setText(Messages.m_(value.getUnit()));
            unitLabel.setVisible(true);
        } else {
            valueLabel.setText(NULL_STRING);
            unitLabel.setVisible(false);
        }
    }

	public Measure getRorValue() {
		return secondaryValue;
	}

	public void setRorValue(Measure value) {
		// Any call reveals the RoR container, even with null, which then shows "-".
		if (!rorContainer.isVisible())
			rorContainer.setVisible(true);
		this.secondaryValue = value;
		rorValueLabel.setText(value != null ? FORMAT.format(value.getAmount()) : NULL_STRING);
	}

	public Color getValueColor() {
		return valueCcolor;
	}

	public void setValueColor(Color valueColor) {
		// The name, value and unit share one color; the RoR text is colored on its own by
		// setRorColor.
		this.valueCcolor = valueColor;
		JavaFxUtil.setTextColor(nameLabel, valueColor);
		JavaFxUtil.setTextColor(valueLabel, valueColor);
		JavaFxUtil.setTextColor(unitLabel, valueColor);
	}

	public Color getRorColor() {
		return rorColor;
	}

	public void setRorColor(Color rorColor) {
		this.rorColor = rorColor;
		JavaFxUtil.setTextColor(rorValueLabel, rorColor);
	}

}
