/*
 * Reads and writes roaster values on a controller over Modbus TCP. Each getValues call makes two
 * holding-register reads: one for two float temperatures, and one spanning the airflow, drum speed
 * and gas registers. Each of those three values is reported both as a reading and as its matching
 * control value. setValue writes one of the three control registers, reconnecting first if needed
 * and checking the echoed value, while getMinValue and getMaxValue give each control's range.
 * configure only records channel names for getConfiguredChannels.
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

import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CaparaoSource extends AbstractMeasurementSource implements MeasurementReaderWriter {

    private final Logger logger = LoggerFactory.getLogger(CaparaoSource.class);

    /**
     * One retry per transaction, for both reads and writes.
     */
    private static final int MODBUS_TCP_RETRIES = 1;
    private static final int UNIT_ID = 1;
    /**
     * These addresses are written directly by setValue and are read back through offsets into one
     * block read in getValues.
     */
    private static final int AIRFLOW_REGISTER = 2;
    private static final int DRUM_SPEED_REGISTER = 8;
    private static final int GAS_REGISTER = 14;

    private final TCPMasterConnection _connection;

    /**
     * Empty until configure is called; getValues returns every reading regardless of these names.
     */
    private Set<String> _channelNames = Collections.emptySet();

    public CaparaoSource(MeasurementSourceFactory factory, InetAddress ipAddress) {
        // 502 is the standard Modbus TCP port.
        this(factory, ipAddress, 502);
    }

    public CaparaoSource(MeasurementSourceFactory factory, InetAddress ipAddress, int port) {
        super(factory);
        _connection = new TCPMasterConnection(ipAddress);
        _connection.setPort(port);
        // 300 ms timeout on the TCP connection.
        _connection.setTimeout(300);
    }

    @Override
    public void open() {
        try {
            _connection.connect();
            // Listeners are notified only after a successful connect; a failure is logged and
            // isReady stays false.
            fireStatusChanged();
        } catch (Exception ex) {
            logger.error("Error opening Modbus connection", ex);
        }
    }

    @Override
    public boolean isReady() {
        return _connection.isConnected();
    }

    @Override
    public void configure(Collection<Channel> channels) {
        // Replaces the previous set instead of adding to it; order follows the given channels, and
        // duplicate names collapse into one.
        _channelNames = new LinkedHashSet<String>();
        for (Channel channel : channels) {
            _channelNames.add(channel.getName());
        }
    }

    @Override
    public Double getValue(String channelName) {
        // Each call runs both Modbus reads to return one entry.
        return getValues().get(channelName);
    }

    /** Reads a float stored in two consecutive registers, low word first. */
    private double getDoubleWord(ReadMultipleRegistersResponse response, int index) {
        int lower = response.getRegisterValue(index);
        int higher = response.getRegisterValue(index + 1);
        // For example, low word 0x0000 and high word 0x4348 combine to bits 0x43480000, which
        // decode to 200.0.
        return Float.intBitsToFloat(higher << 16 | lower);
    }

    @Override
    public synchronized Map<String, Double> getValues() {
        if (!isReady()) {
            return Collections.emptyMap();
        }

        try {
            ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
            transaction.setRetries(MODBUS_TCP_RETRIES);

            // Four registers from 58: indices 0 and 1 hold bean temperature and indices 2 and 3
            // hold exhaust temperature, each as a float split over two registers.
            ModbusRequest request = new ReadMultipleRegistersRequest(58, 4);
            request.setUnitID(UNIT_ID);
            transaction.setRequest(request);
            transaction.execute();

            ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();

            Map<String, Double> values = new LinkedHashMap<String, Double>();
            values.put("beanTemperature", getDoubleWord(response, 0));
            values.put("exhaustTemperature", getDoubleWord(response, 2));

            // Thirteen registers from 2 cover registers 2 through 14: index 0 is register 2
            // (airflow), index 6 is register 8 (drum speed) and index 12 is register 14 (gas),
            // which are the same registers setValue writes.
            request = new ReadMultipleRegistersRequest(AIRFLOW_REGISTER, 13);
            request.setUnitID(UNIT_ID);
            transaction.setRequest(request);
            transaction.execute();

            response = (ReadMultipleRegistersResponse) transaction.getResponse();
            Double airflow = Double.valueOf(response.getRegisterValue(0));
            values.put("airflow", airflow);
            // The control entry repeats the value just read, so a value written under a control
            // name can be read back under the same name.
            values.put("airflowControl", airflow);
            Double drumSpeed = Double.valueOf(response.getRegisterValue(6));
            values.put("drumSpeed", drumSpeed);
            values.put("drumSpeedControl", drumSpeed);
            Double gas = Double.valueOf(response.getRegisterValue(12));
            values.put("gas", gas);
            values.put("gasControl", gas);

            return values;

        } catch (Exception ex) {
            // Any failure drops the whole poll, including temperatures already read; listeners are
            // notified only when the connection is no longer up.
            logger.error("Error processing Modbus request", ex);
            if (!isReady()) {
                fireStatusChanged();
            }
            return Collections.emptyMap();
        }
    }

    @Override
    public synchronized void setValue(String field, Double value) {
        // Only the three control names are accepted; any other name throws before any connection
        // work.
        if (!"gasControl".equals(field) && !"airflowControl".equals(field) && !"drumSpeedControl".equals(field)) {
            throw new IllegalArgumentException("Field not supported: " + field);
        }
        // Makes one reconnect attempt when disconnected; if that fails the write is skipped with
        // only a log entry.
        if (!isReady()) {
            open();
            if (!isReady()) {
                logger.error("Failed to write {} value because connecting failed", field);
                return;
            }
        }
        try {
            logger.debug("Write {} value: {}", field, value);
            ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
            transaction.setRetries(MODBUS_TCP_RETRIES);

            // Truncates toward zero, so 55.7 writes 55.
            int newValue = value.intValue();

            int writeRegister;
            // Any name other than the two cases is gasControl, because the check above already
            // rejected every other name.
            switch (field) {
                case "airflowControl":
                    writeRegister = AIRFLOW_REGISTER;
                    break;
                case "drumSpeedControl":
                    writeRegister = DRUM_SPEED_REGISTER;
                    break;
                default:
                    writeRegister = GAS_REGISTER;
                    break;
            }
            WriteSingleRegisterRequest request =
                new WriteSingleRegisterRequest(writeRegister, new SimpleRegister(newValue));
            request.setUnitID(UNIT_ID);
            transaction.setRequest(request);
            transaction.execute();
            WriteSingleRegisterResponse response = (WriteSingleRegisterResponse) transaction.getResponse();

            // The write response echoes the register value; a mismatch raises an IOException that
            // the catch below only logs, so callers are not told the write failed.
            if (response.getRegisterValue() != newValue) {
                throw new IOException(String.format("Error writing %s value", field));
            }

        } catch (Exception ex) {
            logger.error("Error writing to PLC", ex);
        }
    }

    @Override
    public void close() throws IOException {
        logger.info("Close connection");
        _connection.close();
    }

    /**
     * Lower bounds: gas 5, airflow 40, drum speed 30; any other name returns null.
     */
    @Override
    public Double getMinValue(String field) {
        if ("gasControl".equals(field)) {
            return Double.valueOf(5);
        } else if ("airflowControl".equals(field)) {
            return Double.valueOf(40);
        } else if ("drumSpeedControl".equals(field)) {
            return Double.valueOf(30);
        }
        return null;
    }

    /**
     * Upper bounds: gas 100, airflow 100, drum speed 65; any other name returns null.
     */
    @Override
    public Double getMaxValue(String field) {
        if ("gasControl".equals(field)) {
            return Double.valueOf(100);
        } else if ("airflowControl".equals(field)) {
            return Double.valueOf(100);
        } else if ("drumSpeedControl".equals(field)) {
            return Double.valueOf(65);
        }
        return null;
    }

    @Override
    public Set<String> getConfiguredChannels() {
        // Returns the set built by configure itself, not a copy.
        return _channelNames;
    }
}
