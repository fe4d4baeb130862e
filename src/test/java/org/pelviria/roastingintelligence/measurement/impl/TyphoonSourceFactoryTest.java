/*
 * Checks that the Typhoon source, configured through the same preferences path as at start-up,
 * reads bean temperature, environmental temperature and gas from the registers the user entered.
 * Every factory in Defaults.SOURCE_FACTORIES is built with its no-argument constructor, so a
 * listed factory without one fails the test too. A Modbus TCP slave on a free loopback port serves
 * registers 0 to 30. The entered host, port and register numbers are merged into preferences, and
 * one read after open is compared with the whole expected map.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;
import com.pelviria.roastingintelligence.Preferences;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Channel;

class TyphoonSourceFactoryTest {

    @Test
    void readsConfiguredRegistersInOneSpan() throws Exception {
        // as RoastingIntelligenceApp.createSourceFactories does, for every listed factory
        List<MeasurementSourceFactory> factories = new ArrayList<>();
        for (Class<?> type : Defaults.SOURCE_FACTORIES) {
            factories.add((MeasurementSourceFactory) type.getConstructor().newInstance());
        }
        MeasurementSourceFactory factory = factories.stream()
                .filter(TyphoonSourceFactory.class::isInstance).findFirst().orElseThrow();

        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        SimpleProcessImage image = new SimpleProcessImage(1);
        for (int register = 0; register <= 30; register++) {
            // Register 10 holds 2105 and register 12 holds 1873, expected as tenths of a degree
            // (210.5 and 187.3); register 30 holds the gas value 64, expected unscaled; every
            // other register is zero.
            image.addRegister(new SimpleRegister(register == 10 ? 2105 : register == 12 ? 1873 : register == 30 ? 64 : 0));
        }
        ModbusSlave slave = ModbusSlaveFactory.createTCPSlave(InetAddress.getLoopbackAddress(), port, 2, false);
        slave.addProcessImage(1, image);
        slave.open();
        try {
            // values entered on the preferences page, then applied at start-up
            Set<SourceParameter> parameters = factory.getParameters();
            Map<String, String> entered = Map.of("host", "127.0.0.1", "port", String.valueOf(port),
                    "beanTemperatureRegister", "10", "environmentalTemperatureRegister", "12", "gasRegister", "30");
            // Parameters not named in the entered map keep their current value, since getOrDefault
            // falls back to p.getValue().
            parameters.forEach(p -> p.setValue(entered.getOrDefault(p.getName(), p.getValue())));
            Preferences preferences = new Preferences();
            // The parameters are stored under the factory's simple class name before the
            // preferences are merged with the factory.
            preferences.setSourceConfigurations(Map.of("TyphoonSourceFactory", parameters));
            factory.setup(preferences.merge(factory));

            Channel channel = new Channel("beanTemperature");
            channel.setSourceFactory(TyphoonSourceFactory.class);
            MeasurementSource source = factory.getMeasurementSources(List.of(channel))[0];
            source.configure(List.of(channel));
            source.open();
            Map<String, Double> values = source.getValues();
            source.close();

            // Only beanTemperature was configured, yet the whole map is compared, so the source is
            // expected to report all three registers and no other key.
            assertEquals(Map.of("beanTemperature", 210.5, "environmentalTemperature", 187.3, "gas", 64.0), values);
        } finally {
            ModbusSlaveFactory.close(slave);
        }
    }
}
