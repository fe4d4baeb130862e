/*
 * Reads and writes values on a serial Modbus RTU device, mapping named channels to register
 * targets. configure picks the targets and controls whose names match the given channels.
 * getValues then reads each enabled target in that order over one transaction and collects the
 * results in a map keyed by channel name. setValue writes a scaled, rounded integer to a control's
 * register and checks the echoed value. Reads, writes and reconfiguration are synchronized on the
 * source, so they do not interleave on the shared serial connection, and setValue opens the port
 * itself when it is closed.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.io.ModbusTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersResponse;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterRequest;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterResponse;
import com.ghgande.j2mod.modbus.net.SerialConnection;
import com.ghgande.j2mod.modbus.procimg.InputRegister;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import org.apache.commons.io.IOUtils;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.util.MathUtil;
import org.pelviria.roastingintelligence.util.Storage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BertoSource extends AbstractMeasurementSource implements MeasurementReaderWriter
{
	private final Logger logger = LoggerFactory.getLogger(BertoSource.class);
	/**
	 * Delay in milliseconds between Modbus transactions, applied to every transaction built by
	 * getModbusTransaction.
	 */
	private static final int TRANS_DELAY = 50;
	private static final int READ_TIMEOUT = 300;
	/**
	 * Number of retries each serial transaction makes after a failed request.
	 */
	private static final int MODBUS_SERIAL_RETRIES = 1;
	
	protected final SerialConnection _connection;
	/**
	 * Every known target and control by channel name, fixed at construction; configure only
	 * selects from these maps.
	 */
	private Map<String, ModbusTarget> _targets;
	private Map<String, ModbusControlTarget> _controls;
	/**
	 * Targets read on each getValues call, in channel order; being a set, a target object reached
	 * twice is read only once.
	 */
	private final Set<ModbusTarget> _enabledTargets = new LinkedHashSet<>();
	/**
	 * Controls that setValue accepts, filled by configure from channels that name a control.
	 */
	private final Map<String, ModbusTarget> _enabledControls = new LinkedHashMap<>();
	private final Set<String> _configuredChannels = new HashSet<>();
	
	public BertoSource(final MeasurementSourceFactory factory, final SerialParameters parameters,
		final Map<String, ModbusTarget> targets, final Map<String, ModbusControlTarget> controls)
	{
		super(factory);
		_connection = new SerialConnection(parameters);
		// Each read on the port waits up to READ_TIMEOUT milliseconds.
		_connection.setTimeout(READ_TIMEOUT);
		_targets = targets;
		_controls = controls;
	}
	
	@Override public void open()
	{
		try {
			logger.info("Open port {}", _connection.getDescriptivePortName());
			_connection.open();
			fireStatusChanged();
		} catch (Exception ex) {
			// The port is closed again after a failed open; the error is only logged, so callers
			// learn of the failure through isReady.
			_connection.close();
			logger.error("Error opening serial Modbus RTU connection", ex);
		}
	}
	
	@Override public boolean isReady()
	{
		return _connection.isOpen();
	}
	
	@Override
	public synchronized void configure(final Collection<Channel> channels)
	{
		// All three selections are cleared first, so channels dropped from the new collection stop
		// being read or written.
		_enabledTargets.clear();
		_enabledControls.clear();
		_configuredChannels.clear();
		
		for (final Channel channel : channels) {
			if (_targets.containsKey(channel.getName())) {
				_enabledTargets.add(_targets.get(channel.getName()));
			}
			if (_controls.containsKey(channel.getName())) {
				// A control is also added as a read target, so its current register value appears
				// in getValues beside the plain measurements.
				_enabledTargets.add(_controls.get(channel.getName()));
				_enabledControls.put(channel.getName(), _controls.get(channel.getName()));
			}
		}
		_enabledTargets.forEach(target -> _configuredChannels.add(target.getName()));
		// Every known control name is reported as configured, even when no channel in the
		// collection names it.
		_configuredChannels.addAll(_controls.keySet());
	}
	
	@Override
	public Double getValue(final String channelName)
	{
		// Reads every enabled target to return one value; a name that is not enabled, or whose
		// read failed, gives null.
		return getValues().get(channelName);
	}
	
	/**
	 * Builds a fresh transaction on the shared connection with the class retry and delay settings;
	 * getValues and setValue each create one per call.
	 */
	public ModbusSerialTransaction getModbusTransaction()
	{
		final ModbusSerialTransaction transaction = new ModbusSerialTransaction(_connection);
		transaction.setRetries(MODBUS_SERIAL_RETRIES);
		transaction.setTransDelayMS(TRANS_DELAY);
		return transaction;
	}
	
	@Override
	public synchronized Map<String, Double> getValues()
	{
		final ModbusSerialTransaction transaction = getModbusTransaction();
		final Map<String, Double> values = new LinkedHashMap<>();
		// A failing target is logged and skipped, and reading goes on with the next target while
		// the port is still open.
		for (ModbusTarget target : _enabledTargets) {
			try {
				target.putValue(values, transaction);
			} catch (Exception ex) {
				logger.error("Error processing Modbus request for {}", target.getName(), ex);
				// When the failure left the port closed, the source is closed, which fires a
				// status change, and the values read so far are returned.
				if (!isReady()) {
					IOUtils.closeQuietly(this);
					return values;
				}
			}
		}
		return values;
	}
	
	@Override
	public synchronized void setValue(final String field, Double value)
	{
		// Only controls enabled by configure can be written; any other name is rejected before the
		// port is touched.
		if (!_enabledControls.containsKey(field)) {
			throw new IllegalArgumentException(String.format("Field %s not supported!", field));
		}
		
		// A closed port is reopened once; if that fails the write is dropped with an error log.
		if (!isReady()) {
			open();
			if (!isReady()) {
				logger.error("Failed to write {} value because connecting failed", field);
				return;
			}
		}
		
		try {
			logger.debug("Write {} value: {}", field, value);
			final ModbusTarget target = _controls.get(field);
			final ModbusSerialTransaction transaction = getModbusTransaction();
			
			// DECIMAL1_16 registers hold tenths, so the value is scaled by ten before rounding:
			// 12.34 becomes 123.4 and then 123.
			if (Storage.DECIMAL1_16.equals(target.getStorage())) {
				value = value * 10d;
			}
			final int newValue = (int) MathUtil.roundHalfToEven(value, 0);
			final WriteSingleRegisterRequest request = new WriteSingleRegisterRequest(target.getRegister(),
				new SimpleRegister(newValue));
			request.setUnitID(target.getUnitId());
			transaction.setRequest(request);
			transaction.execute();
			final WriteSingleRegisterResponse response = (WriteSingleRegisterResponse) transaction.getResponse();
			// The device echoes the written register value; a different echo becomes an
			// IOException that, like any other failure here, is only logged.
			if (response.getRegisterValue() != newValue) {
				throw new IOException(String.format("Error writing %s value", field));
			}
		} catch (Exception ex) {
			logger.error("Error writing to PLC", ex);
		}
	}
	
	@Override public void close() throws IOException
	{
		logger.info("Close connection");
		_connection.close();
		fireStatusChanged();
	}
	
	@Override
	public Double getMinValue(String field)
	{
		// Looked up among all known controls, not only the enabled ones, and the integer bound is
		// returned as a double.
		return (double) _controls.get(field).getMin();
	}
	
	@Override
	public Double getMaxValue(String field)
	{
		return (double) _controls.get(field).getMax();
	}
	
	@Override
	public Set<String> getConfiguredChannels()
	{
		return _configuredChannels;
	}
	
	/**
	 * Describes one readable register target: its ModbusConfig settings select function code, unit
	 * id, register and storage, and the put function decides how a read value lands in the result
	 * map.
	 */
	public static class ModbusTarget extends GenericModbusSource.ModbusConfig {
		/**
		 * By default the value is stored under this target's name, read at the time of the put.
		 */
		private BiConsumer<Map<String, Double>, Double> _putFunction = (values, value) -> values.put(getName(), value);
		
		public ModbusTarget(final String name, final int register)
		{
			super(name, register);
		}
		
		/**
		 * Overwrites the default function @code putFunction
		 * The default function just puts the value with the name of the ModbusTarget as a key.
		 *
		 * @code putValue uses getValue() and puts the result in the values map with @code putFunction
		 * @param putFunction A function where the first parameter is the targets map
		 * and the second is the read value.
		 */
		public void setPutFunction(final BiConsumer<Map<String, Double>, Double> putFunction)
		{
			_putFunction = putFunction;
		}
		
		/**
		 * Function code 4 reads input registers; any other code reads holding registers with Read
		 * Multiple Registers. The register count comes from the storage format, so a
		 * multi-register value is fetched in one request, and the response is cast to the type
		 * matching the request chosen.
		 */
		public Double getValue(final ModbusTransaction transaction) throws ModbusException
		{
			ModbusRequest request;
			
			if (getFunction() == 4) {
				request = new ReadInputRegistersRequest(getRegister(), getStorage().getRegisterCount());
			} else {
				request = new ReadMultipleRegistersRequest(getRegister(), getStorage().getRegisterCount());
			}
			
			request.setUnitID(getUnitId());
			transaction.setRequest(request);
			transaction.execute();
			final Double value;
			if (getFunction() == 4) {
				final ReadInputRegistersResponse response = (ReadInputRegistersResponse) transaction.getResponse();
				value = getDoubleValue(response, this);
			} else {
				final ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();
				value = getDoubleValue(response, this);
			}
			return value;
		}
		
		/**
		 * Reads the register value and hands it to the put function; a ModbusException leaves the
		 * map unchanged.
		 */
		public void putValue(final Map<String, Double> values, final ModbusTransaction transaction) throws ModbusException
		{
			final Double value = getValue(transaction);
			_putFunction.accept(values, value);
		}
		
		/**
		 * Copies the raw register words into an int array, then lets the storage combine them into
		 * one integer and decode that integer into the returned double.
		 */
		private double getDoubleValue(final InputRegister[] registers, final ModbusTarget target)
		{
			final int[] registerValues = new int[registers.length];
			for (int i = 0; i < registerValues.length; i++) {
				registerValues[i] = registers[i].getValue();
			}
			int value = target.getStorage().extract(registerValues, false);
			return target.getStorage().decode(value);
		}
		
		private double getDoubleValue(final ReadInputRegistersResponse response, final ModbusTarget target)
		{
			return getDoubleValue(response.getRegisters(), target);
		}
		
		private double getDoubleValue(final ReadMultipleRegistersResponse response, final ModbusTarget target)
		{
			return getDoubleValue(response.getRegisters(), target);
		}
	}
	
	/**
	 * A target that may also be written; min and max give the range reported through getMinValue
	 * and getMaxValue, defaulting to 0 and 100.
	 */
	public static class ModbusControlTarget extends ModbusTarget {
		private int _min = 0;
		private int _max = 100;
		
		public ModbusControlTarget(final String name, final int register)
		{
			super(name, register);
		}
		
		public int getMin()
		{
			return _min;
		}
		
		public void setMin(final int min)
		{
			_min = min;
		}
		
		public int getMax()
		{
			return _max;
		}
		
		public void setMax(final int max)
		{
			_max = max;
		}
	}
}
