package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputDiscretesRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputDiscretesResponse;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterRequest;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterResponse;
import com.ghgande.j2mod.modbus.net.SerialConnection;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.util.BitVector;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.math.BigDecimal;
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
 * <p>
 * Measurement source reading from a PRIMO Modbus RTU interface.</p>
 *
 * <p>A default temperature unit (for display and for roaster input) can be configured, but the temperature unit
 * configured on the roaster should override this.</p>
 *
 */
public class PrimoSource extends AbstractMeasurementSource implements MeasurementReaderWriter {

    /**
     * Reads the PRIMO roaster over Modbus RTU on unit 1, converting temperatures between the unit
     * set on the roaster and the configured default unit. Reads and writes are serialized on this
     * instance so a read never overlaps a write transaction.
     */
    private final Logger logger = LoggerFactory.getLogger(PrimoSource.class);

    /**
     * Zero retries and a 400 ms read timeout keep a failed poll short, so getValues returns
     * quickly with whatever it managed to read.
     */
    private static final int RETRIES = 0;
    private static final int TRANS_DELAY = 50;
    private static final int READ_TIMEOUT = 400;

    private static final int UNIT_ID = 1;

    private static final int CONTROL_METHOD_PID = 0;
    private static final int CONTROL_METHOD_MANUAL = 2;

    private static final int GAS_CONTROL_REGISTER = 0x1012;
    private static final int SET_TEMPERATURE_CONTROL_REGISTER = 0x1001;
    private static final int CONTROL_METHOD_REGISTER = 0x1005;

    /** Serial connection to the PRIMO roaster. */
    protected final SerialConnection _connection;
    /**
     * -1 is not a control method the roaster reports, so the first successful poll always counts
     * as a change and sets _autoMode.
     */
    private int _controlMethod = -1;
    /** Temperature unit setting on roaster. Should override user configured setting. */
    private Unit _tempUnitRoaster = Unit.FAHRENHEIT;
    private Unit _tempUnitPelviria;
    private Set<String> _channelNames;
    /** Auto mode setting. Null if control method is not detected. */
    private Boolean _autoMode = null;

    /**
     * Create a PRIMO source with given serial parameters and default temperature unit to use.  The temperature
     * unit configured on the roaster should override this setting.
     *
     * @param factory the measurement source factory that created this source
     * @param parameters the serial connection parameters to use
     * @param tempUnitPelviria the default temperature unit to use
     */
    public PrimoSource(MeasurementSourceFactory factory, SerialParameters parameters, Unit tempUnitPelviria) {
        super(factory);
        _connection = new SerialConnection(parameters);
        _connection.setTimeout(READ_TIMEOUT);
        _tempUnitPelviria = tempUnitPelviria;
    }

    @Override
    public synchronized void open() {
        try {
            logger.info("Open port {}", _connection.getDescriptivePortName());
            _connection.open();
            fireStatusChanged();

            // Reset here so that after a reconnect the next poll re-derives auto mode from the
            // roaster rather than keeping the value from the previous session.
            _controlMethod = -1;
            ModbusSerialTransaction trans = getModbusTransaction();
            try {
                ReadInputDiscretesRequest req = new ReadInputDiscretesRequest(0x0811, 1);
                req.setUnitID(UNIT_ID);
                trans.setRequest(req);
                trans.execute();
                ReadInputDiscretesResponse res = (ReadInputDiscretesResponse) trans.getResponse();
                final BitVector coils = res.getDiscretes();
                // A set bit means the roaster works in Celsius, otherwise Fahrenheit. If this read
                // fails the unit from the previous state is kept, which starts as Fahrenheit.
                _tempUnitRoaster = coils.getBit(0) ? Unit.CELSIUS : Unit.FAHRENHEIT;
                logger.info("Temperature unit: {}", _tempUnitRoaster);
            } catch (ModbusException e) {
                // A failed unit read leaves the port open, so the source still counts as ready.
                logger.error("Error executing Modbus transaction", e);
            }
        } catch (Exception e) {
            // Any other failure while opening closes the port, so isReady reports false and
            // callers can retry open.
            _connection.close();
            logger.error("Error opening serial Modbus RTU connection", e);
        }
    }

    @Override
    public boolean isReady() {
        return _connection.isOpen();
    }

    @Override
    public synchronized void configure(Collection<Channel> channels) {
        // Replaces the previous set rather than adding to it, so channels from an earlier
        // configure call do not remain.
        _channelNames = new LinkedHashSet<>();
        for (Channel channel : channels) {
            _channelNames.add(channel.getName());
        }
    }

    @Override
    public Double getValue(String channelName) {
        return getValues().get(channelName);
    }

