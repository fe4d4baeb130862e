/*
 * Drives one roast through its lifecycle and tells registered listeners about each stage.
 * startRoasting builds a RoastingModel from the app model, can attach a RoastingAnalyzer to the
 * bean temperature curve, and fills in the Roast. stopRoasting fills in any missing start and end
 * dates and estimates the end weight. finalizeRoasting then copies the curves and comments
 * relative to the effective start, saves the roast, and starts the next between-batch log. The
 * listeners live in a copy-on-write set and are called synchronously by the fire methods.
 * Scheduled-entry updates run on the executor, while the prediction calls go straight to the
 * CsarConnection.
 */
package org.pelviria.roastingintelligence;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.util.RenamingThreadFactory;
import com.pelviria.util.Collect;
import com.pelviria.util.model.Unit;

import java.io.File;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.listener.AbstractMessagePublisher;
import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.model.BetweenBatchLog;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.MeasurementModel;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzer;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.UnsavedBetweenBatchLog;
import org.pelviria.roastingintelligence.model.impl.DuplicateInterpolationCurveModel;
import org.pelviria.roastingintelligence.model.impl.RelativeCurveModel;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.service.RoastPersister;
import org.pelviria.roastingintelligence.service.impl.JsonWriter;
import org.pelviria.roastingintelligence.util.Messages;

public class RoastingManager extends AbstractMessagePublisher {

	private final static Log _log = LogFactory.getLog(RoastingManager.class);

	/**
	 * Three worker threads named through RenamingThreadFactory; here it only runs the background
	 * scheduled updates, and getExecutor hands the same pool to other callers.
	 */
	private final ScheduledExecutorService _executor = Executors.newScheduledThreadPool(3,
			new RenamingThreadFactory("RoastingManager"));

	/**
	 * Copy-on-write, so the fire loops and unregisterRoastingAnalyzers iterate a snapshot and may
	 * remove listeners mid-loop; being a set, adding the same listener twice keeps one entry.
	 */
	private final CopyOnWriteArraySet<RoastingListener> _roastingListeners =
			new CopyOnWriteArraySet<>();
	/**
	 * Used by finalizeRoasting; if it is unset, the save throws inside the try and takes the same
	 * clipboard fallback as any save failure.
	 */
	private RoastPersister _roastPersister;

	/**
	 * Needed by updateScheduled and by every predict method, which all call it without a null
	 * check.
	 */
	private CsarConnection _connection;

	public ScheduledExecutorService getExecutor() {
		return _executor;
	}

	/**
	 * Set the {@link RoastPersister} to use.
	 * 
	 * @param roastPersister
	 *            the {@link RoastPersister} to use
	 */
	public void setRoastPersister(RoastPersister roastPersister) {
		_roastPersister = roastPersister;
	}

	public void setConnection(CsarConnection connection) {
		_connection = connection;
	}

	/**
	 * Unregister all registered {@link RoastingAnalyzer}s.
	 */
	private void unregisterRoastingAnalyzers() {
		// Only RoastingAnalyzer instances are removed; other listeners stay registered for the
		// remaining events.
		for (RoastingListener roastingListener : _roastingListeners) {
			if (roastingListener instanceof RoastingAnalyzer) {
				removeRoastingListener(roastingListener);
			}
		}
	}

	/**
	 * Update a scheduled roasting on the server in the background.
	 * 
	 * @param scheduled
	 *            the scheduled roasting to update
	 */
	private void updateScheduled(final Scheduled scheduled) {
		// Checked on the caller's thread, because a failure inside the submitted task would only
		// be logged.
		if (scheduled == null)
			throw new IllegalArgumentException("scheduled must not be null");

		// Fire-and-forget: the returned Future is dropped and any error is logged and swallowed,
		// so callers never learn whether the server update succeeded.
		_executor.submit(() -> {
			try {
				_connection.updateScheduled(scheduled);
			} catch (Throwable t) {
				// Logs at info when enabled, otherwise at debug, so the stack trace appears at the
				// lowest enabled of the two levels.
				if (_log.isInfoEnabled())
					_log.info("Error marking scheduled done", t);
				else
					if (_log.isDebugEnabled())
						_log.debug("Error marking scheduled done", t);
			}
		});

	}

