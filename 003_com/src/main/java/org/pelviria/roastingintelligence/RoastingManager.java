/*
 * Drives one roast from start to saved record: startRoasting builds a RoastingModel from a clone
 * of the app data and can attach a RoastingAnalyzer, forceStart moves the start date to nearby
 * earlier samples, and stopRoasting fills in missing dates and an estimated end weight.
 * abortRoasting and stopRoasting both detach the analyzers, and finalizeRoasting turns the model
 * into a Roast with relative curve times and persists it. Every step notifies the registered
 * RoastingListeners. The persister and connection are injected by setters and must be set before
 * finalizing, updating a scheduled entry or predicting.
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
import java.util.Objects;
import java.util.SortedMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.listener.AbstractMessagePublisher;
import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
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
import org.pelviria.roastingintelligence.model.impl.AbstractCurveModel;
import org.pelviria.roastingintelligence.model.impl.LinearInterpolationCurveModel;
import org.pelviria.roastingintelligence.model.impl.RelativeCurveModel;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.service.RoastPersister;
import org.pelviria.roastingintelligence.service.impl.JsonWriter;
import org.pelviria.roastingintelligence.util.DateUtil;
import org.pelviria.roastingintelligence.util.Messages;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends AbstractMessagePublisher so that a failed save in finalizeRoasting can be reported
 * through publishMessage.
 */
public class RoastingManager extends AbstractMessagePublisher {

	private final Logger logger = LoggerFactory.getLogger(RoastingManager.class);
	
	/**
	 * Three named worker threads; here they carry the remote scheduled updates, and getExecutor
	 * shares the pool with other callers.
	 */
	private final ScheduledExecutorService _executor = 
			Executors.newScheduledThreadPool(3, new RenamingThreadFactory("RoastingManager"));
	/**
	 * Iteration works on a snapshot, so listeners can be removed during a fire or during
	 * unregisterRoastingAnalyzers without a ConcurrentModificationException; adding the same
	 * listener twice has no effect.
	 */
	private final CopyOnWriteArraySet<RoastingListener> _roastingListeners = 
			new CopyOnWriteArraySet<>();
	
	private RoastPersister _roastPersister;
	private CsarConnection _connection;
	
	public ScheduledExecutorService getExecutor() {
		return _executor;
	}

	public void setRoastPersister(RoastPersister roastPersister) {
		_roastPersister = roastPersister;
	}

	public void setConnection(CsarConnection connection) {
		_connection = connection;
	}

	/**
	 * Only RoastingAnalyzer instances are removed; other RoastingListeners stay registered across
	 * roasts.
	 */
	private void unregisterRoastingAnalyzers() {
		for (RoastingListener roastingListener : _roastingListeners) {
			if (roastingListener instanceof RoastingAnalyzer)
				removeRoastingListener(roastingListener);
		}
	}

	/**
	 * The remote update runs on _executor, so the caller never waits and never sees a failure;
	 * errors are only logged, and the local done flag set by the caller is not rolled back.
	 */
	private void updateScheduled(final Scheduled scheduled) {
		if (scheduled == null) {
			throw new IllegalArgumentException("scheduled must not be null");
		}
		_executor.submit(() -> {
					try {
						_connection.updateScheduled(scheduled);
					} catch (Throwable t) {
						if (logger.isInfoEnabled())
							logger.info("Error marking scheduled done", t);
						else if (logger.isDebugEnabled())
							logger.debug("Error marking scheduled done", t);
					}
				}
		);
	}
	

