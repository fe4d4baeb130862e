/*
 * Reads temperatures, drum, pressure and gas readings, and three control settings from a Modbus
 * TCP device in one twelve-register block, and writes the control settings back as single
 * registers. Every register carries tenths: reads divide by ten, and writes multiply by ten and
 * round. getValues() and setValue() are synchronized around the shared TCPMasterConnection. A
 * failed poll closes it through close() and notifies listeners, after which polls return empty
 * maps until open() runs, which setValue() triggers itself when disconnected. configure() only
 * records names for getConfiguredChannels().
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

public class JoperNetworkSource extends AbstractMeasurementSource implements MeasurementReaderWriter {

	private final Logger logger = LoggerFactory.getLogger(JoperNetworkSource.class);

	private final static int UNIT_ID = 1;

	private final static int GAS_CONTROL_REGISTER = 988;
	private final static int AIRFLOW_CONTROL_REGISTER = 987;
	private final static int DRUM_SPEED_CONTROL_REGISTER = 986;

	private final TCPMasterConnection _connection;
	private Set<String> _channelNames = Collections.emptySet();


	public JoperNetworkSource(MeasurementSourceFactory factory, InetAddress ipAddress) {
		// 502 is the standard Modbus TCP port.
		this(factory, ipAddress, 502);
	}

	public JoperNetworkSource(MeasurementSourceFactory factory, InetAddress ipAddress, int port) {
		super(factory);
		_connection = new TCPMasterConnection(ipAddress);
		_connection.setPort(port);
		// A 300 ms socket timeout bounds how long a synchronized poll or write blocks other
		// callers.
		_connection.setTimeout(300);
	}

	@Override
	public void open() {
		// Failure is only logged and isReady() stays false, which setValue() checks after calling
		// open().
		try {
			logger.info("Open connection");
			_connection.connect();
			fireStatusChanged();
		} catch(Exception ex) {
			logger.error("Error opening Modbus connection", ex);
		}
	}

	@Override
	public boolean isReady() {
		return _connection.isConnected();
	}

	@Override
	public void configure(Collection<Channel> channels) {
		// Each call replaces the set, keeping input order and dropping duplicate names;
		// getValues() does not consult it.
		_channelNames = new LinkedHashSet<>();
		for (Channel channel : channels) {
			_channelNames.add(channel.getName());
		}
	}

	@Override
	public Double getValue(String channelName) {
		// Each call performs a full poll; unknown names and failed polls return null.
		return getValues().get(channelName);
	}

	Double getDoubleValue(int value) {
		// Registers carry tenths, so 235 becomes 23.5.
		return value / 10.0;
	}

	@Override
	public synchronized Map<String, Double> getValues() {
		// While disconnected, returns an immutable empty map without touching the network.
		if (!isReady()) {
			return Collections.emptyMap();
		}
		
		try {
			ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
			transaction.setRetries(1);
			// Reads registers 979..990. Offsets 9, 7 and 8 are registers 988, 986 and 987, so
			// gas, drum speed and airflow read back the registers that setValue writes to.
			ModbusRequest request = new ReadMultipleRegistersRequest(979, 12);
			request.setUnitID(UNIT_ID);
			transaction.setRequest(request);
			transaction.execute();
			ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();

			Map<String, Double> values = new LinkedHashMap<>();
			// Offsets 0..6 map to registers 979..985.
			values.put("beanTemperature", getDoubleValue(response.getRegisterValue(0)));
			values.put("exhaustTemperature", getDoubleValue(response.getRegisterValue(1)));
			values.put("otherTemperature", getDoubleValue(response.getRegisterValue(2)));
			// Offsets 10 and 11 of the block are read but never used.
			values.put("environmentalTemperature", getDoubleValue(response.getRegisterValue(3)));

			values.put("drumSpeed", getDoubleValue(response.getRegisterValue(4)));
			values.put("drumPressure", getDoubleValue(response.getRegisterValue(5)));
			values.put("gas", getDoubleValue(response.getRegisterValue(6)));

			values.put("gasControl", getDoubleValue(response.getRegisterValue(9)));
			values.put("drumSpeedControl", getDoubleValue(response.getRegisterValue(7)));
			values.put("airflowControl", getDoubleValue(response.getRegisterValue(8)));

			return values;
		} catch(Exception ex) {
			logger.error("Error processing Modbus request", ex);
			// closeQuietly calls close() and swallows its IOException, so the connection is
			// dropped and isReady() is false before listeners are told.
			IOUtils.closeQuietly(this);
			fireStatusChanged();
			return Collections.emptyMap();
		}
	}

	@Override
	public synchronized void setValue(String field, Double value) {
		// Validation comes before the connection check, so an unsupported field always throws,
		// even when disconnected.
		if (!"gasControl".equals(field) && !"airflowControl".equals(field)
				&& !"drumSpeedControl".equals(field))
			throw new IllegalArgumentException("Field not supported!");

		if (!isReady()) {
			// Makes a single reconnect attempt; on failure the write is skipped with only a log
			// entry.
			open();
			if (!isReady()) {
				logger.error("Failed to write {} value because connecting failed", field);
				return;
			}
		}

		int register;
		// Only gasControl falls to default, because other names were rejected above.
		switch (field) {
		case "airflowControl":
			register = AIRFLOW_CONTROL_REGISTER;
			break;
		case "drumSpeedControl":
			register = DRUM_SPEED_CONTROL_REGISTER;
			break;
		default:
			register = GAS_CONTROL_REGISTER;
			break;
		}

		try {
			logger.debug("Write {} value: {}", field, value);
			ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
			transaction.setRetries(1);
			// Scales to tenths with rounding, so 42.36 becomes 424 and 42.34 becomes 423. A null
			// value throws here and is caught and logged below.
			int newValue = (int) Math.round(value * 10);
			WriteSingleRegisterRequest request = new WriteSingleRegisterRequest(register,
					new SimpleRegister(newValue));
			request.setUnitID(UNIT_ID);
			transaction.setRequest(request);
			transaction.execute();
			WriteSingleRegisterResponse response = (WriteSingleRegisterResponse) transaction.getResponse();
			// A mismatched echo becomes an IOException that is only logged, and the connection
			// stays open.
			if (response.getRegisterValue() != newValue) {
				throw new IOException(String.format("Error writing %s value", field));
			}
		} catch (Exception ex) {
			logger.error("Error writing to PLC", ex);
		}
	}

	@Override
	public void close() throws IOException {
		logger.info("Close connection");
		_connection.close();
	}

	@Override
	public Double getMinValue(String field) {
		// Limits are in the unscaled units setValue() accepts, so 100.0 is written as 1000; other
		// names get null.
		switch (field) {
			case "gasControl":
			case "airflowControl":
			case "drumSpeedControl":
				return 0.0;
			default:
				return null;
		}
	}

	@Override
	public Double getMaxValue(String field) {
		switch (field) {
			case "gasControl":
			case "airflowControl":
			case "drumSpeedControl":
				return 100.0;
			default:
				return null;
		}
	}

	@Override
	public Set<String> getConfiguredChannels() {
		// Returns the live set, which configure() replaces rather than clears.
		return _channelNames;
	}
}
