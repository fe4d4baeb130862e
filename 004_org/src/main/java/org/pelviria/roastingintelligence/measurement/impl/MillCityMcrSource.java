/*
 * Reads roaster temperatures and settings from a device over serial Modbus using j2mod. open
 * connects and sets a 300 ms timeout. Each getValues call runs one read of seven holding registers
 * from address 0x1000. Any failure during the read closes the connection, so isReady stays false
 * until open is called again.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.io.ModbusTransaction;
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
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.model.Channel;

public class MillCityMcrSource extends AbstractMeasurementSource {
	
	private static final Log _log = LogFactory.getLog(MillCityMcrSource.class);
	
	/**
	 * Passed to every transaction created in getValues.
	 */
	private static final int MODBUS_SERIAL_RETRIES = 1;

	private static final int UNIT_ID = 1;
	
	private final SerialConnection _connection;
	
	public MillCityMcrSource(MillCitySourceFactory factory, SerialParameters parameters) {
		super(factory);
		
		_connection = new SerialConnection(parameters);
	}
	
	@Override
	public void open() {
		try {
			_log.info("Open connection");
			_connection.open();
			// The timeout is set after the port is open.
			_connection.setTimeout(300);
			
			fireStatusChanged();
		}
		catch (Exception ex) {
			_log.error("Error opening serial Modbus connection", ex);
		}
	}

	@Override
	public boolean isReady() {
		return _connection.isOpen();
	}
	
	@Override
	public void configure(Collection<Channel> channels) {
		// do nothing
	}
	
	/**
	 * Each call does a full register read just to return one entry.
	 */
	@Override
	public Double getValue(String channelName) {
		return getValues().get(channelName);
	}
	
	/**
	 * Registers hold tenths of a degree: 2153 becomes 215.3.
	 */
	private Double getTemperatureValue(int value) {
		return value / 10d;
	}

	@Override
	public synchronized Map<String, Double> getValues() {
		if (!isReady()) {
			return Collections.emptyMap();
		}
		
		ModbusTransaction transaction = new ModbusSerialTransaction(_connection);
		transaction.setRetries(MODBUS_SERIAL_RETRIES);
		Map<String, Double> values = new LinkedHashMap<>();

		try {
			// Register indices map as follows: 0 is exhaust, 2 bean and 3 inlet temperature; 4 is
			// gas divided by 1000, so 45000 becomes 45.0; 5 is drum speed and 6 airflow, each
			// divided by 100. Index 1 is not put into the map.
			ModbusRequest request = new ReadMultipleRegistersRequest(0x1000, 7);
			request.setUnitID(UNIT_ID);
			transaction.setRequest(request);

			transaction.execute();
			
			ReadMultipleRegistersResponse response = 
					(ReadMultipleRegistersResponse) transaction.getResponse();
			
			values.put("exhaustTemperature", getTemperatureValue(response.getRegisterValue(0)));
			values.put("beanTemperature", getTemperatureValue(response.getRegisterValue(2)));
			values.put("inletTemperature", getTemperatureValue(response.getRegisterValue(3)));
			values.put("gas", response.getRegisterValue(4) / 1000.0);
			values.put("drumSpeed", response.getRegisterValue(5) / 100.0);
			values.put("airflow", response.getRegisterValue(6) / 100.0);
			
			return values;	
		} 
		catch (Exception ex) {
			_log.error("Error processing Modbus request", ex);
			// Closes through this source's own close, which logs and fires a status change;
			// closeQuietly swallows any IOException.
			IOUtils.closeQuietly(this);
			
			return Collections.emptyMap();
		}
	}
	
	/**
	 * Fires a status change after closing so listeners see isReady turn false.
	 */
	@Override
	public void close() throws IOException {
		_log.info("Close connection");
		_connection.close();
		
		fireStatusChanged();
	}

}
