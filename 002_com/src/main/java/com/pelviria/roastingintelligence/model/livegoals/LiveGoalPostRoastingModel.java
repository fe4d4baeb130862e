/*
 * Roasting model whose roast takes its start and end times, weights and two roast values from the
 * fields of a FinishPanel, while every other call is forwarded to a wrapped RoastingModel. The
 * constructor wraps the delegate's roast in a RoastWrapper, then installs one listener per panel
 * property; each listener runs once at once and again on every change, writing into the wrapper.
 * The wrapper forwards most Roast accessors to the original roast but leaves duration, weights and
 * measures to itself, so panel edits change those without touching the delegate roast.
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
import org.pelviria.roastingintelligence.model.LotAllocation;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.Scheduled;

/**
 * Only the wrapper roast and the start and end offsets are kept on this model; each overridden
 * method below hands off to the delegate model.
 */
public class LiveGoalPostRoastingModel extends RoastingModel {

    /**
     * Receives every forwarded call and supplies the weight units read by the weight listeners.
     */
    private final RoastingModel delegate;
    // Strong references keep the weakly registered listeners alive
    private final ChangeListener<Number> endWeightListener;
    private final ChangeListener<Number> startWeightListener;
    private final ChangeListener<Long> timeListener;
    /**
     * Optional callback given the start and end times after each time change; may be null.
     */
    private final BiConsumer<Long, Long> timeMarkerUpdater;
    private final ChangeListener<Number> value1Listener;
    private final ChangeListener<Number> value2Listener;

    public LiveGoalPostRoastingModel(final RoastingModel delegate, final FinishPanel finishPanel) {
        this(delegate, finishPanel, null);
    }

    /**
     * Order matters: delegate and timeMarkerUpdater are assigned before the listeners are
     * installed, because each install runs its listener once straight away and those runs read
     * them.
     */
    public LiveGoalPostRoastingModel(final RoastingModel delegate, final FinishPanel finishPanel,
            BiConsumer<Long, Long> timeMarkerUpdater) {
        super(new RoastWrapper(delegate.getRoast()));
        this.delegate = delegate;
        this.timeMarkerUpdater = timeMarkerUpdater;
        this.timeListener = installTimeListener(finishPanel);
        this.startWeightListener = installStartWeightListener(finishPanel);
        this.endWeightListener = installEndWeightListener(finishPanel);
        this.value1Listener = installValue1Listener(finishPanel);
        this.value2Listener = installValue2Listener(finishPanel);
        // These run after the listeners' first calls, so until a panel time changes the start and
        // end offsets are the delegate's values rather than those the time listener computed.
        setEndDate(delegate.getEndDate());
        setEndOffset(delegate.getEndOffset());
        setStartDate(delegate.getStartDate());
        setStartOffset(delegate.getStartOffset());
    }

    /**
     * Both panel time properties must hold values; a null in either fails when unboxed to long.
     */
    private ChangeListener<Long> installTimeListener(final FinishPanel finishPanel) {
        final ObjectProperty<Long> startTimeProperty = finishPanel.startTimeProperty();
        final ObjectProperty<Long> endTimeProperty = finishPanel.endTimeProperty();
        final ChangeListener<Long> listener = (observable, oldValue, newValue) -> {
            final Long endTime = endTimeProperty.get();
            final Long startTime = startTimeProperty.get();
            // Example: start 60000 and end 660000 give an actual duration of 600000; with no model
            // duration the end offset is 60000, with a duration of 540000 it is 120000.
            final long actualDuration = endTime - startTime;
            final Long duration = getDuration();
            final long effectiveDuration = duration == null ? actualDuration : duration;
            final long endOffset = endTime - effectiveDuration;

            // Only the wrapper roast gets the actual duration, since RoastWrapper does not
            // override setDuration and so does not pass it to the delegate roast.
            getRoast().setDuration(actualDuration);
            setEndOffset(endOffset);
            setStartOffset(startTime);
            if (timeMarkerUpdater != null) {
                // endOffset plus effectiveDuration always equals endTime, so the marker receives
                // the panel's start and end times.
                timeMarkerUpdater.accept(startTime, endOffset + effectiveDuration);
            }
        };

        // Registering on both properties means a change to either end recomputes duration and
        // offsets.
        endTimeProperty.addListener(new WeakChangeListener<>(listener));
        startTimeProperty.addListener(new WeakChangeListener<>(listener));
        // Run once now so the roast reflects the panel's current times before any change.
        listener.changed(startTimeProperty, null, startTimeProperty.get());

        return listener;
    }