	/**
	 * Start roasting, creating a new {@link RoastingModel} with
	 * the given parameters.
	 * 
	 * @param appModel
	 *            GUI model with configurations and settings
	 * @param startWeight
	 *            (Measured) start weight for the roast
	 * @param analyzerListener
	 *            {@link RoastingAnalyzerListener} which is used to notify about the current roast phase
	 * @return the {@link RoastingModel} for the roasting
	 */
	public RoastingModel startRoasting(AppModel appModel, MeasurementModel baseModel,
			Number startWeight, RoastingAnalyzerListener analyzerListener) {
		_log.info("Roasting started");
		// The model gets a clone of the app data rather than the app model's instance, together
		// with the currently active channels.
		RoastingModel roastingModel =
				new RoastingModel(appModel.getPreferences(), appModel.getData().clone(),
						appModel.getActiveChannels());

		// Phase analysis is wired up only when a beanTemperature channel exists and is active;
		// otherwise no analyzer is registered.
		Channel channel = appModel.getChannel("beanTemperature");

		if (channel != null && channel.isActive()) {
			CurveModel curveModel = roastingModel.getCurveModel(channel);

			// The analyzer listens to the curve model returned for the channel if its chain
			// contains a DuplicateInterpolationCurveModel; if not, it falls back to the root
			// model.
			if (curveModel.getModel(DuplicateInterpolationCurveModel.class) == null)
				curveModel = curveModel.getRootModel();

			// Each threshold is requested in the unit of the chosen curve model, so the values
			// compare directly with its samples.
			double startThreshold = appModel.getStartThreshold(curveModel.getUnit());
			double turningPointThreshold = appModel.getTurningPointThreshold(curveModel.getUnit());
			double endThreshold = appModel.getEndThreshold(curveModel.getUnit());
			double localExtremumThreshold = appModel.getLocalExtremumThreshold(curveModel.getUnit());

			RoastingAnalyzer roastingAnalyzer = new RoastingAnalyzer(roastingModel, analyzerListener);
			// Every auto-start mode except AUTO_DETECTION makes the analyzer look only for the
			// turning point, because the start is forced further down.
			roastingAnalyzer.setTurningPointOnly(!AppModel.AutoStartMode.AUTO_DETECTION.equals(appModel.getAutoStartMode()));
			roastingAnalyzer.setStartThreshold(startThreshold);
			roastingAnalyzer.setTurningPointThreshold(turningPointThreshold);
			roastingAnalyzer.setEndThreshold(endThreshold);
			roastingAnalyzer.setLocalExtremumThreshold(localExtremumThreshold);

			_log.info(String.format("Analyzing roast with thresholds: start = %f, turningPoint = %f, end = %f, localExtremum = %f",
					startThreshold, turningPointThreshold, endThreshold, localExtremumThreshold));

			// Registered as a roasting listener so unregisterRoastingAnalyzers can find and remove
			// it on stop or abort, and as a curve listener so it sees new samples.
			addRoastingListener(roastingAnalyzer);
			curveModel.addListener(roastingAnalyzer);
		}

		// Without auto detection the start is forced at the model's initial date; with it, setting
		// the start is left to other code.
		if (!AppModel.AutoStartMode.AUTO_DETECTION.equals(appModel.getAutoStartMode()))
			forceStart(roastingModel, roastingModel.getInitialDate());

		Roast roast = roastingModel.getRoast();
		// getSelectedMachine is dereferenced directly, so a machine must be selected before
		// starting.
		roast.setMachine(appModel.getSelectedMachine().getId());
		roast.setWorker(appModel.getWorker());
		roast.setProfile(appModel.getSelectedProfileId());

		// The start weight's unit comes from the preferences; stopRoasting and finalizeRoasting
		// reuse that unit for the end weight.
		roast.setStartWeight(new Measure(startWeight.doubleValue(), appModel.getPreferences().getWeightUnit()));

		Scheduled scheduled = appModel.getCurrentScheduled();
		// The scheduled entry is marked done locally, then pushed to the server in the background
		// and linked to the model and roast; abortRoasting reverses the done flag.
		if (scheduled != null) {
			scheduled.setDone(true);
			updateScheduled(scheduled);
			roastingModel.setScheduled(scheduled);
			roast.setScheduledId(scheduled.getId());
			// A non-blank roasting person on the schedule overrides the worker set from the app
			// model.
			if (StringUtils.isNotBlank(scheduled.getRoastingPerson()))
				roast.setWorker(scheduled.getRoastingPerson());
		}

		// Listeners are notified only after the roast is fully populated, on the caller's thread.
		fireRoastStarted(roastingModel);

		return roastingModel;
	}

