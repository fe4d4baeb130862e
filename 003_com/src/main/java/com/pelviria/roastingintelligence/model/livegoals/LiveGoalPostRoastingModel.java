/*
 * Presents an already recorded roast while values in a FinishPanel are edited. Nearly every
 * RoastingModel call is forwarded to the wrapped model; the roast is the exception, being a
 * RoastWrapper around the delegate's roast. Five listeners copy the panel's start and end times,
 * start and end weights and two roast values into that roast. Each runs once when installed and
 * again on every change. They are registered weakly, and the fields holding them keep them alive
 * as long as this model is reachable.
 */
package com.pelviria.roastingintelligence.model.livegoals;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.ui.layout.FinishPanel;
import com.pelviria.util.model.Unit;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.function.BiConsumer;

import javafx.beans.property.ObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;

import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.CommentListener;
import org.pelviria.roastingintelligence.model.ControlState;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.Scheduled;

public class LiveGoalPostRoastingModel extends RoastingModel {
  /**
   * Source for everything not edited here: its roast is wrapped, and its comments, curves, lots,
   * states and settings are used directly.
   */
  private final RoastingModel delegate;
  /**
   * Optional callback given the start time and the end time after each time change; the
   * two-argument constructor passes null, hence the check in the time listener.
   */
  private final BiConsumer<Long, Long> timeMarkerUpdater;
  // strong references for the weak listeners registered on the finish panel
  private final ChangeListener<Number> endWeightListener;
  private final ChangeListener<Number> startWeightListener;
  private final ChangeListener<Long> timeListener;
  private final ChangeListener<Number> value1Listener;
  private final ChangeListener<Number> value2Listener;

  public LiveGoalPostRoastingModel(RoastingModel delegate, FinishPanel finishPanel) {
    this(delegate, finishPanel, null);
  }

  public LiveGoalPostRoastingModel(RoastingModel delegate, FinishPanel finishPanel,
      BiConsumer<Long, Long> timeMarkerUpdater) {
    // The super call must come first, so the wrapper is built from the delegate's roast before any
    // field is set; the listeners below write into it.
    super(new RoastWrapper(delegate.getRoast()));

    this.delegate = delegate;
    this.timeMarkerUpdater = timeMarkerUpdater;
    // Each install call fires its listener immediately, so the panel's current times, weights and
    // values are in place when the constructor ends.
    this.timeListener = installTimeListener(finishPanel);
    this.startWeightListener = installStartWeightListener(finishPanel);
    this.endWeightListener = installEndWeightListener(finishPanel);
    this.value1Listener = installValue1Listener(finishPanel);
    this.value2Listener = installValue2Listener(finishPanel);

    // These run after the listeners, so the start and end offsets are replaced by the delegate's;
    // the panel's times apply again at the next change of either time property.
    setEndDate(delegate.getEndDate());
    setEndOffset(delegate.getEndOffset());
    setStartDate(delegate.getStartDate());
    setStartOffset(delegate.getStartOffset());
  }

  private ChangeListener<Long> installTimeListener(FinishPanel finishPanel) {
    ObjectProperty<Long> startTimeProperty = finishPanel.startTimeProperty();
    ObjectProperty<Long> endTimeProperty = finishPanel.endTimeProperty();
    // One listener serves both time properties and reads both on each call, so a change to either
    // recomputes everything; newValue is not used.
    ChangeListener<Long> listener = (observable, oldValue, newValue) -> {
      Long endTime = endTimeProperty.get();
      Long startTime = startTimeProperty.get();
      // Both properties must hold values here, since unboxing a null Long throws
      // NullPointerException.
      long actualDuration = endTime - startTime;
      Long duration = getDuration();
      // When getDuration() is null the measured span is used, which makes the end offset equal the
      // start time. Example: start 30000 and end 630000 give 600000 and end offset 30000; with a
      // duration of 500000 the end offset is 130000.
      long effectiveDuration = duration == null ? actualDuration : duration;
      long endOffset = endTime - effectiveDuration;
      getRoast().setDuration(actualDuration);
      setEndOffset(endOffset);
      setStartOffset(startTime);
      // The second argument, effectiveDuration plus endOffset, always equals endTime; in the
      // example above the callback gets 30000 and 630000.
      if (timeMarkerUpdater != null) timeMarkerUpdater.accept(startTime, effectiveDuration + endOffset);
    };
    endTimeProperty.addListener(new WeakChangeListener<>(listener));
    startTimeProperty.addListener(new WeakChangeListener<>(listener));
    // Called directly because adding a listener does not fire it for the value the property
    // already holds.
    listener.changed(startTimeProperty, null, startTimeProperty.get());
    return listener;
  }

