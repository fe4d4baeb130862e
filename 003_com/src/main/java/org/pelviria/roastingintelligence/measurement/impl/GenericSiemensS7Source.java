/*
 * Reads up to three measurements from one S7 data block: bean temperature, exhaust temperature and
 * gas. Each measurement is four bytes at a configured byte offset and is decoded by the shared
 * storage. A null offset leaves that measurement out of the result. Index i of _registers pairs
 * with the name at index i of REGISTERS.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.util.Storage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericSiemensS7Source extends AbstractSiemensS7Source {

	private final Logger logger = LoggerFactory.getLogger(GenericSiemensS7Source.class);

	/**
	 * Order must match the constructor's _registers array, since both are indexed by the same i.
	 */
	private static final String[] REGISTERS = new String[]{ "beanTemperature", "exhaustTemperature", "gas" };

	private final int _db;
	private final Storage _storage;

	/**
	 * The bean offset is always present; the exhaust and gas offsets may be null, which skips
	 * them.
	 */
	private final Integer[] _registers;

	public GenericSiemensS7Source(
      MeasurementSourceFactory factory,
      InetAddress ipAddress,
      int slot,
      int db,
      Storage storage,
      int beanTempertureRegister,
      Integer exhaustTemperatureRegister,
      Integer gasRegister) {
		super(factory, ipAddress, slot);

		_db = db;
		_storage = storage;

		_registers = new Integer[] {
        beanTempertureRegister,
        exhaustTemperatureRegister,
        gasRegister
    };
	}

	@Override
	public Map<String, Double> getValues() {
		if (!isReady()) {
			return Collections.emptyMap();
		}
		Map<String, Double> values = new HashMap<>();
		try {
			for (int i = 0; i < _registers.length; i++) {
				if (_registers[i] != null) {
					// Four bytes are read per value whatever the storage format.
					byte[] buffer = new byte[4];
					// 132 is the S7 data block area
					int errorCode = _client.ReadArea(132, _db, _registers[i], buffer.length, buffer);
					handleError(errorCode, buffer);
					double value = _storage.extractS7(buffer);
					values.put(REGISTERS[i], value);
				}
			}
		} catch (Exception ex) {
			logger.error("Error reading from PLC DB {}", _db, ex);
		}
		return values;
	}
}
