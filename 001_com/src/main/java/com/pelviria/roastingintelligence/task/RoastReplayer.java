/*
 * Replays the control changes of a recorded roast onto a live roast by passing WriteCommands to a
 * consumer. The constructor reduces the recorded control curve to the times its value changes and
 * sorts those changes into two queues. Decreases fire when the live bean temperature reaches the
 * recorded one, and increases fire when the live roast time reaches the recorded time. Each run
 * call, before the live turning point, matches changes by roast time; afterwards it consumes the
 * queues and sends at most one command. Pausing makes a later run drop triggers already passed.
 */
package com.pelviria.roastingintelligence.task;

import com.pelviria.roastingintelligence.task.control.WriteCommand;
import com.pelviria.util.model.Unit;

import java.math.BigDecimal;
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
import org.pelviria.roastingintelligence.util.Messages;

public class RoastReplayer implements Runnable {

  /**
   * Key of the bean-temperature curve in both the recorded and the live roast.
   */
  static final String TEMPERATURE_MEASURE = "beanTemperature";

  private final Log log = LogFactory.getLog(RoastReplayer.class);

  /**
   * Time of the last replayed change; time triggers fire only while nextTime is beyond it, and the
   * other queue is flushed up to it.
   */
  private long lastChangeTime = 0;

  /**
   * Measurement written through the source; when the source has modes, it must be the measurement
   * of the active mode for run to act.
   */
  private final String controlMeasurement;
  // The name of the curve defining the control values
  private final String replayMeasurement;
  private final MeasurementReaderWriter source;
  private final RoastingModel roastingModel;

  /**
   * Recorded times in ms at which the control value differs from the previous sample, mapped to
   * the value in the source unit.
   */
  private final SortedMap<Long, Double> changes = new TreeMap<>();

  /**
   * Triples of (recorded bean temperature, recorded time, control value), queued in change-time
   * order; this queue holds the decreases.
   */
  private final Queue<Triple<Double, Long, Double>> temperatureTriggers = new LinkedList<>();
  /**
   * Holds the increases, which fire when the live roast time reaches the middle element.
   */
  private final Queue<Triple<Double, Long, Double>> timeTriggers = new LinkedList<>();
  private final Consumer<WriteCommand> commandConsumer;
  /**
   * Volatile, so values set by setPaused are seen by the thread running run.
   */
  private volatile boolean paused;
  private volatile boolean turningPointDetected = false;
  /**
   * Raised on every pause and cleared by the next unpaused run, which, after the turning point,
   * first drops triggers the live roast has passed.
   */
  private volatile boolean wasPaused = false;

  public RoastReplayer(String replayMeasurement, String controlMeasurement, Unit sourceUnit,
      MeasurementReaderWriter source, RoastingModel roastingModel, Roast replayRoast,
      Consumer<WriteCommand> commandConsumer) {
    if (log.isDebugEnabled()) {
      Long turningPoint = replayRoast.getEventTimes().get("turningPoint");

      log.debug(String.format("Initializing Roast Replayer...\n"
          + "TEMPERATURE_MEASURE: %1$s\n  replayMeasurement: %2$s\n controlMeasurement: %3$s\n"
          + " replayTurningPoint: %4$tM:%4$tS",
           TEMPERATURE_MEASURE, replayMeasurement, controlMeasurement, turningPoint));
    }
    this.replayMeasurement = replayMeasurement;
    this.controlMeasurement = controlMeasurement;
    this.source = source;
    this.roastingModel = roastingModel;
    this.commandConsumer = commandConsumer;

    // Extract the times where the magnitude of the control increases or decreases.
    Map<String, Curve> curves = replayRoast.getCurves();
    Curve temperatureCurve = curves.get(TEMPERATURE_MEASURE);
    Curve replayCurve = curves.get(replayMeasurement);
    Double lastValue = null;
    // The replay roast must hold a curve under replayMeasurement, since its unit is read
    // unconditionally.
    Unit replayUnit = replayCurve.getUnit();
    // Replay values are converted to the source unit before comparing them.
    for (Map.Entry<Long, Double> entry : replayCurve.entrySet()) {
      Double value = sourceUnit.from(BigDecimal.valueOf(entry.getValue()), replayUnit).doubleValue();
      // The first sample is always stored because lastValue starts as null; later samples are
      // stored only when the converted value differs. E.g. samples 50, 50, 70, 40 at 0, 1, 2 and 3
      // s give {0: 50, 2000: 70, 3000: 40}.
      if (!value.equals(lastValue)) {
        changes.put(entry.getKey(), value);
      }
      lastValue = value;
    }
    // Reset so the first change compares equal to itself: it is the starting value, not a trigger.
    lastValue = null;
    // Match control change times with bean temperatures
    for (Map.Entry<Long, Double> entry : changes.entrySet()) {
      // Looks up a bean-temperature sample time near the change within a 500 ms window; a change
      // without one gets no trigger.
      Long beanTime = CollectionUtil.getProximateKey(temperatureCurve, entry.getKey(), 500L);
      Double currentValue = entry.getValue();
      if (lastValue == null) {
        lastValue = currentValue;
      }
      if (beanTime != null) {
        Double beanTemperature = temperatureCurve.get(beanTime);
        ImmutableTriple<Double, Long, Double> trigger = ImmutableTriple
            .of(beanTemperature, beanTime, currentValue);
        // Continuing the example: 50 is skipped, 70 after 50 becomes a time trigger near 2000 ms,
        // and 40 after 70 becomes a temperature trigger at the bean temperature recorded near 3000
        // ms.
        if (currentValue < lastValue) {
          if (log.isDebugEnabled()) {
            log.debug(String.format("Adding temperature trigger %1$s%2$s @ %3$s%4$s (%5$tM:%5$tS)",
                currentValue, Messages.m_(replayCurve.getUnit()),
                beanTemperature, Messages.m_(temperatureCurve.getUnit()), beanTime));
          }
          temperatureTriggers.add(trigger);
        } else if (currentValue > lastValue) {
          if (log.isDebugEnabled()) {
            log.debug(String.format("Adding time trigger %1$s%2$s @ %3$s%4$s (%5$tM:%5$tS)",
                currentValue, Messages.m_(replayCurve.getUnit()),
                beanTemperature, Messages.m_(temperatureCurve.getUnit()), beanTime));
          }
          timeTriggers.add(trigger);
        } else {
          if (log.isDebugEnabled()) {
            log.debug(String.format("Skipped trigger %1$s%2$s @ %3$s%4$s (%5$tM:%5$tS)",
                currentValue, Messages.m_(replayCurve.getUnit()),
                beanTemperature, Messages.m_(temperatureCurve.getUnit()), beanTime));
          }
        }
      }
      // Updated even when no bean time was found, so the next change is compared with this one.
      lastValue = currentValue;
    }
  }

