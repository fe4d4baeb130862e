package com.pelviria.roastingintelligence.task;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.task.control.WriteCommand;
import com.pelviria.util.model.Unit;

import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Queue;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.apache.commons.lang3.tuple.Triple;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.util.CollectionUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class to handle the faking of a roast given an existing one.
 * 
 */
public class RoastReplayer implements Runnable {
	
    static final String TEMPERATURE_MEASURE = "beanTemperature";

    private final Logger logger = LoggerFactory.getLogger(RoastReplayer.class);

    /**
     * This is the replay time of the most recently applied change, in ms. Time triggers are held
     * back until nextTime passes it.
     */
    private long lastChangeTime = 0;

    private final String controlMeasurement;
    private final String replayMeasurement;

    private final MeasurementReaderWriter source;
    private final RoastingModel roastingModel;

    /**
     * Each queue holds triggers as (bean temperature, replay time, control value), in ascending
     * replay time, because they are built from the sorted changes.
     */
    private final SortedMap<Long, Double> changes = new TreeMap<>();
    private final Queue<Triple<Double, Long, Double>> temperatureTriggers = new LinkedList<>();
    private final Queue<Triple<Double, Long, Double>> timeTriggers = new LinkedList<>();

    private final Consumer<WriteCommand> commandConsumer;

    /**
     * These flags are volatile because setPaused is called from a different thread than run.
     */
    private volatile boolean paused;
    private volatile boolean turningPointDetected = false;
    /**
     * Set on pause and cleared only by run, so the queues can be flushed once after resuming.
     */
    private volatile boolean wasPaused = false;
    
    private Unit sourceUnit;
 
