package org.pelviria.roastingintelligence.sensor;

/**
 * Receives the events of a {@link Sensor}.
 */
public interface SensorListener {

    void sensorAttached();

    void sensorDetached();

    /**
     * One reading for the channel of the given index.
     */
    void sensorValueChanged(int channelIndex, double value);

    void sensorError(Exception exception);
}
