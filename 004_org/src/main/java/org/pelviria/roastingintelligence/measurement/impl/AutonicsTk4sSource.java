/*
 * Reads temperatures from up to three devices that share one serial Modbus RTU line: unit 1 for
 * bean temperature on every poll, and units 2 and 3 only after configure has seen the exhaust or
 * environmental channel. open resets the per-unit retry state and opens the port with a 300 ms
 * timeout. getValues polls the units in the order 1, 2, 3 through one transaction, and getValue
 * runs a full poll to return a single channel. A failure on unit 1 closes the source and yields an
 * empty map. A unit 2 or 3 that has never answered is disabled after five failed polls.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.ModbusIOException;
import com.ghgande.j2mod.modbus.ModbusSlaveException;
import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersResponse;
import com.ghgande.j2mod.modbus.net.SerialConnection;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.model.Channel;

public class AutonicsTk4sSource extends AbstractMeasurementSource
{
	private static final Log _log = LogFactory.getLog(AutonicsTk4sSource.class);

	/**
	 * Number of failed polls after which a unit that has never answered is disabled; open restores
	 * it for both units.
	 */
	private static final int CONNECTION_RETRIES = 5;
	/**
	 * The transaction itself does not retry, so each failure reaches the per-unit counters in
	 * getValues at once.
	 */
	private static final int MODBUS_RETRIES = 0;
	/**
	 * Delay in milliseconds passed to setTransDelayMS on each poll's transaction.
	 */
	private static final int TRANS_DELAY = 75;

	private final SerialConnection _connection;

	/**
	 * Set only by configure; cleared after the retries run out, and open does not set it back.
	 */
	private boolean _unit2Enabled;
	/**
	 * Becomes true after the first good answer; from then on, failures are logged but no longer
	 * count toward disabling.
	 */
	private boolean _unit2Connected = false;
	private int _unit2Retries = CONNECTION_RETRIES;

	private boolean _unit3Enabled;
	private boolean _unit3Connected = false;
	private int _unit3Retries = CONNECTION_RETRIES;

	/**
	 * Creates the serial connection without opening it, so open must run before getValues returns
	 * anything but an empty map.
	 */
	public AutonicsTk4sSource(AutonicsTk4sSourceFactory factory, SerialParameters parameters) throws Exception
	{
		super(factory);
		_connection = new SerialConnection(parameters);
	}

	// region MeasurementSource implementation
	// -----------------------------------------------------------------------------------------------------------------------------------

	@Override
	public void open()
	{
		try
		{
			// Every reconnect gives units 2 and 3 a fresh set of retries and treats them as not
			// yet answered.
			_unit2Connected = false;
			_unit2Retries = CONNECTION_RETRIES;

			_unit3Connected = false;
			_unit3Retries = CONNECTION_RETRIES;

			_log.info("Open connection");
			_connection.open();

			_connection.setTimeout(300);

			fireStatusChanged();
		}
		catch (Exception ex)
		{
			// Closing on failure leaves isReady reporting the port state, so later polls return an
			// empty map.
			_connection.close();
			_log.error("Error opening serial Modbus RTU connection", ex);
		}
	}

	@Override
	public boolean isReady()
	{
		return _connection.isOpen();
	}

	@Override
	public void configure(Collection<Channel> channels)
	{
		// Channels with other names are ignored; unit 1 is polled whatever the channel list holds.
		for (Channel channel : channels)
		{
			if ("exhaustTemperature".equals(channel.getName()))
			{
				_unit2Enabled = true;
			}
			else
			{
				if ("environmentalTemperature".equals(channel.getName()))
				{
					_unit3Enabled = true;
				}
			}
		}
	}

	@Override
	public Double getValue(String channelName)
	{
		// Each call polls every enabled unit, so reading several channels one by one costs several
		// full polls.
		return getValues().get(channelName);
	}

	/**
	 * Reads three input registers starting at address 1000 from the given unit and scales the raw
	 * value. For example, a raw 2345 with decimal point 1 becomes 234.5, and if the unit register
	 * is 1 that figure is then converted from Fahrenheit to Celsius.
	 */
	private Double sendRequest(ModbusSerialTransaction transaction, int unitId) throws ModbusIOException, ModbusSlaveException, ModbusException
	{
		// registers: value, decimal point, temperature unit
		ModbusRequest request = new ReadInputRegistersRequest(1000, 3);
		request.setUnitID(unitId);
		request.setHeadless();

		transaction.setRequest(request);
		transaction.execute();

		ReadInputRegistersResponse response = (ReadInputRegistersResponse) transaction.getResponse();

		Double temperature = getValue(response, 0);

		int decimalPoint = response.getRegisterValue(1);
		// Dividing by 10 to the power of decimalPoint gives 10 for decimal point 1 and 100 for decimal point 2.
		if (decimalPoint > 0)
		{
			temperature = temperature / Math.pow(10d, decimalPoint);
		}

		// unit 1 means the device reports Fahrenheit
		int unit = response.getRegisterValue(2);
		if (unit == 1)
		{
			temperature = Unit.CELSIUS.from(BigDecimal.valueOf(temperature), Unit.FAHRENHEIT).doubleValue();
		}

		return temperature;
	}

	private Double getValue(ReadInputRegistersResponse response, int i)
	{
		int value = response.getRegisterValue(i);
		return Double.valueOf(value);
	}

	/**
	 * Synchronized so that only one poll at a time uses the shared serial line.
	 */
	@Override
	public synchronized Map<String, Double> getValues()
	{
		if (isReady() == false)
		{
			return Collections.emptyMap();
		}

		// A new transaction is built per poll but is reused for every unit in that poll.
		ModbusSerialTransaction transaction = new ModbusSerialTransaction(_connection);
		transaction.setRetries(MODBUS_RETRIES);
		transaction.setTransDelayMS(TRANS_DELAY);

		Map<String, Double> temperatureValues = new LinkedHashMap<String, Double>();

		try
		{
			Double beanTemperature = sendRequest(transaction, 1);
			temperatureValues.put("beanTemperature", beanTemperature);
		}
		catch (Exception ex)
		{
			_log.error("Error processing Modbus request (unit 1)", ex);
			// Unit 1 failing is treated as a lost connection, so the whole source is closed rather
			// than just skipping the unit.
			IOUtils.closeQuietly(this);
			return Collections.emptyMap();
		}

		if (_unit2Enabled)
		{
			try
			{
				Double exhaustTemperature = sendRequest(transaction, 2);
				temperatureValues.put("exhaustTemperature", exhaustTemperature);

				_unit2Connected = true;
			}
			catch (Exception ex)
			{
				// Only a unit that has never answered counts down toward being disabled; one that
				// answered before keeps being polled.
				if (! _unit2Connected)
				{
					_unit2Retries--;
					if (_unit2Retries <= 0)
					{
						_unit2Enabled = false;
					}
				}
				_log.error("Error processing Modbus request (unit 2)", ex);
				// Returns early with whatever was read, which includes bean temperature.
				return temperatureValues;
			}
		}

		// Unit 3 is skipped in a cycle where unit 2 failed, but polled while unit 2 is disabled.
		if (_unit3Enabled)
		{
			try
			{
				Double environmentalTemperature = sendRequest(transaction, 3);
				temperatureValues.put("environmentalTemperature", environmentalTemperature);

				_unit3Connected = true;
			}
			catch (Exception ex)
			{
				if (! _unit3Connected)
				{
					_unit3Retries--;
					if (_unit3Retries <= 0)
					{
						_unit3Enabled = false;
					}
				}
				_log.error("Error processing Modbus request (unit 3)", ex);
				return temperatureValues;
			}
		}

		return temperatureValues;
	}

	@Override
	public void close() throws IOException
	{
		_log.info("Close connection");
		_connection.close();
	}
}
