/*
 * Polls a PLC over Modbus TCP for roaster measurements and control setpoints, and writes gas and
 * airflow setpoints back. getValues makes two holding-register reads on the shared connection: one
 * over 500 to 530 for measurements and one over 310 and 311 for the control values. It checks each
 * reply's word count and scales every register by a tenth into a fresh map. setValue reconnects if
 * needed, writes a single register scaled by ten and checks the echo. A failure while reading
 * closes the connection, after which reads return an empty map until open or setValue reconnects.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.io.ModbusTCPTransaction;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterRequest;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterResponse;
import com.ghgande.j2mod.modbus.net.TCPMasterConnection;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchuilenburgPlcSource extends AbstractMeasurementSource implements MeasurementReaderWriter {

    private final Logger logger = LoggerFactory.getLogger(SchuilenburgPlcSource.class);

    /**
     * Unit identifier attached to every read and write request.
     */
    private static final int UNIT_ID = 1;

    // Holding registers

    private static final int BEAN_TEMPERATURE_REGISTER = 500;
    private static final int EXHAUST_TEMPERATURE_REGISTER = 501;
    private static final int BURNER_TEMPERATURE_REGISTER = 502;
    private static final int GAS_REGISTER = 510;
    private static final int AIRFLOW_REGISTER = 520;
    private static final int DRUM_SPEED_REGISTER = 521;
    private static final int DRUM_PRESSURE_REGISTER = 530;
    private static final int GAS_CONTROL_REGISTER = 310;
    private static final int AIRFLOW_CONTROL_REGISTER = 311;

    // Registers are read in two requests: the measurement values and,
    // separately, the gas/airflow control values
    private static final int REQUEST_OFFSET = BEAN_TEMPERATURE_REGISTER;
    /**
     * 530 - 500 + 1 = 31 registers, so one request covers bean at offset 0, exhaust 1, burner 2,
     * gas 10, airflow 20, drum speed 21 and drum pressure 30; the registers in between are read
     * and ignored.
     */
    private static final int REQUEST_LENGTH = DRUM_PRESSURE_REGISTER - REQUEST_OFFSET + 1;
    private static final int REQUEST2_OFFSET = GAS_CONTROL_REGISTER;
    /**
     * Covers 310 and 311, with gasControl at offset 0 and airflowControl at offset 1.
     */
    private static final int REQUEST2_LENGTH = 2;

    /**
     * One retry per transaction; within getValues the same transaction object carries both reads.
     */
    private static final int MODBUS_TCP_RETRIES = 1;

    private final TCPMasterConnection _connection;

    /**
     * Empty until configure is called.
     */
    private Set<String> _channelNames = Collections.emptySet();

    public SchuilenburgPlcSource(MeasurementSourceFactory factory, InetAddress ipAddress) {
        // 502 is the standard Modbus TCP port.
        this(factory, ipAddress, 502);
    }

    public SchuilenburgPlcSource(MeasurementSourceFactory factory, InetAddress ipAddress, int port) {
        super(factory);
        _connection = new TCPMasterConnection(ipAddress);
        _connection.setPort(port);
        // Timeout of 300 ms for the connection's socket operations.
        _connection.setTimeout(300);
    }

    @Override
    public void open() {
        logger.info("Open connection to {}:{}", _connection.getAddress(), _connection.getPort());
        try {
            _connection.connect();
            fireStatusChanged();
        } catch (Exception ex) {
            logger.error("Error opening Modbus connection", ex);
            // closeQuietly invokes close, which also fires a status change and swallows any
            // IOException from closing.
            IOUtils.closeQuietly(this);
        }
    }

    @Override
    public boolean isReady() {
        return _connection.isConnected();
    }

    @Override
    public void configure(Collection<Channel> channels) {
        // Replaces the previous set; order follows the given channels and duplicate names collapse
        // into one entry.
        _channelNames = new LinkedHashSet<String>();
        for (Channel channel : channels) {
            _channelNames.add(channel.getName());
        }
    }

    @Override
    public Double getValue(String channelName) {
        // Each lookup performs both reads; a missing name or an unready connection gives null.
        return this.getValues().get(channelName);
    }

    /**
     * Converts tenths to units, for example 1875 becomes 187.5.
     */
    public double getDoubleValue(int value) {
        return Double.valueOf(value) / 10d;
    }

    /**
     * A reply with a different register count than requested would shift or miss offsets, so it is
     * rejected as a ModbusException, which getValues handles like any other failure.
     */
    private void checkWordCount(ReadMultipleRegistersRequest request, ReadMultipleRegistersResponse response)
            throws ModbusException {
        if (request.getWordCount() != response.getWordCount()) {
            throw new ModbusException(String.format("Response/request word count not matching. (request: %d, response: %d)",
                    request.getWordCount(), response.getWordCount()));
        }
    }

    @Override
    public Map<String, Double> getValues() {

        // Nothing is sent while disconnected, and the result is an empty, immutable map.
        if (!isReady()) return Collections.emptyMap();

        Map<String, Double> values = new LinkedHashMap<String, Double>();

        try {
            ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
            transaction.setRetries(MODBUS_TCP_RETRIES);

            ReadMultipleRegistersRequest request = new ReadMultipleRegistersRequest(REQUEST_OFFSET, REQUEST_LENGTH);
            request.setUnitID(UNIT_ID);
            transaction.setRequest(request);
            transaction.execute();

            ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();

            // Checked before any offset is read from the response.
            this.checkWordCount(request, response);

            values.put("beanTemperature", getDoubleValue(response.getRegisterValue(BEAN_TEMPERATURE_REGISTER - REQUEST_OFFSET)));
            values.put("exhaustTemperature", getDoubleValue(response.getRegisterValue(EXHAUST_TEMPERATURE_REGISTER - REQUEST_OFFSET)));
            values.put("burnerTemperature", getDoubleValue(response.getRegisterValue(BURNER_TEMPERATURE_REGISTER - REQUEST_OFFSET)));
            values.put("gas", getDoubleValue(response.getRegisterValue(GAS_REGISTER - REQUEST_OFFSET)));
            values.put("airflow", getDoubleValue(response.getRegisterValue(AIRFLOW_REGISTER - REQUEST_OFFSET)));
            values.put("drumSpeed", getDoubleValue(response.getRegisterValue(DRUM_SPEED_REGISTER - REQUEST_OFFSET)));
            values.put("drumPressure", getDoubleValue(response.getRegisterValue(DRUM_PRESSURE_REGISTER - REQUEST_OFFSET)));

            // The request variable is reused, so checkWordCount compares the second reply against
            // the second request.
            request = new ReadMultipleRegistersRequest(REQUEST2_OFFSET, REQUEST2_LENGTH);
            request.setUnitID(UNIT_ID);
            transaction.setRequest(request);
            transaction.execute();

            response = (ReadMultipleRegistersResponse) transaction.getResponse();

            this.checkWordCount(request, response);

            values.put("gasControl", getDoubleValue(response.getRegisterValue(GAS_CONTROL_REGISTER - REQUEST2_OFFSET)));
            values.put("airflowControl", getDoubleValue(response.getRegisterValue(AIRFLOW_CONTROL_REGISTER - REQUEST2_OFFSET)));

        } catch (Exception ex) {
            // Partial results survive: if the second read fails, the returned map still holds the
            // seven values from the first read.
            logger.error("Error processing Modbus request", ex);
            // Closing makes isReady false, so later calls return empty until a reconnect.
            IOUtils.closeQuietly(this);
        }

        return values;
    }

    @Override
    public synchronized void setValue(String field, Double value) {
        int writeRegister;
        // Only the two control registers are writable; any other field throws
        // IllegalArgumentException before a connection attempt.
        switch (field) {
            case "gasControl":
                writeRegister = GAS_CONTROL_REGISTER;
                break;
            case "airflowControl":
                writeRegister = AIRFLOW_CONTROL_REGISTER;
                break;
            default:
                throw new IllegalArgumentException(String.format("Field %s not supported!", field));
        }
        // A write tries one reconnect through open and only logs if that fails.
        if (!isReady()) {
            open();
            if(!isReady()) {
                logger.error("Failed to write {} value because connecting failed", field);
                return;
            }
        }
        try {
            logger.debug("Write {} value: {}", field, value);
            ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
            transaction.setRetries(MODBUS_TCP_RETRIES);
            // The device stores tenths, so the setpoint is truncated to an integer and then
            // scaled: 55.7 becomes 55 and is written as 550. A null value throws
            // NullPointerException here, which the catch only logs.
            int newValue = value.intValue() * 10;
            WriteSingleRegisterRequest request = new WriteSingleRegisterRequest(
                    writeRegister, new SimpleRegister(newValue));
            request.setUnitID(UNIT_ID);
            transaction.setRequest(request);
            transaction.execute();
            WriteSingleRegisterResponse response = (WriteSingleRegisterResponse) transaction.getResponse();
            // The reply echoes the stored value; a mismatch becomes an IOException, so it is
            // logged with other write failures and never reaches the caller.
            if (response.getRegisterValue() != newValue) {
                throw new IOException(String.format("Error writing %s value", field));
            }
        } catch (Exception ex) {
            // Unlike a read failure, a failed write leaves the connection open.
            logger.error("Error writing to PLC", ex);
        }
    }

    @Override
    public void close() throws IOException {
        logger.info("Close connection");
        _connection.close();
        fireStatusChanged();
    }

    @Override
    public Double getMinValue(String field) {
        // Together with getMaxValue, both control fields accept 0 to 100; other names give null.
        switch (field) {
            case "gasControl":
            case "airflowControl":
                return 0.0;
            default:
                return null;
        }
    }

    @Override
    public Double getMaxValue(String field) {
        switch (field) {
            case "gasControl":
            case "airflowControl":
                return 100.0;
            default:
                return null;
        }
    }

    @Override
    public Set<String> getConfiguredChannels() {
        // Returns the live set from configure, not a copy.
        return _channelNames;
    }

}
