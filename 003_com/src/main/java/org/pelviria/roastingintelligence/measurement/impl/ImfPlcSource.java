/*
 * Reads three temperatures from an IMF PLC over Modbus TCP: bean, inlet and burner. Legacy PLCs
 * hold them as three 16-bit integers starting at holding register 0. Newer PLCs hold three 32-bit
 * floats, each split over two registers, starting at register 10. Each getValues call sends one
 * read request on a fresh transaction over the shared connection. Any failure closes the
 * connection and notifies listeners, so isReady stays false until open succeeds again.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.ghgande.j2mod.modbus.io.ModbusTCPTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.net.TCPMasterConnection;
import com.ghgande.j2mod.modbus.procimg.InputRegister;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImfPlcSource extends AbstractMeasurementSource {

	private final Logger logger = LoggerFactory.getLogger(ImfPlcSource.class);

	private final TCPMasterConnection _connection;
	private final boolean _legacyPlc;

	public ImfPlcSource(MeasurementSourceFactory factory, InetAddress ipAddress, boolean legacyPlc) {
		// 502 is the standard Modbus TCP port.
		this(factory, ipAddress, 502, legacyPlc);
	}

	public ImfPlcSource(MeasurementSourceFactory factory, InetAddress ipAddress, int port, boolean legacyPlc) {
		super(factory);
		_connection = new TCPMasterConnection(ipAddress);
		_connection.setPort(port);
		// Each request waits at most 300 ms for a reply.
		_connection.setTimeout(300);
		_legacyPlc = legacyPlc;
	}

	@Override
	public void open() {
		try {
			_connection.connect();
			fireStatusChanged();
		} catch (Exception ex) {
			// A connection failure is only logged; isReady reveals it.
			logger.error("Error opening Modbus connection", ex);
		}
	}

	@Override
	public boolean isReady() {
		return _connection.isConnected();
	}

	@Override
	public void configure(Collection<Channel> channels) {
		// This connection always delivers all supported values
	}

	public Unit getUnit() {
		return Unit.CELSIUS;
	}

	/**
	 * Performs a full read on every call; the result is null for names other than the three
	 * temperatures or when the read fails.
	 */
	@Override
	public Double getValue(String channelName) {
		return getValues().get(channelName);
	}

	private double getFoatingPointValue(ReadMultipleRegistersResponse response, int register) {
		return getFoatingPointValue(response.getRegisters(), register);
	}

	/**
	 * The register at the given index holds the upper 16 bits and the next register the lower 16,
	 * combined as IEEE float bits; e.g. 0x42C8 and 0x0000 give 0x42C80000, which is 100.0.
	 */
	private double getFoatingPointValue(InputRegister[] registers, int register) {
		int lower = registers[register + 1].getValue();
		int higher = registers[register].getValue();

		int value = (higher << 16) | lower;
		return Float.intBitsToFloat(value);
	}

	private double getIntegerValue(ReadMultipleRegistersResponse response, int register) {
		// The legacy layout reports whole numbers straight from the register value.
		return response.getRegister(register).getValue();
	}

	@Override
	public Map<String, Double> getValues() {
		if (!isReady()) {
			return Collections.emptyMap();
		}

		try {
			ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
			// Legacy reads 3 registers from 0, newer PLCs read 6 from 10; response indices are
			// relative to the start, so the floats sit at 0, 2 and 4.
			ModbusRequest request = new ReadMultipleRegistersRequest(_legacyPlc? 0 : 10, _legacyPlc? 3 : 6);
			transaction.setRequest(request);
			transaction.execute();
			ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();
			Map<String, Double> temperatureValues = new LinkedHashMap<>();
			if (_legacyPlc) {
				temperatureValues.put("beanTemperature", getIntegerValue(response, 0));
				temperatureValues.put("inletTemperature", getIntegerValue(response, 1));
				temperatureValues.put("burnerTemperature", getIntegerValue(response, 2));
			} else {
				temperatureValues.put("beanTemperature", getFoatingPointValue(response, 0));
				temperatureValues.put("inletTemperature", getFoatingPointValue(response, 2));
				temperatureValues.put("burnerTemperature", getFoatingPointValue(response,4));
			}
			return temperatureValues;
		} catch (Exception ex) {
			logger.error("Error processing Modbus request", ex);
			// Closing here makes later calls return empty until open is called again.
			_connection.close();
			fireStatusChanged();
			return Collections.emptyMap();
		}
	}

	@Override
	public void close() throws IOException {
		_connection.close();

	}

}
