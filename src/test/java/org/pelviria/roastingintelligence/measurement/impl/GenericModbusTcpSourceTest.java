/*
 * Checks that the generic Modbus TCP source reads a scaled integer register and a two-register
 * float from a live slave. The slave runs on a free loopback port with three registers under unit
 * 1. Two register configs give each channel its start address and storage format. One read taken
 * after open is compared with the expected numbers.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.util.Storage;

class GenericModbusTcpSourceTest {

    @Test
    void readsRegistersFromSlave() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        int floatBits = Float.floatToIntBits(10.5f);
        SimpleProcessImage image = new SimpleProcessImage(1);
        // Register 0 holds 2053, which DECIMAL1_16 storage is expected to read as tenths: 205.3.
        image.addRegister(new SimpleRegister(2053));
        // The float 10.5 is split high word first into registers 1 and 2, matching the gas config
        // that starts at address 1.
        image.addRegister(new SimpleRegister(floatBits >>> 16));
        image.addRegister(new SimpleRegister(floatBits & 0xffff));
        ModbusSlave slave = ModbusSlaveFactory.createTCPSlave(InetAddress.getLoopbackAddress(), port, 2, false);
        slave.addProcessImage(1, image);
        slave.open();
        try {
            GenericModbusSource.ModbusConfig bean = new GenericModbusSource.ModbusConfig("beanTemperature", 0);
            bean.setStorage(Storage.DECIMAL1_16);
            GenericModbusSource.ModbusConfig gas = new GenericModbusSource.ModbusConfig("gas", 1);
            gas.setStorage(Storage.FLOAT);
            Set<GenericModbusSource.ModbusConfig> targets = new LinkedHashSet<>(Set.of(bean, gas));
            GenericModbusTcpSource source = new GenericModbusTcpSource(null, InetAddress.getLoopbackAddress(), port, targets, true);

            source.open();
            assertTrue(source.isReady());
            Map<String, Double> values = source.getValues();
            // getValues is taken before close, so the map compared below is the one read while
            // connected.
            source.close();

            assertEquals(205.3, values.get("beanTemperature"), 1e-9);
            assertEquals(10.5, values.get("gas"), 1e-9);
        } finally {
            ModbusSlaveFactory.close(slave);
        }
    }
}
