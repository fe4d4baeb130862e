/*
 * Displays one channel's name, its current measure with unit, and an optional secondary ror
 * reading in a grid that JavaFxUtil.loadComponent builds from FXML into this pane. The constructor
 * picks the normal or condensed font pair once. Callers then push values, colors and visibility
 * through setters that write straight into the labels. Auto mode overrides the value text, but the
 * measure is still stored, so turning auto mode off redraws it. initialize resets the display to a
 * "?" name, the "-" placeholder value and a hidden ror area.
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
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.util.Messages;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelStatusLabel extends GridPane implements Initializable {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChannelStatusLabel.class);

    /**
     * Fonts are created once, when the class loads, with sizes relative to the platform default
     * font: 3 em for a primary value, 2 em for a secondary one, and 75% of those for the condensed
     * layout. For example, a 12 px default gives 36 and 24 normal, or 27 and 18 condensed.
     */
    private static final Font NORMAL_FONT3EM = loadFont(Font.getDefault().getSize() * 3);
    private static final Font NORMAL_FONT2EM = loadFont(Font.getDefault().getSize() * 2);
    private static final Font CONDENSED_FONT3EM = loadFont(Font.getDefault().getSize() * 3 * 0.75);
    private static final Font CONDENSED_FONT2EM = loadFont(Font.getDefault().getSize() * 2 * 0.75);

    /**
     * The default locale is read only at class load. An Arabic default language gets the system
     * font at the given size, and any other language gets the bundled monospace font. On any
     * exception the error is logged and null is returned, so the static font fields can hold null.
     */
    private static Font loadFont(double size) {
        try {
            if (Defaults.LOCALE_ARABIC.getLanguage().equals(Locale.getDefault().getLanguage())) {
                return Font.font(size);
            } else {
                return Font.loadFont(JavaFxUtil.FONT_MONOSPACE_URL.openStream(), size);
            }
        } catch (Exception ex) {
            LOGGER.error("Error loading font {}", JavaFxUtil.FONT_MONOSPACE_URL, ex);
            return null;
        }
    }

    /**
     * Shared by both value labels, it always shows exactly one fraction digit and no grouping, so
     * 1234.56 displays as "1234.6" in the default locale's decimal style.
     */
    private static final NumberFormat FORMAT = NumberFormat.getInstance();

    static {
        FORMAT.setMinimumFractionDigits(1);
        FORMAT.setMaximumFractionDigits(1);
        FORMAT.setGroupingUsed(false);
    }

    private static final String NULL_STRING = "-";

    /**
     * Fixed at construction; it decides which font pair getFont3Em and getFont2Em return.
     */
    private final boolean condensedChannelStatus;

    @FXML
    private VBox valueContainer;

    @FXML
    private Label nameLabel;

    @FXML
    private Label valueLabel;

    @FXML
    private Label unitLabel;

    @FXML
    private Label rorValueLabel;

    @FXML
    private StackPane rorContainer;

    private Measure value;
    private Measure secondaryValue;
    private Color valueCcolor;
    private Color rorColor;

    /**
     * While true, setValue only stores the measure and leaves the value label showing the auto
     * text.
     */
    private boolean autoMode = false;

    public ChannelStatusLabel() {
        this(false);
    }

    public ChannelStatusLabel(boolean condensedChannelStatus) {
        // Must run first: it fills the @FXML labels that the next lines set fonts on.
        JavaFxUtil.loadComponent(this);
        this.condensedChannelStatus = condensedChannelStatus;
        this.rorValueLabel.setFont(getFont2Em());
        this.valueLabel.setFont(getFont3Em());
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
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
        // Derived from the font rather than stored: this is true only while the value label holds
        // the very Font instance that getFont3Em returns.
        return valueLabel.getFont() == getFont3Em();
    }

    public void setPrimaryValue(boolean primaryValue) {
        valueLabel.setFont(primaryValue ? getFont3Em() : getFont2Em());
    }

    /**
     * The name of the channel.
     *
     * @return The display name text label
     */
    public String getName() { return nameLabel.getText(); }

    public void setName(String name) {
        nameLabel.setText(name);
    }

    /**
     * The current value of the channel.
     *
     * @return The value. Can be null.
     */
    public Measure getValue() {
        return value;
    }

    /**
     * Turn auto mode on/off.
     */
    public void setAutoMode(boolean autoMode) {
        this.autoMode = autoMode;
        if (autoMode) {
            valueLabel.setText(Messages.m_("Auto"));
            unitLabel.setVisible(false);
        } else {
            // Redraws the measure that setValue kept while auto mode was on.
            setValue(value);
        }
    }

    public void setValue(Measure value) {
        this.value = value;
        if (autoMode) return;
        if (value != null) {
            String text = FORMAT.format(value.getAmount());
            valueLabel.setText(text);
            unitLabel.setText(Messages.m_(value.getUnit()));
            unitLabel.setVisible(true);
        } else {
            valueLabel.setText(NULL_STRING);
            unitLabel.setVisible(false);
        }
    }

    /**
     * The current secondary value of the channel, typically the temp. ror.
     * @return The value. Can be null.
     */
    public Measure getRorValue() {
        return secondaryValue;
    }

    public void setRorValue(Measure value) {
        // Any ror update shows the ror area, even for a null value, which undoes an earlier
        // setRorVisible(false).
        if (!rorContainer.isVisible()) {
            rorContainer.setVisible(true);
        }
        this.secondaryValue = value;
        String text = (value != null) ? FORMAT.format(value.getAmount()) : NULL_STRING;
        rorValueLabel.setText(text);
    }

    /**
     * The color of the value of the channel.
     * @return The color, can be null
     */
    public Color getValueColor() {
        return valueCcolor;
    }

    public void setValueColor(Color valueColor) {
        this.valueCcolor = valueColor;
        // The name and unit labels follow the value color, so the whole channel reads in one
        // color.
        JavaFxUtil.setTextColor(nameLabel, valueColor);
        JavaFxUtil.setTextColor(valueLabel, valueColor);
        JavaFxUtil.setTextColor(unitLabel, valueColor);
    }

    /**
     * The color of the ror value
     * @return The color; can be null.
     */
    public Color getRorColor() {
        return rorColor;
    }

    public void setRorColor(Color rorColor) {
        this.rorColor = rorColor;
        JavaFxUtil.setTextColor(rorValueLabel, rorColor);
    }

    public void makeValueSpanColumns() {
        // Let the value container start in the first column and span two columns.
        GridPane.setColumnIndex(valueContainer, 0);
        GridPane.setColumnSpan(valueContainer, 2);
    }

    private Font getFont3Em() {
        // Font choice depends only on the layout flag, not on any value shown.
        return condensedChannelStatus ? CONDENSED_FONT3EM : NORMAL_FONT3EM;
    }

    private Font getFont2Em() {
        return condensedChannelStatus ? CONDENSED_FONT2EM : NORMAL_FONT2EM;
    }
}