    /**
     * Return new Modbus transaction with preset serial connection and properties.
     *
     * @return new Modbus serial transaction
     */
    public ModbusSerialTransaction getModbusTransaction() {
        // Each call builds a new transaction on the shared connection. Concurrent use is guarded
        // by the synchronized blocks in the callers, not here.
        final ModbusSerialTransaction trans = new ModbusSerialTransaction(_connection);
        trans.setRetries(RETRIES);
        trans.setTransDelayMS(TRANS_DELAY);
        return trans;
    }

    /**
     * Return Modbus register value converted to a double.  The value is divided by 10 and no unit conversion occurs.
     *
     * @param registerValue the register value to convert
     * @return the double value
     */
    private Double getDoubleValue(int registerValue) {
        // Registers hold tenths, e.g. 2153 becomes 215.3.
        return ((double) registerValue) / 10;
    }

    @Override
    public synchronized Map<String, Double> getValues() {
        if (!isReady()) {
            return Collections.emptyMap();
        }

        final Map<String, Double> values = new LinkedHashMap<>();

        final ModbusSerialTransaction trans = getModbusTransaction();
        try {
            // Reads six registers from 0x1000. Offset 0 is bean temperature, offset 1 is set
            // temperature, and offset 5 is the control method.
            ModbusRequest req = new ReadMultipleRegistersRequest(0x1000, 6);
            req.setUnitID(UNIT_ID);
            trans.setRequest(req);
            trans.execute();
            ReadMultipleRegistersResponse res = (ReadMultipleRegistersResponse) trans.getResponse();
            if (res.getWordCount() == 6) {
                final int controlMethod = res.getRegisterValue(0x05);
                // Auto mode is only recomputed when the reported method changes. Any method other
                // than PID or manual leaves it null, which hides both control values.
                if (_controlMethod != controlMethod) {
                    logger.info("Control method changed to: {}", controlMethod);
                    _controlMethod = controlMethod;
                    switch (_controlMethod) {
                        case CONTROL_METHOD_PID:
                            _autoMode = true;
                            break;
                        case CONTROL_METHOD_MANUAL:
                            _autoMode = false;
                            break;
                        default:
                            _autoMode = null;
                            break;
                    }
                }

                Double beanTemp = getDoubleValue(res.getRegisterValue(0x00));
                // Converts from the roaster's unit to the configured unit, e.g. 100.0 in Celsius
                // becomes 212.0 in Fahrenheit.
                beanTemp = _tempUnitPelviria.from(BigDecimal.valueOf(beanTemp), _tempUnitRoaster).doubleValue();
                values.put("beanTemperature", beanTemp);

                // The set temperature is only reported in PID mode, because that is when it drives
                // the roaster.
                if (_autoMode != null && _autoMode) {
                    Double setTemp = getDoubleValue(res.getRegisterValue(0x01));
                    setTemp = _tempUnitPelviria.from(BigDecimal.valueOf(setTemp), _tempUnitRoaster).doubleValue();
                    values.put("setTemperatureControl", setTemp);
                }
            } else {
                logger.error("Error executing Modbus transaction: response has invalid length: {}", res.getHexMessage());
            }

            // Gas is read in a separate transaction, so a bad length on the first read still lets
            // gas be reported.
            req = new ReadMultipleRegistersRequest(GAS_CONTROL_REGISTER, 1);
            req.setUnitID(UNIT_ID);
            trans.setRequest(req);
            trans.execute();
            res = (ReadMultipleRegistersResponse) trans.getResponse();
            if (res.getWordCount() == 1) {
                final Double gasValue = getDoubleValue(res.getRegisterValue(0x00));
                values.put("gas", gasValue);

                // Gas doubles as the control value only in manual mode. With auto mode null, only
                // "gas" is reported.
                if (_autoMode != null && !_autoMode) {
                    values.put("gasControl", gasValue);
                }
            } else {
                logger.error("Error executing Modbus transaction: response has invalid length: {}", res.getHexMessage());
            }
        } catch (ModbusException e) {
            logger.error("Error executing Modbus transaction", e);
            // A Modbus error keeps the port open, so status is only signalled if the connection
            // actually dropped.
            if (!isReady()) {
                fireStatusChanged();
            }
        } catch (Exception ex) {
            logger.error("Error processing Modbus request", ex);
            // Other errors close the source, after which polls return an empty map until open is
            // called again.
            IOUtils.closeQuietly(this);
            fireStatusChanged();
        }

        return values;
    }

