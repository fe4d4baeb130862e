package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.ghgande.j2mod.modbus.io.ModbusTCPTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.msg.WriteMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterRequest;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterResponse;
import com.ghgande.j2mod.modbus.net.TCPMasterConnection;
import com.ghgande.j2mod.modbus.procimg.InputRegister;
import com.ghgande.j2mod.modbus.procimg.Register;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements measurements and controls for IMF machine with "Vortex cutting disk"
 *
 * This implementation uses a PLC connected via Modbus TCP to the machine.
 *
 * It reads values from the Modbus registers given in the documentation of the PLC.
 */
public class ImfPlcV2Source extends AbstractMeasurementSource implements MeasurementReaderWriter {

    private final Logger logger = LoggerFactory.getLogger(ImfPlcV2Source.class);

    // Registers that can be written to.
    private static final int CUSTOM_CONTROL_REGISTER = 22;
    private static final int DRUM_SPEED_CONTROL_REGISTER = 32;
    private static final int AIRFLOW_CONTROL_REGISTER = 42;
    private static final int INLET_TEMPERATURE_CONTROL_REGISTER = 24;

    private final TCPMasterConnection _connection;

    private Set<String> _channelNames = Collections.emptySet();

    // Auto mode configuration of the machine. It is read on every getValues call
    // and reset to NULL whenever the connection is closed or not ready.
    private Boolean _autoMode = null;

    // Unit of the temperature used by the roaster.
    private Unit _tempUnitRoaster = Unit.CELSIUS;
    // Unit of the temperature used by the pelviria SW.
    // This is configurable in the UI!
    private final Unit _tempUnitPelviria;

    public ImfPlcV2Source(MeasurementSourceFactory factory, InetAddress ipAddress, Unit tempUnit) {
        this(factory, ipAddress, 502, tempUnit);
    }

    public ImfPlcV2Source(MeasurementSourceFactory factory, InetAddress ipAddress, int port, Unit tempUnit) {
        super(factory);
        _connection = new TCPMasterConnection(ipAddress);
        _connection.setPort(port);
        _connection.setTimeout(300);
        _tempUnitPelviria = tempUnit;
    }

    @Override
    public void open() {
        try {
            logger.info("Opening connection to {}", _connection.getAddress().getHostAddress());
            _connection.connect();
        } catch (Exception ex) {
            logger.error("Error opening Modbus connection", ex);
        }
        fireStatusChanged();
    }

    @Override
    public boolean isReady() {
        return _connection.isConnected();
    }

    @Override
    public void configure(Collection<Channel> channels) {
        _channelNames = new LinkedHashSet<>();
        for (Channel channel : channels) {
            _channelNames.add(channel.getName());
        }
    }

    @Override
    public Set<String> getConfiguredChannels() {
        return _channelNames;
    }

    @Override
    public Double getValue(String channelName) {
        return getValues().get(channelName);
    }

    /**
     * Computes a floating point value from the read response and the defined register.
     */
    private double getFloatingPointValue(ReadMultipleRegistersResponse response, int register) {
        return getFloatingPointValue(response.getRegisters(), register);
    }

    /**
     * Computes a floating point value from the register[] array and the defined register index.
     * The PLC stores the floating point value in two 16bit words. The first has the higher 16bits
     * of the float and the second the lower 16.
     */
    private double getFloatingPointValue(InputRegister[] registers, int register) {
        // Reads two consecutive registers, so register + 1 must lie inside the response array or
        // this throws.
        int lower = registers[register + 1 ].getValue();
        int higher = registers[register].getValue();
        // The high word is shifted into the top 16 bits and OR-ed with the low word; register
        // values are taken as unsigned 16-bit, so the low word does not spill into the high half.
        // Example: words 0x4248 and 0x0000 give bits 0x42480000, which is 50.0f.
        int value = (higher << 16) | lower;
        return Float.intBitsToFloat(value);
    }

    /**
     * Takes a double, converts it to a float and stores that value in two words.
     * The high 16 bits go into the first word and the low 16 bits into the second.
     */
    private Register[] getWords(Double value) {
        int bitsAsInt = Float.floatToIntBits(value.floatValue());
        // Arithmetic shift keeps the sign bit, so a negative float yields a negative hiWord; the
        // register keeps only the low 16 bits of it.
        int hiWord = bitsAsInt >> 16;
        int loWord = bitsAsInt & 0xFFFF;
        Register[] registers = new SimpleRegister[] {
            new SimpleRegister(hiWord),
            new SimpleRegister(loWord)
        };
        return registers;
    }

