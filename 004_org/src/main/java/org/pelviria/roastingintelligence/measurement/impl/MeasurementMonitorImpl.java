/*
 * Polls one measurement source on a daemon timer at the time emitter's interval and hands filtered
 * values to each registered model on the JavaFX thread. When the source is not ready, a reconnect
 * is attempted at most once every 5000 ms. settingsChanged reconfigures the source with its
 * channels. start schedules the ticks, and stop cancels the Timer itself, after which scheduling
 * again throws IllegalStateException.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementMonitor;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.TimeEmitter;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.MeasurementModel;
import org.pelviria.roastingintelligence.util.MathUtil;
import org.pelviria.roastingintelligence.util.NanoTime;

public class MeasurementMonitorImpl implements MeasurementMonitor, SettingsListener {
	
	private static final Log _log = LogFactory.getLog(MeasurementMonitorImpl.class);
	
	private static final long RECONNECT_INTERVAL = 5000;
	
	private TimerTask _channelTimerTask;
	
	private final Timer _timer;
	
	private final TimeEmitter _timeEmitter;
	
	private final MeasurementSource _source;
	
	/**
	 * Copy-on-write lets addModel and removeModel run on other threads while the timer thread
	 * iterates.
	 */
	private final CopyOnWriteArrayList<MeasurementModel> _models;
	
	private long _lastReconnect;
	
	public MeasurementMonitorImpl(TimeEmitter timeEmitter, 
			final MeasurementSource source) {
		// A daemon thread, so a running monitor does not keep the JVM alive.
		_timer = new Timer(source.getClass().getSimpleName() + "-Timer", true);
		
		_timeEmitter = timeEmitter;
		
		_source = source;
		
		_models = new CopyOnWriteArrayList<>();
	}

	@Override
	public MeasurementSource getSource() {
		return _source;
	}

	@Override
	public void addModel(MeasurementModel model) {
		_models.add(model);
	}

	@Override
	public void removeModel(MeasurementModel model) {
		_models.remove(model);
	}

	synchronized void startChannelTimer() {
		stopChannelTimer();
		
		// The first tick lands on the next whole second: at 12345678 ms, (12345678 / 1000) * 1000
		// + 1000 = 12346000.
		Date start = new Date(((NanoTime.currentTimeMillis() / 1000) * 1000) + 1000);
		
		_channelTimerTask = new MonitoringTimerTask();
		_timer.scheduleAtFixedRate(_channelTimerTask, start, _timeEmitter.getInterval());
	}
	
	/**
	 * Cancels the current task and purges it from the timer queue; the Timer itself stays usable.
	 */
	synchronized void stopChannelTimer() {
		if (_channelTimerTask != null) {
			_channelTimerTask.cancel();
			_timer.purge();
		}
	}
	
	@Override
	public void start() {
		startChannelTimer();
	}

	@Override
	public void stop() throws IOException {
		stopChannelTimer();
		_timer.cancel();
		_source.close();
	}

	@Override
	public void settingsChanged(AppModel appModel) {
		Collection<Channel> channels = appModel.getChannelsBySource(_source.getFactory().getClass());
		_source.configure(channels);
	}

	/**
	 * Removes, in place, every non-null value the source rejects and returns the same map. Null
	 * values are kept.
	 */
	Map<String, Double> filter(Map<String, Double> measurements, MeasurementSource source) {
		Iterator<Map.Entry<String, Double>> it = measurements.entrySet().iterator();
		
		while (it.hasNext()) {
			Map.Entry<String, Double> entry = it.next();
			Double value = entry.getValue();
			
			String measurement = entry.getKey();
			if (value != null && !source.isValid(measurement, value)) {
				_log.warn(String.format(
						"Channel %s value out of bounds (-500;+3000): %.3f C",
						measurement, value));
				it.remove();
			}
		}
		
		return measurements;
	}
	
	private final class MonitoringTimerTask extends TimerTask {
		
		@Override
		public void run() {
			long currentMillis = _timeEmitter.getTime();
			// _lastReconnect starts at 0, so the first tick is always eligible.
			boolean reconnect = currentMillis > _lastReconnect + RECONNECT_INTERVAL;
			
			long roundedMillis = MathUtil.roundLong(currentMillis, 1000);
			final Date now = new Date(roundedMillis);
			final Map<String, Double> values = new HashMap<>();
			// Only the models present at this tick get its values (a roast started since then would get a stale time).
			final MeasurementModel[] models = _models.toArray(new MeasurementModel[0]);
			if (_source.isReady()) {
				Map<String, Double> sourceValues = filter(_source.getValues(), _source);
				
				// Only channels whose factory class matches this source are filled. A channel the
				// source did not report is stored as null and skipped later.
				for (MeasurementModel model : _models) {
					for (Channel channel : model.getChannels()) {
						if (_source.getFactory().getClass().equals(channel.getSourceFactory())) {
							Double value = sourceValues.get(channel.getName());
							if (value != null) {
								value = MathUtil.roundHalfToEven(value, 1);
							}
							
							values.put(channel.getName(), value);
						}
					}
				}
			}
			else if (reconnect) {
				_source.open();
			}
			
			// Updated on every eligible tick, connected or not, so open runs at most once per 5000
			// ms.
			if (reconnect) {
				_lastReconnect = currentMillis;
			}
			
			// Model updates must run on the JavaFX thread. The task captures the snapshot, time
			// and values and writes only active channels with non-null values.
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					for (MeasurementModel model : models) {
						for (Channel channel : model.getChannels()) {
							if (channel.isActive()) {
								Double value = values.get(channel.getName());
								if (value != null) {
									model.put(channel, now, value);
								}
							}
						}
					}
				}
			});
		}
	}

}
