package org.pelviria.roastingintelligence.model.impl;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeSet;

import org.pelviria.roastingintelligence.model.CurveModel;

/**
 * A model with values of its own, derived from its source's values again on every change. A
 * change of one source value is passed on as changes of the derived values that differ, in order of
 * time; a change of the whole source as a change of the whole model. Subclasses call
 * {@link #refresh(boolean)} at the end of their constructor.
 */
public abstract class DerivedCurveModel extends FacadeCurveModel {

    // replaced, never changed, so readers on other threads see whole states
    private volatile SortedMap<Long, Double> _values = Collections.emptySortedMap();

    /**
     * The values stay empty until the subclass calls refresh, after its own fields are set.
     */
    protected DerivedCurveModel(CurveModel source) {
        super(source);
    }

    /**
     * @return a new map of the values derived from the source's current values
     */
    protected abstract SortedMap<Long, Double> derive();

    @Override
    public SortedMap<Long, Double> getValues() {
        // The view wraps the map current at this call, so a later refresh does not change a view a
        // caller already holds.
        return Collections.unmodifiableSortedMap(_values);
    }

    @Override
    public Double getValue(long time) {
        return _values.get(time);
    }

    /**
     * Synchronized so two refreshes cannot interleave comparing the old map and replacing it.
     */
    protected synchronized void refresh(boolean all) {
        SortedMap<Long, Double> values = derive();
        TreeSet<Long> changed = new TreeSet<>();
        if (!all) {
            for (Map.Entry<Long, Double> entry : _values.entrySet()) {
                // Times that were removed or whose value changed; null values count as equal to
                // each other.
                if (!values.containsKey(entry.getKey()) || !Objects.equals(entry.getValue(), values.get(entry.getKey()))) {
                    changed.add(entry.getKey());
                }
            }
            // Times that are new in the derived values.
            for (Long time : values.keySet()) {
                if (!_values.containsKey(time)) {
                    changed.add(time);
                }
            }
        }
        // Replaced before any event fires, so listeners already read the new values.
        _values = values;
        // On a whole change, changed stays empty, so only the whole-change event fires.
        if (all) {
            fireCurveChanged();
        }
        for (Long time : changed) {
            fireCurveChanged(time);
        }
    }

    @Override
    public void notifyCurveChanged(CurveModel source) {
        refresh(true);
    }

    @Override
    public void notifyCurveChanged(CurveModel source, long time) {
        // The time is ignored: everything is derived again, and only the times that differ are
        // passed on.
        refresh(false);
    }
}