    private ChangeListener<Number> installStartWeightListener(final FinishPanel finishPanel) {
        final ObjectProperty<Number> startWeightProperty = finishPanel.startWeightProperty();
        final ChangeListener<Number> listener = (observable, oldValue, newValue) -> {
            // The unit comes from the delegate roast's existing start weight, so that weight must
            // not be null; only the number comes from the panel.
            final Unit unit = getDelegate().getRoast().getStartWeight().getUnit();
            final Measure startWeight = startWeightProperty.get() == null
                    ? null
                    : new Measure(startWeightProperty.get().doubleValue(), unit);

            // A cleared panel field sets a null start weight on the wrapper roast; the delegate
            // roast's weight is left as is because setStartWeight is not overridden.
            getRoast().setStartWeight(startWeight);
        };
        startWeightProperty.addListener(new WeakChangeListener<>(listener));

        // Run once so the wrapper's start weight matches the panel before any edit.
        listener.changed(startWeightProperty, null, startWeightProperty.get());

        return listener;
    }

    private ChangeListener<Number> installEndWeightListener(final FinishPanel finishPanel) {
        final ObjectProperty<Number> endWeightProperty = finishPanel.endWeightProperty();
        final ChangeListener<Number> listener = (observable, oldValue, newValue) -> {
            // Same scheme as the start weight: the unit comes from the delegate roast's end
            // weight, which must be present, and the result goes to the wrapper only.
            final Unit unit = getDelegate().getRoast().getEndWeight().getUnit();
            final Measure endWeight = endWeightProperty.get() == null
                    ? null
                    : new Measure(endWeightProperty.get().doubleValue(), unit);

            getRoast().setEndWeight(endWeight);
        };
        endWeightProperty.addListener(new WeakChangeListener<>(listener));
        listener.changed(endWeightProperty, null, endWeightProperty.get());

        return listener;
    }

    private ChangeListener<Number> installValue1Listener(final FinishPanel finishPanel) {
        final ObjectProperty<Number> value1Property = finishPanel.roastValue1Property();
        final ChangeListener<Number> listener = (observable, oldValue, newValue) -> {
            // Unlike the weights, the unit is read from the panel on each change.
            final Unit unit = finishPanel.getRoastValue1Unit();
            final Double value = value1Property.get() == null
                    ? null
                    : value1Property.get().doubleValue();
            final Measure measure = value == null ? null : new Measure(value, unit);

            // Written into the wrapper's measures map, which started with the delegate roast's
            // entries; a cleared field writes null under the key.
            getRoast().getMeasures().put("roastValue", measure);
        };
        value1Property.addListener(new WeakChangeListener<>(listener));
        listener.changed(value1Property, null, value1Property.get());

        return listener;

    }

    private ChangeListener<Number> installValue2Listener(final FinishPanel finishPanel) {
        final ObjectProperty<Number> value2Property = finishPanel.roastValue2Property();
        final ChangeListener<Number> listener = (observable, oldValue, newValue) -> {
            final Unit unit = finishPanel.getRoastValue2Unit();
            final Double value = value2Property.get() == null ? null : value2Property.get().doubleValue();
            final Measure measure = value == null ? null : new Measure(value, unit);

            // Same as the first value but stored under the second key.
            getRoast().getMeasures().put("roastValue2", measure);
        };
        value2Property.addListener(new WeakChangeListener<>(listener));
        listener.changed(value2Property, null, value2Property.get());

        return listener;

    }

