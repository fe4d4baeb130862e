/*
 * Reads and writes roaster process values over Modbus TCP, storing every value as a 32-bit float
 * split over two registers, lower word first. getValues fetches the first 16 holding registers of
 * unit 1 in one request, decodes eight named values from fixed offsets and reconnects when
 * anything fails. It returns the same eight keys whatever configure was given. setValue accepts
 * only the three control fields, checks the value against getMinValue and getMaxValue, opens the
 * connection on demand, adjusts the value with getValidControlValue and writes both words to that
 * field's register. configure only records channel names, which getConfiguredChannels hands back.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.io.ModbusTCPTransaction;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.msg.WriteMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.WriteMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.net.TCPMasterConnection;
import com.ghgande.j2mod.modbus.procimg.Register;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;

import java.io.IOException;
import java.net.InetAddress;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read/write data points from/to Coffee Tech roasters with Modbus TCP/IP adapters.
 */
public class CoffeeTechNetworkSource extends AbstractMeasurementSource implements MeasurementReaderWriter {

    private final Logger logger = LoggerFactory.getLogger(CoffeeTechNetworkSource.class);
    private static final int UNIT_ID = 1;
    /**
     * Register addresses double as offsets into the block read by getValues, which starts at
     * address 0; each float occupies its address and the next one.
     */
    public static final int REGISTER_DRUM_TEMPERATURE = 0x0000;
    public static final int REGISTER_BEAN_TEMPERATURE = 0x0002;
    public static final int REGISTER_GAS_CONTROL = 0x0006;
    public static final int REGISTER_DRUM_SPEED = 0x0008;
    /**
     * This shares address 0x0008 with the drum speed, so getValues always reports identical
     * drumSpeed and drumSpeedControl. The fan pair at 0x000A and the gas pair at 0x0006 behave the
     * same way.
     */
    public static final int REGISTER_DRUM_SPEED_CONTROL = 0x0008;
    public static final int REGISTER_FAN_SPEED = 0x000A;
    public static final int REGISTER_FAN_SPEED_CONTROL = 0x000A;
    public static final int REGISTER_GAS = 0x0006;
    private static final int MODBUS_TCP_RETRIES = 1;
    private final TCPMasterConnection _connection;
    /**
     * configure replaces the whole set instead of modifying it, so getConfiguredChannels always
     * hands out an unmodifiable set.
     */
    private Set<String> channelNames = Collections.emptySet(); /* configured channel names */

    public CoffeeTechNetworkSource(MeasurementSourceFactory sourceFactory, InetAddress ipAddress) {
        // 502 is the standard Modbus TCP port.
        this(sourceFactory, ipAddress, 502);
    }

    public CoffeeTechNetworkSource(MeasurementSourceFactory sourceFactory, InetAddress ipAddress, int port) {
        super(sourceFactory);
        _connection = new TCPMasterConnection(ipAddress);
        _connection.setPort(port);
        _connection.setTimeout(300);
    }

    @Override
    public void open() {
        try {
            logger.info("Open connection to {}", _connection.getAddress().getHostAddress());
            _connection.connect();
            fireStatusChanged();
        } catch (Exception ex) {
            // A failed connect is only logged; callers detect it through isReady, as setValue
            // does.
            logger.error("Error opening Modbus connection", ex);
        }
    }

    @Override
    public boolean isReady() {
        return _connection.isConnected();
    }

    @Override
    public void configure(Collection<Channel> channels) {
        // The names are stored but play no part in reading; getValues always returns all eight
        // keys.
        channelNames = channels.stream().map(Channel::getName).collect(Collectors.toUnmodifiableSet());
    }

    @Override
    public Double getValue(String channelName) {
        // A single lookup still triggers the full 16-register read.
        return getValues().get(channelName);
    }

    /**
     * Decodes a float stored in two consecutive registers, lower word first.
     */
    private double getDoubleWord(ReadMultipleRegistersResponse response, int i) {
        int lower = response.getRegisterValue(i);
        int higher = response.getRegisterValue(i + 1);
        // The lower word fills bits 0-15 and the higher word bits 16-31 of the float's bit
        // pattern. For example, lower 0x0000 with higher 0x4348 gives 0x43480000, which is 200.0.
        return Float.intBitsToFloat((higher << 16) | lower);
    }

    @Override
    public synchronized Map<String, Double> getValues() {
        if (!isReady()) {
            return Collections.emptyMap();
        }
        
        Map<String, Double> values = new LinkedHashMap<>();
        
        try {
            // read all registers in a single request
            ModbusTCPTransaction t = new ModbusTCPTransaction(_connection);
            t.setRetries(MODBUS_TCP_RETRIES);
            // Sixteen registers cover addresses 0x0000 to 0x000F, enough for every float pair up
            // to the fan speed at 0x000A-0x000B.
            ReadMultipleRegistersRequest r = new ReadMultipleRegistersRequest(REGISTER_DRUM_TEMPERATURE, 16);
            r.setUnitID(UNIT_ID);
            t.setRequest(r);
            t.execute();
            ReadMultipleRegistersResponse res = (ReadMultipleRegistersResponse) t.getResponse();
            // A short response would make the offset reads below fail or pick up wrong words. A
            // mismatch is thrown as ModbusException and handled like any other failure.
            checkWordCount(r, res);
            values.put("drumTemperature", getDoubleWord(res, REGISTER_DRUM_TEMPERATURE));
            values.put("beanTemperature", getDoubleWord(res, REGISTER_BEAN_TEMPERATURE));
            values.put("gas", getDoubleWord(res, REGISTER_GAS));
            values.put("drumSpeed", getDoubleWord(res, REGISTER_DRUM_SPEED));
            values.put("fanSpeed", getDoubleWord(res, REGISTER_FAN_SPEED));
            values.put("drumSpeedControl", getDoubleWord(res, REGISTER_DRUM_SPEED_CONTROL));
            values.put("fanSpeedControl", getDoubleWord(res, REGISTER_FAN_SPEED_CONTROL));
            values.put("gasControl", getDoubleWord(res, REGISTER_GAS_CONTROL));
        }
        catch (Exception ex) {
            logger.error("Error processing Modbus request", ex);
            // Any failure drops the TCP connection and immediately reconnects. The returned map is
            // empty when the request or the word-count check fails, because values are stored only
            // after both succeed.
            IOUtils.closeQuietly(this);
            open();
        }

        return values;
    }

