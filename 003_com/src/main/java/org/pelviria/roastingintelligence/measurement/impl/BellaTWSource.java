/*
 * Reads bean and exhaust temperatures from two serial Modbus RTU devices at unit ids 1 and 2, one
 * holding register each, in tenths of a degree. configure keeps copies of the requested channels
 * that have a unit id, and getValues polls only those, in that order, under the instance lock. A
 * failed read skips its channel unless the port has closed, in which case the source is closed and
 * an empty map is returned.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.net.SerialConnection;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.pelviria.roastingintelligence.model.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BellaTWSource extends AbstractMeasurementSource {

  private final Logger logger = LoggerFactory.getLogger(BellaTWSource.class);

  /**
   * Transaction delay in milliseconds, passed to each serial transaction.
   */
  private static final int TRANS_DELAY = 50;
  /**
   * Read timeout in milliseconds for each exchange, applied after the port opens.
   */
  private static final int READ_TIMEOUT = 800;
  private static final int RETRIES = 1;

  private static final int BEAN_TEMPERATURE_SLAVE_ID = 1;
  private static final int EXHAUST_TEMPERATURE_SLAVE_ID = 2;
  private static final int TEMPERATURE_REGISTER = 0x008A;

  private final SerialConnection _connection;
  private final Collection<Channel> _channels = new ArrayList<>();
  /**
   * Channel names this source can serve, each mapped to the unit id queried for it.
   */
  private final Map<String, Integer> _unitIds = new HashMap<>();

  public BellaTWSource(BellaTWSourceFactory factory, SerialParameters parameters) {
    super(factory);

    _connection = new SerialConnection(parameters);

    _unitIds.put("exhaustTemperature", EXHAUST_TEMPERATURE_SLAVE_ID);
    _unitIds.put("beanTemperature", BEAN_TEMPERATURE_SLAVE_ID);
  }

  @Override
  public void open() {
    try {
      _connection.open();
      _connection.setTimeout(READ_TIMEOUT);
      fireStatusChanged();
    } catch (final Exception ex) {
      logger.error("Error opening serial Modbus RTU connection", ex);
      _connection.close();
    }
  }

  @Override
  public synchronized void configure(Collection<Channel> channels) {
    // Clearing first makes each call replace the previous selection. Names without a unit id are
    // dropped, and when no channel matches, getValues returns an empty map.
    _channels.clear();
    for (Channel channel : channels) {
      if (_unitIds.containsKey(channel.getName())) {
        _channels.add(channel.clone());
      }
    }
  }

  @Override
  public boolean isReady() {
    return _connection.isOpen();
  }

  @Override
  public Double getValue(String channelName) {
    return getValues().get(channelName);
  }

  /**
   * Raw readings are in tenths of a degree, so 2345 becomes 234.5.
   */
  Double getDoubleValue(int value) {
    return value / 10.0;
  }

  @Override
  public synchronized Map<String, Double> getValues() {
    if (!isReady()) {
      return Collections.emptyMap();
    }

    final ModbusSerialTransaction transaction = new ModbusSerialTransaction(_connection);
    transaction.setRetries(RETRIES);
    transaction.setTransDelayMS(TRANS_DELAY);

    final Map<String, Double> temperatureValues = new LinkedHashMap<>();
    for (Channel channel : _channels) {
      try {
        ModbusRequest request = new ReadMultipleRegistersRequest(TEMPERATURE_REGISTER, 1);
        request.setUnitID(_unitIds.get(channel.getName()));
        request.setHeadless();
        transaction.setRequest(request);
        transaction.execute();

        final ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();

        temperatureValues.put(channel.getName(), getDoubleValue(response.getRegisterValue(0)));
      } catch (final Exception ex) {
        logger.error("Error processing Modbus request (unit {})", _unitIds.get(channel.getName()), ex);
        // A closed port ends the poll at once, so the remaining channels are not tried; an error
        // while the port is still open only loses this channel's value.
        if (!_connection.isOpen()) {
          IOUtils.closeQuietly(this);
          fireStatusChanged();
          return Collections.emptyMap();
        }
      }
    }

    return temperatureValues;
  }

  @Override
  public void close() throws IOException {
    logger.info("Close port");
    _connection.close();
  }
}
