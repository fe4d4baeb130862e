package org.pelviria.roastingintelligence.model;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedMap;

import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.BetweenBatchModel;

/**
 * The between-batch log being recorded on this machine. It knows its batches by start date (the
 * lot ids are resolved when the log is sent) and is filled from the between-batch model.
 */
@JsonFilter("unsavedBetweenBatchLog")
public class UnsavedBetweenBatchLog extends BetweenBatchLog {

    /**
     * Null unless set or given to the constructor.
     */
    private Date _previousBatchDate;
    private Date _nextBatchDate;
    private BetweenBatchModel _betweenBatchModel;

    public UnsavedBetweenBatchLog() {
    }

    public UnsavedBetweenBatchLog(Date previousBatchDate) {
        _previousBatchDate = previousBatchDate;
    }

    public Date getPreviousBatchDate() {
        return _previousBatchDate;
    }

    public void setPreviousBatchDate(Date previousBatchDate) {
        _previousBatchDate = previousBatchDate;
    }

    public Date getNextBatchDate() {
        return _nextBatchDate;
    }

    public void setNextBatchDate(Date nextBatchDate) {
        _nextBatchDate = nextBatchDate;
    }

    @JsonIgnore
    public BetweenBatchModel getBetweenBatchModel() {
        return _betweenBatchModel;
    }

    @JsonIgnore
    public void setBetweenBatchModel(BetweenBatchModel betweenBatchModel) {
        _betweenBatchModel = betweenBatchModel;
    }

    /**
     * @return the time from the start date to the next batch's start, or null while either is unknown
     */
    @Override
    public Long getDuration() {
        // Stays null until both the start date and the next batch's date are known.
        if (getStartDate() == null || _nextBatchDate == null) {
            return null;
        }
        // Negative if the next batch date lies before the start date.
        return _nextBatchDate.getTime() - getStartDate().getTime();
    }

    /**
     * Takes the curves of the active channels from the between-batch model, from the start date
     * on, with times made relative to the start date.
     */
    public void normalizeCurves(AppModel appModel) {
        // Keeps the order of the active channels.
        final Map<String, Curve> curves = new LinkedHashMap<>();
        // Without a model or a start date, the curves are replaced by an empty map, not left as
        // they were.
        if (_betweenBatchModel != null && getStartDate() != null) {
            final long start = getStartDate().getTime();
            for (Channel channel : appModel.getActiveChannels()) {
                final CurveModel model = _betweenBatchModel.getCurveModel(channel);
                // Channels without a curve or without a root model are left out.
                if (model == null || model.getRootModel() == null) {
                    continue;
                }
                // Takes the root model, not the derived view of the channel.
                final CurveModel root = model.getRootModel();
                final Curve curve = new Curve(root.getUnit());
                // The keys are compared with the start date in milliseconds, so the root must hold
                // absolute times. The tail includes the start itself; values before it are
                // dropped.
                final SortedMap<Long, Double> values = root.getValues().tailMap(start);
                // Example: a sample at start + 5000 ms is stored at 5000.
                values.forEach((time, value) -> curve.put(time - start, value));
                curves.put(channel.getName(), curve);
            }
        }
        setCurves(curves);
    }
}