  public boolean isPaused() {
    return paused;
  }

  public void setPaused(boolean paused) {
    // Unpausing leaves wasPaused set; the next run clears it, so any flush uses the live values of
    // that moment.
    this.paused = paused;
    if (paused) {
      wasPaused = true;
    }
    log.info(String.format("Replaying was %s at %2$tM:%2$tS", (paused ? "paused" : "restarted"),
        roastingModel.getDuration()));
  }

  @Override
  public void run() {
    if (paused) {
      return;
    }
    // When the mode is unknown (null), run waits and sends nothing.
    if (source.getFactory().supportsAutoMode(controlMeasurement)){
      Boolean autoMode = source.getAutoMode(controlMeasurement);
      if (autoMode == null) {
        return;
      }
      if (autoMode ? !controlMeasurement.equals(
          source.getFactory().getAutoModeMeasurement(controlMeasurement))
          : !controlMeasurement.equals(
              source.getFactory().getManualModeMeasurement(controlMeasurement))) {
        // The control measurement does not match the current mode
        return;
      }
    }

    try {
      Map<String, ? extends CurveModel> curves = roastingModel.getCurves();
      CurveModel controlCurveModel = curves.get(replayMeasurement);

      String logMessage = "";
      long currentTime = roastingModel.getDuration(); // The time on the current roast.
      // Recorded changes are matched one second ahead of the live roast time.
      final long nextTime = currentTime + 1000L;
      Double value = null;

      // Until the live turning point, changes are replayed by roast time alone and the trigger
      // queues are left untouched.
      if (roastingModel.getTurningPoint() == null) {
        // If the turning point has not been detected, the changes of the replay roast are replayed
        // at the same roast time (within the resolution of the timed update interval).

        Long key = CollectionUtil.getProximateKey(changes, nextTime, 500L);
        // A recorded change found within a 500 ms window around nextTime is sent.
        if (key != null && key != 1000L) {
          lastChangeTime = nextTime;
          value = changes.get(key);
          logMessage = String
              .format("Replaying %4$s change to %1$s%3$s at %2$tM:%2$tS",
                  value, currentTime, Messages.m_(controlCurveModel.getUnit()), controlMeasurement);
        }
        // No flush is needed in this phase, since changes are looked up by time on every call.
        if (wasPaused) {
          wasPaused = false;
        }
      } else {
        if (!turningPointDetected) {
          if (log.isDebugEnabled()) {
            log.debug(String.format("Turning point detected at %1$tM:%1$tS", currentTime));
          }
          // Drops, from the head of each queue, triggers recorded before the moment the live
          // turning point is seen, so early changes are not replayed late.
          flushQueues(currentTime);
          turningPointDetected = true;
        }
        // After the turning point, we replay the curve according to the trigger queues which annotate
        // the following changes for some temperature target and after some period of time (measured on the
        // current roast)

        CurveModel temperatureCurveModel = curves.get(TEMPERATURE_MEASURE);
        Double currentTemperature = temperatureCurveModel.getValue(currentTime);

        if (wasPaused) {
          // Drops passed time triggers and temperature triggers below the live temperature, so
          // replay resumes from the current state instead of catching up.
          flushQueues(currentTime);
          flushTemperatureQueue(currentTemperature);
          wasPaused = false;
        }
        Double currentControl = controlCurveModel.getValue(currentTime);
        // Only checked for null; the fallback to the last change keeps it non-null after the final
        // change. lastKey throws on an empty map, and the catch below logs it.
        Double nextControl = Optional
            .ofNullable(CollectionUtil.nextValue(changes, nextTime))
            .orElseGet(() -> changes.get(changes.lastKey()));

        if (currentTemperature != null && currentControl != null && nextControl != null) {
          // Every temperature trigger reached in one call is consumed, but only the last one's
          // value is sent; each one also flushes time triggers recorded before it.
          while (!temperatureTriggers.isEmpty()
              && currentTemperature >= temperatureTriggers.peek().getLeft()) {
            Triple<Double, Long, Double> trigger = temperatureTriggers.poll();
            if (log.isDebugEnabled()) {
              log.debug(String.format("Temperature trigger was consumed [%1$s remaining]",
                  temperatureTriggers.size()));
            }
            // Takes the trigger's recorded time, not the live time.
            lastChangeTime = trigger.getMiddle();
            value = trigger.getRight();
            logMessage = String
                .format("Replaying %6$s change to %1$s%4$s triggered by reaching %2$s%5$s at %3$tM:%3$tS",
                    value, trigger.getLeft(), currentTime, Messages.m_(controlCurveModel.getUnit()),
                        Messages.m_(temperatureCurveModel.getUnit()), controlMeasurement);
            flushQueue(timeTriggers, lastChangeTime);
          }
          // Time triggers are considered only when no temperature trigger fired in this call.
          if (value == null) {
            if (!timeTriggers.isEmpty() && nextTime > lastChangeTime) {
              Triple<Double, Long, Double> trigger = timeTriggers.peek();
              Long nextIncreaseTime = trigger.getMiddle();
              // Compares the live roast time with the recorded time, e.g. a trigger recorded at
              // 2000 ms fires on the first call where currentTime is 2000 or more.
              if (currentTime >= nextIncreaseTime) {
                timeTriggers.poll();
                if (log.isDebugEnabled()) {
                  log.debug(String.format("Time trigger was consumed [%1$s remaining]",
                  timeTriggers.size()));
                }
                lastChangeTime = currentTime;
                value = trigger.getRight();
                logMessage = String.format("Replaying %4$s change to %1$s%3$s at %2$tM:%2$tS",
                    value, currentTime, Messages.m_(controlCurveModel.getUnit()),
                    controlMeasurement);
                // Temperature triggers recorded before now are discarded, so a later temperature
                // match cannot resend an older decrease.
                flushQueue(temperatureTriggers, lastChangeTime);
              }
            }
          }
        }
      }
      // At most one WriteCommand per call, carrying the last value chosen above.
      if (value != null) {
        log.info(String.format("[%s] %s", controlMeasurement, logMessage));
        commandConsumer.accept(new WriteCommand(source, controlMeasurement, value));
      }
    } catch (Exception ex) {
      log.error("Error replaying curve", ex);
    }
  }