    /**
     * Instantiate the replayer
     * 
     * @param replayMeasurement the name of the measurement to replay e.g. drum rpm
     * @param controlMeasurement the name of the measurement to control e.g. drumRpm
     * @param sourceUnit the unit written values are converted to
     * @param source the source MeasurementReaderWriter
     * @param roastingModel the db model for the real-time roast
     * @param replayRoast the db model for the roast to replay
     * @param commandConsumer a consumer to publish control commands
     */
    public RoastReplayer(String replayMeasurement, String controlMeasurement, Unit sourceUnit, MeasurementReaderWriter source, 
    		RoastingModel roastingModel, Roast replayRoast, Consumer<WriteCommand> commandConsumer) {

        if (logger.isDebugEnabled()) {
            Long turningPoint = replayRoast.getEventTimes().get("turningPoint");
            logger.debug("Initializing Roast Replayer...\nTEMPERATURE_MEASURE: {}\n  replayMeasurement: {}\n controlMeasurement: {}\n replayTurningPoint: {}", 
                    TEMPERATURE_MEASURE, replayMeasurement, controlMeasurement, String.format("%1$tM:%1$tS", turningPoint));
        }
        
        this.replayMeasurement = replayMeasurement;
        this.controlMeasurement = controlMeasurement;
        this.source = source;
        this.roastingModel = roastingModel;
        this.commandConsumer = commandConsumer;
        this.sourceUnit = sourceUnit;

        // Store replay roast time of changes to control measure so we can replay the roast using those events as triggers
        final Map<String, Curve> curves = replayRoast.getCurves();
        // Both curves must be present in the replay roast. A missing replay curve throws here, and
        // a missing temperature curve fails in the matching loop below.
        final Curve temperatureCurve = curves.get(TEMPERATURE_MEASURE);
        final Curve replayCurve = curves.get(replayMeasurement);
        Double lastValue = null;
        
        // Only value transitions are kept. A run of equal readings collapses to its first
        // timestamp, so changes maps each change time to its new value.
        for (final Entry<Long, Double> entry : replayCurve.entrySet()) {
            if (!entry.getValue().equals(lastValue)) {
                changes.put(entry.getKey(), entry.getValue());
            }
            lastValue = entry.getValue();
        }

        // Match up the times of change triggers to temperature readings to execute triggers on temperatures; not times
        lastValue = null;
        for (final Entry<Long, Double> entry : changes.entrySet()) {
            
            // Find the closest temperature value within a 500ms time frame of the change
            final Long beanTime = CollectionUtil.getProximateKey(temperatureCurve, entry.getKey(), 500);
            Double currentValue = entry.getValue();
            if (lastValue == null) { // First change has no predecessor; compare it against itself
                lastValue = currentValue;
            }
            if (beanTime != null) {
                final Double beanTemperature = temperatureCurve.get(beanTime);
                final ImmutableTriple<Double, Long, Double> trigger = ImmutableTriple.of(beanTemperature, beanTime, currentValue);
                // A drop in the control value becomes a temperature trigger, fired when the live
                // bean temperature reaches it. A rise becomes a time trigger. Equal values, such
                // as the first change compared with itself, are skipped.
                if (currentValue < lastValue) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Adding temperature trigger {}{} @ {}{} ({})", 
                                currentValue, m_(replayCurve.getUnit()), beanTemperature, m_(temperatureCurve.getUnit()), String.format("%1$tM:%1$tS", beanTime));
                    }
                    temperatureTriggers.add(trigger);
                } else if (currentValue > lastValue) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Adding time trigger {}{} @ {}{} ({})", 
                                currentValue, m_(replayCurve.getUnit()), beanTemperature, m_(temperatureCurve.getUnit()), String.format("%1$tM:%1$tS", beanTime));
                    }
                    timeTriggers.add(trigger);
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Skipped trigger {}{} @ {}{} ({})", 
                                currentValue, m_(replayCurve.getUnit()), beanTemperature, m_(temperatureCurve.getUnit()), String.format("%1$tM:%1$tS", beanTime));
                    }
                }
            }
            lastValue = currentValue;
        }
    }
    
    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        if (paused) {
           // wasPaused is never cleared here. Unpausing leaves it set so the next run can flush
           // the queues.
           wasPaused = true; 
        }
        logger.info("Replaying was {} at {}", paused ? "paused" : "restarted", String.format("%1$tM:%1$tS", roastingModel.getDuration()));
    }

    @Override
    public void run() {

        // While paused, no triggers are consumed, so they remain queued until the flush on resume.
        if (paused) {
            return;
        }

        // This could change at any time, so need to query each time
        if (source.getFactory().supportsAutoMode(controlMeasurement)) {
            final Boolean autoMode = source.getAutoMode(controlMeasurement);
            // Write only when the device mode is known and controlMeasurement is the measurement
            // for that mode. A null auto mode, or a measurement belonging to the other mode, ends
            // the tick without a command.
            if (autoMode == null || ((autoMode != null) && 
                    (autoMode ? // In auto mode write to auto mode measurement; else to manual mode measurement
                        !controlMeasurement.equals(source.getFactory().getAutoModeMeasurement(controlMeasurement)) 
                        : !controlMeasurement.equals(source.getFactory().getManualModeMeasurement(controlMeasurement))))) {

                // We don't have access; ignore
                return;
            }
        }

        try {
            final Map<String, ? extends CurveModel> curves = roastingModel.getCurves();
            // The current value and unit are read from the live curve of the replayed measurement.
            final CurveModel controlCurveModel = curves.get(replayMeasurement); // Use replayMeasurement rather than controlMeasurement, since they aren't guaranteed to be the same
            Double value = null;
            String logMessage = "";
            final long currentTime = roastingModel.getDuration();
            final long nextTime = currentTime + 1000;
            if (roastingModel.getTurningPoint() == null) {
                // Before the turning point, changes are replayed purely by time: a change recorded
                // within 500 ms of one second ahead is written. For example, at 65000 ms, a change
                // keyed between 65500 and 66500 ms would match.
                final Long key = CollectionUtil.getProximateKey(changes, nextTime, 500);
                if (key != null) {
                    lastChangeTime = nextTime;
                    value = changes.get(key);
                    logMessage = String.format("Replaying %4$s change to %1$s%3$s at %2$tM:%2$tS", 
                            value, currentTime, m_(controlCurveModel.getUnit()), controlMeasurement);
                }
                if (wasPaused) { // Clear flag on next tick with no turning point
                    wasPaused = false;
                }
            } else {

                // Once turning point shows up, then flush all triggers up to current time
                if (!turningPointDetected) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Turning point detected at {}", String.format("%1$tM:%1$tS", currentTime));
                    }
                    flushQueues(currentTime);
                    turningPointDetected = true;
                }

                final CurveModel temperatureCurveModel = curves.get(TEMPERATURE_MEASURE);
                final Double currentTemperature = temperatureCurveModel.getValue(currentTime);

                // 1. Attempt to flush both temperature and time queues
                // 2. Proceed with flushing temperature queue for current time / temperature
                // 3. Clear paused flag
                if (wasPaused) {
                    flushQueues(currentTime);
                    flushTemperatureQueue(currentTemperature);
                    wasPaused = false;
                }

                // Get the control value at the current tick and the replayed value at the next tick
                final Double currentControl = controlCurveModel.getValue(currentTime);
                // If no change exists after nextTime, fall back to the final recorded change. This
                // keeps nextControl non-null until the end of the replay curve. changes must not
                // be empty, or lastKey throws and the tick is logged as an error.
                final Double nextControl = Optional.ofNullable(CollectionUtil.nextValue(changes, nextTime))
                        .orElseGet(() -> changes.get(changes.lastKey())); // next value or last value
                if (currentTemperature != null && currentControl != null && nextControl != null) {

                    // Get the next temperature trigger from temperatures queue and replay curve based on temperature
                    while (!temperatureTriggers.isEmpty() && (currentTemperature >= temperatureTriggers.peek().getLeft())) {

                        // The current temperature reached the trigger temperature, so apply its change
                        final Triple<Double, Long, Double> trigger = temperatureTriggers.poll();
                        if (logger.isDebugEnabled()) {
                            logger.debug("Temperature trigger was consumed [{} remaining]", temperatureTriggers.size());
                        }
                        lastChangeTime = trigger.getMiddle(); // Keep track separately of last change for time queue
                        value = trigger.getRight(); // Next target in the queue
                        logMessage = String.format("Replaying %6$s change to %1$s%4$s triggered by reaching %2$s%5$s at %3$tM:%3$tS",
                                value, trigger.getLeft(), currentTime, m_(controlCurveModel.getUnit()), m_(temperatureCurveModel.getUnit()), controlMeasurement);

                        // Flush time queue up to last time to maintain temperature order
                        flushQueue(timeTriggers, lastChangeTime);
                    }
                    
                    // Check time queue if there were no current temperature triggers
                    if (value == null && !timeTriggers.isEmpty() && nextTime > lastChangeTime) {

                        final Triple<Double, Long, Double> trigger = timeTriggers.peek();
                        final Long nextIncreaseTime = trigger.getMiddle();

                        // Only fire once the trigger time has been reached
                        if (currentTime >= nextIncreaseTime ) {

                            // The current time was ahead of the next increase time, so increase the control measure
                            timeTriggers.poll(); // Remove trigger from top of queue since it was consumed
                            if (logger.isDebugEnabled()) {
                                logger.debug("Time trigger was consumed [{} remaining]", timeTriggers.size());
                            }
                            lastChangeTime = currentTime;
                            value = trigger.getRight(); // Next target in the queue
                            logMessage = String.format("Replaying %4$s change to %1$s%3$s at %2$tM:%2$tS", value, currentTime, m_(controlCurveModel.getUnit()), controlMeasurement);

                            // Flush temperatures queue up to this time to maintain temperature order
                            flushQueue(temperatureTriggers, lastChangeTime);
                        }
                    }
                }
            }
            if (value != null) {
                logger.info("[{}] {}", controlMeasurement, logMessage);
                // Values are converted from the curve's unit only when the source unit is
                // compatible with Celsius. Otherwise the recorded value is written unchanged.
                value = (sourceUnit.isCompatible(Unit.CELSIUS)) 
                        ? sourceUnit.from(BigDecimal.valueOf(value), controlCurveModel.getUnit()).doubleValue() : value;
                commandConsumer.accept(new WriteCommand(source, controlMeasurement, value));
            }
        } catch (Exception ex) {
            logger.error("Error replaying curve", ex);
        }
    }

    private void flushTemperatureQueue(Double currentTemperature) {
        final int queueSize = temperatureTriggers.size();
        // Remove all triggers with trigger temperature less than current temperature
        while (!temperatureTriggers.isEmpty() && (temperatureTriggers.peek().getLeft() < currentTemperature)) {
            temperatureTriggers.poll();
        }
        if (logger.isDebugEnabled() && queueSize != temperatureTriggers.size()) {
            logger.debug("Flushed temperature triggers with temperature less than {} [{} remaining]", currentTemperature, temperatureTriggers.size());
        }
    }

    private void flushQueues(long upToTime) {
        flushQueue(timeTriggers, upToTime);
        flushQueue(temperatureTriggers, upToTime);
    }

    private void flushQueue(Queue<Triple<Double, Long, Double>> queue, long upToTime) {
        final int queueSize = queue.size();
        // Remove all triggers with time earlier than upToTime
        while (!queue.isEmpty() && (queue.peek().getMiddle() < upToTime)) {
            queue.poll();
        }
        if (logger.isDebugEnabled() && queueSize != queue.size()) {
            // The log name is chosen by reference identity with the field, not by contents.
            final String triggersName = (queue == timeTriggers) ? "time" : "temperature";
            logger.debug("Flushed {} triggers up to {} [{} remaining]", 
                    triggersName, upToTime, queue.size());
        }
    }
}
