/*
 * Reads and writes a Giesen roaster's PLC through the inherited S7 _client. getValues decodes
 * current measurements from data block 4 and control setpoints from data block 2. setValue writes
 * one 16-bit setpoint into block 2 and reads it back to confirm, trying up to three times.
 * checkVersion reads a version word from block 4 and turns away PLCs older than
 * NON_LEGACY_VERSION. Every client call runs inside synchronized(this), so reads and writes on one
 * source never interleave. The gas setpoint is stored shifted by one: it is written as value + 1
 * and read as raw − 1.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.net.InetAddress;
import java.text.MessageFormat;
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
import org.pelviria.roastingintelligence.measurement.CheckableSource;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.util.Messages;

public class GiesenPlcSource extends AbstractSiemensS7Source implements
        MeasurementReaderWriter, CheckableSource {

    private static final Log _log = LogFactory.getLog(GiesenPlcSource.class);

    /**
     * checkVersion rejects any PLC whose version compares below this one.
     */
    public static final Version NON_LEGACY_VERSION = new Version("5.40");

    /**
     * configure accepts only these names. Any other channel is logged and dropped.
     */
    public static final String[] SUPPORTED_CHANNELS = {
        "exhaustTemperatureControl",
        "gasControl",
        "drumPressureControl",
        "drumSpeedControl",
        "exhaustTemperature",
        "beanTemperature",
        "gas",
        "drumPressure",
        "drumSpeed",
        "otherTemperature"
    };

    public static final String BUZZER_REMOTE = "buzzer-remote";
    
    public static final Unit[] UNITS = new Unit[] {
        Unit.CELSIUS,
        Unit.PERCENT,
        Unit.PASCAL,
        Unit.HZ
    };

    private static final int DB2 = 2;
    private static final int DB4 = 4;

    /**
     * Number of bytes read from block 4, starting at offset 6. The furthest field decoded is the
     * float at buffer bytes 30 to 33.
     */
    private static final int LENGTH = 38;

    /**
     * Because gas is read as raw − 1, a raw 0 on the PLC reads back as this value.
     */
    private static final double AUTO_MODE_VALUE = -1.0d;

    private final HashSet<String> configuredValues = new HashSet<String>();
    
    private final Unit _drumSpeedUnit;

    public GiesenPlcSource(MeasurementSourceFactory factory, InetAddress ipAddress,
            Unit drumSpeedUnit) {
        super(factory, ipAddress);
        this._drumSpeedUnit = drumSpeedUnit;
    }

    /**
     * Reads two bytes at offset 2 of block 4 as a signed 16-bit number. Any non-zero error code
     * yields Integer.MIN_VALUE instead.
     */
    public int getVersion() throws IOException {
        byte[] buffer = new byte[2];
        int errorCode;
        synchronized (this) {
            errorCode = _client.ReadArea(
                    132, DB4, 2, buffer.length,
                    buffer);
        }
        handleError(errorCode, buffer);

        if (errorCode != 0) {
            return Integer.MIN_VALUE;
        }
        return S7.GetShortAt(buffer, 0);
    }

    @Override
    public Double getMinValue(String field) {
        
        // Limits exist only for the writable control fields, and null means unbounded. The drum
        // speed range depends on the unit: 50 to 87 for RPM, otherwise 35 to 60.
        switch (field) {
            case "gasControl":
                return 0.0d;

            case "drumPressureControl":
                return 80.0d;

            case "drumSpeedControl":
                return Unit.RPM.equals(_drumSpeedUnit)
                    ? 50.0d 
                    : 35.0d;

            default:
                return null;
        }
    }
    
    @Override
    public Double getMaxValue(String field) {

        switch (field) {
            case "gasControl":
                return 100.0d;

            case "drumPressureControl":
                return 180.0d;

            case "drumSpeedControl":
                return Unit.RPM.equals(_drumSpeedUnit)
                    ? 87.0d
                    : 60.0d;
                    
            default:
                return null;
        }
    }

    @Override
    public void setValue(String field, Double newValue) {
        // Opens the connection on demand. If it is still not ready afterwards, nothing is written
        // and the call just returns.
        if (!isReady()) {
            open();
            if (!isReady()) {
                _log.error("Failed to write gas value because connecting failed");
                return;
            }
        }
        try {

            // Setpoints begin at offset 10 of block 2: exhaust at 10, gas at 14, drum pressure at
            // 16, drum speed at 18. This is the layout getValues decodes.
            int offset = 10;
            if ("exhaustTemperatureControl".equals(field)) {
                offset += 0;
            } else if ("gasControl".equals(field)) {
                _log.info("Will be writing gasControl value: " + newValue);
                offset += 4;
                // Shifts gas up by one, so auto mode (−1) is stored as 0 and 50 is stored as 51.
                newValue = newValue + 1.0d;
            } else if ("drumPressureControl".equals(field)) {
                offset += 6;
            } else if ("drumSpeedControl".equals(field)) {
                offset += 8;
            } else {
                // This exception is caught by the handler below and only logged, so callers never
                // see it.
                throw new IllegalArgumentException("Field not supported!");
            }

            byte[] buffer = new byte[2];
            // intValue drops any fraction before the value is packed into two bytes, e.g. 42.7
            // becomes 42.
            S7.SetShortAt(buffer, 0, newValue.intValue());

            boolean writeSuccessful = false;
            // Each attempt writes and then reads the same two bytes back. The loop stops as soon
            // as the read-back value equals newValue, or after the third attempt.
            for (int i = 0; (!writeSuccessful) && i < 3; i++) {

                int errorCode;
                synchronized (this) {
                    errorCode = _client.WriteArea(
                            132, DB2, offset, buffer.length, buffer);
                }
                handleError(errorCode, buffer);

                byte[] readBuffer = new byte[2];
                synchronized (this) {
                    errorCode = _client.ReadArea(
                            132, DB2,
                            offset, buffer.length, readBuffer);
                }
                handleError(errorCode, buffer);

                double readValue = (double) S7.GetShortAt(readBuffer, 0);
                writeSuccessful = (newValue.doubleValue() == readValue);
                if (!writeSuccessful) {
                    _log.warn("Failed attempts to write gas control value: " + (i + 1));
                    if (i == 2) {
                        _log.error("Could not write gas control value: " + (newValue.doubleValue() - 1.0d));
                    }
                }
            }
        } catch (Exception ex) {
            _log.error("Error writing to PLC", ex);
        }

    }

    @Override
    public void configure(Collection<Channel> channels) {
        // Clearing first makes each call replace the previous channel set instead of adding to it.
        configuredValues.clear();
        for (Channel channel : channels) {
            if (ArrayUtils.contains(SUPPORTED_CHANNELS, channel.getName())) {
                configuredValues.add(channel.getName());
            } else {
                _log.warn("Measure not supported by Giesen source: " + channel.getName());
            }
        }
    }

    @Override
    public Set<String> getConfiguredChannels() {
        // Returns the internal set itself, so a later configure call changes what callers hold.
        return configuredValues;
    }

    @Override
    public boolean valueIndicatesAutoMode(String channelName, double value) {
        // Only gasControl at exactly −1.0 counts as auto mode.
        return AUTO_MODE_VALUE == value && "gasControl".equals(channelName);
    }

    @Override
    public boolean supportsAutoMode(String channelName) {
        return "gasControl".equals(channelName);
    }

    @Override
    public Map<String, Double> getValues() {
        // Unlike setValue, reading never tries to reconnect; it just returns an empty map.
        if (!isReady()) {
            return Collections.emptyMap();
        }

        Map<String, Double> values = new HashMap<String, Double>();

        try {
            byte[] buffer = new byte[LENGTH];
            int errorCode;
            synchronized (this) {
                errorCode = _client.ReadArea(
                        132, DB4, 6, LENGTH, buffer);
            }
            handleError(errorCode, buffer);

            // A failed block 4 read returns the still-empty map, so block 2 is not read either. A
            // failed block 2 read below returns only the block 4 values.
            if (errorCode != 0) {
                return values;
            }

            // Block 4 layout relative to offset 6: floats at 0 (exhaust) and 4 (bean), shorts at
            // 12, 14 and 16 (gas, drum pressure, drum speed), and a float at 30.
            float airTemperature = S7.GetFloatAt(buffer, 0);
            values.put("exhaustTemperature", (double) airTemperature);

            float beanTemperature = S7.GetFloatAt(buffer, 4);
            values.put("beanTemperature", (double) beanTemperature);

            int gas = S7.GetShortAt(buffer, 12);
            values.put("gas", (double) gas);

            double drumPressure = S7.GetShortAt(buffer, 14);
            values.put("drumPressure", drumPressure);

            int drumSpeed = S7.GetShortAt(buffer, 16);
            values.put("drumSpeed", (double) drumSpeed);

            float beanIrTemperature = S7.GetFloatAt(buffer, 30);
            // A reading of exactly zero is treated as absent, so otherTemperature is left out of
            // the map.
            if (beanIrTemperature != 0.0f) {
                values.put("otherTemperature", (double) beanIrTemperature);
            }

        } catch (Exception ex) {
            _log.error("Error reading from PLC DB 4", ex);
        }

        // An exception in the block 4 read is only logged, so this second read still runs.
        try {

            byte[] buffer = new byte[10];
            int errorCode;
            synchronized (this) {
                errorCode = _client.ReadArea(
                        132, DB2, 10,
                        buffer.length, buffer);
            }
            handleError(errorCode, buffer);

            if (errorCode != 0) {
                return values;
            }

            double exhaustTemperatureControl = (double) S7.GetShortAt(buffer, 0);
            values.put("exhaustTemperatureControl", exhaustTemperatureControl);

            // Undoes the +1 applied in setValue: raw 51 reads as 50, and raw 0 reads as −1, which
            // is auto mode.
            double gasControl = (double) S7.GetShortAt(buffer, 4) - 1;
            values.put("gasControl", gasControl);

            double drumPressureControl = (double) S7.GetShortAt(buffer, 6);
            values.put("drumPressureControl", drumPressureControl);

            double drumSpeedControl = (double) S7.GetShortAt(buffer, 8);
            values.put("drumSpeedControl", drumSpeedControl);

        } catch (Exception ex) {
            _log.error("Error reading from PLC DB 2", ex);
        }

        return values;
    }

    @Override
    public String checkVersion(Collection<Channel> channels) {

        // The version word encodes major × 100 + minor: 540 becomes "5.40" and passes, while 539
        // becomes "5.39" and is rejected.
        int plcVersionNr = 0;
        Version version = null;
        try {
            plcVersionNr = getVersion();
            version = new Version(
                    String.format("%d.%d", plcVersionNr / 100, plcVersionNr % 100));
        } catch (Exception ex) {
            _log.error("Error checking Giesen PLC version", ex);
        }

        if (version != null &&
                version.compareTo(NON_LEGACY_VERSION) < 0) {
            _log.warn(MessageFormat.format("{0}: Version {1} (< {2}) not supported!",
                    getClass().getSimpleName(),
                    version,
                    NON_LEGACY_VERSION
            ));

            // A non-null return is the rejection message for the caller. The factory's simple
            // class name is passed through Messages.m_ before it is inserted.
            return Messages.m_("{0}: Version {1} (< {2}) not supported!",
                    Messages.m_(getFactory().getClass().getSimpleName()),
                    version,
                    NON_LEGACY_VERSION);
        }

        if (version != null) {
            _log.info(String.format("Connected to Giesen PLC version %s", version));
        } else {
            _log.info(String.format("Connected to Giesen PLC %s", plcVersionNr));
        }

        return null;
    }

}
