/*
 * Reads and writes values on a Nordic Coffee roaster over Modbus TCP. The factory supplies the
 * read targets and the control registers as maps keyed by channel or field name, and configure
 * chooses which targets are polled. getValues has each enabled target add its value to the result
 * map through one shared transaction, reconnecting after a failure. setValue writes one of three
 * control fields to a single register and checks the echoed value, and getMinValue and getMaxValue
 * expose each control's limits.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusTCPTransaction;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterRequest;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterResponse;
import com.ghgande.j2mod.modbus.net.TCPMasterConnection;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Source for Nordic Coffee roasters via Modbus TCP.
 */
public class NordicCoffeeSource extends AbstractMeasurementSource implements MeasurementReaderWriter {
	
	private final Logger logger = LoggerFactory.getLogger(NordicCoffeeSource.class);
	
	/**
	 * Connection timeout passed to j2mod.
	 */
	protected static final int READ_TIMEOUT = 800;
	/**
	 * Reads use this retry count and writes use one more.
	 */
	private static final int RETRIES = 1;
	
	protected final TCPMasterConnection _connection;
	
	protected final Map<String, NordicCoffeeSourceFactory.ModbusTarget> _targets;
	protected final Map<String, NordicCoffeeSourceFactory.ModbusControlTarget> _controls;
	/**
	 * Subset of _targets in channel order. getConfiguredChannels returns its live key set.
	 */
	protected final Map<String, NordicCoffeeSourceFactory.ModbusTarget> _enabledTargets = new LinkedHashMap<>();
	
	public NordicCoffeeSource(MeasurementSourceFactory factory, InetAddress ipAddress, Map<String, NordicCoffeeSourceFactory.ModbusTarget> targets, Map<String, NordicCoffeeSourceFactory.ModbusControlTarget> controls) {
		// Uses 502, the standard Modbus TCP port.
		this(factory, ipAddress, 502, targets, controls);
	}
	
	public NordicCoffeeSource(MeasurementSourceFactory factory, InetAddress ipAddress, int port, Map<String, NordicCoffeeSourceFactory.ModbusTarget> targets, Map<String, NordicCoffeeSourceFactory.ModbusControlTarget> controls) {
		super(factory);
		_connection = new TCPMasterConnection(ipAddress);
		_connection.setPort(port);
		_connection.setTimeout(READ_TIMEOUT);
		_targets = targets;
		_controls = controls;
	}
	
	@Override
	public void open() {
		try {
			// Failures are only logged, so callers use isReady to tell whether it worked.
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
	public synchronized void configure(Collection<Channel> channels) {
		// Rebuilt on every call. Channels without a matching target are ignored.
		_enabledTargets.clear();
		for (Channel channel : channels) {
			if (_targets.containsKey(channel.getName())) {
				_enabledTargets.put(channel.getName(), _targets.get(channel.getName()));
			}
		}
	}
	
	@Override
	public Double getValue(String channelName) {
		// Polls every enabled target just to return one channel.
		return getValues().get(channelName);
	}
	
	/**
	 * Tenths: 1875 becomes 187.5.
	 */
	Double getTemperature(int value) {
		return (value / 10.0);
	}
	
	@Override
	public synchronized Map<String, Double> getValues() {
		Map<String, Double> values = new LinkedHashMap<>();
		// No reconnect is attempted here; an empty map is returned while disconnected.
		if (!isReady()) {
			return values;
		}
		ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
		transaction.setRetries(RETRIES);
		for (NordicCoffeeSourceFactory.ModbusTarget target : _enabledTargets.values()) {
			try {
				target.putValue(values, transaction);
			} catch (Exception ex) {
				logger.error("Error processing Modbus request for {}", target.getName(), ex);
				// Closes and reconnects after any failure. If reconnecting works, the loop
				// continues without the failed value; otherwise it stops and returns the values
				// read so far.
				IOUtils.closeQuietly(this);
				open();
				if (!isReady()) {
					fireStatusChanged();
					logger.error("Failed to read {} value because connecting failed", target.getName(), ex);
					break;
				}
			}
		}
		return values;
	}
	
	@Override
	public synchronized void setValue(String field, Double value) {
		// Only these three fields pass this check. Each must also have an entry in _controls.
		if (!"gasControl".equals(field) && !"airflowControl".equals(field) && !"drumSpeedControl".equals(field)) {
			throw new IllegalArgumentException("Field not supported: " + field);
		}
		// Writes connect on demand, unlike reads.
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
			NordicCoffeeSourceFactory.ModbusControlTarget target = _controls.get(field);
			if (target == null) {
				// This exception is caught below, so an unmapped field is logged, not thrown.
				throw new IllegalArgumentException("Field not supported: " + field);
			}
			// intValue truncates toward zero, so 42.9 is written as 42.
			int newValue = value.intValue();
			WriteSingleRegisterRequest request = new WriteSingleRegisterRequest(target.getRegister(), new SimpleRegister(newValue));
			request.setUnitID(target.getUnitId());
			transaction.setRequest(request);
			transaction.setRetries(RETRIES + 1);
			transaction.execute();
			WriteSingleRegisterResponse response = (WriteSingleRegisterResponse)transaction.getResponse();
			// The response echoes the written value. A mismatch raises IOException, which is
			// logged below.
			if (response.getRegisterValue() != newValue) {
				throw new IOException(String.format("Error writing %s value", field));
			}
		} catch (Exception ex) {
			// Every write failure ends here and none reaches the caller.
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
		NordicCoffeeSourceFactory.ModbusControlTarget target = _controls.get(field);
		// Fields without a control have no limits, so null is returned.
		if (target == null) {
			return null;
		}
		return Double.valueOf(target.getMin());
	}
	
	@Override
	public Double getMaxValue(String field) {
		NordicCoffeeSourceFactory.ModbusControlTarget target = _controls.get(field);
		if (target == null) {
			return null;
		}
		return Double.valueOf(target.getMax());
	}
	
	@Override
	public Set<String> getConfiguredChannels() {
		// Live view that follows later configure calls.
		return _enabledTargets.keySet();
	}
	
}
