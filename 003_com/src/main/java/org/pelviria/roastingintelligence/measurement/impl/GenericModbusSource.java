/*
 * Reads a fixed list of Modbus register targets and converts each to a double. Subclasses provide
 * transactions through createModbusTransaction. For each target, getValues issues a read of input
 * registers (function 4) or holding registers (any other value), sized by the target's Storage.
 * The register words pass through Storage.extract with the byte-order flag and then through
 * Storage.decode. A Modbus error drops only that target, while any other failure closes the source
 * and returns an empty map.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.io.ModbusTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersResponse;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.procimg.InputRegister;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.util.Storage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads arbitary Modbus registers and converts them to values.
 */
public abstract class GenericModbusSource extends AbstractMeasurementSource {

    private final Logger logger = LoggerFactory.getLogger(GenericModbusSource.class);

    /**
     * Kept as the reference passed in, not copied; result keys are target names, so two targets
     * with one name leave only the later value, at the earlier one's position in the map.
     */
    private final Collection<ModbusConfig> _targets;
    /**
     * Passed unchanged to Storage.extract for every target.
     */
    private final boolean _bigEndian;

    public GenericModbusSource(MeasurementSourceFactory factory, Collection<ModbusConfig> targets, boolean bigEndian) {
        super(factory);
        _targets = targets;
        _bigEndian = bigEndian;
    }

    @Override
    public void configure(Collection<Channel> channels) {
        // not used
    }

    /**
     * Copies each register's value into an int array and lets the target's Storage reduce it to
     * one int using the byte-order flag. Storage.decode then turns that int into the reported
     * double.
     */
    private double getDoubleValue(InputRegister[] registers, ModbusConfig target) {
        // convert to "int" representation:
        int[] registerValues = new int[registers.length];
        for (int i = 0; i < registerValues.length; i++) {
            registerValues[i] = registers[i].getValue();
        }
        int value = target.getStorage().extract(registerValues, _bigEndian);
        return target.getStorage().decode(value);
    }

    /**
     * The two response types are separate classes, so each has an overload that hands its register
     * array to the shared conversion.
     */
    private double getDoubleValue(ReadInputRegistersResponse response, ModbusConfig target) {
        return getDoubleValue(response.getRegisters(), target);
    }

    private double getDoubleValue(ReadMultipleRegistersResponse response, ModbusConfig target) {
        return getDoubleValue(response.getRegisters(), target);
    }

    @Override
    public Double getValue(String channelName) {
        return getValues().get(channelName);
    }

    /**
     * Called once at the start of each poll; the returned transaction is reused for every target
     * with only its request replaced.
     */
    protected abstract ModbusTransaction createModbusTransaction();

    @Override
    public Map<String, Double> getValues() {
        // Returns an empty map without creating a transaction when not ready.
        if (!isReady()) {
            return Collections.emptyMap();
        }
        try {
            ModbusTransaction transaction = createModbusTransaction();
            Map<String, Double> temperatureValues = new LinkedHashMap<>();
            for (ModbusConfig target : _targets) {
                ModbusRequest request;
                // Function 4 reads input registers; every other value, including the default 3,
                // reads holding registers. The register count comes from the Storage, so a value
                // spanning several registers arrives whole.
                if (target.getFunction() == 4) {
                    request = new ReadInputRegistersRequest(target.getRegister(), target.getStorage().getRegisterCount());
                } else {
                    request = new ReadMultipleRegistersRequest(target.getRegister(), target.getStorage().getRegisterCount());
                }
                request.setUnitID(target.getUnitId());
                transaction.setRequest(request);
                try {
                    transaction.execute();
                    if (target.getFunction() == 4) {
                        ReadInputRegistersResponse response = (ReadInputRegistersResponse) transaction.getResponse();
                        temperatureValues.put(target.getName(), getDoubleValue(response, target));
                    } else {
                        ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();
                        temperatureValues.put(target.getName(), getDoubleValue(response, target));
                    }
                } catch (ModbusException ex) {
                    // A Modbus error leaves this target out of the map, and polling goes on with
                    // the next one.
                    logger.error("Error executing Modbus transaction for {}", target.getName(), ex);
                }
            }
            return temperatureValues;
        } catch (Exception ex) {
            // Any other failure closes the source and discards the values read so far.
            logger.error("Error processing Modbus request", ex);
            IOUtils.closeQuietly(this);
            return Collections.emptyMap();
        }
    }

    /**
     * One register target: name and register are fixed at construction, while unit id, function
     * and storage default to 1, 3 and Storage.INTEGER and can be changed by setters before
     * polling.
     */
    public static class ModbusConfig {

        private final String _name;
        private int _unitId;
        private int _function;
        private final int _register;
        private Storage _storage;

        public ModbusConfig(String name, int register) {
            _unitId = 0x01;
            _function = 3;
            _storage = Storage.INTEGER;
            _name = name;
            _register = register;
        }

        public String getName() {
            return _name;
        }

        public int getUnitId() {
            return _unitId;
        }

        public void setUnitId(int unitId) {
            _unitId = unitId;
        }

        public int getFunction() {
            return _function;
        }

        public void setFunction(int function) {
            _function = function;
        }

        public int getRegister() {
            return _register;
        }

        public Storage getStorage() {
            return _storage;
        }

        public void setStorage(Storage storage) {
            _storage = storage;
        }

    }
}
