/*
 * Wraps another MeasurementModel and forwards channel, curve, control-state, reference and
 * start-date calls to it, but answers getRoast with a Roast of its own. The editor's measure is
 * copied into that roast's start weight once in the constructor and again whenever the editor's
 * value property changes. The listener is registered weakly and held in a field, so it stays alive
 * as long as this model is reachable.
 */
package com.pelviria.roastingintelligence.model.livegoals;

import com.pelviria.roastingintelligence.ui.components.MeasureEditor;

import java.util.Collection;
import java.util.Date;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;

import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.ControlState;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.MeasurementModel;
import org.pelviria.roastingintelligence.model.Roast;

/**
 * This is the live goal model for the setting between two batches, so the beans weight is unknown.
 * In this case we just set the start weight to the value of the start weight editor
 */
public class LiveGoalBetweenBatchModel implements MeasurementModel {

  private final MeasurementModel delegate;
  /**
   * A separate Roast from the delegate's; this class sets only its start weight, so callers of
   * getRoast see none of the data held in the delegate's roast.
   */
  private final Roast roast = new Roast();
  // strong reference for the weak listener registered on the editor
  private final ChangeListener<Number> startWeightListener;

  public LiveGoalBetweenBatchModel(MeasurementModel delegate, MeasureEditor startWeightEditor) {
    this.delegate = delegate;
    // Ignores oldValue and newValue and reads getMeasure() from the editor, so the roast gets a
    // full Measure rather than the raw Number.
    this.startWeightListener = (observable, oldValue, newValue) -> roast.setStartWeight(startWeightEditor.getMeasure());
    startWeightEditor.valueProperty().addListener(new WeakChangeListener<>(startWeightListener));
    // A listener fires only on later changes, so the current value is copied here; without it the
    // start weight would stay unset until the first edit.
    this.roast.setStartWeight(startWeightEditor.getMeasure());
  }


  @Override
  public Channel getChannel(String channelName) {
    return delegate.getChannel(channelName);
  }

  @Override
  public Collection<Channel> getChannels() {
    return delegate.getChannels();
  }

  @Override
  public Collection<ControlState> getControlStates() {
    return delegate.getControlStates();
  }

  @Override
  public Roast getCurrentReference() {
    return delegate.getCurrentReference();
  }

  @Override
  public CurveModel getCurveModel(Channel channel) {
    return delegate.getCurveModel(channel);
  }

  /**
   * The only method not forwarded: the delegate's roast is hidden behind the local one.
   */
  @Override
  public Roast getRoast() {
    return roast;
  }

  @Override
  public CurveModel getRorModel(Channel channel) {
    return delegate.getRorModel(channel);
  }

  @Override
  public Date getStartDate() {
    return delegate.getStartDate();
  }

  @Override
  public Boolean getState(ControlState controlState) {
    return delegate.getState(controlState);
  }

  @Override
  public void put(Channel channel, Date date, Double value) {
    delegate.put(channel, date, value);
  }

  @Override
  public void putState(ControlState controlState, Boolean value) {
    delegate.putState(controlState, value);
  }
}
