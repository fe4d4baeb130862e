package org.pelviria.roastingintelligence.measurement.impl;

import java.io.IOException;
import java.util.Collection;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.model.Channel;

/**
 * The generic Modbus factory over UDP: same parameters and registers as over TCP.
 */
public class GenericModbusUdpSourceFactory extends GenericModbusTcpSourceFactory {

    @Override
    public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
        // This uses the address, port, registers and word order set up by the TCP factory; only
        // the transport differs.
        return new MeasurementSource[] { new GenericModbusUdpSource(this, _inetAddress, _port, _registers, _bigEndian) };
    }
}
