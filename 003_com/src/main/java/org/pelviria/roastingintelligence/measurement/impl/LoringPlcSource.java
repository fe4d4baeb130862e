/*
 * Reads roaster temperatures and gas from a PLC over Modbus TCP, and can turn a machine roasting
 * bit into auto start and stop events. settingsChanged turns that detection on when the auto-start
 * mode is MACHINE_EVENT, and addRoastingStartListener supplies the listener it calls. Each
 * getValues call first checks the roasting bit when detection is on, then reads 13 holding
 * registers from 0x0300 whose values are BCD-encoded. Any failure in the register read closes the
 * connection and forgets the roasting state.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.io.ModbusTCPTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputDiscretesRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputDiscretesResponse;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.net.TCPMasterConnection;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.AutoStartSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.AutoStartListener;
import org.pelviria.roastingintelligence.model.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoringPlcSource extends AbstractMeasurementSource implements AutoStartSource, SettingsListener {

	private final Logger logger = LoggerFactory.getLogger(LoringPlcSource.class);
	/**
	 * One retry per transaction, shared by the roasting-bit and register requests of a getValues
	 * call.
	 */
	private static final int MODBUS_TCP_RETRIES = 1;
	private static final int ROASTING_BIT_V2 = 284;
	private final TCPMasterConnection _connection;
	private AutoStartListener _roastingStartListener;
	/**
	 * Last roasting bit seen; null means unknown, so the next reading only records the bit instead
	 * of firing an event.
	 */
	private Boolean _roastingMode = null;
	private boolean _autoStartEnabled = false;

	public LoringPlcSource(MeasurementSourceFactory factory, InetAddress ipAddress) {
		this(factory, ipAddress, 502);
	}

	public LoringPlcSource(MeasurementSourceFactory factory, InetAddress ipAddress, int port) {
		super(factory);
		_connection = new TCPMasterConnection(ipAddress);
		_connection.setPort(port); // standard modbus port is 502
		_connection.setTimeout(300);
	}

	@Override
	public void open() {
		try {
			_connection.connect();
			fireStatusChanged();
		} catch (Exception ex) {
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
	public Double getValue(String field) {
		return getValues().get(field);
	}

	/**
	 * Decodes all eight 4-bit digits of a packed BCD value, least significant first, e.g.
	 * 0x00012345 gives 12345. A nibble above 9 throws IllegalArgumentException, which getValues
	 * handles like a communication error.
	 */
	private int decodeBcd(int bcd) {
		// Double Word is in BCD format. Decode each digit from 0-9
		int index = 0, factor = 1;
		// iterates over nibbles from low order (first bits) to up
		int decimal = 0;
		for (int i = 0; i < 8; i++) {
			// move bits to the right and select 4 bits within the byte
			int digit = (bcd >>> index) & 0xf;
			if (digit > 9) // Invalid BCD digit
				throw new IllegalArgumentException(String.format("Invalid BCD digit %d: 0x%s", i,
						StringUtils.leftPad(Integer.toHexString(bcd), 8, "0")));
			else
				// count the digit in base 10
				decimal += digit * factor;
			index += 4; // 4 bits per nibble--only 8 nibbles per double word
			factor *= 10;
		}
		return decimal;
	}

	private int getWord(ReadMultipleRegistersResponse response, int index) {
		return decodeBcd(response.getRegisterValue(index));
	}

	/**
	 * Combines two registers, lower word first, e.g. 0x2345 and 0x0001 form 0x00012345, which
	 * decodes to 12345 and, divided by 10 in getValues, gives 1234.5.
	 */
	private int getDoubleWord(ReadMultipleRegistersResponse response, int index) {
		int lower = response.getRegisterValue(index);
		int higher = response.getRegisterValue(index + 1);
		return decodeBcd((higher << 16) | lower);
	}

	/**
	 * Reads the single discrete input at address 284 and returns its state; a ModbusException
	 * propagates to the caller.
	 */
	private boolean getRoastingModeV2(ModbusTCPTransaction transaction) throws ModbusException {
		ReadInputDiscretesRequest roastingBit = new ReadInputDiscretesRequest(ROASTING_BIT_V2, 1);
		transaction.setRequest(roastingBit);
		transaction.execute();
		ReadInputDiscretesResponse roastingBitResponse = (ReadInputDiscretesResponse) transaction.getResponse();
		if (logger.isDebugEnabled())
			logger.debug("Roasting Bit V2: {}", roastingBitResponse.getDiscretes());
		return roastingBitResponse.getDiscreteStatus(0);
	}

	@Override
	public synchronized Map<String, Double> getValues() {
		if (!isReady())
			return Collections.emptyMap();

		try {
			ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
			transaction.setRetries(MODBUS_TCP_RETRIES);

			if (_autoStartEnabled) {
				// check roasting mode
				Boolean roastingMode = _roastingMode;
				try {
					roastingMode = getRoastingModeV2(transaction);
					// with a known previous mode: idle -> roasting starts, roasting -> idle stops
					if (_roastingMode != null && roastingMode && !_roastingMode)
						_roastingStartListener.autoStart();
					else if (_roastingMode != null && !roastingMode && _roastingMode)
						_roastingStartListener.autoStop();
					// Stored only after the comparison, so each change of the bit fires once.
					_roastingMode = roastingMode;
				} catch (ModbusException e) {
					logger.error("Error reading roasting bit", e);
				}
			}
			// get values from registers
			ModbusRequest beanTemperature = new ReadMultipleRegistersRequest(0x0300, 13);
			transaction.setRequest(beanTemperature);
			transaction.execute();
			ReadMultipleRegistersResponse beanTemperatureResponse = (ReadMultipleRegistersResponse) transaction
					.getResponse();
			Map<String, Double> temperatureValues = new LinkedHashMap<>();
			// Temperatures are double words in tenths of a degree at register indices 0, 2, 4 and
			// 6; gas is the single word at index 10.
			temperatureValues.put("beanTemperature", getDoubleWord(beanTemperatureResponse, 0) / 10.);
			temperatureValues.put("inletTemperature", getDoubleWord(beanTemperatureResponse, 2) / 10.);
			temperatureValues.put("stackTemperature", getDoubleWord(beanTemperatureResponse, 4) / 10.);
			temperatureValues.put("returnTemperature", getDoubleWord(beanTemperatureResponse, 6) / 10.);
			temperatureValues.put("gas", (double) getWord(beanTemperatureResponse, 10));
			return temperatureValues;
		} catch (Exception ex) {
			logger.error("Error processing Modbus request", ex);
			// Resetting _roastingMode here means a reconnect starts with an unknown mode, so its
			// first reading fires neither start nor stop.
			_connection.close();
			fireStatusChanged();
			_roastingMode = null;
			return Collections.emptyMap();
		}
	}

	@Override
	public void close() throws IOException {
		_connection.close();
	}

	@Override
	public void addRoastingStartListener(AutoStartListener roastingStartListener) {
		_roastingStartListener = roastingStartListener;
	}

	@Override
	public void settingsChanged(AppModel appModel) {
		// Re-evaluated on each settings change; any other mode, including null, turns roasting-bit
		// checks off.
		_autoStartEnabled = AppModel.AutoStartMode.MACHINE_EVENT.equals(appModel.getAutoStartMode());
	}

}