    @Override
    synchronized public Map<String, Double> getValues() {
        // With no connection _autoMode is cleared so no later write relies on a stale mode.
        if (!isReady()) {
            // Always reset on close connection.
            _autoMode = null;
            return Collections.emptyMap();
        }

        Map<String, Double> values = new LinkedHashMap<>();
        try {
            // We need to build a new transaction every time
            ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
            // If one of the start registers is wrong an "Error 2" is returned.
            // This error is "Illegal data address"
            transaction.setRetries(1);
            // Reads 42 registers starting at address 10, so response index i maps to PLC address
            // 10 + i; the indices used below (0 to 41) must stay under 42.
            ModbusRequest request = new ReadMultipleRegistersRequest(10, 42);
            request.setUnitID(1);
            transaction.setRequest(request);
            transaction.execute();

            ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();

            // Read out the machine's configuration
            // See doc: settings unit, auto mode
            int confRoaster = response.getRegisterValue(40);
            logger.debug("Configuration Roaster: {}", StringUtils.leftPad(Integer.toBinaryString(confRoaster), 16, "0"));
            // Bit 8 of the roaster configuration word selects the roaster's unit: set means
            // Fahrenheit, clear means Celsius.
            _tempUnitRoaster = ((confRoaster >> 8 & 1) == 1) ? Unit.FAHRENHEIT : Unit.CELSIUS;

            int confPelviria = response.getRegisterValue(41);
            logger.debug("Configuration Pelviria: {}", StringUtils.leftPad(Integer.toBinaryString(confPelviria), 16, "0"));
            // Bit 8 of the Pelviria configuration word is 1 for manual and 0 for auto, the same
            // encoding setAutoMode writes.
            _autoMode = ((confPelviria >> 8 & 1) == 0);

            // Read measurements
            // First the temperatures (as floating point values)
            values.put("beanTemperature", _tempUnitPelviria.from(BigDecimal.valueOf(getFloatingPointValue(response, 0)), _tempUnitRoaster).doubleValue());
            values.put("inletTemperature", _tempUnitPelviria.from(BigDecimal.valueOf(getFloatingPointValue(response, 2)), _tempUnitRoaster).doubleValue());
            values.put("burnerTemperature", _tempUnitPelviria.from(BigDecimal.valueOf(getFloatingPointValue(response, 4)), _tempUnitRoaster).doubleValue());

            // Always add the custom value; the control value depends on the mode.
            values.put("custom", getFloatingPointValue(response, 10));
            // Only the control value for the current mode is reported, so exactly one of
            // customControl and setTemperatureControl appears per read.
            if (!_autoMode) {
                values.put("customControl", getFloatingPointValue(response, 12));
            } else {
                values.put("setTemperatureControl", _tempUnitPelviria.from(BigDecimal.valueOf(getFloatingPointValue(response, 14)), _tempUnitRoaster).doubleValue());
            }

            // Next to the values in percent.
            values.put("drumSpeed", getFloatingPointValue(response, 20));
            values.put("drumSpeedControl", getFloatingPointValue(response, 22));
            values.put("airflow", getFloatingPointValue(response, 30));
            values.put("airflowControl", getFloatingPointValue(response, 32));

            return values;
        } catch (Exception ex) {
            logger.error("Error processing Modbus request", ex);
            // Closing resets _autoMode, so after a failed read setValue refuses mode-dependent
            // writes until a later read succeeds. The map returned may hold the values added
            // before the failure.
            IOUtils.closeQuietly(this);
            fireStatusChanged();
            return values;
        }
    }

    @Override
    public void close() throws IOException {
        logger.info("Closing connection to {}", _connection.getAddress().getHostAddress());
        // Always reset on close connection.
        _autoMode = null;
        _connection.close();
    }

