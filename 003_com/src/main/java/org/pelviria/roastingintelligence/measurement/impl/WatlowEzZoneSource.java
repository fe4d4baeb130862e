/*
 * Reads two temperatures from a Watlow EZ-Zone controller over serial Modbus RTU. open reads a
 * unit register once and stores it in _commUnit. getValues reads two registers per temperature,
 * joins them into a 32-bit float and, when the stored unit matches COMM_UNIT_CELSIUS, passes the
 * value through Unit.FAHRENHEIT.from with Unit.CELSIUS. configure must run before getValues,
 * because it chooses the channel names and how many addresses are read.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.ModbusIOException;
import com.ghgande.j2mod.modbus.ModbusSlaveException;
import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersResponse;
import com.ghgande.j2mod.modbus.net.SerialConnection;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.pelviria.roastingintelligence.model.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WatlowEzZoneSource extends AbstractMeasurementSource {

    private final Logger logger = LoggerFactory.getLogger(WatlowEzZoneSource.class);

    private static final int MODBUS_SERIAL_RETRIES = 1;

    /**
     * Compared with the unit read at open to decide whether readings are converted.
     */
    private static final int COMM_UNIT_CELSIUS = 15;

    // Bean temperature addr 450, second temperature addr 360
    private static final int[] ADDRESSES = { 450, 360 };

    /**
     * Set by configure; its length decides how many entries of ADDRESSES getValues reads, matched
     * by index.
     */
    private volatile String[] _temperatures;

    private final SerialConnection _connection;

    /**
     * Read once during open and reused for every poll.
     */
    private int _commUnit;

    public WatlowEzZoneSource(WatlowEzZoneSourceFactory factory, SerialParameters parameters) throws Exception {
        super(factory);
        this._connection = new SerialConnection(parameters);
    }

    @Override
    public void open() {

        try {
            this._connection.open();
            this._connection.setTimeout(300);
            // The unit is queried only after the port is open and the timeout is set; any failure
            // closes the port, so isReady reports false.
            this._commUnit = determineCommUnit();
            this.fireStatusChanged();
        } catch (Exception ex) {
            this._connection.close();
            this.logger.error("Error opening serial Modbus RTU connection", ex);
        }
    }

    private int determineCommUnit() throws ModbusIOException, ModbusSlaveException, ModbusException {

        ModbusSerialTransaction transaction = new ModbusSerialTransaction(this._connection);
        transaction.setRetries(MODBUS_SERIAL_RETRIES);

        // One word from register 2970, sent headless to unit 1.
        ModbusRequest request = new ReadInputRegistersRequest(2970, 1);
        request.setUnitID(1);
        request.setHeadless();
        transaction.setRequest(request);
        transaction.execute();

        ReadInputRegistersResponse response = (ReadInputRegistersResponse) transaction.getResponse();
        return response.getRegisterValue(0);
    }

    @Override
    public boolean isReady() {

        return this._connection.isOpen();
    }

    @Override
    public void configure(Collection<Channel> channels) {

        // A channel named exhaustTemperature turns the second reading into exhaustTemperature;
        // otherwise it is published as environmentalTemperature.
        for (Channel channel : channels) {
            if ("exhaustTemperature".equals(channel.getName())) {
                this._temperatures = new String[] { "beanTemperature", "exhaustTemperature" };
                return;
            }
        }

        this._temperatures = new String[] { "beanTemperature", "environmentalTemperature" };
    }

    @Override
    public Double getValue(String channelName) {

        return this.getValues().get(channelName);
    }

    private Double getValue(ReadInputRegistersResponse response, int i) {

        int higher = response.getRegisterValue(i);
        int lower = response.getRegisterValue(i + 1);
        // The high word comes first; for example 0x42C8 and 0x0000 give bits 0x42C80000, which is
        // 100.0 as a float.
        int bits = higher << 16 | lower;
        return (double) Float.intBitsToFloat(bits);
    }

    @Override
    public Map<String, Double> getValues() {
        if (!isReady()) {
            return Collections.emptyMap();
        }

        try {

            ModbusSerialTransaction transaction = new ModbusSerialTransaction(this._connection);
            transaction.setRetries(MODBUS_SERIAL_RETRIES);

            Map<String, Double> temperatureValues = new LinkedHashMap<>();

            for (int i = 0; i < this._temperatures.length; i++) {

                // Two registers per address hold one float.
                ModbusRequest request = new ReadInputRegistersRequest(ADDRESSES[i], 2);
                request.setUnitID(1);
                request.setHeadless();
                transaction.setRequest(request);
                transaction.execute();

                ReadInputRegistersResponse response = (ReadInputRegistersResponse) transaction.getResponse();

                double temperature = getValue(response, 0);

                if (this._commUnit == COMM_UNIT_CELSIUS) {
                    temperature = Unit.FAHRENHEIT.from(BigDecimal.valueOf(temperature), Unit.CELSIUS).doubleValue();
                }

                temperatureValues.put(this._temperatures[i], temperature);
            }

            return temperatureValues;
        } catch (Exception ex) {
            // Any failure discards all temperatures read earlier in the same call and returns an
            // empty map.
            this.logger.error("Error processing Modbus request", ex);
            // A status change is fired only when the port has closed; otherwise the next poll
            // reuses it.
            if (!this._connection.isOpen()) {
                this.fireStatusChanged();
            }
            return Collections.emptyMap();
        }
    }

    @Override
    public void close() throws IOException {

        // Closes the port without firing a status event.
        this._connection.close();
    }
}
