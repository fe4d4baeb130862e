/*
 * Offers a simulated roaster whose control values and switch states live only in memory. The
 * factory lists six control measures and six states and creates one DeviceSimulatorSource. At
 * construction that source takes the states from the factory, all set to false. configure gives
 * each configured channel its minimum unless it already has a value. setValue clamps a value to
 * the measure's range and stores it, and getValues returns a snapshot only while the source is
 * open. open and close flip a flag and notify listeners.
 */
package org.pelviria.roastingintelligence.measurement.impl.simulation;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.pelviria.roastingintelligence.measurement.ControlStateSource;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.measurement.impl.AbstractMeasurementSource;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.ControlState;
import org.pelviria.roastingintelligence.util.Measures;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Demo mode: a roaster control that does nothing but remember what it is told. The control
 * channels (gas, airflow, drum speed...) read back the last value written, so sliders, switches and
 * the replay of a reference can be tried without a machine.
 */
public class DeviceSimulatorSourceFactory implements MeasurementSourceFactory {

    /**
     * Six control measures. getUnit reports set temperature in Celsius and the other five in
     * percent.
     */
    private static final String[] CONTROLS = {Measures.GAS_CONTROL, Measures.AIRFLOW_CONTROL, Measures.DRUM_PRESSURE_CONTROL,
            Measures.DRUM_SPEED_CONTROL, Measures.FAN_SPEED_CONTROL, Measures.SET_TEMPERATURE_CONTROL};

    private static final String[] STATES = {Measures.CHARGE_STATE, Measures.DISCHARGE_STATE, Measures.BURNER_STATE,
            Measures.COOLER_STATE, Measures.STIRRER_STATE, Measures.DRUM_STATE};

    @Override
    public int getChannelCount() {
        // The simulator has no physical input channels.
        return 0;
    }

    @Override
    public String[] getTypes() {
        return new String[] {"Default"};
    }

    /** The set temperature in Celsius, the other controls in percent; nothing else is offered. */
    @Override
    public Unit getUnit(String name) {
        if (Measures.SET_TEMPERATURE_CONTROL.equals(name)) {
            return Unit.CELSIUS;
        }
        // For example, GAS_CONTROL gets percent, while a measured temperature such as a bean
        // temperature gets null.
        return Stream.of(CONTROLS).anyMatch(name::equals) ? Unit.PERCENT : null;
    }

    @Override
    public Set<SourceParameter> getParameters() {
        return Collections.emptySet();
    }

    @Override
    public void setup(Set<SourceParameter> parameters) {
        // Nothing to connect to
    }

    @Override
    public ControlState[] getSupportedStates(Set<SourceParameter> parameters) {
        // The parameters are ignored. Each call creates new ControlState objects, and the source
        // uses them as keys in its state map.
        return Stream.of(STATES).map(s -> new ControlState(s, getClass())).toArray(ControlState[]::new);
    }

    @Override
    public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
        return new MeasurementSource[] {new DeviceSimulatorSource(this)};
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    /**
     * Holds the written control values and states.
     */
    static class DeviceSimulatorSource extends AbstractMeasurementSource implements MeasurementReaderWriter, ControlStateSource {

        private static final Logger LOGGER = LoggerFactory.getLogger(DeviceSimulatorSource.class);

        /**
         * Concurrent maps let setValue, setState and the reads run from different threads without
         * locking. They reject null keys and values, which is why the setters skip nulls.
         */
        private final Map<String, Double> _values = new ConcurrentHashMap<>();
        private final Map<ControlState, Boolean> _states = new ConcurrentHashMap<>();
        /**
         * Replaced as a whole by configure; volatile makes the new set visible to readers on other
         * threads.
         */
        private volatile Set<String> _channels = Collections.emptySet();
        private volatile boolean _open;

        DeviceSimulatorSource(MeasurementSourceFactory factory) {
            super(factory);
            // An empty parameter set is passed, since this factory ignores parameters.
            for (ControlState state : factory.getSupportedStates(Collections.emptySet())) {
                _states.put(state, false);
            }
        }

        @Override
        public void open() {
            _open = true;
            fireStatusChanged();
        }

        @Override
        public void close() {
            _open = false;
            fireStatusChanged();
        }

        @Override
        public boolean isReady() {
            return _open;
        }

        @Override
        public void configure(Collection<Channel> channels) {
            // Replaces the set. Values of channels that are no longer configured stay in the value
            // map and still appear in getValues.
            _channels = channels.stream().map(Channel::getName).collect(Collectors.toSet());
            // Controls start at their minimum until something is written
            _channels.forEach(c -> _values.putIfAbsent(c, getMinValue(c)));
        }

        @Override
        public Set<String> getConfiguredChannels() {
            return _channels;
        }

        @Override
        public Double getValue(String channelName) {
            return _values.get(channelName);
        }

        @Override
        public Map<String, Double> getValues() {
            // Map.copyOf gives an immutable snapshot. While closed the result is empty, but the
            // stored values are kept for the next open.
            return isReady() ? Map.copyOf(_values) : Collections.emptyMap();
        }

        @Override
        public Double getMinValue(String measureName) {
            // Set temperature ranges from 100 to 300; every other measure ranges from 0 to 100.
            return Measures.SET_TEMPERATURE_CONTROL.equals(measureName) ? 100d : 0d;
        }

        @Override
        public Double getMaxValue(String measureName) {
            return Measures.SET_TEMPERATURE_CONTROL.equals(measureName) ? 300d : 100d;
        }

        /** Values outside the range are clamped to it, as a real control would. */
        @Override
        public void setValue(String measureName, Double value) {
            // A null value is ignored, since the concurrent map cannot hold it.
            if (value == null) {
                return;
            }
            // For example, gas 150 becomes 100, set temperature 50 becomes 100, and set
            // temperature 250 stays 250.
            double clamped = Math.max(getMinValue(measureName), Math.min(getMaxValue(measureName), value));
            LOGGER.info("Simulated {} = {}", measureName, clamped);
            _values.put(measureName, clamped);
        }

        @Override
        public Map<ControlState, Boolean> getStates() {
            // A read-only view of the live map, so later setState calls show through it.
            return Collections.unmodifiableMap(_states);
        }

        @Override
        public Boolean getState(ControlState state) {
            // A null state returns null rather than reaching the map, whose get would throw on a
            // null key.
            return state != null ? _states.get(state) : null;
        }

        @Override
        public void setState(ControlState state, Boolean value) {
            // A null state or value is ignored. A state not created by the factory is added as a
            // new entry.
            if (state != null && value != null) {
                LOGGER.info("Simulated {} = {}", state, value);
                _states.put(state, value);
            }
        }
    }
}
