/*
 * Reads and writes a Giesen roaster PLC over the S7 protocol. getValues reads 38 bytes of
 * measurements from data block 4, starting at byte 6, then 10 bytes of setpoints from data block
 * 2, starting at byte 10. setValue writes one setpoint as a 16-bit word into data block 2 and
 * reads it back to confirm, trying up to three times. getVersion reads a version word from data
 * block 4, and checkVersion rejects PLCs older than 5.40. configure only records requested channel
 * names; getValues returns every value regardless. Each client call runs inside
 * synchronized(this), so threads do not interleave on the client.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.sourceforge.snap7.moka7.S7;

import org.apache.commons.lang3.ArrayUtils;
import org.pelviria.roastingintelligence.measurement.CheckableSource;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.util.Messages;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GiesenPlcSource extends AbstractSiemensS7Source implements MeasurementReaderWriter, CheckableSource {

	private final Logger logger = LoggerFactory.getLogger(GiesenPlcSource.class);

	/**
	 * checkVersion rejects any PLC reporting a lower version.
	 */
	public static final Version NON_LEGACY_VERSION = new Version("5.40");

	public static final String[] SUPPORTED_CHANNELS = new String[] {
      "exhaustTemperatureControl",
      "gasControl",
      "drumPressureControl",
      "drumSpeedControl",
      "exhaustTemperature",
      "beanTemperature",
      "gas",
      "drumPressure",
      "drumSpeed",
      "otherTemperature"
  };
	public static final String BUZZER_REMOTE = "buzzer-remote";
	public static final Unit[] UNITS = new Unit[] { Unit.CELSIUS, Unit.PERCENT, Unit.PASCAL, Unit.HZ };
	private static final int DB2 = 2;
	private static final int DB4 = 4;

	/**
	 * Covers the floats at relative offsets 0, 4 and 30 and the shorts at 12, 14 and 16; the float
	 * at 30 ends at byte 33, inside the 38 bytes.
	 */
	private static final int LENGTH = 38;

	private static final double AUTO_MODE_VALUE = -1.0;

	/**
	 * Replaced by each configure call and returned directly by getConfiguredChannels.
	 */
	private final HashSet<String> configuredValues = new HashSet<>();

	private final Unit _drumSpeedUnit;

	public GiesenPlcSource(MeasurementSourceFactory factory, InetAddress ipAddress, Unit drumSpeedUnit) {
		super(factory, ipAddress);
		_drumSpeedUnit = drumSpeedUnit;
	}

	/**
	 * Returns Integer.MIN_VALUE when the read reports a nonzero error code and handleError does
	 * not throw.
	 */
	public int getVersion() throws IOException {
		byte[] buffer = new byte[2];
		int errorCode;
		synchronized (this) {
			// 132 is the S7 data block area
			errorCode = _client.ReadArea(132, DB4, 2, buffer.length, buffer);
		}
		handleError(errorCode, buffer);
		if (errorCode != 0) {
			return Integer.MIN_VALUE;
		}
		// Signed 16-bit word, e.g. 540 for version 5.40.
		return S7.GetShortAt(buffer, 0);
	}

	@Override
	public Double getMinValue(String field) {
		switch (field) {
		case "gasControl":
			return 0d;
		case "drumPressureControl":
			return 80d;
		case "drumSpeedControl":
			// The RPM limits are 50 to 87; any other unit gets 35 to 60. The int 50 is promoted to
			// double by the conditional.
			return Unit.RPM.equals(_drumSpeedUnit) ? 50 : 35d;
		}
		return null;
	}

	@Override
	public Double getMaxValue(String field) {
		switch (field) {
		case "gasControl":
			return 100d;
		case "drumPressureControl":
			return 180d;
		case "drumSpeedControl":
			return Unit.RPM.equals(_drumSpeedUnit) ? 87d : 60d;
		}
		return null;
	}

	@Override
	public void setValue(final String field, Double newValue) {
		// One reconnect attempt before giving up.
		if (!isReady()) {
			open();
			if (!isReady()) {
				logger.error("Failed to write gas value because connecting failed");
				return;
			}
		}
		try {
			// Setpoints start at byte 10 of DB2: exhaust +0, gas +4, drum pressure +6, drum speed
			// +8, the same layout getValues reads back.
			int offset = 10;
			if ("exhaustTemperatureControl".equals(field)) {
				offset += 0;
			} else if ("gasControl".equals(field)) {
				logger.info("Will be writing gasControl value: {}", newValue);
				offset += 4;
				// The PLC stores the gas control value offset by +1; it is subtracted again when reading
				newValue++;
			} else if ("drumPressureControl".equals(field)) {
				offset += 6;
			} else if ("drumSpeedControl".equals(field)) {
				offset += 8;
			} else {
				throw new IllegalArgumentException("Field not supported!");
			}


			byte[] buffer = new byte[2];

			// The value is truncated toward zero into a 16-bit word.
			S7.SetShortAt(buffer, 0, newValue.intValue());
			boolean writeSuccessful = false;
			// Write and read back up to three times until the PLC holds the written value
			for (int i = 0; !writeSuccessful && (i < 3); i++) {
				int errorCode;
				synchronized (this) {
					// The lock covers a single client call, not the whole write and read-back
					// pair.
					errorCode = _client.WriteArea(132, DB2, offset, buffer.length, buffer);
				}
				handleError(errorCode, buffer);


				byte[] readBuffer = new byte[2];
				synchronized (this) {
					errorCode = _client.ReadArea(132, DB2, offset, buffer.length, readBuffer);
				}
				handleError(errorCode, buffer);
				double readValue = S7.GetShortAt(readBuffer, 0);
				writeSuccessful = newValue == readValue;
				if (!writeSuccessful) {
					logger.warn("Failed attempts to write gas control value: {}", i + 1);
					if (i == 2) {
					    // subtract the offset again so the intended value is logged
						logger.error("Could not write gas control value: {}", newValue-1);
					}
				}
			}
		} catch (Exception ex) {
			logger.error("Error writing to PLC", ex);
		}
	}

	/**
	 * Unsupported names are logged and dropped, so the set holds only entries from
	 * SUPPORTED_CHANNELS.
	 */
	@Override
	public void configure(Collection<Channel> channels) {
		configuredValues.clear();
		for (Channel channel : channels) {
			if (ArrayUtils.contains(SUPPORTED_CHANNELS, channel.getName())) {
				configuredValues.add(channel.getName());
			} else {
				logger.warn("Measure not supported by Giesen source: {}", channel.getName());
			}
		}
	}

	@Override
	public Set<String> getConfiguredChannels() {
		return configuredValues;
	}


	@Override
	public Map<String, Double> getValues() {
		if (!isReady()) {
			return Collections.emptyMap();
		}
		Map<String, Double> values = new HashMap<>();
		try {
			byte[] buffer = new byte[LENGTH];
			int errorCode;
			synchronized (this) {
				errorCode = _client.ReadArea(132, DB4, 6, LENGTH, buffer);
			}
			handleError(errorCode, buffer);
			// If the DB4 read fails, an empty map is returned and DB2 is not read.
			if (errorCode != 0) {
				return values;
			}
			float airTemperature = S7.GetFloatAt(buffer, 0);
			values.put("exhaustTemperature", (double)airTemperature);

			float beanTemperature = S7.GetFloatAt(buffer, 4);
			values.put("beanTemperature", (double)beanTemperature);

			int gas = S7.GetShortAt(buffer, 12);
			values.put("gas", (double)gas);

			double drumPressure = S7.GetShortAt(buffer, 14);
			values.put("drumPressure", drumPressure);

			int drumSpeed = S7.GetShortAt(buffer, 16);
			values.put("drumSpeed", (double)drumSpeed);

			float beanIrTemperature = S7.GetFloatAt(buffer, 30);
			// A reading of exactly 0 is left out of the map.
			if (beanIrTemperature != 0) {
				values.put("otherTemperature", (double)beanIrTemperature);
			}
		} catch (Exception ex) {
			logger.error("Error reading from PLC DB 4", ex);
		}
		try {
			byte[] buffer = new byte[10];
			int errorCode;
			synchronized (this) {
				// This data block contains the setpoints we write to the PLC
				errorCode = _client.ReadArea(132, DB2, 10, buffer.length, buffer);
			}
			handleError(errorCode, buffer);
			// If the DB2 read fails, only the DB4 measurements are returned.
			if (errorCode != 0) {
				return values;
			}

			double exhaustTemperatureControl = S7.GetShortAt(buffer, 0);
			values.put("exhaustTemperatureControl", exhaustTemperatureControl);


			// Undoes the +1 that setValue adds, e.g. a stored 51 reads back as 50.
			double gasControl = S7.GetShortAt(buffer, 4) - 1;

			values.put("gasControl", gasControl);
			double drumPressureControl = S7.GetShortAt(buffer, 6);
			values.put("drumPressureControl", drumPressureControl);
			double drumSpeedControl = S7.GetShortAt(buffer, 8);
			values.put("drumSpeedControl", drumSpeedControl);
		} catch (Exception ex) {
			logger.error("Error reading from PLC DB 2", ex);
		}
		return values;
	}

	@Override
	public String checkVersion(Collection<Channel> channels) {
		int plcVersionNr = 0;
		Version version = null;
		try {
			// A word of 540 becomes 540 / 100 = 5 and 540 % 100 = 40, giving "5.40".
			plcVersionNr = getVersion();
			// The version number is encoded as major * 100 + minor
			version = new Version(String.format("%d.%d", plcVersionNr / 100, plcVersionNr % 100));
		} catch (Exception ex) {
			logger.error("Error checking Giesen PLC version", ex);
		}
		// A non-null return is a translated rejection message. Null means the PLC is accepted,
		// which includes the case where the version could not be read.
		if ((version != null) && (version.compareTo(NON_LEGACY_VERSION) < 0)) {
			logger.warn("{}: Version {} (< {}) not supported!", getClass().getSimpleName(), version, NON_LEGACY_VERSION);
			return Messages.m_("{0}: Version {1} (< {2}) not supported!", Messages.m_(getFactory().getClass().getSimpleName()), version, NON_LEGACY_VERSION);
		}
		if (version != null) {
			logger.info("Connected to Giesen PLC version {}", version);
		} else {
			logger.info("Connected to Giesen PLC {}", plcVersionNr);
		}
		return null;
	}
}
