/*
 * Drives a flick warning panel from periodic flick predictions on a bean curve. The constructor
 * rejects a roast lacking a gas curve, machine id, machine capacity or start weight, then binds
 * the panel's visibility, label, paragraph and icon to properties held here. Curve notices go
 * through scheduleUpdate, which waits until the curve reaches START_TIME and the first crack
 * listener's last prediction falls within SHOW_AHEAD_TIME. It then allows one request per
 * PREDICTION_INTERVAL of curve time on the manager's executor. The returned probability is stored
 * on the JavaFX thread; crossing 0.5 flips the tendency and shows the panel again.
 */
package com.pelviria.roastingintelligence.ui.listener;

import com.pelviria.roastingintelligence.ui.components.FlickPredictionPanel;
import com.pelviria.roastingintelligence.ui.util.Icon;

import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;

import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.CurveModelListener;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.util.Messages;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class listens to reference curve updates to continuously request predictions for potential gas flicks.
 */
public class FlickPredictionListener implements CurveModelListener {
	private final Logger logger = LoggerFactory.getLogger(FlickPredictionListener.class);

	/** The interval between flick predictions */
	private static final long PREDICTION_INTERVAL = 30000l;

	/** The offset after which first crack events are shown ahead */
	private static final long SHOW_AHEAD_TIME = 120000l;

	/** The offset after which prediction is considered */
	private static final long START_TIME = 302000l;

	private final RoastingManager roastingManager;
	private final RoastingModel roastingModel;
	private final FirstCrackPredictionListener firstCrackPredictionListener;

	/**
	 * Curve time (not wall-clock time) of the last accepted request.
	 */
	private volatile long lastUpdate = 0l;

	/**
	 * Stays 0.0 until the first result, so the tendency starts false.
	 */
	private final DoubleProperty flickPrediction = new SimpleDoubleProperty(0.0);
	private final SimpleBooleanProperty flickTendency = new SimpleBooleanProperty(false);
	/**
	 * Set on every tendency flip and cleared by the dismiss button; either this or an undismissed
	 * state keeps the panel visible.
	 */
	private final SimpleBooleanProperty flickTendencyReverted = new SimpleBooleanProperty(false);
	/**
	 * Latched true by scheduleUpdate and never reset here.
	 */
	private final SimpleBooleanProperty firstCrackUpcoming = new SimpleBooleanProperty(false);
	/**
	 * Starts true so the panel stays hidden until the first tendency flip.
	 */
	private final SimpleBooleanProperty dismissed = new SimpleBooleanProperty(true);

	private final SimpleBooleanProperty smartPredictionsEnabledProperty = new SimpleBooleanProperty(true);