	/**
	 * The analyzer is created only when the "beanTemperature" channel exists and is active, and
	 * its thresholds are read in that curve's unit. In any auto-start mode other than
	 * AUTO_DETECTION the start is forced at the model's initial date. A scheduled entry with a
	 * non-blank roasting person overrides the worker from appModel.
	 */
	public RoastingModel startRoasting(AppModel appModel, MeasurementModel baseModel, Number startWeight,
					RoastingAnalyzerListener analyzerListener) {
		logger.info("Roasting started");
		// The data is cloned, so the roast works on its own copy and later changes to appModel's
		// data don't reach it.
		RoastingModel roastingModel = new RoastingModel(appModel.getPreferences(), appModel.getData().clone(),
				appModel.getActiveChannels(), appModel.getEnabledStates());
		Channel channel = appModel.getChannel("beanTemperature");
		if (channel != null && channel.isActive()) {
			CurveModel curveModel = roastingModel.getCurveModel(channel).getRootModel();
			double startThreshold = appModel.getStartThreshold(curveModel.getUnit());
			double turningPointThreshold = appModel.getTurningPointThreshold(curveModel.getUnit());
			double endThreshold = appModel.getEndThreshold(curveModel.getUnit());
			RoastingAnalyzer roastingAnalyzer = new RoastingAnalyzer(roastingModel, analyzerListener);
			// Turning-point-only is true for every mode except AUTO_DETECTION.
			roastingAnalyzer.setTurningPointOnly(!AppModel.AutoStartMode.AUTO_DETECTION.equals(appModel.getAutoStartMode()));
			roastingAnalyzer.setStartThreshold(startThreshold);
			roastingAnalyzer.setTurningPointThreshold(turningPointThreshold);
			roastingAnalyzer.setEndThreshold(endThreshold);
			logger.info("Analyzing roast with thresholds: start = {}, turningPoint = {}, end = {}", startThreshold, turningPointThreshold, endThreshold);
			// Registered as a roasting listener so stop/abort can remove it, and as a curve
			// listener so it sees new bean temperature samples.
			addRoastingListener(roastingAnalyzer);
			curveModel.addListener(roastingAnalyzer);
		}
		if (!AppModel.AutoStartMode.AUTO_DETECTION.equals(appModel.getAutoStartMode()))
			forceStart(roastingModel, roastingModel.getInitialDate());
		Roast roast = roastingModel.getRoast();
		roast.setMachine(appModel.getSelectedMachine().getId());
		roast.setWorker(appModel.getWorker());
		roast.setProfile(appModel.getSelectedProfileId());
		// The start weight is taken as a plain number in the preferred weight unit.
		roast.setStartWeight(new Measure(startWeight.doubleValue(), appModel.getPreferences().getWeightUnit()));
		Scheduled scheduled = appModel.getCurrentScheduled();
		if (scheduled != null) {
			// Marked done locally at once; the remote copy is updated asynchronously.
			scheduled.setDone(true);
			updateScheduled(scheduled);
			roastingModel.setScheduled(scheduled);
			roast.setScheduledId(scheduled.getId());
			if (StringUtils.isNotBlank(scheduled.getRoastingPerson())) {
				roast.setWorker(scheduled.getRoastingPerson());
			}
		}
		fireRoastStarted(roastingModel);
		return roastingModel;
	}

	/**
	 * For each channel, Collect.proximate is asked for a key near startMillis, with 500 * 3 = 1500
	 * as its third argument, and the smallest key found wins. Because the minimum starts from
	 * startMillis, the result is never later than startDate. For example, with start 10,000 and a
	 * returned key of 9,600, the result is 9,600.
	 */
	public Date getRoundedStartDate(RoastingModel roastingModel, Date startDate) {
		// now lets check if there's some data before startDate we can use.
		long startMillis = startDate.getTime();
		long startRounded = startMillis;
		for (Channel channel : roastingModel.getChannels()) {
			SortedMap<Long, ?> values = roastingModel.getCurveModel(channel)
					.getRootModel().getValues();
			Long nearestKey = Collect.proximate(values, startMillis, 500 * 3);
			if (nearestKey != null) {
				startRounded = Math.min(startRounded, nearestKey);
			}
		}
		return new Date(startRounded);
	}

	/**
	 * Meant to run on the FX thread, where forceStart sends it. It updates the roast and model
	 * start dates, moves each relative model's zero point to the new start, refreshes every root
	 * curve and then notifies listeners with roastingForced.
	 */
	public void updateStartDateOfCurveModels(RoastingModel roastingModel,
			Date startDateRounded) {
		roastingModel.getRoast().setStartDate(startDateRounded);
		roastingModel.setStartDate(startDateRounded);
		for (Channel channel : roastingModel.getChannels()) {

			CurveModel model = roastingModel.getCurveModel(channel);
			RelativeCurveModel relativeModel = model.getModel(RelativeCurveModel.class);
			// The zero point is reset only when it differs, so forcing the same start twice
			// doesn't shift curves again.
			if (relativeModel != null
					&& roastingModel.getStartDate() != null
					&& !relativeModel.getZeroPoint().equals(roastingModel.getStartDate())) {
				LoggerFactory.getLogger(RelativeCurveModel.class).info("ROAST START");
				relativeModel.setZeroPoint(roastingModel.getStartDate());
			}
			model.getRootModel().fireCurveChanged();
		}
		roastingModel.updateStartTimeOfCurveModels();
		fireRoastForced(roastingModel);
	}

	/**
	 * Force the start date. If the curves already contain data point at earlier
	 * dates, those are used, preferably.
	 */
	public void forceStart(RoastingModel roastingModel, Date startDate) {
		// The rounding runs on the calling thread; only the model update is deferred to the FX
		// thread.
		final Date startDateRounded = getRoundedStartDate(roastingModel, startDate);
		Platform.runLater(() -> updateStartDateOfCurveModels(roastingModel, startDateRounded));
	}

