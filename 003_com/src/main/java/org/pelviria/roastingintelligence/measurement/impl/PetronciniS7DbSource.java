/*
 * Reads one S7 data block from a Petroncini PLC in a single transfer and decodes bean, burner and
 * exhaust temperatures plus gas, airflow and drum speed from fixed byte offsets. The channel
 * configuration does not change what is read.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.sourceforge.snap7.moka7.S7;

import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Communication with the PLC of a Petroncini roaster via S7 data blocks
 */
public class PetronciniS7DbSource extends AbstractSiemensS7Source {

    private final Logger logger = LoggerFactory.getLogger(PetronciniS7DbSource.class);

    private static final int SLOT = 1;
    /**
     * Block number and the byte offsets below describe where each value sits in that block.
     */
    private static final int DB = 31;
    /**
     * Temperatures are 4-byte floats at 0, 4 and 8; gas, airflow and drum speed are 2-byte words
     * at 32, 34 and 36.
     */
    private static final int BEAN_TEMPERATURE_OFFSET = 0;
    private static final int BURNER_TEMPERATURE_OFFSET = 4;
    private static final int EXHAUST_TEMPERATURE_OFFSET = 8;
    private static final int GAS_OFFSET = 32;
    private static final int AIRFLOW_OFFSET = 34;
    private static final int DRUM_SPEED_OFFSET = 36;

    public PetronciniS7DbSource(MeasurementSourceFactory factory, InetAddress inetAddress) {
        super(factory, inetAddress, SLOT);
    }

    @Override
    public void configure(Collection<Channel> channels) {
        // nothing to do here
    }

    @Override
    public synchronized Map<String, Double> getValues() {
        // When not connected it returns an empty map at once instead of trying to connect.
        if (!isReady()){
            return Collections.emptyMap();
        }

        Map<String, Double> values = new HashMap<>();
        try {
            // 38 bytes cover the last field: the drum speed word starts at 36 and ends at 36 + 2 =
            // 38.
            byte[] buffer = new byte[38];
            int errorCode;
            synchronized (this) {
                errorCode = _client.ReadArea(S7.S7AreaDB, DB, 0, buffer.length, buffer);
            }
            // The error code is checked before any value is decoded from the buffer.
            handleError(errorCode, buffer);

            float beanTemperature = S7.GetFloatAt(buffer, BEAN_TEMPERATURE_OFFSET);
            values.put("beanTemperature", (double) beanTemperature);

            float burnerTemperature = S7.GetFloatAt(buffer, BURNER_TEMPERATURE_OFFSET);
            values.put("burnerTemperature", (double) burnerTemperature);

            float exhaustTemperature = S7.GetFloatAt(buffer, EXHAUST_TEMPERATURE_OFFSET);
            values.put("exhaustTemperature", (double) exhaustTemperature);

            int gas = S7.GetWordAt(buffer, GAS_OFFSET);
            values.put("gas", (double) gas);

            int airflow = S7.GetWordAt(buffer, AIRFLOW_OFFSET);
            values.put("airflow", (double) airflow);

            int drumSpeed = S7.GetWordAt(buffer, DRUM_SPEED_OFFSET);
            values.put("drumSpeed", (double) drumSpeed);

        } catch (Exception ex) {
            // Values stored before the exception stay in the returned map, so a failure can give
            // back a partial result.
            logger.error("Error reading from PLC DB {}", DB, ex);
        }
        return values;
    }
}
