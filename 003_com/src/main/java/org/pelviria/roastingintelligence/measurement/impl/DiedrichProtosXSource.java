/*
 * Reads the exhaust and inlet temperatures over Modbus TCP from a device at a fixed host, port
 * 502, with a 300 timeout. The constructor only sets up the connection, `open` connects, and
 * `getValues` then reads three registers per call. Each raw register is divided by ten and
 * converted between Celsius and Fahrenheit with `Unit`. A failed read closes the connection only
 * if it no longer reports being connected, and it does not reconnect.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;
import com.ghgande.j2mod.modbus.io.ModbusTCPTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.net.TCPMasterConnection;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads values via the "Modbus TCP" protocol from a Protos X machine. This specific implementation reads the
 * inlet and exhaust temperatures.
 *
 */
public class DiedrichProtosXSource extends AbstractMeasurementSource {

	private final Logger logger = LoggerFactory.getLogger(DiedrichProtosXSource.class);
    
    private static final int UNIT_ID = 1;
    private static final String IP_ADDRESS = "192.168.251.200";

	private TCPMasterConnection _connection;
    
    public DiedrichProtosXSource(MeasurementSourceFactory factory) {
    	super(factory);
    	try {
			// A host that cannot be resolved is only logged, and `_connection` is then left
			// unassigned.
			_connection = new TCPMasterConnection(InetAddress.getByName(IP_ADDRESS));
			_connection.setPort(502);
			_connection.setTimeout(300);
		} catch (UnknownHostException e) {
			logger.error("Error configuring connection to Protos-X device", e);
		}
	}

	@Override
    public void open() {
        try {
        	logger.info("Open connection to Protos-X device at {}", _connection.getAddress());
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
	public void close() throws IOException {
        logger.info("Close connection");
		// Closing does not notify listeners itself, which is why `getValues` calls
		// `fireStatusChanged` after closing.
		_connection.close();
	}

	@Override
	public void configure(Collection<Channel> channels) {
		// ignored
	}

	Double getTemperature(int value) {
		// Raw values are in tenths before conversion, so a register of 2125 becomes 212.5.
		return Unit.FAHRENHEIT.from(BigDecimal.valueOf(value / 10.0), Unit.CELSIUS).doubleValue();
	}
	
	@Override
	public Double getValue(final String channelName) {
		// Every call does a full Modbus read.
		return getValues().get(channelName);
	}

	@Override
	public synchronized Map<String, Double> getValues() {
		if (!isReady()) {
			return Collections.emptyMap(); // Don't even try to access the sensors if the connection isn't ready
		}
		Map<String, Double> values = new LinkedHashMap<>();
		try {
			ModbusTCPTransaction transaction = new ModbusTCPTransaction(_connection);
			// Reads three registers starting at address 3, so response index 0 is register 3
			// (exhaust) and index 2 is register 5 (inlet); index 1 is read but not used.
			ModbusRequest request = new ReadMultipleRegistersRequest(3, 3);
			request.setUnitID(UNIT_ID);
			transaction.setRequest(request);
			transaction.execute();
			ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();
			values.put("exhaustTemperature", getTemperature(response.getRegisterValue(0)));
			values.put("inletTemperature", getTemperature(response.getRegisterValue(2)));
		} catch (Exception ex) {
			logger.error("Error processing Modbus request", ex);
			// The connection is dropped only when it has stopped reporting connected, so a single
			// bad response keeps it open. Any values stored before the failure are still returned.
			if (!isReady()) {
				IOUtils.closeQuietly(this);
				fireStatusChanged();
			}
		}
		return values;
	}

}
