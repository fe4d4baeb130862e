/*
 * Polls a roaster over Modbus TCP for bean and exhaust temperatures plus its gas, drum speed and
 * airflow settings, and writes those three settings back. One TCPMasterConnection, built in the
 * constructor, is shared by open, getValues, setValue and close. getValues returns an empty map
 * until open has connected, while setValue connects by itself when needed. Each poll reads five
 * consecutive registers starting at 43 in a single transaction and spreads them over named
 * channels, and each write sets one register and compares the echoed value. Communication failures
 * are logged and swallowed; only an unknown field name in setValue throws.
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

import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CarmomaqNetworkSource extends AbstractMeasurementSource implements MeasurementReaderWriter {
	
	private final Logger logger = LoggerFactory.getLogger(CarmomaqNetworkSource.class);
	
	/**
	 * Passed to setRetries on every transaction, for reads and writes alike.
	 */
	private static final int MODBUS_TCP_RETRIES = 1;
	private static final int UNIT_ID = 1;
	
	/**
	 * Write addresses used by setValue. They fall inside the block getValues reads from 43, at
	 * offsets 2, 3 and 4 (43 + 2 = 45 and so on), so a written setting shows up in the next poll.
	 */
	private static final int GAS_REGISTER = 45;
	private static final int DRUM_SPEED_REGISTER = 46;
	private static final int AIRFLOW_REGISTER = 47;
	
	private final TCPMasterConnection _connection;
	
	/**
	 * Empty until configure runs, so getConfiguredChannels never returns null; configure swaps in
	 * a fresh insertion-ordered set instead of adding to this one, and duplicate names collapse.
	 */
	private Set<String> _channelNames = Collections.emptySet();
		
	public CarmomaqNetworkSource(final MeasurementSourceFactory factory, final InetAddress ipAddress) {
		// Defaults to 502, the standard Modbus TCP port.
		this(factory, ipAddress, 502);
	}
	
	public CarmomaqNetworkSource(final MeasurementSourceFactory factory, final InetAddress ipAddress, final int port) {
		super(factory);
		_connection = new TCPMasterConnection(ipAddress);
		_connection.setPort(port);
		// Timeout of 300 milliseconds for the connection.
		_connection.setTimeout(300);			
	}
	
	@Override
	public void open() {
		try {
			_connection.connect();
			// Listeners hear of the change only when connect succeeds; on failure the exception is
			// logged and isReady stays false.
			fireStatusChanged();
		}
		catch (final Exception ex) {
			logger.error("Error opening Modbus connection", ex);
		}
	}
	
	@Override
	public boolean isReady() {
		return _connection.isConnected();
	}

	@Override
	public void configure(final Collection<Channel> channels) {
		_channelNames = new LinkedHashSet<String>();
		for (final Channel channel : channels) {
			_channelNames.add(channel.getName());
		}		
	}

	@Override
	public Double getValue(final String channelName) {
		// Each call triggers a full poll. Null comes back for names the poll doesn't produce, or
		// for any name when the poll failed and the map is empty.
		return getValues().get(channelName);
	}	
	
	Double getTemperature(final int value) {
		// Raw registers hold tenths of a degree: 2053 becomes 205.3.
		return value / 10d; 
	}

	@Override
	public synchronized Map<String, Double> getValues() {		
		// No reconnect is attempted here; polls stay empty until open or setValue reconnects.
		if (!isReady()) {
			return Collections.emptyMap();
		}
		try {
			final ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
			transaction.setRetries(MODBUS_TCP_RETRIES);
			// Registers 43 to 47: offset 0 is bean temperature, 1 exhaust temperature, 2 gas, 3
			// drum speed and 4 airflow.
			final ModbusRequest request = new ReadMultipleRegistersRequest(43, 5);
			request.setUnitID(UNIT_ID);
			transaction.setRequest(request);
			transaction.execute();
			final ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();
			final Map<String, Double> values = new LinkedHashMap<String, Double>();			
			values.put("beanTemperature", getTemperature(response.getRegisterValue(0)));
			values.put("exhaustTemperature", getTemperature(response.getRegisterValue(1)));
			// Each setting is published under both its measured and its control channel name with
			// the same raw value.
			final Double gas = Double.valueOf(response.getRegisterValue(2));
			values.put("gas", gas);
			values.put("gasControl", gas);
			final Double drumSpeed = Double.valueOf(response.getRegisterValue(3));
			values.put("drumSpeed", drumSpeed);
			values.put("drumSpeedControl", drumSpeed);
			final Double airflow = Double.valueOf(response.getRegisterValue(4));
			values.put("airflow", airflow);
			values.put("airflowControl", airflow);
			return values;
		}
		catch (final Exception ex) {			
			logger.error("Error processing Modbus request", ex);
			// The connection is closed and listeners are told only when the failure left it
			// disconnected; a failed request on a live connection just yields an empty map for
			// this poll.
			if (!isReady()) {
				_connection.close();
				fireStatusChanged();
			}
			return Collections.emptyMap();
		}		
	}
	
	@Override
	public synchronized void setValue(final String field, final Double value) {
		int register = 0;
		// Unknown fields throw before any connection attempt.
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
		// Unlike getValues, a write reconnects on demand and gives up with a log entry if that
		// fails.
		if (!isReady()) {
			open();
			if (!isReady()) {
				logger.error("Failed to write {} value because connecting failed", field);
				return;
			}
		}
		try {
			logger.debug("Write {} value: {}", field, value);
			final ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
			transaction.setRetries(MODBUS_TCP_RETRIES);			
			// Truncates toward zero, so 37.8 is written as 37; a null value throws inside the try
			// and is only logged.
			final int newValue = value.intValue();
			final WriteSingleRegisterRequest request = new WriteSingleRegisterRequest(register, new SimpleRegister(newValue));
			request.setUnitID(UNIT_ID);
			transaction.setRequest(request);
			transaction.execute();
			final WriteSingleRegisterResponse response = (WriteSingleRegisterResponse)transaction.getResponse();
			// The device echoes the written value. A mismatch becomes an IOException that the
			// catch below logs, so the caller never sees it.
			if (response.getRegisterValue() != newValue) {
				throw new IOException(String.format("Error writing %s value", field));
			}
		}
		catch (final Exception ex) {
			logger.error("Error writing to PLC", ex);
		}
	}
	
	@Override
	public void close() throws IOException {
		logger.info("Close connection");
		_connection.close();
	}
	
	@Override
	public Double getMinValue(final String field) {
		// Every control field has minimum 0; any other name yields null.
		switch (field) {
			case "gasControl": return 0d;
			case "airflowControl": return 0d;
			case "drumSpeedControl": return 0d;
			default: return null;
		}
	}
	
	@Override
	public Double getMaxValue(final String field) {
		// Gas tops out at 100, and airflow and drum speed at 120; other names yield null.
		switch (field) {
			case "gasControl": return 100d;
			case "airflowControl": return 120d;
			case "drumSpeedControl": return 120d;
			default: return null;
		}		
	}
	
	@Override
	public Set<String> getConfiguredChannels() {
		return _channelNames;
	}

}
