package org.pelviria.roastingintelligence.sensor;

import com.phidget22.Phidget;
import com.phidget22.PhidgetException;

import org.pelviria.roastingintelligence.model.Channel;

/**
 * One Phidget22 channel read as a sensor; the latest reading is kept as its value.
 */
public interface SensorPhidget22 {

    Phidget getPhidget();

    String getPhidgetName();

    /** Addresses the phidget channel (or hub port); must be called before open. */
    void setChannel(int channel) throws PhidgetException;

    /** Applies the device settings; called on every attach. */
    void configure() throws PhidgetException;

    /** Applies the settings of a channel (e.g. probe type) to an open sensor. */
    void configureChannel(Channel channel) throws PhidgetException;

    void open();

    void close();

    /** The latest reading, null if there is none. */
    Double getValue();

    /**
     * Null clears the latest reading so getValue reports none.
     */
    void setValue(Double value);

    boolean getAttached();

    SensorListenerPhidget22 getListener();

    /**
     * A single listener; setting another one replaces it.
     */
    void setListener(SensorListenerPhidget22 listener);
}