  private ChangeListener<Number> installStartWeightListener(FinishPanel finishPanel) {
    ObjectProperty<Number> startWeightProperty = finishPanel.startWeightProperty();
    ChangeListener<Number> listener = (observable, oldValue, newValue) -> {
      // The panel holds a bare number, so the unit is taken from the delegate's start weight; that
      // weight must be non-null or getUnit() throws NullPointerException.
      Unit unit = getDelegate().getRoast().getStartWeight().getUnit();
      // An empty field gives null, which clears the start weight rather than keeping the previous
      // one.
      Measure startWeight = startWeightProperty.get() == null ? null : new Measure(startWeightProperty.get().doubleValue(), unit);
      getRoast().setStartWeight(startWeight);
    };
    startWeightProperty.addListener(new WeakChangeListener<>(listener));
    listener.changed(startWeightProperty, null, startWeightProperty.get());
    return listener;
  }

  private ChangeListener<Number> installEndWeightListener(FinishPanel finishPanel) {
    ObjectProperty<Number> endWeightProperty = finishPanel.endWeightProperty();
    ChangeListener<Number> listener = (observable, oldValue, newValue) -> {
      // Same as the start weight listener, with the unit taken from the delegate's end weight.
      Unit unit = getDelegate().getRoast().getEndWeight().getUnit();
      Measure endWeight = endWeightProperty.get() == null ? null : new Measure(endWeightProperty.get().doubleValue(), unit);
      getRoast().setEndWeight(endWeight);
    };
    endWeightProperty.addListener(new WeakChangeListener<>(listener));
    listener.changed(endWeightProperty, null, endWeightProperty.get());
    return listener;
  }

  private ChangeListener<Number> installValue1Listener(FinishPanel finishPanel) {
    ObjectProperty<Number> value1Property = finishPanel.roastValue1Property();
    ChangeListener<Number> listener = (observable, oldValue, newValue) -> {
      // The unit is read from the panel on each change, not from the delegate, so the unit shown
      // at the time of the edit is the one stored.
      Unit unit = finishPanel.getRoastValue1Unit();
      Double value = value1Property.get() == null ? null : value1Property.get().doubleValue();
      Measure measure = value == null ? null : new Measure(value, unit);
      // A null property stores null under this key instead of removing the entry.
      getRoast().getMeasures().put("roastValue", measure);
    };
    value1Property.addListener(new WeakChangeListener<>(listener));
    listener.changed(value1Property, null, value1Property.get());
    return listener;
  }

  private ChangeListener<Number> installValue2Listener(FinishPanel finishPanel) {
    ObjectProperty<Number> value2Property = finishPanel.roastValue2Property();
    ChangeListener<Number> listener = (observable, oldValue, newValue) -> {
      Unit unit = finishPanel.getRoastValue2Unit();
      Double value = value2Property.get() == null ? null : value2Property.get().doubleValue();
      Measure measure = value == null ? null : new Measure(value, unit);
      // Mirrors the first value listener for the panel's second roast value, under its own key.
      getRoast().getMeasures().put("roastValue2", measure);
    };
    value2Property.addListener(new WeakChangeListener<>(listener));
    listener.changed(value2Property, null, value2Property.get());
    return listener;
  }

  /**
   * Comment handling acts on the delegate model, so comments added or removed here change the
   * delegate.
   */
  @Override
  public RoastingComment addComment(RoastingComment comment) {
    return delegate.addComment(comment);
  }

  @Override
  public void removeComment(RoastingComment comment) {
    delegate.removeComment(comment);
  }

  @Override
  public RoastingComment getComment(Long time) {
    return delegate.getComment(time);
  }

  @Override
  public Collection<RoastingComment> getComments() {
    return delegate.getComments();
  }

  @Override
  public Collection<RoastingComment> getCroppedComments() {
    return delegate.getCroppedComments();
  }

