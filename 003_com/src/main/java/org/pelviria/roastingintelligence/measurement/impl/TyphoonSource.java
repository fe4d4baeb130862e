/*
 * Reads bean temperature, environmental temperature and gas from one Modbus TCP device, using
 * register addresses supplied at construction. The constructor computes the lowest and highest of
 * the three addresses. getValues uses them to fetch the three values in a single block read and
 * index each one relative to the lowest address. A failed read returns an empty map. The
 * connection is closed only when it already reports being disconnected, so a transient error
 * leaves it open for the next poll.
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

public class TyphoonSource extends AbstractMeasurementSource {

    private final Logger logger = LoggerFactory.getLogger(TyphoonSource.class);

    private static final int UNIT_ID = 1;

    /**
     * Passed to the connection as its timeout.
     */
    private static final int READ_TIMEOUT = 800;

    private final int _beanTemperatureRegister;
    private final int _environmentalTemperatureRegister;
    private final int _gasRegister;
    private final int _minRegister;
    private final int _maxRegister;

    private static final int MODBUS_TCP_RETRIES = 1;

    private final TCPMasterConnection _connection;

    public TyphoonSource(
            MeasurementSourceFactory factory, InetAddress ipAddress, int beanTemperatureRegister, int environmentalTemperatureRegister,
        int gasRegister) {
        // Defaults to port 502, the standard Modbus TCP port.
        this(factory, ipAddress, 502, beanTemperatureRegister, environmentalTemperatureRegister, gasRegister);
    }

    public TyphoonSource(
            MeasurementSourceFactory factory, InetAddress ipAddress, int port, int beanTemperatureRegister,
        int environmentalTemperatureRegister, int gasRegister) {
        super(factory);
        this._connection = new TCPMasterConnection(ipAddress);
        this._connection.setPort(port);
        this._connection.setTimeout(READ_TIMEOUT);

        this._beanTemperatureRegister = beanTemperatureRegister;
        this._environmentalTemperatureRegister = environmentalTemperatureRegister;
        this._gasRegister = gasRegister;
        // For example, registers 5, 7 and 12 give a read starting at 5 with 8 words, and response
        // indexes 0, 2 and 7.
        this._minRegister = Math.min(this._beanTemperatureRegister,
                Math.min(this._environmentalTemperatureRegister, this._gasRegister));
        this._maxRegister = Math.max(this._beanTemperatureRegister,
                Math.max(this._environmentalTemperatureRegister, this._gasRegister));
    }

    @Override
    public void open() {

        try {
            this.logger.info("Open connection to {}", this._connection.getAddress());
            // The status event fires only after a successful connect; a failure is only logged.
            this._connection.connect();
            this.fireStatusChanged();
        } catch (Exception ex) {
            this.logger.error("Error opening Modbus connection", ex);
        }
    }

    @Override
    public boolean isReady() {

        return this._connection.isConnected();
    }

    @Override
    public void configure(Collection<Channel> channels) {
        // This source always returns all channels
    }

    @Override
    public Double getValue(String channelName) {

        return this.getValues().get(channelName);
    }

    Double getTemperature(int value) {

        // Registers hold tenths of a degree, so 1875 becomes 187.5.
        return value / 10d;
    }

    @Override
    public synchronized Map<String, Double> getValues() {
        if (!isReady()) {
            // Returns an empty map and makes no attempt to reconnect.
            return Collections.emptyMap();
        }

        try {
            ModbusTCPTransaction transaction = new ModbusTCPTransaction(this._connection);
            transaction.setRetries(MODBUS_TCP_RETRIES);

            ModbusRequest request = new ReadMultipleRegistersRequest(this._minRegister,
                    this._maxRegister - this._minRegister + 1);
            request.setUnitID(UNIT_ID);

            transaction.setRequest(request);

            transaction.execute();

            ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();

            Map<String, Double> values = new LinkedHashMap<>();

            values.put("beanTemperature", getTemperature(response.getRegisterValue(this._beanTemperatureRegister - this._minRegister)));
            values.put("environmentalTemperature", getTemperature(response.getRegisterValue(this._environmentalTemperatureRegister - this._minRegister)));
            // Gas is taken unscaled, unlike the two temperatures.
            values.put("gas", (double) response.getRegisterValue(this._gasRegister - this._minRegister));

            return values;
        } catch (Exception ex) {
            this.logger.error("Error processing Modbus request", ex);
            // Only a connection that already reports being down is closed and announced; otherwise
            // the same connection is reused on the next call.
            if (!this._connection.isConnected()) {
                this._connection.close();
                this.fireStatusChanged();
            }
            return Collections.emptyMap();
        }
    }

    @Override
    public void close() throws IOException {

        logger.info("Close connection");
        // No status event is fired here, unlike in open.
        this._connection.close();
    }
}
