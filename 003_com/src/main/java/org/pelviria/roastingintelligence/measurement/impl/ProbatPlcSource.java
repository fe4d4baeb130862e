/*
 * Exchanges roaster measurements and control setpoints with a Probat PLC over Modbus UDP through a
 * single shared UDPMasterConnection. open connects, reads a version register that decides how many
 * data registers later reads fetch, and then requests control of the PLC. getValues echoes the
 * watchdog register on every poll before reading the data block. setValue writes scaled integer
 * setpoints, reopening the connection first if needed, and close releases control before closing.
 * The methods that use the connection are synchronized on the instance, so their Modbus
 * transactions never interleave.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusUDPTransaction;
import com.ghgande.j2mod.modbus.msg.MaskWriteRegisterRequest;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterRequest;
import com.ghgande.j2mod.modbus.net.UDPMasterConnection;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.util.MathUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Measurement source reading from a Probat PLC (e.g. used with 'Probatone' line of roasters) using the
 * Modbus UDP protocol.</p>
 *
 */
public class ProbatPlcSource extends AbstractMeasurementSource implements MeasurementReaderWriter {

    private final Logger logger = LoggerFactory.getLogger(ProbatPlcSource.class);

    /**
     * Starts as an empty set rather than null, so getConfiguredChannels returns an empty set
     * before configure is called.
     */
    private Set<String> _channelNames = Collections.emptySet();
    private final UDPMasterConnection _connection;
    /**
     * Starts false and is only ever set to true, by determineVersion when the PLC reports version
     * 11 or higher; it widens the data read from 2 to 75 registers and adds the extra channels in
     * getValues.
     */
    private boolean _beckhoffV41;


    public ProbatPlcSource(MeasurementSourceFactory factory, InetAddress ipAddress) throws UnknownHostException {
        super(factory);
        _connection = new UDPMasterConnection(ipAddress);
        // Timeout in milliseconds for each transaction on this connection.
        _connection.setTimeout(300);
    }

    @Override
    public synchronized void open() {
        // Any failure here is logged and not rethrown, so callers learn of a failed open only
        // through isReady, as setValue does.
        try {
            _connection.connect();
            fireStatusChanged();

            ModbusUDPTransaction trans = new ModbusUDPTransaction(_connection);
            ModbusRequest req = new ReadMultipleRegistersRequest(12442, 1);
            trans.setRequest(req);
            trans.execute();
            ReadMultipleRegistersResponse res = (ReadMultipleRegistersResponse) trans.getResponse();
            // determineVersion is called for its side effect on _beckhoffV41 as well as for its
            // log text, so this read must succeed before the data layout is known.
            logger.info("Using Probat PLC version {}", determineVersion(res.getRegisterValue(0)));

            // Request control of PLC
            trans.setRequest(new MaskWriteRegisterRequest(12288, 65532, 2));
            trans.execute();
        } catch (Exception e) {
            logger.error("Error opening Modbus connection to Probat PLC", e);
        }
    }

