/*
 * Polls named values from devices on a serial Modbus RTU line, each described by a ModbusConfig
 * giving unit ID, function code, start register and a storage format. configure selects, from the
 * map passed to the constructor, the targets whose names match the given channels. getValues then
 * reads each selected target in turn, trying up to three times, and decodes its registers through
 * the target's storage. A port that closes mid-poll ends the poll with partial results and a
 * status change, while any other unexpected exception closes the source and yields an empty map.
 * configure and getValues lock on the same instance, so the target list cannot change during a
 * poll.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.io.ModbusTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersResponse;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.net.SerialConnection;
import com.ghgande.j2mod.modbus.procimg.InputRegister;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retrieve temperatures from a Coffee Tech roaster over serial Modbus RTU.
 */
public class CoffeeTechSource extends AbstractMeasurementSource {

    private final Logger logger = LoggerFactory.getLogger(CoffeeTechSource.class);
    /**
     * Library-level retries are off; getValues retries each target itself up to RETRIES times so
     * it can log each attempt.
     */
    private static final int MODBUS_RETRIES = 0;
    private static final int RETRIES = 3;
    private static final int READ_TIMEOUT = 50;
    private final Map<String, GenericModbusSource.ModbusConfig> _targets;
    /**
     * Filled only by configure, in the order of the channels passed there, which also sets the key
     * order of the map returned by getValues.
     */
    private final Collection<GenericModbusSource.ModbusConfig> _configuredTargets = new ArrayList<>();
    private final SerialConnection _connection;

    public CoffeeTechSource(MeasurementSourceFactory sourceFactory, SerialParameters parameters, Map<String, GenericModbusSource.ModbusConfig> targets) {
        super(sourceFactory);
        _targets = targets;
        _connection = new SerialConnection(parameters);
        _connection.setTimeout(READ_TIMEOUT);
    }

    @Override
    public void open() {
        try {
            _connection.open();
            fireStatusChanged();
        } catch (Exception ex) {
            // The failure is only logged; callers see it through isReady.
            logger.error("Error opening serial Modbus RTU connection", ex);
        }
    }

    @Override
    public boolean isReady() {
        return _connection.isOpen();
    }

    @Override
    public synchronized void configure(Collection<Channel> channels) {
        // A channel with no entry in the targets map is skipped, so it adds no target.
        _configuredTargets.clear();
        for (Channel channel : channels) {
            GenericModbusSource.ModbusConfig target = _targets.get(channel.getName());
            if (target != null) {
                // A channel name given twice adds its target twice, so that target is read twice
                // in each poll.
                _configuredTargets.add(target);
            }
        }
    }

    protected ModbusTransaction createModbusTransaction() {
        ModbusSerialTransaction transaction = new ModbusSerialTransaction(_connection);
        transaction.setRetries(MODBUS_RETRIES);
        return transaction;
    }

    @Override
    public void close() throws IOException {
        _connection.close();
    }

    private double getDoubleValue(InputRegister[] registers, GenericModbusSource.ModbusConfig target) {
        int[] registerValues = new int[registers.length];
        for (int i = 0; i < registerValues.length; i++) {
            registerValues[i] = registers[i].getValue();
        }
        // The storage first combines the raw register values into one int and then decodes that
        // int to a double; word order and scaling are both the storage's job.
        int value = target.getStorage().extract(registerValues, false);
        return target.getStorage().decode(value);
    }

    private double getDoubleValue(ReadInputRegistersResponse response, GenericModbusSource.ModbusConfig target) {
        return getDoubleValue(response.getRegisters(), target);
    }

    private double getDoubleValue(ReadMultipleRegistersResponse response, GenericModbusSource.ModbusConfig target) {
        return getDoubleValue(response.getRegisters(), target);
    }

    @Override
    public Double getValue(String channelName) {
        return getValues().get(channelName);
    }

    @Override
    public synchronized Map<String, Double> getValues() {
        if (!isReady()) {
            return Collections.emptyMap();
        }

        try {
            // One transaction is shared by all targets and tries; each iteration only replaces its
            // request.
            ModbusTransaction transaction = createModbusTransaction();
            Map<String, Double> temperatureValues = new LinkedHashMap<>();

            for (GenericModbusSource.ModbusConfig target : _configuredTargets) {

                for (int i = 1; i <= RETRIES; i++) {
                    ModbusRequest request;

                    // Function code 4 reads input registers, and every other code falls back to
                    // reading holding registers. The register count comes from the storage, so
                    // multi-word formats arrive in one request.
                    if (target.getFunction() == 4) {
                        request = new ReadInputRegistersRequest(target.getRegister(), target.getStorage().getRegisterCount());
                    }
                    else {
                        request = new ReadMultipleRegistersRequest(target.getRegister(), target.getStorage().getRegisterCount());
                    }

                    request.setUnitID(target.getUnitId());
                    transaction.setRequest(request);

                    try {
                        transaction.execute();

                        if (target.getFunction() == 4) {
                            ReadInputRegistersResponse response = (ReadInputRegistersResponse) transaction.getResponse();
                            temperatureValues.put(target.getName(), getDoubleValue(response, target));
                        }
                        else {
                            ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();
                            temperatureValues.put(target.getName(), getDoubleValue(response, target));
                        }

                        // The first successful try ends the retry loop for this target.
                        break;
                    }
                    catch (ModbusException ex) {
                        // Only the last failed attempt is logged as an error; earlier ones appear
                        // at debug level. After three failures the target is left out of the
                        // result and polling moves on to the next one.
                        if (i == RETRIES) {
                            logger.error("Error executing Modbus transaction for {} (try {}): {}", target.getName(), i, ex.getMessage());
                        }
                        else if (logger.isDebugEnabled()) {
                            logger.debug("Error executing Modbus transaction for {} (try {}): {}", target.getName(), i, ex.getMessage());
                        }

                        // If the failure closed the port, no later target can succeed, so the poll
                        // stops here.
                        if (!isReady()) {
                            fireStatusChanged();
                            // Return the values read so far
                            return temperatureValues;
                        }
                    }
                }
            }

            // Keys are the target names, which may differ from the channel names passed to
            // configure.
            return temperatureValues;
        }
        catch (Exception ex) {
            logger.error("Error processing Modbus request", ex);
            // Other exceptions, such as a response of an unexpected type failing the cast, close
            // the port and discard even the values already read.
            IOUtils.closeQuietly(this);
            return Collections.emptyMap();
        }
    }
}
