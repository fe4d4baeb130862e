/*
 * Polls a Modbus TCP device for roaster measurements and writes three control setpoints back to
 * it. open connects the shared TCPMasterConnection, and isReady reports whether it is connected.
 * getValues then reads one block of 25 holding registers starting at 231 and maps register offsets
 * into a fresh channel-to-value map; getValue runs a full read for a single name. setValue
 * reconnects if needed, writes a single register and checks the echoed value. A failure in open or
 * getValues closes the connection, which fires a status change, and reads return an empty map
 * until the connection is reopened.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusTCPTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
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

public class RceMitsubishiSource extends AbstractMeasurementSource implements MeasurementReaderWriter {

    private final Logger logger = LoggerFactory.getLogger(RceMitsubishiSource.class);

    /**
     * Modbus unit identifier set on every read and write request.
     */
    private static final int UNIT_ID = 1;

    // Holding registers

    private static final int BEAN_TEMPERATURE_REGISTER = 231;
    private static final int EXHAUST_TEMPERATURE_REGISTER = 233;
    private static final int GAS_REGISTER = 255;
    private static final int AIRFLOW_REGISTER = 253;
    private static final int DRUM_SPEED_REGISTER = 250;

    // Read  beanTemperature + exhaustTemperature + gas + airflow + drumSpeed
    private static final int REQUEST_OFFSET = BEAN_TEMPERATURE_REGISTER;
    /**
     * The block spans 231 through 255 inclusive, 255 - 231 + 1 = 25 registers, so one request
     * covers both two-register temperatures and the gas, airflow and drum speed registers; each
     * register's position in the response is its address minus REQUEST_OFFSET.
     */
    private static final int REQUEST_LENGTH = GAS_REGISTER - REQUEST_OFFSET + 1;

    /**
     * Retry count given to each transaction; once the retries are used up, execute throws into the
     * catch blocks of getValues or setValue.
     */
    private static final int MODBUS_TCP_RETRIES = 1;

    private final TCPMasterConnection _connection;

    /**
     * Names from the last configure call; empty until configure runs.
     */
    private Set<String> _channelNames = Collections.emptySet();

    /**
     * Uses 502, the standard Modbus TCP port.
     */
    public RceMitsubishiSource(MeasurementSourceFactory factory, InetAddress ipAddress) {
        this(factory, ipAddress, 502);
    }

    public RceMitsubishiSource(MeasurementSourceFactory factory, InetAddress ipAddress, int port) {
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
            // closeQuietly calls close, so a failed connect also fires a status change, and any
            // IOException from closing is swallowed.
            IOUtils.closeQuietly(this);
        }
    }

    @Override
    public boolean isReady() {
        return _connection.isConnected();
    }

    @Override
    public void configure(Collection<Channel> channels) {
        // A new set replaces the old one, so channels from an earlier call are dropped; order
        // follows the given collection and repeated names collapse into one entry.
        _channelNames = new LinkedHashSet<>();
        for (Channel channel : channels) {
            _channelNames.add(channel.getName());
        }
    }

    @Override
    public Double getValue(String channelName) {
        // Each call performs a full block read; an unknown name or an unready connection yields
        // null.
        return this.getValues().get(channelName);
    }

    /**
     * Scales a raw value in tenths, for example 215 becomes 21.5.
     */
    public double getTemperature(int value) {
        return Double.valueOf(value) / 10d;
    }

    // Combines two consecutive registers (low word first) into a float value
    private double getDoubleWord(ReadMultipleRegistersResponse response, int i) {
        // Example: lower 0x0000 and higher 0x4348 combine to 0x43480000, which
        // Float.intBitsToFloat reads as 200.0.
        int lower = response.getRegisterValue(i);
        int higher = response.getRegisterValue(i + 1);
        int combined = higher << 16 | lower;
        return Float.intBitsToFloat(combined);
    }

    @Override
    public Map<String, Double> getValues() {

        // Without a connection no request is sent and callers get an empty, immutable map.
        if (!isReady()) return Collections.emptyMap();

        try {
            ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
            transaction.setRetries(MODBUS_TCP_RETRIES);

            ModbusRequest request = new ReadMultipleRegistersRequest(REQUEST_OFFSET, REQUEST_LENGTH);
            request.setUnitID(UNIT_ID);
            transaction.setRequest(request);
            transaction.execute();

            ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();

            Map<String, Double> values = new LinkedHashMap<>();

            // Offsets 0 and 1 hold registers 231 and 232, and offsets 2 and 3 hold 233 and 234;
            // each pair is decoded as one float.
            values.put("beanTemperature", getDoubleWord(response, 0));
            values.put("exhaustTemperature", getDoubleWord(response, 2));

            // Gas is register 255 at offset 24 and is used unscaled; the same reading also fills
            // gasControl, so the setpoint channel mirrors the value read back.
            double gas = response.getRegisterValue(GAS_REGISTER - REQUEST_OFFSET);
            values.put("gas", gas );
            values.put("gasControl", gas );

            // Register 253 sits at offset 22.
            double airflow = response.getRegisterValue(AIRFLOW_REGISTER - REQUEST_OFFSET);
            values.put("airflow", airflow );
            values.put("airflowControl", airflow );

            // Register 250 sits at offset 19.
            double drumSpeed = response.getRegisterValue(DRUM_SPEED_REGISTER - REQUEST_OFFSET);
            values.put("drumSpeed", drumSpeed );
            values.put("drumSpeedControl", drumSpeed );

            return values;

        } catch (Exception ex) {
            logger.error("Error processing Modbus request", ex);
            // After closing, isReady is false, so later calls return empty until open or setValue
            // reconnects.
            IOUtils.closeQuietly(this);
            return Collections.emptyMap();
        }
    }

    @Override
    public synchronized void setValue(String field, Double value) {
        int writeRegister;
        // Unsupported fields throw IllegalArgumentException before any connection attempt is made.
        switch (field) {
            case "gasControl":
                writeRegister = GAS_REGISTER;
                break;
            case "airflowControl":
                writeRegister = AIRFLOW_REGISTER;
                break;
            case "drumSpeedControl":
                writeRegister = DRUM_SPEED_REGISTER;
                break;
            default:
                throw new IllegalArgumentException(String.format("Field %s not supported!", field));
        }
        // Unlike getValues, a write tries to reconnect once through open and only logs if that
        // fails.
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
            // intValue truncates toward zero, so 42.9 is written as 42; a null value throws
            // NullPointerException here, which the catch below only logs.
            int newValue = value.intValue();
            WriteSingleRegisterRequest request = new WriteSingleRegisterRequest(
                    writeRegister, new SimpleRegister(newValue));
            request.setUnitID(UNIT_ID);
            transaction.setRequest(request);
            transaction.execute();
            WriteSingleRegisterResponse response = (WriteSingleRegisterResponse) transaction.getResponse();
            // A write-single-register reply echoes the written value; a mismatch becomes an
            // IOException, so it is logged like any other failure and the caller is never told.
            if (response.getRegisterValue() != newValue) {
                throw new IOException(String.format("Error writing %s value", field));
            }
        } catch (Exception ex) {
            // A failed write leaves the connection open.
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
        // Lower bounds for the three writable fields; any other name gives null.
        switch (field) {
            case "gasControl":
                return 5.0;
            case "airflowControl":
                return 20.0;
            case "drumSpeedControl":
                return 9.0;
            default:
                return null;
        }
    }

    @Override
    public Double getMaxValue(String field) {
        // gasControl and airflowControl share an upper bound of 100 and drumSpeedControl is capped
        // at 43; other names give null.
        switch (field) {
            case "gasControl":
            case "airflowControl":
                return 100.0;
            case "drumSpeedControl":
                return 43.0;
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
