/*
 * Polls a roaster over Modbus TCP for bean and exhaust temperatures and its airflow, drum speed
 * and gas settings, and writes the three settings back, with their bounds taken from a
 * caller-supplied Limits object. A single TCPMasterConnection, set up in the constructor, is
 * shared by open, getValues, setValue and close. getValues returns an empty map until open has
 * connected, whereas setValue reconnects on its own. Each poll reads registers 0 through 40 in one
 * transaction and picks every tenth one; each write targets one of those same addresses and checks
 * the echoed value. Communication failures are logged rather than thrown.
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

public class CoffedNetworkSource extends AbstractMeasurementSource implements MeasurementReaderWriter {
	
	private final Logger logger = LoggerFactory.getLogger(CoffedNetworkSource.class);
	
	private static final int UNIT_ID = 1;

	/**
	 * These addresses serve both as offsets into the block read from 0 and as write targets for
	 * setValue. The two uses line up only while the read starts at address 0.
	 */
	private static final int BEAN_TEMPERATURE_REGISTER = 0;
	private static final int EXHAUST_TEMPERATURE_REGISTER = 10;
	private static final int AIRFLOW_REGISTER = 20;
	private static final int DRUM_SPEED_REGISTER = 30;
	private static final int GAS_REGISTER = 40;
	
	/**
	 * Connection timeout in milliseconds.
	 */
	private static final int READ_TIMEOUT = 500;

	/**
	 * Minimum and maximum values of the gas, airflow and drum speed controls.
	 */
	public static class Limits {
		/**
		 * The single constructor assigns all six fields, so these initializer values are always
		 * replaced by its arguments.
		 */
		private int _minGas = 0, _maxGas = 100;
		private int _minAirflow = 45, _maxAirflow = 100;
		private int _minDrumSpeed = 22, _maxDrumSpeed = 100;
		/**
		 * Stores the bounds as given, without ordering or clamping them.
		 */
		public Limits(int minGas, int maxGas, int minAirflow, int maxAirflow, int minDrumSpeed, int maxDrumSpeed) {
			_minGas = minGas; _maxGas = maxGas;
			_minAirflow = minAirflow; _maxAirflow = maxAirflow;
			_minDrumSpeed = minDrumSpeed; _maxDrumSpeed = maxDrumSpeed;
		}
		public int getMinGas() {
			return _minGas;
		}
		/**
		 * Setters change bounds in place. Because CoffedNetworkSource keeps the Limits reference,
		 * new bounds show in its next getMinValue or getMaxValue call.
		 */
		public void setMinGas(int minGas) {
			_minGas = minGas;
		}
		public int getMaxGas() {
			return _maxGas;
		}
		public void setMaxGas(int maxGas) {
			_maxGas = maxGas;
		}
		public int getMinAirflow() {
			return _minAirflow;
		}
		public void setMinAirflow(int minAirflow) {
			_minAirflow = minAirflow;
		}
		public int getMaxAirflow() {
			return _maxAirflow;
		}
		public void setMaxAirflow(int maxAirflow) {
			_maxAirflow = maxAirflow;
		}
		public int getMinDrumSpeed() {
			return _minDrumSpeed;
		}
		public void setMinDrumSpeed(int minDrumSpeed) {
			_minDrumSpeed = minDrumSpeed;
		}
		public int getMaxDrumSpeed() {
			return _maxDrumSpeed;
		}
		public void setMaxDrumSpeed(int maxDrumSpeed) {
			_maxDrumSpeed = maxDrumSpeed;
		}
	}	
	
	private final TCPMasterConnection _connection;
	
	private Set<String> _channelNames = Collections.emptySet();
	
	/**
	 * Held by reference and read on each getMinValue or getMaxValue call for a control field, so
	 * it must not be null when those are called with such a field.
	 */
	private final Limits _limits;
		
	public CoffedNetworkSource(final MeasurementSourceFactory factory, final InetAddress ipAddress, Limits limits) {
		// Defaults to 502, the standard Modbus TCP port.
		this(factory, ipAddress, 502, limits);
	}
	
	public CoffedNetworkSource(final MeasurementSourceFactory factory, final InetAddress ipAddress, final int port, Limits limits) {
		super(factory);
		_connection = new TCPMasterConnection(ipAddress);
		_connection.setPort(port);
		_connection.setTimeout(READ_TIMEOUT);			
		_limits = limits;
	}
	
	@Override
	public void open() {
		try {
			_connection.connect();
			// Listeners are told only after connect succeeds; a failure is logged and leaves
			// isReady false.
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
		// A fresh insertion-ordered set replaces the previous one, so configured names never
		// accumulate across calls.
		_channelNames = new LinkedHashSet<String>();
		for (final Channel channel : channels) {
			_channelNames.add(channel.getName());
		}		
	}

	@Override
	public Double getValue(final String channelName) {
		// Each call runs a full 41-register poll. The result is null for names the poll doesn't
		// produce, or for any name after a failed poll.
		return getValues().get(channelName);
	}	
	
	Double getTemperature(final int value) {
		// Raw registers hold hundredths of a degree: 20534 becomes 205.34.
		return value / 100d; 
	}

	@Override
	public synchronized Map<String, Double> getValues() {		
		// No reconnect is attempted here; polls stay empty until open or setValue reconnects.
		if (!isReady()) {
			return Collections.emptyMap();
		}
		try {
			final ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
			// Reads get two retries, while writes in setValue get only one.
			transaction.setRetries(2);
			// 41 registers cover addresses 0 to 40, just enough to reach GAS_REGISTER. The count
			// has to stay above the largest offset read below.
			final ModbusRequest request = new ReadMultipleRegistersRequest(0, 41);
			request.setUnitID(UNIT_ID);
			transaction.setRequest(request);
			transaction.execute();
			final ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();
			final Map<String, Double> values = new LinkedHashMap<String, Double>();			
			values.put("beanTemperature", getTemperature(response.getRegisterValue(BEAN_TEMPERATURE_REGISTER)));
			values.put("exhaustTemperature", getTemperature(response.getRegisterValue(EXHAUST_TEMPERATURE_REGISTER)));			
			// Each setting is published under its measured and its control name with the same raw
			// value.
			final Double airflow = Double.valueOf(response.getRegisterValue(AIRFLOW_REGISTER));
			values.put("airflow", airflow);
			values.put("airflowControl", airflow);
			final Double drumSpeed = Double.valueOf(response.getRegisterValue(DRUM_SPEED_REGISTER));
			values.put("drumSpeed", drumSpeed);
			values.put("drumSpeedControl", drumSpeed);
			final Double gas = Double.valueOf(response.getRegisterValue(GAS_REGISTER));
			values.put("gas", gas);
			values.put("gasControl", gas);
			return values;
		}
		catch (final Exception ex) {			
			logger.error("Error processing Modbus request", ex);
			// Closes and notifies only when the failure left the connection down; otherwise the
			// next poll reuses it.
			if (!isReady()) {
				_connection.close();
				fireStatusChanged();
			}
			return Collections.emptyMap();
		}		
	}
	
	@Override
	public synchronized void setValue(final String field, final Double value) {
		// Rejects unknown fields before connecting, which lets the switch below send everything
		// else to gas by default.
		if (!"gasControl".equals(field) && !"airflowControl".equals(field) && !"drumSpeedControl".equals(field)) {
			throw new IllegalArgumentException("Field not supported: " + field);
		}
		// A write reconnects on demand and gives up with a log entry if that fails.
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
			transaction.setRetries(1);			
			// Truncates toward zero, so 64.9 is written as 64; a null value throws inside the try
			// and is only logged.
			final int newValue = value.intValue();
			int writeRegister;
			switch (field) {
				case "airflowControl":
					writeRegister = AIRFLOW_REGISTER;
					break;
				case "drumSpeedControl":
					writeRegister = DRUM_SPEED_REGISTER;
					break;
				// Only gasControl reaches this branch, since other names were rejected above.
				default:
					writeRegister = GAS_REGISTER;
			}

			final WriteSingleRegisterRequest request = new WriteSingleRegisterRequest(writeRegister, new SimpleRegister(newValue));
			request.setUnitID(UNIT_ID);
			transaction.setRequest(request);
			transaction.execute();
			final WriteSingleRegisterResponse response = (WriteSingleRegisterResponse)transaction.getResponse();			
			// The device echoes the written value. A mismatch becomes an IOException that the
			// catch logs, so the caller never sees it.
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
		// Bounds come from the shared Limits at call time, widened to double; other names yield
		// null.
		if ("gasControl".equals(field)) {
			return (double)_limits.getMinGas();
		} else if ("airflowControl".equals(field)) {
			return (double)_limits.getMinAirflow();
		} else if ("drumSpeedControl".equals(field)) {
			return (double)_limits.getMinDrumSpeed();
		} else {
			return null;
		}
	}
	
	@Override
	public Double getMaxValue(final String field) {
		// Like the minimums, the maximums are read from Limits on each call; a name outside the
		// three controls yields null.
		if ("gasControl".equals(field)) {
			return (double)_limits.getMaxGas();
		} else if ("airflowControl".equals(field)) {
			return (double)_limits.getMaxAirflow();
		} else if ("drumSpeedControl".equals(field)) {
			return (double)_limits.getMaxDrumSpeed();
		} else {
			return null;
		}
	}
	
	@Override
	public Set<String> getConfiguredChannels() {
		return _channelNames;
	}

}
