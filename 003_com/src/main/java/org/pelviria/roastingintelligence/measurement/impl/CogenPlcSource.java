/*
 * Reads and writes a roaster PLC over Modbus TCP, where temperatures sit in input registers and
 * control values in holding registers. getValues runs two reads on one transaction: input
 * registers 0-3 give bean and drum temperature floats, and holding registers 108-168 give drum
 * pressure, drum speed and airflow floats plus the gas register, each picked by its index in the
 * response. setValue writes gas as one integer register and airflow or drum speed as a
 * two-register float, then checks the echoed response. Reads and writes are synchronized on the
 * instance and share one connection that open establishes and setValue re-establishes on demand.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusTCPTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersResponse;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.msg.WriteMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.WriteMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterRequest;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterResponse;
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

public class CogenPlcSource extends AbstractMeasurementSource implements MeasurementReaderWriter {

    private final Logger logger = LoggerFactory.getLogger(CogenPlcSource.class);

    /**
     * Absolute holding-register addresses; getValues turns them into response indexes by
     * subtracting the read's start address 108.
     */
    private static final int GAS_REGISTER = 168;
    private static final int AIRFLOW_REGISTER = 117;
    private static final int DRUM_SPEED_REGISTER = 114;

    private Set<String> _channelNames = Collections.emptySet();
    /**
     * Created unconnected; only open connects it.
     */
    private final TCPMasterConnection _connection;

    public CogenPlcSource(MeasurementSourceFactory factory, InetAddress ipAddress) {
        // 502 is the standard Modbus TCP port.
        this(factory, ipAddress, 502);
    }

    public CogenPlcSource(MeasurementSourceFactory factory, InetAddress ipAddress, int port) {
        super(factory);
        _connection = new TCPMasterConnection(ipAddress);
        _connection.setPort(port);
        // The j2mod timeout is in milliseconds, so each exchange waits at most 300 ms.
        _connection.setTimeout(300);
    }

    @Override
    public void open() {
        try {
            // Errors are logged and swallowed, so callers check isReady; a successful connect
            // notifies listeners.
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
        // A fresh ordered set replaces the old one, so a set returned earlier is left unchanged;
        // duplicate names collapse.
        _channelNames = new LinkedHashSet<>();
        for (Channel channel : channels) {
            _channelNames.add(channel.getName());
        }
    }


    @Override
    public Set<String> getConfiguredChannels() {
        return _channelNames;
    }

    @Override
    public Double getValue(String channelName) {
        // Each call runs both reads of getValues; unknown names and a disconnected source both
        // give null.
        return getValues().get(channelName);
    }

    /**
     * Joins register i (low word) and i+1 (high word) into one float bit pattern: 0x0000 and
     * 0x4120 give 0x41200000, which is 10.0f.
     */
    private double getDoubleWord(ReadInputRegistersResponse response, int i) {
        int lower= response.getRegisterValue(i);
        int higher = response.getRegisterValue(i + 1);
        return Float.intBitsToFloat(higher<<16 | lower);
    }


    /**
     * Same low-word-first order as the input-register overload, for holding-register responses.
     */
    private double getDoubleWord(ReadMultipleRegistersResponse response, int i) {
        int lower= response.getRegisterValue(i);
        int higher = response.getRegisterValue(i + 1);
        return Float.intBitsToFloat(higher<<16 | lower);
    }

    /**
     * Splits the float form of value into a low-word then a high-word register, matching
     * getDoubleWord; only airflow and drum speed writes use it.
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
        // Without a connection nothing is sent and the map is empty.
        if (!isReady()) {
            return Collections.emptyMap();
        }

        try {
            // This one transaction object serves both reads; only its request is swapped.
            ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);


            // Read the temperatures from the input registers
            ModbusRequest request = new ReadInputRegistersRequest(0 , 4);
            transaction.setRequest(request);
            transaction.execute();

            ReadInputRegistersResponse responseInputRegisters = (ReadInputRegistersResponse)transaction.getResponse();
            Map<String, Double> values = new LinkedHashMap<>();

            // Input registers 0-1 hold bean temperature and 2-3 drum temperature.
            values.put("beanTemperature", getDoubleWord(responseInputRegisters, 0));
            values.put("drumTemperature", getDoubleWord(responseInputRegisters, 2));


            // Read the control values from the holding registers
            ReadMultipleRegistersRequest requestHoldingRegisters = new ReadMultipleRegistersRequest(108, 61);
            transaction.setRequest(requestHoldingRegisters);
            transaction.execute();

            ReadMultipleRegistersResponse responseHoldingRegisters = (ReadMultipleRegistersResponse)transaction.getResponse();

            // Gas is a plain 16-bit register, not a float: index 168 - 108 = 60, the last one in
            // the response, stored as its integer value.
            double gas = responseHoldingRegisters.getRegisterValue(GAS_REGISTER - requestHoldingRegisters.getReference());
            values.put("gas", gas);
            values.put("gasControl", gas);

            // The airflow float sits at index 117 - 108 = 9, which is registers 117-118.
            double airflow = getDoubleWord(responseHoldingRegisters, AIRFLOW_REGISTER - requestHoldingRegisters.getReference());
            values.put("airflow", airflow);
            values.put("airflowControl", airflow);

            // The drum speed float sits at index 114 - 108 = 6, which is registers 114-115.
            double drumSpeed = getDoubleWord(responseHoldingRegisters, DRUM_SPEED_REGISTER - requestHoldingRegisters.getReference());
            values.put("drumSpeed", drumSpeed);
            values.put("drumSpeedControl", drumSpeed);

            // Index 0 is the read's start, so drum pressure comes from registers 108-109.
            values.put("drumPressure", getDoubleWord(responseHoldingRegisters, 0));

            return values;
        } catch (Exception ex) {
            logger.error("Error processing Modbus request", ex);
            // The connection is not closed here; listeners are notified and the caller gets an
            // empty map.
            fireStatusChanged();
            return Collections.emptyMap();
        }
    }

    @Override
    public Double getMinValue(String field) {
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
        // Upper bounds differ per control: gas 10, airflow 100, drum speed 68; every lower bound
        // is 0 and other names give null.
        switch (field) {
            case "gasControl":
                return 10d;
            case "airflowControl":
                return 100d;
            case "drumSpeedControl":
                return 68d;
            default:
                return null;
        }
    }

    @Override
    public synchronized void setValue(String field, Double value) {
        // Unsupported fields are rejected before any connection attempt; the value is not checked
        // against the bounds.
        if (!"gasControl".equals(field) && !"airflowControl".equals(field) && !"drumSpeedControl".equals(field)) {
            throw new IllegalArgumentException("Field not supported: " + field);
        }
        if (!isReady()) {
            // Reconnects on demand; if that fails the write is dropped with only a log entry.
            open();
            if (!isReady()) {
                logger.error("Failed to write {} because connecting failed", field);
                return;
            }
        }
        try {
            logger.info("Writing {} value: {}", field, value);
            ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);

            if ("gasControl".equals(field)) {
                // intValue truncates toward zero, so 7.9 is written as 7, and the response must
                // echo that integer.
                int newValue = value.intValue();
                transaction.setRequest(new WriteSingleRegisterRequest(GAS_REGISTER, new SimpleRegister(newValue)));
                transaction.execute();
                WriteSingleRegisterResponse response = (WriteSingleRegisterResponse)transaction.getResponse();
                if (response.getRegisterValue() != newValue) {
                    throw new IOException(String.format("Error writing %s value", field));
                }
            } else {
                // Any field other than gas here is airflow or drum speed, since the first check
                // rejected the rest.
                int register = "airflowControl".equals(field) ? AIRFLOW_REGISTER : DRUM_SPEED_REGISTER;
                Register[] newValue = getWords(value);
                WriteMultipleRegistersRequest request = new WriteMultipleRegistersRequest(register, newValue);
                transaction.setRequest(request);
                transaction.execute();

                WriteMultipleRegistersResponse response = (WriteMultipleRegistersResponse) transaction.getResponse();
                // Success needs the echoed start address and a word count of 2; a mismatch becomes
                // an IOException that is only logged.
                if (response.getReference() != register || response.getWordCount() != newValue.length) {
                    throw new IOException(String.format("Error writing %s value", field));
                }
            }
        } catch (Exception ex) {
            logger.error("Error writing to PLC", ex);
        }
    }

    @Override
    public void close() throws IOException {
        // Closes without logging or notifying listeners.
        _connection.close();
    }

}
