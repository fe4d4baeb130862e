/*
 * Shows each incoming combined measure on the channel's status label, and the rate-of-rise value
 * as well when the channel allows it.
 */
package com.pelviria.roastingintelligence.ui.handler.measurement;

import com.pelviria.roastingintelligence.model.CombinedMeasure;
import com.pelviria.roastingintelligence.ui.components.ChannelStatusLabel;

import java.util.Map;

import org.pelviria.roastingintelligence.model.Channel;

public class ChannelStatusHandler extends AbstractChannelStatusHandler {

    protected Map<String, ChannelStatusLabel> channelStatusPanels;

    public ChannelStatusHandler(Map<String, ChannelStatusLabel> channelStatusPanels) {
        super(channelStatusPanels);
    }

    @Override
    public void process(Channel channel, CombinedMeasure combinedMeasure, ChannelStatusLabel channelStatusPanel, HandlerChain chain) {
        channelStatusPanel.setValue(combinedMeasure.getMeasure());
        // Both flags must hold; otherwise the label's rate-of-rise value keeps whatever it showed
        // before.
        if (channel.isRorEnabled() && channel.isRorSupported()) {
            channelStatusPanel.setRorValue(combinedMeasure.getRorMeasure());
        }
    }
}
