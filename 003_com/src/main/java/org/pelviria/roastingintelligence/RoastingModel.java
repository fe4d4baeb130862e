package org.pelviria.roastingintelligence;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.util.model.Unit;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;

import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Commentable;
import org.pelviria.roastingintelligence.model.ControlState;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.MeasurementModel;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.impl.AbstractCommentable;
import org.pelviria.roastingintelligence.model.impl.AbstractCurveModel;
import org.pelviria.roastingintelligence.model.impl.ConverterCurveModel;
import org.pelviria.roastingintelligence.model.impl.HeadCurveModel;
import org.pelviria.roastingintelligence.model.impl.LinearInterpolationCurveModel;
import org.pelviria.roastingintelligence.model.impl.MovingAverageCurveModel;
import org.pelviria.roastingintelligence.model.impl.RelativeCurveModel;
import org.pelviria.roastingintelligence.model.impl.RemoveDuplicatesCurveModel;
import org.pelviria.roastingintelligence.model.impl.RorCurveModel;
import org.pelviria.roastingintelligence.model.impl.ScalingCurveModel;
import org.pelviria.roastingintelligence.model.impl.StandardCurveModel;
import org.pelviria.roastingintelligence.model.impl.StartEndPointCurveModel;
import org.pelviria.roastingintelligence.model.impl.StepCurveModel;
import org.pelviria.roastingintelligence.util.DateUtil;
import org.pelviria.roastingintelligence.util.MathUtil;

public class RoastingModel extends AbstractCommentable implements MeasurementModel, Commentable {

    private final Preferences _preferences;
    private final Data _data;

    // general data

    /**
     * The roast to which this model contains additional data.
     */
    private final Roast _roast;

    // scheduled

    /**
     * Scheduled roasting.
     */
    private Scheduled _scheduled;

    // roast dates and times

    /**
     * The date which is the zero point for curves.
     */
    private volatile Date _initialDate = null;

    /**
     * The start date of the roasting process.
     */
    private volatile Date _startDate = null;

    /**
     * The turning point date.
     */
    private volatile Date _turningPoint = null;

    /**
     * The end date of the roasting process.
     */
    private volatile Date _endDate = null;

    /**
     * The start offset in milliseconds. May be negative or positive.
     */
    private volatile long _startOffset;

    /**
     * The end offset in milliseconds. May be negative or positive.
     */
    private volatile long _endOffset;

    /**
     * The event times.
     */
    private volatile Map<String, Long> _eventTimes = new HashMap<>();

    /**
     * The current time. It is updated with every measured value.
     */
    private volatile long _time;

    // channels and models

    /**
     * The available channels.
     */
    private final Map<String, Channel> _channels;

    /**
     * The curves.
     */
    private final Map<String, CurveModel> _curves;

    /*
     * The smoothed rise rate models.
     */
    private final Map<String, CurveModel> _riseRateModels = new HashMap<>();

    /*
     * The filtered models.
     */
    private final Map<String, CurveModel> _filteredModels = new HashMap<>();

    /**
     * The selected lots with absolute amount.
     */
    private final Map<Lot, Measure> _selectedLots;

    /**
     * Last known control states and their values.
     */
    private final Map<ControlState, Boolean> _controlStates;

