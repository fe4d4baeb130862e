/*
 * Reads temperatures, and optionally airflow, from a Mill City VERSION5 or VERSION5B machine over
 * a single Modbus RTU serial connection. The constructor picks the drum temperature register from
 * the version. open resets the drum temperature retry state and opens the port, and configure
 * records whether airflow and drum temperature are wanted. Each getValues call polls bean and
 * environmental temperature from unit 1, then drum temperature from unit 5 and airflow from unit 6
 * when configured. A failed read leaves that value out; if the port has closed, the source closes
 * itself, fires a status change and returns an empty map.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.net.SerialConnection;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Source for Mill City V5 via Modbus RTU.
 */
public class MillCityV5Source extends AbstractMeasurementSource {
	
	private final Logger logger = LoggerFactory.getLogger(MillCityV5Source.class);
	
	/**
	 * Retry count set on each transaction.
	 */
	private static final int MODBUS_RETRIES = 3;
	
	/**
	 * Transaction delay in milliseconds.
	 */
	private static final int TRANS_DELAY = 50;
	
	/**
	 * This unit serves both temperatures: one request reads four consecutive registers starting at
	 * BEAN_TEMP_REGISTER.
	 */
	private static final int BEAN_ENVIRONMENTAL_TEMP_SLAVE_ID = 0x01;
	
	private static final int BEAN_TEMP_REGISTER = 0x0000;
	private static final int ENVIRONMENTAL_TEMP_REGISTER = 0x0003;
	
	private static final int AIRFLOW_SLAVE_ID = 0x06;
	private static final int AIRFLOW_REGISTER = 0x2103;
	
	private static final int DRUM_TEMP_SLAVE_ID = 0x05;
	/**
	 * VERSION5 reads the DELTA register and VERSION5B the FOTEK register. The field default is
	 * always overwritten in the constructor.
	 */
	private static final int DRUM_TEMP_REGISTER_FOTEK = 0x0101;
	private static final int DRUM_TEMP_REGISTER_DELTA = 0x4700;
	
	/**
	 * Failed drum temperature reads allowed before polling stops. Failures only count while no
	 * drum read has succeeded.
	 */
	private static final int CONNECTION_RETRIES = 5;
	
	private boolean _airflowConfigured = false;
	
	private boolean _drumTempConfigured = false;
	/**
	 * Drum state: enabled until the retries run out, and connected after any successful read. Both
	 * open and configure reset the state.
	 */
	private boolean _drumTempEnabled = true;
	private boolean _drumTempConnected = false;
	private int _drumTempRetries = CONNECTION_RETRIES;
	
	private int _drumTrempRegister = DRUM_TEMP_REGISTER_FOTEK;
	
	private final SerialConnection _connection;
	private final Unit _temperatureUnit;
	
	/**
	 * Only VERSION5 and VERSION5B are accepted, and the temperature unit must be non-null.
	 * Otherwise IllegalArgumentException is thrown.
	 */
	public MillCityV5Source(MeasurementSourceFactory factory, SerialParameters parameters, MillCitySourceFactory.MillCityVersion version, Unit temperatureUnit) {
		super(factory);
		if (MillCitySourceFactory.MillCityVersion.VERSION5.equals(version)) {
			_drumTrempRegister = DRUM_TEMP_REGISTER_DELTA;
		} else if (MillCitySourceFactory.MillCityVersion.VERSION5B.equals(version)) {
			_drumTrempRegister = DRUM_TEMP_REGISTER_FOTEK;
		} else {
			throw new IllegalArgumentException("Invalid machine version");
		}
		_connection = new SerialConnection(parameters);
		_connection.setTimeout(300);
		_temperatureUnit = temperatureUnit;
		if (_temperatureUnit == null) {
			throw new IllegalArgumentException("Temperature unit required");
		}
	}
	
	@Override
	public void open() {
		// Also re-enables drum temperature polling after it was disabled in an earlier session.
		try {
			// reset some state flags
			_drumTempEnabled = true;
			_drumTempConnected = false;
			_drumTempRetries = CONNECTION_RETRIES;
			logger.info("Open port {}", _connection.getDescriptivePortName());
			_connection.open();
			fireStatusChanged();
		} catch (Exception ex) {
			// Failures are logged, not thrown, so callers must check isReady.
			_connection.close();
			logger.error("Error opening serial Modbus RTU connection", ex);
		}
	}
	
	@Override
	public boolean isReady() {
		return _connection.isOpen();
	}
	
	/**
	 * Drum state is reset only when drumTemperature is among the channels. A channel missing from
	 * the list turns its read off.
	 */
	@Override
	public synchronized void configure(Collection<Channel> channels) {
		_airflowConfigured = false;
		_drumTempConfigured = false;
		for (Channel channel : channels) {
			if ("airflow".equals(channel.getName())) {
				_airflowConfigured = true;
			} else if ("drumTemperature".equals(channel.getName())) {
				_drumTempConfigured = true;
				_drumTempEnabled = true;
				_drumTempConnected = false;
				_drumTempRetries = CONNECTION_RETRIES;
			}
		}
	}
	
