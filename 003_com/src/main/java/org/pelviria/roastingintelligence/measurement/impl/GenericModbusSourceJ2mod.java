/*
 * Reads a configured list of Modbus register targets and returns one decoded double per target
 * name. Subclasses supply the transport by implementing createModbusTransaction and isReady.
 * getValues builds one transaction and walks the targets in order. For each target it sends either
 * an input-register read (function code 4) or a holding-register read, then passes the returned
 * registers through the target's storage to extract one integer and decode it. A failed read of
 * one target is logged and skipped while the connection stays up. Any other exception closes the
 * source.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.io.ModbusTransaction;
import com.ghgande.j2mod.modbus.msg.ModbusRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadInputRegistersResponse;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.msg.ReadMultipleRegistersResponse;
import com.ghgande.j2mod.modbus.procimg.InputRegister;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class GenericModbusSourceJ2mod extends AbstractMeasurementSource {

	private final Logger logger = LoggerFactory.getLogger(GenericModbusSourceJ2mod.class);

	/**
	 * Read in iteration order on every getValues call; each target supplies its name, unit id,
	 * start register, function code and storage.
	 */
	private final Collection<GenericModbusSource.ModbusConfig> _targets;
	/**
	 * Byte-order flag handed to the storage's extract, so every target of this source uses the
	 * same word order.
	 */
	private final boolean _bigEndian;

	public GenericModbusSourceJ2mod(MeasurementSourceFactory factory, Collection<GenericModbusSource.ModbusConfig> targets, boolean bigEndian) {
		super(factory);
		this._targets = targets;
		this._bigEndian = bigEndian;
	}

	@Override
	public void configure(Collection<Channel> channels) {
		// This connection always delivers all supported values
	}


	/**
	 * Copies the raw register contents into an int array, lets the storage combine them into one
	 * int honouring _bigEndian, then has the same storage turn that int into the reported double.
	 */
	private double getDoubleValue(InputRegister[] registers, GenericModbusSource.ModbusConfig target) {
	    int[] registerValues = new int[registers.length];
		for (int i = 0; i < registerValues.length; i++) {
			registerValues[i] = registers[i].getValue();
		}
		int value = target.getStorage().extract(registerValues, _bigEndian);
		return target.getStorage().decode(value);
	}

	private double getDoubleValue(ReadInputRegistersResponse response, GenericModbusSource.ModbusConfig target) {
		return getDoubleValue(response.getRegisters(), target);
	}

	private double getDoubleValue(ReadMultipleRegistersResponse response, GenericModbusSource.ModbusConfig target) {
		return getDoubleValue(response.getRegisters(), target);
	}

	/**
	 * Performs a full read of every target and then picks one entry; the result is null when the
	 * name is not a target or that target's read failed.
	 */
	@Override
	public Double getValue(String channelName) {
		return getValues().get(channelName);
	}

	/**
	 * Called once per getValues call; every target read in that call shares the returned
	 * transaction.
	 */
	protected abstract ModbusTransaction createModbusTransaction();

	@Override
	public Map<String, Double> getValues() {
		// Without a connection no request is attempted, so callers get an empty map rather than an
		// error.
		if (!isReady()) {
			return Collections.emptyMap();
		}

		try {
			ModbusTransaction transaction = createModbusTransaction();
			// Insertion order keeps results in target order.
			Map<String, Double> temperatureValues = new LinkedHashMap<>();
			for (GenericModbusSource.ModbusConfig target : _targets) {
				ModbusRequest request = null;
				// Function code 4 reads input registers; any other code reads holding registers,
				// with the register count taken from the storage format.
				if (target.getFunction() == 4) {
					request = new ReadInputRegistersRequest(target.getRegister(), target.getStorage().getRegisterCount());
				} else {
					request = new ReadMultipleRegistersRequest(target.getRegister(), target.getStorage().getRegisterCount());
				}
				// The unit id addresses the slave device behind the connection.
				request.setUnitID(target.getUnitId());
				transaction.setRequest(request);

				try {
					transaction.execute();
					// The response cast must follow the same branch as the request above,
					// otherwise it would fail with a ClassCastException.
					if (target.getFunction() == 4) {
						ReadInputRegistersResponse response = (ReadInputRegistersResponse) transaction.getResponse();
						temperatureValues.put(target.getName(), getDoubleValue(response, target));
					} else {
						ReadMultipleRegistersResponse response = (ReadMultipleRegistersResponse) transaction.getResponse();
						temperatureValues.put(target.getName(), getDoubleValue(response, target));
					}
				} catch (ModbusException ex) {
					logger.error("Error executing Modbus transaction for {}", target.getName(), ex);
					// A failed target only ends the loop when the connection has dropped;
					// listeners are told and the values read so far are returned.
					if (!isReady()) {
						fireStatusChanged();
						return temperatureValues;
					}
				}
			}
			return temperatureValues;
		} catch (Exception ex) {
			logger.error("Error processing Modbus request", ex);
			// Any other failure closes this source, ignoring errors from close itself, and reports
			// no values.
			IOUtils.closeQuietly(this);
			return Collections.emptyMap();
		}
	}
}