    public RoastingModel(Preferences preferences, Data data, Collection<Channel> channels, Collection<ControlState> states) {
        _preferences = preferences;
        _data = data;
        _roast = new Roast();

        // prepare channels...
        _channels = new LinkedHashMap<>();
        _curves = new HashMap<>();

        // Curve times are stored relative to this date, and _time starts there, so the duration
        // reads as zero before any sample arrives.
        _initialDate = DateUtil.newDateTruncated(3L);
        _time = _initialDate.getTime();

        // ...and their curve models
        for(Channel channel : channels) {
            // get measurement source to compute unit
            MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(channel.getSourceFactory());
            Unit sourceUnit = sourceFactory.getUnit(channel.getName());
            Unit unit = _preferences.getUnit(sourceUnit);
            // copy
            _channels.put(channel.getName(), channel);
            // use unit conversion standard CurveModels and wrap a better curve model
            CurveModel model = new StandardCurveModel(channel.getName(), new Date(0L), sourceUnit);
            // A converter is added only when the display unit differs or the channel has an
            // offset. Unconverted curves keep the source unit.
            boolean convert = !sourceUnit.equals(unit) || channel.getOffset() != 0.0;
            if(convert)
                model = new ConverterCurveModel(model, unit, channel.getOffset());
            // and wrap a relative time starting with zero instead of the absolute time
            model = new RelativeCurveModel(this, model);
            // Temperature channels that are not control channels get a filtered copy and, above
            // one second sampling, interpolation. All other channels are drawn as steps.
            if(Unit.CELSIUS.isCompatible(model.getUnit()) && !channel.isControlChannel()) {
                // use a filtered model to get a smoothed version of the curve
                CurveModel filteredModel = sourceFactory.getFilterCurveModel(channel.getName(), model);
                Optional.ofNullable(filteredModel)
                        .ifPresent(m -> _filteredModels.put(channel.getName(), new LinearInterpolationCurveModel(new StartEndPointCurveModel(m))));

                // optimize view for data with large intervals
                if(sourceFactory.getSamplingInterval() > 1000)
                    model = new LinearInterpolationCurveModel(new StartEndPointCurveModel(model));
            } else {
                model = new StepCurveModel(model);
            }
            _curves.put(channel.getName(), model);
        }
        _selectedLots = new LinkedHashMap<>();

        // and prepare the control states without known values
        _controlStates = new LinkedHashMap<>();
        // A null value means the state has not been reported yet. LinkedHashMap keeps the given
        // order for getControlStates.
        for(ControlState state : states)
            _controlStates.put(state, null);
    }

    /**
     * Constructor for a given roast without preferences, data, channels and curves.
     * 
     * @param roast the roast
     */
    protected RoastingModel(Roast roast) {
        _roast = roast;
        _preferences = null;
        _data = null;
        _channels = Collections.emptyMap();
        _curves = Collections.emptyMap();
        _selectedLots = Collections.emptyMap();
        _controlStates = Collections.emptyMap();
    }

    public Preferences getPreferences() {
        return _preferences;
    }

    public Data getData() {
        return _data;
    }

    @Override
    public Roast getRoast() {
        return _roast;
    }

    public Scheduled getScheduled() {
        return _scheduled;
    }

    public void setScheduled(Scheduled scheduled) {
        _scheduled = scheduled;
    }

    public Date getInitialDate() {
        return _initialDate;
    }

    @Override
    public Date getStartDate() {
        return _startDate;
    }

    public void setStartDate(Date startDate) {
        Date oldStartDate = _startDate;
        _startDate = startDate;
        // The first assignment leaves the curve models alone; only later changes move their start
        // times.
        if(oldStartDate != null) {
            updateStartTimeOfCurveModels();
        }
    }

    public void resetStartDate() {
        setStartDate(_initialDate);
    }

    public Date getTurningPoint() {
        return _turningPoint;
    }

    public void setTurningPoint(Date turningPoint) {
        _turningPoint = turningPoint;
    }

    public Date getEndDate() {
        return _endDate;
    }

    public void setEndDate(Date endDate) {
        _endDate = endDate;
        updateEndTimeOfCurveModels();
    }

    public long getStartOffset() {
        return _startOffset;
    }

    public void setStartOffset(long startOffset) {
        _startOffset = startOffset;
        updateStartTimeOfCurveModels();
    }

    public long getEndOffset() {
        return _endOffset;
    }

    public void setEndOffset(long endOffset) {
        _endOffset = endOffset;
        updateEndTimeOfCurveModels();
    }

    /**
     * Answer the effective start date respecting the start offset.
     * 
     * @return the effective start date
     */
    public Date getEffectiveStartDate() {
        // The offset applies only when a start date is set; otherwise the initial date stands in
        // as the start.
        if(_startDate != null && _startOffset != 0)
            return new Date(_startDate.getTime() + _startOffset);
        return _startDate != null ? _startDate : _initialDate;
    }

    /**
     * Answer the effective end date respecting the end offset.
     * 
     * @return the effective end date
     */
    public Date getEffectiveEndDate() {
        if(_endDate != null && _endOffset != 0)
            return new Date(_endDate.getTime() + _endOffset);
        return _endDate;
    }

    /**
     * Answer the current end date (aka the max. timestamp of all curves).
     * 
     * @return the current end date derived from the maximum key of all curves.
     */
    public Date getCurrentEndDate() {
        Long maxKey = 0L;
        for(CurveModel model : getCurves().values())
            if(!model.getValues().isEmpty() && model.getValues().lastKey().compareTo(maxKey) > 0)
                maxKey = model.getValues().lastKey();
        // maxKey starts at 0, so with no samples this returns the effective start itself.
        return new Date(getEffectiveStartDate().getTime() + maxKey);
    }