	/**
	 * Polls every configured register just to return one channel.
	 */
	@Override
	public Double getValue(String channelName) {
		return getValues().get(channelName);
	}
	
	/**
	 * The register holds tenths of a degree Celsius, so 2153 becomes 215.3 before unit conversion.
	 */
	private Double getTemperatureValue(int value) {
		return (value / 10.0);
	}
	
	/**
	 * Hundredths: 4500 becomes 45.0.
	 */
	private Double getAirflowValue(int value) {
		return (value / 100.0);
	}
	
	@Override
	public synchronized Map<String, Double> getValues() {
		// Returns an immutable empty map without touching the port.
		if (!isReady()) {
			return Collections.emptyMap();
		}
		// This single transaction is reused for up to three requests in this call.
		ModbusSerialTransaction transaction = new ModbusSerialTransaction(_connection);
		transaction.setRetries(MODBUS_RETRIES);
		transaction.setTransDelayMS(TRANS_DELAY);
		Map<String, Double> values = new LinkedHashMap<>();
		ModbusRequest request = null;
		ReadMultipleRegistersResponse response = null;
		try {
			// Reads registers 0 to 3. Bean temperature is at index 0 and environmental at index 3,
			// and indexes 1 and 2 are ignored.
			request = new ReadMultipleRegistersRequest(BEAN_TEMP_REGISTER, 4);
			request.setUnitID(BEAN_ENVIRONMENTAL_TEMP_SLAVE_ID);
			request.setHeadless();
			transaction.setRequest(request);
			transaction.execute();
			response = (ReadMultipleRegistersResponse)transaction.getResponse();
			// The scaled value is passed to Unit.from with CELSIUS as the source unit. For
			// example, 2000 becomes 200.0 before conversion.
			values.put("beanTemperature", _temperatureUnit.from(BigDecimal.valueOf(getTemperatureValue(response.getRegisterValue(0)).doubleValue()), Unit.CELSIUS).doubleValue());
			values.put("environmentalTemperature", _temperatureUnit.from(BigDecimal.valueOf(getTemperatureValue(response.getRegisterValue(3)).doubleValue()), Unit.CELSIUS).doubleValue());
		} catch (Exception ex) {
			logger.error("Error processing Modbus request", ex);
			// If the port is still open, polling goes on to the optional reads, and both
			// temperatures are missing from the result.
			if (!_connection.isOpen()) {
				IOUtils.closeQuietly(this);
				fireStatusChanged();
				return Collections.emptyMap();
			}
		}
		// optional drum temperature
		if (_drumTempConfigured && _drumTempEnabled) {
			// This read is skipped after drum temperature is disabled, until open or configure
			// resets it.
			try {
				request = new ReadMultipleRegistersRequest(_drumTrempRegister, 1);
				request.setUnitID(DRUM_TEMP_SLAVE_ID);
				request.setHeadless();
				transaction.setRequest(request);
				transaction.execute();
				response = (ReadMultipleRegistersResponse)transaction.getResponse();
				// Once set, later failures no longer use up the retries.
				_drumTempConnected = true;
				// Drum temperature is converted to the configured unit, like bean and
				// environmental.
				values.put("drumTemperature", _temperatureUnit.from(BigDecimal.valueOf(getTemperatureValue(response.getRegisterValue(0)).doubleValue()), Unit.CELSIUS).doubleValue());
			} catch (Exception ex) {
				logger.error("Error processing Modbus request (optional drum temp)");
				if (!_drumTempConnected) {
					// For example, five failures with no earlier success take the count from 5 to
					// 0 and disable the read.
					_drumTempRetries--;
					if (_drumTempRetries <= 0) {
						_drumTempEnabled = false;
						logger.info("Disabling optional drum temp");
					}
				}
				if (!_connection.isOpen()) {
					IOUtils.closeQuietly(this);
					fireStatusChanged();
					return Collections.emptyMap();
				}
			}
		}
		// optional airflow
		if (!_airflowConfigured) {
			// Returns bean, environmental and any drum values without reading airflow.
			return values;
		}
		try {
			request = new ReadMultipleRegistersRequest(AIRFLOW_REGISTER, 1);
			request.setUnitID(AIRFLOW_SLAVE_ID);
			request.setHeadless();
			transaction.setRequest(request);
			transaction.execute();
			response = (ReadMultipleRegistersResponse)transaction.getResponse();
			// Airflow is not unit-converted.
			values.put("airflow", getAirflowValue(response.getRegisterValue(0)));
		} catch (Exception ex) {
			logger.error("Error processing Modbus request", ex);
			if (!_connection.isOpen()) {
				IOUtils.closeQuietly(this);
				fireStatusChanged();
				return Collections.emptyMap();
			}
		}
		return values;
	}
	
	@Override
	public void close() throws IOException {
		logger.info("Close port");
		// Closes the serial port shared by every read.
		_connection.close();
	}
	
}