  /**
   * Removes only from the head while the trigger temperature is below the live one, stopping at
   * the first trigger at or above it.
   */
  private void flushTemperatureQueue(Double currentTemperature) {
    int queueSize = temperatureTriggers.size();
    while (!temperatureTriggers.isEmpty() && temperatureTriggers.peek().getLeft() < currentTemperature) {
        temperatureTriggers.poll();
    }
    if (log.isDebugEnabled() && queueSize != temperatureTriggers.size()) {
      log.debug(String.format("Flushed temperature triggers with temperature less than %1$s [%2$s remaining]",
          currentTemperature, temperatureTriggers.size()));
    }
  }

  private void flushQueues(long upToTime) {
    flushQueue(timeTriggers, upToTime);
    flushQueue(temperatureTriggers, upToTime);
  }

  /**
   * Removes from the head while the recorded time is before upToTime; because triggers were queued
   * in change-time order, this drops those already passed.
   */
  private void flushQueue(Queue<Triple<Double, Long, Double>> queue, long upToTime) {
    int queueSize = queue.size();
    while (!queue.isEmpty() && queue.peek().getMiddle() < upToTime) {
      queue.poll();
    }
    if (log.isDebugEnabled() && queueSize != queue.size()) {
      String triggersName = queue == timeTriggers ? "time" : "temperature";
      log.debug(String.format("Flushed %1$s triggers up to %2$s [%3$s remaining]", triggersName, upToTime, queue.size()));
    }
  }

}
