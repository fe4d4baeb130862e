/*
 * Checks that moving the gas slider ends up as a 32-bit float in two holding registers of a Modbus
 * TCP slave. A free loopback port is found first, and the slave is opened on it with sixteen
 * zeroed registers under unit 1. The source is then configured for the gasControl channel and
 * opened against that slave. The slider is built and driven on the JavaFX thread, after which the
 * test polls the slave until the write lands and rebuilds the float from its low and high words.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;
import com.pelviria.roastingintelligence.ui.components.ControlSlider;
import com.pelviria.util.model.Unit;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.model.Channel;

/** Gas control on a real PLC: a j2mod Modbus TCP slave on 127.0.0.1 receives the gas slider's write (slider moved, then +). */
class CoffeeTechNetworkSourceTest {

    @Test
    void gasSliderWritesFloatToPlcRegister() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port; the socket is closed again at once so
        // the slave can bind the same number.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        SimpleProcessImage image = new SimpleProcessImage(1);
        for (int i = 0; i < 16; i++) {
            image.addRegister(new SimpleRegister(0));
        }
        ModbusSlave slave = ModbusSlaveFactory.createTCPSlave(InetAddress.getLoopbackAddress(), port, 2, false);
        slave.addProcessImage(1, image);
        slave.open();
        CoffeeTechNetworkSource plc = new CoffeeTechNetworkSource(new CoffeeTechNetworkSourceFactory(), InetAddress.getLoopbackAddress(), port);
        try {
            plc.configure(List.of(new Channel("gasControl")));
            plc.open();
            // Platform.startup throws IllegalStateException when the toolkit already runs in this
            // JVM, so a second start is swallowed.
            try {
                Platform.startup(() -> { });
            } catch (IllegalStateException alreadyStarted) {
                // started by another test
            }
            CompletableFuture<Void> moved = new CompletableFuture<>();
            // ControlSlider is a JavaFX control, so it is built and moved on the FX thread; the
            // future lets the test thread wait until inc has run.
            Platform.runLater(() -> {
                ControlSlider slider = new ControlSlider();
                slider.setSource(plc, "gasControl", Unit.PERCENT);
                slider.getSlider().setValue(55);
                slider.inc();
                moved.complete(null);
            });
            moved.get(10, TimeUnit.SECONDS);
            // The write reaches the slave asynchronously, so the test polls for up to five
            // seconds. It watches the high word because 56f has the bits 0x42600000, whose low
            // word is zero and would look unchanged.
            long deadline = System.currentTimeMillis() + 5000;
            while (image.getRegister(CoffeeTechNetworkSource.REGISTER_GAS + 1).getValue() == 0 && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            // The first register holds the low 16 bits and the next one the high 16 bits; the
            // assertion expects the slider's 55 to have become 56 after inc.
            int bits = image.getRegister(CoffeeTechNetworkSource.REGISTER_GAS).getValue()
                    | image.getRegister(CoffeeTechNetworkSource.REGISTER_GAS + 1).getValue() << 16;
            assertEquals(56f, Float.intBitsToFloat(bits));
        } finally {
            plc.close();
            ModbusSlaveFactory.close(slave);
        }
    }
}