	/**
	 * Starts the roasting curve at the given start time.
	 * 
	 * @param roastingModel
	 *            {@link RoastingModel} of the current roasting
	 * @param startDate
	 *            {@link Date} when the roasting started
	 */
	public void forceStart(RoastingModel roastingModel, Date startDate) {

		long startMillis = startDate.getTime();
		long startRounded = startMillis;

		for (Channel channel : roastingModel.getChannels()) {
			SortedMap<Long, ?> values = roastingModel.getCurveModel(channel).getRootModel().getValues();

			// Takes the earliest nearby sample key across all channels, never later than the
			// requested time: with start 10,000, keys found at 9,200 and 10,400, and a channel
			// with no key returned, startRounded = min(10,000, 9,200, 10,400) = 9,200.
			Long nearestKey = Collect.proximate(values, startMillis, 1500);
			if (nearestKey != null)
				startRounded = Math.min(startRounded, nearestKey);
		}

		Date startDateRounded = new Date(startRounded);

		// The dates are applied on the JavaFX application thread, so forceStart returns before the
		// start date is set, and roastingForced listeners also run on that thread.
		Platform.runLater(() -> {

			roastingModel.getRoast().setStartDate(startDateRounded);
			roastingModel.setStartDate(startDateRounded);

			for (Channel channel : roastingModel.getChannels()) {
				CurveModel model = roastingModel.getCurveModel(channel);
				RelativeCurveModel relativeModel = model.getModel(RelativeCurveModel.class);
				// The zero point is moved only when it differs from the new start, but
				// fireCurveChanged still fires on every channel's root model.
				if (relativeModel != null && roastingModel.getStartDate() != null &&
						!relativeModel.getZeroPoint().equals(roastingModel.getStartDate())) {
					LogFactory.getLog(RelativeCurveModel.class).info("ROAST START");
					relativeModel.setZeroPoint(roastingModel.getStartDate());
				}
				model.getRootModel().fireCurveChanged();
			}

			fireRoastForced(roastingModel);
		});

	}

