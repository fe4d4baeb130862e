/*
 * Colors a slider's track up to its current value: a listener on the value turns it into a share
 * of the range and writes that as an inline style with a two-color gradient.
 */
package com.pelviria.roastingintelligence.ui.components.skin;

import java.text.MessageFormat;
import java.util.Locale;

import javafx.scene.control.Slider;
import javafx.scene.control.skin.SliderSkin;

public class ValueTrackSliderSkin extends SliderSkin {
    private static final MessageFormat STYLE_FORMAT = new MessageFormat("-value-slider-track-color: linear-gradient(to right, " +
            "-default-slider-track-color 0%, " +
            "-default-slider-track-color {0,number,#0}%, " +
            "-default-slider-background-color {0,number,#0}%, " +
            "-default-slider-background-color 100%);",
            Locale.US);

    public ValueTrackSliderSkin(final Slider slider) {
        super(slider);
        slider.valueProperty().addListener((observable, oldValue, newValue) -> {
            // Maps the value into 0–100 across the range, e.g. min 0, max 200, value 50 gives 25;
            // both middle stops get it, so the color switches sharply at 25%.
            double percentage = 100.0 * (newValue.doubleValue() - slider.getMin()) / (slider.getMax() - slider.getMin());
            // MessageFormat is not thread-safe
            synchronized (STYLE_FORMAT) {
                slider.setStyle(STYLE_FORMAT.format(new Object[] {percentage}));
            }
        });
    }
}