	public Date getCurrentEndDate(RoastingModel roastingModel) {
		// True as soon as any curve model contains a LinearInterpolationCurveModel.
		boolean hasInterpolatedCurves = roastingModel.getCurves().values().stream()
				.map(model -> model.getModel(LinearInterpolationCurveModel.class))
				.anyMatch(Objects::nonNull);

		return hasInterpolatedCurves ?
			// if there are interpolated curves then get the rounded current date; otherwise, the interpolated curves
			// will add additional data for the times when the data should have been send, but the device didn't
			// sent the data (i.e. 15:00:00.345)
			DateUtil.newDateTruncated(3) :
			// if there's no interpolated curves return the current date (i.e. 15:00:00.345) in the end tooltip
			roastingModel.getCurrentEndDate();
	}

	/**
	 * Stopping does not persist anything; it prepares the roast for finalizeRoasting. A missing
	 * start date is reset and a missing end date is set to the current end date. The end weight
	 * defaults to the start weight, or is estimated from the profile's weight change, e.g. 10 kg
	 * with a change of -0.15 gives 10 + 10 × -0.15 = 8.5 kg.
	 */
	public void stopRoasting(RoastingModel roastingModel) {
		logger.info("Roasting stopped");
		unregisterRoastingAnalyzers();
		Roast roast = roastingModel.getRoast();
		if (roastingModel.getStartDate() == null)
			roastingModel.resetStartDate();
		if (roastingModel.getEndDate() == null)
			roastingModel.setEndDate(getCurrentEndDate(roastingModel));
		roast.setEndWeight(roast.getStartWeight());
		if (roast.getProfile() != null) {
			Profile profile = roastingModel.getData().getProfiles().get(roast.getProfile());
			if (profile != null && profile.getWeightChange() != null) {
				// BigDecimal.valueOf uses the double's decimal string form, so the arithmetic
				// starts from 10, not its binary expansion; the result goes back to a double in
				// the start weight's unit.
				BigDecimal endWeight = BigDecimal.valueOf(roast.getStartWeight().getAmount());
				endWeight = endWeight.add(endWeight.multiply(profile.getWeightChange()));
				roast.setEndWeight(new Measure(endWeight.doubleValue(), roast.getStartWeight().getUnit()));
			}
		}
		if (roastingModel.getScheduled() != null) {
			roast.setNotes(roastingModel.getScheduled().getNotes());
		}
		fireRoastStopped(roastingModel);
	}
	
	/**
	 * The scheduled entry is set back to not done and pushed remotely, undoing what startRoasting
	 * marked.
	 */
	public void abortRoasting(RoastingModel roastingModel) {
		logger.info("Roasting aborted");
		unregisterRoastingAnalyzers();
		if (roastingModel.getRoast().getLot().getId() != null) {
			// TODO implement reversion of usage
		}
		Scheduled scheduled = roastingModel.getScheduled();
		if (scheduled != null) {
			scheduled.setDone(false);
			updateScheduled(scheduled);
		}
		fireRoastAborted(roastingModel);
	}

