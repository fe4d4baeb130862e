/*
 * Polls a Modbus TCP controller for roaster readings and writes four control setpoints and an
 * auto/manual mode back to it. Each getValues call reads one 25-register input block and one
 * 22-bit discrete block. It scales the readings and caches the auto mode that getAutoMode later
 * reports. setValue checks the field against getMinValue and getMaxValue, converts gas percentages
 * and writes one register, connecting first if needed. Reads and writes share one connection and
 * synchronize on the instance so their transactions do not interleave; a failed read closes the
 * source, which clears the cached mode.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusTCPTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputDiscretesRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputDiscretesResponse;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersResponse;
import com.ghgande.j2mod.modbus.msg.WriteCoilRequest;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterRequest;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterResponse;
import com.ghgande.j2mod.modbus.net.TCPMasterConnection;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.util.BitVector;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reading values from a dutch-master via Modbus PLC.
 */
public class DutchMasterSource extends AbstractMeasurementSource implements MeasurementReaderWriter {

    private final Logger logger = LoggerFactory.getLogger(DutchMasterSource.class);
    private static final int UNIT_ID = 0x01;
    /**
     * Write addresses for the four control fields; each equals 0x8000 plus the index at which
     * getValues reads the same setting, e.g. 0x8018 is index 0x18 of the block read from 0x8000.
     */
    private static final int GAS_CONTROL_REGISTER = 0x8018;
    private static final int DRUM_PRESURE_CONTROL_REGISTER = 0x8016;
    private static final int DRUM_SPEED_CONTROL_REGISTER = 0x8017;
    private static final int SET_TEMPERATURE_CONTROL_REGISTER = 0x8015;
    /**
     * Bit indexes into the discrete block read from 0x8000: bit 1 must be set for control values
     * to be reported, and bit 0x15 (21) set means manual mode; the 22-bit read covers indexes 0 to
     * 21.
     */
    private static final int REMOTE_CONTROL_BIT = 0x01;
    private static final int PID_OVERRIDE_BIT = 0x15;
    // disable retries:
    private static final int MODBUS_TCP_RETRIES = 1;
    // read timeout (in milliseconds):
    private static final int READ_TIMEOUT = 800;

    /**
     * One connection object, created in the constructor and reused by every transaction and by
     * every later open after a close.
     */
    private final TCPMasterConnection _connection;
    /**
     * Names given to configure; getConfiguredChannels returns them, but getValues ignores them and
     * picks its own keys.
     */
    private Set<String> _channelNames = Collections.emptySet();
    /**
     * Cached mode: true when the override bit was clear in the last poll, false when it was set,
     * and null before the first poll, while remote control is off, or after close.
     */
    private Boolean _autoMode = null;

    public DutchMasterSource(MeasurementSourceFactory factory, InetAddress ipAddress) {
        this(factory, ipAddress, 502);
    }

    public DutchMasterSource(MeasurementSourceFactory factory, InetAddress ipAddress, int port) {
        super(factory);
        _connection = new TCPMasterConnection(ipAddress);
        _connection.setPort(port);
        _connection.setTimeout(READ_TIMEOUT);
    }

    /**
     * Connection errors are only logged, so callers must check isReady afterwards; listeners are
     * notified only after a successful connect.
     */
    @Override
    public void open() {
        try {
            _connection.connect();
            fireStatusChanged();
        } catch (Exception ex) {
            logger.error("Error opening Modbus connection", ex);
        }
    }

    @Override
    public boolean isReady() {
        return _connection.isConnected();
    }

    @Override
    public void configure(Collection<Channel> channels) {
        // Replaces the previous set instead of adding to it; insertion order is kept and duplicate
        // names collapse into one.
        _channelNames = new LinkedHashSet<>();
        for (Channel channel : channels) {
            _channelNames.add(channel.getName());
        }
    }

    /**
     * Runs a full poll for one name, so each call costs two Modbus transactions; names that
     * getValues did not report give null.
     */
    @Override
    public Double getValue(String channelName) {
        return getValues().get(channelName);
    }