    @Override
    public Double getMinValue(String field) {
        switch (field) {
            case "customControl":
                return 0d;
            case "setTemperatureControl":
                // Limits are defined in Celsius and converted to the UI unit; for example a 0 °C
                // minimum shows as 32 °F.
                return _tempUnitPelviria.from(BigDecimal.valueOf(0d), Unit.CELSIUS).doubleValue();
            case "drumSpeedControl":
            case "airflowControl":
                // Drum speed and airflow controls are kept between 50 and 100 percent.
                return 50d;
            default:
                return null;
        }
    }

    @Override
    public Double getMaxValue(String field) {
        switch (field) {
            case "customControl":
            case "drumSpeedControl":
            case "airflowControl":
                return 100d;
            case "setTemperatureControl":
                return _tempUnitPelviria.from(BigDecimal.valueOf(550d), Unit.CELSIUS).doubleValue();
            default:
                return null;
        }
    }

    @Override
    synchronized public void setValue(String field, Double value) {
        int register;
        switch (field) {
            case "customControl":
                register = CUSTOM_CONTROL_REGISTER;
                // A null _autoMode, meaning the mode has not been read yet, also blocks the write.
                if (_autoMode != null && _autoMode == false) {
                    // Fine
                } else {
                    logger.error("Writing Vortex control is only possible in manual mode");
                    return;
                }
                break;
            case "drumSpeedControl":
                register = DRUM_SPEED_CONTROL_REGISTER;
                break;
            case "airflowControl":
                register = AIRFLOW_CONTROL_REGISTER;
                break;
            case "setTemperatureControl":
                // Write always transforms to Roast settings
                register = INLET_TEMPERATURE_CONTROL_REGISTER;
                // The value arrives in the UI unit and is converted to the roaster's unit before
                // being written, the reverse of the read conversion.
                value = _tempUnitRoaster.from(BigDecimal.valueOf((double)value), _tempUnitPelviria).doubleValue();
                if (_autoMode != null && _autoMode == true) {
                    // Fine
                } else {
                    logger.error("Writing set temperature control is only possible in auto mode");
                    return;
                }
                break;
            default:
                throw new IllegalArgumentException("Field not supported!");
        }

        // Writes try to reconnect once; reads never reconnect on their own.
        if (!isReady()) {
            open();
            if (!isReady()) {
                logger.error("Failed to write {} value because connecting failed", field);
                return;
            }
        }

        try {
            logger.debug("Write {} value: {}", field, value);

            ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
            transaction.setRetries(1);
            // Each value is written as a float across two consecutive registers, the high word at
            // the given address.
            WriteMultipleRegistersRequest request = new WriteMultipleRegistersRequest(register, getWords(value));
            request.setUnitID(1);

            transaction.setRequest(request);
            transaction.execute();

        } catch (Exception ex) {
            logger.error("Error writing to PLC", ex);
        }
    }

    @Override
    public Boolean getAutoMode(String measurement) {
        if ("customControl".equals(measurement) || "setTemperatureControl".equals(measurement)) {
            return _autoMode;
        }
        return null;
    }

    @Override
    public void setAutoMode(boolean autoMode, String measurement) {
        // Only the custom/set temperature pair has a mode switch; other measurements are ignored
        // without error.
        if ("customControl".equals(measurement) || "setTemperatureControl".equals(measurement)) {
            // Fine mode is supported
        } else {
            // No auto mode support
            return;
        }

        try {
            synchronized (this) {
                ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
                transaction.setRetries(1);

                // See doc: 1=manual, 0=auto
                int confPelviria = 0;
                if (autoMode == false) {
                    confPelviria = confPelviria | 0x0100;
                }

                logger.info("Writing auto mode {}: {}", autoMode, StringUtils.leftPad(Integer.toBinaryString(confPelviria), 16, "0"));
                // The mode is written to register 51 as a whole word, so any other bits in that
                // word are cleared.
                ModbusRequest request = new WriteSingleRegisterRequest(51, new SimpleRegister(confPelviria));
                request.setUnitID(1);
                transaction.setRequest(request);
                transaction.execute();

                WriteSingleRegisterResponse responseWrite = (WriteSingleRegisterResponse)transaction.getResponse();
                // The echoed register value must match what was written; otherwise _autoMode stays
                // unchanged.
                if(responseWrite.getRegisterValue() != confPelviria)
                    throw new IOException(String.format("Error writing auto mode: %b", autoMode));

                _autoMode = autoMode;
            }

        } catch (Exception ex) {
            logger.error("Error writing to PLC", ex);
        }
    }
}
