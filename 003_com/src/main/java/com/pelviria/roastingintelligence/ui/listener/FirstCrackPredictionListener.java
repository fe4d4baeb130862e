package com.pelviria.roastingintelligence.ui.listener;

import java.lang.ref.WeakReference;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;

import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.CurveModelListener;
import org.pelviria.roastingintelligence.model.CommentListener;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.ui.chart.CurveChart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class listens to reference curve updates to continuously request predictions for the first crack event.
 */
public class FirstCrackPredictionListener implements CurveModelListener, CommentListener {
	private final Logger logger = LoggerFactory.getLogger(FirstCrackPredictionListener.class);

	/** The interval between first crack predictions */
	private static final long PREDICTION_INTERVAL = 10000l;

	/** The offset after which the first crack will be shown in the chart (only if not detected already) */
	private static final long SHOW_AHEAD_TIME = 180000l;

	/** The offset after which prediction is considered */
	private static final long START_TIME = 120000l;

	/**
	 * Holds the curve time rounded down to a 10 s boundary, not wall-clock time.
	 */
	private volatile long lastUpdate = 0;

	/**
	 * Three times, shifted to curve time; the middle one is the predicted first crack used by
	 * getLastPrediction.
	 */
	private volatile long[] lastPredictions;

	private final SimpleBooleanProperty firstCrackMarked = new SimpleBooleanProperty(false);
	private final SimpleBooleanProperty firstCrackUpcoming = new SimpleBooleanProperty(false);
	private final BooleanBinding enabledProperty;
	private final BooleanBinding visibleProperty;
	private final SimpleBooleanProperty smartPredictionsEnabledProperty = new SimpleBooleanProperty(true);

	private RoastingManager roastingManager;
	private RoastingModel roastingModel;
	private WeakReference<CurveChart> roastingChart;
	private CurveModel targetModel;

	public FirstCrackPredictionListener(
			RoastingManager roastingManager,
			RoastingModel roastingModel,
			CurveChart roastingChart,
			CurveModel targetModel) {
		this.roastingManager = roastingManager;
		this.roastingModel = roastingModel;
		this.roastingChart = new WeakReference<>(roastingChart);
		this.targetModel = targetModel;

		// Predictions stop for good once a first crack comment is added, or while smart
		// predictions are off.
		enabledProperty = firstCrackMarked.not().and(smartPredictionsEnabledProperty);
		visibleProperty = enabledProperty.and(firstCrackUpcoming);

		visibleProperty.addListener(visibilityListener);
		this.roastingModel.addCommentListener(this);
	}

	private synchronized void scheduleUpdate(CurveModel curveModel) {
		if (!enabledProperty.get()) {
			return;
		}
		// lastKey throws on an empty curve; the notify methods check for that, while show() does
		// not.
		long now = curveModel.getValues().lastKey();
		if (now <= 0) {
			return;
		}

		// Check if the last update has already been completed and if we'd benefit from an update in this 10s
		if (now - PREDICTION_INTERVAL < lastUpdate) {
			return;
		}
		// Rounds down, e.g. 47300 becomes 40000, so the next request fires at 50000 or later.
		lastUpdate = now / PREDICTION_INTERVAL * PREDICTION_INTERVAL;

		final SortedMap<Long, Double> beanCurve = new TreeMap<>(curveModel.getValues().tailMap(0l));

		// Execute the prediction in another thread
		roastingManager.getExecutor().schedule(() -> {
			try {
				final long[] predictions = roastingManager.predictFirstCrack(roastingModel.getMachine(),
						roastingModel.getRoast().getStartWeight(), curveModel.getUnit(), beanCurve);
				if (predictions == null) {
					return null;
				}
				if (Thread.interrupted()) {
					return null;
				}
				// Shift the predictions by the start of the last full 10 value section of the curve
				final long referenceTime = beanCurve.size() / 10 * 10 * 1000l;
				for (int i = 0; i < predictions.length; i++) {
					predictions[i] += referenceTime;
				}
				lastPredictions = predictions;

				Platform.runLater(() -> {
					// Optimistic decoupled show ahead
					if (predictions[1] - now < SHOW_AHEAD_TIME) {
						firstCrackUpcoming.set(true);
					}

					if (visibleProperty.get()) {
						// roastingChart is weakly held; get() returns null once the chart is
						// collected.
						roastingChart.get().setFirstCrackPredictionAnnotation(
								predictions[0], predictions[1], predictions[2]);
					}
				});
			} catch (Throwable t) {
				logger.error("Error getting first crack prediction", t);
			}
			return null;
		}, 0, TimeUnit.SECONDS);
	}

	@Override
	public void notifyCurveChanged(CurveModel source, long time) {
		// Ignores the first 120 s of the roast, and empty curves.
		if (!source.getValues().isEmpty() && source.getValues().lastKey() >= START_TIME) {
			scheduleUpdate(source);
		}
	}

	@Override
	public void notifyCurveChanged(CurveModel source) {
		if (!source.getValues().isEmpty() && source.getValues().lastKey() >= START_TIME) {
			scheduleUpdate(source);
		}
	}

	/**
	 * Removes the annotation when it becomes hidden and restores or requests one when shown.
	 */
	private final ChangeListener<Boolean> visibilityListener = (observable, oldValue, newValue) -> {
		if (!newValue) {
			roastingChart.get().removeFirstCrackPredictionAnnotation();
		} else {
			show();
		}
	};

	public void show() {
		// Decide if previous prediction can be restored so we don't have to wait for a request to finish
		long now = targetModel.getValues().lastKey();
		if (now <= 0) {
			return;
		}
		// Reuses the cached prediction if it belongs to the current 10 s step, avoiding a wait for
		// a new request.
		if (now - PREDICTION_INTERVAL < lastUpdate && lastPredictions != null) {
			roastingChart.get().setFirstCrackPredictionAnnotation(
					lastPredictions[0], lastPredictions[1], lastPredictions[2]);
		} else {
			scheduleUpdate(targetModel);
		}
	}

	public BooleanProperty getSmartPredictionsEnabledProperty() {
		return smartPredictionsEnabledProperty;
	}

	public Long getLastPrediction() {
		if (lastPredictions == null) {
			return null;
		}
		return lastPredictions[1];
	}

	@Override
	public void commentAdded(RoastingComment comment) {
		if ("firstCrack".equals(comment.getEvent())) {
			// Comments may arrive off the FX thread; the flag drives bound UI state, so it is set
			// on the FX thread.
			Platform.runLater(() -> firstCrackMarked.set(true));
		}
	}

	@Override
	public void commentUpdated(RoastingComment comment) {}

	@Override
	public void commentRemoved(RoastingComment comment) {}
}
