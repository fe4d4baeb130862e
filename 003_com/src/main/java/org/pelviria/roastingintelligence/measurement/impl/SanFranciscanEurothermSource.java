/*
 * Reads two temperatures from a Modbus RTU device over a serial connection. open opens the
 * SerialConnection. Each getValues call then sends one read of input registers 289 and 290 on unit
 * 1 and scales both by a tenth into beanTemperature and environmentalTemperature. Read errors are
 * logged; the source is closed only when the connection has turned out to be closed.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersResponse;
import com.ghgande.j2mod.modbus.net.SerialConnection;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SanFranciscanEurothermSource extends AbstractMeasurementSource {

    private final Logger logger = LoggerFactory.getLogger(SanFranciscanEurothermSource.class);

    /**
     * Two retries per serial transaction before execute throws.
     */
    private static final int MODBUS_RETRIES = 2;

    private final SerialConnection _connection;

    public SanFranciscanEurothermSource(MeasurementSourceFactory factory, SerialParameters parameters) {
        super(factory);
        _connection = new SerialConnection(parameters);
        // Timeout of 300 for each transaction on the serial connection.
        _connection.setTimeout(300);
    }

    @Override
    public void open() {
        try {
            logger.info("Open port {}", _connection.getDescriptivePortName());
            _connection.open();
            fireStatusChanged();
        } catch (Exception ex) {
            // A failed open closes the port again but fires no status change.
            _connection.close();
            logger.error("Error opening serial Modbus RTU connection", ex);
        }
    }

    @Override
    public boolean isReady() {
        return _connection.isOpen();
    }

    @Override
    public void configure(Collection<Channel> channels) {
        // not supported
    }

    @Override
    public Double getValue(String channelName) {
        return this.getValues().get(channelName);
    }

    /**
     * Raw value in tenths, for example 1875 becomes 187.5.
     */
    Double getDoubleValue(int value){
        return value / 10d;
    }

    @Override
    public synchronized Map<String, Double> getValues() {

        // An unopened port yields an empty, immutable map and nothing is sent.
        if (!isReady()) return Collections.emptyMap();

        ModbusSerialTransaction transaction = new ModbusSerialTransaction(_connection);
        transaction.setRetries(MODBUS_RETRIES);

        Map<String, Double> values = new LinkedHashMap<String, Double>();

        try {

            ModbusRequest request = new ReadInputRegistersRequest(289, 2);
            request.setUnitID(1);
            transaction.setRequest(request);
            transaction.execute();

            ReadInputRegistersResponse response = (ReadInputRegistersResponse) transaction.getResponse();

            values.put("beanTemperature", getDoubleValue(response.getRegisterValue(0)));
            values.put("environmentalTemperature", getDoubleValue(response.getRegisterValue(1)));

        } catch (Exception ex) {
            logger.error("Error processing Modbus request", ex);
            // If the port is still open, the failure counts as one bad read: nothing is closed,
            // and the map is returned as filled before the exception, which may be empty.
            if (!_connection.isOpen()) {
                IOUtils.closeQuietly(this);
                // close fires no status change itself, so it is fired here after closing.
                fireStatusChanged();
                return Collections.emptyMap();
            }
        }

        return values;
    }

    @Override
    public void close() throws IOException {
        logger.info("Close port");
        // Unlike open, this fires no status change.
        _connection.close();
    }

}
