/*
 * Checks that a fractional gas setting is multiplied into hundredths before it is rounded into the
 * PLC's integer register. The factory is set up with only the host changed to loopback, so it
 * talks to the UDP slave on the standard Modbus port and unit id. After open, a single setValue
 * call is expected to have written register 12290 by the time it returns.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ghgande.j2mod.modbus.Modbus;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;

import java.net.InetAddress;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Channel;

/** A j2mod Modbus UDP slave on 127.0.0.1 (the PLC's port 502) receives the source's gas write. */
class ProbatPlcSourceTest {

    @Test
    void fractionalGasIsScaledBeforeRounding() throws Exception {
        SimpleProcessImage image = new SimpleProcessImage();
        // Registers 0 through 12442 are created so that address 12290, which the source writes,
        // exists in the image.
        for (int i = 0; i <= 12442; i++) {
            image.addRegister(new SimpleRegister(0));
        }
        ModbusSlave slave = ModbusSlaveFactory.createUDPSlave(InetAddress.getLoopbackAddress(), Modbus.DEFAULT_PORT);
        slave.addProcessImage(Modbus.DEFAULT_UNIT_ID, image);
        slave.open();
        ProbatPlcSourceFactory factory = new ProbatPlcSourceFactory();
        Set<SourceParameter> parameters = factory.getParameters();
        parameters.stream().filter(p -> p.getName().equals("host")).forEach(p -> p.setValue("127.0.0.1"));
        factory.setup(parameters);
        ProbatPlcSource plc = (ProbatPlcSource) factory.getMeasurementSources(List.of(new Channel("gasControl")))[0];
        try {
            plc.configure(List.of(new Channel("gasControl")));
            plc.open();
            // the user sets the gas to 45.7 %: the PLC's gas register holds it in hundredths
            plc.setValue("gasControl", 45.7);
            // 45.7 times 100 gives 4570; rounding to 46 first would have given 4600.
            assertEquals(4570, image.getRegister(12290).getValue());
        } finally {
            plc.close();
            ModbusSlaveFactory.close(slave);
        }
    }
}
