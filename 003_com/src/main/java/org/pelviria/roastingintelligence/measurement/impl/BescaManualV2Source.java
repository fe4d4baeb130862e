/*
 * Polls two temperatures from the controller over a serial Modbus RTU link. open opens the port
 * and then starts a background thread that keeps the source not ready for a settling period.
 * isReady reflects both the port state and that flag, and getValues will not query until the flag
 * clears. Each poll reads two adjacent holding registers and scales them by a tenth; losing the
 * port during a poll closes the source and notifies listeners.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.net.SerialConnection;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.pelviria.roastingintelligence.model.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BescaManualV2Source extends AbstractMeasurementSource {

    private final Logger logger = LoggerFactory.getLogger(BescaManualV2Source.class);

    /**
     * Times in milliseconds: OPEN_DELAY goes into the serial parameters, TRANS_DELAY is the
     * transaction's pause, READ_TIMEOUT the connection timeout and INIT_TIMEOUT the settle period
     * after open.
     */
    private static final int OPEN_DELAY = 500;
    private static final int TRANS_DELAY = 150;
    private static final int READ_TIMEOUT = 800;
    private static final int INIT_TIMEOUT = 3000;
    private static final int RETRIES = 1;
    private static final int UNIT_ID = 1;
    private static final int BEAN_TEMPERATURE_REGISTER = 45;

    private final SerialConnection _connection;

    /**
     * Written by the init thread and read by polling threads, hence volatile; true only while the
     * settle sleep runs.
     */
    private volatile boolean _initializing;

    public BescaManualV2Source(BescaManualSourceFactory factory, SerialParameters parameters) {
        super(factory);
        // Changes the parameters object passed in by the factory before the connection is built
        // from it.
        parameters.setOpenDelay(OPEN_DELAY);
        _connection = new SerialConnection(parameters);
        _connection.setTimeout(READ_TIMEOUT);
    }

    @Override
    public void open() {
        try {
            logger.info("Open port {}", _connection.getDescriptivePortName());
            _connection.open();
            logger.info("Port open {}", _connection.isOpen());

            // The source stays not ready until INIT_TIMEOUT has passed after opening the port
            Thread initThread = new Thread("BescaV2Init") {

                @Override
                public void run() {
                    try {
                        _initializing = true;
                        Thread.sleep(INIT_TIMEOUT);
                        _initializing = false;
                        logger.info("Port initialized");
                        // Listeners are told the source became ready once the flag drops.
                        fireStatusChanged();
                    } catch (Exception ex) {
                        logger.error("Error initializing", ex);
                        _initializing = false;
                        // On interruption or any other failure the port is closed and listeners
                        // are notified, so isReady turns false.
                        IOUtils.closeQuietly(BescaManualV2Source.this);
                        fireStatusChanged();
                    }
                }
            };
            initThread.start();

        } catch (Exception ex) {
            logger.error("Error opening serial Modbus RTU connection", ex);
            _initializing = false;
            // When opening fails the port is closed quietly and listeners are notified; no init
            // thread is started.
            IOUtils.closeQuietly(this);
            fireStatusChanged();
        }
    }

    @Override
    public void configure(Collection<Channel> channels) {
    }

    @Override
    public boolean isReady() {
        // False while the port is closed and during the settle period after open.
        return _connection.isOpen() && !_initializing;
    }

    @Override
    public Double getValue(String channelName) {
        // Each call runs a full Modbus read of both registers to return one entry, so reading two
        // channels costs two transactions.
        return getValues().get(channelName);
    }

    Double getDoubleValue(int value) {
        // Registers hold tenths of a degree, so a raw 2154 becomes 215.4.
        return Double.valueOf(value / 10d);
    }

    /**
     * Synchronized so concurrent callers never share the serial line during a transaction; each
     * call creates a new transaction with one retry.
     */
    @Override
    public synchronized Map<String, Double> getValues() {
        if (!isReady()) {
            return Collections.emptyMap();
        }

        ModbusSerialTransaction transaction = new ModbusSerialTransaction(_connection);
        transaction.setRetries(RETRIES);
        transaction.setTransDelayMS(TRANS_DELAY);

        Map<String, Double> values = new LinkedHashMap<String, Double>();
        try {
            // One request reads registers 45 and 46: index 0 is bean temperature and index 1 is
            // exhaust temperature. Headless framing is used because RTU frames carry no TCP
            // header.
            ModbusRequest request = new ReadMultipleRegistersRequest(BEAN_TEMPERATURE_REGISTER, 2);
            request.setUnitID(UNIT_ID);
            request.setHeadless();
            transaction.setRequest(request);
            transaction.execute();

            ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();
            values.put("beanTemperature", getDoubleValue(response.getRegisterValue(0)));
            values.put("exhaustTemperature", getDoubleValue(response.getRegisterValue(1)));

        } catch (Exception ex) {
            logger.error("Error processing Modbus request", ex);
            if (!_connection.isOpen()) {
                IOUtils.closeQuietly(this);
                fireStatusChanged();
                return Collections.emptyMap();
            }
        }
        return values;
    }

    @Override
    public void close() throws IOException {
        logger.info("Close port {}", _connection.getDescriptivePortName());
        _connection.close();
    }
}
