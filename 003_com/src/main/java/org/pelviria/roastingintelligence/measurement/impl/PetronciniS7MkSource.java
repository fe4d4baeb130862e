/*
 * Reads three temperatures from the merker (MK) memory area of an S7 PLC, using the moka7 client
 * held by AbstractSiemensS7Source. The constructor fixes where the read starts and where each
 * temperature sits inside a six-byte read. getValues returns the temperatures keyed by measure
 * name. It returns an empty map when the source is not ready, and may return a partial map when a
 * read fails.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.sourceforge.snap7.moka7.S7;

import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PetronciniS7MkSource extends AbstractSiemensS7Source {

    private final Logger logger = LoggerFactory.getLogger(PetronciniS7MkSource.class);

    /**
     * Passed to the base class constructor as the S7 slot, the same for every instance.
     */
    private static final int SLOT = 1;

    /**
     * _offset is the first MK byte read; the other three are positions inside the six-byte buffer,
     * not MK addresses, so each must be 0 to 4 for a whole word to fit. With the factory's 32, 0,
     * 2, 4, bean comes from MK bytes 32-33, exhaust from 34-35 and burner from 36-37.
     */
    private final int _offset, _beanTempOffset,_exhaustTempOffset,_burnerTempOffset;
    public PetronciniS7MkSource(MeasurementSourceFactory factory, InetAddress ipAddress, int offset, int beanTempOffset,int exhaustTempOffset,int burnerTempOffset) {
        super(factory, ipAddress, SLOT);
        _offset = offset;
        _beanTempOffset=beanTempOffset;
        _exhaustTempOffset=exhaustTempOffset;
        _burnerTempOffset=burnerTempOffset;
    }

    @Override
    public synchronized Map<String, Double> getValues() {
        if (!isReady()) {
            return Collections.emptyMap();
        }
        int errorCode;
        Map<String, Double> values = new HashMap<>();
        try {
            byte[] buffer = new byte[6];
            synchronized (this) {
                // The DB number argument only matters for data-block reads, so 0 is passed for the
                // MK area.
                errorCode = _client.ReadArea(S7.S7AreaMK, 0, _offset, buffer.length, buffer);
            }
            handleError(errorCode, buffer);
            // each temperature is a big-endian word (2 bytes) at its configured offset
            int beanTemperature = S7.GetWordAt(buffer,_beanTempOffset);
            // The raw word is stored unscaled as an unsigned 16-bit value from 0 to 65535; bytes
            // 0x00, 0xC8 become 200.0.
            values.put("beanTemperature", (double) beanTemperature);

            int exhaustTemperature = S7.GetWordAt(buffer,_exhaustTempOffset);
            values.put("exhaustTemperature",(double)exhaustTemperature);

            int burnerTemperature = S7.GetWordAt(buffer,_burnerTempOffset);
            values.put("burnerTemperature",(double)burnerTemperature);
        } catch (Exception ex) {
            // If handleError or a word read throws, the map keeps only the values put before that
            // point, possibly none.
            logger.error("Error reading from PLC", ex);
        }
        return values;
    }

}
