/*
 * Collects live measurements for a session. The constructor creates the sources of each factory
 * that has channels or control states configured, each with its own time emitter and
 * MeasurementMonitor, and registers the hub as a model of every monitor. start begins polling and,
 * if any source supplies control states, a daemon timer that reads them each second. stop cancels
 * both; because a cancelled java.util.Timer cannot be scheduled again, start is only usable before
 * stop. Models added later go to every monitor and to _models, so state updates reach them too.
 * The hub keeps a rolling hour of values per channel, keyed by absolute time.
 */
package org.pelviria.roastingintelligence;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;

import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.AutoStartSource;
import org.pelviria.roastingintelligence.measurement.ControlStateSource;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.measurement.MeasurementMonitor;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.TimeEmitter;
import org.pelviria.roastingintelligence.measurement.impl.DemoTimeEmitter;
import org.pelviria.roastingintelligence.measurement.impl.MeasurementMonitorImpl;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.ControlState;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.MeasurementModel;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.impl.ConverterCurveModel;
import org.pelviria.roastingintelligence.model.impl.MovingAverageCurveModel;
import org.pelviria.roastingintelligence.model.impl.RorCurveModel;
import org.pelviria.roastingintelligence.model.impl.ScalingCurveModel;
import org.pelviria.roastingintelligence.model.impl.StandardCurveModel;
import org.pelviria.roastingintelligence.util.Measures;
import org.pelviria.roastingintelligence.util.NanoTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the sources of every factory in use and polls each with a monitor. The measurements go
 * to the hub itself (the live values and chart between batches), to every model added (the roast,
 * the between-batch log) and, as status changes, to the listener. Control states are read once a
 * second and put into the same models. In demo mode with time lapse the sources run on
 * {@link DemoTimeEmitter}s, ten times faster.
 */
