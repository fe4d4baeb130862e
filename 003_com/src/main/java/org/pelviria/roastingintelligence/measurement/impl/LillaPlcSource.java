/*
 * Reads four temperatures from a Siemens S7 PLC on slot 0. One 16-byte read of DB 100 holds floats
 * at bytes 0, 4, 8 and 12, which are stored as read, with no unit conversion. A nonzero read code
 * or any exception returns the values gathered so far, usually an empty map.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.sourceforge.snap7.moka7.S7;

import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LillaPlcSource extends AbstractSiemensS7Source {

	private final Logger logger = LoggerFactory.getLogger(LillaPlcSource.class);

	private static final int SLOT = 0;

	private static final int DB = 100;

	private static final int LENGTH = 16;

	public LillaPlcSource(MeasurementSourceFactory factory, InetAddress ipAddress) {
		super(factory, ipAddress, SLOT);
	}

	@Override
	public Map<String, Double> getValues() {
		if (!isReady())
			return Collections.emptyMap();
		Map<String, Double> values = new HashMap<>();
		try {
			byte buffer[] = new byte[LENGTH];
			int ret;
			// The client is held under this object's lock only for the read itself, not for
			// decoding.
			synchronized (this) {
				ret = _client.ReadArea(S7.S7AreaDB, DB, 0, LENGTH, buffer);
			}
			handleError(ret, buffer);
			if (ret != 0)
				return values;

			float exhaustTemperature = S7.GetFloatAt(buffer, 8);
			values.put("exhaustTemperature", (double) exhaustTemperature);
			float beanTemperature = S7.GetFloatAt(buffer, 0);
			values.put("beanTemperature", (double) beanTemperature);
			float burnerTemperature = S7.GetFloatAt(buffer, 4);
			values.put("burnerTemperature", (double) burnerTemperature);
			float stackTemperature = S7.GetFloatAt(buffer, 12);
			values.put("stackTemperature", (double) stackTemperature);
		} catch (Exception ex) {
			logger.error("Error reading from Lilla PLC DB {}", DB, ex);
		}
		return values;
	}
}