    /**
     * Comment handling is forwarded to the delegate model, so comments and their listeners are
     * shared with it.
     */
    @Override
    public RoastingComment addComment(final RoastingComment comment) {
        return delegate.addComment(comment);
    }

    @Override
    public void removeComment(final RoastingComment comment) {
        delegate.removeComment(comment);
    }

    @Override
    public RoastingComment getComment(final Long time) {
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
    public void addCommentListener(final CommentListener listener) {
        delegate.addCommentListener(listener);
    }

    @Override
    public void removeCommentListener(final CommentListener listener) {
        delegate.removeCommentListener(listener);
    }

    @Override
    public void fireCommentUpdated(final RoastingComment comment) {
        delegate.fireCommentUpdated(comment);
    }

    /**
     * Temperature and time lookups use the delegate model's data, not anything changed through the
     * panel.
     */
    @Override
    public Measure getTempAtTime(final long time) {
        return delegate.getTempAtTime(time);
    }

    @Override
    public Long getTimeForTemp(final double temp) {
        return delegate.getTimeForTemp(temp);
    }

    @Override
    public Long getTimeForTemp(final long time, final double temp) {
        return delegate.getTimeForTemp(time, temp);
    }

    /**
     * Lot allocation, selected lots and transactions are all handled by the delegate model.
     */
    @Override
    public void setLotAllocation(final LotAllocation lotAllocation) {
        delegate.setLotAllocation(lotAllocation);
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
     * Channels, recorded values and control states go straight to the delegate model.
     */
    @Override
    public Channel getChannel(final String channelName) {
        return delegate.getChannel(channelName);
    }

    @Override
    public Collection<Channel> getChannels() {
        return delegate.getChannels();
    }

    @Override
    public void put(final Channel channel, final Date date, final Double value) {
        delegate.put(channel, date, value);
    }

    @Override
    public Boolean getState(final ControlState controlState) {
        return delegate.getState(controlState);
    }

    @Override
    public void putState(final ControlState controlState, final Boolean value) {
        delegate.putState(controlState, value);
    }

    @Override
    public Collection<ControlState> getControlStates() {
        return delegate.getControlStates();
    }

    /**
     * Curve data is served by the delegate model; the time listener only changes the offsets and
     * duration held here.
     */
    @Override
    public Curve getCroppedCurve(final Channel channel) {
        return delegate.getCroppedCurve(channel);
    }

    @Override
    public CurveModel getCurveModel(final Channel channel) {
        return delegate.getCurveModel(channel);
    }

    @Override
    public Map<String, ? extends CurveModel> getCurves() {
        return delegate.getCurves();
    }

    /**
     * The remaining accessors, including scheduling and the turning point, read and write the
     * delegate model's state.
     */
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
    public long getEffectiveTime(final long time) {
        return delegate.getEffectiveTime(time);
    }

    @Override
    public Long getEventTime(final String event) {
        return delegate.getEventTime(event);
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
     * The maximum start weight is the delegate's, independent of the weight typed into the panel.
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
    public CurveModel getRorModel(final Channel channel) {
        return delegate.getRorModel(channel);
    }

    @Override
    public Scheduled getScheduled() {
        return delegate.getScheduled();
    }

    @Override
    public void setScheduled(final Scheduled scheduled) {
        delegate.setScheduled(scheduled);
    }

    @Override
    public Date getTurningPoint() {
        return delegate.getTurningPoint();
    }

    @Override
    public void setTurningPoint(final Date turningPoint) {
        delegate.setTurningPoint(turningPoint);
    }

    @Override
    public Map<String, Long> getEventTimes() {
        return delegate.getEventTimes();
    }

    /**
     * Used by the weight listeners to reach the delegate roast and its weight units.
     */
    private RoastingModel getDelegate() {
        return delegate;
    }

    /**
     * Roast that forwards comments, curves, dates, lot, machine, profile, notes, worker, sync flag
     * and summary to the wrapped roast, while duration, weights and measures are not overridden
     * and so are handled by the inherited Roast code on the wrapper itself. This split lets the
     * panel's listeners change those values without touching the delegate roast.
     */
    private static class RoastWrapper extends Roast {

        private final Roast delegate;

        /**
         * Copies the duration and every measure entry at construction; weights are not copied and
         * are set by the model's weight listeners right after.
         */
        RoastWrapper(final Roast delegate) {
            this.delegate = delegate;

            setDuration(delegate.getDuration());
            getMeasures().putAll(delegate.getMeasures());
        }

        @Override
        public RoastingComment addComment(final RoastingComment comment) {
            return delegate.addComment(comment);
        }

        @Override
        public RoastingComment getComment(final Long time) {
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
        public void setComments(final Collection<RoastingComment> comments) {
            delegate.setComments(comments);
        }

        /**
         * New curve values are added to the delegate roast, so both share one set of curves.
         */
        @Override
        public void addCurveValue(final String curveName, final Long time, final Double value,
                final Unit unit) {
            delegate.addCurveValue(curveName, time, value, unit);
        }

        @Override
        public Map<String, Curve> getCurves() {
            return delegate.getCurves();
        }

        @Override
        public Map<String, Curve> getCurves(final Collection<Channel> channels) {
            return delegate.getCurves(channels);
        }

        @Override
        public void setCurves(final Map<String, Curve> curves) {
            delegate.setCurves(curves);
        }

        @Override
        public long getElapsedTime() {
            return delegate.getElapsedTime();
        }

        @Override
        public long getElapsedTimeAt(final Date date) {
            return delegate.getElapsedTimeAt(date);
        }

        /**
         * Start and end dates read or written through the wrapper are the delegate roast's.
         */
        @Override
        public Date getEndDate() {
            return delegate.getEndDate();
        }

        @Override
        public void setEndDate(final Date endDate) {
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
        public void setLot(final Lot lot) {
            delegate.setLot(lot);
        }

        @Override
        public Long getMachine() {
            return delegate.getMachine();
        }

        @Override
        public void setMachine(final Long machine) {
            delegate.setMachine(machine);
        }

        @Override
        public Date getMarkedAsReferenceDate() {
            return delegate.getMarkedAsReferenceDate();
        }

        @Override
        public void setMarkedAsReferenceDate(final Date markedAsReferenceDate) {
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
        public void setNotes(final String notes) {
            delegate.setNotes(notes);
        }

        @Override
        public Long getProfile() {
            return delegate.getProfile();
        }

        @Override
        public void setProfile(final Long profile) {
            delegate.setProfile(profile);
        }

        @Override
        public Long getScheduledId() {
            return delegate.getScheduledId();
        }

        @Override
        public void setScheduledId(final Long scheduledId) {
            delegate.setScheduledId(scheduledId);
        }

        @Override
        public Date getStartDate() {
            return delegate.getStartDate();
        }

        @Override
        public void setStartDate(final Date startDate) {
            delegate.setStartDate(startDate);
        }

        @Override
        public Measure getTempAtTime(final long time) {
            return delegate.getTempAtTime(time);
        }

        @Override
        public String getWorker() {
            return delegate.getWorker();
        }

        @Override
        public void setWorker(final String worker) {
            delegate.setWorker(worker);
        }

        /**
         * Sync state is the delegate roast's, so marking the wrapper synced marks the delegate.
         */
        @Override
        public boolean isSynced() {
            return delegate.isSynced();
        }

        @Override
        public void setSynced(final boolean synced) {
            delegate.setSynced(synced);
        }

        /**
         * The summary is built by the delegate roast, not from the wrapper's own duration, weights
         * or measures.
         */
        @Override
        public String[] toSummary() {
            return delegate.toSummary();
        }

    }

}
