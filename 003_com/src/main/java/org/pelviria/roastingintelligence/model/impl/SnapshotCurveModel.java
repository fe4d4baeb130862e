package org.pelviria.roastingintelligence.model.impl;

import java.util.Collections;
import java.util.SortedMap;
import java.util.TreeMap;

import org.pelviria.roastingintelligence.model.CurveModel;

/**
 * Keeps a copy of the source's values, taken when they are first read while the copy is empty;
 * clear() drops it so the next read copies anew.
 */
public class SnapshotCurveModel extends FacadeCurveModel {

    private final TreeMap<Long, Double> _snapshot = new TreeMap<>();

    public SnapshotCurveModel(CurveModel source) {
        super(source);
    }

    @Override
    public synchronized SortedMap<Long, Double> getValues() {
        // An empty source leaves the snapshot empty, so every read copies again until the source
        // has values.
        if (_snapshot.isEmpty()) {
            _snapshot.putAll(getSource().getValues());
        }
        // The view follows the snapshot, so a caller holding it sees it cleared and refilled.
        return Collections.unmodifiableSortedMap(_snapshot);
    }

    public synchronized void clear() {
        _snapshot.clear();
    }
}
