package org.pelviria.roastingintelligence.model.impl;

import java.util.SortedMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.pelviria.roastingintelligence.listener.CurveModelListener;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listener handling and the helpers shared by all curve models.
 */
public abstract class AbstractCurveModel implements CurveModel {

    private static final Logger logger = LoggerFactory.getLogger(AbstractCurveModel.class);

    /**
     * Firing walks a snapshot, so a listener can add or remove listeners while it is being
     * notified.
     */
    private final CopyOnWriteArrayList<CurveModelListener> _listeners = new CopyOnWriteArrayList<>();

    @Override
    public Double getValue(long time) {
        // Reads the values through getValues on every call; subclasses that build their values in
        // getValues build the whole map for each single value.
        return getValues().get(time);
    }

    @Override
    public SortedMap<Long, Double> tailCurve(long time) {
        // The tail includes the given time itself.
        return getValues().tailMap(time);
    }

    @Override
    public <T extends CurveModel> T getModel(Class<T> type) {
        // Null when this model is not of the type; FacadeCurveModel then searches its source.
        return type.isInstance(this) ? type.cast(this) : null;
    }

    @Override
    public void addListener(CurveModelListener listener) {
        // A listener registered twice is still told once.
        _listeners.addIfAbsent(listener);
    }

    @Override
    public void removeListener(CurveModelListener listener) {
        _listeners.remove(listener);
    }

    @Override
    public void fireCurveChanged() {
        for (CurveModelListener listener : _listeners) {
            // A listener that throws does not keep the change from the listeners after it.
            try {
                listener.notifyCurveChanged(this);
            } catch (RuntimeException e) {
                // Only RuntimeExceptions are caught; an Error still stops the loop.
                logger.error("Curve listener {} failed", listener, e);
            }
        }
    }

    @Override
    public void fireCurveChanged(long time) {
        for (CurveModelListener listener : _listeners) {
            try {
                listener.notifyCurveChanged(this, time);
            } catch (RuntimeException e) {
                logger.error("Curve listener {} failed at {}", listener, time, e);
            }
        }
    }

    /**
     * @return the greatest key below the given one, or null
     */
    public static Long lowerKey(SortedMap<Long, ?> values, long key) {
        // The head excludes the key itself. Example: for keys 1, 3 and 5, key 5 gives 3 and key 1
        // gives null.
        SortedMap<Long, ?> head = values.headMap(key);
        return head.isEmpty() ? null : head.lastKey();
    }

    /**
     * Copies the entry of <code>from</code> just below the given time into <code>to</code>, if
     * there is one.
     */
    public static void addLowerEntry(long time, SortedMap<Long, Double> from, SortedMap<Long, Double> to) {
        Long key = lowerKey(from, time);
        if (key != null) {
            // Copies the value even when it is null.
            to.put(key, from.get(key));
        }
    }
}
