/*
 * Reads and writes roaster values on a Siemens S7 PLC through moka7, all within data block 6.
 * getValues reads two byte ranges of that block, one with the temperatures, drum pressure and drum
 * speed and the other with the gas setting and the drum pressure setpoint, and decodes each field
 * by its offset inside the buffer. setValue encodes one control field as a 2-byte short or a
 * 4-byte float, writes it, reads it back and repeats up to three times until the read-back
 * matches. Each call on the inherited client is wrapped in synchronized(this), but the methods as
 * a whole are not, so calls from different threads can interleave between client calls.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.sourceforge.snap7.moka7.S7;

import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CogenV2Source extends AbstractSiemensS7Source implements MeasurementReaderWriter {

    private final Logger logger = LoggerFactory.getLogger(CogenV2Source.class);

    // S7 area code for data blocks
    private static final int AREA_DB = 132;

    /**
     * Number of the data block that every read and write addresses.
     */
    private static final int DB = 6;

    /**
     * Byte offsets within data block 6; temperatures, pressures and drum speed are 4-byte floats,
     * while gas control is a 2-byte short.
     */
    private static final int BEAN_TEMPERATURE_OFFSET = 400;
    private static final int DRUM_TEMPERATURE_OFFSET = 404;
    private static final int DRUM_PRESSURE_OFFSET = 412;
    private static final int DRUM_SPEED_CONTROL_OFFSET = 464;
    private static final int GAS_CONTROL_OFFSET = 544;
    private static final int DRUM_PRESSURE_CONTROL_OFFSET = 558;

    // Request 1 starts at BEAN_TEMPERATURE_OFFSET
    // and ends at the end of the DRUM_SPEED_CONTROL_OFFSET value
    private static final int OFFSET_REQUEST1 = BEAN_TEMPERATURE_OFFSET;
    /**
     * 464 - 400 + 4 = 68 bytes, from bean temperature to the last byte of the drum speed float.
     */
    private static final int LENGTH_REQUEST1 = DRUM_SPEED_CONTROL_OFFSET - OFFSET_REQUEST1 + Float.BYTES;

    // Request 2 starts at GAS_CONTROL_OFFSET
    // and ends at the end of the DRUM_PRESSURE_CONTROL_OFFSET value
    private static final int OFFSET_REQUEST2 = GAS_CONTROL_OFFSET;
    /**
     * 558 - 544 + 4 = 18 bytes, from the gas short to the end of the drum pressure setpoint float.
     */
    private static final int LENGTH_REQUEST2 = DRUM_PRESSURE_CONTROL_OFFSET - OFFSET_REQUEST2 + Float.BYTES;

    /**
     * Filled by configure and returned as-is by getConfiguredChannels; being a HashSet, it keeps
     * no order.
     */
    private final HashSet<String> configuredValues = new HashSet<>();

    public CogenV2Source(MeasurementSourceFactory factory, InetAddress ipAddress) {
        super(factory, ipAddress);
    }


    @Override
    public Double getMinValue(String field) {
        switch (field) {
            case "gasControl":
                return 1d;
            case "drumPressureControl":
            case "drumSpeedControl":
                return 0d;
            default:
                return null;
        }
    }

    @Override
    public Double getMaxValue(String field) {
        switch (field) {
            case "gasControl":
                return 10d;
            case "drumPressureControl":
                return 300d;
            case "drumSpeedControl":
                return 69d;
            default:
                return null;
        }
    }

    @Override
    public void setValue(String field, Double newValue) {
        final int offset;
        final int nrOfBytes;

        // Picks both where the field lives and how wide it is; unknown fields throw before any
        // connection attempt.
        switch (field) {
            case "gasControl":
                offset = GAS_CONTROL_OFFSET;
                nrOfBytes = Short.BYTES;
                break;
            case "drumPressureControl":
                offset = DRUM_PRESSURE_CONTROL_OFFSET;
                nrOfBytes = Float.BYTES;
                break;
            case "drumSpeedControl":
                offset = DRUM_SPEED_CONTROL_OFFSET;
                nrOfBytes = Float.BYTES;
                break;
            default:
                throw new IllegalArgumentException("Field not supported: " + field);
        }

        if (!isReady()) {
            // Reconnects on demand; if that fails the write is dropped with a log entry and no
            // exception.
            open();
            if (!isReady()) {
                logger.error("Failed to write {} value because connecting failed", field);
                return;
            }
        }
        try {
            byte[] buffer = new byte[nrOfBytes];
            // Gas is written as a whole number, since intValue truncates (4.7 becomes 4); the
            // other fields are narrowed to float.
            switch (nrOfBytes) {
                case Short.BYTES:
                    S7.SetShortAt(buffer, 0, newValue.intValue());
                    break;
                case Float.BYTES:
                    S7.SetFloatAt(buffer, 0, newValue.floatValue());
                    break;
                default:
                    throw new IllegalStateException("Unexpected number of bytes: " + nrOfBytes);
            }
            int attempts = 3;
            boolean writeSuccessful = false;
            // Each attempt writes and then reads back the same bytes; the loop stops at the first
            // attempt whose read-back equals newValue, after at most three.
            for (int i = 0; !writeSuccessful && i < attempts; i++) {
                int errorCode;
                synchronized (this) {
                    errorCode = _client.WriteArea(AREA_DB, DB, offset, buffer.length, buffer);
                }
                handleError(errorCode, buffer);

                byte[] readBuffer = new byte[nrOfBytes];
                synchronized (this) {
                    errorCode = _client.ReadArea(AREA_DB, DB, offset, readBuffer.length, readBuffer);
                }
                handleError(errorCode, readBuffer);

                // The read-back is decoded the same way the value was encoded, then widened to
                // double.
                double readValue = (nrOfBytes == Float.BYTES) ? S7.GetFloatAt(readBuffer, 0) : S7.GetShortAt(readBuffer, 0);
                // newValue is unboxed and compared exactly, so a gas value of 5.0 matches a
                // read-back short of 5.
                writeSuccessful = (newValue == readValue);
                if (! writeSuccessful) {
                    logger.warn("Failed attempts to write gas control value: {}", i + 1);
                    if (i == attempts - 1) {
                        logger.error("Could not write {} control value: {}", field, newValue);
                    }
                }
            }
        } catch (Exception ex) {
            logger.error("Error writing to PLC", ex);
        }

    }

    @Override
    public void configure(Collection<Channel> channels) {
        // Clears and refills the same set, so a set returned earlier by getConfiguredChannels
        // changes with it.
        this.configuredValues.clear();
        for (Channel channel : channels) {
            this.configuredValues.add(channel.getName());
        }
    }


    @Override
    public Set<String> getConfiguredChannels() {
        return configuredValues;
    }



    @Override
    public Map<String, Double> getValues() {
        // Without a connection nothing is read and the map is empty.
        if (!isReady()) {
            return Collections.emptyMap();
        }
        // Values decoded from the first read stay in the map even if the second read fails.
        Map<String, Double> values = new HashMap<>();
        try {
            byte[] buffer = new byte[LENGTH_REQUEST1];
            int errorCode;
            synchronized (this) {
                errorCode = _client.ReadArea(AREA_DB, DB, OFFSET_REQUEST1, LENGTH_REQUEST1, buffer);
            }
            handleError(errorCode, buffer);
            // A non-zero code from the first read returns the still-empty map and skips the second
            // read.
            if (errorCode != 0) {
                return values;
            }

            // Offsets are relative to the buffer start: bean temperature 0, drum temperature 4,
            // drum pressure 12, drum speed 64.
            values.put("beanTemperature", (double) S7.GetFloatAt(buffer, BEAN_TEMPERATURE_OFFSET - OFFSET_REQUEST1));
            values.put("drumTemperature", (double) S7.GetFloatAt(buffer, DRUM_TEMPERATURE_OFFSET - OFFSET_REQUEST1));
            values.put("drumPressure", (double) S7.GetFloatAt(buffer, DRUM_PRESSURE_OFFSET - OFFSET_REQUEST1));

            double drumSpeed = S7.GetFloatAt(buffer, DRUM_SPEED_CONTROL_OFFSET - OFFSET_REQUEST1);
            values.put("drumSpeed", drumSpeed);
            values.put("drumSpeedControl", drumSpeed);

        } catch (Exception ex) {
            // An exception here is logged and the second read is still attempted.
            logger.error("Error reading from PLC DB {}", DB, ex);
        }

        try {
            byte[] buffer = new byte[LENGTH_REQUEST2];
            int errorCode;
            synchronized (this) {
                errorCode = _client.ReadArea(AREA_DB, DB, OFFSET_REQUEST2, LENGTH_REQUEST2, buffer);
            }
            handleError(errorCode, buffer);
            // On failure the map keeps whatever the first read produced.
            if (errorCode != 0) {
                return values;
            }

            // Gas is the short at buffer index 0 and the drum pressure setpoint the float at 558 -
            // 544 = 14.
            int gas = S7.GetShortAt(buffer, GAS_CONTROL_OFFSET - OFFSET_REQUEST2);
            values.put("gas", (double) gas);
            values.put("gasControl", (double) gas);
            values.put("drumPressureControl", (double) S7.GetFloatAt(buffer, DRUM_PRESSURE_CONTROL_OFFSET - OFFSET_REQUEST2));

        } catch (Exception ex) {
            logger.error("Error reading from PLC DB {}", DB, ex);
        }

        // May hold all fields, only the first read's fields, or none, depending on which reads
        // succeeded.
        return values;
    }

}
