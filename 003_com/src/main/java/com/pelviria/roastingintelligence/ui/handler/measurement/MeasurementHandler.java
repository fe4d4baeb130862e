package com.pelviria.roastingintelligence.ui.handler.measurement;

import com.pelviria.roastingintelligence.model.CombinedMeasure;

import org.pelviria.roastingintelligence.model.Channel;

/**
 * One link of the handler chain a channel's newest value runs through (slider, status label...).
 */
public interface MeasurementHandler {

    /**
     * @return whether values of the named channel go through this handler
     */
    boolean isResponsible(String channelName);

    /**
     * Handles the value; passing it on with {@link HandlerChain#proceed} is up to the handler.
     */
    void process(Channel channel, CombinedMeasure combinedMeasure, HandlerChain chain);
}