    @Override
    public void setValue(String field, Double value) {
        if (!"gasControl".equals(field) && !"setTemperatureControl".equals(field)) {
            throw new IllegalArgumentException("Field not supported: " + field);
        }

        if (!isReady()) {
            open();
            if (!isReady()) {
                logger.error("Failed to write {} value because connecting failed", field);
                return;
            }
        }

        int newValue;
        int writeRegister;
        switch (field) {
            case "setTemperatureControl":
                // Converts to the roaster's unit and scales to tenths, truncating the rest. For
                // example, 212.0 Fahrenheit on a Celsius roaster becomes 100.0 Celsius, which is
                // sent as 1000.
                newValue = (int) (_tempUnitRoaster.from(BigDecimal.valueOf(value), _tempUnitPelviria).doubleValue() * 10);
                writeRegister = SET_TEMPERATURE_CONTROL_REGISTER;
                break;
            default:
                // Gas is sent in tenths, so 45.67 becomes 456.
                newValue = (int) (value * 10);
                writeRegister = GAS_CONTROL_REGISTER;
        }

        try {
            // Negative values are rejected before any transaction is sent. The resulting
            // IOException is only logged, so the caller is not told.
            if (newValue < 0) {
                throw new IOException(String.format("Error writing %s value: Negative values not allowed", field));
            }

            logger.debug("Write {} value: {}", field, value);
            final ModbusSerialTransaction trans = getModbusTransaction();
            WriteSingleRegisterRequest req = new WriteSingleRegisterRequest(writeRegister, new SimpleRegister(newValue));
            req.setUnitID(UNIT_ID);
            trans.setRequest(req);
            // Acquire class level lock here while executing so we don't read data during a write transaction.
            synchronized (this) {
                trans.execute();
            }
            WriteSingleRegisterResponse res = (WriteSingleRegisterResponse) trans.getResponse();
            // The echoed register value must match the value written. A mismatch is logged as an
            // error, and the method still returns normally.
            if (res.getRegisterValue() != newValue) {
                // got an invalid response --> log error
                throw new IOException(String.format("Error writing %s value", field));
            }
        } catch (Exception ex) {
            logger.error("Error writing to PID", ex);
        }
    }

    @Override
    public void close() throws IOException {
        logger.info("Close connection");
        _connection.close();
    }

    @Override
    public Double getMinValue(String field) {
        switch (field) {
            case "gasControl":
                return 0.;
            case "setTemperatureControl":
                return 0.;
            default:
                return null;
        }
    }

    @Override
    public Double getMaxValue(String field) {
        switch (field) {
            case "gasControl":
                return 100.;
            case "setTemperatureControl":
                // The upper limit is 500 °F expressed in the configured unit, e.g. 260 °C.
                final double maxTemp = _tempUnitPelviria.from(BigDecimal.valueOf(500.0), Unit.FAHRENHEIT).doubleValue();
                return maxTemp;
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
        if (!"gasControl".equals(measurement) && !"setTemperatureControl".equals(measurement)) {
            return null;
        }
        // Both control fields share one mode, because the roaster has a single control-method
        // register.
        return _autoMode;
    }

    @Override
    public void setAutoMode(boolean autoMode, String measurement) {
        if (!"gasControl".equals(measurement) && !"setTemperatureControl".equals(measurement)) {
            return;
        }

        try {
            // Acquire class level lock here so we do not read data during a write transaction.
            synchronized (this) {
                // PID corresponds to auto mode and manual control to manual mode.
                final int newValue = autoMode ? CONTROL_METHOD_PID : CONTROL_METHOD_MANUAL;
                final ModbusSerialTransaction trans = getModbusTransaction();
                final WriteSingleRegisterRequest req = new WriteSingleRegisterRequest(CONTROL_METHOD_REGISTER, new SimpleRegister(newValue));
                req.setUnitID(UNIT_ID);
                trans.setRequest(req);
                trans.execute();
                final WriteSingleRegisterResponse res = (WriteSingleRegisterResponse) trans.getResponse();
                if (res.getRegisterValue() != newValue) {
                    throw new IOException(String.format("Error writing auto mode", autoMode));
                }
                // Write was successful so update last known setting internally.
                _autoMode = autoMode;
            }
        } catch (Exception ex) {
            logger.error("Error writing to PID", ex);
        }
    }

    @Override
    public Double getValidControlValue(String measurement, double value) {
        // Set rounding setting control to lower than 32 degrees doesn't make sense since that's the minimum actual roaster setting.
        // This can happen when the configuration of the roaster is Celsius while the configuration of pelviria is Fahrenheit, and the roundings
        // at one point will be down to a value of lower than `Pelviria's 32 degrees`.
        // `Pelviria's 32 degrees` will be the same as `Roaster's 0 degrees`.
        if ("setTemperatureControl".equals(measurement) && Unit.CELSIUS.equals(_tempUnitRoaster)
                && Unit.FAHRENHEIT.equals(_tempUnitPelviria) && value < 32) {
            return 32.;
        } else {
            return value;
        }
    }
}
