package org.pelviria.roastingintelligence.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.pelviria.roastingintelligence.util.Measures;
import org.pelviria.roastingintelligence.util.json.CurveDeserializer;
import org.pelviria.roastingintelligence.util.json.CurveSerializer;

/**
 * The curves and comments recorded between the end of one batch and the start of the next. Times
 * are in ms from the start date (end of the previous batch); the duration marks the start of the
 * next batch.
 */
public class BetweenBatchLog {

    private Long _previousBatch;
    private Long _nextBatch;
    private Date _startDate;
    private Long _duration;
    private Map<String, Curve> _curves = new LinkedHashMap<>();
    private List<RoastingComment> _comments = new ArrayList<>();

    /**
     * @return the lot id of the batch before
     */
    public Long getPreviousBatch() {
        return _previousBatch;
    }

    public void setPreviousBatch(Long previousBatch) {
        _previousBatch = previousBatch;
    }

    /**
     * @return the lot id of the batch after
     */
    public Long getNextBatch() {
        return _nextBatch;
    }

    public void setNextBatch(Long nextBatch) {
        _nextBatch = nextBatch;
    }

    public Date getStartDate() {
        return _startDate;
    }

    public void setStartDate(Date startDate) {
        _startDate = startDate;
    }

    public Long getDuration() {
        return _duration;
    }

    public void setDuration(Long duration) {
        _duration = duration;
    }

    @JsonSerialize(using = CurveSerializer.class)
    public Map<String, Curve> getCurves() {
        return _curves;
    }

    @JsonDeserialize(using = CurveDeserializer.class)
    public void setCurves(Map<String, Curve> curves) {
        // Null becomes an empty insertion-ordered map, so the other methods can use the curves
        // without a null check.
        _curves = curves != null ? curves : new LinkedHashMap<>();
    }

    /**
     * @return the curves of the given channels that are active, by channel name
     */
    public Map<String, Curve> getCurves(Collection<Channel> channels) {
        // The result follows the order of the given channels, not of the stored curves. A channel
        // without a source factory is left out even if a curve was recorded for it. A name mapped
        // to a null curve is still copied.
        final Map<String, Curve> curves = new LinkedHashMap<>();
        for (Channel channel : channels) {
            if (channel.isActive() && _curves.containsKey(channel.getName())) {
                curves.put(channel.getName(), _curves.get(channel.getName()));
            }
        }
        return curves;
    }

    public List<RoastingComment> getComments() {
        return _comments;
    }

    public void setComments(List<RoastingComment> comments) {
        // Null becomes an empty list, so getComments never returns null.
        _comments = comments != null ? comments : new ArrayList<>();
    }

    /**
     * @return whether no curve holds a value
     */
    @JsonIgnore
    public boolean isEmpty() {
        // Also true with no curves at all, since allMatch on an empty stream is true; null curves
        // count as empty.
        return _curves.values().stream().allMatch(curve -> curve == null || curve.isEmpty());
    }

    /**
     * @return the time of the lowest bean temperature (the first one on a tie), or null without one
     */
    @JsonIgnore
    public Long getLowestTemperatureTime() {
        // Without a bean temperature curve the result is null.
        final Curve curve = _curves.get(Measures.BEAN_TEMPERATURE);
        Long time = null;
        if (curve != null) {
            for (Map.Entry<Long, Double> entry : curve.entrySet()) {
                // Null values are skipped. The strict less-than keeps the first entry on a tie,
                // e.g. 200 at 0, 180 at 1000 and 180 at 2000 give 1000.
                if (entry.getValue() != null && (time == null || entry.getValue() < curve.get(time))) {
                    time = entry.getKey();
                }
            }
        }
        return time;
    }
}
