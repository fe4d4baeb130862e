/*
 * Reads Modbus values over a serial line through the j2mod library. The parent source class drives
 * the reads using the transactions this class creates, and each transaction shares the single
 * SerialConnection built in the constructor. open connects, applies the timeout and notifies
 * status listeners. getValue answers from the parent's collected values.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.io.ModbusTransaction;
import com.ghgande.j2mod.modbus.net.SerialConnection;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.model.Channel;

public class GenericModbusRtuSource extends GenericModbusSourceJ2mod 
{

	private final static Log _log = LogFactory.getLog(GenericModbusRtuSource.class);
	
	private final SerialConnection _connection;
	
	private static final int MODBUS_SERIAL_RETRIES = 1;
	
	/**
	 * Starts at 0. Only values of zero or more are passed to each transaction, so a negative count
	 * leaves the library's own retry setting in place.
	 */
	private int _retries = MODBUS_SERIAL_RETRIES - 1;
	/**
	 * In milliseconds as passed to SerialConnection.setTimeout; the factory copies its validated
	 * value in before open.
	 */
	private int _timeout = 300;
	
	public GenericModbusRtuSource(GenericModbusRtuSourceFactory factory,
			SerialParameters parameters, Collection<GenericModbusSource.ModbusConfig> targets, boolean bigEndian)
	{
		super(factory, targets, bigEndian);
		_connection = new SerialConnection(parameters);
	}

	public int getRetries()
	{
		return _retries;
	}
	
	public void setRetries(int retries)
	{
		_retries = retries;
	}
	
	public int getTimeout()
	{
		return _timeout;
	}
	
	public void setTimeout(int timeout)
	{
		_timeout = timeout;
	}
	
	@Override
	public void open() 
	{
		try {
			_connection.open();
			// The timeout is applied only after the port has opened.
			_connection.setTimeout(_timeout);
			// Listeners are notified only on success; any failure is logged and swallowed, and
			// callers learn the state through isReady.
			fireStatusChanged();
		} catch (Exception ex) { 
			_log.error("Error opening serial Modbus connection", ex);
		}
	}

	@Override
	public boolean isReady() 
	{
		return (_connection.isOpen());
	}
	
	@Override
	public void configure(Collection<Channel> channels) 
	{
		//No configuration required
	}

	@Override
	protected ModbusTransaction createModbusTransaction()
	{
		// A new transaction is made for each call, but every one of them uses the same open
		// connection.
		ModbusSerialTransaction transaction =  new ModbusSerialTransaction(_connection);
		if(_retries >= 0) {
			transaction.setRetries(_retries);
		}
		return transaction;
	}

	@Override
	public Double getValue(String channelName) 
	{
		// Returns null when the channel has no entry in the parent's value map.
		return getValues().get(channelName);
	}

	@Override
	public void close() throws IOException
	{
		_connection.close();
	}

}
