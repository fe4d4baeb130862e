/*
 * Polls two serial Modbus RTU thermometers, each at its own unit id, reading one holding register
 * per device and reporting it in tenths. configure keeps only channels whose names have a unit id.
 * getValues then sends one request per kept channel over the shared serial connection, skipping a
 * failed device while the port stays open.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.net.SerialConnection;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reader for the Fabrica roasters bean and exhaust thermometers via Modbus RTU.
 */
public class FabricaRoastersSource extends AbstractMeasurementSource {

    private final Logger logger = LoggerFactory.getLogger(FabricaRoastersSource.class);

    private static final int MODBUS_SERIAL_RETRIES = 1;
    /**
     * Delay between transactions in milliseconds on the shared serial line.
     */
    private static final int TRANS_DELAY = 50;
    private static final int TEMPERATURE_REGISTER = 0x1000;

    private final SerialConnection _connection;
    /**
     * Clones of the configured channels; only their names are used, to pick the unit id and the
     * result key.
     */
    private final Collection<Channel> _channels = new ArrayList<>();
    /**
     * Channel name to device unit id; it also filters configure, so only these two names are ever
     * polled.
     */
    private final Map<String, Integer> _unitIds = new HashMap<>();

    public FabricaRoastersSource(MeasurementSourceFactory factory, SerialParameters parameters) {
        super(factory);
        _connection = new SerialConnection(parameters);
        // set unit Id for channels:
        _unitIds.put("beanTemperature", 0x01);
        _unitIds.put("exhaustTemperature", 0x02);
    }

    @Override
    public void open() {
        try {
            logger.info("Open port {}", _connection.getDescriptivePortName());
            _connection.open();
            // The timeout is set only after the port opens; on any failure the port is closed
            // again, so isReady reports false.
            _connection.setTimeout(300);
            fireStatusChanged();
        } catch (Exception ex) {
            _connection.close();
            logger.error("Error opening serial Modbus RTU connection", ex);
        }
    }

    @Override
    public boolean isReady() {
        return _connection.isOpen();
    }

    /**
     * Clears earlier channels first; synchronized so a running getValues never sees the list
     * change mid-iteration.
     */
    @Override
    public synchronized void configure(Collection<Channel> channels) {
        _channels.clear();
        for (Channel channel : channels) {
            if (_unitIds.containsKey(channel.getName())) {
                _channels.add(channel.clone());
            }
        }
    }

    @Override
    public Double getValue(String channelName) {
        return getValues().get(channelName);
    }

    private Double getDoubleValue(int value) {
        // Raw values are tenths: 235 becomes 23.5.
        return value / 10d;
    }

    @Override
    public synchronized Map<String, Double> getValues() {
        if (!isReady()) {
            return Collections.emptyMap();
        }
        // One transaction object serves every channel; only its request and unit id change per
        // device.
        ModbusSerialTransaction transaction = new ModbusSerialTransaction(_connection);
        transaction.setRetries(MODBUS_SERIAL_RETRIES);
        transaction.setTransDelayMS(TRANS_DELAY);
        Map<String, Double> temperatureValues = new LinkedHashMap<>();
        for (Channel channel : _channels) {
            try {
                ModbusRequest request = new ReadMultipleRegistersRequest(TEMPERATURE_REGISTER, 1);
                request.setUnitID(_unitIds.get(channel.getName()));
                request.setHeadless();
                transaction.setRequest(request);
                transaction.execute();
                ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();
                temperatureValues.put(channel.getName(), getDoubleValue(response.getRegisterValue(0)));
            } catch (Exception ex) {
                // A failing device is logged and skipped; if the port has closed, the source is
                // closed, listeners are notified and readings already taken are discarded.
                logger.error("Error processing Modbus request (unit {})", _unitIds.get(channel.getName()), ex);
                if (!_connection.isOpen()) {
                    IOUtils.closeQuietly(this);
                    fireStatusChanged();
                    return Collections.emptyMap();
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
