/*
 * Polls temperatures from two Modbus RTU devices on one serial line, one unit ID per channel name,
 * reading one holding register from each and scaling it by one tenth. configure picks which of the
 * two known channels get polled, and getValues then sends one request per configured channel over
 * a shared transaction and collects the readings in channel order. A failed read is logged and
 * skipped unless it left the port closed. In that case the source closes itself, fires a status
 * change and returns what it has. configure and each transaction execution lock on the same
 * instance.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.net.SerialConnection;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.IOUtils;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoffedSerialSource extends AbstractMeasurementSource {

    private final Logger logger = LoggerFactory.getLogger(CoffedSerialSource.class);
    private static final int TRANS_DELAY = 50;
    private static final int READ_TIMEOUT = 300;
    private static final int MODBUS_SERIAL_RETRIES = 1;
    private static final int BEAN_TEMPERATURE_UNIT_ID = 4;
    private static final int EXHAUST_TEMPERATURE_UNIT_ID = 3;
    protected final SerialConnection _connection;
    protected final Collection<Channel> _channels = new CopyOnWriteArrayList<>();
    /**
     * Maps the only channel names this source can serve to the Modbus unit ID of their device;
     * configure uses its keys as a filter.
     */
    private final Map<String,Integer> _unitIds = new HashMap<>();
    private final int _temperatureRegister;

    public CoffedSerialSource(MeasurementSourceFactory sourceFactory, SerialParameters parameters, CoffedSerialSourceFactory.CoffedManualVersion coffedManualVersion) {
        super(sourceFactory);
        _connection = new SerialConnection(parameters);
        _connection.setTimeout(READ_TIMEOUT);
        // The register address depends only on the manual version's enum name: a name ending in
        // DELTA reads register 4096, and every other version reads 52.
        _temperatureRegister = coffedManualVersion.name().endsWith("DELTA") ? 4096 : 52;

        _unitIds.put("exhaustTemperature", EXHAUST_TEMPERATURE_UNIT_ID);
        _unitIds.put("beanTemperature", BEAN_TEMPERATURE_UNIT_ID);
    }

    @Override
    public void open() {
        try {
            logger.info("Open port {}", _connection.getDescriptivePortName());
            _connection.open();
            fireStatusChanged();
        }
        catch (Exception ex) {
            // On a failed open the connection is closed again and no status change is fired, so
            // isReady stays false.
            _connection.close();
            logger.error("Error opening serial Modbus RTU connection", ex);
        }
    }

    @Override
    public boolean isReady() {
        return _connection.isOpen();
    }

    @Override
    public synchronized void configure(Collection<Channel> channels) {
        _channels.clear();
        
        for (Channel channel : channels) {
            if (_unitIds.containsKey(channel.getName())) {
                // Names missing from the unit ID map are dropped, and clones are stored, so later
                // changes to the caller's channel objects do not reach this list.
                _channels.add(channel.clone());
            }
        }
    }

    private Double getDoubleValue(int registerValue) {
        // Registers hold tenths of a degree, so a raw value of 2315 becomes 231.5.
        return registerValue / 10d;
    }

    @Override
    public Double getValue(String channelName) {
        // Even a single-channel lookup polls every configured channel.
        return getValues().get(channelName);
    }

    public ModbusSerialTransaction getModbusTransaction() {
        ModbusSerialTransaction transaction = new ModbusSerialTransaction(_connection);
        transaction.setRetries(MODBUS_SERIAL_RETRIES);
        transaction.setTransDelayMS(TRANS_DELAY);
        return transaction;
    }

    @Override
    public Map<String, Double> getValues() {
        if (!isReady()) {
            return Collections.emptyMap();
        }
        
        // One transaction is reused for every channel; only its request is replaced on each
        // iteration.
        ModbusSerialTransaction transaction = getModbusTransaction();
        Map<String, Double> temperatureValues = new LinkedHashMap<>();

        for (Channel channel : _channels) {
            try {
                ModbusRequest request = new ReadMultipleRegistersRequest(_temperatureRegister, 1);
                request.setUnitID(_unitIds.get(channel.getName()));
                request.setHeadless();
                transaction.setRequest(request);
                
                // Executions from concurrent getValues calls are serialized on this instance, the
                // same lock that configure holds.
                synchronized (this) {
                    transaction.execute();
                }
                
                ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();
                temperatureValues.put(channel.getName(), getDoubleValue(response.getRegisterValue(0)));                
            }
            catch (Exception ex) {
                logger.error("Error processing Modbus request reading {}", channel.getName(), ex);

                // While the port is still open, the error counts as a single-channel failure and
                // the loop goes on to the next channel.
                if (!_connection.isOpen()) {
                    IOUtils.closeQuietly(this);
                    fireStatusChanged();
                    // Return the values read so far
                    return temperatureValues;
                }
            }
        }
        
        return temperatureValues;
    }

    @Override
    public void close() throws IOException {
        logger.info("Close port");
        _connection.close();
    }
}
