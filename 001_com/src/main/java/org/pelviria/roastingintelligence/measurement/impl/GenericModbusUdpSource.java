/*
 * Reads Modbus registers over UDP. Register decoding is inherited from GenericModbusSource, and
 * this class supplies only the connection and a new UDP transaction per request. The constructor
 * also looks for a local interface on the target's subnet and logs it, falling back to the local
 * host address.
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

    private static final Log _log = LogFactory.getLog(GenericModbusUdpSource.class);

    private final UDPMasterConnection _connection;

    public GenericModbusUdpSource(MeasurementSourceFactory factory,
            InetAddress ipAddress, int port, Set<ModbusConfig> targets, boolean bigEndian) throws UnknownHostException {
        super(factory, targets, bigEndian);

        // identify a local address in the same subnet as the target
        InetAddress localAddress = InetAddress.getLocalHost();
        try {
            for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InterfaceAddress ifaceAddress : iface.getInterfaceAddresses()) {
                    if (ifaceAddress.getNetworkPrefixLength() == 0) {
                        continue;
                    }
                    byte[] ifaceSubnetMask = NetworkUtil.getSubnetMask(
                            ifaceAddress.getAddress().getAddress(), ifaceAddress.getNetworkPrefixLength());
                    byte[] subnetMask = NetworkUtil.getSubnetMask(
                            ipAddress.getAddress(), ifaceAddress.getNetworkPrefixLength());

                    // Both addresses are masked with the interface's own prefix length; e.g. with
                    // a /24 prefix, addresses that agree in their first three bytes match.
                    if (Arrays.equals(ifaceSubnetMask, subnetMask)) {
                        localAddress = ifaceAddress.getAddress();
                        // The break leaves only the inner loop, so a match on a later interface
                        // replaces an earlier one.
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure while enumerating interfaces is logged, and the local host address is
            // kept.
            _log.error("Error determining local address", ex);
        }

        _log.info("Using local address " + localAddress);

        _connection = new UDPMasterConnection(ipAddress);
        _connection.setPort(port);
        // Timeout in milliseconds for each UDP exchange.
        _connection.setTimeout(300);
    }

    @Override
    public void open() {
        try {
            _connection.connect();
            fireStatusChanged();
        } catch (Exception ex) {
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
        // Fires a status change after closing so listeners can re-check isReady().
        fireStatusChanged();
    }

    @Override
    protected ModbusUDPTransaction createModbusTransaction() {
        // Each request gets a new transaction wrapping the shared connection.
        return new ModbusUDPTransaction(_connection);
    }
}
