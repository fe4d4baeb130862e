/*
 * Reads the bean and exhaust temperatures from a serial Modbus device as two 32-bit floats. The
 * start register, word order and a scale factor come from the constructor. `open` opens the port,
 * and `getValues` does one four-register read per call, returning the exhaust value under both the
 * exhaust and the environmental name. On a failed read the port is closed and listeners are
 * notified, but it is not reopened here, so `getValues` returns empty maps until `open` is called
 * again.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.net.SerialConnection;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DongyiSource extends AbstractMeasurementSource {

	private final Logger logger = LoggerFactory.getLogger(DongyiSource.class);

    private static final int UNIT_ID = 1;
	private static final int READ_TIMEOUT = 800;
	private final SerialConnection _connection;
	/**
	 * These defaults are always overwritten by the constructor.
	 */
	private int _beanTemperatureRegister = 4;
	private boolean _bigEndian = false;
	private double _decimalCorrection = 1.0;
	
	public DongyiSource(MeasurementSourceFactory factory, SerialParameters parameters, int beanTemperatureRegister, boolean bigEndian, double decimalCorrection) {
		super(factory);
		_connection = new SerialConnection(parameters);
		_beanTemperatureRegister = beanTemperatureRegister;
		_bigEndian = bigEndian;
		_decimalCorrection = decimalCorrection;
	}
	
	@Override
    public void open() {
        try {
        	logger.info("Open connection");
			_connection.open();
			// The timeout is applied after the port has been opened.
			_connection.setTimeout(READ_TIMEOUT);
			fireStatusChanged();
		} catch (Exception ex) {
			logger.error("Error opening serial Modbus connection", ex);
		}
    }
    
	@Override
    public boolean isReady() {
		return _connection.isOpen();
    }

	@Override
	public void configure(Collection<Channel> channels) {
		// ignored
	}
    
	@Override
	public Double getValue(final String channelName) {
		return getValues().get(channelName);
	}

    /**
     * Gives the word order of the float: with `bigEndian` false, the high word is at `register +
     * 1`, so for register 0 the bits are `r1 << 16 | r0`; with true, they are `r0 << 16 | r1`.
     */
    private double getValue(ReadMultipleRegistersResponse response, int register, boolean bigEndian) {
    	int higher = response.getRegisterValue(register + (bigEndian ? 0 : 1));
    	int lower = response.getRegisterValue(register + (bigEndian ? 1 : 0));
    	int bits = higher << 16 | lower;
		return Float.intBitsToFloat(bits);
	}
    
	@Override
	public synchronized Map<String, Double> getValues() {
		if (!isReady()) {
			return Collections.emptyMap(); // Don't even try to access the sensors if the connection isn't open
		}
		ModbusSerialTransaction transaction = new ModbusSerialTransaction(_connection);
		Map<String, Double> values = new LinkedHashMap<>();
		try {
			// Reads four registers from the configured start; response indices are relative to it,
			// with 0–1 for bean and 2–3 for exhaust.
			ReadMultipleRegistersRequest request = new ReadMultipleRegistersRequest(_beanTemperatureRegister, 4);
			request.setUnitID(UNIT_ID);
			transaction.setRequest(request);
			// No retries and a 50 ms transaction delay, so a failed read surfaces on the first
			// error.
			transaction.setRetries(0);
			transaction.setTransDelayMS(50);
			transaction.execute();
			ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();
			// Each float is multiplied by the correction, so 0.5 turns 430.0 into 215.0, and the
			// default 1.0 leaves it unchanged.
			values.put("beanTemperature", getValue(response, 0, _bigEndian) * _decimalCorrection);
			Double exhaustTemperature = getValue(response, 2, _bigEndian) * _decimalCorrection;
			values.put("exhaustTemperature", exhaustTemperature);
			values.put("environmentalTemperature", exhaustTemperature);
			// A successful read returns from inside the `try`, so the empty map below is reached
			// only after an exception and partial results are never returned.
			return values;
		} catch (Exception ex) {
			logger.error("Error processing Modbus request", ex);
			IOUtils.closeQuietly(this);
			// `close` does not notify listeners itself, so the status change is fired here.
			fireStatusChanged();
		}
		return Collections.emptyMap();
	}

	@Override
	public void close() throws IOException {
        logger.info("Closing connection");
		_connection.close();
	}

}
