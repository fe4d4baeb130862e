package com.pelviria.roastingintelligence.ui.handler.measurement;

import com.pelviria.roastingintelligence.model.CombinedMeasure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.ControlState;

/**
 * Builds the chain of each channel's value: first the control handlers (sliders), then the
 * special channel status handlers, last the plain channel status handler. Control state values go
 * to the control state handlers.
 */
public class HandlerChainManager {

    private final List<MeasurementHandler> handlers = new ArrayList<>();
    private final Collection<ControlStateBarHandler> controlStateHandlers;

    public HandlerChainManager(ChannelStatusHandler channelStatusHandler, Collection<MeasurementHandler> controlHandlers,
            Collection<MeasurementHandler> channelStatusHandlers, Collection<ControlStateBarHandler> controlStateHandlers) {
        // The order of adding is the chain order. The plain channel status handler comes last, so
        // it only gets what every earlier handler passed on.
        handlers.addAll(controlHandlers);
        handlers.addAll(channelStatusHandlers);
        handlers.add(channelStatusHandler);
        this.controlStateHandlers = controlStateHandlers;
    }

    public void propagateValues(Channel channel, CombinedMeasure combinedMeasure) {
        // A new chain is built for each value, and the filter keeps the order. A channel no
        // handler claims runs through an empty chain, and nothing happens.
        List<MeasurementHandler> chain = handlers.stream().filter(h -> h.isResponsible(channel.getName())).toList();
        new HandlerChain(chain).proceed(channel, combinedMeasure);
    }

    /**
     * @param value null when the state is unknown (no connection)
     */
    public void propagateValues(ControlState controlState, Boolean value) {
        // Every bar gets every state; each ignores the states it has no switch for.
        controlStateHandlers.forEach(handler -> handler.process(controlState, value));
    }
}
