/*
 * Polls a Modbus TCP roaster controller for temperatures, actuator readings and control setpoints,
 * writes the three setpoints back, and can report the machine's own roast start and stop.
 * getValues issues two block reads, plus a third read of a status bit when settingsChanged has
 * enabled auto-start, and calls the AutoStartListener given to addRoastingStartListener whenever
 * that bit changes. setValue maps a control name to its register, adjusts the value with
 * getValidControlValue and writes one register. Polls and writes both lock on the instance, so
 * their transactions never run at the same time. Any read failure drops the connection and reopens
 * it.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.io.ModbusTCPTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.msg.WriteMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.net.TCPMasterConnection;
import com.ghgande.j2mod.modbus.procimg.Register;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.AutoStartSource;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AtillaV2Source extends AbstractMeasurementSource implements MeasurementReaderWriter, AutoStartSource, SettingsListener {

  /**
   * Retry count set on every transaction, for reads and writes alike.
   */
  private static final int MODBUS_TCP_RETRIES = 1;

  private final static int UNIT_ID = 1;
  /**
   * Start address of the first read; the gas, airflow and drum speed registers are indexed
   * relative to it.
   */
  private static final int OFFSET = 2000;
  /**
   * Start address of the second read, equal to the gas control register, so the three setpoints
   * are indexed relative to it.
   */
  private static final int OFFSET_2ND_REQUEST = 2220;

  private static final int GAS_REGISTER = 2100;
  private static final int AIRFLOW_REGISTER = 2102;
  private static final int DRUM_SPEED_REGISTER = 2101;
  private static final int GAS_CONTROL_REGISTER = 2220;
  private static final int DRUM_SPEED_CONTROL_REGISTER = 2240;
  private static final int AIRFLOW_CONTROL_REGISTER = 2260;

  /**
   * Register whose lowest bit tells whether the machine is roasting.
   */
  private static final int CTRL_REGISTER = 1000;


  private final Logger logger = LoggerFactory.getLogger(AtillaV2Source.class);

  private final TCPMasterConnection _connection;
  /**
   * Empty until configure runs; each configure call replaces the set rather than changing it.
   */
  private Set<String> _channelNames = Collections.emptySet();
  private AutoStartListener _roastingStartListener;
  /**
   * Roasting bit from the previous poll, used to detect the moment it changes.
   */
  private boolean _roasting = false;
  /**
   * Set only by settingsChanged; while false, getValues skips the status read and never calls the
   * listener.
   */
  private boolean _autoStartEnabled = false;
  /**
   * When false, the gas setpoint is raised to 1.0 whenever it would be 1.0 or below; see
   * getValidControlValue.
   */
  private boolean _flameCutting = false;

  public AtillaV2Source(MeasurementSourceFactory factory, InetAddress ipAddress, boolean flameCutting) {
    this(factory, ipAddress, 502, flameCutting);
  }

  public AtillaV2Source(MeasurementSourceFactory factory, InetAddress ipAddress, int port, boolean flameCutting) {
    super(factory);

    _connection = new TCPMasterConnection(ipAddress);
    _connection.setPort(port);
    _connection.setTimeout(300);
    _flameCutting = flameCutting;
  }

  @Override
  public void open() {
    try {
      logger.info("Open connection to {}", _connection.getAddress().getHostAddress());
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
    _channelNames = new LinkedHashSet<>();
    for (Channel channel : channels) {
      _channelNames.add(channel.getName());
    }
  }

  @Override
  public Double getValue(String channelName) {
    return getValues().get(channelName);
  }

  /**
   * Decodes a float from two registers, low word first: 0x0000 then 0x4148 gives 12.5.
   */
  private double getDoubleWord(ReadMultipleRegistersResponse response, int i) {
    final int lower = response.getRegisterValue(i);
    final int higher = response.getRegisterValue(i + 1);

    return Float.intBitsToFloat((higher << 16) | lower);
  }

  /**
   * A short reply would give wrong or out-of-range register indexes, so a mismatch throws and
   * sends the poll to the reconnect path.
   */
  private void checkWordCount(ReadMultipleRegistersRequest request, ReadMultipleRegistersResponse response) throws ModbusException {
    if (request.getWordCount() != response.getWordCount()) {
      throw new ModbusException(String.format("Response/request word count not matching. (request: %d, response: %d)",
        request.getWordCount(),
        response.getWordCount()));
    }
  }

  @Override
  public synchronized Map<String, Double> getValues() {
    if (!isReady()) {
      return Collections.emptyMap();
    }
    final Map<String, Double> values = new LinkedHashMap<>();
    try {
      final ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
      transaction.setRetries(MODBUS_TCP_RETRIES);

      // 103 registers cover addresses 2000 to 2102: three floats at 2000 to 2005, and the
      // single-register values at 2100, 2101 and 2102, which are indexes 100, 101 and 102.
      ModbusRequest request = new ReadMultipleRegistersRequest(OFFSET, 103);
      request.setUnitID(UNIT_ID);
      transaction.setRequest(request);
      transaction.execute();
      ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();
      checkWordCount(((ReadMultipleRegistersRequest) request), response);

      values.put("beanTemperature", getDoubleWord(response, 0));
      values.put("exhaustTemperature", getDoubleWord(response, 2));
      values.put("drumTemperature", getDoubleWord(response, 4));

      values.put("gas", (double) response.getRegisterValue(GAS_REGISTER - OFFSET));
      values.put("airflow", (double) response.getRegisterValue(AIRFLOW_REGISTER - OFFSET));
      values.put("drumSpeed", (double) response.getRegisterValue(DRUM_SPEED_REGISTER - OFFSET));

      // 41 registers cover 2220 to 2260, so the gas, drum speed and airflow setpoints land at
      // indexes 0, 20 and 40.
      request = new ReadMultipleRegistersRequest(OFFSET_2ND_REQUEST, 41);
      request.setUnitID(UNIT_ID);
      transaction.setRequest(request);
      transaction.execute();
      response = (ReadMultipleRegistersResponse) transaction.getResponse();
      checkWordCount(((ReadMultipleRegistersRequest) request), response);

      values.put("gasControl", (double) response.getRegisterValue(GAS_CONTROL_REGISTER - OFFSET_2ND_REQUEST));
      values.put("airflowControl", (double) response.getRegisterValue(AIRFLOW_CONTROL_REGISTER - OFFSET_2ND_REQUEST));
      values.put("drumSpeedControl", (double) response.getRegisterValue(DRUM_SPEED_CONTROL_REGISTER - OFFSET_2ND_REQUEST));

      // Without auto-start the status register is not read and _roasting keeps its last value.
      if (!_autoStartEnabled) {
        return values;
      }

      request = new ReadMultipleRegistersRequest(CTRL_REGISTER, 1);
      request.setUnitID(UNIT_ID);
      transaction.setRequest(request);
      transaction.execute();
      response = (ReadMultipleRegistersResponse) transaction.getResponse();
      checkWordCount(((ReadMultipleRegistersRequest) request), response);
      boolean roastingBit = (response.getRegisterValue(0) & 1) == 1;
      logger.debug("Roasting: {}", roastingBit);
      // Only a change calls the listener: 0 then 1 calls autoStart, 1 then 0 calls autoStop, and
      // repeated equal bits do nothing.
      if (roastingBit && !_roasting) {
        _roastingStartListener.autoStart();
      } else if (!roastingBit && _roasting) {
        _roastingStartListener.autoStop();
      }
      _roasting = roastingBit;
    } catch (final Exception ex) {
      logger.error("Error processing Modbus request", ex);
      // The connection is closed and reopened at once, and the map returned below still holds
      // whatever was read before the failure, possibly nothing.
      IOUtils.closeQuietly(this);
      open();
    }

    return values;
  }

  @Override
  public void setValue(String field, Double value) {
    int register;
    switch (field) {
      case "gasControl":
        register = GAS_CONTROL_REGISTER;
        break;
      case "airflowControl":
        register = AIRFLOW_CONTROL_REGISTER;
        break;
      case "drumSpeedControl":
        register = DRUM_SPEED_CONTROL_REGISTER;
        break;
      default:
        throw new IllegalArgumentException("Field not supported!");
    }

    // A connection is tried once before writing; if it still fails, the value is dropped with a
    // log entry rather than an exception.
    if (!isReady()) {
      open();

      if (!isReady()) {
        logger.error("Failed to write {} value because connecting failed", field);
        return;
      }
    }

    synchronized (this) {
      try {
        logger.debug("Write {} value: {}", field, value);
        // intValue truncates, so 55.9 becomes 55. Without flame cutting, a gas value of 0.4 is
        // first raised to 1.0 and then written as 1.
        int newValue = getValidControlValue(field, value).intValue();
        ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
        transaction.setRetries(MODBUS_TCP_RETRIES);
        ModbusRequest request = new WriteMultipleRegistersRequest(register, new Register[]{new SimpleRegister(newValue)});
        request.setUnitID(UNIT_ID);
        transaction.setRequest(request);
        transaction.execute();
      } catch (Exception ex) {
        // Write errors are only logged, and the connection is left as it is, unlike after a failed
        // read.
        logger.error("Error writing to PLC", ex);
      }
    }
  }

  @Override
  public void close() throws IOException {
    logger.info("Close connection");
    _connection.close();
    fireStatusChanged();
  }


  @Override
  public Double getMinValue(String field) {
    // The three control fields accept 0 to 100, and other fields get null for both bounds.
    switch (field) {
      case "gasControl":
      case "airflowControl":
      case "drumSpeedControl":
        return 0.0;
    }
    return null;
  }

  @Override
  public Double getMaxValue(String field) {
    switch (field) {
      case "gasControl":
      case "airflowControl":
      case "drumSpeedControl":
        return 100.0;
    }
    return null;
  }

  @Override
  public Set<String> getConfiguredChannels() {
    return _channelNames;
  }

  @Override
  public Double getValidControlValue(String measurement, double value) {
    if (!"gasControl".equals(measurement)) {
      return value;
    }
    if (!_flameCutting && value <= 1.0) {
      return 1.0;
    }
    return value;
  }

  @Override
  public void addRoastingStartListener(AutoStartListener listener) {
    // Holds a single listener, and a new call replaces the previous one.
    _roastingStartListener = listener;
  }

  @Override
  public void settingsChanged(AppModel appModel) {
    // Auto-start reading is on only for the MACHINE_EVENT mode, and any other mode turns it off
    // from the next poll.
    _autoStartEnabled = AppModel.AutoStartMode.MACHINE_EVENT.equals(appModel.getAutoStartMode());
  }


}