    private void checkWordCount(ReadMultipleRegistersRequest r, ReadMultipleRegistersResponse res)
            throws ModbusException {
        if (r.getWordCount() != res.getWordCount()) {
            throw new ModbusException(
                    String.format("Response/request word count not matching. (request: %d, response: %d)",
                            r.getWordCount(), res.getWordCount()));
        }
    }

    @Override
    public void close() throws IOException {
        logger.info("Close connection");
        _connection.close();
        // Unlike a plain open failure, closing fires a status change, so listeners learn the
        // connection is gone.
        fireStatusChanged();
    }

    // write section //
    @Override
    public Set<String> getConfiguredChannels() {
        return channelNames;
    }

    @Override
    public Double getMaxValue(String field) {
        // Bounds exist only for the three control fields; any other name gives null.
        return switch (field) {
            case "gasControl" -> 100d;
            case "fanSpeedControl", "drumSpeedControl" -> 70d;
            default -> null;
        };
    }

    @Override
    public Double getMinValue(String field) {
        return switch (field) {
            case "gasControl" -> 0d;
            case "fanSpeedControl", "drumSpeedControl" -> 30d;
            default -> null;
        };
    }

    @Override
    public void setValue(String field, Double value) {
        switch (field) {
            case "gasControl", "drumSpeedControl", "fanSpeedControl": {
                if (Objects.isNull(value)) {
                    throw new NullPointerException(MessageFormat.format("Null ''value'' parameter for ''{0}''", field));
                }
                
                // Unboxing here cannot hit null, because the case label admits only fields that
                // getMaxValue and getMinValue cover.
                double max = getMaxValue(field);
                double min = getMinValue(field);

                // The range checks use the value as passed, before getValidControlValue adjusts
                // it. A gasControl of 0.5 therefore passes the minimum of 0 and is then written as
                // 1.
                if (value > max) {
                    throw new IllegalArgumentException(MessageFormat.format("Value [{0}] of ''{1}'' is larger than the allowed maximum [{2}]", value, field, max));
                }

                if (value < min) {
                    throw new IllegalArgumentException(MessageFormat.format("Value [{0}] of ''{1}'' is smaller than the allowed minimum [{2}]", value, field, min));
                }

                // A closed connection gets one reconnect attempt. If that fails, the write is
                // dropped with an error log and no exception.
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
                    transaction.setRetries(MODBUS_TCP_RETRIES);

                    Double validValue = getValidControlValue(field, value);
                    // For example, 50.0 encodes as 0x42480000, which gives lower word 0x0000 and
                    // higher word 0x4248. They are written in that order, matching how
                    // getDoubleWord reads them back.
                    int intValueRepresentation = Float.floatToIntBits(validValue.floatValue());
                    int lowerValue = intValueRepresentation & 0x0000_FFFF;
                    // The mask keeps only 16 bits, since the arithmetic shift copies the sign bit
                    // into the upper half when the bit pattern is negative.
                    int higherValue = (intValueRepresentation >> 16) & 0x0000_FFFF;

                    int writeRegister = switch (field) {
                        case "fanSpeedControl" -> REGISTER_FAN_SPEED;
                        case "drumSpeedControl" -> REGISTER_DRUM_SPEED;
                        case "gasControl" -> REGISTER_GAS;
                        default -> REGISTER_FAN_SPEED;
                    };
                    
                    WriteMultipleRegistersRequest request = new WriteMultipleRegistersRequest(writeRegister,
                            new Register[] {
                                new SimpleRegister(lowerValue),
                                new SimpleRegister(higherValue)
                            });
                    request.setUnitID(UNIT_ID);

                    transaction.setRequest(request);
                    transaction.execute();

                    WriteMultipleRegistersResponse response = (WriteMultipleRegistersResponse) transaction.getResponse();
                    
                    // The write reply carries the number of registers written; anything other than
                    // 2 counts as a failed write.
                    if (response.getWordCount() != 2) {
                        throw new IOException(String.format("Error writing %s value", field));
                    }
                }
                catch (Exception ex) {
                    // Write failures, including a count mismatch, are logged and swallowed, so
                    // callers get no signal that the value was not set.
                    logger.error("Error writing to PLC", ex);
                }
                
                return;
            }
            
            default: {
                // Only the three control fields are writable; every other name is rejected before
                // any range check or connection attempt.
                throw new IllegalArgumentException("Field not supported: " + field);
            }
        }
    }

    /**
     * Checks and modifies a write value before it is being set.
     * <p>
     * Gas control values of 1 or less are raised to 1.
     */
    @Override
    public Double getValidControlValue(String field, double value) {
        return switch (field) {
            // For example, 0.8 and 1.0 both become 1, while 25 stays 25; other fields pass through
            // unchanged.
            case "gasControl" -> value <= 1d ? 1d : value;
            default -> value;
        };
    }
}