	/**
	 * Stop roasting, updating the {@link Roast} in the {@link RoastingModel} with the end
	 * date of the roasting.
	 * 
	 * @param roastingModel
	 *            the GUI model with the current {@link RoastingModel}
	 */
	public void stopRoasting(RoastingModel roastingModel) {
		_log.info("Roasting stopped");
		// Analyzers are removed before fireRoastStopped, so they never receive the stopped event.
		unregisterRoastingAnalyzers();

		Roast roast = roastingModel.getRoast();

		// A missing start is reset and a missing end takes the current end, so later
		// effective-date lookups have values to use.
		if (roastingModel.getStartDate() == null) {
			roastingModel.resetStartDate();
		}

		if (roastingModel.getEndDate() == null) {
			roastingModel.setEndDate(roastingModel.getCurrentEndDate());
		}

		// Defaults the end weight to the start weight, then applies the profile's weight change as
		// a fraction: 10 kg with a change of -0.15 gives 10 + 10 × -0.15 = 8.5 kg, kept in the
		// start weight's unit.
		roast.setEndWeight(roast.getStartWeight());
		if (roast.getProfile() != null) {
			Profile profile = roastingModel.getData().getProfiles().get(roast.getProfile());

			if (profile != null && profile.getWeightChange() != null) {
				BigDecimal endWeight = BigDecimal.valueOf(roast.getStartWeight().getAmount());
				endWeight = endWeight.add(endWeight.multiply(profile.getWeightChange()));

				roast.setEndWeight(new Measure(endWeight.doubleValue(), roast.getStartWeight().getUnit()));
			}
		}

		// Scheduled notes are copied in here, but finalizeRoasting overwrites them with the notes
		// it is given.
		if (roastingModel.getScheduled() != null)
			roast.setNotes(roastingModel.getScheduled().getNotes());
		fireRoastStopped(roastingModel);
	}

	/**
	 * Abort roasting, notifying the listeners to discard the roast.
	 * 
	 * @param roastingModel
	 *            the GUI model with the current {@link RoastingModel}
	 */
	public void abortRoasting(RoastingModel roastingModel) {
		_log.info("Roasting aborted");
		unregisterRoastingAnalyzers();

		if (roastingModel.getRoast().getLot().getId() != null) {
		}

		Scheduled scheduled = roastingModel.getScheduled();
		if (scheduled != null) {
			// Sets the done flag back to false after startRoasting set it, and sends that to the
			// server in the background.
			scheduled.setDone(false);
			updateScheduled(scheduled);
		}

		fireRoastAborted(roastingModel);
	}

	/**
	 * Finalize the roasting and save the {@link Roast}.
	 * 
	 * @param roastingModel
	 *            the {@link RoastingModel} of the current roasting
	 * @param endWeight
	 *            the (Measured) end weight for the roasting
	 * @param notes
	 *            notes about this roasting
	 * @return the {@link Roast}
	 */
	public Roast finalizeRoasting(AppModel appModel, RoastingModel roastingModel, Double endWeight,
			String notes) {
		_log.info("Roasting finished");
		Roast roast = roastingModel.getRoast();
		// The lot's sources are replaced, not appended to, so finalizing twice does not duplicate
		// transactions.
		roast.getLot().getSources().clear();
		roast.getLot().getSources().addAll(roastingModel.createTransactions());

		roast.setEndWeight(new Measure(endWeight, roast.getStartWeight().getUnit()));

		roast.setNotes(notes);

		roast.setStartDate(roastingModel.getEffectiveStartDate());
		roast.setEndDate(roastingModel.getEffectiveEndDate());

		// Converts milliseconds to seconds: 90,500 ms becomes 90.5 s; the ratio is stored only
		// when a development time exists.
		if (roastingModel.getDevelopmentTime() != null) {
			double seconds = roastingModel.getDevelopmentTime().longValue() / 1000.0;
			Measure developmentTime = new Measure(seconds, Unit.SECOND);
			roast.getMeasures().put("developmentTime", developmentTime);

			Measure developmentTimeRatio = roastingModel.getDevelopmentTimeRatio();
			roast.getMeasures().put("developmentTimeRatio", developmentTimeRatio);
		}

		for (Channel channel : roastingModel.getChannels()) {
			Curve croppedCurve = roastingModel.getCroppedCurve(channel);
			Curve curve = new Curve(croppedCurve.getUnit());

			for (Map.Entry<Long, Double> entry : croppedCurve.entrySet()) {
				// Curve keys become offsets from the effective start: a sample at start + 65,000
				// ms is stored under 65,000, keyed by channel name.
				long time = entry.getKey() - roastingModel.getEffectiveStartDate().getTime();
				curve.put(time, entry.getValue());
			}

			roast.getCurves().put(channel.getName(), curve);
		}

		for (RoastingComment comment : roastingModel.getCroppedComments()) {
			// Comments are rebuilt with times from getEffectiveTime, keeping their event and text.
			long time = roastingModel.getEffectiveTime(comment.getTime());
			roast.addComment(new RoastingComment(time, comment.getEvent(), comment.getText()));
		}

		try {
			// roastingFinalized fires only after a successful save; on failure the roast is
			// serialized to JSON on the clipboard, and a critical message is published instead.
			File file = _roastPersister.saveNew(roastingModel.getRoast());
			_log.info("Saved roast to file " + file.getName());
			fireRoastFinalized(roastingModel);
		} catch (Exception e) {
			_log.error("Error persisting finished roast", e);

			// Stays empty if the clipboard copy fails, so the critical message then leaves out the
			// clipboard hint.
			String clipboardMessage = "";

			try {
				StringWriter writer = new StringWriter();
				JsonWriter jsonWriter = new JsonWriter(appModel.getVersion());
				jsonWriter.write(writer, roast);

				JavaFxUtil.copyToClipboard(writer.toString());
				clipboardMessage = "\n"
						+ Messages.m_("The roasting data has been copied to the system clipboard! Save it to a file to preserve it.");
			} catch (Throwable t) {
				_log.error("Error copying roast to clipboard", t);
			}

			publishMessage(MessageListener.MessageType.CRITICAL, Messages.m_("Sorry, could not save roasting data. You may not have write access to the data directory. Please check.")
					+ clipboardMessage);
		}

		// Runs whether or not the save succeeded, so the between-batch log always advances.
		switchBetweenBatchLog(appModel, roastingModel);

		return roast;
	}

