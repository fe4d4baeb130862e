/*
 * Each time a measurement for the configured control arrives, sets that label's auto-mode flag
 * from the reader-writer. It always continues the chain, so later handlers still receive the
 * value.
 */
package com.pelviria.roastingintelligence.ui.handler.measurement;

import com.pelviria.roastingintelligence.model.CombinedMeasure;
import com.pelviria.roastingintelligence.ui.components.ChannelStatusLabel;

import java.util.Map;

import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.model.Channel;

/**
 * The label of a manual control shows "Auto" while its source runs in auto mode.
 */
public class ChannelStatusHandlerAutoMode extends AbstractChannelStatusHandler {

    private final String controlMeasurement;
    private final MeasurementReaderWriter measurementReaderWriter;

    public ChannelStatusHandlerAutoMode(String controlMeasurement, MeasurementReaderWriter measurementReaderWriter,
            Map<String, ChannelStatusLabel> channelStatusPanels) {
        super(channelStatusPanels);
        this.controlMeasurement = controlMeasurement;
        this.measurementReaderWriter = measurementReaderWriter;
    }

    @Override
    public boolean isResponsible(String channelName) {
        // Unlike the base class, only the single configured channel is accepted.
        return controlMeasurement.equals(channelName);
    }

    @Override
    public void process(Channel channel, CombinedMeasure combinedMeasure, ChannelStatusLabel channelStatusPanel, HandlerChain chain) {
        // Boolean.TRUE.equals treats a null auto mode as off, instead of failing on unboxing.
        channelStatusPanel.setAutoMode(Boolean.TRUE.equals(measurementReaderWriter.getAutoMode(controlMeasurement)));
        // the label keeps the value for when auto mode ends
        chain.proceed(channel, combinedMeasure);
    }
}