	public FlickPredictionListener(RoastingManager roastingManager, RoastingModel roastingModel,
            FirstCrackPredictionListener firstCrackPredictionListener, FlickPredictionPanel flickPredictionPanel)
				throws IllegalArgumentException {
		this.roastingManager = roastingManager;
		this.roastingModel = roastingModel;
		this.firstCrackPredictionListener = firstCrackPredictionListener;

		// If any prerequisites are missing, disable prediction
		if (!roastingModel.getCurves().containsKey("gas")) {
			throw new IllegalArgumentException("Flick prediction disabled: no gas curve");
		}
		if (roastingModel.getMachine() == null || roastingModel.getMachine().getId() == null) {
			throw new IllegalArgumentException("Flick prediction disabled: no machine id");
		}
		if (roastingModel.getMachine().getCapacity() == null) {
			throw new IllegalArgumentException("Flick prediction disabled: no machine capacity");
		}
		if (roastingModel.getRoast().getStartWeight() == null) {
			throw new IllegalArgumentException("Flick prediction disabled: no start weight");
		}

		flickPredictionPanel.visibleProperty().bind(smartPredictionsEnabledProperty.and(firstCrackUpcoming)
						.and(flickTendencyReverted.or(dismissed.not())));
		// For example, 0.5 gives true and 0.49 gives false.
		flickTendency.bind(flickPrediction.greaterThanOrEqualTo(0.5));
		flickTendency.addListener((observable, oldValue, newValue) -> {
			// Change listeners fire only on an actual change, so every flip in either direction
			// marks the tendency reverted and undismisses the panel.
			if ((!oldValue && newValue) || (oldValue && !newValue)) {
				flickTendencyReverted.set(true);
				dismissed.set(false);
			} else {
				flickTendencyReverted.set(false);
			}
		});

		// Flick might have been initially there
		flickPredictionPanel.getFlickTendencyLabel().textProperty().bind(Bindings.createStringBinding(() -> {
			if (flickTendency.get()) {
				return Messages.m_("Flick possibility detected");
			}
			return Messages.m_("Flick possibility avoided");
		}, flickPrediction));
		// Binding managed as well keeps the hidden paragraph from taking layout space.
		flickPredictionPanel.getFlickParagraph().managedProperty().bind(flickTendency);
		flickPredictionPanel.getFlickParagraph().visibleProperty().bind(flickTendency);
		flickPredictionPanel.getFlickTendencyIcon().graphicProperty()
				.bind(Bindings.createObjectBinding(() -> {
					if (flickTendency.get()) {
						return Icon.WARNING.load("icon--warning");
					}
					return Icon.SUCCESS.load("icon--success");
				}, flickPrediction));
		// Hides the panel until the next tendency flip sets reverted and undismisses it.
		flickPredictionPanel.getDismissButton().setOnAction(event -> {
			dismissed.set(true);
			flickTendencyReverted.set(false);
		});
	}

	private synchronized void scheduleUpdate(CurveModel curveModel) {
		if (!smartPredictionsEnabledProperty.get()) {
			return;
		}
		// Checked before lastKey, which throws on an empty map.
		if (curveModel.getValues().isEmpty()) {
			return;
		}
		final long now = curveModel.getValues().lastKey();
		if (now < START_TIME) {
			return;
		}

		// Only check the flick prediction when first crack was predicted soon already (or just started)
		if (!firstCrackUpcoming.get()) {
			final Long firstCrackPrediction = firstCrackPredictionListener.getLastPrediction();
			// With now at 400000, a crack predicted at 500000 (100000 ahead) latches the flag,
			// while one at 530000 (130000 ahead) returns.
			if (firstCrackPrediction == null || firstCrackPrediction - now >= SHOW_AHEAD_TIME) {
				return;
			}
			firstCrackUpcoming.set(true);
		}

		// Check if the last update has already been completed and if we'd benefit from an update now
		if (now - PREDICTION_INTERVAL < lastUpdate) {
			return;
		}
		lastUpdate = now;

		// tailMap(0) drops points before time zero, and the copies give the task a fixed snapshot.
		final SortedMap<Long, Double> beanCurve = new TreeMap<>(curveModel.getValues().tailMap(0l));
		// The constructor has required the gas curve to exist.
		final SortedMap<Long, Double> gasCurve = new TreeMap<>(roastingModel.getCurves()
				.get("gas").getValues().tailMap(0l));

		// Execute the prediction in another thread
		roastingManager.getExecutor().schedule(() -> {
			try {
				final Double prediction = roastingManager.predictFlick(roastingModel.getMachine(),
						roastingModel.getRoast().getStartWeight(), curveModel.getUnit(), beanCurve, gasCurve);
				if (prediction == null) {
					return null;
				}
				// A task interrupted after the call discards its result.
				if (Thread.interrupted()) {
					return null;
				}
				logger.debug("Flick prediction: {}", prediction);
				// Set on the JavaFX thread because it drives bindings on the panel's nodes.
				Platform.runLater(() -> flickPrediction.set(prediction));
			} catch (Throwable t) {
				logger.error("Error getting flick prediction", t);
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

	public BooleanProperty getSmartPredictionsEnabledProperty() {
		return smartPredictionsEnabledProperty;
	}
}