    public long getEffectiveTime(long time) {
        return time - _startOffset;
    }

    @Override
    public Long getDuration() {
        Date start = getEffectiveStartDate();
        if (start != null) {
            Date end = getEffectiveEndDate();
            if (end != null) {
                return end.getTime() - start.getTime();
            } else {
                // While the roast runs without an end date, the duration is measured up to the
                // latest put time.
                return _time - start.getTime();
            }
        }
        return null;
    }

    /**
     * Calculates the development time.
     *
     * It takes the trimming offset into account.
     *
     * @param duration the duration (to allow different values that the duration of the model)
     * @param startOffset the start offset (to allow different values that the offset of the model)
     * @return the development time derived from the event first crack, duration and offset
     */
    public Long calcDevelopmentTime(long duration, long startOffset) {
        Long fcTime = getEventTimes().get("firstCrack");
        if (fcTime != null && duration > 0) {
            // First crack time is shifted by the start offset, so with duration 600000, fcTime
            // 480000 and offset 30000, the development time is 600000 - 450000 = 150000. It is
            // null when first crack is at or after the end of the duration.
            long time = fcTime - startOffset;
            if (duration > time) {
                return duration - time;
            }
        }
        return null;
    }

    public Long getDevelopmentTime() {
        // getDuration() is unboxed here, so this throws if the duration is null.
        return calcDevelopmentTime(getDuration(), _startOffset);
    }

    public Measure calcDevelopmentTimeRatio(long duration, long developmentTime) {
        // Percentage with one decimal, for example 150000 of 600000 gives 25.0. A duration of zero
        // gives an infinite or NaN value.
        double ratio = 100.0 / (double) duration * (double) developmentTime;
        return new Measure(MathUtil.roundHalfToEven(ratio, 1), Unit.PERCENT);
    }

    /**
     * Calculates the DTR.
     *
     * It takes the trimming offset into account.
     *
     * @return the development time ratio derived from the roast duration and development time.
     */
    public Measure getDevelopmentTimeRatio() {
        Long developmentTime = getDevelopmentTime();
        if(developmentTime != null)
            return calcDevelopmentTimeRatio(getDuration(), developmentTime);
        return null;
    }

    public Collection<RoastingComment> getCroppedComments() {
        // Comments are keyed by time. The range runs from the start offset to offset + duration,
        // inclusive because of the + 1.
        return _comments.subMap(getStartOffset(), getStartOffset() + getDuration() + 1).values();
    }

    public RoastingComment getComment(Long time) {
        return _comments.get(time);
    }

    @Override
    public RoastingComment addComment(RoastingComment comment) {
        RoastingComment result = super.addComment(comment);
        adjustEventTimes(comment);
        return result;
    }

    @Override
    public void removeComment(RoastingComment comment) {
        super.removeComment(comment);
        adjustEventTimes(comment);
    }

    public Long getEventTime(String event) {
        Long result = getEventTimes().get(event);
        // Event times past the current duration are hidden, for example after trimming the end.
        // This unboxes getDuration(), so it throws if no start date is known.
        return result != null && result <= getDuration() ? result : null;
    }

    public Map<String, Long> getEventTimes() {
        return _eventTimes;
    }

    private void adjustEventTimes(RoastingComment comment) {
        // Only firstCrack, secondCrack and colorChange are tracked. The time is taken from the
        // first comment in _comments with that event, or removed if none remains. This keeps the
        // map right after both adds and removes.
        if ("firstCrack".equals(comment.getEvent()) || "secondCrack".equals(comment.getEvent()) || "colorChange".equals(comment.getEvent())) {
            for(RoastingComment firstCrack : _comments.values()) {
                if(comment.getEvent().equals(firstCrack.getEvent())) {
                    getEventTimes().put(comment.getEvent(), firstCrack.getTime());
                    return;
                }
            }
            getEventTimes().remove(comment.getEvent());
        }
    }

    public Map<String, ? extends CurveModel> getCurves() {
        return _curves;
    }

    @Override
    protected CurveModel getPrimaryCurve() {
        return _curves.get("beanTemperature");
    }

    @Override
    public Collection<Channel> getChannels() {
        return _channels.values();
    }

    @Override
    public Channel getChannel(String channelName) {
        return _channels.get(channelName);
    }

    @Override
    public CurveModel getCurveModel(Channel channel) {
        return _curves.get(channel.getName());
    }