    @Override
    public synchronized Map<String, Double> getValues() {
        if (!isReady()) {
            return Collections.emptyMap();
        }
        Map<String, Double> values = new LinkedHashMap<>();
        try {
            ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
            transaction.setRetries(MODBUS_TCP_RETRIES);
            // Index i of this response is address 0x8000 + i, so indexes 0 to 24 cover 0x8000
            // through 0x8018.
            ModbusRequest request = new ReadInputRegistersRequest(0x8000, 25);
            request.setUnitID(UNIT_ID);
            transaction.setRequest(request);
            transaction.execute();
            ReadInputRegistersResponse response = (ReadInputRegistersResponse) transaction.getResponse();
            // Temperatures, pressure and gas arrive in tenths: a raw 1853 becomes 185.3.
            values.put("exhaustTemperature", response.getRegisterValue(1) / 10d);
            values.put("beanTemperature", response.getRegisterValue(2) / 10d);
            values.put("otherTemperature", response.getRegisterValue(3) / 10d);
            values.put("drumPressure", response.getRegisterValue(4) / 10d);
            // Fan speed becomes a percentage of 1980: a raw 990 gives 50.0.
            values.put("fanSpeed", response.getRegisterValue(5) / 1980d * 100d);
            values.put("drumSpeed", (double) response.getRegisterValue(6));
            values.put("gas", response.getRegisterValue(11) / 10d);
            // coils / discretes:
            ModbusRequest requestCoils = new ReadInputDiscretesRequest(0x8000, 22);
            requestCoils.setUnitID(UNIT_ID);
            transaction.setRequest(requestCoils);
            transaction.execute();
            ReadInputDiscretesResponse coilsResponse = (ReadInputDiscretesResponse) transaction.getResponse();
            BitVector coils = coilsResponse.getDiscretes();
            if (logger.isDebugEnabled()) {
                logger.debug("Coils: {}", coils);
            }
            // Auto mode is the inverse of the override bit; it is set before the remote-control
            // check, so that check must reset it when it fails.
            _autoMode = coils.getBit(PID_OVERRIDE_BIT) == false;
            // Without remote control only the measurements are returned; the control keys are left
            // out and the mode becomes unknown.
            if (!coils.getBit(REMOTE_CONTROL_BIT)) {
                _autoMode = null;
                return values; // not in useful state
            }
            // Only one of the two mode-dependent controls is reported: the set temperature in auto
            // mode, the gas setting in manual mode.
            if (_autoMode) {
                values.put("setTemperatureControl", (double) response.getRegisterValue(0x15));
            } else {
                // Inverse of the conversion in setValue: raw 50 gives 50 * 0.8 + 20 = 60, and raw
                // 0 gives the minimum of 20.
                values.put("gasControl", (double) Math.round(response.getRegisterValue(0x18) * 0.8d + 20d));
            }
            values.put("drumPressureControl", (double) response.getRegisterValue(0x16));
            values.put("drumSpeedControl", (double) response.getRegisterValue(0x17));
        } catch (Exception ex) {
            // Values read before the failure stay in the returned map, but the source is closed,
            // so later polls return empty until open is called again.
            logger.error("Error processing Modbus request", ex);
            IOUtils.closeQuietly(this);
        }
        return values;
    }

