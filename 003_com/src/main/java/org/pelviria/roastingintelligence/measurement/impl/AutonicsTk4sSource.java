/*
 * Reads temperatures from up to three controllers sharing one serial Modbus RTU line, each
 * addressed by its unit id. Unit 1 is always polled for bean temperature, while units 2 and 3 are
 * polled only after configure sees the exhaust or environmental channel. sendRequest reads each
 * controller's value, decimal-point code and temperature-unit code and returns the result in
 * Celsius. A unit that fails before it has ever answered is dropped after a fixed number of failed
 * polls, and open restarts that count.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.ModbusIOException;
import com.ghgande.j2mod.modbus.ModbusSlaveException;
import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersResponse;
import com.ghgande.j2mod.modbus.net.SerialConnection;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.pelviria.roastingintelligence.model.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutonicsTk4sSource extends AbstractMeasurementSource {

  /**
   * Number of failed polls allowed for unit 2 or 3 before it has answered once; after the fifth
   * such failure the unit is no longer polled.
   */
  private static final int CONNECTION_RETRIES = 5;
  private final Logger logger = LoggerFactory.getLogger(AutonicsTk4sSource.class);

  private final SerialConnection _connection;
  private boolean _unit2Enabled;
  /**
   * Set by the first successful reply; from then on failures are only logged and never disable the
   * unit.
   */
  private boolean _unit2Connected = false;
  private int _unit2Retries = CONNECTION_RETRIES;
  private boolean _unit3Enabled;
  private boolean _unit3Connected = false;
  private int _unit3Retries = CONNECTION_RETRIES;

  public AutonicsTk4sSource(AutonicsTk4sSourceFactory factory, SerialParameters parameters) throws Exception {
    super(factory);

    _connection = new SerialConnection(parameters);
  }

  @Override
  public void open() {
    try {
      // Counters and connected flags are reset so each new connection gives units 2 and 3 a fresh
      // five tries; a unit already disabled stays disabled until configure enables it.
      _unit2Connected = false;
      _unit2Retries = CONNECTION_RETRIES;
      _unit3Connected = false;
      _unit3Retries = CONNECTION_RETRIES;
      _connection.open();
      _connection.setTimeout(300);
      fireStatusChanged();
    } catch (final Exception ex) {
      // Closing after a failed open leaves isReady false, so getValues returns an empty map.
      _connection.close();
      logger.error("Error opening serial Modbus RTU connection", ex);
    }
  }

  @Override
  public boolean isReady() {
    return _connection.isOpen();
  }

  @Override
  public void configure(Collection<Channel> channels) {
    // configure only switches units on, and channels not named here are ignored.
    for (Channel channel : channels) {
      if ("exhaustTemperature".equals(channel.getName())) {
        _unit2Enabled = true;
        continue;
      }

      if ("environmentalTemperature".equals(channel.getName())) {
        _unit3Enabled = true;
      }
    }
  }

  @Override
  public Double getValue(String channelName) {
    return getValues().get(channelName);
  }

  private Double sendRequest(ModbusSerialTransaction transaction, int unitId) throws ModbusIOException, ModbusSlaveException, ModbusException {
    // Reads three input registers from address 1000: the raw value, the decimal-point code and the
    // unit code, at indexes 0, 1 and 2.
    ModbusRequest request = new ReadInputRegistersRequest(1000, 3);
    request.setUnitID(unitId);
    // Headless mode drops the TCP header, so the request goes out in RTU framing.
    request.setHeadless();
    transaction.setRequest(request);
    transaction.execute();
    final ReadInputRegistersResponse response = (ReadInputRegistersResponse) transaction.getResponse();

    Double temperature = getValue(response, 0);

    final int decimalPoint = response.getRegisterValue(1);
    if (decimalPoint > 0) {
      // The raw value is divided by ten to the power of the code. For example, raw 2345 with code 1 gives
      // 234.5. Code 0 leaves the value unscaled.
      temperature /= Math.pow(10.0, decimalPoint);
    }

    int unit = response.getRegisterValue(2);
    // unit 1: the device reports Fahrenheit
    if (unit == 1) {
      temperature = Unit.CELSIUS.from(BigDecimal.valueOf(temperature), Unit.FAHRENHEIT).doubleValue();
    }

    return temperature;
  }

  private Double getValue(ReadInputRegistersResponse response, int i) {
    int value = response.getRegisterValue(i);
    return (double) value;
  }

  @Override
  public Map<String, Double> getValues() {
    if (!isReady()) {
      return Collections.emptyMap();
    }

    final ModbusSerialTransaction transaction = new ModbusSerialTransaction(_connection);
    // No retries, so a silent unit costs one timeout per poll rather than several.
    transaction.setRetries(0);

    final Map<String, Double> temperatureValues = new LinkedHashMap<>();

    try {
      // A unit 1 failure is only logged; the map then lacks beanTemperature, and the other units
      // are still polled.
      Double beanTemperature = sendRequest(transaction, 1);
      temperatureValues.put("beanTemperature", beanTemperature);
    } catch (final Exception ex) {
      logger.error("Error processing Modbus request (unit 1)", ex);
    }

    if (_unit2Enabled) {
      try {
        Double exhaustTemperature = sendRequest(transaction, 2);
        temperatureValues.put("exhaustTemperature", exhaustTemperature);
        _unit2Connected = true;
      } catch (final Exception ex) {
        if (!_unit2Connected) {
          _unit2Retries--;
          if (_unit2Retries <= 0) {
            _unit2Enabled = false;
          }
        }
        logger.error("Error processing Modbus request (unit 2)", ex);
      }
    }

    if (_unit3Enabled) {
      try {
        Double environmentalTemperature = sendRequest(transaction, 3);
        temperatureValues.put("environmentalTemperature", environmentalTemperature);
        _unit3Connected = true;
      } catch (final Exception ex) {
        if (!_unit3Connected) {
          _unit3Retries--;
          if (_unit3Retries <= 0) {
            _unit3Enabled = false;
          }
        }
        logger.error("Error processing Modbus request (unit 3)", ex);
      }
    }

    return temperatureValues;
  }

  @Override
  public void close() throws IOException {
    _connection.close();
  }
}