	/**
	 * Switch between batch logs.
	 * 
	 * @param appModel 
	 *            GUI model with configurations and settings
	 * @param roastingModel
	 *            the finished roasting
	 */
	private void switchBetweenBatchLog(AppModel appModel, RoastingModel roastingModel) {
		UnsavedBetweenBatchLog currentBetweenBatchLog = appModel.getBetweenBatchLog();

		if (currentBetweenBatchLog != null) {
			currentBetweenBatchLog.setNextBatchDate(roastingModel.getEffectiveStartDate());

			// Equal previous and next batch dates mean there was no gap, so the log is discarded
			// unsaved.
			if (!currentBetweenBatchLog.getPreviousBatchDate().equals(currentBetweenBatchLog.getNextBatchDate())) {
				currentBetweenBatchLog.normalizeCurves();

				// Only gaps up to 15 × 60 × 1000 = 900,000 ms are saved; a save error is logged
				// and not rethrown. This goes through appModel's persister, not the
				// _roastPersister field.
				if (currentBetweenBatchLog.getDuration() <= 15 * 60 * 1000)
					try {
						appModel.getRoastPersister().saveBetweenBatchLog(currentBetweenBatchLog);
					} catch (Exception ex) {
						_log.error("Error saving between batch log", ex);
					}
				else
					_log.info("Discarding between batch log with duration " + currentBetweenBatchLog.getDuration());
			} else
				_log.info("Discarding empty between batch log");
		}

		// The next log is constructed with this roast's effective start and begins 1,000 ms after
		// its effective end.
		Long betweenBatchLogStart = roastingModel.getEffectiveEndDate().getTime() + 1000;
		currentBetweenBatchLog = new UnsavedBetweenBatchLog(roastingModel.getEffectiveStartDate());
		currentBetweenBatchLog.setStartDate(new Date(betweenBatchLogStart));
		appModel.setBetweenBatchLog(currentBetweenBatchLog);
	}

