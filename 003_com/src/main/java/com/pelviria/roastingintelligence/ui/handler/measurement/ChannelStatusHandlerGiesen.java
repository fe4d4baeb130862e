/*
 * Reads auto mode from the gas control value itself. An amount of exactly -1 turns the label's
 * auto mode on and ends the chain here. Any other amount turns it off and passes the value on.
 */
package com.pelviria.roastingintelligence.ui.handler.measurement;

import com.pelviria.roastingintelligence.model.CombinedMeasure;
import com.pelviria.roastingintelligence.ui.components.ChannelStatusLabel;

import java.util.Map;

import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Measure;

/**
 * The Giesen gas control reports -1 in auto mode: its label then shows "Auto" instead of -1.
 */
public class ChannelStatusHandlerGiesen extends AbstractChannelStatusHandler {

    public ChannelStatusHandlerGiesen(Map<String, ChannelStatusLabel> channelStatusPanels) {
        super(channelStatusPanels);
    }

    @Override
    public boolean isResponsible(String channelName) {
        return "gasControl".equals(channelName);
    }

    @Override
    public void process(Channel channel, CombinedMeasure combinedMeasure, ChannelStatusLabel channelStatusPanel, HandlerChain chain) {
        Measure measure = combinedMeasure.getMeasure();
        // A missing measure counts as not auto, so it is passed on down the chain.
        boolean autoMode = measure != null && measure.getAmount() == -1;
        channelStatusPanel.setAutoMode(autoMode);
        if (!autoMode) {
            chain.proceed(channel, combinedMeasure);
        }
    }
}
