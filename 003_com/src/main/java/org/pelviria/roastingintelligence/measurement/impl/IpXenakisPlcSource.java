/*
 * Polls an IP Xenakis PLC over Modbus TCP. Each poll reads three temperatures from input registers
 * and then airflow, drum speed and gas percentages from holding registers. Control values are
 * written back one integer register at a time. getValues and setValue share one
 * TCPMasterConnection and are synchronized on the instance. getValues never connects and closes
 * the connection when a request fails. setValue reconnects through open() when needed. Every
 * reported control value is the same register it writes, so readings and sliders stay aligned.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusTCPTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersResponse;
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

/**
 * Implements measurements/controls for IP Xenakis roasters with PC controlled burner/drum/airflow controls via a connected PLC
 * The PLC is connected via Modbus TCP.
 */
public class IpXenakisPlcSource extends AbstractMeasurementSource implements MeasurementReaderWriter {

    private final Logger logger = LoggerFactory.getLogger(IpXenakisPlcSource.class);
    private static final int MODBUS_TCP_RETRIES = 1;
    /**
     * Every read and write request carries this unit ID.
     */
    private static final int UNIT_ID = 15;
    /**
     * The three write addresses 30, 40 and 50 sit at offsets 0, 10 and 20 of the holding-register
     * block that getValues reads from 30.
     */
    private static final int AIRFLOW_REGISTER = 30;
    private static final int DRUM_SPEED_REGISTER = 40;
    private static final int GAS_REGISTER = 50;

    private final TCPMasterConnection _connection;

    /**
     * Empty until configure runs.
     */
    private Set<String> _channelNames = Collections.emptySet();

    public IpXenakisPlcSource(MeasurementSourceFactory factory, InetAddress ipAddress) {
        this(factory, ipAddress, 502);
    }

    public IpXenakisPlcSource(MeasurementSourceFactory factory, InetAddress ipAddress, int port) {
        super(factory);
        _connection = new TCPMasterConnection(ipAddress);
        _connection.setPort(port);
        _connection.setTimeout(300);
    }

    @Override
    public void open() {
        try {
            _connection.connect();
            // Listeners are notified only after a successful connect. On failure the error is
            // logged and isReady stays false.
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
        // A new set replaces the old one, keeping channel order and collapsing duplicate names.
        _channelNames = new LinkedHashSet<>();
        for (Channel channel : channels) {
            _channelNames.add(channel.getName());
        }
    }

    @Override
    public Double getValue(String channelName) {
        // Each call runs a full two-request poll. It returns null when disconnected or when the
        // name is not among the read values.
        return getValues().get(channelName);
    }

    /**
     * Extracts a temperature reading. The register holds tenths of a degree.
     */
    private double getTemperature(ReadInputRegistersResponse response, int address) {
        // For example, a raw 2153 becomes 215.3.
        return Double.valueOf(response.getRegisterValue(address)) / 10;
    }

    /**
     * Reads a percent value from response[address].
     */
    private double getPercent(ReadMultipleRegistersResponse response, int address) {
        // The register is used unscaled; for example, a raw 75 reads as 75.0 percent.
        return Double.valueOf(response.getRegisterValue(address));
    }

    @Override
    synchronized public Map<String, Double> getValues() {
        // While disconnected nothing is attempted, so polling alone never reconnects.
        if (!isReady()) {
            return Collections.emptyMap();
        }

        try {
            // We need to build a new transaction every time
            ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
            transaction.setRetries(MODBUS_TCP_RETRIES);

            // Three input registers from address 2, so response indexes 0 to 2 stand for addresses
            // 2 to 4.
            ModbusRequest request = new ReadInputRegistersRequest(2, 3);
            request.setUnitID(UNIT_ID);
            transaction.setRequest(request);
            transaction.execute();
            ReadInputRegistersResponse response = (ReadInputRegistersResponse) transaction.getResponse();

            Map<String, Double> values = new LinkedHashMap<>();
            values.put("beanTemperature", getTemperature(response, 0));
            values.put("exhaustTemperature", getTemperature(response, 1));
            values.put("burnerTemperature", getTemperature(response, 2));

            // 21 registers span addresses 30 to 50, so indexes 0, 10 and 20 cover all three write
            // registers in one request.
            request = new ReadMultipleRegistersRequest(30, 21);
            request.setUnitID(UNIT_ID);
            transaction.setRequest(request);
            transaction.execute();
            ReadMultipleRegistersResponse response2 = (ReadMultipleRegistersResponse) transaction.getResponse();

            Double airflow = getPercent(response2, 0);
            values.put("airflow", airflow);
            // Each control reports the value it writes, so a slider shows what the PLC currently
            // holds.
            values.put("airflowControl", airflow);

            Double drumSpeed = getPercent(response2, 10);
            values.put("drumSpeed", drumSpeed);
            values.put("drumSpeedControl", drumSpeed);

            Double gas = getPercent(response2, 20);
            values.put("gas", gas);
            values.put("gasControl", gas);

            return values;
        } catch (Exception ex) {
            logger.error("Error processing Modbus request", ex);
            // Closing makes isReady false, so later polls return empty maps until open() or
            // setValue reconnects.
            _connection.close();
            fireStatusChanged();
            // Temperatures already read are dropped rather than returned without the percentages.
            return Collections.emptyMap();
        }
    }

    @Override
    synchronized public void setValue(String field, Double value) {
        // The name is checked before any connection attempt, so an unknown field throws even when
        // offline.
        if ("airflowControl".equals(field) || "drumSpeedControl".equals(field) || "gasControl".equals(field)) {
            // Fine
        } else {
            throw new IllegalArgumentException("Field not supported: " + field);
        }

        // Only one reconnect attempt is made per write.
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
            // intValue truncates toward zero; for example, 42.9 is written as 42.
            int newValue = value.intValue();

            int writeRegister;
            switch (field) {
                case "airflowControl":
                    writeRegister = AIRFLOW_REGISTER;
                    break;
                case "drumSpeedControl":
                    writeRegister = DRUM_SPEED_REGISTER;
                    break;
                // Only gasControl can reach here, since the check above rejected every other name.
                default:
                    writeRegister = GAS_REGISTER;
                    break;
            }

            WriteSingleRegisterRequest request = new WriteSingleRegisterRequest(writeRegister, new SimpleRegister(newValue));
            request.setUnitID(UNIT_ID);
            transaction.setRequest(request);
            transaction.execute();

            WriteSingleRegisterResponse response = (WriteSingleRegisterResponse)transaction.getResponse();
            // The PLC echoes the written value. A mismatch is treated like a transport error, is
            // only logged, and gives the caller no signal.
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
        // Listeners are not notified here, unlike the failure path in getValues.
        _connection.close();
    }

    @Override
    public Double getMinValue(String field) {
        // Only the three controls have a range (0 to 100). Any other name gets null for both
        // bounds.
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
    public Set<String> getConfiguredChannels() {
        // Returns the field itself, so a later configure call replaces what callers see next time.
        return _channelNames;
    }

}
