/*
 * Reads a roaster PLC over Modbus TCP and writes its control set points, converting temperatures
 * between the roaster's unit and the unit passed to the constructor. getValues fetches one block
 * of holding registers and decodes 32-bit floats, or plain integers on a legacy PLC. It also
 * refreshes the roaster's temperature unit and the auto mode flag from two configuration
 * registers. setValue and setAutoMode depend on that cached state: a customControl write needs
 * manual mode, a setTemperatureControl write needs auto mode, and both are refused while the flag
 * is null, as it is after close or while disconnected. Reads and writes synchronize on the
 * instance so transactions on the shared connection do not interleave.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.ghgande.j2mod.modbus.io.ModbusTCPTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.msg.WriteMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterRequest;
import com.ghgande.j2mod.modbus.msg.WriteSingleRegisterResponse;
import com.ghgande.j2mod.modbus.net.TCPMasterConnection;
import com.ghgande.j2mod.modbus.procimg.InputRegister;
import com.ghgande.j2mod.modbus.procimg.Register;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;

public class ImfPlcSource extends AbstractMeasurementSource implements
		MeasurementReaderWriter {

	private static final Log _log = LogFactory.getLog(ImfPlcSource.class);

	/**
	 * These are absolute register addresses. The read block starts at address 10, so they match
	 * response indexes 12, 22, 32 and 14, where the same controls are read back.
	 */
	private static final int CUSTOM_CONTROL_REGISTER = 22;
	private static final int DRUM_SPEED_CONTROL_REGISTER = 32;
	private static final int AIRFLOW_CONTROL_REGISTER = 42;
	private static final int INLET_TEMPERATURE_CONTROL_REGISTER = 24;

	private final TCPMasterConnection _connection;
	private final boolean _legacyPlc;

	private Set<String> _channelNames = Collections.emptySet();
	/**
	 * Null means unknown. Each successful non-legacy read sets it, as does setAutoMode after a
	 * confirmed write; close and a read while disconnected clear it.
	 */
	private Boolean _autoMode = null;

	/** Temperature unit configured in the roaster */
	private Unit _tempUnitRoaster = Unit.CELSIUS;

	/** Temperature unit used in software */
	private final Unit _tempUnitPelviria;

	public ImfPlcSource(MeasurementSourceFactory factory,
			InetAddress ipAddress, boolean legacyPlc, Unit tempUnitPelviria) {
		// Uses the standard Modbus TCP port 502.
		this(factory, ipAddress, 502, legacyPlc, tempUnitPelviria);
	}

	public ImfPlcSource(MeasurementSourceFactory factory,
			InetAddress ipAddress, int port, boolean legacyPlc,
			Unit tempUnitPelviria) {
		super(factory);

		_connection = new TCPMasterConnection(ipAddress);
		_connection.setPort(port);
		_connection.setTimeout(300);

		_legacyPlc = legacyPlc;
		_tempUnitPelviria = tempUnitPelviria;
	}

	@Override
	public void open() {
		try {
			_connection.connect();
			this.fireStatusChanged();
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
		_channelNames = new LinkedHashSet<String>();
		for (Channel channel : channels) {
			_channelNames.add(channel.getName());
		}
	}

	@Override
	public Set<String> getConfiguredChannels() {
		return _channelNames;
	}

	@Override
	public Double getValue(String channelName) {
		return this.getValues().get(channelName);
	}

	private double getFloatingPointValue(
			final ReadMultipleRegistersResponse response, final int register) {
		return getFloatingPointValue(response.getRegisters(), register);
	}

	/**
	 * Two consecutive registers hold one IEEE 754 float with the high word first; for example,
	 * 0x4148 followed by 0x0000 gives bits 0x41480000, which is 12.5.
	 */
	private double getFloatingPointValue(final InputRegister[] registers,
			final int register) {
		int lower = registers[register + 1].getValue();
		int higher = registers[register].getValue();
		int value = (higher << 16 | lower);
		return Float.intBitsToFloat(value);
	}

	private double getIntegerValue(final ReadMultipleRegistersResponse response,
			final int register) {
		return response.getRegister(register).getValue();
	}

	/**
	 * Inverse of getFloatingPointValue: splits the float's bits into high and low words in that
	 * order, so 12.5 becomes 0x4148 and 0x0000.
	 */
	private Register[] getWords(Double value) {
		int bitsAsInt = Float.floatToIntBits(value.floatValue());
		int hiWord = bitsAsInt >> 16;
		int loWord = bitsAsInt & 0xffff;
		SimpleRegister[] registers = { new SimpleRegister(hiWord),
				new SimpleRegister(loWord) };
		return registers;
	}

	@Override
	public synchronized Map<String, Double> getValues() {
		if (!this.isReady()) {
			_autoMode = null;
			return Collections.emptyMap();
		}

		Map<String, Double> values = new LinkedHashMap<String, Double>();

		try {
			ModbusTCPTransaction transaction = new ModbusTCPTransaction(
					_connection);
			transaction.setRetries(1);

			ModbusRequest request = new ReadMultipleRegistersRequest(
					_legacyPlc ? 0 : 10, _legacyPlc ? 3 : 42);
			request.setUnitID(1);
			transaction.setRequest(request);
			transaction.execute();

			ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction
					.getResponse();

			if (_legacyPlc) {
				values.put("beanTemperature", getIntegerValue(response, 0));
				values.put("inletTemperature", getIntegerValue(response, 1));
				values.put("burnerTemperature", getIntegerValue(response, 2));
			} else {
				int confRoaster = response.getRegisterValue(40);
				_log.debug(String.format("Configuration Roaster: %s",
						StringUtils.leftPad(
								Integer.toBinaryString(confRoaster), 16, "0")));
				// Bit 8 of the roaster configuration word selects the unit the PLC reports
				// temperatures in; when it is set, that unit is Fahrenheit.
				_tempUnitRoaster = (confRoaster >> 8 & 1) == 1 ? Unit.FAHRENHEIT
						: Unit.CELSIUS;

				int confPelviria = response.getRegisterValue(41);
				_log.debug(String.format("Configuration Pelviria: %s",
						StringUtils.leftPad(
								Integer.toBinaryString(confPelviria), 16, "0")));
				// A clear bit 8 in the second configuration word means auto mode; this is address
				// 51, the same register that setAutoMode writes.
				_autoMode = (confPelviria >> 8 & 1) == 0;

				{
					// Temperatures are converted from the roaster's unit into the unit given to
					// the constructor; the percentages at indexes 10 to 32 pass through
					// unconverted.
					Number convertedValue = _tempUnitPelviria.from(BigDecimal
							.valueOf(getFloatingPointValue(response, 0)),
							_tempUnitRoaster);
					values.put("beanTemperature", convertedValue.doubleValue());
				}

				{
					Number convertedValue = _tempUnitPelviria.from(BigDecimal
							.valueOf(getFloatingPointValue(response, 2)),
							_tempUnitRoaster);
					values.put("inletTemperature", convertedValue.doubleValue());
				}

				{
					Number convertedValue = _tempUnitPelviria.from(BigDecimal
							.valueOf(getFloatingPointValue(response, 4)),
							_tempUnitRoaster);
					values.put("burnerTemperature", convertedValue.doubleValue());
				}

				values.put("custom", getFloatingPointValue(response, 10));
				values.put("customControl",
						getFloatingPointValue(response, 12));
				values.put("drumSpeed", getFloatingPointValue(response, 20));
				values.put("drumSpeedControl",
						getFloatingPointValue(response, 22));
				values.put("airflow", getFloatingPointValue(response, 30));
				values.put("airflowControl",
						getFloatingPointValue(response, 32));
				
				{
					Number convertedValue = _tempUnitPelviria.from(BigDecimal.valueOf(getFloatingPointValue(response, 14)), _tempUnitRoaster);
					values.put("setTemperatureControl", convertedValue.doubleValue());
				}
			}
		} catch (Exception ex) {
			_log.error("Error processing Modbus request", ex);
			// closeQuietly calls close, which also resets the auto mode flag; the returned map
			// keeps any entries put before the failure.
			IOUtils.closeQuietly(this);
			this.fireStatusChanged();
		}

		return values;
	}

	@Override
	public void close() throws IOException {
		_autoMode = null;
		_connection.close();
	}

	@Override
	public Double getMinValue(String field) {
		switch (field) {
		case "customControl":
			return 0d;
		case "setTemperatureControl":
			// Set temperature limits are 0 and 550 Celsius expressed in the configured unit, so
			// with Fahrenheit they become 32 and 1022.
			return _tempUnitPelviria.from(BigDecimal.valueOf(0d),  Unit.CELSIUS).doubleValue();
		case "airflowControl":
		case "drumSpeedControl":
			return 50d;
		default:
			return null;
		}
	}

	@Override
	public Double getMaxValue(String field) {
		switch (field) {
		case "customControl":
		case "airflowControl":
		case "drumSpeedControl":
			return 100d;
		case "setTemperatureControl":
			return _tempUnitPelviria.from(BigDecimal.valueOf(550d),  Unit.CELSIUS).doubleValue();
		default:
			return null;
		}
	}

	@Override
	public void setValue(String field, Double value) {
		int register = 0;

		switch (field) {
		case "customControl":
			register = CUSTOM_CONTROL_REGISTER;
			// Only a known manual mode, with the flag false, lets this write through; unknown or
			// auto mode logs and returns without writing.
			if (_autoMode != null && !_autoMode) {
				break;
			} else {
				_log.error("Writing Vortex control is only possible in manual mode");
				return;
			}
		case "airflowControl":
			register = AIRFLOW_CONTROL_REGISTER;
			break;
		case "drumSpeedControl":
			register = DRUM_SPEED_CONTROL_REGISTER;
			break;
		case "setTemperatureControl":
			register = INLET_TEMPERATURE_CONTROL_REGISTER;
			// The value is converted back into the roaster's unit before the mode check, the
			// reverse of the conversion in getValues.
			value = _tempUnitRoaster.from(BigDecimal.valueOf(value),  _tempUnitPelviria).doubleValue();
			if (_autoMode != null && _autoMode) {
				break;
			} else {
				_log.error("Writing set temperature control is only possible in auto mode");
				return;
			}
		default:
			throw new IllegalArgumentException("Field not supported!");
		}

		// A missing connection gets one reconnect attempt; if that still fails, the write is
		// dropped with a log entry.
		if (!this.isReady()) {
			this.open();
			if (!this.isReady()) {
				_log.error(String
						.format("Failed to write %s value because connecting failed",
								field));
				return;
			}
		}

		synchronized (this) {
			try {
				_log.debug(String.format("Write %s value: %f", field, value));

				ModbusTCPTransaction transaction = new ModbusTCPTransaction(
						_connection);
				transaction.setRetries(1);

				// Every control is written as a two-register float starting at the chosen address.
				ModbusRequest request = new WriteMultipleRegistersRequest(
						register, this.getWords(value));
				request.setUnitID(1);
				transaction.setRequest(request);
				transaction.execute();
			} catch (Exception ex) {
				_log.error("Error writing to PLC", ex);
			}
		}
	}

	@Override
	public Boolean getAutoMode(String measurement) {
		// Only the two controls that switch between auto and manual report a mode; the value is
		// the cached flag, so it may be null.
		if (!"customControl".equals(measurement)
				&& !"setTemperatureControl".equals(measurement)) {
			return null;
		}

		return _autoMode;
	}

	@Override
	public void setAutoMode(boolean autoMode, String measurement) {
		if (!"customControl".equals(measurement)
				&& !"setTemperatureControl".equals(measurement)) {
			return;
		}

		// Unlike setValue, no reconnect is tried here.
		try {
			synchronized (this) {
				ModbusTCPTransaction transaction = new ModbusTCPTransaction(
						_connection);
				transaction.setRetries(1);

				int confPelviria = 0;
				// Writes 256 (bit 8 set) for manual mode and 0 for auto; no other configuration
				// bits are kept.
				if (!autoMode) {
					confPelviria |= 256;
				}

				_log.info(String.format("Writing auto mode %b: %s", autoMode,
						StringUtils.leftPad(
								Integer.toBinaryString(confPelviria), 16, "0")));

				ModbusRequest request = new WriteSingleRegisterRequest(51,
						new SimpleRegister(confPelviria));
				request.setUnitID(1);
				transaction.setRequest(request);
				transaction.execute();

				WriteSingleRegisterResponse responseWrite = (WriteSingleRegisterResponse) transaction
						.getResponse();

				// The echoed register value must match; otherwise the flag keeps its old value and
				// the error is only logged.
				if (responseWrite.getRegisterValue() != confPelviria) {
					throw new IOException(String.format(
							"Error writing auto mode: %b", autoMode));
				}

				_autoMode = autoMode;
			}
		} catch (Exception ex) {
			_log.error("Error writing to PLC", ex);
		}
	}
}