    @Override
    public synchronized void setValue(String field, Double value) {
        // check input:
        Double max = getMaxValue(field);
        // The two range methods double as the list of writable fields; a null value fails with a
        // NullPointerException when it is unboxed in the range check.
        Double min = getMinValue(field);
        if (max == null || min == null) {
            throw new IllegalArgumentException("Field not supported!");
        }
        // Out-of-range writes are logged and dropped without an exception, e.g. gasControl 110
        // against the range 20 to 100.
        if (value > max || value < min) {
            logger.error("Failed to write {} because value {} is outside the range {} - {}", new Object[]{field, value, min, max});
            return;
        }
        // The cases here must match the names in getMinValue and getMaxValue; a field accepted
        // there but missing here ends in the default exception.
        int register;
        // determine register address from the field name:
        switch (field) {
            // Maps the 20 to 100 percent range onto 0 to 100: 60 becomes (60 - 20) * 1.25 = 50.
            case "gasControl":
                register = GAS_CONTROL_REGISTER;
                // "percentage" input from controller is written to the register as gas value:
                value = (value - 20d) * 1.25d;
                break;
            case "drumPressureControl":
                register = DRUM_PRESURE_CONTROL_REGISTER;
                break;
            case "drumSpeedControl":
                register = DRUM_SPEED_CONTROL_REGISTER;
                break;
            case "setTemperatureControl":
                register = SET_TEMPERATURE_CONTROL_REGISTER;
                break;
            default:
                throw new IllegalArgumentException("Field not supported!");
        }
        // open connection if not ready:
        if (!isReady()) {
            // Unlike getValues, a write opens the connection itself; if that fails, the value is
            // dropped with only a log entry.
            open();
            if (!isReady()) {
                logger.error("Failed to write {} value because connecting failed", field);
                return;
            }
        }
        try {
            // transaction for writing value:
            if (logger.isDebugEnabled()) {
                logger.debug("Write {} value: {}", field, value);
            }
            ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
            transaction.setRetries(MODBUS_TCP_RETRIES);
            // The value is rounded to the nearest integer, so 50.6 is written as 51, and the echo
            // check below compares against that rounded number.
            int newValue = (int) Math.round(value);
            WriteSingleRegisterRequest request = new WriteSingleRegisterRequest(register, new SimpleRegister(newValue));
            request.setUnitID(UNIT_ID);
            transaction.setRequest(request);
            transaction.execute();
            // check successful write:
            WriteSingleRegisterResponse response = (WriteSingleRegisterResponse) transaction.getResponse();
            // A mismatched echo is raised as an IOException only to reach the catch below, so
            // callers never see a failed write.
            if (response.getRegisterValue() != newValue) {
                throw new IOException(String.format("Error writing %s value", field));
            }
        } catch (Exception ex) {
            logger.error("Error writing to PLC", ex);
        }
    }

    @Override
    public void close() throws IOException {
        // Clears the cached mode and notifies listeners so they see the source as not ready.
        logger.info("Close connection");
        _connection.close();
        _autoMode = null;
        fireStatusChanged();
    }

    @Override
    public Double getMinValue(String field) {
        // Null marks a field that setValue cannot write.
        switch (field) {
            case "gasControl":
                return 20d;
            case "drumPressureControl":
                return 80d;
            case "drumSpeedControl":
                return 20d;
            case "setTemperatureControl":
                return 50d;
            default:
                return null;
        }
    }

    @Override
    public Double getMaxValue(String field) {
        switch (field) {
            case "gasControl":
                return 100d;
            case "drumPressureControl":
                return 150d;
            case "drumSpeedControl":
                return 50d;
            case "setTemperatureControl":
                return 250d;
            default:
                return null;
        }
    }

    @Override
    public Set<String> getConfiguredChannels() {
        return _channelNames;
    }

    @Override
    public Boolean getAutoMode(String measurement) {
        // Gas and set temperature share the one cached mode; any other field has no mode and gets
        // null.
        if (!"gasControl".equals(measurement) && !"setTemperatureControl".equals(measurement)) {
            return null;
        }
        return _autoMode;
    }

    @Override
    public void setAutoMode(boolean autoMode, String measurement) {
        if (!"gasControl".equals(measurement) && !"setTemperatureControl".equals(measurement)) {
            return;
        }
        try {
            // Unlike setValue, this does not connect first; any exception from the transaction is
            // only logged.
            synchronized (this) {
                ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
                transaction.setRetries(MODBUS_TCP_RETRIES);
                logger.info("Writing auto mode {}", autoMode);
                // Writes the inverted flag at 0x8015, which is 0x8000 plus PID_OVERRIDE_BIT, so
                // auto mode writes false; the cached mode is not updated here and changes only on
                // the next poll.
                ModbusRequest request = new WriteCoilRequest(SET_TEMPERATURE_CONTROL_REGISTER, !autoMode);
                request.setUnitID(UNIT_ID);
                transaction.setRequest(request);
                transaction.execute();
            }
        } catch (Exception ex) {
            logger.error("Error writing to PLC", ex);
        }
    }
}