    private String determineVersion(int version) {
        if (version >= 11) {
            _beckhoffV41 = true;
            return version + " (Beckhoff v4.1 - compatible with Probatone 5, 12, 25 series with Beckhoff SPS)";
        } else {
            return version + " (Beckhoff v4.0 - compatible with Probatone 5, 12, 25 series with Beckhoff/Wago SPS)";
        }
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
     * The register index is an offset into the response, not a PLC address. The raw word is
     * divided by 10 to the power of precision and rounded half-even to that many decimals: 2153
     * with precision 2 gives 21.53, and 453 with precision 1 gives 45.3. Precision 0 leaves the
     * value unchanged.
     */
    private double getWord(ReadMultipleRegistersResponse res, int register, int precision) {
        double value = (double) res.getRegisterValue(register);
        value /= Math.pow(10, precision);
        return MathUtil.roundHalfToEven(value, precision);
    }

    @Override
    public synchronized Map<String, Double> getValues() {
        if (!isReady()) {
            return Collections.emptyMap();
        }

        try {
            // Activate watchdog by reflecting watchdog value
            ModbusUDPTransaction trans = new ModbusUDPTransaction(_connection);
            trans.setRequest(new ReadMultipleRegistersRequest(12390, 1));
            trans.execute();
            ReadMultipleRegistersResponse res = (ReadMultipleRegistersResponse) trans.getResponse();
            final int watchdogValue = res.getRegisterValue(0);
            // Writes the value just read back unchanged; this happens on every poll, before the
            // data read.
            trans.setRequest(new WriteSingleRegisterRequest(12289, new SimpleRegister(watchdogValue)));
            trans.execute();

            // Read data
            ModbusRequest req = new ReadMultipleRegistersRequest(12391, _beckhoffV41 ? 75 : 2);
            // The block starts at 12391, so offset 0 is that register and offset 71 is 12462; the
            // v4.0 read returns only offsets 0 and 1.
            trans.setRequest(req);
            trans.execute();
            res = (ReadMultipleRegistersResponse) trans.getResponse();

            final Map<String, Double> values = new LinkedHashMap<>();
            values.put("beanTemperature", getWord(res, 1, 2));
            values.put("gas", getWord(res, 0, 1));
            // gasControl reports the same gas feedback word as gas, not a separate setpoint
            // register.
            final double gasFb = getWord(res, 0, 1);
            values.put("gasControl", gasFb);
            // These offsets exist only in the 75-register v4.1 response; the 2-register response
            // has none of them.
            if (_beckhoffV41) {
                values.put("exhaustTemperature", getWord(res, 2, 2));
                values.put("drumSpeed", getWord(res, 71, 0));
                values.put("drumSpeedControl", getWord(res, 71, 0));

                values.put("airflow", getWord(res, 72, 0));
                values.put("airflowControl", getWord(res, 72, 0));
                values.put("drumPressure", getWord(res, 74, 1));
            }
            return values;
        } catch (Exception e) {
            // After any failure the connection is closed, so later calls return an empty map until
            // open runs again, for example from setValue.
            logger.error("Error processing Modbus request to Probat PLC", e);
            _connection.close();
            fireStatusChanged();
        }
        return Collections.emptyMap();
    }

    @Override
    public Double getMinValue(String field) {
        // Bounds are defined only for the writable fields; any other field gets null.
        switch (field) {
            case "gasControl":
                return 0.;
            case "drumSpeedControl":
            case "airflowControl":
                return 50.;
            default:
                return null;
        }
    }

    @Override
    public Double getMaxValue(String field) {
        switch (field) {
            case "gasControl":
            case "drumSpeedControl":
            case "airflowControl":
                return 100.;
            default:
                return null;
        }
    }

    @Override
    public synchronized void setValue(String field, Double value) {
        // Unsupported fields are rejected before any reconnect is attempted.
        if (!"gasControl".equals(field) && !"airflowControl".equals(field) && !"drumSpeedControl".equals(field)) {
            throw new IllegalArgumentException("Field not supported: " + field);
        }

        // open swallows its own errors, so readiness is checked a second time to decide whether to
        // write at all.
        if (!isReady()) {
            open();
            if (!isReady()) {
                logger.error("Failed to write {} because connecting failed", field);
                return;
            }
        }

        try {
            logger.info("Writing {} value: {}", field, value);
            final ModbusUDPTransaction trans = new ModbusUDPTransaction(_connection);
            int register;
            // The factor puts the setpoint into the register's fixed-point scale: hundredths for
            // gas, tenths for drum speed and airflow.
            int factor = 1;
            switch (field) {
                case "drumSpeedControl":
                    register = 12362;
                    factor = 10;
                    break;
                case "airflowControl":
                    register = 12363;
                    factor = 10;
                    break;
                default:
                    register = 12290;
                    factor = 100;
                    break;
            }
            // The value is scaled and then rounded to an integer, so 45.7 percent gas is written
            // as 4570 and 72.9 percent airflow as 729.
            trans.setRequest(new WriteSingleRegisterRequest(register, new SimpleRegister((int) Math.round(value * factor))));
            trans.execute();
            // Additionally set auto mode if gas control is written
            if ("gasControl".equals(field)) {
                trans.setRequest(new MaskWriteRegisterRequest(12318, 65531, 4));
                trans.execute();
            }
        } catch (Exception e) {
            // A null value fails on unboxing inside this try and also ends up here, logged like a
            // Modbus error.
            logger.error("Error writing to PLC", e);
        }
    }

    @Override
    public synchronized void close() throws IOException {
        // If we're already closed we still want to close the connection so we don't have dangling sockets
        try {
            // Release control of PLC
            final ModbusUDPTransaction trans = new ModbusUDPTransaction(_connection);
            trans.setRequest(new MaskWriteRegisterRequest(12288, 65532, 3));
            trans.execute();
        } catch (Exception e) {
            logger.error("Error writing to PLC", e);
        }
        // The connection is closed and listeners are notified even when the release write above
        // failed.
        _connection.close();
        fireStatusChanged();
    }
}
