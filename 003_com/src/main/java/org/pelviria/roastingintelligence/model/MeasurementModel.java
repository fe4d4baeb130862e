package org.pelviria.roastingintelligence.model;

import java.util.Collection;
import java.util.Date;

/**
 * Takes the measured values of the channels and control states and holds them as curve models.
 */
public interface MeasurementModel {

    /**
     * The channels this model holds values for.
     */
    Collection<Channel> getChannels();

    Channel getChannel(String channelName);

    CurveModel getCurveModel(Channel channel);

    CurveModel getRorModel(Channel channel);

    /**
     * Stores one measured value of the channel at the given date.
     */
    void put(Channel channel, Date date, Double value);

    Collection<ControlState> getControlStates();

    Boolean getState(ControlState controlState);

    /**
     * Stores the on or off state of the control at this time.
     */
    void putState(ControlState controlState, Boolean value);

    Date getStartDate();

    Roast getRoast();

    Roast getCurrentReference();
}
