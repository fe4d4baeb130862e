/*
 * Reads the configured Modbus registers over UDP. It mirrors the TCP source but extends
 * GenericModbusSource and builds UDP transactions. The constructor logs a local address picked
 * from the host's interfaces, then configures a connection to the device address and port. open
 * connects it, isReady reports the connection state, and close disconnects it. Status listeners
 * are notified after a successful open and after close.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusUDPTransaction;
import com.ghgande.j2mod.modbus.net.UDPMasterConnection;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.util.NetworkUtil;

public class GenericModbusUdpSource extends GenericModbusSource {
  
  private final Log _log = LogFactory.getLog(GenericModbusUdpSource.class);
  private static final int MODBUS_UDP_RETRIES = 1;
  
  private final UDPMasterConnection _connection;
  
  public GenericModbusUdpSource(MeasurementSourceFactory factory, InetAddress ipAddress, int port, Set<ModbusConfig> targets, boolean bigEndian) throws UnknownHostException {
    super(factory, targets, bigEndian);
    InetAddress localAddress = InetAddress.getLocalHost();
    try {
      for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        for (InterfaceAddress ifaceAddress : iface.getInterfaceAddresses()) {
          // Interfaces with prefix length zero are skipped. Otherwise NetworkUtil.getSubnetMask is
          // applied to both the interface address and the device address at that interface's
          // prefix length, and equal results select that interface's address.
          if (ifaceAddress.getNetworkPrefixLength() == 0) continue;
          byte[] ifaceSubnetMask = NetworkUtil.getSubnetMask(ifaceAddress.getAddress().getAddress(), ifaceAddress.getNetworkPrefixLength());
          byte[] subnetMask = NetworkUtil.getSubnetMask(ipAddress.getAddress(), ifaceAddress.getNetworkPrefixLength());
          if (Arrays.equals(ifaceSubnetMask, subnetMask)) {
            localAddress = ifaceAddress.getAddress();
            break;
          }
        }
      }
    }
    catch (Exception ex) {
      _log.error("Error determining local address", ex);
    }
    _log.info("Using local address " + localAddress);
    _connection = new UDPMasterConnection(ipAddress);
    _connection.setPort(port);
    _connection.setTimeout(300);
  }

  @Override
  public void open() {
    try {
      _connection.connect();
      fireStatusChanged();
    }
    catch (Exception ex) {
      // A failed connect is only logged, so no status event fires and isReady stays false.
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
  protected ModbusUDPTransaction createModbusTransaction() {
    // Each transaction uses the shared connection, which must already be open, and allows one
    // retry.
    ModbusUDPTransaction transaction = new ModbusUDPTransaction(_connection);
    transaction.setRetries(MODBUS_UDP_RETRIES);
    return transaction;
  }
}
