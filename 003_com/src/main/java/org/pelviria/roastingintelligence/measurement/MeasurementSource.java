package org.pelviria.roastingintelligence.measurement;

import java.io.Closeable;
import java.util.Collection;
import java.util.Map;

import org.pelviria.roastingintelligence.model.Channel;

/**
 * A connection to one device that is polled for the current values of its channels. Values are
 * keyed by channel name.
 */
public interface MeasurementSource extends Closeable {

    /** The factory that created this source. */
    MeasurementSourceFactory getFactory();

    /** Connects to the device; failures are logged and leave the source not ready. */
    void open();

    /**
     * Until this is true, getValues() is empty.
     */
    boolean isReady();

    /** Applies the channels of this source's factory. */
    void configure(Collection<Channel> channels);

    /**
     * The current value of one channel, looked up by its name.
     */
    Double getValue(String channelName);

    /** The current values by channel name, empty while the source is not ready. */
    Map<String, Double> getValues();

    /** Whether the value is plausible for the measurement; implausible values are dropped. */
    boolean isValid(String measurement, Double value);

    /**
     * Listeners are told whenever the source connects or loses its connection.
     */
    void addMeasurementListener(MeasurementListener listener);

    void removeMeasurementListener(MeasurementListener listener);
}
