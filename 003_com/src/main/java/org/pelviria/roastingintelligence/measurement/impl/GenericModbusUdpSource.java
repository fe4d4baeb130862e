/*
 * Modbus UDP transport for the generic register reader. The constructor first enumerates local
 * network interfaces, looking for an address that NetworkUtil places in the same subnet as the
 * target address at that interface's prefix length, and logs the chosen address. It then creates a
 * UDP master connection to the target. open, isReady, close and createModbusTransaction follow the
 * same pattern as the TCP source: listeners are notified after connecting and closing, and each
 * transaction is built on the single connection.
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

import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.util.NetworkUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericModbusUdpSource extends GenericModbusSource {

	private final Logger logger = LoggerFactory.getLogger(GenericModbusUdpSource.class);

	private final UDPMasterConnection _connection;

	public GenericModbusUdpSource(
      MeasurementSourceFactory factory,
      InetAddress ipAddress,
      int port,
      Set<GenericModbusSource.ModbusConfig> targets,
      boolean bigEndian) throws UnknownHostException {
		super(factory, targets, bigEndian);

		// Look for a local address on the PLCs subnet
		InetAddress localAddress = InetAddress.getLocalHost();
		try {
			for(NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InterfaceAddress ifaceAddress : iface.getInterfaceAddresses()) {
				    // A prefix length of zero would make every address compare equal, so such
				    // entries are skipped.
				    if (ifaceAddress.getNetworkPrefixLength() == 0) {
				    	continue;
				    }
    				// Both addresses go through NetworkUtil with the interface's own prefix
    				// length; equal results count as the same subnet.
    				byte[] ifaceSubnetMask = NetworkUtil.getSubnetMask(ifaceAddress.getAddress().getAddress(), ifaceAddress.getNetworkPrefixLength());
    				byte[] subnetMask = NetworkUtil.getSubnetMask(ipAddress.getAddress(), ifaceAddress.getNetworkPrefixLength());

    				if (Arrays.equals(ifaceSubnetMask, subnetMask)) {
    					localAddress = ifaceAddress.getAddress();
    					// This break only leaves the inner loop, so a matching address on a later
    					// interface replaces an earlier match.
    					break;
    				}
				}
			}
		} catch (Exception ex) {
			// Enumeration errors are not fatal; the connection is still created with the fallback.
			logger.error("Error determining local address", ex);
		}
		logger.info("Using local address {}", localAddress);

		_connection = new UDPMasterConnection(ipAddress);
		_connection.setPort(port);
		// Each request waits at most 300 ms for a reply.
		_connection.setTimeout(300);
	}

	@Override
	public void open() {
		try {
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
		_connection.close();
		fireStatusChanged();
	}

	@Override
	protected ModbusUDPTransaction createModbusTransaction() {
		// Narrows the return type to the UDP transaction.
		return new ModbusUDPTransaction(_connection);
	}

}
