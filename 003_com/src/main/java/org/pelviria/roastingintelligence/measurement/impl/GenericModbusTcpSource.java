/*
 * Modbus TCP transport for the generic register reader. It owns one TCP master connection to a
 * fixed address and port, and each getValues call gets a fresh TCP transaction on that connection.
 * Readiness is the connection's connected state. open and close notify status listeners when they
 * complete.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusTCPTransaction;
import com.ghgande.j2mod.modbus.io.ModbusTransaction;
import com.ghgande.j2mod.modbus.net.TCPMasterConnection;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Set;

import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericModbusTcpSource extends GenericModbusSourceJ2mod {

	private final Logger logger = LoggerFactory.getLogger(GenericModbusTcpSource.class);

	private final TCPMasterConnection _connection;

	public GenericModbusTcpSource(
	    MeasurementSourceFactory factory,
	    InetAddress ipAddress,
	    int port,
	    Set<GenericModbusSource.ModbusConfig> targets,
	    boolean bigEndian) throws UnknownHostException {
		super(factory, targets, bigEndian);
		_connection = new TCPMasterConnection(ipAddress);
		_connection.setPort(port);
		// Each request waits at most 300 ms for a reply.
		_connection.setTimeout(300);
	}

	@Override
	public void open() {
		try {
			// A connection failure is only logged; callers learn of it through isReady staying
			// false.
			_connection.connect();
			fireStatusChanged();
		} catch (Exception ex) {
			logger.error("Error opening Modbus connection", ex);
		}
	}

	@Override
	public boolean isReady() {
		return _connection.isConnected();
	}

	@Override
	public void close() throws IOException {
		// Status is fired after closing so listeners observe isReady as false.
		_connection.close();
		fireStatusChanged();
	}

	@Override
	protected ModbusTransaction createModbusTransaction() {
		return new ModbusTCPTransaction(_connection);
	}

}
