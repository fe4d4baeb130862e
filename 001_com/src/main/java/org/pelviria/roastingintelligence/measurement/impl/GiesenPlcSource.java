/*
 * Reads and writes a Giesen roaster's Siemens S7 PLC through the inherited client. Measured values
 * come from data block 4, and set-points are read from and written back to the same region of data
 * block 2. Every client call runs inside a lock on this instance, which close() also holds. The
 * gas set-point is stored on the PLC shifted by one, where a stored 0 means machine control, so
 * setValue adds one, getValues subtracts one, and auto mode is derived from the last successful
 * block 2 read.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.sourceforge.snap7.moka7.S7;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.remote.Version;

public class GiesenPlcSource extends AbstractSiemensS7Source implements MeasurementReaderWriter {

    private static final Log _log = LogFactory.getLog(GiesenPlcSource.class);

    public static final Version NON_LEGACY_VERSION = new Version("5.40");

    public static final String[] SUPPORTED_CHANNELS = {
        "exhaustTemperatureControl", "gasControl", "drumPressureControl", "drumSpeedControl",
        "exhaustTemperature", "beanTemperature", "gas", "drumPressure", "drumSpeed", "otherTemperature"
    };

    public static final String BUZZER_REMOTE = "buzzer-remote";

    public static final Unit[] UNITS = {
        Unit.CELSIUS, Unit.PERCENT, Unit.PASCAL, Unit.HZ
    };

    private static final int DB2 = 2;
    private static final int DB4 = 4;
    /**
     * Bytes read from block 4 starting at offset 6; the last value used sits at buffer offset 30.
     */
    private static final int LENGTH = 38;

    /**
     * Written as gasControl, this becomes 0 on the PLC after the +1 shift, and a read-back of 0
     * maps back to this value.
     */
    private static final double AUTO_MODE_VALUE = -1d;

    /**
     * Returned live by getConfiguredChannels(); configure() replaces its contents.
     */
    private final HashSet<String> configuredValues = new HashSet<>();

    private final Unit _drumSpeedUnit;
    /**
     * Null while disconnected, after close, and until a block 2 read succeeds.
     */
    private Boolean _autoMode = null;

    public GiesenPlcSource(MeasurementSourceFactory factory, InetAddress ipAddress, Unit drumSpeedUnit) {
        super(factory, ipAddress);
        this._drumSpeedUnit = drumSpeedUnit;
    }

    public int getVersion() throws IOException {
        byte[] readBuffer = new byte[2];
        int errorCode;
        synchronized (GiesenPlcSource.this) {
            // Reads two bytes at offset 2 of data block 4.
            errorCode = _client.ReadArea(S7.S7AreaDB, 4, 2, readBuffer.length, readBuffer);
        }
        handleError(errorCode, readBuffer);
        if (errorCode != 0) {
            // On a read error, callers get Integer.MIN_VALUE instead of an exception.
            return Integer.MIN_VALUE;
        }
        return S7.GetShortAt(readBuffer, 0);
    }

    @Override
    public Double getMinValue(String field) {
        switch (field) {
            case "gasControl":
                return 0d;
            case "drumPressureControl":
                return 80d;
            case "drumSpeedControl":
                // Drum speed limits depend on the unit given at construction: 50 to 87 in RPM,
                // otherwise 35 to 60.
                return Unit.RPM.equals(_drumSpeedUnit) ? 50d : 35d;
            default:
                return null;
        }
    }

    @Override
    public Double getMaxValue(String field) {
        switch (field) {
            case "gasControl":
                return 100d;
            case "drumPressureControl":
                return 180d;
            case "drumSpeedControl":
                return Unit.RPM.equals(_drumSpeedUnit) ? 87d : 60d;
            default:
                return null;
        }
    }

    @Override
    public void setValue(String field, Double newValue) {
        if (!isReady()) {
            // Tries one reconnect before giving up; if that fails, the write is skipped with only
            // a log entry.
            open();
            if (!isReady()) {
                _log.error("Failed to write gas value because connecting failed");
                return;
            }
        }
        try {
            // Offsets are relative to the start of data block 2: 10, 14, 16 and 18 for the four
            // control fields, matching the set-point read in getValues.
            int offset = 10;

            if ("exhaustTemperatureControl".equals(field)) {
                offset += 0;
            } else if ("gasControl".equals(field)) {
                _log.info("Will be writing gasControl value: " + newValue);
                // The value is shifted up by one before encoding; e.g. a set-point of 40 is stored
                // as 41, and auto mode's -1 is stored as 0.
                offset += 4;
                // mapping proc signal to machine signal: c(0) -> machine control, c(1)= man 0, c(100) = man 100
                newValue++;
            } else if ("drumPressureControl".equals(field)) {
                offset += 6;
            } else if ("drumSpeedControl".equals(field)) {
                offset += 8;
            } else {
                // This exception is caught by the catch below and only logged, so callers never
                // see it.
                throw new IllegalArgumentException("Field not supported!");
            }

            byte[] buffer = new byte[2];
            // intValue() drops any fraction, and the short encoding keeps only two bytes.
            S7.SetShortAt(buffer, 0, newValue.intValue());

            // Up to three write-then-read cycles run until the read-back equals the shifted value.
            boolean writeSuccessful = false;
            // check that the value has in fact been written
            for (int i = 0; !writeSuccessful && i < 3; i++) {
                int errorCode;
                synchronized (GiesenPlcSource.this) {
                    errorCode = _client.WriteArea(S7.S7AreaDB, DB2, offset, buffer.length, buffer);
                }
                handleError(errorCode, buffer);
                // now verify that the value has in fact been written
                byte[] readBuffer = new byte[2];
                synchronized (GiesenPlcSource.this) {
                    errorCode = _client.ReadArea(S7.S7AreaDB, DB2, offset, buffer.length, readBuffer);
                }
                handleError(errorCode, buffer);

                // Compared against the shifted value, since the PLC holds the +1 form.
                double readValue = S7.GetShortAt(readBuffer, 0);
                // mind that PLCs regard value off-set by +1 w.r.t. to the set-points on the PC
                writeSuccessful = newValue == readValue;
                if (!writeSuccessful) {
                    _log.warn("Failed attempts to write gas control value: " + (i + 1));
                    if (i == 2) {
                        _log.error("Could not write gas control value: " + (newValue - 1));
                    }
                }
            }

        } catch (Exception ex) {
            _log.error("Error writing to PLC", ex);
        }
    }

    @Override
    public void configure(Collection<Channel> channels) {
        configuredValues.clear();
        for (Channel channel : channels) {
            // Unsupported channel names are dropped with a warning rather than rejected.
            if (ArrayUtils.contains(SUPPORTED_CHANNELS, channel.getName())) {
                configuredValues.add(channel.getName());
            } else {
                _log.warn("Measure not supported by Giesen source: " + channel.getName());
            }
        }
    }

    @Override
    public Set<String> getConfiguredChannels() {
        return configuredValues;
    }

    @Override
    public void setAutoMode(boolean autoMode, String measurement) {
        // Only switching gas control into auto mode writes anything. Switching it off, or any
        // other measure, is ignored, and the next getValues() confirms the mode.
        if ("gasControl".equals(measurement) && autoMode) {
            setValue("gasControl", AUTO_MODE_VALUE);
        }
    }

    @Override
    public Boolean getAutoMode(String measurement) {
        if ("gasControl".equals(measurement)) {
            return _autoMode;
        }
        return null;
    }

    @Override
    public Map<String, Double> getValues() {
        if (!isReady()) {
            // Clearing here makes getAutoMode report undetermined while disconnected.
            _autoMode = null;
            return Collections.emptyMap();
        }

        Map<String, Double> values = new HashMap<>();

        try {
            byte[] buffer = new byte[LENGTH];
            int errorCode;
            synchronized (GiesenPlcSource.this) {
                // One read of 38 bytes from offset 6 of block 4 covers every measured value.
                errorCode = _client.ReadArea(S7.S7AreaDB, DB4, 6, LENGTH, buffer);
            }
            handleError(errorCode, buffer);
            if (errorCode != 0) {
                // A failed block 4 read returns the empty map at once, so block 2 is not read
                // either.
                return values;
            }

            float airTemperature = S7.GetFloatAt(buffer, 0);
            values.put("exhaustTemperature", (double) airTemperature);

            float beanTemperature = S7.GetFloatAt(buffer, 4);
            values.put("beanTemperature", (double) beanTemperature);

            // Gas, drum pressure and drum speed are 16-bit integers at buffer offsets 12, 14 and
            // 16, between the floats.
            int gas = S7.GetShortAt(buffer, 12);
            values.put("gas", (double) gas);

            double drumPressure = S7.GetShortAt(buffer, 14);
            values.put("drumPressure", drumPressure);

            int drumSpeed = S7.GetShortAt(buffer, 16);
            values.put("drumSpeed", (double) drumSpeed);

            // a zero value means the measure is missing
            float beanIrTemperature = S7.GetFloatAt(buffer, 30);
            if (beanIrTemperature != 0) {
                values.put("otherTemperature", (double) beanIrTemperature);
            }
        } catch (Exception ex) {
            // An exception here still lets the block 2 read below run.
            _log.error("Error reading from PLC DB 4", ex);
        }

        try {
            byte[] buffer = new byte[10];
            int errorCode;
            synchronized (GiesenPlcSource.this) {
                errorCode = _client.ReadArea(S7.S7AreaDB, DB2, 10, buffer.length, buffer);
            }
            handleError(errorCode, buffer);
            if (errorCode != 0) {
                // After a block 2 error, the block 4 values are returned and _autoMode keeps its
                // previous state.
                return values;
            }

            double exhaustTemperatureControl = S7.GetShortAt(buffer, 0);
            values.put("exhaustTemperatureControl", exhaustTemperatureControl);

            // at this point the returned value is c(0) = machine, c(1) = manual 0....
            double gasControl = S7.GetShortAt(buffer, 4) - 1; // total hack
            // E.g. a raw 41 is reported as 40, and a raw 0 as -1, which sets _autoMode to true
            // below.
            values.put("gasControl", gasControl);
            // hack to see whether auto mode is active
            _autoMode = (gasControl == AUTO_MODE_VALUE);

            double drumPressureControl = S7.GetShortAt(buffer, 6);
            values.put("drumPressureControl", drumPressureControl);

            double drumSpeedControl = S7.GetShortAt(buffer, 8);
            values.put("drumSpeedControl", drumSpeedControl);

        } catch (Exception ex) {
            _log.error("Error reading from PLC DB 2", ex);
        }
        return values;
    }

    @Override
    public synchronized void close() throws IOException {
        // Synchronized like the client calls, so no read or write is mid-flight while closing;
        // auto mode resets to undetermined.
        _autoMode = null;
        super.close();
    }
}
