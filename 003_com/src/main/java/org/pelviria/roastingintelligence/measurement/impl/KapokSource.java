/*
 * Reads one temperature register from each of several Modbus RTU controller units sharing a serial
 * port, and reports each value divided by ten under its unit's name. The unit map passed in
 * decides which channel names can be served. configure() selects the units named among the
 * channels and divides a fixed read budget among them. Units marked to disable on error count down
 * a retry allowance on failed reads and are skipped once disabled, until open() re-enables them. A
 * poll that yields no value closes the port and notifies listeners, so later polls return empty
 * maps until open() is called again.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.net.SerialConnection;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KapokSource extends AbstractMeasurementSource {

	private final Logger logger = LoggerFactory.getLogger(KapokSource.class);

	private final static int MODBUS_SERIAL_RETRIES = 1;
	private final static int TRANS_DELAY = 50;

	private final static int READ_TIMEOUT = 500;

	private final static int TEMPERATURE_REGISTER = 0x4700;

	private final SerialConnection _connection;

	/**
	 * Units are polled in configure() order; each configure() clears and refills the list.
	 */
	private final List<KapokSourceFactory.ControllerUnit> _channels = new ArrayList<>();
	private final Map<String, KapokSourceFactory.ControllerUnit> _unitIds;


	public KapokSource(MeasurementSourceFactory factory, SerialParameters parameters,
					   Map<String, KapokSourceFactory.ControllerUnit> unitIds) {
		super(factory);
		_connection = new SerialConnection(parameters);
		// The 500 ms timeout applies until configure() selects at least one unit.
		_connection.setTimeout(READ_TIMEOUT);
		_unitIds = unitIds;
	}

	@Override
	public synchronized void open() {
		try {
			logger.info("Open port {}", _connection.getDescriptivePortName());
			_connection.open();
			fireStatusChanged();
			// Reopening gives every unit, including previously disabled ones, a fresh start.
			for (KapokSourceFactory.ControllerUnit unit : _unitIds.values()) {
				unit.setEnabled(true);
				unit.resetRetriesBeforeDisable();
			}
		} catch (Exception ex) {
			// Closing on failure leaves isReady() false rather than a half-open port.
			_connection.close();
			logger.error("Error opening serial Modbus RTU connection", ex);
		}
	}

	@Override
	public boolean isReady() {
		return _connection.isOpen();
	}

	@Override
	public synchronized void configure(Collection<Channel> channels) {
		_channels.clear();
		for (Channel channel : channels) {
			// Channels with no matching unit in the map are ignored.
			KapokSourceFactory.ControllerUnit unit = _unitIds.get(channel.getName());
			if (unit != null)
				_channels.add(unit);
		}
		// split a 900 ms read budget evenly across the configured units
		if (_channels.size() > 0)
			_connection.setTimeout(900 / _channels.size());
	}

	@Override
	public Double getValue(String channelName) {
		return getValues().get(channelName);
	}

	private Double getDoubleValue(int value) {
		return value / 10.0;
	}

	@Override
	public synchronized Map<String, Double> getValues() {
		if (!isReady()) {
			return Collections.emptyMap();
		}

		// One transaction is reused for every unit, with the unit ID set per request.
		ModbusSerialTransaction transaction = new ModbusSerialTransaction(_connection);
		transaction.setRetries(MODBUS_SERIAL_RETRIES);
		transaction.setTransDelayMS(TRANS_DELAY);

		Map<String, Double> temperatureValues = new LinkedHashMap<>();
		for (KapokSourceFactory.ControllerUnit unit : _channels) {
			// Units that do not disable on error are polled every time, whatever their enabled
			// flag.
			if (unit.isDisableOnError() && !unit.isEnabled())
				continue;
			try {
				ModbusRequest request = new ReadMultipleRegistersRequest(TEMPERATURE_REGISTER, 1);
				request.setUnitID(unit.getUnitID());
				request.setHeadless();
				transaction.setRequest(request);
				transaction.execute();
				// A successful read resets the unit's retry counter.
				unit.resetRetriesBeforeDisable();
				ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();
				temperatureValues.put(unit.getName(), getDoubleValue(response.getRegisterValue(0)));
			} catch(Exception ex) {
				// A failing unit does not stop the loop; the remaining units are still read.
				logger.error("Error processing Modbus request (unit {})", unit.getUnitID(), ex);
				// Listeners are told here only if the failure closed the port itself.
				if (!_connection.isOpen())
					fireStatusChanged();
				if (unit.isDisableOnError()) {
					unit.setRetriesBeforeDisable(unit.getRetriesBeforeDisable()-1);
					if (!unit.isEnabled())
						logger.info("Disabling unit {} after Modbus read error", unit.getUnitID(), ex);
				}
			}
		}
		// Covers every unit failing or being skipped, and an empty unit list; the port is closed
		// quietly so isReady() turns false.
		if (temperatureValues.isEmpty()) {
			IOUtils.closeQuietly(this);
			fireStatusChanged();
		}
		return temperatureValues;
	}

	@Override
	public void close() throws IOException {
		logger.info("Close port {}", _connection.getDescriptivePortName());
		_connection.close();
	}
}
