/*
 * Steers roaster control channels so the live roast follows a reference roast. Each run snapshots
 * the live bean, exhaust, gas and optional air curves into sorted maps. It rebuilds reference
 * curves, converted to the live units, whenever the current reference roast changes, then asks the
 * roasting manager for control predictions. Predictions are rounded, clamped to each source's min
 * and max, recorded, and passed to the command consumer as write commands unless paused. State
 * kept across runs (last predictions, last observed values, last change time and tracking phase)
 * lets a run detect manual control changes, throttle prediction requests, and report phases to the
 * tracking listener.
 */
package com.pelviria.roastingintelligence.task;

import com.pelviria.roastingintelligence.task.control.WriteCommand;
import com.pelviria.roastingintelligence.ui.JavaFxApplicationState;
import com.pelviria.util.model.Unit;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.model.ConnectionListener;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.TrackingListener;
import org.pelviria.roastingintelligence.model.impl.ConverterCurveModel;
import org.pelviria.roastingintelligence.model.impl.RelativeCurveModel;
import org.pelviria.roastingintelligence.model.impl.StandardCurveModel;
import org.pelviria.roastingintelligence.util.MathUtil;
import org.pelviria.roastingintelligence.util.NanoTime;

public class ReferenceTracker implements Pausable {

    /**
     * Roast duration in milliseconds up to which a successful prediction reports the REPLAY phase;
     * later predictions report TRACKING.
     */
    private static final long REPLAY_THRESHOLD = 90_000L; // 1.5 min.

    private final Log log = LogFactory.getLog(ReferenceTracker.class);

    private final Map<String, MeasurementReaderWriter> sources;
    private final RoastingManager roastingManager;
    private final RoastingModel roastingModel;
    private final Consumer<WriteCommand> commandConsumer;
    private final TrackingListener trackingListener;
    private final ConnectionListener connectionListener;
    /**
     * Both flags are volatile so a change made by another thread is seen by the next run; paused
     * is only consulted at the write step.
     */
    private volatile boolean paused;
    /**
     * Millisecond time of the last prediction request; run waits 1 s in REPLAY or 10 s otherwise
     * after it before asking again.
     */
    private volatile long lastChangeTime;
    private boolean enabled = true;
    /**
     * Per control channel, the last clamped value sent and the last value seen at the end of the
     * live curve; isControlValueChanged compares them, and setEnabled and inactive phases clear
     * both.
     */
    private Map<String, Double> lastControlPrediction = new HashMap<>();
    private Map<String, Double> lastControlValue = new HashMap<>();
    private JavaFxApplicationState.TrackingPhase trackingPhase = JavaFxApplicationState.TrackingPhase.IDLE;
    /**
     * Curve name used for air control, chosen once in the constructor; when null, air is left out
     * of the live curve maps.
     */
    private String airMeasurement = null;
    private Unit airUnit = null;

    /**
     * Reference curves keyed by the live measurement they are compared with and already in that
     * live curve's unit; rebuilt only when the reference roast changes.
     */
    private Map<String, SortedMap<Long, Double>> referenceCurveValues = new HashMap<>();
    private Map<String, Unit> referenceCurveUnits = new HashMap<>();
    private Roast referenceRoast;

    public ReferenceTracker(Map<String, MeasurementReaderWriter> sources, RoastingModel roastingModel, RoastingManager roastingManager, Consumer<WriteCommand> commandConsumer, TrackingListener trackingListener, ConnectionListener connectionListener) {
        this.sources = sources;
        this.roastingModel = roastingModel;
        this.roastingManager = roastingManager;
        this.commandConsumer = commandConsumer;
        this.trackingListener = trackingListener;
        this.connectionListener = connectionListener;
        // The unit comes from the source registered under the chosen name; when the name came from
        // the channel scan and no source is keyed by it, airUnit stays null.
        airMeasurement = getAirMeasurement();
        if (airMeasurement != null) {
            MeasurementReaderWriter source = sources.get(airMeasurement);
            airUnit = source != null ? source.getFactory().getUnit(airMeasurement) : null;
        }
    }

