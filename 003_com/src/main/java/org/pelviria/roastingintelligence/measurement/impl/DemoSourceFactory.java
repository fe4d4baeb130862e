package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.service.impl.JsonReader;
import org.pelviria.roastingintelligence.util.Measures;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Demo mode: replays the curves of a recorded roast, ~/demo-roast.json (a roast file as written to
 * the outbox), as if they were measured. Each poll moves the replay on by one sampling interval, so
 * with the DemoTimeEmitter (1 s per 100 ms poll) the roast runs ten times faster. At the end of the
 * recording the replay starts over.
 */
public class DemoSourceFactory implements MeasurementSourceFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(DemoSourceFactory.class);

    static final String DEMO_FILE_NAME = "demo-roast.json";

    @Override
    public int getChannelCount() {
        // There are no channels to assign; every recorded curve is offered, and the monitor picks
        // the configured ones.
        return 0;
    }

    @Override
    public String[] getTypes() {
        return new String[] {"Demo curve"};
    }

    /** Temperatures are replayed in Celsius, the other curves (gas, airflow...) in percent. */
    @Override
    public Unit getUnit(String name) {
        return name.matches(Measures.TEMPERATURE_PATTERN) ? Unit.CELSIUS : Unit.PERCENT;
    }

    @Override
    public Set<SourceParameter> getParameters() {
        return Collections.emptySet();
    }

    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception {
        // The demo roast is read when the sources are created
    }

    /**
     * @throws RuntimeException "Error loading &lt;path&gt;" if the demo roast cannot be read; the
     *         main window then tells the user where to put it and closes
     */
    @Override
    public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
        File file = new File(FileUtils.getUserDirectory(), DEMO_FILE_NAME);
        // The file is read with the application charset rather than the platform default.
        try (Reader reader = new FileReader(file, Defaults.CHARSET)) {
            Roast roast = new JsonReader().read(reader);
            LOGGER.info("Replaying {} with curves {}", file, roast.getCurves().keySet());
            return new MeasurementSource[] {new DemoSource(this, roast.getCurves())};
        } catch (IOException | RuntimeException ex) {
            // Read errors and parse errors are both wrapped with the file path, so the caller can
            // tell the user where the roast is expected.
            throw new RuntimeException("Error loading " + file.getPath(), ex);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    /**
     * Plays the curves back, one sampling interval per poll.
     */
    static class DemoSource extends AbstractMeasurementSource {

        private final Map<String, Curve> _curves;
        private final long _start;
        private final long _end;
        private volatile long _position;
        private volatile boolean _open;

        DemoSource(MeasurementSourceFactory factory, Map<String, Curve> curves) {
            super(factory);
            _curves = curves;
            // Empty curves are skipped because they have no first or last key. With no samples at
            // all, start and end are both 0, so isReady() stays false.
            _start = curves.values().stream().filter(c -> !c.isEmpty()).mapToLong(Curve::firstKey).min().orElse(0L);
            _end = curves.values().stream().filter(c -> !c.isEmpty()).mapToLong(Curve::lastKey).max().orElse(0L);
            _position = _start;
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
            // At least two distinct sample times are needed; a roast with a single sample time is
            // never ready.
            return _open && _end > _start;
        }

        @Override
        public void configure(Collection<Channel> channels) {
            // Every recorded curve is played; the monitor picks the configured channels
        }

        @Override
        public Double getValue(String channelName) {
            // This reads the current position without moving it on; only getValues() advances the
            // replay.
            return valueAt(channelName, _position);
        }

        private Double valueAt(String name, long time) {
            Curve curve = _curves.get(name);
            // This returns null for an unknown curve name or a time before the curve's first
            // sample.
            Map.Entry<Long, Double> floor = curve != null ? curve.floorEntry(time) : null;
            if (floor == null || floor.getValue() == null) {
                return null;
            }
            // Between two recorded samples the value is interpolated linearly.
            Map.Entry<Long, Double> ceiling = curve.ceilingEntry(time);
            double value = floor.getValue();
            // At an exact sample time, floor and ceiling are the same entry; the key check skips
            // interpolation there and avoids a division by zero. Example: samples 1000→100 and
            // 2000→200 give 150 at 1500.
            if (ceiling != null && ceiling.getValue() != null && ceiling.getKey() > floor.getKey()) {
                value += (ceiling.getValue() - value) * (time - floor.getKey()) / (ceiling.getKey() - floor.getKey());
            }
            // The unit is Celsius for names matching the temperature pattern and percent for the
            // others.
            Unit unit = getFactory().getUnit(name);
            // Curves recorded in another unit of the same kind (e.g. Fahrenheit) are converted.
            return curve.getUnit() != null && curve.getUnit() != unit && unit.isCompatible(curve.getUnit())
                    ? unit.from(BigDecimal.valueOf(value), curve.getUnit()).doubleValue()
                    : value;
        }

        /**
         * Reading the values and moving the position on happen as one step per call.
         */
        @Override
        public synchronized Map<String, Double> getValues() {
            if (!isReady()) {
                return Collections.emptyMap();
            }
            Map<String, Double> values = new LinkedHashMap<>();
            for (String name : _curves.keySet()) {
                Double value = valueAt(name, _position);
                if (value != null) {
                    values.put(name, value);
                }
            }
            // The position advances after reading, so the first poll returns the values at the
            // start. Example: start 0, end 2500, interval 1000 plays 0, 1000, 2000, then wraps to
            // 0 because 3000 > 2500.
            long next = _position + getFactory().getSamplingInterval();
            _position = next > _end ? _start : next;
            return values;
        }
    }
}
