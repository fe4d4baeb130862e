/*
 * Polls a roaster over Modbus TCP. open() connects, and every getValues() call reads ten holding
 * registers from address 0 in one transaction, then decodes them as five 32-bit floats keyed by
 * measure name. A failed read closes the connection and fires a status change, so isReady() turns
 * false and later reads return an empty map until open() is called again.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.Modbus;
import com.ghgande.j2mod.modbus.io.ModbusTCPTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.net.TCPMasterConnection;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;

public class AtillaSource extends AbstractMeasurementSource {

    private static final Log _log = LogFactory.getLog(AtillaSource.class);

    private static final int UNIT_ID = 1;

    private final TCPMasterConnection _connection;

    public AtillaSource(MeasurementSourceFactory factory, InetAddress ipAddress) {
        this(factory, ipAddress, Modbus.DEFAULT_PORT);
    }

    public AtillaSource(MeasurementSourceFactory factory, InetAddress ipAddress, int port) {
        super(factory);

        _connection = new TCPMasterConnection(ipAddress);
        _connection.setPort(port);
        // j2mod takes this timeout in milliseconds.
        _connection.setTimeout(300);
    }

    @Override
    public void open() {
        try {
            // Connection errors are only logged; callers learn of them through isReady().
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
    public void configure(Collection<Channel> channels) {
    }

    @Override
    public Double getValue(String channelName) {
        // Each call performs a full register read, so fetching several channels this way costs one
        // Modbus round trip per channel.
        return getValues().get(channelName);
    }

    // float spread over two registers, lower word first
    private double getDoubleWord(ReadMultipleRegistersResponse response, int index) {
        // The higher register becomes the upper 16 bits of the IEEE float bits; e.g. lower 0x0000
        // and higher 0x3F80 give 0x3F800000, which is 1.0.
        int lower = response.getRegisterValue(index);
        int higher = response.getRegisterValue(index + 1);
        return Float.intBitsToFloat((higher << 16) | lower);
    }

    @Override
    public Map<String, Double> getValues() {
        if (!isReady()) {
            return Collections.emptyMap();
        }

        try {
            ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
            // Ten registers cover the five two-register floats at offsets 0, 2, 4, 6 and 8.
            ModbusRequest request = new ReadMultipleRegistersRequest(0, 10);
            request.setUnitID(UNIT_ID);
            transaction.setRequest(request);
            transaction.execute();

            ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();

            Map<String, Double> values = new LinkedHashMap<>();
            values.put("beanTemperature", getDoubleWord(response, 0));
            values.put("exhaustTemperature", getDoubleWord(response, 2));
            values.put("gas", getDoubleWord(response, 4));
            values.put("drumSpeed", getDoubleWord(response, 6));
            values.put("airflow", getDoubleWord(response, 8));

            return values;
        } catch (Exception ex) {
            _log.error("Error processing Modbus request", ex);
            // Closes this source through its own close() and swallows any error from closing.
            IOUtils.closeQuietly(this);
            fireStatusChanged();
        }

        return Collections.emptyMap();
    }

    @Override
    public void close() throws IOException {
        _connection.close();
    }
}
