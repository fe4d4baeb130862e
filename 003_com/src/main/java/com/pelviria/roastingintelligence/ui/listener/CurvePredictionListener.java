/*
 * Keeps a predicted continuation of a source curve in a target curve. Each change notice runs a
 * throttled check; once the notifying curve holds at least THRESHOLD points, the check snapshots
 * the source and any gas curve and hands them to the manager's executor. The result is written
 * back on the JavaFX thread as points one PREDICTION_INTERVAL apart, starting one request interval
 * after the last source time. While a request is still running, new notices only trim target
 * points the source has already reached. clear() bumps a generation counter so late results are
 * dropped, then waits for the running task before emptying the target.
 */
package com.pelviria.roastingintelligence.ui.listener;

import java.util.Iterator;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.CurveModelListener;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.util.NanoTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CurvePredictionListener implements CurveModelListener {
	private final Logger logger = LoggerFactory.getLogger(CurvePredictionListener.class);

	/** The default request interval and the time step between predicted values */
	private static final long PREDICTION_INTERVAL = 1000l;

	/** The minimum required values necessary for a prediction */
	public static final int THRESHOLD = 60;

	private final RoastingManager roastingManager;
	private final RoastingModel roastingModel;
	private final CurveModel targetModel;
	private final CurveModel sourceModel;

	/**
	 * Wall-clock millis of the last accepted notice; -1 means none has been accepted yet.
	 */
	private volatile long lastUpdate = -1;
	private volatile long requestInterval = PREDICTION_INTERVAL;

	private volatile ScheduledFuture<Void> predictionFuture;
	/**
	 * Each task captures this value when it is scheduled, and its result is applied only if
	 * clear() has not changed the value since.
	 */
	private volatile int clearGeneration = 0;
	/**
	 * When false, notices are ignored, and a finished task still clears the target (unless debug
	 * logging is on) but adds no points.
	 */
	private final SimpleBooleanProperty enabledProperty = new SimpleBooleanProperty(true);

	public CurvePredictionListener(RoastingManager roastingManager, RoastingModel roastingModel,
			CurveModel targetModel, CurveModel sourceModel) {
		this.roastingManager = roastingManager;
		this.roastingModel = roastingModel;
		this.targetModel = targetModel;
		this.sourceModel = sourceModel;
	}

	public long getRequestInterval() {
		return requestInterval;
	}

	public void setRequestInterval(long requestInterval) {
		this.requestInterval = requestInterval;
	}

	/**
	 * Synchronized so the throttle check, the trim and the replacement of predictionFuture happen
	 * as one step per notice.
	 */
	private synchronized void scheduleUpdate(CurveModel curveModel) {
		if (!enabledProperty.get()) {
			return;
		}
		if (curveModel.getValues().size() < THRESHOLD) {
			return;
		}
		// Check if the last update has already been completed and if we'd benefit from an update in this second
		long now = NanoTime.currentTimeMillis();
		// Accepts a notice only once at least requestInterval minus 500 ms has passed. With 1000
		// and lastUpdate 10000, a notice at 10400 is skipped and one at 10500 proceeds.
		if (now - (requestInterval - 500l) < lastUpdate) {
			return;
		}
		lastUpdate = now;

		// If a prediction is still running, drop all irrelevant data (already in the chart) from it's chart
		Long referenceTime = sourceModel.getValues().lastKey() + requestInterval;
		if (predictionFuture != null && !predictionFuture.isDone()) {
			// Keys ascend, so the loop removes only keys up to referenceTime and stops at the
			// first later key without removing it.
			Iterator<Long> it = targetModel.getValues().keySet().iterator();
			while (it.hasNext() && it.next() <= referenceTime)
				it.remove();

			targetModel.fireCurveChanged();
			return;
		}

		final CurveModel beanModel = sourceModel;
		// Copies give the task a fixed snapshot while the models keep changing.
		final SortedMap<Long, Double> beanCurve = new TreeMap<Long, Double>(beanModel.getValues());
		final SortedMap<Long, Double> gasCurve = new TreeMap<Long, Double>();
		if (roastingModel.getCurves().containsKey("gas")) {
			gasCurve.putAll(roastingModel.getCurves().get("gas").getValues());
		}

		final int generation = clearGeneration;
		// Execute the prediction in another thread
		predictionFuture = roastingManager.getExecutor().schedule(() -> {
			try {
				long requestStart = NanoTime.currentTimeMillis();
				final double[] predictions = roastingManager.predictCurve(roastingModel.getMachine(),
						roastingModel.getRoast().getStartWeight(), beanModel.getUnit(), beanCurve, gasCurve);
				if (predictions == null)
					return null;
				// A task interrupted after the call discards its result.
				if (Thread.interrupted())
					return null;
				Platform.runLater(() -> {
					// Results requested before the last clear are discarded
					if (generation != clearGeneration)
						return;
					// Clear the model unless debug logging is enabled
					if (!logger.isDebugEnabled()) {
						targetModel.getValues().clear();
					}

					// Shift the offset if the prediction takes longer than 1 second
					long delay = NanoTime.currentTimeMillis() - requestStart;
					// Skips the points the delay has already passed. A 2300 ms delay gives offset
					// 2, so the first point written is predictions[2] at referenceTime + 2000.
					int offset = (int) (delay / PREDICTION_INTERVAL);
					if (enabledProperty.get()) {
						for (int i = offset; i < predictions.length; i++) {
							targetModel.getValues().put(referenceTime + i * PREDICTION_INTERVAL, predictions[i]);
						}
						targetModel.fireCurveChanged();
					}
				});
			} catch (Throwable t) {
				// Catching Throwable makes any failure visible in the log instead of staying only
				// inside the future.
				logger.error("Error getting curve prediction", t);
			}
			return null;
		}, 0, TimeUnit.SECONDS);
	}

	@Override
	public void notifyCurveChanged(CurveModel source, long time) {
		scheduleUpdate(source);
	}

	@Override
	public void notifyCurveChanged(CurveModel source) {
		scheduleUpdate(source);
	}

	@Override
	public void notifyCurveChanged(CurveModel source, SortedSet<Long> times) {
		scheduleUpdate(source);
	}

	/**
	 * Waits only for the executor task. A result it has already posted to the JavaFX thread sees
	 * the new generation and returns, so it cannot refill the cleared target.
	 */
	public void clear() {
		clearGeneration++;
		// Wait for the prediction to complete
		while (predictionFuture != null && !predictionFuture.isDone()) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e1) {
				logger.error("Error waiting for curve prediction update to finish");
			}
		}

		targetModel.getValues().clear();
		targetModel.fireCurveChanged();
	}

	public BooleanProperty getEnabledProperty() {
		return enabledProperty;
	}
}
