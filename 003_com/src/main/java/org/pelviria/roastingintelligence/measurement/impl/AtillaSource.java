/*
 * Polls a Modbus TCP device and turns one block of ten holding registers into five named
 * floating-point readings. The constructors only set up the connection, and open must connect it
 * before getValues returns anything, because every poll first checks isReady. getValue runs a full
 * poll through getValues and picks one entry. A failed poll closes the connection, calls
 * fireStatusChanged and yields an empty map, so polling resumes only after open is called again.
 */
package org.pelviria.roastingintelligence.measurement.impl;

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
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AtillaSource extends AbstractMeasurementSource {

  /**
   * Unit id set on every request sent to the device.
   */
  private final static int UNIT_ID = 1;

  private final Logger logger = LoggerFactory.getLogger(AtillaSource.class);

  private final TCPMasterConnection _connection;

  public AtillaSource(MeasurementSourceFactory factory, InetAddress ipAddress) {
    // Port 502 is the standard Modbus TCP port.
    this(factory, ipAddress, 502);
  }

  public AtillaSource(MeasurementSourceFactory factory, InetAddress ipAddress, int port) {
    super(factory);

    _connection = new TCPMasterConnection(ipAddress);
    _connection.setPort(port);
    // Timeout in milliseconds for each exchange.
    _connection.setTimeout(300);
  }

  @Override
  public void open() {
    try {
      _connection.connect();
      fireStatusChanged();
    } catch (final Exception ex) {
      logger.error("Error opening Modbus connection", ex);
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
    return getValues().get(channelName);
  }

  /**
   * Joins two consecutive registers, low word first, into the 32-bit pattern of an IEEE float. For
   * example, registers 0x0000 then 0x4148 give 0x41480000, which is 12.5.
   */
  private double getDoubleWord(ReadMultipleRegistersResponse response, int i) {
    final int lower = response.getRegisterValue(i);
    final int higher = response.getRegisterValue(i + 1);

    return Float.intBitsToFloat((higher << 16) | lower);
  }

  @Override
  public Map<String, Double> getValues() {
    if (!isReady()) {
      return Collections.emptyMap();
    }

    try {
      final ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
      // Registers 0 to 9 hold five floats of two registers each, which are read at offsets 0, 2,
      // 4, 6 and 8 below.
      ModbusRequest request = new ReadMultipleRegistersRequest(0, 10);
      request.setUnitID(UNIT_ID);

      transaction.setRequest(request);
      transaction.execute();

      final ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();

      final Map<String, Double> values = new LinkedHashMap<>();
      values.put("beanTemperature", getDoubleWord(response, 0));
      values.put("exhaustTemperature", getDoubleWord(response, 2));
      values.put("gas", getDoubleWord(response, 4));
      values.put("drumSpeed", getDoubleWord(response, 6));
      values.put("airflow", getDoubleWord(response, 8));

      return values;
    } catch (final Exception ex) {
      logger.error("Error processing Modbus request", ex);
      // Closing here makes isReady false, so later polls return an empty map without touching the
      // network until open is called.
      IOUtils.closeQuietly(this);
      fireStatusChanged();
      return Collections.emptyMap();
    }
  }

  @Override
  public void close() throws IOException {
    _connection.close();
  }
}