	public void updateBetweenBatchLog(BetweenBatchLog betweenBatchLog,
			BetweenBatchModel betweenBatchModel) {
		// Curves are copied under the channel name, replacing any existing curve of that name;
		// comments are appended, so calling this twice duplicates them.
		betweenBatchLog.setStartDate(betweenBatchModel.getStartDate());

		for (Channel channel : betweenBatchModel.getChannels()) {
			CurveModel model = betweenBatchModel.getCurveModel(channel);
			Curve curve = new Curve(model.getUnit());
			model.getValues().entrySet().stream()
					.forEach(e -> curve.put((Long) e.getKey(), e.getValue()));

			betweenBatchLog.getCurves().put(channel.getName(), curve);
		}

		betweenBatchLog.getComments().addAll(betweenBatchModel.getComments());
	}

	public double[] predictCurve(Machine machine, Measure startWeight, Unit temperatureUnit,
			SortedMap<Long, Double> beanCurve, SortedMap<Long, Double> gasCurve) {
		// Like the other predict methods, this runs synchronously on the caller's thread, and any
		// exception from the connection reaches the caller.
		return _connection.getCurvePrediction(machine, startWeight, temperatureUnit, beanCurve, gasCurve);
	}

	/**
	 * Predict the calculated value via CSAR.
	 */
	public Map<String, Double> predictControl(Map<String, SortedMap<Long, Double>> curveValues,
			Map<String, Unit> curveUnits, String airMeasurement,
			Map<String, SortedMap<Long, Double>> referenceCurveValues,
			Map<String, Unit> referenceCurveUnits, Machine machine, Measure startWeight) {
		return _connection.getControlPrediction(curveValues, curveUnits, airMeasurement, referenceCurveValues,
				referenceCurveUnits, machine, startWeight);
	}

	public long[] predictFirstCrack(Machine machine, Measure startWeight, Unit temperatureUnit,
			SortedMap<Long, Double> beanCurve) {
		return _connection.getFirstCrackPrediction(machine, startWeight, temperatureUnit, beanCurve);
	}

	public Double predictFlick(Machine machine, Measure startWeight, Unit temperatureUnit,
			SortedMap<Long, Double> beanCurve, SortedMap<Long, Double> gasCurve) {
		return _connection.getFlickPrediction(machine, startWeight, temperatureUnit, beanCurve, gasCurve);
	}

	/**
	 * Add the given {@link RoastingListener}.
	 * 
	 * @param roastingListener
	 *            the listener to add
	 */
	public void addRoastingListener(RoastingListener roastingListener) {
		_roastingListeners.add(roastingListener);
	}

	/**
	 * Remove the given {@link RoastingListener}.
	 * 
	 * @param roastingListener
	 *            the listener to remove
	 */
	public void removeRoastingListener(RoastingListener roastingListener) {
		_roastingListeners.remove(roastingListener);
	}

	/**
	 * Listeners are called in snapshot order; an exception from one stops the loop, so later
	 * listeners miss that event.
	 */
	protected void fireRoastStarted(RoastingModel roastingModel) {
		for (RoastingListener roastingListener : _roastingListeners) {
			roastingListener.roastingStarted(roastingModel);
		}
	}

	protected void fireRoastForced(RoastingModel roastingModel) {
		for (RoastingListener roastingListener : _roastingListeners) {
			roastingListener.roastingForced(roastingModel);
		}
	}

	protected void fireRoastAborted(RoastingModel roastingModel) {
		for (RoastingListener roastingListener : _roastingListeners) {
			roastingListener.roastingAborted(roastingModel);
		}
	}

	protected void fireRoastStopped(RoastingModel roastingModel) {
		for (RoastingListener roastingListener : _roastingListeners) {
			roastingListener.roastingStopped(roastingModel);
		}
	}

	protected void fireRoastFinalized(RoastingModel roastingModel) {
		for (RoastingListener roastingListener : _roastingListeners) {
			roastingListener.roastingFinalized(roastingModel);
		}
	}
}