    @Override
    public CurveModel getRorModel(Channel channel) {
        if(channel.isRorEnabled() && channel.isRorSupported()) {
            // Rate of rise models are built once per channel and cached. Later changes to the
            // smoothing or RoR preferences do not affect a model that has already been cached.
            if(_riseRateModels.containsKey(channel.getName()))
                return _riseRateModels.get(channel.getName());

            CurveModel curveModel = getCurveModel(channel);
            CurveModel filteredModel = _filteredModels.get(channel.getName());

            // cut the filtered model after its last step, if there is one
            CurveModel startModel = Optional.ofNullable(filteredModel)
            .map(m -> m.getModel(RemoveDuplicatesCurveModel.class))
            .map(m -> (CurveModel) new HeadCurveModel(filteredModel, () -> 
            Optional.ofNullable(m.getLastStepTime()).map(t -> t + 1).orElse(null)
            ))
            .orElse(curveModel);

            // compute rise rate from temperature
            CurveModel riseRateModel = new RorCurveModel(startModel, _preferences.getRorSmoothing());
            // scale to the preferred rate of rise
            riseRateModel = new ScalingCurveModel(riseRateModel, _preferences.getRor());
            // display smoothed
            riseRateModel = new MovingAverageCurveModel(riseRateModel, 4);

            _riseRateModels.put(channel.getName(), riseRateModel);
            return riseRateModel;
        }
        return null;
    }

    public Map<String, CurveModel> getFilteredModels() {
        return _filteredModels;
    }

    /**
     * Answers the curve. 
     * 
     * Note that the returned curve may be already obsolete.
     * 
     * @param channel the channel
     * @return the curve for the given channel
     */
    public Curve getCroppedCurve(Channel channel) {
        CurveModel fullModel = getCurveModel(channel).getRootModel();
        long min = getEffectiveStartDate().getTime();
        long max = getEffectiveEndDate().getTime();
        return buildCurve(fullModel, channel, _preferences, min, max, min, max);
    }

    /**
     * Builds the requested curve from a full (absolute) model.
     * 
     * @param sourceRootModel the source root model of absolute time points
     * @param channel the channel
     * @param preferences the preferences
     * @param min the start time of the interpolated model
     * @param max the end time of the interpolated model
     * @param d1 the first key of the returned curve
     * @param d2 the last key of the returned curve
     * @return the requested curve
     */
    public static Curve buildCurve(CurveModel sourceRootModel, Channel channel, Preferences preferences, long min, long max, long d1, long d2) {
        // copy the model as it will be cropped by this method.
        StandardCurveModel rootModel = new StandardCurveModel(sourceRootModel.getName(), sourceRootModel.getUnit());
        // Copies the values into a new root so the cropping below only changes this copy and
        // leaves the live source model as it was.
        rootModel.getValues().putAll(sourceRootModel.getValues());
        CurveModel curveModel = rootModel;

        // get the display unit
        Unit unit = preferences.getUnit(curveModel.getUnit());
        // use unit conversion standard CurveModels and wrap a better curve model
        boolean convert = !curveModel.getUnit().equals(unit) || channel.getOffset() != 0.0;

        if(convert)
            curveModel = new ConverterCurveModel(curveModel, unit, channel.getOffset());

        if(Unit.CELSIUS.isCompatible(curveModel.getUnit()) && !channel.isControlChannel()) {
            // use a filtered model to get a smoothed version of the curve
            MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(channel.getSourceFactory());
            CurveModel filteredModel = sourceFactory.getFilterCurveModel(channel.getName(), curveModel);

            if(filteredModel != null)
                curveModel = filteredModel;

            // tell the result curve to return proper start/end times
            if(filteredModel != null || sourceFactory.getSamplingInterval() > 1000) {
                StartEndPointCurveModel startEndModel = new StartEndPointCurveModel(curveModel);
                startEndModel.setStartTime(min);
                startEndModel.setEndTime(max);
                curveModel = new LinearInterpolationCurveModel(startEndModel);
            }

        } else {
            curveModel = new StepCurveModel(curveModel);
        }

        // Tells the freshly built wrappers that the root holds data, so their values are up to
        // date before they are read below.
        rootModel.fireCurveChanged();

        // insert missing first and last keys with the value at the next lower key and crop the rest
        SortedMap<Long, Double> values = curveModel.getValues();
        // If d1 has no exact key, the value at the next lower key is copied to d1 in the root copy
        // and everything before d1 is dropped, so the curve starts exactly at d1. Changes go
        // through the root copy and fireCurveChanged so the wrapping models see them; the source
        // model is never touched.
        if(!values.containsKey(d1)) {
            Long preDecrement = AbstractCurveModel.lowerKey(values, d1);
            if(preDecrement != null) {
                Optional.ofNullable(rootModel.getValue(preDecrement))
                .ifPresent(v -> {
                    rootModel.getValues().put(d1, v);
                    rootModel.getValues().headMap(d1).clear();
                    rootModel.fireCurveChanged();
                });
            }
        }

        // Same for d2: the value at the next lower key is placed at d2 and everything after d2 is
        // cleared. If no key lies below d1 or d2, nothing is inserted and the curve starts or ends
        // at the nearest real sample.
        if(!values.containsKey(d2)) {
            Long preIncrement = AbstractCurveModel.lowerKey(values, d2);
            if(preIncrement != null)
                Optional.ofNullable(rootModel.getValue(preIncrement))
                .ifPresent(v -> {
                    rootModel.getValues().put(d2, v);
                    rootModel.getValues().tailMap(d2 + 1).clear();
                    rootModel.fireCurveChanged();
                });
        }

        Curve result = new Curve(curveModel.getUnit());
        // headMap(d2 + 1) keeps d2 itself, so the result covers d1..d2 inclusive; for example, d1
        // = 0 and d2 = 600000 keeps keys 0 through 600000.
        result.putAll(curveModel.getValues().tailMap(d1).headMap(d2 + 1));
        return result;
    }

