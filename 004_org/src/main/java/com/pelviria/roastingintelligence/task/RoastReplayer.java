/*
 * Replays the control changes of a recorded roast onto one control channel of the live roast. The
 * constructor reduces the recorded control curve to its change points and pairs each change with a
 * nearby recorded bean-temperature sample. Decreases go to a temperature-trigger queue and
 * increases to a time-trigger queue. Before the live turning point, each run replays changes by
 * elapsed time. After it, decreases fire when the live bean temperature reaches the recorded one
 * and increases fire at the recorded time, and each firing flushes older triggers from the other
 * queue. Pausing skips runs and makes the next unpaused run flush outdated triggers.
 */
package com.pelviria.roastingintelligence.task;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.task.control.WriteCommand;

import java.util.LinkedList;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.apache.commons.lang3.tuple.Triple;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.util.CollectionUtil;

public class RoastReplayer implements Pausable {

    /**
     * Bean temperature curve name in both the recorded and live roast, used to place and fire
     * triggers.
     */
    static final String TEMPERATURE_MEASURE = "beanTemperature";

    private final Log log = LogFactory.getLog(RoastReplayer.class);
    /**
     * Roast time in ms of the last replayed change; time triggers are only considered for
     * look-ahead times after it, and trigger firings use it as the flush cutoff.
     */
    private long lastChangeTime = 0L;
    private final String controlMeasurement;
    private final String replayMeasurement;
    private final MeasurementReaderWriter source;
    private final RoastingModel roastingModel;
    /**
     * Recorded control value at each time it differed from the previous sample; the first sample
     * is always included.
     */
    private final SortedMap<Long, Double> changes = new TreeMap<>();
    /**
     * Triggers hold (recorded bean temperature, recorded time, control value) and are added in
     * change order, which the head-only flushes rely on.
     */
    private final Queue<Triple<Double, Long, Double>> temperatureTriggers = new LinkedList<>();
    private final Queue<Triple<Double, Long, Double>> timeTriggers = new LinkedList<>();
    private final Consumer<WriteCommand> commandConsumer;
    private volatile boolean paused;
    /**
     * turningPointDetected makes the one-time flush happen only on the first run after the turning
     * point; wasPaused is set by setPaused(true) and cleared by the next unpaused run.
     */
    private volatile boolean turningPointDetected = false;
    private volatile boolean wasPaused = false;

