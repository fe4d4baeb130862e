/*
 * Polls one Modbus TCP device for three float temperatures and the gas and airflow settings, and
 * writes new gas or airflow settings back to it. All traffic goes through the single
 * `TCPMasterConnection` built in the constructor. `getValues` and `setValue` are synchronized, so
 * reads and writes never overlap on it. `open` must have succeeded before `getValues` returns
 * anything, while `setValue` tries to connect by itself. After any failed read or write, the
 * connection is closed and reopened at once. The names passed to `configure` are only kept for
 * `getConfiguredChannels` and do not change what is read.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusTCPTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterRequest;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterResponse;
import com.ghgande.j2mod.modbus.net.TCPMasterConnection;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;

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

public class DiedrichAutoZ3Source extends AbstractMeasurementSource implements MeasurementReaderWriter {

	private final Logger logger = LoggerFactory.getLogger(DiedrichAutoZ3Source.class);

    /**
     * Retry count handed to every transaction, for both reads and writes.
     */
    private static final int MODBUS_TCP_RETRIES = 1;
    private static final int UNIT_ID = 1;
    private static final int GAS_REGISTER = 6;
	private static final int AIRFLOW_REGISTER = 7;
	/**
	 * Connection timeout given to j2mod's `setTimeout`, which takes milliseconds.
	 */
	private static final int READ_TIMEOUT = 800;

	private final TCPMasterConnection _connection;
    /**
     * Stays empty until `configure` runs, and `getConfiguredChannels` returns this same set
     * instance.
     */
    private Set<String> _channelNames = Collections.emptySet();

	public DiedrichAutoZ3Source(MeasurementSourceFactory factory, InetAddress ipAddress) {
		// With no port given, the device is reached on port 8010.
		this(factory, ipAddress, 8010);
	}
	
	public DiedrichAutoZ3Source(MeasurementSourceFactory factory, InetAddress ipAddress, int port) {
		super(factory);
		_connection = new TCPMasterConnection(ipAddress);
		_connection.setPort(port);
		_connection.setTimeout(READ_TIMEOUT);
	}

	@Override
    public void open() {
        try {
        	logger.info("Open connection to {}", _connection.getAddress().getHostAddress());
			// A failed connect is only logged, not thrown, so callers have to check `isReady`;
			// listeners are notified only when the connect succeeds.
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
        // Replaces any earlier configuration; the `LinkedHashSet` keeps the channel order and
        // drops duplicate names.
        _channelNames = new LinkedHashSet<>();
		for (Channel channel : channels) {
			_channelNames.add(channel.getName());
		}
	}
    
	@Override
	public Double getValue(final String channelName) {
		// Every call does a full Modbus read, so fetching several channels this way costs one
		// round trip each.
		return getValues().get(channelName);
	}

    /**
     * Joins two 16-bit registers, low word first, into the bit pattern of an IEEE float; for
     * example higher 0x3F80 and lower 0x0000 give 1.0.
     */
    private double getDoubleWord(ReadMultipleRegistersResponse response, int register) {
    	int lower = response.getRegisterValue(register);
    	int higher = response.getRegisterValue(register+1);
		return Float.intBitsToFloat(higher << 16 | lower);
	}
    
	@Override
	public synchronized Map<String, Double> getValues() {
		if (!isReady()) {
			return Collections.emptyMap(); // Don't even try to access the sensors if the connection isn't ready
		}
		Map<String, Double> values = new LinkedHashMap<>();
		try {
			ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
			transaction.setRetries(MODBUS_TCP_RETRIES);
			// Reads 8 holding registers from address 0, so response indices equal register
			// addresses: 0–1, 2–3 and 4–5 hold floats, 6 holds gas and 7 holds airflow.
			ModbusRequest request = new ReadMultipleRegistersRequest(0, 8);
			request.setUnitID(UNIT_ID);
			transaction.setRequest(request);
			transaction.execute();
			ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();
			values.put("beanTemperature", getDoubleWord(response, 0));
			values.put("inletTemperature", getDoubleWord(response, 2));
			values.put("exhaustTemperature", getDoubleWord(response, 4));
			// The raw gas register is reported under both the measured and the control name, so
			// the control channel shows the current setting.
			Double gas = (double) response.getRegisterValue(GAS_REGISTER);
			values.put("gas", gas);
			values.put("gasControl", gas);
			Double airflow = (double) response.getRegisterValue(AIRFLOW_REGISTER);
			values.put("airflow", airflow);
			values.put("airflowControl", airflow);
		} catch (Exception ex) {
			logger.error("Error processing Modbus request", ex);
			// Entries stored before the failure stay in the returned map, so the result can be
			// partial; reopening here lets the next poll try again.
			IOUtils.closeQuietly(this);
			open();
		}
		return values;
	}

    @Override
	public synchronized void setValue(final String field, final Double value) {
        // Only the two control fields are accepted, and any other name throws before the
        // connection is touched.
        if (!"gasControl".equals(field) && !"airflowControl".equals(field)) {
        	throw new IllegalArgumentException("Field not supported!");
        }
		// Unlike reads, a write tries one reconnect before giving up, and it logs rather than
		// throws when that fails.
		if (!isReady()) {
			open();
			if (!isReady()) {
				logger.error("Failed to write {} value because connecting failed", field);
				return;
			}
		}
		try {
            logger.info("Write {} value: {}", field, value);
			ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
			transaction.setRetries(MODBUS_TCP_RETRIES);
			// `intValue` truncates toward zero, so 42.9 is written as 42.
			int newValue = value.intValue();
			int writeRegister = "gasControl".equals(field) ? GAS_REGISTER : AIRFLOW_REGISTER;
			WriteSingleRegisterRequest request = new WriteSingleRegisterRequest(writeRegister, new SimpleRegister(newValue));
			request.setUnitID(UNIT_ID);
			transaction.setRequest(request);
			transaction.execute();
			WriteSingleRegisterResponse response = (WriteSingleRegisterResponse) transaction.getResponse();
			// The device echoes the written value; a mismatch is raised as an `IOException` so
			// that it takes the same log, close and reopen path. The write is not retried.
			if (response.getRegisterValue() != newValue) {
                throw new IOException(String.format("Error writing %s value", field));
            }
		} catch (Exception ex) {
			logger.error("Error writing to PLC", ex);
			IOUtils.closeQuietly(this);
			open();
		} 
	}

	@Override
	public void close() throws IOException {
        logger.info("Close connection");
		_connection.close();
		fireStatusChanged();
	}

    @Override
    public Double getMinValue(final String field) {
        // Both control fields take values from 0 to 100; any other field has no bounds and gets
        // null.
        return !"gasControl".equals(field) && !"airflowControl".equals(field) ? null : 0.0;
    }

    @Override
    public Double getMaxValue(final String field) {
        return !"gasControl".equals(field) && !"airflowControl".equals(field) ? null : 100.0;
    }

    @Override
    public Set<String> getConfiguredChannels() {
        return _channelNames;
    }

}
