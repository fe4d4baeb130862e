/*
 * Reads roaster process values from a PLC over the S7 protocol through the Moka7 client. open
 * connects and notifies listeners on success, and isReady follows the client's connected flag.
 * Each getValues call reads one fixed byte range of a data block and decodes six floats from it.
 * open, getValues and close synchronize on the instance, so a read never overlaps a reconnect, and
 * read failures are logged and give an empty map without a status change.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.sourceforge.snap7.moka7.S7;
import net.sourceforge.snap7.moka7.S7Client;

import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BuhlerPlcSource extends AbstractMeasurementSource {

    private final Logger logger = LoggerFactory.getLogger(BuhlerPlcSource.class);

    /**
     * Rack and slot are passed to ConnectTo; DB, LENGTH and the start byte of 8 select the bytes
     * read on each poll.
     */
    private static final int RACK = 0;
    private static final int SLOT = 1;
    private static final int DB = 1604;
    private static final int LENGTH = 28;

    private final InetAddress _ipAddress;
    /**
     * A new client replaces this one on each open; volatile so isReady sees the latest client
     * without taking the lock.
     */
    private volatile S7Client _client;

    public BuhlerPlcSource(MeasurementSourceFactory factory, InetAddress ipAddress) {
        super(factory);
        _ipAddress = ipAddress;
    }

    @Override
    public synchronized void open() {
        try {
            String ip = _ipAddress.getHostAddress();
            _client = new S7Client();
            // A 300 ms receive timeout is set before connecting.
            _client.RecvTimeout = 300;
            int errorCode = _client.ConnectTo(ip, RACK, SLOT);

            // ConnectTo returns 0 on success; any other code is logged with its text, and
            // listeners are not notified.
            if (errorCode == 0) {
                fireStatusChanged();
            } else {
                logger.error("Error connecting to Buhler PLC: {} - {}", errorCode, S7Client.ErrorText(errorCode));
            }
        } catch (Exception ex) {
            logger.error("Error opening PLC connection", ex);
        }
    }

    @Override
    public boolean isReady() {
        // False before the first open and after a failed connect.
        return _client != null && _client.Connected;
    }

    @Override
    public void configure(Collection<Channel> channels) {
    }

    @Override
    public Double getValue(String channelName) {
        // Each call triggers a full block read, so reading several channels costs one read each.
        return getValues().get(channelName);
    }

    @Override
    public synchronized Map<String, Double> getValues() {
        if (isReady()) {
            try {
                byte[] buffer = new byte[LENGTH];
                // Copies 28 bytes starting at byte 8 of data block 1604, so buffer offset 0 is
                // block byte 8, and beanTemperature at offset 8 comes from block byte 16.
                int errorCode = _client.ReadArea(S7.S7AreaDB, DB, 8, LENGTH, buffer);

                if (errorCode == 0) {
                    // The guard avoids building the byte dump string unless trace logging is on.
                    if (logger.isTraceEnabled()) {
                        logger.trace(Arrays.toString(buffer));
                    }

                    Map<String, Double> values = new HashMap<String, Double>();
                    // Each float takes four bytes from its offset; the last, at offset 24, ends at
                    // byte 27, which fills the 28-byte buffer exactly. Bytes 20 to 23 are not
                    // decoded.
                    float drumSpeed = S7.GetFloatAt(buffer, 0);
                    values.put("drumSpeed", Double.valueOf(drumSpeed));

                    float burnerTemperature = S7.GetFloatAt(buffer, 4);
                    values.put("burnerTemperature", Double.valueOf(burnerTemperature));

                    float beanTemperature = S7.GetFloatAt(buffer, 8);
                    values.put("beanTemperature", Double.valueOf(beanTemperature));

                    float drumPressure = S7.GetFloatAt(buffer, 12);
                    values.put("drumPressure", Double.valueOf(drumPressure));

                    float airflow = S7.GetFloatAt(buffer, 16);
                    values.put("airflow", Double.valueOf(airflow));

                    float afterBurnerTemperature = S7.GetFloatAt(buffer, 24);
                    values.put("afterburnerTemperature", Double.valueOf(afterBurnerTemperature));
                    return values;
                }

                // A non-zero read code is logged with its text, and the method then falls through
                // to the empty map.
                logger
                        .error(
                               "Error reading from Buhler PLC: {} - {}",
                               Integer.valueOf(errorCode),
                               S7Client.ErrorText(errorCode));
            } catch (Exception ex) {
                logger.error("Error reading from PLC", ex);
            }
        }
        return Collections.emptyMap();
    }

    @Override
    public synchronized void close() throws IOException {
        // Disconnects and then notifies listeners so they see isReady turn false.
        _client.Disconnect();
        fireStatusChanged();
    }
}
