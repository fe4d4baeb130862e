/*
 * Forwards every query to the source and relays the source's change notifications, unchanged, to
 * its own listeners. A chain of facades therefore passes a change from the root model out to the
 * outermost one. Subclasses override getValues or the notifications to change what they show.
 */
package org.pelviria.roastingintelligence.model.impl;

import com.pelviria.util.model.Unit;

import java.util.Date;
import java.util.SortedMap;

import org.pelviria.roastingintelligence.listener.CurveModelListener;
import org.pelviria.roastingintelligence.model.CurveModel;

/**
 * Wraps a source model and shows it unchanged; subclasses change what they need. The facade
 * listens to its source and passes its changes on.
 */
public class FacadeCurveModel extends AbstractCurveModel implements CurveModelListener {

    private final CurveModel _source;

    public FacadeCurveModel(CurveModel source) {
        _source = source;
        // Registration happens in the constructor, so every facade follows its source from the
        // moment it is built.
        source.addListener(this);
    }

    public CurveModel getSource() {
        return _source;
    }

    @Override
    public String getName() {
        return _source.getName();
    }

    @Override
    public Date getZeroPoint() {
        return _source.getZeroPoint();
    }

    @Override
    public Unit getUnit() {
        return _source.getUnit();
    }

    @Override
    public SortedMap<Long, Double> getValues() {
        return _source.getValues();
    }

    @Override
    public CurveModel getRootModel() {
        return _source.getRootModel();
    }

    @Override
    public <T extends CurveModel> T getModel(Class<T> type) {
        // Answers with itself first when it has the wanted type, otherwise asks the source, so the
        // lookup walks the chain from the outside inward.
        T model = super.getModel(type);
        return model != null ? model : _source.getModel(type);
    }

    @Override
    public void notifyCurveChanged(CurveModel source) {
        fireCurveChanged();
    }

    @Override
    public void notifyCurveChanged(CurveModel source, long time) {
        fireCurveChanged(time);
    }
}
