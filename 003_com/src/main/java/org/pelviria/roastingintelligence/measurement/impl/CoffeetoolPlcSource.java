/*
 * Reads and writes a roaster PLC over Modbus TCP, where twelve holding registers from address 0
 * hold six 32-bit floats: three temperatures plus gas, airflow and drum speed. open connects,
 * getValues runs one read transaction per call and maps each float pair to channel names, and
 * setValue writes one float pair to the register of a control field. getValues and setValue are
 * synchronized on the instance, so their transactions do not interleave on the shared connection.
 * A failed read closes the connection, and getValues then returns an empty map until open runs
 * again, which setValue does on its own.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.ghgande.j2mod.modbus.io.ModbusTCPTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.msg.WriteMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.WriteMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.net.TCPMasterConnection;
import com.ghgande.j2mod.modbus.procimg.Register;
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

public class CoffeetoolPlcSource extends AbstractMeasurementSource implements MeasurementReaderWriter {

    /**
     * Passed to setRetries on every transaction, both reads and writes.
     */
    private static final int MODBUS_TCP_RETRIES = 1;
    /**
     * Start addresses of the two-register floats written by setValue; getValues reaches the same
     * floats at response indexes 6, 8 and 10 because its read begins at address 0.
     */
    private static final int GAS_REGISTER = 6;
    private static final int AIRFLOW_REGISTER = 8;
    private static final int DRUM_SPEED_REGISTER = 10;

    private final Logger logger = LoggerFactory.getLogger(CoffeetoolPlcSource.class);
    /**
     * One connection shared by reads and writes; the constructor leaves it unconnected and only
     * open connects it.
     */
    private final TCPMasterConnection _connection;
    /**
     * Empty until configure runs; getConfiguredChannels hands out this set itself.
     */
    private Set<String> _channelNames = Collections.emptySet();

    public CoffeetoolPlcSource(MeasurementSourceFactory factory, InetAddress ipAddress) {
        // 502 is the standard Modbus TCP port.
        this(factory, ipAddress, 502);
    }

    public CoffeetoolPlcSource(MeasurementSourceFactory factory, InetAddress ipAddress, int port) {
        super(factory);
        _connection = new TCPMasterConnection(ipAddress);
        _connection.setPort(port);
        // The j2mod timeout is in milliseconds, so each exchange waits at most 300 ms.
        _connection.setTimeout(300);
    }

    @Override
    public void open() {
        try {
            logger.info("Open connection to {}", _connection.getAddress());
            // Connection failures are logged and swallowed, so callers learn the outcome from
            // isReady; listeners are notified only on success.
            _connection.connect();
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
        // A fresh set replaces the old one, so a set returned earlier is left unchanged; order
        // follows the channel collection and duplicate names collapse.
        _channelNames = new LinkedHashSet<>();
        for (Channel channel : channels) {
            _channelNames.add(channel.getName());
        }
    }


    @Override
    public Set<String> getConfiguredChannels() {
        return _channelNames;
    }

    /**
     * One unit for the whole source, so gas, airflow and drum speed values also report Celsius.
     */
    public Unit getUnit() {
        return Unit.CELSIUS;
    }

    @Override
    public Double getValue(String channelName) {
        // Each call runs the full twelve-register read, so reading several channels this way costs
        // one transaction per channel; unknown names and a disconnected source both give null.
        return getValues().get(channelName);
    }

    /**
     * Builds a float from two registers with the low word first: register i holds bits 0-15 and
     * i+1 bits 16-31. Example: 0x0000 and 0x3F80 give 0x3F800000, which is 1.0f, then widened to
     * double.
     */
    private double getDoubleWord(ReadMultipleRegistersResponse response, int i) {
        int lower= response.getRegisterValue(i);
        int higher = response.getRegisterValue(i + 1);
        return Float.intBitsToFloat(higher<<16 | lower);
    }

    /**
     * Inverse of getDoubleWord: narrows value to float and splits its bits into a low-word
     * register followed by a high-word register, so 1.0 gives 0x0000 then 0x3F80.
     */
    private Register[] getWords(Double value) {
        int bitsAsInt = Float.floatToIntBits(value.floatValue());
        int hiWord = bitsAsInt >> 16;
        int loWord = bitsAsInt & 0xFFFF;

        SimpleRegister[] registers = new SimpleRegister[2];
        registers[0] = new SimpleRegister(loWord);
        registers[1] = new SimpleRegister(hiWord);
        return registers;
    }

    @Override
    public synchronized Map<String, Double> getValues() {
        // Without a connection no request is sent and callers get an empty map, not an exception.
        if (!isReady()) {
            return Collections.emptyMap();
        }

        try {
            ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
            transaction.setRetries(MODBUS_TCP_RETRIES);

            // Covers addresses 0-11, six floats of two registers each.
            ModbusRequest request = new ReadMultipleRegistersRequest(0, 12);
            transaction.setRequest(request);
            transaction.execute();

            ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse)transaction.getResponse();
            Map<String, Double> values = new LinkedHashMap<>();

            // Temperatures are stored even when NaN or infinite, unlike the three control values
            // below.
            values.put("burnerTemperature", getDoubleWord(response, 0));
            values.put("exhaustTemperature", getDoubleWord(response, 2));
            values.put("beanTemperature", getDoubleWord(response, 4));
            Double gasValue = getDoubleWord(response, 6);
            // A non-finite gas value leaves both gas and gasControl out of the map; a finite one
            // is published under both the measured and the control name.
            if (gasValue != null && Double.isFinite(gasValue)) {
                values.put("gas", gasValue);
                values.put("gasControl", gasValue);
            }
            Double airflowValue = getDoubleWord(response, 8);
            if (airflowValue != null && Double.isFinite(airflowValue)) {
                values.put("airflow", airflowValue);
                values.put("airflowControl", airflowValue);
            }
            Double drumSpeedValue = getDoubleWord(response, 10);
            if (drumSpeedValue != null && Double.isFinite(drumSpeedValue)) {
                values.put("drumSpeed", drumSpeedValue);
                values.put("drumSpeedControl", drumSpeedValue);
            }
            return values;
        } catch (Exception ex) {
            logger.error("Error processing Modbus request", ex);
            // Closing makes isReady false, so later reads return empty maps until open is called,
            // for example by the next setValue; fireStatusChanged lets listeners see the
            // disconnect.
            _connection.close();
            fireStatusChanged();
            return Collections.emptyMap();
        }
    }

    @Override
    public Double getMinValue(String field) {
        // Only the three control fields have bounds, 0 to 100; other names give null.
        switch (field) {
            case "gasControl":
            case "airflowControl":
            case "drumSpeedControl":
                return 0d;
            default:
                return null;
        }
    }

    @Override
    public Double getMaxValue(String field) {
        switch (field) {
            case "gasControl":
            case "airflowControl":
            case "drumSpeedControl":
                return 100d;
            default:
                return null;
        }

    }

    @Override
    public synchronized void setValue(String field, Double value) {
        // Unsupported fields are rejected before any connection attempt; the value itself is not
        // checked against getMinValue or getMaxValue.
        if (!"gasControl".equals(field) && !"airflowControl".equals(field) && !"drumSpeedControl".equals(field)) {
            throw new IllegalArgumentException("Field not supported: " + field);
        }
        if (!isReady()) {
            // Reconnects on demand; if that fails the write is dropped with a log entry and no
            // exception.
            open();
            if (!isReady()) {
                logger.error("Failed to write {} value because connecting failed", field);
                return;
            }
        }
        try {
            logger.info("Writing {} value: {}", field, value);
            int register;
            switch (field) {
                case "airflowControl":
                    register = AIRFLOW_REGISTER;
                    break;
                case "drumSpeedControl":
                    register = DRUM_SPEED_REGISTER;
                    break;
                // Only gasControl reaches this branch, since the check above rejected every other
                // name.
                default:
                    register = GAS_REGISTER;
            }
            ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
            transaction.setRetries(MODBUS_TCP_RETRIES);
            Register[] newGasValue = getWords(value);
            WriteMultipleRegistersRequest request = new WriteMultipleRegistersRequest(register, newGasValue);
            transaction.setRequest(request);
            transaction.execute();

            WriteMultipleRegistersResponse response = (WriteMultipleRegistersResponse) transaction.getResponse();
            // The response must echo the start address and a count of two registers; a mismatch
            // becomes an IOException that the catch below only logs, so callers never see write
            // errors.
            if (response.getReference() != register || response.getWordCount() != newGasValue.length) {
                throw new IOException(String.format("Error writing %s value", field));
            }
        } catch (Exception ex) {
            logger.error("Error writing to PLC", ex);
        }
    }

    @Override
    public void close() throws IOException {
        logger.info("Close connection");
        // Unlike the failure path in getValues, closing here does not notify listeners.
        _connection.close();
    }

}
