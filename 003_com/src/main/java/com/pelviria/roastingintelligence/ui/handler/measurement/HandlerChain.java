package com.pelviria.roastingintelligence.ui.handler.measurement;

import com.pelviria.roastingintelligence.model.CombinedMeasure;

import java.util.Iterator;
import java.util.List;

import org.pelviria.roastingintelligence.model.Channel;

/**
 * The handlers one value runs through, in order; each handler decides whether the value goes on.
 */
public class HandlerChain {

    /**
     * There is one iterator per chain and each proceed advances it. A chain therefore serves one
     * value only and cannot be restarted.
     */
    private final Iterator<MeasurementHandler> handlers;

    public HandlerChain(List<MeasurementHandler> handlers) {
        this.handlers = handlers.iterator();
    }

    /**
     * Passes the value to the next handler; after the last one nothing happens.
     */
    public void proceed(Channel channel, CombinedMeasure combinedMeasure) {
        // A handler that does not call proceed stops the value, and later handlers never see it.
        if (handlers.hasNext()) {
            handlers.next().process(channel, combinedMeasure, this);
        }
    }
}
