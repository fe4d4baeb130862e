/*
 * Talks to a roaster controller over Modbus TCP. It reads drum speed, airflow, fan speed, bean and
 * exhaust temperature and gas, and writes the gas, airflow and drum speed control registers. Each
 * control pairs a LinearValueConverter with its register, so reads turn raw register values into
 * percentages and writes turn percentages back into raw values. getValues and setValue are
 * synchronized, so the three reads of one poll and any write do not interleave on the shared
 * connection. A read failure closes the connection; setValue reconnects on demand, while getValues
 * returns an empty map until the connection is back.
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.util.LinearValueConverter;
import org.pelviria.roastingintelligence.util.MathUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BescaAutoSource extends AbstractMeasurementSource implements MeasurementReaderWriter
{
	private final Logger logger = LoggerFactory.getLogger(BescaAutoSource.class);
	/**
	 * Holding register addresses; airflow and drum speed are two apart, so one read of three
	 * registers from DRUM_SPEED_REGISTER covers both.
	 */
	private static final int GAS_REGISTER = 3904;
	private static final int AIRFLOW_REGISTER = 1003;
	private static final int DRUM_SPEED_REGISTER = 1001;
	
	/**
	 * Empty until configure runs; it is only reported back through getConfiguredChannels and does
	 * not filter what getValues reads.
	 */
	private Set<String> _channelNames = Collections.emptySet();
	private final TCPMasterConnection _connection;
	private final LinearValueConverter _gasConverter;
	private final LinearValueConverter _drumSpeedConverter;
	private final LinearValueConverter _fanSpeedConverter;
	/**
	 * Maps each writable control name to its converter and register; the constructor fills it with
	 * exactly three entries.
	 */
	private final Map<String, Control> _controls = new HashMap<>(3);
	
	public BescaAutoSource(MeasurementSourceFactory factory, final InetAddress ipAddress,
		final LinearValueConverter gasConverter, final LinearValueConverter fanSpeedConverter,
		final LinearValueConverter drumSpeedConverter)
	{
		// Uses the standard Modbus TCP port 502.
		this(factory, ipAddress, 502, gasConverter, fanSpeedConverter, drumSpeedConverter);
	}
	
	public BescaAutoSource(MeasurementSourceFactory factory, final InetAddress ipAddress, final int port,
		final LinearValueConverter gasConverter, final LinearValueConverter fanSpeedConverter,
		final LinearValueConverter drumSpeedConverter)
	{
		super(factory);
		_connection = new TCPMasterConnection(ipAddress);
		_connection.setPort(port);
		// Read timeout in milliseconds for the TCP connection.
		_connection.setTimeout(300);
		_gasConverter = gasConverter;
		_fanSpeedConverter = fanSpeedConverter;
		_drumSpeedConverter = drumSpeedConverter;
		
		_controls.put("gasControl", new Control(_gasConverter, GAS_REGISTER));
		_controls.put("airflowControl", new Control(_fanSpeedConverter, AIRFLOW_REGISTER));
		_controls.put("drumSpeedControl", new Control(_drumSpeedConverter, DRUM_SPEED_REGISTER));
	}
	
	@Override
	public void open()
	{
		try {
			_connection.connect();
			fireStatusChanged();
		} catch (Exception ex) {
			// Connect failures are only logged and no status change is fired, so isReady stays
			// false and callers may call open again.
			logger.error("Error opening Modbus connection", ex);
		}
	}
	
	@Override
	public boolean isReady()
	{
		return _connection.isConnected();
	}
	
	@Override
	public void configure(final Collection<Channel> channels)
	{
		_channelNames = new LinkedHashSet<>();
		for (final Channel channel : channels) {
			_channelNames.add(channel.getName());
		}
	}
	
	@Override
	public Set<String> getConfiguredChannels()
	{
		return _channelNames;
	}
	
	@Override
	public Double getValue(String channelName)
	{
		// Polls every register to return one value; null when the name is unknown or its read
		// produced no value.
		return getValues().get(channelName);
	}
	
	/**
	 * Raw values are tenths: a raw 2154 gives 215.4.
	 */
	Double getTemperature(final int value)
	{
		return (double) value / 10d;
	}
	
	/**
	 * Same tenths scaling as temperatures: a raw 455 gives 45.5.
	 */
	Double getSpeed(final int value)
	{
		return (double) value / 10d;
	}
	
	@Override
	public synchronized Map<String, Double> getValues()
	{
		// Without a connection nothing is read, and an empty map is returned rather than null.
		if (!isReady()) {
			return Collections.emptyMap();
		}
		
		try {
			final ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
			// Reads registers 1001 to 1003 in one request: index 0 is drum speed and index 2 is
			// airflow, while index 1 is not used.
			ModbusRequest request = new ReadMultipleRegistersRequest(DRUM_SPEED_REGISTER, 3);
			transaction.setRequest(request);
			transaction.execute();
			ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();
			Map<String, Double> values = new LinkedHashMap<>();
			Double percent = MathUtil.roundHalfToEven(_drumSpeedConverter.convertValueToPercent(response.getRegisterValue(0)));
			// A converted result that is null, NaN or infinite leaves both the measurement and its
			// control entry out of the map.
			if (percent != null && Double.isFinite(percent)) {
				values.put("drumSpeed", percent);
				values.put("drumSpeedControl", percent);
			}
			percent = MathUtil.roundHalfToEven(_fanSpeedConverter.convertValueToPercent(response.getRegisterValue(2)));
			if (percent != null && Double.isFinite(percent)) {
				values.put("airflow", percent);
				values.put("airflowControl", percent);
			}
			// Fan speed comes from the same airflow register but is reported unconverted in
			// tenths, and it is stored even when the airflow percentage was left out.
			values.put("fanSpeed", getSpeed(response.getRegisterValue(2)));
			
			// Registers 6 and 7 hold bean and exhaust temperature in tenths.
			request = new ReadMultipleRegistersRequest(6, 2);
			transaction.setRequest(request);
			transaction.execute();
			response = (ReadMultipleRegistersResponse) transaction.getResponse();
			values.put("beanTemperature", getTemperature(response.getRegisterValue(0)));
			values.put("exhaustTemperature", getTemperature(response.getRegisterValue(1)));
			
			request = new ReadMultipleRegistersRequest(GAS_REGISTER, 1);
			transaction.setRequest(request);
			transaction.execute();
			response = (ReadMultipleRegistersResponse) transaction.getResponse();
			percent = MathUtil.roundHalfToEven(_gasConverter.convertValueToPercent(response.getRegisterValue(0)));
			if (percent != null && Double.isFinite(percent)) {
				values.put("gas", percent);
				values.put("gasControl", percent);
			}
			return values;
		} catch (Exception ex) {
			logger.error("Error processing Modbus request", ex);
			_connection.close();
			fireStatusChanged();
			return Collections.emptyMap();
		}
	}
	
	@Override
	public Double getMinValue(String field)
	{
		// Every control is a percentage starting at 0; other fields give null.
		switch (field) {
			case "gasControl": //fallthrough
			case "airflowControl": //fallthrough
			case "drumSpeedControl":
				return 0d;
			default:
				return null;
		}
	}
	
	@Override
	public Double getMaxValue(String field)
	{
		// The upper end of the percentage range that the converters map onto raw register values.
		switch (field) {
			case "gasControl": //fallthrough
			case "airflowControl": //fallthrough
			case "drumSpeedControl":
				return 100d;
			default:
				return null;
		}
	}
	
	@Override
	public synchronized void setValue(final String field, final Double value)
	{
		// Only the three control names can be written; anything else throws before the connection
		// is touched.
		if (!"gasControl".equals(field) && !"airflowControl".equals(field) && !"drumSpeedControl".equals(field)) {
			throw new IllegalArgumentException("Field not supported: " + field);
		}
		
		// Reconnects once if needed; when that fails the write is dropped with an error log.
		if (!isReady()) {
			open();
			if (!isReady()) {
				logger.error("Failed to write {} because connecting failed", field);
				return;
			}
		}
		
		try {
			logger.info("Writing {} value: {}", field, value);
			final ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
			final Control control = _controls.get(field);
			// The control's converter turns the percentage into a raw value, which is rounded to
			// an integer before writing.
			final int newGasValue = (int) MathUtil.roundHalfToEven(control.getConverter().convertPercentToValue(value), 0);
			transaction.setRequest(new WriteSingleRegisterRequest(control.getRegister(), new SimpleRegister(newGasValue)));
			transaction.execute();
			final WriteSingleRegisterResponse response = (WriteSingleRegisterResponse) transaction.getResponse();
			// A write counts as confirmed only when the echoed register value matches; a mismatch
			// becomes an IOException that, like any failure here, is only logged.
			if (response.getRegisterValue() != newGasValue) {
				throw new IOException(String.format("Error writing %s value", field));
			}
		} catch (Exception ex) {
			logger.error("Error writing to PLC", ex);
		}
	}
	
	@Override public void close() throws IOException
	{
		_connection.close();
	}
	
	/**
	 * Pairs a control's converter with the holding register it writes.
	 */
	private class Control {
		private final LinearValueConverter _converter;
		private final int _register;
		
		Control(final LinearValueConverter converter, final int register)
		{
			_converter = converter;
			_register = register;
		}
		
		public LinearValueConverter getConverter()
		{
			return _converter;
		}
		
		public int getRegister()
		{
			return _register;
		}
	}
}
