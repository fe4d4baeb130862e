/*
 * Shows a caption label above a large monospace percentage label that follows a double property. A
 * static initializer loads the monospace font once per class, at 2.4 times the default font size.
 * After the component is loaded, initialize() links the caption's text property and binds the
 * percentage text to the formatted value. The formatter uses the default locale's percent style
 * with exactly one decimal.
 */
package com.pelviria.roastingintelligence.ui.components;

import static com.pelviria.roastingintelligence.ui.JavaFxUtil.FONT_MONOSPACE_URL;
import static java.text.NumberFormat.getPercentInstance;
import static javafx.beans.binding.Bindings.createStringBinding;
import static javafx.scene.text.Font.getDefault;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import java.net.URL;
import java.text.NumberFormat;
import java.util.ResourceBundle;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PercentageLabel extends VBox implements Initializable {

    private static final Logger LOGGER = LoggerFactory.getLogger(PercentageLabel.class);

    /**
     * Shared by every instance. It stays null if loading fails, and the error is only logged.
     */
    private static Font font;

    static {
        try {
            font = Font.loadFont(FONT_MONOSPACE_URL.openStream(), getDefault().getSize() * 2.4);
        } catch (Exception ex) {
            LOGGER.error("Error loading font {}", FONT_MONOSPACE_URL, ex);
        }
    }

    @FXML
    private Label textLabel;
    @FXML
    private Label percentageLabel;

    /**
     * Not a separate property: initialize() points it at the caption label's own text property, so
     * setText writes directly to the label.
     */
    private StringProperty text;
    private final DoubleProperty percentage = new SimpleDoubleProperty();
    /**
     * A percent format multiplies by 100, so the property expects a fraction: 0.1234 displays as
     * about 12.3% with one decimal, in the locale's own style.
     */
    private final NumberFormat percentageFormat = getPercentInstance();

    public PercentageLabel() {
        JavaFxUtil.loadComponent(this);
        // Must follow loadComponent, because percentageLabel is injected by the FXML loader.
        percentageLabel.setFont(font);
        percentageFormat.setMinimumFractionDigits(1);
        percentageFormat.setMaximumFractionDigits(1);
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        text = textLabel.textProperty();
        percentageLabel.textProperty().bind(createStringBinding(() -> percentageFormat.format(percentage.get()), percentage));
    }

    public StringProperty textProperty() {
        return text;
    }

    public String getText() {
        return text.get();
    }

    public void setText(String text) {
        this.text.set(text);
    }

    public DoubleProperty percentageProperty() {
        return percentage;
    }

    public double getPercentage() {
        return percentage.get();
    }

    public void setPercentage(double percentage) {
        this.percentage.set(percentage);
    }

}
