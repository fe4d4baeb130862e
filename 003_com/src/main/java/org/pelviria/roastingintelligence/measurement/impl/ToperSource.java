/*
 * Polls a Toper roaster over Modbus TCP for bean and exhaust temperature, reading three registers
 * per getValues call and dividing each by ten. The source is connected by open and reports ready
 * while the Modbus connection is up. It ignores channel configuration and returns an empty map
 * whenever it is not connected or a poll fails.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusTCPTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.net.TCPMasterConnection;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Modbus based measurement source for Toper roasting machines.
 */
public class ToperSource extends AbstractMeasurementSource {

    private final Logger logger = LoggerFactory.getLogger(ToperSource.class);

    private static final int UNIT_ID = 1;
    private static final int BEAN_TEMPERATURE_REGISTER = 0;

    private final TCPMasterConnection _connection;

    public ToperSource(final MeasurementSourceFactory factory, final InetAddress ipAddress) {
        // 502 is the standard Modbus TCP port.
        this(factory, ipAddress, 502);
    }

    public ToperSource(final MeasurementSourceFactory factory, final InetAddress ipAddress, final int port) {
        super(factory);
        _connection = new TCPMasterConnection(ipAddress);
        _connection.setPort(port);
        _connection.setTimeout(300);
    }

    @Override
    public void open() {
        try {
            logger.info("Open connection to {}", _connection.getAddress());
            _connection.connect();
            fireStatusChanged();
        }
        catch (Exception ex) {
            logger.error("Error opening Modbus connection", ex);
        }
    }

    @Override
    public boolean isReady() {
        return _connection.isConnected();
    }

    @Override
    public void configure(final Collection<Channel> channels) {// NOSONAR
    }

    @Override
    public Double getValue(final String channelName) {
        // Each lookup polls the device again. Channel names other than the two temperatures yield
        // null.
        return getValues().get(channelName);
    }

    Double getTemperature(final int value) {
        // Divides by ten, so a raw register value of 2153 becomes 215.3.
        return value / 10d;
    }

    @Override
    public Map<String, Double> getValues() {
        if (!isReady()) {
            return Collections.emptyMap();
        }
        try {
            ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
            // Reads registers 0 to 2, and the middle register is not used.
            ModbusRequest request = new ReadMultipleRegistersRequest(BEAN_TEMPERATURE_REGISTER, 3);
            request.setUnitID(UNIT_ID);
            transaction.setRequest(request);
            transaction.execute();
            ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();

            Map<String, Double> values = new LinkedHashMap<>();
            values.put("beanTemperature", getTemperature(response.getRegisterValue(0)));
            values.put("exhaustTemperature", getTemperature(response.getRegisterValue(2)));
            return values;
        }
        catch (Exception ex) {
            logger.error("Error processing Modbus request", ex);
            // The connection is closed and a status change fired only when the failure left it
            // disconnected. A failure on a live connection keeps it open for the next poll.
            if (!_connection.isConnected()) {
                _connection.close();
                fireStatusChanged();
            }
            return Collections.emptyMap();
        }
    }

    @Override
    public void close() throws IOException {
        logger.info("Close connection");
        _connection.close();
    }
}
