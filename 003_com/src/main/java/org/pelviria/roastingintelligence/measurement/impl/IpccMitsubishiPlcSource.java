/*
 * Polls a Modbus TCP device for four floating-point temperatures and three control settings, and
 * writes those settings back one register at a time. getValues() and setValue() are synchronized
 * around the shared TCPMasterConnection, so their transactions never interleave, and each call
 * builds a fresh transaction. A failed poll closes the connection and notifies listeners. After
 * that, getValues() returns empty maps until open() runs again, which setValue() calls itself when
 * it finds the connection down. configure() only records channel names for
 * getConfiguredChannels(); the poll reports every channel it knows regardless.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.io.ModbusTCPTransaction;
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

import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpccMitsubishiPlcSource extends AbstractMeasurementSource implements
		MeasurementReaderWriter {

	private final Logger logger = LoggerFactory.getLogger(IpccMitsubishiPlcSource.class);

	private static final int MODBUS_TCP_RETRIES = 1;
	private static final int UNIT_ID = 1;

	/**
	 * Registers written by setValue(). The control poll reads 140..150, so drum speed (140) and
	 * airflow (150) come back at offsets 0 and 10 of that block.
	 */
	private static final int AIRFLOW_REGISTER = 150;
	private static final int DRUM_SPEED_REGISTER = 140;
	private static final int GAS_REGISTER = 300;

	private final TCPMasterConnection _connection;
	/**
	 * Starts empty so getConfiguredChannels() never returns null before configure() runs.
	 */
	private Set<String> _channelNames = Collections.emptySet();


	public IpccMitsubishiPlcSource(MeasurementSourceFactory factory, InetAddress ipAddress) {
		// 502 is the standard Modbus TCP port.
		this(factory, ipAddress, 502);
	}

	public IpccMitsubishiPlcSource(MeasurementSourceFactory factory, InetAddress ipAddress, int port) {
		super(factory);
		_connection = new TCPMasterConnection(ipAddress);
		_connection.setPort(port);
		// A 300 ms socket timeout bounds how long a synchronized poll or write can block other
		// callers.
		_connection.setTimeout(300);
	}

	@Override
	public void open() {
		// Connect failures are only logged; callers detect them through isReady() staying false,
		// as setValue() does.
		try {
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
		// Each call replaces the set, keeping input order and collapsing duplicate names.
		_channelNames = new LinkedHashSet<>();
		for (Channel channel : channels) {
			_channelNames.add(channel.getName());
		}
	}

	@Override
	public Double getValue(String channelName) {
		// Runs the full three-request poll for a single channel; both unknown names and a failed
		// poll yield null.
		return getValues().get(channelName);
	}

	private double getDoubleWord(ReadMultipleRegistersResponse response, int i) {
		// Rebuilds a 32-bit float from two consecutive registers, low word at i and high word at
		// i+1. For example, low 0x0000 and high 0x4120 give bits 0x41200000, which is 10.0, then
		// widened to double.
		int lower = response.getRegisterValue(i);
		int higher = response.getRegisterValue(i+1);
		return Float.intBitsToFloat(higher << 16 | lower);
	}
	
	private double getPercent(ReadMultipleRegistersResponse response, int address) {
		// Returns the raw register unscaled, so 75 reads as 75.0; the argument is an offset within
		// the response block, not a device address.
		return (double) response.getRegisterValue(address);
	}

	@Override
	public synchronized Map<String, Double> getValues() {
		if (!isReady()) {
			// No network traffic while disconnected; the returned map is immutable.
			return Collections.emptyMap();
		}
		
		try {
			ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
			transaction.setRetries(MODBUS_TCP_RETRIES);

			// read temperatures
			ReadMultipleRegistersRequest request = new ReadMultipleRegistersRequest(0, 8);
			request.setUnitID(UNIT_ID);
			transaction.setRequest(request);
			transaction.execute();
			ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();

			Map<String, Double> values = new LinkedHashMap<>();
			// Registers 0..7 hold four two-word floats with exhaust at 0–1 and bean at 2–3, so the
			// map order differs from the register order.
			values.put("beanTemperature", getDoubleWord(response, 2));
			values.put("exhaustTemperature", getDoubleWord(response, 0));
			values.put("burnerTemperature", getDoubleWord(response, 4));
			values.put("otherTemperature", getDoubleWord(response, 6));

			// read control settings
			request = new ReadMultipleRegistersRequest(DRUM_SPEED_REGISTER, 11);
			request.setUnitID(UNIT_ID);
			transaction.setRequest(request);
			transaction.execute();
			response = (ReadMultipleRegistersResponse) transaction.getResponse();
			// Checks the word count before use, because a short response would leave offset 10
			// unreadable.
			checkWordCount(request, response);

			Double drumSpeed = getPercent(response, 0);
			values.put("drumSpeed", drumSpeed);
			// Measured and control channels come from the same register, so a control value reads
			// back what is currently in the device.
			values.put("drumSpeedControl", drumSpeed);
			
			Double airflow = getPercent(response, 10);
			values.put("airflow", airflow);
			values.put("airflowControl", airflow);
			checkWordCount(request, response);

			// read gas control setting
			request = new ReadMultipleRegistersRequest(GAS_REGISTER, 1);
			request.setUnitID(UNIT_ID);
			transaction.setRequest(request);
			transaction.execute();
			response = (ReadMultipleRegistersResponse) transaction.getResponse();
			checkWordCount(request, response);

			// Register 300 lies outside the 140..150 block, so gas needs its own one-word request.
			Double gas = getPercent(response, 0);
			values.put("gas", gas);
			values.put("gasControl", gas);

			return values;
		} catch(Exception ex) {
			// Any failure in the three requests discards the partial readings, closes the
			// connection so isReady() turns false, and tells listeners.
			logger.error("Error processing Modbus request", ex);
			_connection.close();
			fireStatusChanged();
			return Collections.emptyMap();
		}
	}
	
	private void checkWordCount(ReadMultipleRegistersRequest request, ReadMultipleRegistersResponse response) throws ModbusException {
		if (request.getWordCount() != response.getWordCount())
			throw new ModbusException(String.format("Response/request word count not matching. (request: %d, response: %d)", request.getWordCount(), response.getWordCount()));
	}

	@Override
	public synchronized void setValue(String field, Double value) {
		// Unsupported fields are rejected before any connection attempt, so this exception reaches
		// the caller, while write failures below do not.
		if (!"gasControl".equals(field) && !"airflowControl".equals(field)
				&& !"drumSpeedControl".equals(field))
			throw new IllegalArgumentException("Field not supported: " + field);
		
		if (!isReady()) {
			// Reconnects once; if that fails, the write is dropped with only a log entry.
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
			// Truncates toward zero, so 42.7 is written as 42. A null value fails here and is only
			// logged.
			int newValue = value.intValue();
			int writeRegister;
			switch (field) {
			case "airflowControl":
				writeRegister = AIRFLOW_REGISTER;
				break;
			case "drumSpeedControl":
				writeRegister = DRUM_SPEED_REGISTER;
				break;
			default:
				// Only gasControl reaches default, given the check above.
				writeRegister = GAS_REGISTER;
				break;
			}
			WriteSingleRegisterRequest request = new WriteSingleRegisterRequest(writeRegister,
					new SimpleRegister(newValue));
			request.setUnitID(UNIT_ID);
			transaction.setRequest(request);
			transaction.execute();
			WriteSingleRegisterResponse response = (WriteSingleRegisterResponse) transaction.getResponse();
			// The device echoes the written value. A mismatch becomes an IOException that the
			// catch below only logs, so the caller never learns the write failed.
			if (response.getRegisterValue() != newValue) {
				throw new IOException(String.format("Error writing %s value", field));
			}
		} catch (Exception ex) {
			// Unlike a failed poll, a failed write leaves the connection open.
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
		// Bounds exist only for the three writable control channels and other names get null; a
		// null name throws NullPointerException from the string switch.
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
