/*
 * Polls three temperatures from a PLC over Modbus RTU on a serial port. The constructor only
 * builds the connection, and getValues returns nothing until open() has succeeded. Each getValues
 * call reads three holding registers starting at 22 in one request. The ambient temperature is
 * also cached in a volatile field, which getValue and getAmbientTemperature return without a new
 * read.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.net.SerialConnection;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KraffePlcSource extends AbstractMeasurementSource {

	private final Logger logger = LoggerFactory.getLogger(KraffePlcSource.class);

	private static final int MODBUS_RETRIES = 1;

	private static final int UNIT_ID = 1;

	private final SerialConnection _connection;

	private final String _serialPort;

	private volatile Double _ambientTemperature;

	public KraffePlcSource(MeasurementSourceFactory factory, String serialPort) {
		super(factory);
		_serialPort = serialPort;

		// create connection to Modbus RTU
		SerialParameters sp = new SerialParameters();
		sp.setPortName(serialPort);
		// Fixed link settings: 9600 baud, 8 data bits, parity setting 0, 1 stop bit, RTU framing
		// without echo, and a 300 ms timeout set below.
		sp.setBaudRate(9600);
		sp.setDatabits(8);
		sp.setParity(0);
		sp.setStopbits(1);
		sp.setEncoding("rtu");
		sp.setEcho(false);
		_connection = new SerialConnection(sp);
		_connection.setTimeout(300);
	}

	@Override
	public void open() {
		try {
			logger.info("Open port {} {}", _serialPort, _connection.getDescriptivePortName());
			_connection.open();
			fireStatusChanged();
		} catch (Exception ex) {
			// A failed open closes the port again and fires no status change.
			_connection.close();
			logger.error("Error opening serial Modbus RTU connection", ex);
		}
	}

	@Override
	public boolean isReady() {
		return _connection.isOpen();
	}

	@Override
	public void configure(Collection<Channel> channels) {
		// there is nothing to configure in this case
	}

	@Override
	public Double getValue(String field) {
		// Ambient temperature comes from the cache without a Modbus read, so it is null before the
		// first successful reading and after close; every other field triggers a full getValues
		// call.
		if ("ambientTemperature".equals(field))
			return _ambientTemperature;
		else
			return getValues().get(field);
	}

	/**
	 * Registers hold tenths of a degree, e.g. a register value of 2153 becomes 215.3.
	 */
	Double getDoubleValue(int value) {
		return value / 10.0;
	}

	@Override
	public synchronized Map<String, Double> getValues() {
		if (!isReady())
			return Collections.emptyMap();
		ModbusSerialTransaction transaction = new ModbusSerialTransaction(_connection);
		transaction.setRetries(MODBUS_RETRIES);
		Map<String, Double> values = new LinkedHashMap<>();
		try {
			// Register 22: Bean Temperature, 23: Exhaust Temperature, 24: Ambient Temperature
			ModbusRequest request = new ReadMultipleRegistersRequest(22, 3);
			request.setUnitID(UNIT_ID);
			transaction.setRequest(request);
			transaction.execute();
			ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();
			values.put("beanTemperature", getDoubleValue(response.getRegisterValue(0)));
			values.put("exhaustTemperature", getDoubleValue(response.getRegisterValue(1)));
			_ambientTemperature = getDoubleValue(response.getRegisterValue(2));
			values.put("ambientTemperature", _ambientTemperature);
		} catch (Exception ex) {
			// If the connection is still open after the failure, the map read so far is returned,
			// possibly empty; only a closed connection makes the source close itself and report
			// the status change.
			logger.error("Error processing Modbus request", ex);
			if (!_connection.isOpen()) {
				IOUtils.closeQuietly(this);
				fireStatusChanged();
				return Collections.emptyMap();
			}
		}
		return values;
	}

	public synchronized Double getAmbientTemperature() {
		return _ambientTemperature;
	}

	@Override
	public void close() throws IOException {
		logger.info("Close port {}", _connection.getDescriptivePortName());
		_connection.close();
		_ambientTemperature = null;
	}

}