    /**
     * Prefers a source registered as drumPressureControl, then airflowControl. Otherwise it scans
     * every source for a configured drumPressure or airflow channel whose factory knows the
     * matching control unit. The scan does not stop early, so a later source overwrites an earlier
     * match, and within one source airflow wins over drumPressure.
     */
    private String getAirMeasurement() {
        String airMeasurement = null;
        if (sources.keySet().contains("drumPressureControl")) {
            airMeasurement = "drumPressureControl";
        } else if (sources.keySet().contains("airflowControl")) {
            airMeasurement = "airflowControl";
        }

        if (airMeasurement == null) {
            for (MeasurementReaderWriter source : sources.values()) {
                if (source.getConfiguredChannels().contains("drumPressure")) {
                    if (source.getFactory().getUnit("drumPressureControl") != null) {
                            airMeasurement = "drumPressure";
                    }
                }
                if (source.getConfiguredChannels().contains("airflow")) {
                    if (source.getFactory().getUnit("airflowControl") != null) {
                            airMeasurement = "airflow";
                    }
                }
            }
        }
        return airMeasurement;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public void setPaused(boolean paused) {
        this.paused = paused;
        log.info(String.format("Tracking was %s at %2$tM:%2$tS", paused ? "paused" : "restarted", roastingModel.getDuration()));
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        // Clearing both maps means the first active run afterwards cannot report a manual change,
        // because isControlValueChanged needs an earlier prediction and value; run returns at once
        // while disabled.
        this.enabled = enabled;
        lastControlPrediction.clear();
        lastControlValue.clear();
        log.info(String.format("Tracking was %s at %2$tM:%2$tS", enabled ? "enabled" : "disabled", roastingModel.getDuration()));
    }

    /**
     * Stores the reference curve named sourceMeasurement under targetMeasurement. When its unit
     * differs from the live unit, it is wrapped in a StandardCurveModel and converted through
     * ConverterCurveModel. Otherwise the Curve itself is stored as the sorted map. Either way the
     * stored unit equals curveUnit. A missing source curve throws, which run turns into a
     * connection error.
     */
    private void createReferenceValues(Roast referenceRoast, String sourceMeasurement, String targetMeasurement, Unit curveUnit) {
        Curve referenceCurve = referenceRoast.getCurves().get(sourceMeasurement);
        Unit referenceUnit = referenceCurve.getUnit();
        if (!referenceUnit.equals(curveUnit)) {
            StandardCurveModel model = new StandardCurveModel(targetMeasurement, referenceUnit);
            model.setValues(referenceCurve);
            ConverterCurveModel convertedModel = new ConverterCurveModel(model, curveUnit);
            referenceCurveValues.put(targetMeasurement, convertedModel.getValues());
            referenceCurveUnits.put(targetMeasurement, curveUnit);
        } else {
            referenceCurveValues.put(targetMeasurement, referenceCurve);
            referenceCurveUnits.put(targetMeasurement, referenceUnit);
        }
    }

    private void createReferenceValues(Roast referenceRoast, String measurement, Unit curveUnit) {
        createReferenceValues(referenceRoast, measurement, measurement, curveUnit);
    }

    /**
     * Takes the value at the latest timestamp of the live curve. It reports a change only when a
     * prediction and a previous value both exist, the current value differs from both, and it is
     * not strictly closer to the prediction than the previous value was. Example: prediction 60,
     * last 50, current 45 gives distance 15, not less than 10, so true. Current 55 gives 5 < 10,
     * so false, since the roaster is still moving toward the prediction.
     */
    public boolean isControlValueChanged(String controlMeasurement, Map<String, SortedMap<Long, Double>> curveValues) {
        SortedMap<Long, Double> model = curveValues.get(controlMeasurement);
        Double currentValue = model.get(model.lastKey());
        Double lastPrediction = lastControlPrediction.get(controlMeasurement);
        Double lastValue = lastControlValue.get(controlMeasurement);
        // Recorded on every call, whatever the result, so the next comparison uses this value.
        lastControlValue.put(controlMeasurement, currentValue);
        return lastPrediction != null && lastValue != null
               && !lastPrediction.equals(currentValue) && !lastValue.equals(currentValue) // current value is different than the last predicted value, and our last value
               && !(Math.abs(lastPrediction - currentValue) < Math.abs(lastPrediction - lastValue)); // our current value didn't get closer to the prediction than our last value
    }

    @Override
    public void run() {

        // A disabled tracker and a roast with no start date both skip the run silently.
        if (!enabled) {
            return;
        }

        if (roastingModel.getStartDate() == null) {
            return;
        }

        // Any exception in the run, including the missing-reference case below, is logged and
        // reported to the listener as a connection error.
        try {
            CurveModel beanModel = roastingModel.getCurves().get("beanTemperature");
            CurveModel exhaustModel = roastingModel.getCurves().get("exhaustTemperature");
            CurveModel gasControlModel = roastingModel.getCurves().get("gasControl");

            Map<String, SortedMap<Long, Double>> curveValues = new HashMap<>();
            Map<String, Unit> curveUnits = new HashMap<>();
            // New TreeMaps give the predictor and the end-of-roast check a fixed, time-sorted copy
            // for this run.
            curveValues.put("beanTemperature", new TreeMap<>(beanModel.getValues()));
            curveUnits.put("beanTemperature", beanModel.getUnit());
            curveValues.put("gasControl", new TreeMap<>(gasControlModel.getValues()));
            curveUnits.put("gasControl", gasControlModel.getUnit());
            curveValues.put("exhaustTemperature", new TreeMap<>(exhaustModel.getValues()));
            curveUnits.put("exhaustTemperature", exhaustModel.getUnit());

            if (airMeasurement != null) {
                CurveModel airModel = roastingModel.getCurves().get(airMeasurement);
                if (airModel != null) {
                    // When the live air unit differs from the one found at construction, a new
                    // RelativeCurveModel is built on the root model with the existing relative
                    // model's zero point. After fireCurveChanged, its values and unit are used in
                    // place of the displayed model's.
                    if (!airModel.getUnit().equals(airUnit)) {
                        CurveModel rootModel = airModel.getRootModel();
                        RelativeCurveModel relativeModel = airModel.getModel(RelativeCurveModel.class);
                        RelativeCurveModel newRelativeModel = new RelativeCurveModel(roastingModel, rootModel);
                        newRelativeModel.setZeroPoint(relativeModel.getZeroPoint());
                        newRelativeModel.fireCurveChanged();
                        airModel = newRelativeModel;
                    }
                    curveValues.put(airMeasurement, new TreeMap<>(airModel.getValues()));
                    curveUnits.put(airMeasurement, airModel.getUnit());
                }
            }

            Roast currentReferenceRoast = roastingModel.getCurrentReference();
            // Without a reference, the cached converted curves are dropped so the next reference
            // is rebuilt in full, and the throw routes to the catch.
            if (currentReferenceRoast == null) {
                referenceCurveValues.clear();
                referenceCurveUnits.clear();
                referenceRoast = null;
                throw new IllegalArgumentException("No reference roast");
            }

            // Conversion runs on the first run or when the reference roast is no longer equal to
            // the cached one; otherwise the cached curves are reused.
            if (referenceRoast == null || !referenceRoast.equals(currentReferenceRoast)) {
                // create converted curves
                referenceCurveValues.clear();
                referenceCurveUnits.clear();
                createReferenceValues(currentReferenceRoast, "beanTemperature", curveUnits.get("beanTemperature"));
                createReferenceValues(currentReferenceRoast, "exhaustTemperature", curveUnits.get("exhaustTemperature"));
                // Reference gas comes from gasControl if present, else from a plain gas curve, and
                // is stored under gasControl in both cases to match the live key.
                if (currentReferenceRoast.getCurves().containsKey("gasControl")) {
                    // gas curve
                    createReferenceValues(currentReferenceRoast, "gasControl", curveUnits.get("gasControl"));
                } else if (currentReferenceRoast.getCurves().containsKey("gas")){
                    createReferenceValues(currentReferenceRoast, "gas", "gasControl", curveUnits.get("gasControl"));
                }
                if (currentReferenceRoast.getCurves().containsKey(airMeasurement)) {
                    // The reference air curve is stored under airflowControl whatever the live air
                    // measurement is called.
                    createReferenceValues(currentReferenceRoast, airMeasurement, "airflowControl", curveUnits.get(airMeasurement));
                }
            }
            referenceRoast = currentReferenceRoast;

            // stop tracking at end of roast
            Curve referenceCurve = currentReferenceRoast.getCurves().get("beanTemperature");
            // Example: with a 600-point reference bean curve, tracking finishes once the live
            // curve has 599 points. Finishing disables tracking, so later runs return at the top
            // until setEnabled(true).
            if (referenceCurve == null || curveValues.get("beanTemperature").size() >= (referenceCurve.size() - 1)) {     // stop one value before the end of the reference curve
                trackingPhase = JavaFxApplicationState.TrackingPhase.FINISHED;
                trackingListener.updateTrackingPhase(trackingPhase);
                setEnabled(false);
                return;
            }

            // check if the control values were changed by someone else, then notify the listener
            if (trackingPhase.isActive()) {
                // One control changed by hand ends this run before predicting; prediction is tried
                // again on the next run.
                for (String controlMeasurement : sources.keySet()) {
                    if (isControlValueChanged(controlMeasurement, curveValues)) {
                        trackingListener.fireGasControlChanged();
                        // skip the prediction for this run
                        return;
                    }
                }
            } else {
                // Resetting here means no change can be reported until a new prediction and value
                // have been recorded in an active phase.
                lastControlValue.clear();
                lastControlPrediction.clear();
            }

            // checking time limits
            long currentTime = NanoTime.currentTimeMillis();
            // lastChangeTime is set only after a prediction request, so this also spaces out
            // requests that returned null.
            if (currentTime < lastChangeTime + (JavaFxApplicationState.TrackingPhase.REPLAY.equals(trackingPhase) ? 1_000L : 10_000L)) { // last change was too recent (1 sec when replaying, 10 secs otherwise), so ignore
                return;
            }

            Map<String, Double> controlPredictions = roastingManager.predictControl(
                    curveValues,
                    curveUnits,
                    airMeasurement,
                    referenceCurveValues,
                    referenceCurveUnits,
                    roastingModel.getMachine(),
                    roastingModel.getRoast().getStartWeight());

            // Set before the null check, so a null result still starts the throttle interval; a
            // completed predictControl call is reported to the connection listener.
            lastChangeTime = currentTime;
            connectionListener.connectionSuccessful();

            if (controlPredictions == null) {
                // A null result means there is no prediction to apply, so the phase falls back to
                // IDLE and nothing is sent.
                trackingPhase = JavaFxApplicationState.TrackingPhase.IDLE;
                trackingListener.updateTrackingPhase(trackingPhase);
                return;
            }

            // The phase is reported on every non-null prediction, even while paused.
            if (roastingModel.getDuration() <= REPLAY_THRESHOLD) {
                trackingPhase = JavaFxApplicationState.TrackingPhase.REPLAY; // we are just replaying the reference curve
                trackingListener.updateTrackingPhase(trackingPhase);
            } else {
                trackingPhase = JavaFxApplicationState.TrackingPhase.TRACKING; // we are now actually steering
                trackingListener.updateTrackingPhase(trackingPhase);
            }

            if (!paused) {                                      // Don't do anything when paused
                // Only channels that are configured sources and present in the prediction map are
                // written.
                for (String controlMeasurement : sources.keySet()) {
                    Double controlPrediction = controlPredictions.get(controlMeasurement);
                    if (controlPrediction == null) {
                        continue;
                    }
                    // Rounding happens before clamping, so the bounds apply to the rounded value.
                    controlPrediction = MathUtil.roundHalfToEven(controlPrediction);

                    // check boundaries
                    MeasurementReaderWriter source = sources.get(controlMeasurement);
                    double min = source.getMinValue(controlMeasurement);
                    double max = source.getMaxValue(controlMeasurement);
                    double clampedControlPrediction = controlPrediction;
                    // Example: min 0 and max 100 turn a prediction of 120 into 100 and one of -5
                    // into 0, each logged as a warning.
                    clampedControlPrediction = clampedControlPrediction < min ? min : clampedControlPrediction;
                    clampedControlPrediction = clampedControlPrediction > max ? max : clampedControlPrediction;
                    // The Double is unboxed here, so the comparison is numeric.
                    if (controlPrediction != clampedControlPrediction) {
                        log.warn(String.format("[%s] Predicted value %s was clamped to %s",
                                controlMeasurement, controlPrediction, clampedControlPrediction));
                    }

                    // Send the control value to the roaster
                    log.info(String.format("[%s] Replaying predicted value %s", controlMeasurement, clampedControlPrediction));
                    // This clamped value is what isControlValueChanged later compares with the
                    // live curve.
                    lastControlPrediction.put(controlMeasurement, clampedControlPrediction);
                    commandConsumer.accept(new WriteCommand(sources.get(controlMeasurement), controlMeasurement, clampedControlPrediction));
                }
            }
        } catch (Exception ex) {
            // Exceptions do not leave run; they are logged and reported to the tracking listener.
            log.error("Error tracking reference", ex);
            trackingListener.trackingAssistConnectionError();
        }
    }

}
