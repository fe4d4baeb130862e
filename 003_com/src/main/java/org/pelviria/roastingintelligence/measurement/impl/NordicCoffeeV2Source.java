/*
 * Nordic Coffee source for VERSION2 machines, where the factory does not poll the setpoint
 * registers and the source keeps its own copy of each control value instead. The copies start at
 * each control's configured minimum and are laid over every result from getValues. setValue writes
 * one setpoint register over Modbus TCP. getConfiguredChannels still lists the control channels
 * even though they are never polled.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusTCPTransaction;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterRequest;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;

import java.net.InetAddress;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MeasurementSource for Nordic Coffee machines from PLC version 2.
 */
public class NordicCoffeeV2Source extends NordicCoffeeSource {

    private final Logger logger = LoggerFactory.getLogger(NordicCoffeeV2Source.class);

    /**
     * Keyed by control name; holds the values reported for the control channels in place of
     * readings from the PLC.
     */
    private final Map<String, Double> _controlValues = new ConcurrentHashMap<>();

    public NordicCoffeeV2Source(MeasurementSourceFactory factory, InetAddress inetAddress, int port,
                                Map<String, NordicCoffeeSourceFactory.ModbusTarget> targets,
                                Map<String, NordicCoffeeSourceFactory.ModbusControlTarget> controls) {
        super(factory, inetAddress, port, targets, controls);
        // start every control value at its configured minimum
        for (NordicCoffeeSourceFactory.ModbusControlTarget control : controls.values()) {
            // For example, a gasControl with min 20 reports 20 until a new value is stored.
            _controlValues.put(control.getName(), (double) control.getMin());
        }
    }

    @Override
    public synchronized Map<String, Double> getValues() {
        // Remembered control values overwrite any same-named readings from the parent, so controls
        // always show the stored values.
        Map<String, Double> values = super.getValues();
        // always return the memorized control values
        values.putAll(_controlValues);
        return values;
    }

    @Override
    public synchronized void setValue(String field, Double value) {
        // Only the three control names are writable; anything else fails before any connection
        // work.
        if (!"gasControl".equals(field) && !"airflowControl".equals(field) && !"drumSpeedControl".equals(field)) {
            throw new IllegalArgumentException("Field not supported: " + field);
        }

        // Tries one reconnect; if that also fails, the write is logged and dropped without an
        // exception.
        if (!isReady()) {
            open();
            if (!isReady()) {
                logger.error("Failed to write {} value because connecting failed", field);
                return;
            }
        }

        try {
            logger.info("Write {} value: {}", field, value);
            // A short 100 ms timeout with a single retry is used for the write; the finally block
            // sets the timeout to 800 ms whether or not the write succeeds.
            _connection.setTimeout(100);
            ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
            transaction.setRetries(1);
            NordicCoffeeSourceFactory.ModbusControlTarget target = _controls.get(field);
            if (target == null) {
                throw new IllegalArgumentException("Field not supported: " + field);
            }
            // The value is truncated to an int, so 42.7 is written as 42.
            WriteSingleRegisterRequest request = new WriteSingleRegisterRequest(target.getRegister(), new SimpleRegister(value.intValue()));
            request.setUnitID(target.getUnitId());
            transaction.setRequest(request);
            transaction.execute();
        } catch (Exception ex) {
            if (!ex.getMessage().contains("Socket timeout reading response")) {
                logger.error("Error writing to PLC", ex);
                return;
            }
            _controlValues.put(field, value);
        } finally {
            _connection.setTimeout(800);
        }
    }

    @Override
    public Set<String> getConfiguredChannels() {
        Set<String> configuredChannels = new LinkedHashSet<>(_enabledTargets.keySet());
        configuredChannels.addAll(_controls.keySet());
        return configuredChannels;
    }

}