  @Override
  public void addCommentListener(CommentListener listener) {
    delegate.addCommentListener(listener);
  }

  @Override
  public void removeCommentListener(CommentListener listener) {
    delegate.removeCommentListener(listener);
  }

  @Override
  public void fireCommentUpdated(RoastingComment comment) {
    delegate.fireCommentUpdated(comment);
  }

  /**
   * Answered by the delegate, which does not see the start and end offsets set on this model.
   */
  @Override
  public Measure getTempAtTime(long t) {
    return delegate.getTempAtTime(t);
  }

  @Override
  public Long getTimeForTemp(double temperature) {
    return delegate.getTimeForTemp(temperature);
  }

  @Override
  public Long getTimeForTemp(long startTime, double temperature) {
    return delegate.getTimeForTemp(startTime, temperature);
  }

  /**
   * Lot selection and transaction creation act on the delegate model.
   */
  @Override
  public void addSelectedLot(Lot lot, Measure amount) {
    delegate.addSelectedLot(lot, amount);
  }

  @Override
  public Map<Lot, Measure> getSelectedLots() {
    return delegate.getSelectedLots();
  }

  @Override
  public Collection<LotTransaction> createTransactions() {
    return delegate.createTransactions();
  }

  /**
   * Channel values and control states are read from and written to the delegate.
   */
  @Override
  public Channel getChannel(String channelName) {
    return delegate.getChannel(channelName);
  }

  @Override
  public Collection<Channel> getChannels() {
    return delegate.getChannels();
  }

  @Override
  public void put(Channel channel, Date date, Double value) {
    delegate.put(channel, date, value);
  }

  @Override
  public Boolean getState(ControlState controlState) {
    return delegate.getState(controlState);
  }

  @Override
  public void putState(ControlState controlState, Boolean value) {
    delegate.putState(controlState, value);
  }

  @Override
  public Collection<ControlState> getControlStates() {
    return delegate.getControlStates();
  }

  @Override
  public Curve getCroppedCurve(Channel channel) {
    return delegate.getCroppedCurve(channel);
  }

  @Override
  public CurveModel getCurveModel(Channel channel) {
    return delegate.getCurveModel(channel);
  }

  @Override
  public Map<String, ? extends CurveModel> getCurves() {
    return delegate.getCurves();
  }

  @Override
  public Roast getCurrentReference() {
    return delegate.getCurrentReference();
  }

  @Override
  public Data getData() {
    return delegate.getData();
  }

  @Override
  public Date getCurrentEndDate() {
    return delegate.getCurrentEndDate();
  }

  @Override
  public long getEffectiveTime(long t) {
    return delegate.getEffectiveTime(t);
  }

  @Override
  public Long getEventTime(String signalName) {
    return delegate.getEventTime(signalName);
  }

  @Override
  public Date getInitialDate() {
    return delegate.getInitialDate();
  }

  @Override
  public Machine getMachine() {
    return delegate.getMachine();
  }

  /**
   * Machine, preferences, scheduling and turning point come from, and are set on, the delegate.
   */
  @Override
  public Double getMaxStartWeight() {
    return delegate.getMaxStartWeight();
  }
  @Override
  public Preferences getPreferences() {
    return delegate.getPreferences();
  }
  @Override
  public CurveModel getRorModel(Channel channel) {
    return delegate.getRorModel(channel);
  }
  @Override
  public Scheduled getScheduled() {
    return delegate.getScheduled();
  }

  @Override
  public void setScheduled(Scheduled scheduled) {
    delegate.setScheduled(scheduled);
  }

  @Override
  public Date getTurningPoint() {
    return delegate.getTurningPoint();
  }

  @Override
  public void setTurningPoint(Date turningPoint) {
    delegate.setTurningPoint(turningPoint);
  }

  @Override
  public Map<String, Long> getEventTimes() {
    return delegate.getEventTimes();
  }

  /**
   * Since it does not override them, this Roast keeps its own duration, start and end weight and
   * measures. Comments, curves, dates, lot, machine, profile, notes, worker, sync flag and summary
   * are forwarded to the wrapped roast.
   */
  private static class RoastWrapper extends Roast {
    private final Roast delegate;
    RoastWrapper(Roast delegate) {
      this.delegate = delegate;
      // putAll copies the entries into the wrapper's own measures map, so later writes by the
      // value listeners do not reach the wrapped roast's map.
      setDuration(delegate.getDuration());
      getMeasures().putAll(delegate.getMeasures());
    }