    public RoastReplayer(
            String replayMeasurement,
            String controlMeasurement,
            MeasurementReaderWriter source,
            RoastingModel roastingModel,
            Roast replayRoast,
            Consumer<WriteCommand> commandConsumer) {
        if (log.isDebugEnabled()) {
            // The turning-point lookup is only for this debug message.
            Long turningPoint = replayRoast.getEventTimes().get("turningPoint");
            log.debug(String.format("Initializing Roast Replayer...\nTEMPERATURE_MEASURE: %1$s\n  replayMeasurement: %2$s\n controlMeasurement: %3$s\n replayTurningPoint: %4$tM:%4$tS",
                    TEMPERATURE_MEASURE,
                    replayMeasurement,
                    controlMeasurement,
                    turningPoint));
        }

        this.replayMeasurement = replayMeasurement;
        this.controlMeasurement = controlMeasurement;
        this.source = source;
        this.roastingModel = roastingModel;
        this.commandConsumer = commandConsumer;

        Map<String, Curve> curves = replayRoast.getCurves();
        final Curve temperatureCurve = curves.get(TEMPERATURE_MEASURE);
        Curve replayCurve = curves.get(replayMeasurement);

        Double lastValue = null;

        // Collapses repeats: samples 0→20, 1000→20, 2000→22 leave changes {0:20, 2000:22}.
        for(Map.Entry<Long, Double> entry : replayCurve.entrySet()) {
            if (!entry.getValue().equals(lastValue))
                changes.put(entry.getKey(), entry.getValue());
            lastValue = entry.getValue();
        }

        lastValue = null;
        // lastValue restarts at null, so the first change is compared with itself and produces no
        // trigger.
        for(Map.Entry<Long, Double> entry : changes.entrySet()) {
            // Pairs the change with a bean-temperature sample using a 500 ms tolerance; without
            // one, no trigger is made but lastValue still moves on.
            Long beanTime = CollectionUtil.getProximateKey(temperatureCurve, entry.getKey(), 500L);
            Double currentValue = entry.getValue();
            if (lastValue == null) lastValue = currentValue;
            if (beanTime != null) {
                Double beanTemperature = temperatureCurve.get(beanTime);
                ImmutableTriple<Double, Long, Double> trigger = ImmutableTriple.of(beanTemperature, beanTime, currentValue);
                // Example: a drop from 23 to 21 recorded at 180 bean temperature fires once the
                // live bean temperature is 180 or more.
                if (currentValue < lastValue) {  //  e.g. 23 -> 21
                    if (log.isDebugEnabled())
                        log.debug(String.format("Adding temperature trigger %1$s%2$s @ %3$s%4$s (%5$tM:%5$tS)",
                            currentValue, m_(replayCurve.getUnit()),
                            beanTemperature, m_(temperatureCurve.getUnit()),
                            beanTime));
                    temperatureTriggers.add(trigger);

                } else if (currentValue > lastValue) {  //  e.g. 21 -> 23
                    if (log.isDebugEnabled())
                        log.debug(String.format("Adding time trigger %1$s%2$s @ %3$s%4$s (%5$tM:%5$tS)",
                            currentValue, m_(replayCurve.getUnit()),
                            beanTemperature, m_(temperatureCurve.getUnit()),
                            beanTime));
                    timeTriggers.add(trigger);
                } else {
                    if (log.isDebugEnabled())
                        log.debug(String.format("Skipped trigger %1$s%2$s @ %3$s%4$s (%5$tM:%5$tS)",
                            currentValue, m_(replayCurve.getUnit()),
                            beanTemperature, m_(temperatureCurve.getUnit()),
                            beanTime));
                }
            }
            lastValue = currentValue;
        }
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public void setPaused(boolean paused) {
        this.paused = paused;
        // The flag is set only on pause, so the first run after resuming can flush triggers that
        // went stale meanwhile.
        if (paused)
            wasPaused = true;
        log.info(String.format("Replaying was %s at %2$tM:%2$tS", paused ? "paused" : "restarted", roastingModel.getDuration()));
    }

    @Override
    public void run() {

        // While paused nothing is sent. Before the turning point, changes whose time passes during
        // the pause are missed, since only the change near the look-ahead time is checked.
        if (paused) return;

        try {
            Map<String, ? extends CurveModel> curves = roastingModel.getCurves();
            CurveModel controlCurveModel = curves.get(replayMeasurement);
            String logMessage = "";

            // in milliseconds
            long currentTime = roastingModel.getDuration();
            // Looks one second ahead so a change is sent about when the recorded roast made it.
            long nextTime = currentTime + 1000L;

            Double value = null;

            if (roastingModel.getTurningPoint() == null) {
                // Example: at 59,700 ms the lookup targets 60,700 with a 500 ms tolerance, which
                // can match a change at 61,000.
                Long key = CollectionUtil.getProximateKey(changes, nextTime, 500L);
                if (key != null) {
                    // lastChangeTime takes the look-ahead time, not the change's own key.
                    lastChangeTime = nextTime;
                    value = changes.get(key);
                    logMessage = String.format("Replaying change to %1$s%3$s at %2$tM:%2$tS",
                            value,
                            currentTime,
                            m_(controlCurveModel.getUnit()));
                }

                if (wasPaused) {
                    // Before turning point there are no triggers to flush, just reset the flag
                    wasPaused = false;
                }

            } else {

                // Flush outdated triggers only once, as soon as turning point is detected
                if (!turningPointDetected) {
                    if (log.isDebugEnabled())
                        log.debug(String.format("Turning point detected at %1$tM:%1$tS", currentTime));
                    // Drops from the head of both queues every trigger recorded before the current
                    // roast time.
                    flushQueues(currentTime);
                    turningPointDetected = true;
                }

                CurveModel temperatureCurveModel = curves.get(TEMPERATURE_MEASURE);
                Double currentTemperature = temperatureCurveModel.getValue(currentTime);

                if (wasPaused) {
                    // Detect when roast was paused and restarted and flush the queues accordingly
                    flushQueues(currentTime);
                    flushTemperatureQueue(currentTemperature);
                    wasPaused = false;
                }

                Double currentControl = controlCurveModel.getValue(currentTime);

                // Falls back to the last recorded change when none follows the look-ahead time;
                // the value is only checked for null.
                Double nextControl = Optional.ofNullable(CollectionUtil.<Double>nextValue(changes, nextTime))
                        .orElseGet(() -> changes.get(changes.lastKey()));

                // Ignore values if any of them is null
                if (currentTemperature != null && currentControl != null && nextControl != null) {

                    // Replay every temperature trigger that has been reached
                    while (!temperatureTriggers.isEmpty() && currentTemperature >= temperatureTriggers.peek().getLeft()) {

                        // Several triggers can be reached in one run; each overwrites value, so
                        // only the last one reached is sent. Each trigger moves lastChangeTime to
                        // its recorded time and drops time triggers recorded before it.
                        Triple<Double, Long, Double> trigger = temperatureTriggers.poll();
                        if (log.isDebugEnabled()) {
                            log.debug(String.format("Temperature trigger was consumed [%1$s remaining]", temperatureTriggers.size()));
                        }

                        lastChangeTime = trigger.getMiddle();
                        value = trigger.getRight();
                        logMessage = String.format("Replaying change to %1$s%4$s triggered by reaching %2$s%5$s at %3$tM:%3$tS",
                                value,
                                trigger.getLeft(),
                                currentTime,
                                m_(controlCurveModel.getUnit()),
                                m_(temperatureCurveModel.getUnit()));

                        // Any trigger triggers the others.
                        flushQueue(timeTriggers, lastChangeTime);
                    }

                    // Only consider time triggers when nextTime is after the last change
                    if (value == null && !timeTriggers.isEmpty() && nextTime > lastChangeTime) {

                        // Reached only when no temperature trigger fired this run, so at most one
                        // command is sent per run.
                        Triple<Double, Long, Double> trigger = timeTriggers.peek();
                        Long nextIncreaseTime = trigger.getMiddle();

                        // Activate next change
                        if (currentTime >= nextIncreaseTime) {
                            // Example: a trigger recorded at 240,000 ms fires on the first run at
                            // or after 4:00, then temperature triggers recorded before 4:00 are
                            // dropped.
                            timeTriggers.poll();
                            if (log.isDebugEnabled()) {
                                log.debug(String.format("Time trigger was consumed [%1$s remaining]", timeTriggers.size()));
                            }

                            lastChangeTime = currentTime;
                            value = trigger.getRight();
                            logMessage = String.format("Replaying change to %1$s%3$s at %2$tM:%2$tS", value, currentTime, m_(controlCurveModel.getUnit()));

                            // Any trigger triggers the others.
                            flushQueue(temperatureTriggers, lastChangeTime);
                        }
                    }
                }
            }

            // Send control value if necessary
            if (value != null) {
                // Only runs that chose a value send a write command for this channel.
                log.info(String.format("[%s] %s", controlMeasurement, logMessage));
                commandConsumer.accept(new WriteCommand(source, controlMeasurement, value));
            }

        } catch (Exception ex) {
            // Exceptions end only this run; the next run starts from the current queues and flags.
            log.error("Error replaying curve", ex);
        }
    }

    /**
     * Drops from the head while the trigger temperature is below the live one and stops at the
     * first that is not. Example: a queue of 170, 185, 160 at a live 175 drops only 170.
     */
    private void flushTemperatureQueue(Double currentTemperature) {
        int queueSize = temperatureTriggers.size();
        while (!temperatureTriggers.isEmpty() && temperatureTriggers.peek().getLeft() < currentTemperature) {
            temperatureTriggers.poll();
        }
        if (log.isDebugEnabled() && queueSize != temperatureTriggers.size()) {
            log.debug(String.format("Flushed temperature triggers with temperature less than %1$s [%2$s remaining]", currentTemperature, temperatureTriggers.size()));
        }
    }

    private void flushQueues(long upToTime) {
        flushQueue(timeTriggers, upToTime);
        flushQueue(temperatureTriggers, upToTime);
    }

    /**
     * Removes from the head while the recorded time is before upToTime. Example: times 60,000,
     * 90,000 and 120,000 flushed up to 100,000 leave only 120,000.
     */
    private void flushQueue(Queue<Triple<Double,Long,Double>> queue, long upToTime) {
        int queueSize = queue.size();
        while (!queue.isEmpty() && queue.peek().getMiddle() < upToTime) {
            queue.poll();
        }
        if (log.isDebugEnabled() && queueSize != queue.size()) {
            // Identity comparison picks the queue name for the log message.
            String triggersName = queue == timeTriggers ? "time" : "temperature";
            log.debug(String.format("Flushed %1$s triggers up to %2$s [%3$s remaining]", triggersName, upToTime, queue.size()));
        }
    }
}
