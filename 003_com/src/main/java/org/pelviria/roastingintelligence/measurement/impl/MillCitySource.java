/*
 * Reads the output frequencies of the drum and fan inverters over a serial Modbus RTU line and
 * reports them as drumSpeed and airflow. The constructor picks the frequency register from the
 * machine version and builds the connection. open must succeed before getValues returns anything:
 * while the port is closed it returns an empty map. Each getValues call queries unit 1 and then
 * unit 2 on the same register. Any failure closes the connection, which makes the source not ready
 * again. Status listeners are notified by a successful open and by close.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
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

/**
 * The drive controls of a Mill City roaster (versions 2A to 3) over Modbus RTU: the output
 * frequencies of the drum (unit 1) and fan (unit 2) inverters in Hz. Shihlin inverters (2A) hold
 * the output frequency at 0x1001, Delta inverters (2B, 3) at 0x2103, both in 0.01 Hz.
 */
public class MillCitySource extends AbstractMeasurementSource {

    private static final Logger LOGGER = LoggerFactory.getLogger(MillCitySource.class);

    /**
     * Passed to setRetries on each transaction that getValues builds.
     */
    private static final int MODBUS_RETRIES = 3;
    private static final int DRUM_UNIT_ID = 1;
    private static final int FAN_UNIT_ID = 2;
    private static final int SHIHLIN_FREQUENCY_REGISTER = 0x1001;
    private static final int DELTA_FREQUENCY_REGISTER = 0x2103;

    /**
     * Created once in the constructor. open and close only toggle it, and isReady reports its open
     * flag.
     */
    private final SerialConnection _connection;
    private final int _frequencyRegister;

    public MillCitySource(MillCitySourceFactory factory, SerialParameters parameters, MillCitySourceFactory.MillCityVersion version) {
        super(factory);
        // Any other version is rejected here, so a constructed source has one of the two
        // registers. A null version throws NullPointerException from the switch itself.
        switch (version) {
        case VERSION2A:
            _frequencyRegister = SHIHLIN_FREQUENCY_REGISTER;
            break;
        case VERSION2B:
        case VERSION3:
            _frequencyRegister = DELTA_FREQUENCY_REGISTER;
            break;
        default:
            throw new IllegalArgumentException("Invalid machine version");
        }
        _connection = new SerialConnection(parameters);
        // The port timeout, in milliseconds, for each read.
        _connection.setTimeout(300);
    }

    @Override
    public void open() {
        try {
            LOGGER.info("Open port {}", _connection.getDescriptivePortName());
            _connection.open();
            fireStatusChanged();
        } catch (Exception ex) {
            _connection.close();
            LOGGER.error("Error opening serial Modbus RTU connection", ex);
        }
    }

    @Override
    public boolean isReady() {
        return _connection.isOpen();
    }

    @Override
    public void configure(Collection<Channel> channels) {
        // Both frequencies are always read
    }

    @Override
    public Double getValue(String channelName) {
        // Each call runs a full read of both inverters and keeps one value. The result is null for
        // any name other than drumSpeed and airflow, and null while the port is closed.
        return getValues().get(channelName);
    }

    private double readFrequency(ModbusSerialTransaction transaction, int unitId) throws Exception {
        // Reads a single register at the version's address. The raw value is in 0.01 Hz, so a
        // register value of 5000 is returned as 50.0 Hz.
        ReadMultipleRegistersRequest request = new ReadMultipleRegistersRequest(_frequencyRegister, 1);
        request.setUnitID(unitId);
        // Serial RTU frames carry no Modbus TCP header.
        request.setHeadless();
        transaction.setRequest(request);
        transaction.execute();
        return ((ReadMultipleRegistersResponse) transaction.getResponse()).getRegisterValue(0) / 100d;
    }

    @Override
    public synchronized Map<String, Double> getValues() {
        if (!isReady()) {
            return Collections.emptyMap();
        }
        // A new transaction for each call, shared by both reads so the retry count applies to each
        // request.
        ModbusSerialTransaction transaction = new ModbusSerialTransaction(_connection);
        transaction.setRetries(MODBUS_RETRIES);
        Map<String, Double> values = new LinkedHashMap<>();
        try {
            values.put("drumSpeed", readFrequency(transaction, DRUM_UNIT_ID));
            // Reached only if the drum read succeeded; a drum failure skips the fan query
            // entirely.
            values.put("airflow", readFrequency(transaction, FAN_UNIT_ID));
            return values;
        } catch (Exception ex) {
            LOGGER.error("Error processing Modbus request", ex);
            // Closing makes the source not ready, so the monitor reopens it later.
            IOUtils.closeQuietly(this);
            return Collections.emptyMap();
        }
    }

    @Override
    public void close() throws IOException {
        LOGGER.info("Close connection");
        _connection.close();
        fireStatusChanged();
    }
}