    @Override
    public RoastingComment addComment(RoastingComment comment) {
      return delegate.addComment(comment);
    }

    @Override
    public RoastingComment getComment(Long time) {
      return delegate.getComment(time);
    }

    @Override
    public Collection<RoastingComment> getCommentsWithControl() {
      return delegate.getCommentsWithControl();
    }

    @Override
    public Collection<RoastingComment> getComments() {
      return delegate.getComments();
    }

    @Override
    public void setComments(Collection<RoastingComment> comments) {
      delegate.setComments(comments);
    }

    @Override
    public void addCurveValue(String channelId, Long timeOffset, Double value, Unit unit) {
      delegate.addCurveValue(channelId, timeOffset, value, unit);
    }

    @Override
    public Map<String, Curve> getCurves() {
      return delegate.getCurves();
    }

    @Override
    public Map<String, Curve> getCurves(Collection<Channel> channels) {
      return delegate.getCurves(channels);
    }

    @Override
    public void setCurves(Map<String, Curve> curves) {
      delegate.setCurves(curves);
    }

    /**
     * Computed by the wrapped roast, not from the duration the time listener sets on the wrapper.
     */
    @Override
    public long getElapsedTime() {
      return delegate.getElapsedTime();
    }

    @Override
    public long getElapsedTimeAt(Date date) {
      return delegate.getElapsedTimeAt(date);
    }

    @Override
    public Date getEndDate() {
      return delegate.getEndDate();
    }

    /**
     * Dates are shared: setting them here changes the wrapped roast, unlike duration, weights and
     * measures.
     */
    @Override
    public void setEndDate(Date endDate) {
      delegate.setEndDate(endDate);
    }

    @Override
    public Map<String, Long> getEventTimes() {
      return delegate.getEventTimes();
    }

    @Override
    public Lot getLot() {
      return delegate.getLot();
    }

    @Override
    public void setLot(Lot lot) {
      delegate.setLot(lot);
    }

    @Override
    public Long getMachine() {
      return delegate.getMachine();
    }

    @Override
    public void setMachine(Long machine) {
      delegate.setMachine(machine);
    }

    @Override
    public Date getMarkedAsReferenceDate() {
      return delegate.getMarkedAsReferenceDate();
    }

    @Override
    public void setMarkedAsReferenceDate(Date markedAsReferenceDate) {
      delegate.setMarkedAsReferenceDate(markedAsReferenceDate);
    }

    @Override
    public Map<String, Long> getModulationPhases() {
      return delegate.getModulationPhases();
    }

    @Override
    public String getNotes() {
      return delegate.getNotes();
    }

    @Override
    public void setNotes(String notes) {
      delegate.setNotes(notes);
    }

    @Override
    public Long getProfile() {
      return delegate.getProfile();
    }

    @Override
    public void setProfile(Long profile) {
      delegate.setProfile(profile);
    }

    @Override
    public Long getScheduledId() {
      return delegate.getScheduledId();
    }

    @Override
    public void setScheduledId(Long scheduledId) {
      delegate.setScheduledId(scheduledId);
    }

    @Override
    public Date getStartDate() {
      return delegate.getStartDate();
    }

    @Override
    public void setStartDate(Date startDate) {
      delegate.setStartDate(startDate);
    }

    @Override
    public Measure getTempAtTime(long t) {
      return delegate.getTempAtTime(t);
    }

    @Override
    public String getWorker() {
      return delegate.getWorker();
    }

    @Override
    public void setWorker(String worker) {
      delegate.setWorker(worker);
    }

    @Override
    public boolean isSynced() {
      return delegate.isSynced();
    }

    @Override
    public void setSynced(boolean synced) {
      delegate.setSynced(synced);
    }

    /**
     * Built by the wrapped roast from its own state, which does not include the wrapper's edited
     * duration, weights or measures.
     */
    @Override
    public String[] toSummary() {
      return delegate.toSummary();
    }
  }


  /**
   * Used by the weight listeners to read units from the delegate's roast.
   */
  private RoastingModel getDelegate() {
    return delegate;
  }
}
