package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.util.text.DurationFormat;

import javafx.scene.control.Label;

/**
 * Shows a duration in milliseconds as minutes and seconds; no time shows "--:--".
 */
public class TimerLabel extends Label {

    private static final DurationFormat FORMAT = DurationFormat.getDurationInstance(true);

    public TimerLabel() {
        getStyleClass().add("timer-label");
        // Shows the placeholder until a time is set.
        setTime(null);
    }

    public void setTime(Long time) {
        // Only null shows the placeholder; zero is formatted as a duration.
        setText(time == null ? "--:--" : FORMAT.format(time));
    }
}