	/**
	 * Builds the final record: lot sources are replaced with the model's transactions, the end
	 * weight takes the start weight's unit, and the effective start and end dates are stored. On a
	 * failed save the roast is written as JSON to the clipboard, and a critical message is
	 * published. The roast is returned either way, but roastingFinalized fires only after a
	 * successful save.
	 */
	public Roast finalizeRoasting(AppModel appModel, RoastingModel roastingModel, Double endWeight, String notes) {
		logger.info("Roasting finished");
		Roast roast = roastingModel.getRoast();
		// Clearing first keeps a repeated finalize from piling up duplicate sources.
		roast.getLot().getSources().clear();
		roast.getLot().getSources().addAll(roastingModel.createTransactions());
		roast.setEndWeight(new Measure(endWeight, roast.getStartWeight().getUnit()));
		roast.setNotes(notes);
		roast.setStartDate(roastingModel.getEffectiveStartDate());
		roast.setEndDate(roastingModel.getEffectiveEndDate());
		if (roastingModel.getDevelopmentTime() != null) {
			// Development time is held in milliseconds; 95,000 becomes 95.0 seconds.
			double seconds = roastingModel.getDevelopmentTime().longValue() / (double)1000;
			Measure developmentTime = new Measure(seconds, Unit.SECOND);
			roast.getMeasures().put("developmentTime", developmentTime);
			Measure developmentTimeRatio = roastingModel.getDevelopmentTimeRatio();
			roast.getMeasures().put("developmentTimeRatio", developmentTimeRatio);
		}
		
		// One second after the effective start, in absolute milliseconds; used as the time for the
		// between-batch entries copied into the roasting curves.
		long startTime = roastingModel.getEffectiveStartDate().getTime() + 1000;
		UnsavedBetweenBatchLog betweenBatchLog = appModel.getBetweenBatchLog();
		if (betweenBatchLog != null && betweenBatchLog.getBetweenBatchModel() != null) {
			BetweenBatchModel betweenBatchModel = betweenBatchLog.getBetweenBatchModel();
			for (Channel channel : betweenBatchModel.getChannels()) {
				CurveModel bbmCurveModel = betweenBatchModel.getCurveModel(channel);
				CurveModel roastingCurveModel = roastingModel.getCurveModel(channel);
				if (bbmCurveModel != null && roastingCurveModel != null) {
					// Add last temperature of between batch data to roasting curve
					AbstractCurveModel.addLowerEntry(
							startTime,
							bbmCurveModel.getRootModel().getValues(),
							roastingCurveModel.getRootModel().getValues()
					);
				}
			}
		}
		
		for (Channel channel : roastingModel.getChannels()) {
			Curve croppedCurve = roastingModel.getCroppedCurve(channel);
			Curve curve = new Curve(croppedCurve.getUnit());
			for (Map.Entry<Long, Double> entry : croppedCurve.entrySet()) {
				// adjust values according to effective start date
				long time = entry.getKey() - roastingModel.getEffectiveStartDate().getTime();
				curve.put(time, entry.getValue());
			}
			
			roast.getCurves().put(channel.getName(), curve);
		}
		for (RoastingComment comment : roastingModel.getCroppedComments()) {
			long time = roastingModel.getEffectiveTime(comment.getTime());
			roast.addComment(new RoastingComment(time, comment.getEvent(), comment.getText()));
		}

		try {
			// roastingModel.getRoast() is the same object as roast, so the fields set above are
			// what gets saved.
			File file = _roastPersister.saveNew(roastingModel.getRoast());
			logger.info("Saved roast to file {}", file.getName());
			fireRoastFinalized(roastingModel);
		} catch (Exception e) {
			logger.error("Error persisting finished roast", e);
			// Stays empty if copying fails, so the critical message is still published without the
			// clipboard hint.
			String clipboardMessage = "";
			try {
				StringWriter writer = new StringWriter();
				JsonWriter jsonWriter = new JsonWriter(appModel.getVersion());
				jsonWriter.write(writer, roast);
				JavaFxUtil.copyToClipboard(writer.toString());
				clipboardMessage = "\n" + Messages.m_("The roasting data has been copied to the system clipboard! Save it to a file to preserve it.");
			} catch (Throwable t) {
				logger.error("Error copying roast to clipboard", t);
			}
			publishMessage(MessageListener.MessageType.CRITICAL,
					Messages.m_("Sorry, could not save roasting data. You may not have write access to the data directory. Please check.")
							+ clipboardMessage);
			
		} 
		return roast;
	}
	
	public double[] predictCurve(Machine machine, Measure startWeight, Unit temperatureUnit, SortedMap<Long, Double> beanCurve, SortedMap<Long, Double> gasCurve) {
		// Runs on the caller's thread, unlike updateScheduled, so a slow connection blocks the
		// caller.
		return _connection.getCurvePrediction(machine, startWeight, temperatureUnit, beanCurve, gasCurve);
	}
	
	public long[] predictFirstCrack(Machine machine, Measure startWeight, Unit temperatureUnit, SortedMap<Long, Double> beanCurve) {
		return _connection.getFirstCrackPrediction(machine, startWeight, temperatureUnit, beanCurve);
	}

	public Double predictFlick(Machine machine, Measure startWeight, Unit temperatureUnit, SortedMap<Long, Double> beanCurve, SortedMap<Long, Double> gasCurve) {
		return _connection.getFlickPrediction(machine, startWeight, temperatureUnit, beanCurve, gasCurve);
	}
	
	
	public void addRoastingListener(RoastingListener listener) {
		_roastingListeners.add(listener);
	}
	
	public void removeRoastingListener(RoastingListener listener) {
		_roastingListeners.remove(listener);
	}

	/**
	 * Each fire method calls listeners in set order; an exception from one listener stops the rest
	 * from being called.
	 */
	protected void fireRoastStarted(RoastingModel roastingModel) {
		for (RoastingListener listener : _roastingListeners) {
			listener.roastingStarted(roastingModel);
		}
	}

	protected void fireRoastForced(RoastingModel roastingModel) {
		for (RoastingListener listener : _roastingListeners) {
			listener.roastingForced(roastingModel);
		}
	}

	protected void fireRoastAborted(RoastingModel roastingModel) {
		for (RoastingListener listener : _roastingListeners) {
			listener.roastingAborted(roastingModel);
		}
	}
	
	protected void fireRoastStopped(RoastingModel roastingModel) {
		for (RoastingListener listener : _roastingListeners) {
			listener.roastingStopped(roastingModel);
		}
	}

	protected void fireRoastFinalized(RoastingModel roastingModel) {
		for (RoastingListener listener : _roastingListeners) {
			listener.roastingFinalized(roastingModel);
		}
	}
}