public class MeasurementHub implements MeasurementModel, SettingsListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(MeasurementHub.class);

    /** Live values older than this are dropped, as nobody looks back further between batches. */
    private static final long HISTORY_MILLIS = 60 * 60 * 1000L;

    private final AppModel _appModel;
    /**
     * Insertion order follows the factories, so readStates and getAmbientTemperature query sources
     * in that order.
     */
    private final Map<MeasurementSource, MeasurementMonitor> _monitors = new LinkedHashMap<>();
    /**
     * Keyed by channel name. computeIfAbsent on a ConcurrentHashMap builds each curve at most
     * once, even with concurrent callers.
     */
    private final Map<String, CurveModel> _curves = new ConcurrentHashMap<>();
    /**
     * Cleared on every settings change, so the next getRorModel call rebuilds with the current
     * smoothing and scale.
     */
    private final Map<String, CurveModel> _rorModels = new ConcurrentHashMap<>();
    private final Map<ControlState, Boolean> _states = Collections.synchronizedMap(new HashMap<>());
    /**
     * Copy-on-write, so the forEach in readStates can run on the FX thread while models are added
     * or removed.
     */
    private final Collection<MeasurementModel> _models = new CopyOnWriteArrayList<>();
    private final Roast _roast = new Roast();
    private final Date _startDate;
    private final Timer _stateTimer = new Timer("MeasurementHub-States", true);
    /**
     * Written by put and read by getTime on possibly different threads.
     */
    private volatile long _time;

    public MeasurementHub(RoastingManager roastingManager, AppModel appModel, Set<MeasurementSourceFactory> sourceFactories,
            MeasurementListener listener, AutoStartListener autoStartListener) throws IOException {
        _appModel = appModel;
        // Starting at construction time gives getTime a value before the first measurement
        // arrives.
        _time = NanoTime.currentTimeMillis();
        _startDate = new Date(_time);
        boolean timeLapse = appModel.isDemoMode() && appModel.getPreferences().isTimeLapseEnabled();
        for (MeasurementSourceFactory factory : sourceFactories) {
            Set<Channel> channels = appModel.getChannelsBySource(factory.getClass());
            // Factories with neither channels nor control states get no sources, so no monitor
            // polls unused hardware.
            if (channels.isEmpty() && appModel.getStatesBySource(factory.getClass()).isEmpty()) {
                continue;
            }
            for (MeasurementSource source : factory.getMeasurementSources(channels)) {
                TimeEmitter timeEmitter;
                if (timeLapse) {
                    // One demo clock per source, as each poll moves its clock on; it starts over
                    // with each roast.
                    DemoTimeEmitter demoTimeEmitter = new DemoTimeEmitter();
                    roastingManager.addRoastingListener(demoTimeEmitter);
                    timeEmitter = demoTimeEmitter;
                } else {
                    // Real-time polling uses each factory's own sampling interval.
                    timeEmitter = new RealTimeEmitter(factory.getSamplingInterval());
                }
                LOGGER.info("Created {} for {}", source.getClass().getSimpleName(), channels);
                source.configure(channels);
                source.addMeasurementListener(listener);
                if (source instanceof AutoStartSource) {
                    ((AutoStartSource) source).addRoastingStartListener(autoStartListener);
                }
                MeasurementMonitor monitor = new MeasurementMonitorImpl(timeEmitter, source);
                // Registering the hub here means put receives every measurement from the start,
                // before any roast model is added.
                monitor.addModel(this);
                _monitors.put(source, monitor);
            }
        }
    }

    /** Starts polling; each monitor opens its source on its first tick. */
    public void start() {
        _monitors.values().forEach(MeasurementMonitor::start);
        // The state timer is only scheduled when at least one source can supply control states; it
        // first fires one second after start.
        if (_monitors.keySet().stream().anyMatch(ControlStateSource.class::isInstance)) {
            _stateTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    readStates();
                }
            }, 1000L, 1000L);
        }
    }

    /** Stops polling and closes the sources. */
    public void stop() {
        // The timer is cancelled first so no state read hits a closing source. Errors are logged
        // per monitor, so one failing source does not keep the others open.
        _stateTimer.cancel();
        for (MeasurementMonitor monitor : _monitors.values()) {
            try {
                monitor.stop();
            } catch (IOException | RuntimeException ex) {
                LOGGER.error("Error stopping {}", monitor.getSource().getClass().getSimpleName(), ex);
            }
        }
    }

    private void readStates() {
        // Collects on the timer thread into a local map, skipping sources that are not ready. A
        // failing source only loses its own states. When two sources report the same state, the
        // later source in iteration order wins.
        Map<ControlState, Boolean> states = new HashMap<>();
        for (MeasurementSource source : _monitors.keySet()) {
            try {
                if (source instanceof ControlStateSource && source.isReady()) {
                    states.putAll(((ControlStateSource) source).getStates());
                }
            } catch (RuntimeException ex) {
                LOGGER.warn("Error reading control states from {}", source.getClass().getSimpleName(), ex);
            }
        }
        // Models are only touched on the application thread, as the monitors do.
        Platform.runLater(() -> states.forEach((state, value) -> {
            putState(state, value);
            _models.forEach(m -> m.putState(state, value));
        }));
    }

    public Set<MeasurementSource> getMeasurementSources() {
        return Collections.unmodifiableSet(_monitors.keySet());
    }

    /** Adds a model that receives every measurement (and control state) from now on. */
    public void addModel(MeasurementModel model) {
        // Only measurements taken after this call reach the model; earlier values are not
        // replayed.
        _models.add(model);
        _monitors.values().forEach(m -> m.addModel(model));
    }

    public void removeModel(MeasurementModel model) {
        _models.remove(model);
        _monitors.values().forEach(m -> m.removeModel(model));
    }

    /** The time of the latest measurement. */
    public long getTime() {
        return _time;
    }

    /** The ambient temperature of the first source that reports one (e.g. a Phidget board), or null. */
    public Measure getAmbientTemperature() {
        for (MeasurementSource source : _monitors.keySet()) {
            try {
                // Sources that are not ready are skipped; the result is null when no source
                // reports a value.
                Double value = source.isReady() ? source.getValue(Measures.AMBIENT_TEMPERATURE) : null;
                if (value != null) {
                    return new Measure(value, Unit.CELSIUS);
                }
            } catch (RuntimeException ex) {
                LOGGER.warn("Error reading ambient temperature from {}", source.getClass().getSimpleName(), ex);
            }
        }
        return null;
    }

    @Override
    public void settingsChanged(AppModel appModel) {
        // The RoR cache is cleared, then every monitor and source that listens to settings is
        // notified.
        _rorModels.clear();
        for (Map.Entry<MeasurementSource, MeasurementMonitor> entry : _monitors.entrySet()) {
            if (entry.getValue() instanceof SettingsListener) {
                ((SettingsListener) entry.getValue()).settingsChanged(appModel);
            }
            if (entry.getKey() instanceof SettingsListener) {
                ((SettingsListener) entry.getKey()).settingsChanged(appModel);
            }
        }
    }

    @Override
    public Collection<Channel> getChannels() {
        return _appModel.getActiveChannels();
    }

    @Override
    public Channel getChannel(String channelName) {
        return _appModel.getChannel(channelName);
    }

    /** The live curve of a channel in the preferred unit, keyed by absolute time. */
    @Override
    public CurveModel getCurveModel(Channel channel) {
        // The zero point is the epoch, so curve keys are absolute milliseconds. A converter is
        // added when the preferred unit differs or the channel has an offset; e.g. a Celsius
        // source with a Fahrenheit preference is converted, while Celsius with offset 0 stays raw.
        // Without a factory or source unit, the plain curve has a null unit.
        return _curves.computeIfAbsent(channel.getName(), name -> {
            MeasurementSourceFactory factory = channel.getSourceFactory() != null
                    ? RoastingIntelligenceApp.retrieveSingleton(channel.getSourceFactory()) : null;
            Unit sourceUnit = factory != null ? factory.getUnit(name) : null;
            Unit unit = sourceUnit != null ? _appModel.getPreferences().getUnit(sourceUnit) : null;
            CurveModel model = new StandardCurveModel(name, new Date(0L), sourceUnit);
            if (sourceUnit != null && (!sourceUnit.equals(unit) || channel.getOffset() != 0.0)) {
                model = new ConverterCurveModel(model, unit, channel.getOffset());
            }
            return model;
        });
    }

    @Override
    public CurveModel getRorModel(Channel channel) {
        // Channels without RoR enabled and supported get null.
        if (!channel.isRorEnabled() || !channel.isRorSupported()) {
            return null;
        }
        // Builds the RoR of the live curve with the smoothing preference, scales it by the RoR
        // preference, and wraps it in a moving average with argument 4.
        return _rorModels.computeIfAbsent(channel.getName(), name -> new MovingAverageCurveModel(new ScalingCurveModel(
                new RorCurveModel(getCurveModel(channel), _appModel.getPreferences().getRorSmoothing()),
                _appModel.getPreferences().getRor()), 4));
    }

    @Override
    public void put(Channel channel, Date date, Double value) {
        // Writes to the root model beneath any converter, so every wrapper sees the new value.
        CurveModel model = getCurveModel(channel).getRootModel();
        long time = date.getTime() - model.getZeroPoint().getTime();
        // Drops keys more than an hour older than the new value; e.g. a value at key 7,200,000
        // removes every key below 3,600,000.
        model.getValues().headMap(time - HISTORY_MILLIS).clear();
        model.getValues().put(time, value);
        model.fireCurveChanged(time);
        _time = date.getTime();
    }

    @Override
    public Collection<ControlState> getControlStates() {
        return _appModel.getEnabledStates();
    }

    @Override
    public Boolean getState(ControlState controlState) {
        // A synchronized map, because states are written on the FX thread but may be read from
        // others.
        return _states.get(controlState);
    }

    @Override
    public void putState(ControlState controlState, Boolean value) {
        _states.put(controlState, value);
    }

    /** When the hub started measuring. */
    @Override
    public Date getStartDate() {
        // Fixed at construction and never moved.
        return _startDate;
    }

    /** An empty roast: between batches there is none. */
    @Override
    public Roast getRoast() {
        // Never filled by the hub.
        return _roast;
    }

    @Override
    public Roast getCurrentReference() {
        return _appModel.getCurrentReference();
    }

    /**
     * Polls at the factory's sampling interval on the system clock.
     */
    private static class RealTimeEmitter implements TimeEmitter {

        private final long _interval;

        RealTimeEmitter(long interval) {
            _interval = interval;
        }

        @Override
        public long getInterval() {
            return _interval;
        }

        @Override
        public long getTime() {
            return NanoTime.currentTimeMillis();
        }
    }
}
