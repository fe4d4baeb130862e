/*
 * Reads the configured Modbus registers over one TCP connection. The register decoding lives in
 * GenericModbusSourceJ2mod, and this class supplies the transport. The constructor only configures
 * the connection. open must connect it before isReady reports true, and every transaction created
 * after that runs over this one shared connection. Status listeners are notified after a
 * successful open and after close.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusTCPTransaction;
import com.ghgande.j2mod.modbus.io.ModbusTransaction;
import com.ghgande.j2mod.modbus.net.TCPMasterConnection;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;

public class GenericModbusTcpSource extends GenericModbusSourceJ2mod {
  
  private static final Log _log = LogFactory.getLog(GenericModbusTcpSource.class);
  private static final int MODBUS_TCP_RETRIES = 1;
  
  private final TCPMasterConnection _connection;
  
  public GenericModbusTcpSource(MeasurementSourceFactory factory, InetAddress ipAddress, int port, Set<GenericModbusSource.ModbusConfig> targets, boolean bigEndian) throws UnknownHostException {
    super(factory, targets, bigEndian);
    _connection = new TCPMasterConnection(ipAddress);
    _connection.setPort(port);
    // The timeout of 300 is fixed here and is not one of the factory's parameters.
    _connection.setTimeout(300);
  }

  @Override
  public void open() {
    try {
      _connection.connect();
      fireStatusChanged();
    }
    catch (Exception ex) {
      _log.error("Error opening Modbus connection", ex);
    }
  }
  
  @Override
  public boolean isReady() {
    return _connection.isConnected();
  }

  @Override
  public void close() throws IOException {
    _connection.close();
    fireStatusChanged();
  }
  
  @Override
  protected ModbusTransaction createModbusTransaction() {
    // Each transaction is bound to the shared connection, so that connection must already be open,
    // and one retry is allowed per transaction.
    ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
    transaction.setRetries(MODBUS_TCP_RETRIES);
    return transaction;
  }
}
