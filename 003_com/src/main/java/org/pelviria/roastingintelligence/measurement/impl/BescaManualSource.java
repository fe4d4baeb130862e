/*
 * Reads bean and exhaust temperature over serial Modbus RTU from one or two slave units, depending
 * on the device version given to the constructor. open opens the port, then starts a background
 * thread that keeps the source not ready for a fixed settling time and fires a status change
 * afterwards. getValues reads one input register per target in tenths and skips targets that fail
 * while the port stays open. configure does nothing, so the same two targets are always read.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersResponse;
import com.ghgande.j2mod.modbus.net.SerialConnection;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.pelviria.roastingintelligence.model.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BescaManualSource extends AbstractMeasurementSource
{
	private final Logger logger = LoggerFactory.getLogger(BescaManualSource.class);
	/**
	 * Timings are in milliseconds: the port open delay, the pause between transactions, the read
	 * timeout and the settling time after open. RETRIES is the retry count per transaction.
	 */
	private static final int OPEN_DELAY = 500;
	private static final int TRANS_DELAY = 150;
	private static final int READ_TIMEOUT = 800;
	private static final int INIT_TIMEOUT = 3000;
	private static final int RETRIES = 1;
	
	private Integer _beanTemperatureSlave;
	private Integer _beanTemperatureRegister;
	private Integer _exhaustTemperatureSlave;
	private Integer _exhaustTemperatureRegister;
	
	private final SerialConnection _connection;
	private final Collection<GenericModbusSource.ModbusConfig> _targets = new LinkedHashSet<>();
	/**
	 * True while the init thread sleeps; volatile because it is written on that thread and read by
	 * isReady on polling threads.
	 */
	private volatile boolean _initializing;
	
	public BescaManualSource(BescaManualSourceFactory factory, final SerialParameters parameters,
		final BescaManualSourceFactory.BescaManualVersion bescaManualVersion)
	{
		super(factory);
		parameters.setOpenDelay(OPEN_DELAY);
		_connection = new SerialConnection(parameters);
		_connection.setTimeout(READ_TIMEOUT);
		
		// MANUAL_V1 reads register 0 on both unit 1 and unit 2, and BEE reads registers 0 and 10
		// on unit 1; any other version throws.
		switch (bescaManualVersion) {
			case MANUAL_V1:
				_beanTemperatureRegister = 0;
				_beanTemperatureSlave = 1;
				_exhaustTemperatureRegister = 0;
				_exhaustTemperatureSlave = 2;
				break;
			case BEE:
				_beanTemperatureRegister = 0; //0x0000
				_beanTemperatureSlave = 1;
				_exhaustTemperatureRegister = 10; //0x000a
				_exhaustTemperatureSlave = 1;
				break;
			default:
				throw new IllegalArgumentException("Error setting the Besca Manual version");
		}
		// Targets keep insertion order, so bean temperature is read before exhaust temperature.
		GenericModbusSource.ModbusConfig modbusConfigBean = new GenericModbusSource.ModbusConfig("beanTemperature",
			_beanTemperatureRegister);
		modbusConfigBean.setUnitId(_beanTemperatureSlave);
		_targets.add(modbusConfigBean);
		
		GenericModbusSource.ModbusConfig modbusConfigExhaust = new GenericModbusSource.ModbusConfig("exhaustTemperature",
			_exhaustTemperatureRegister);
		modbusConfigExhaust.setUnitId(_exhaustTemperatureSlave);
		_targets.add(modbusConfigExhaust);
	}
	
	@Override public void open()
	{
		try {
			logger.info("Open port {}", _connection.getDescriptivePortName());
			_connection.open();
			logger.info("Port open {}", _connection.isOpen());
			
			// the port is reported as not ready until the init delay has passed
			final Thread initThread = new Thread("BescaInit") {
				@Override
				public void run()
				{
					try {
						_initializing = true;
						Thread.sleep(INIT_TIMEOUT);
						_initializing = false;
						logger.info("Port initialized");
						fireStatusChanged();
					} catch (Exception ex) {
						logger.error("Error initializing", ex);
						_initializing = false;
						IOUtils.closeQuietly(BescaManualSource.this);
						fireStatusChanged();
					}
				}
			};
			initThread.start();
		} catch (Exception ex) {
			logger.error("Error opening serial Modbus RTU connection", ex);
			_initializing = false;
			IOUtils.closeQuietly(this);
			fireStatusChanged();
		}
	}
	
	/**
	 * Channels are ignored; the targets are fixed by the version chosen in the constructor.
	 */
	@Override public void configure(Collection<Channel> channels)
	{
	}
	
	@Override public boolean isReady()
	{
		return _connection.isOpen() && !_initializing;
	}
	
	@Override
	public Double getValue(String channelName)
	{
		return getValues().get(channelName);
	}
	
	/**
	 * Registers hold tenths: a raw 1875 gives 187.5.
	 */
	Double getDoubleValue(final int value)
	{
		return (double) value / 10d;
	}
	
	@Override
	public synchronized Map<String, Double> getValues()
	{
		// Returns an empty map while the port is closed or still settling.
		if (!isReady()) {
			return Collections.emptyMap();
		}
		final ModbusSerialTransaction transaction = new ModbusSerialTransaction(_connection);
		transaction.setRetries(RETRIES);
		transaction.setTransDelayMS(TRANS_DELAY);
		final Map<String, Double> values = new LinkedHashMap<>();
		
		for (GenericModbusSource.ModbusConfig target : _targets) {
			try {
				// Each request reads a single register from the target's own unit.
				final ModbusRequest request = new ReadInputRegistersRequest(target.getRegister(), 1);
				request.setUnitID(target.getUnitId());
				request.setHeadless();
				transaction.setRequest(request);
				transaction.execute();
				final ReadInputRegistersResponse response = (ReadInputRegistersResponse) transaction.getResponse();
				values.put(target.getName(), getDoubleValue(response.getRegisterValue(0)));
			} catch (Exception ex) {
				logger.error("Error processing Modbus request", ex);
				if (!_connection.isOpen()) {
					IOUtils.closeQuietly(this);
					fireStatusChanged();
					return Collections.emptyMap();
				}
			}
		}
		
		return values;
	}
	
	@Override public void close() throws IOException
	{
		logger.info("Close port {}", _connection.getDescriptivePortName());
		_connection.close();
	}
}
