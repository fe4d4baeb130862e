/*
 * Polls a roaster PLC over Modbus TCP for four temperatures and a gas value stored as binary-coded
 * decimal, and never writes. getValues reads 13 holding registers from address 0x0300, decodes
 * them and scales temperatures by a tenth. Any failure, including an invalid BCD digit, closes the
 * connection, fires a status change and yields an empty map; a call while disconnected also yields
 * an empty map.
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

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;

public class LoringPlcSource extends AbstractMeasurementSource {

	private static final Log _log = LogFactory.getLog(LoringPlcSource.class);

	private final TCPMasterConnection _connection;

	public LoringPlcSource(MeasurementSourceFactory factory,
			InetAddress ipAddress) {
		this(factory, ipAddress, 502);
	}

	public LoringPlcSource(MeasurementSourceFactory factory,
			InetAddress ipAddress, int port) {
		super(factory);

		_connection = new TCPMasterConnection(ipAddress);
		_connection.setPort(port);
		_connection.setTimeout(300);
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

	/**
	 * Channels are ignored; every read returns the same fixed set of names.
	 */
	@Override
	public void configure(Collection<Channel> channels) {
	}

	@Override
	public Double getValue(String channelName) {
		// Each single-value lookup performs a full register read.
		return this.getValues().get(channelName);
	}
	
	/**
	 * Decodes eight 4-bit digits, lowest first; for example, 0x00001234 gives 4 + 30 + 200 + 1000
	 * = 1234. A digit above 9 throws an exception that names its position, counted from the low
	 * end.
	 */
	private int decodeBcd(int bcd) {
		int shift = 0;
		int factor = 1;
		int decimal = 0;
		
		for(int i = 0; i < 8; i++) {
			int bcdDigit = (bcd >>> shift) & 0x0F;
			
			// Check BCD digit validity
			if(bcdDigit > 9)
				throw new IllegalArgumentException(String.format("Invalid BCD digit %d: 0x%s", i, StringUtils.leftPad(Integer.toHexString(bcd), 8, "0")));
			
			decimal += bcdDigit * factor;
			shift += 4;
			factor *= 10;
		}
		
		return decimal;
	}
	
	private int getWord(final ReadMultipleRegistersResponse response, int i) {
		return decodeBcd(response.getRegisterValue(i));
	}
	
	/**
	 * The first register holds the low word and the next the high word, so registers 0x0567 and
	 * 0x0000 decode to 567.
	 */
	private int getDoubleWord(final ReadMultipleRegistersResponse response, int i) {
		int lower = response.getRegisterValue(i);
		int higher = response.getRegisterValue(i + 1);
		return decodeBcd(higher << 16 | lower);
	}

	@Override
	public Map<String, Double> getValues() {
		if (!this.isReady()) {
			return Collections.emptyMap();
		}

		try {
			ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);

			ModbusRequest request = new ReadMultipleRegistersRequest(0x0300, 0x000D);
			transaction.setRequest(request);
			transaction.execute();

			ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();
			
			Map<String, Double> temperatureValues = new LinkedHashMap<String, Double>();
			// Temperatures carry one decimal place, so 567 becomes 56.7; gas at index 10 is a
			// single-word whole number.
			temperatureValues.put("beanTemperature", getDoubleWord(response, 0) / 10d);
			temperatureValues.put("inletTemperature", getDoubleWord(response, 2) / 10d);
			temperatureValues.put("stackTemperature", getDoubleWord(response, 4) / 10d);
			temperatureValues.put("returnTemperature", getDoubleWord(response, 6) / 10d);
			temperatureValues.put("gas", (double)getWord(response, 10));
			
			return temperatureValues;
		} catch (Exception ex) {
			_log.error("Error processing Modbus request", ex);
			// After this close, isReady reports false, so later reads return an empty map until
			// open succeeds again.
			_connection.close();
			this.fireStatusChanged();
		}

		return Collections.emptyMap();
	}

	@Override
	public void close() throws IOException {		
		_connection.close();
	}
}
