package org.pelviria.roastingintelligence.sensor;

import java.io.IOException;
import java.util.Collection;

import org.pelviria.roastingintelligence.model.Channel;

/**
 * A multi-channel sensor device that reports values through its listeners.
 */
public interface Sensor {

    void open() throws IOException;

    void close() throws IOException;

    boolean isAttached();

    /** The device's own ambient (board) temperature, or null. */
    Double getAmbientTemperature();

    /** Applies the channel settings (index, probe type) to the device. */
    void configure(Collection<Channel> channels);

    /**
     * Listeners receive the attach, detach, value and error events of SensorListener.
     */
    void addSensorListener(SensorListener listener);

    void removeSensorListener(SensorListener listener);
}
