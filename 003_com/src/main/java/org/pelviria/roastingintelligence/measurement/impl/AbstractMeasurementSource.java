package org.pelviria.roastingintelligence.measurement.impl;

import java.util.concurrent.CopyOnWriteArrayList;

import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the sources: keeps the factory and the listeners, and rejects values outside
 * -500..3000 (exclusive), which no roaster channel reaches.
 */
public abstract class AbstractMeasurementSource implements MeasurementSource {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractMeasurementSource.class);

    private final MeasurementSourceFactory _factory;

    /**
     * Copy-on-write, so listeners can be added or removed while fireStatusChanged iterates.
     */
    private final CopyOnWriteArrayList<MeasurementListener> _listeners = new CopyOnWriteArrayList<>();

    protected AbstractMeasurementSource(MeasurementSourceFactory factory) {
        _factory = factory;
    }

    @Override
    public MeasurementSourceFactory getFactory() {
        return _factory;
    }

    @Override
    public boolean isValid(String measurement, Double value) {
        // Both bounds are exclusive, so -500 and 3000 themselves are rejected; the measurement
        // name is not used.
        return value > -500d && value < 3000d;
    }

    @Override
    public void addMeasurementListener(MeasurementListener listener) {
        // Each listener is kept once, so it is told only once per change.
        _listeners.addIfAbsent(listener);
    }

    @Override
    public void removeMeasurementListener(MeasurementListener listener) {
        _listeners.remove(listener);
    }

    /** Tells every listener that this source connected or lost its connection. */
    protected void fireStatusChanged() {
        for (MeasurementListener listener : _listeners) {
            try {
                listener.statusChanged(this);
            } catch (RuntimeException ex) {
                // A failing listener must not break the source's own error handling.
                LOGGER.error("Error notifying listener of {}", getClass().getSimpleName(), ex);
            }
        }
    }
}
