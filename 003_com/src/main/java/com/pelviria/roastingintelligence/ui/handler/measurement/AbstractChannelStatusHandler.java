/*
 * Base class for handlers that route a measurement to the status label stored under the channel's
 * name. When the map has no label for that name, the measurement goes to the next handler
 * unchanged. Otherwise the subclass's four-argument process decides what to show and whether to
 * continue the chain.
 */
package com.pelviria.roastingintelligence.ui.handler.measurement;

import com.pelviria.roastingintelligence.model.CombinedMeasure;
import com.pelviria.roastingintelligence.ui.components.ChannelStatusLabel;

import java.util.Map;

import org.pelviria.roastingintelligence.model.Channel;

/**
 * Shows a channel's value in its status label; channels without a label pass the value on.
 */
public abstract class AbstractChannelStatusHandler implements MeasurementHandler {

    private final Map<String, ChannelStatusLabel> statusLabels;

    protected AbstractChannelStatusHandler(Map<String, ChannelStatusLabel> channelStatusPanels) {
        this.statusLabels = channelStatusPanels;
    }

    @Override
    public boolean isResponsible(String channelName) {
        // Each subclass shown here overrides this to accept one channel only.
        return true;
    }

    @Override
    public void process(Channel channel, CombinedMeasure combinedMeasure, HandlerChain chain) {
        ChannelStatusLabel label = statusLabels.get(channel.getName());
        if (label == null) {
            chain.proceed(channel, combinedMeasure);
        } else {
            process(channel, combinedMeasure, label, chain);
        }
    }

    public abstract void process(Channel channel, CombinedMeasure combinedMeasure, ChannelStatusLabel channelStatusPanel, HandlerChain chain);
}
