package org.pelviria.roastingintelligence;

import com.pelviria.roastingintelligence.Data;
import com.pelviria.roastingintelligence.Preferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Optional;

import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.ControlState;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.impl.RelativeCurveModel;
import org.pelviria.roastingintelligence.util.NanoTime;

/**
 * Records the channels between two roasts, from one second after the end of a roast. A stopped
 * model (by hand or after the 15 minute limit) takes no more values.
 */
public class BetweenBatchModel extends RoastingModel {

    /**
     * Volatile because put and putState read it on every value, so a change made on another thread
     * takes effect without locking.
     */
    private volatile boolean stopped;

    public BetweenBatchModel(Preferences preferences, Date startDate, Collection<Channel> channels, Collection<ControlState> states) {
        super(preferences, new Data(), channels, states);
        // between-batch curves keep absolute times, as BetweenBatchManager and the between-batch chart read them
        getCurves().values().forEach(m -> Optional.ofNullable(m.getModel(RelativeCurveModel.class)).ifPresent(r -> r.setZeroPoint(new Date(0L))));
        setStartDate(startDate);
    }

    public boolean isStopped() {
        return stopped;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    /**
     * Shifts the start by the given milliseconds, e.g. when the end of the previous roast is
     * trimmed.
     */
    public void setOffset(long offset) {
        // The offset is in milliseconds.
        setStartOffset(offset);
    }

    @Override
    public void put(Channel channel, Date date, Double value) {
        // Values that arrive after stopping are dropped, not queued.
        if (!stopped) {
            super.put(channel, date, value);
        }
    }

    @Override
    public void putState(ControlState controlState, Boolean value) {
        if (!stopped) {
            super.putState(controlState, value);
        }
    }

    /**
     * Drops the recorded curves and comments and starts recording again from now.
     */
    public void reset() {
        for (Channel channel : getChannels()) {
            CurveModel rootModel = getCurveModel(channel).getRootModel();
            rootModel.getValues().clear();
            rootModel.fireCurveChanged();
        }
        // Iterates over a copy, as removeComment changes the comment collection being looped over.
        for (RoastingComment comment : new ArrayList<>(getComments())) {
            removeComment(comment);
        }
        // The new start date is set after the curves are cleared, so the next value counts from
        // now.
        setStartDate(new Date(NanoTime.currentTimeMillis()));
        // Recording reopens last, once the old data is gone.
        stopped = false;
    }
}
