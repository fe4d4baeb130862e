/*
 * Polls a Sivetz Click PLC over Modbus TCP, turning holding registers into named readings on each
 * getValues call. open connects and isReady reflects the connection. configure only records
 * whether an airflow channel exists, which decides whether a second register read is made. A
 * failure while polling closes the connection through close, which fires a status change, so the
 * source reports not ready until it is opened again.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.io.ModbusTCPTransaction;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.net.TCPMasterConnection;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Modbus based measurement source for a Sivetz Click roasting machine.
 */
public class SivetzClickPlcSource extends AbstractMeasurementSource {

    private final Logger logger = LoggerFactory.getLogger(SivetzClickPlcSource.class);
    private static final int UNIT_ID = 1;

    private final TCPMasterConnection _connection;
    private boolean _airflowConfigured = false;
    
    public SivetzClickPlcSource(final MeasurementSourceFactory factory, final InetAddress ipAddress) {
        // 502 is the standard Modbus TCP port.
        this(factory, ipAddress, 502);
    }

    public SivetzClickPlcSource(final MeasurementSourceFactory factory, final InetAddress ipAddress, final int port) {
        super(factory);
        _connection = new TCPMasterConnection(ipAddress);
        _connection.setPort(port);
        _connection.setTimeout(300);
    }

    @Override
    public void open() {
        try {
            logger.info("Open connection to {}", _connection.getAddress().getHostAddress());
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
    public void configure(final Collection<Channel> channels) {
        // Only channel names matter here. A channel named airflow enables the airflow register
        // read in getValues.
        _airflowConfigured = (channels.stream().anyMatch(channel -> "airflow".equals(channel.getName())));
    }
    
    @Override
    public Double getValue(String channelName) {
        // Each single-channel lookup performs a full poll of the device.
        return getValues().get(channelName);
    }

    private double getDoubleWord(ReadMultipleRegistersResponse response, int i) {
        // Two consecutive 16-bit registers, low word first, form one 32-bit IEEE 754 float. For
        // example, registers 0x0000 and 0x4120 give 0x41200000, which is 10.0.
        int lower = response.getRegisterValue(i);
        int higher = response.getRegisterValue(i + 1);
        return Float.intBitsToFloat((higher << 16) | lower);
    }

    private void checkWordCount(final ReadMultipleRegistersRequest request, final ReadMultipleRegistersResponse response) throws ModbusException {
        if (request.getWordCount() != response.getWordCount()) {
            throw new ModbusException(String.format("Response/request word count not matching. (request: %d, response: %d)", request.getWordCount(), response.getWordCount()));
        }
    }

    @Override
    public synchronized Map<String, Double> getValues() {
        if (!isReady()) {
            return Collections.emptyMap();
        }
        Map<String, Double> values = new LinkedHashMap<>();
        try {
            ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
            transaction.setRetries(1);

            // Reads twelve words from 0x7000 as six float pairs. Only the pairs at offsets 0, 2, 4
            // and 10 are used.
            ReadMultipleRegistersRequest request = new ReadMultipleRegistersRequest(0x7000, 0x000C);
            request.setUnitID(UNIT_ID);
            transaction.setRequest(request);
            transaction.execute();
            ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();
            checkWordCount(request, response);

            values.put("inletTemperature", getDoubleWord(response, 0));
            values.put("beanTemperature", getDoubleWord(response, 2));
            values.put("exhaustTemperature", getDoubleWord(response, 4));

            values.put("gas", getDoubleWord(response, 10));
            // Without an airflow channel, the poll ends after the first request.
            if (!_airflowConfigured) {
                return values;
            }

            request = new ReadMultipleRegistersRequest(0x03E9, 1);
            request.setUnitID(UNIT_ID);
            transaction.setRequest(request);
            transaction.execute();
            response = (ReadMultipleRegistersResponse) transaction.getResponse();
            // Airflow is one raw register divided by 70, e.g. a register value of 3500 yields
            // 50.0.
            values.put("airflow", (double)response.getRegisterValue(0) / 70);

            checkWordCount(request, response);
        }
        catch (Exception ex) {
            logger.error("Error processing Modbus request", ex);
            // Closing here makes isReady false, so later polls return an empty map until open is
            // called again. Values read before the failure are still returned.
            IOUtils.closeQuietly(this);
        }
        return values;
    }

    @Override
    public void close() throws IOException {
        logger.info("Close connection");
        _connection.close();
        fireStatusChanged();
    }
}
