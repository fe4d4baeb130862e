/*
 * Adds gas and airflow channels to a serial Modbus source, reading and writing them as percentages
 * through a linear scale per channel. getValues starts from the map built by the superclass. Then,
 * depending on which channel names configure recorded, it reads gas from unit 2 and airflow from
 * unit 1 with the transaction that getModbusTransaction returns. setValue converts a percent to a
 * raw register value, writes it to the matching unit and checks the echoed value. Each execute
 * call runs inside synchronized(this), and failures are logged.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterRequest;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterResponse;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoffedSerialGasAirflowSource extends CoffedSerialSource implements MeasurementReaderWriter {
	
	private final Logger logger = LoggerFactory.getLogger(CoffedSerialGasAirflowSource.class);
	
	// airflow is read from Unit 1
	private static final int AIRFLOW_REGISTER = 1;
	private static final int AIRFLOW_UNIT_ID = 1;

	// gas is read from Unit 2
	private static final int GAS_REGISTER = 53;
	private static final int GAS_UNIT_ID = 2;

	private final LinearValueConverter _gasConverter;
	private final LinearValueConverter _airflowConverter;
	
	/**
	 * Null until configure runs; getValues checks it to decide which registers to read, and
	 * getConfiguredChannels returns it as is.
	 */
	private Set<String> _channelNames;
	
	/**
	 * In percent, minimum and maximum gas
	 */
	private int _minGas = 20, _maxGas = 100;
	
	/**
	 * In percent, minimum and maximum airflow
	 */
	private int _minAirflow = 60, _maxAirflow = 100;
	
	public CoffedSerialGasAirflowSource(final MeasurementSourceFactory factory, final SerialParameters parameters, CoffedSerialSourceFactory.CoffedManualVersion coffedManualVersion) {
		super(factory, parameters, coffedManualVersion);
		_gasConverter = new LinearValueConverter(0, 100);
		// Gas uses no offset and 100 per percent, so raw 5000 reads as 50. Airflow is offset by
		// 2700 and scaled by 21 per percent: raw 3750 reads as (3750 - 2700) / 21 = 50.
		_airflowConverter = new LinearValueConverter(2700, 21);
	}
	
	/**
	 * Bounds set here only feed getMinValue and getMaxValue; setValue writes whatever percent it
	 * receives.
	 */
	public void setMinGas(int minGas) {
		_minGas = minGas;
	}
	
	public void setMaxGas(int maxGas) {
		_maxGas = maxGas;
	}
	
	public void setMinAirflow(int minAirflow) {
		_minAirflow = minAirflow;
	}
	
	public void setMaxAirflow(int maxAirflow) {
		_maxAirflow = maxAirflow;
	}

	@Override
	public synchronized void configure(final Collection<Channel> channels) {
		// The superclass is configured first; the names are also recorded here to decide whether
		// gas and airflow get polled.
		super.configure(channels);
		_channelNames = new LinkedHashSet<String>();
		for (final Channel channel : channels) {
			_channelNames.add(channel.getName());
		}		
	}

	@Override
	public Double getValue(final String channelName) {
		return getValues().get(channelName);
	}
	
	@Override
	public Map<String, Double> getValues() {
		// Starts from the superclass readings and adds gas and airflow to that same map.
		final Map<String, Double> values = super.getValues();
		final ModbusSerialTransaction transaction = getModbusTransaction();
		try {
			// Gas is read only if either of its channel names was configured, which skips a serial
			// round trip otherwise.
			if (_channelNames.contains("gas") || _channelNames.contains("gasControl")) {
				final ModbusRequest request = new ReadMultipleRegistersRequest(GAS_REGISTER, 1);
				request.setUnitID(GAS_UNIT_ID);
				// Serial requests carry no TCP header, so the request is marked headless.
				request.setHeadless();
				transaction.setRequest(request);
				// Only execute is locked, on the same monitor that setValue uses for its writes.
				synchronized (this) {
					transaction.execute();
				}
				final ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse)transaction.getResponse();
				final Double gasValue = _gasConverter.convertValueToPercent(response.getRegisterValue(0));
				values.put("gas", gasValue);			
				values.put("gasControl", gasValue);
			}
			if (_channelNames.contains("airflow") || _channelNames.contains("airflowControl")) {				
				final ModbusRequest request = new ReadMultipleRegistersRequest(AIRFLOW_REGISTER, 1);
				request.setUnitID(AIRFLOW_UNIT_ID);
				request.setHeadless();
				transaction.setRequest(request);
				synchronized (this) {
					transaction.execute();
				}
				final ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse)transaction.getResponse();
				final Double airflowValue = _airflowConverter.convertValueToPercent(response.getRegisterValue(0));
				values.put("airflow", airflowValue);
				values.put("airflowControl", airflowValue);
			}
		}
		catch (final Exception ex) {			
			logger.error("Error processing Modbus request", ex);
			// The map still returns whatever was read so far, such as gas without airflow when the
			// airflow read failed. The source closes itself and notifies listeners only when the
			// connection is no longer open.
			if (!_connection.isOpen()) {
				IOUtils.closeQuietly(this);
				fireStatusChanged();
				return values;
			}
		}
		return values;
	}
	
	@Override
	public void setValue(final String field, final Double value) {
		// Drum speed can't be written through this source; only the two channels it adds are
		// accepted.
		if (!"gasControl".equals(field) && !"airflowControl".equals(field)) {
			throw new IllegalArgumentException("Field not supported!");
		}
		// Connects on demand and gives up with a log entry if that fails.
		if (!isReady()) {
			open();
			if (!isReady()) {
				logger.error("Failed to write {} value because connecting failed", field);
				return;
			}
		}
		try {
			logger.debug("Write {} value: {}", field, value);
			final LinearValueConverter valueConverter = "gasControl".equals(field) ? _gasConverter : _airflowConverter;
			final int register = "gasControl".equals(field) ? GAS_REGISTER : AIRFLOW_REGISTER;
			final int unitId = "gasControl".equals(field) ? GAS_UNIT_ID : AIRFLOW_UNIT_ID;
			final ModbusSerialTransaction transaction = getModbusTransaction();
			// The percent is truncated first and then scaled. Airflow 55.9 becomes 55 and is
			// written as 55 * 21 + 2700 = 3855; gas 55 becomes 5500.
			final int newValue = valueConverter.convertPercentToValue(value.intValue());
			final WriteSingleRegisterRequest request = new WriteSingleRegisterRequest(register, new SimpleRegister(newValue));
			request.setUnitID(unitId);
			transaction.setRequest(request);
			synchronized (this) {
				transaction.execute();
			}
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
		// getValues also reaches this through closeQuietly when the link has dropped.
		_connection.close();
	}

	@Override
	public Double getMinValue(final String field) {
		if ("gasControl".equals(field)) {
			return (double)_minGas;
		} else if ("airflowControl".equals(field)) {
			return (double)_minAirflow;
		} else {
			return null;
		}
	}
	
	@Override
	public Double getMaxValue(final String field) {
		if ("gasControl".equals(field)) {
			return (double)_maxGas;
		} else if ("airflowControl".equals(field)) {
			return (double)_maxAirflow;
		} else {
			return null;
		}
	}
	
	@Override
	public Set<String> getConfiguredChannels() {
		return _channelNames;
	}
	
	/**
	 * Maps raw register values to percent by subtracting offset and dividing by factor, and maps
	 * percent back by multiplying by factor and adding offset.
	 */
	private class LinearValueConverter {

		final private double offset;
		final private double factor;
		
		LinearValueConverter(double offset, double factor) {
			this.offset = offset;
			this.factor = factor;
		}
		
		public double convertValueToPercent(double value) {
			return (value - offset) / factor;
		}
		
		/**
		 * The cast truncates toward zero: 33.3 percent of airflow gives 33.3 * 21 + 2700 = 3399.3,
		 * which becomes 3399.
		 */
		public int convertPercentToValue(double percent) {
			return (int)(percent * factor + offset);
		}
	}

}
