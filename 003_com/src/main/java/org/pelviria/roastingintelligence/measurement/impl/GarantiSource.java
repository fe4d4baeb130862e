/*
 * Polls two thermocouple amplifiers on one serial Modbus RTU line, the bean device at slave id 1
 * and the exhaust device at slave id 2. It reads one holding register from each and reports it in
 * tenths. configure keeps only channels with a known slave id, and getValues reuses one
 * transaction, changing only the request's unit id per channel. A Modbus error skips one device,
 * but if the port has closed, the whole poll returns empty.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.net.SerialConnection;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Source for the Garanti thermocouple amplifiers via Modbus RTU.
 */
public class GarantiSource extends AbstractMeasurementSource {

    private final Logger logger = LoggerFactory.getLogger(GarantiSource.class);

    /**
     * Pause between transactions and read timeout, both in milliseconds, and the retry count for
     * each request.
     */
    private static final int TRANS_DELAY = 50;
    private static final int READ_TIMEOUT = 500;
    private static final int MODBUS_RETRIES = 2;
    // modbus slave address configured for the first device (bean temperature):
    private static final int BEAN_TEMPERATURE_SLAVE_ID = 1;
    // modbus slave address configured for the second device (exhaust temperature):
    private static final int EXHAUST_TEMPERATURE_SLAVE_ID = 2;
    private static final int TEMPERATURE_REGISTER = 0x1000;

    private final SerialConnection _connection;
    private final Collection<Channel> _channels = new ArrayList<>();
    /**
     * Channel name to slave id; configure drops any channel not listed here.
     */
    private final Map<String, Integer> _unitIds = new HashMap<>();

    public GarantiSource(MeasurementSourceFactory factory, SerialParameters parameters) {
        super(factory);
        _connection = new SerialConnection(parameters);
        // The timeout is set here and again after each successful open.
        _connection.setTimeout(READ_TIMEOUT);
        // set unit Id for channels:
        _unitIds.put("exhaustTemperature", EXHAUST_TEMPERATURE_SLAVE_ID);
        _unitIds.put("beanTemperature", BEAN_TEMPERATURE_SLAVE_ID);
    }

    @Override
    public void open() {
        try {
            _connection.open();
            _connection.setTimeout(READ_TIMEOUT);
            fireStatusChanged();
        } catch (Exception ex) {
            // The error is not rethrown; closing the port afterwards keeps isReady false.
            logger.error("Error opening serial Modbus RTU connection", ex);
            _connection.close();
        }
    }

    /**
     * Replaces earlier channels with clones of those that have a slave id; synchronized against a
     * running getValues.
     */
    @Override
    public synchronized void configure(Collection<Channel> channels) {
        _channels.clear();
        for (Channel channel : channels) {
            if (_unitIds.containsKey(channel.getName())) {
                _channels.add(channel.clone());
            }
        }
    }

    @Override
    public boolean isReady() {
        return _connection.isOpen();
    }

    @Override
    public Double getValue(String channelName) {
        return getValues().get(channelName);
    }

    /**
     * Package-private scaling from tenths: raw 1234 becomes 123.4.
     */
    Double getDoubleValue(int value) {
        return value / 10d;
    }

    @Override
    public synchronized Map<String, Double> getValues() {
        // No transaction is attempted while the port is closed; the caller gets an empty map.
        if (!isReady()) {
            return Collections.emptyMap();
        }
        // transaction object:
        ModbusSerialTransaction transaction = new ModbusSerialTransaction(_connection);
        transaction.setRetries(MODBUS_RETRIES);
        transaction.setTransDelayMS(TRANS_DELAY);
        Map<String, Double> values = new LinkedHashMap<>();
        for (Channel channel : _channels) {
            try {
                // read holding registers:
                ModbusRequest request = new ReadMultipleRegistersRequest(TEMPERATURE_REGISTER, 1);
                request.setUnitID(_unitIds.get(channel.getName()));
                request.setHeadless();
                transaction.setRequest(request);
                transaction.execute();
                ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();
                values.put(channel.getName(), getDoubleValue(response.getRegisterValue(0)));
            } catch (ModbusException ex) {
                // Only ModbusException is caught, so any other exception ends the poll and reaches
                // the caller; a Modbus error on a still-open port just leaves that channel out.
                logger.error("Error processing Modbus request (unit {})", _unitIds.get(channel.getName()), ex);
                // A closed port ends the poll: the source closes, listeners are notified and
                // values from earlier channels are discarded.
                if (!_connection.isOpen()) {
                    IOUtils.closeQuietly(this);
                    fireStatusChanged();
                    return Collections.emptyMap();
                }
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
