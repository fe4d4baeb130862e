/*
 * Polls a roaster controller over Modbus TCP and writes its gas, airflow and drum speed setpoints
 * and its on/off coils. getValues reads three holding-register blocks and then one coil block. It
 * caches the coil results in readControlStateCache, which getStates and getState serve without
 * touching the network. Any read failure calls close() through IOUtils.closeQuietly, which clears
 * that cache and fires a status change. setValue and setState first try to reopen a dropped
 * connection through notReady. The synchronized methods share one connection, so reads and writes
 * never interleave on it.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.io.ModbusTCPTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadCoilsRequest;
import com.ghgande.j2mod.modbus.msg.ReadCoilsResponse;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.msg.WriteCoilRequest;
import com.ghgande.j2mod.modbus.msg.WriteCoilResponse;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterRequest;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterResponse;
import com.ghgande.j2mod.modbus.net.TCPMasterConnection;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.pelviria.roastingintelligence.measurement.ControlStateSource;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.ControlState;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ToperV2Source extends AbstractMeasurementSource implements MeasurementReaderWriter, ControlStateSource {

    private final Logger logger = LoggerFactory.getLogger(ToperV2Source.class);

    /**
     * A single retry per transaction; after that a failure reaches the catch blocks.
     */
    private static final int MODBUS_TCP_RETRIES = 1;
    private static final int UNIT_ID = 1;

    /**
     * Temperatures are read as one block from address 0 to 20, which is 21 words, and only three
     * of them are used.
     */
    private static final int BEAN_TEMPERATURE_REGISTER = 0;
    private static final int EXHAUST_TEMPERATURE_REGISTER = 2;
    private static final int BURNER_TEMPERATURE_REGISTER = 20;

    /**
     * Airflow (1040) and gas (1105) are read as one block of 66 words; drum speed, far away at
     * 1215, gets its own one-word read.
     */
    private static final int GAS_REGISTER = 1105;
    private static final int AIRFLOW_REGISTER = 1040;
    private static final int DRUM_SPEED_REGISTER = 1215;

    /**
     * Start address of each block read, subtracted from an absolute address to index into the
     * response; for example gas 1105 - 1040 gives index 65.
     */
    private static final int OFFSET_REQUEST_1 = 0;
    private static final int OFFSET_REQUEST_2 = 1040;

    /**
     * Coil addresses, read as one block from 4 through 33, which is 30 coils; stirrer at 6 lands
     * at response index 2.
     */
    private static final int STIRRER_REGISTER = 6;
    private static final int COOLER_REGISTER = 7;
    private static final int DRUM_REGISTER = 4;
    private static final int CHARGE_REGISTER = 32;
    private static final int DISCHARGE_REGISTER = 33;
    private static final int OFFSET_REQUEST_3 = 4;

    private final TCPMasterConnection _connection;

    /**
     * Stays empty until configure is called; it does not restrict what getValues returns.
     */
    private Set<String> _channelNames = Collections.emptySet();

    /**
     * Holds only the states that the factory reports as supported, keyed by state name in
     * registration order.
     */
    private final Map<String, ToperControlState> controlStates = new LinkedHashMap<>();

    /**
     * Synchronized because getStates and getState read it without holding the object lock while
     * getValues and close change it.
     */
    private final Map<ControlState, Boolean> readControlStateCache = Collections.synchronizedMap(new HashMap<>());

    /**
     * Port 502 is the standard Modbus TCP port.
     */
    public ToperV2Source(MeasurementSourceFactory factory, InetAddress ipAddress) {
        this(factory, ipAddress, 502);
    }

    public ToperV2Source(MeasurementSourceFactory factory, InetAddress ipAddress, int port) {
        super(factory);
        this._connection = new TCPMasterConnection(ipAddress);
        this._connection.setPort(port);
        this._connection.setTimeout(300);

        // The supported states come from the factory, so a state name missing there never gets a
        // coil mapping and setState later logs it as not supported.
        List<ControlState> supportedStates = List.of(factory.getSupportedStates(factory.getParameters()));

        addControlState(supportedStates, "stirrerState", STIRRER_REGISTER);
        addControlState(supportedStates, "coolerState", COOLER_REGISTER);
        addControlState(supportedStates, "drumState", DRUM_REGISTER);
        addControlState(supportedStates, "chargeState", CHARGE_REGISTER);
        addControlState(supportedStates, "dischargeState", DISCHARGE_REGISTER);
    }

    /**
     * Registers the first supported state whose name matches; a name with no match is silently
     * skipped.
     */
    void addControlState(List<ControlState> states, String stateName, int register) {
        states.stream()
                .filter(state -> state.getName().equals(stateName))
                .findFirst()
                .ifPresent(state -> controlStates.put(stateName, new ToperControlState(state, register)));
    }

    @Override
    public void open() {

        // Connection errors are only logged, and the status event fires either way, so listeners
        // must check isReady to learn the outcome.
        try {
            this.logger.info("Open connection to {}", this._connection.getAddress());
            this._connection.connect();
        } catch (Exception ex) {
            this.logger.error("Error opening Modbus connection", ex);
        }
        this.fireStatusChanged();
    }

    @Override
    public boolean isReady() {
        return this._connection.isConnected();
    }

    @Override
    public void configure(Collection<Channel> channels) {

        // A new set replaces the previous configuration; it keeps channel order and drops
        // duplicate names.
        this._channelNames = new LinkedHashSet<>();
        for (Channel channel : channels) {
            this._channelNames.add(channel.getName());
        }
    }

    @Override
    public Double getValue(String channelName) {

        // Each call runs a full poll of every register block and coil; the result is null for an
        // unknown name or when the poll failed before that value was read.
        return this.getValues().get(channelName);
    }

    Double getDoubleValue(int value) {

        return (double) value;
    }

    Double getTemperatureValue(int value) {

        // The raw registers hold tenths of a degree, so 2154 becomes 215.4.
        return value / 10d;
    }

    private void checkWordCount(ReadMultipleRegistersRequest request, ReadMultipleRegistersResponse response) throws ModbusException {

        // A short or long response is turned into an exception so that getValues treats it like
        // any other read failure and closes the connection.
        if (request.getWordCount() != response.getWordCount()) {
            throw new ModbusException(String.format(
                    "Response/request word count not matching. (request: %d, response: %d)",
                    request.getWordCount(), response.getWordCount()));
        }
    }

    @Override
    public synchronized Map<String, Double> getValues() {
        // When disconnected, the cached coil states are dropped so getStates does not report stale
        // values.
        if (!isReady()) {
            readControlStateCache.clear();
            return Collections.emptyMap();
        }

        ModbusTCPTransaction transaction = new ModbusTCPTransaction(this._connection);
        transaction.setRetries(MODBUS_TCP_RETRIES);

        Map<String, Double> values = new LinkedHashMap<>();

        try {
            ReadMultipleRegistersRequest request = new ReadMultipleRegistersRequest(BEAN_TEMPERATURE_REGISTER,
                    BURNER_TEMPERATURE_REGISTER - BEAN_TEMPERATURE_REGISTER + 1);
            request.setUnitID(UNIT_ID);
            transaction.setRequest(request);

            transaction.execute();
            ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();

            checkWordCount(request, response);

            // The temperature block starts at 0, so each register's address is also its response
            // index.
            values.put("beanTemperature", getTemperatureValue(response.getRegisterValue(BEAN_TEMPERATURE_REGISTER - OFFSET_REQUEST_1)));
            values.put("exhaustTemperature", getTemperatureValue(response.getRegisterValue(EXHAUST_TEMPERATURE_REGISTER - OFFSET_REQUEST_1)));
            values.put("burnerTemperature", getTemperatureValue(response.getRegisterValue(BURNER_TEMPERATURE_REGISTER - OFFSET_REQUEST_1)));

            request = new ReadMultipleRegistersRequest(AIRFLOW_REGISTER, GAS_REGISTER + 1 - AIRFLOW_REGISTER);
            request.setUnitID(UNIT_ID);
            transaction.setRequest(request);

            transaction.execute();
            response = (ReadMultipleRegistersResponse) transaction.getResponse();

            checkWordCount(request, response);

            // The current setpoint is published under both the measured name and the control name,
            // so a control channel shows what the PLC holds.
            Double gas = getDoubleValue(response.getRegisterValue(GAS_REGISTER - OFFSET_REQUEST_2));
            values.put("gas", gas);
            values.put("gasControl", gas);

            Double airflow = getDoubleValue(response.getRegisterValue(AIRFLOW_REGISTER - OFFSET_REQUEST_2));
            values.put("airflow", airflow);
            values.put("airflowControl", airflow);

            request = new ReadMultipleRegistersRequest(DRUM_SPEED_REGISTER, 1);
            request.setUnitID(UNIT_ID);
            transaction.setRequest(request);

            transaction.execute();
            response = (ReadMultipleRegistersResponse) transaction.getResponse();

            checkWordCount(request, response);

            // The drum speed read has only one word, so its index is always 0.
            Double drumSpeed = getDoubleValue(response.getRegisterValue(DRUM_SPEED_REGISTER - DRUM_SPEED_REGISTER));
            values.put("drumSpeed", drumSpeed);
            values.put("drumSpeedControl", drumSpeed);
        } catch (Exception ex) {
            // The connection is closed and whatever values were collected before the failure are
            // returned; if the second block fails, only the three temperatures come back.
            this.logger.error("Error processing Modbus request", ex);
            IOUtils.closeQuietly(this);
            return values;
        }

        // Filled only after the coil read succeeds; merged in finally, so cache entries are
        // overwritten by this poll but never removed here.
        Map<ControlState, Boolean> stateValues = new HashMap<>();
        try {
            ModbusRequest requestCoils = new ReadCoilsRequest(DRUM_REGISTER, DISCHARGE_REGISTER - DRUM_REGISTER + 1);
            requestCoils.setUnitID(UNIT_ID);
            transaction.setRequest(requestCoils);

            transaction.execute();

            ReadCoilsResponse responseCoils = (ReadCoilsResponse) transaction.getResponse();
            // Each state's coil is looked up at its address minus 4; for example charge at 32
            // becomes index 28.
            controlStates.forEach((stateName, toperControlState) -> stateValues.put(
                    toperControlState.controlState,
                    responseCoils.getCoilStatus(toperControlState.register - OFFSET_REQUEST_3)));
        } catch (Exception ex) {
            logger.error("Error processing Modbus request", ex);
            IOUtils.closeQuietly(this);
            return values;
        } finally {
            readControlStateCache.putAll(stateValues);
        }
        return values;
    }

    @Override
    public synchronized void setValue(String field, Double value) {
        int register;

        // Only the three control fields can be written; any other name throws before the
        // connection is checked.
        switch (field) {
            case "gasControl":
                register = GAS_REGISTER;
                break;
            case "airflowControl":
                register = AIRFLOW_REGISTER;
                break;
            case "drumSpeedControl":
                register = DRUM_SPEED_REGISTER;
                break;
            default:
                throw new IllegalArgumentException("Field not supported!");
        }

        // Tries one reconnect; the write is skipped only if the connection is still down
        // afterwards.
        if (notReady()) {
            this.logger.error("Failed to write {} value because connecting failed", field);
            return;
        }

        try {
            this.logger.debug("Write {} value: {}", field, value);

            ModbusTCPTransaction transaction = new ModbusTCPTransaction(this._connection);
            transaction.setRetries(MODBUS_TCP_RETRIES);

            // Truncates toward zero, so 42.7 is written as 42; the 0 to 100 range from getMinValue
            // and getMaxValue is not enforced here.
            int newValue = value.intValue();

            WriteSingleRegisterRequest request = new WriteSingleRegisterRequest(register, new SimpleRegister(newValue));
            request.setUnitID(UNIT_ID);
            transaction.setRequest(request);

            transaction.execute();

            WriteSingleRegisterResponse response = (WriteSingleRegisterResponse) transaction.getResponse();

            // The PLC echoes the written value; a mismatch is logged through the catch, and the
            // connection stays open, unlike after a failed read.
            if (response.getRegisterValue() != newValue) {
                throw new IOException(String.format("Error writing %s value", field));
            }
        } catch (Exception ex) {
            this.logger.error("Error writing to PLC", ex);
        }
    }

    @Override
    public void close() throws IOException {

        // Also reached from getValues failures through closeQuietly; clearing the cache here makes
        // getState return null until the next successful coil read.
        logger.info("Close connection");
        readControlStateCache.clear();
        this._connection.close();
        this.fireStatusChanged();
    }

    @Override
    public Double getMinValue(String field) {

        // The three control fields share the range 0 to 100, and every other field has no bound
        // (null).
        return switch (field) {
            case "gasControl", "airflowControl", "drumSpeedControl" -> 0d;
            default -> null;
        };
    }

    @Override
    public Double getMaxValue(String field) {

        return switch (field) {
            case "gasControl", "airflowControl", "drumSpeedControl" -> 100d;
            default -> null;
        };
    }

    @Override
    public Set<String> getConfiguredChannels() {

        // Returns the live set, not a copy.
        return this._channelNames;
    }

    @Override
    public Map<ControlState, Boolean> getStates() {
        // A read-only view backed by the cache, so it reflects later polls and close.
        return Collections.unmodifiableMap(readControlStateCache);
    }

    @Override
    public Boolean getState(ControlState state) {
        if (state == null) {
            return null;
        }

        // Null when the state has not been read since the last close, or when it has no coil
        // mapping.
        return readControlStateCache.get(state);
    }

    @Override
    public synchronized void setState(ControlState state, Boolean value) {
        // The checks run in order: a null state, a null value, a connection that cannot be
        // reopened, then a state with no coil mapping. Each one returns without writing.
        if (state == null) {
            this.logger.warn("Null state");
            return;
        }

        String stateName = state.getName();

        if (value == null) {
            this.logger.warn("Null value for state {}", stateName);
            return;
        }

        if (notReady()) {
            this.logger.error("Failed to write {} state value because connecting failed", stateName);
            return;
        }

        // Looked up by name, so a different ControlState instance with the same name maps to the
        // same coil.
        Integer register = Optional.ofNullable(controlStates.get(state.getName()))
                .map(toperControlState -> toperControlState.register)
                .orElse(null);

        if (register == null) {
            this.logger.error("State {} not supported", stateName);
            return;
        }

        this.logger.info("Writing {} value: {}", stateName, value);

        ModbusTCPTransaction transaction = new ModbusTCPTransaction(this._connection);
        transaction.setRetries(MODBUS_TCP_RETRIES);

        WriteCoilRequest request = new WriteCoilRequest(register, value);
        request.setUnitID(UNIT_ID);
        transaction.setRequest(request);

        try {
            transaction.execute();
            WriteCoilResponse response = (WriteCoilResponse) transaction.getResponse();
            // The device echoes the coil it set; a mismatch is only logged.
            if (response.getCoil() != value) {
                throw new IOException("Response value not matching");
            }
        } catch (Exception e) {
            logger.error("Error writing {} state", state.getName(), e);
        }
    }

    /**
     * True only when the connection was down and one open attempt did not bring it up.
     */
    private boolean notReady() {
        if (!isReady()) {
            this.open();
            return !this.isReady();
        }
        return false;
    }

    /**
     * Pairs a supported ControlState with its coil address.
     */
    static class ToperControlState {
        private ControlState controlState;
        private int register;

        ToperControlState(ControlState controlState, int register) {
            this.controlState = controlState;
            this.register = register;
        }

        public ControlState getControlState() {
            return controlState;
        }

        public int getRegister() {
            return register;
        }
    }
}