    @Override
    public void put(Channel channel, Date date, Double value) {
        CurveModel model = getCurveModel(channel).getRootModel();
        // The time is stored relative to the root model's zero point. _time receives this relative
        // value, while getDuration subtracts an absolute start from it.
        long time = date.getTime() - model.getZeroPoint().getTime();
        model.getValues().put(time, value);
        model.fireCurveChanged(time);
        _time = time;
    }

    public Map<Lot, Measure> getSelectedLots() {
        // This is a read-only view; the only way to add lots is addSelectedLot, which rejects
        // nulls.
        return Collections.unmodifiableMap(_selectedLots);
    }

    public void addSelectedLot(Lot lot, Measure weight) {
        if(lot == null)
            throw new IllegalArgumentException("lot must not be null!");
        if(weight == null)
            throw new IllegalArgumentException("weight must not be null!");

        _selectedLots.put(lot, weight);
    }

    public Collection<LotTransaction> createTransactions() {
        // A LinkedHashSet keeps the order in which lots were selected.
        Set<LotTransaction> result = new LinkedHashSet<>();
        for(Map.Entry<Lot, Measure> entry : _selectedLots.entrySet())
            result.add(new LotTransaction(entry.getKey().getId(), entry.getValue()));
        return result;
    }

    public Machine getMachine() {
        return _data.getMachines().get(_roast.getMachine());
    }

    @Override
    public Roast getCurrentReference() {
        return _data.getReferences().get(_roast.getProfile());
    }

    /**
     * Answer the maximum amount of beans allowed (based on roaster capacity) for roasting depending on
     * the preferences for weight unit.
     *
     * @return the maximum start weight
     */
    public Double getMaxStartWeight() {
        // getMachine() is looked up on every call and may return null if the roast's machine is
        // unknown.
        if(getMachine().getCapacity() != null)
            return getMachine().getCapacity().toUnit(_preferences.getWeightUnit()).getAmount();
        return null;
    }

    @Override
    public Collection<ControlState> getControlStates() {
        return Collections.unmodifiableCollection(_controlStates.keySet());
    }

    @Override
    public void putState(ControlState controlState, Boolean value)
    {
        _controlStates.put(controlState, value);
    }

    @Override
    public Boolean getState(ControlState controlState)
    {
        return _controlStates.get(controlState);
    }

    public void updateStartTimeOfCurveModels() {
        getCurves().values().stream()
        .map(m -> m.getModel(StartEndPointCurveModel.class))
        .filter(Objects::nonNull)
        .forEach(m -> m.setStartTime(getEffectiveStartDate().getTime()));
    }

    public void updateEndTimeOfCurveModels() {
        getCurves().values().stream()
        .map(m -> m.getModel(StartEndPointCurveModel.class))
        .filter(Objects::nonNull)
        .forEach(m -> m.setEndTime(getEffectiveEndDate().getTime()));
    }
}
