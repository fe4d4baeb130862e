/*
 * Serial Modbus RTU variant of the generic register reader: it owns the serial port, opens it with
 * a 300 ms timeout and builds a new serial transaction with three retries for each
 * createModbusTransaction call. The register targets and the byte-order flag go to the superclass
 * constructor, and configure does nothing.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.io.ModbusTransaction;
import com.ghgande.j2mod.modbus.net.SerialConnection;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.util.Collection;

import org.pelviria.roastingintelligence.model.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericModbusRtuSource extends GenericModbusSourceJ2mod {

    private final Logger logger = LoggerFactory.getLogger(GenericModbusRtuSource.class);

    private final SerialConnection _connection;

    public GenericModbusRtuSource(GenericModbusRtuSourceFactory factory, SerialParameters parameters, Collection<GenericModbusSource.ModbusConfig> targets, boolean bigEndian) {
        super(factory, targets, bigEndian);
        _connection = new SerialConnection(parameters);
    }

    /**
     * Open failures are only logged; isReady stays false and no status change is fired.
     */
    @Override
    public void open() {
        try {
            _connection.open();
            _connection.setTimeout(300);
            fireStatusChanged();
        } catch (Exception ex) {
            logger.error("Error opening serial Modbus connection", ex);
        }
    }

    @Override
    public boolean isReady() {
        return _connection.isOpen();
    }

    @Override
    public void configure(Collection<Channel> channels) {
        // not needed
    }

    /**
     * Each call wraps the shared port in a fresh transaction, so retries are set per transaction.
     */
    @Override
    protected ModbusTransaction createModbusTransaction() {
        ModbusSerialTransaction transaction = new ModbusSerialTransaction(_connection);
        transaction.setRetries(3);
        return transaction;
    }

    /**
     * Looks up one name in a full getValues result.
     */
    @Override
    public Double getValue(String channelName) {
        return getValues().get(channelName);
    }

    @Override
    public void close() throws IOException {
        _connection.close();
    }
}
