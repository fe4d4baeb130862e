/*
 * Reads roaster measurements from a Siemens S7 PLC and, on the newer data layout, writes airflow,
 * gas and drum speed set points back to it. checkVersion must run first: it detects the layout
 * through getVersion and stores it, and getValues takes the version 2 path for any stored value
 * other than VERSION1. When configure has found a control channel, getValues also reads the status
 * byte, records whether remote control is active and refreshes the keep-alive bit. setValue
 * refuses to write until such a reading has seen remote control activated.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.sourceforge.snap7.moka7.S7;
import net.sourceforge.snap7.moka7.S7Client;

import org.apache.commons.io.IOUtils;
import org.pelviria.roastingintelligence.measurement.CheckableSource;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.util.NanoTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KirschUndMausserPlcSource extends AbstractSiemensS7Source implements MeasurementReaderWriter,
		CheckableSource {

	/**
	 * The two PLC data layouts; only VERSION2 carries set points and the remote control status
	 * byte.
	 */
	public enum KirschUndMausserVersion {
		VERSION1, VERSION2;
	}

	private final Logger logger = LoggerFactory.getLogger(KirschUndMausserPlcSource.class);
	private static final int DB_V1 = 100;
	private static final int DB_V2 = 200;
	/**
	 * Start byte of the version 2 block in DB_V2, so buffer index i is DB byte OFFSET + i;
	 * buffer[102] is therefore DB byte 116, the byte the keep-alive write targets.
	 */
	private static final int OFFSET = 14;
	/**
	 * Absolute DB_V2 byte addresses of the set points; getValues reads the same words at buffer
	 * indices 50, 58 and 66, since 14 + 50 = 64, 14 + 58 = 72 and 14 + 66 = 80.
	 */
	private static final int AIRFLOW_CONTROL_OFFSET = 64;
	private static final int GAS_CONTROL_OFFSET = 80;
	private static final int DRUM_SPEED_CONTROL_OFFSET = 72;
	private static final int RETRIES_WRITE = 2;
	/**
	 * In seconds; getValues multiplies it by 1000, so the keep-alive is rewritten once 11000 ms
	 * have passed.
	 */
	private static final int KEEP_ALIVE_INTERVAL = 11;
	private final HashSet<String> _channelNames = new HashSet<>();
	/**
	 * Milliseconds of the last keep-alive write; the initial 0 makes the first reading with
	 * controls enabled write at once.
	 */
	private volatile long _lastKeepAlive = 0;
	private boolean _controlsEnabled = false;
	/**
	 * Set only from bit 1 of the status byte in getValues, so it stays false until a version 2
	 * reading with controls enabled has seen the bit.
	 */
	private boolean _remoteControlActivated = false;
	private KirschUndMausserVersion _version;
	private Unit _temperatureUnit;

	public KirschUndMausserPlcSource(MeasurementSourceFactory factory, InetAddress ipAddress, Unit temperatureUnit) {
		super(factory, ipAddress);
		_temperatureUnit = temperatureUnit;
	}

	/**
	 * Reads the first 16 bytes of DB_V2: a 10-character serial number, then the software version
	 * short at byte 10 and the interface version short at byte 12. Both thresholds must hold, e.g.
	 * interface 100 with software 330 gives VERSION2, but interface 100 with software 329 gives
	 * VERSION1. Returns null when not connected, on an exception, or on any read error code other
	 * than 10.
	 */
	public KirschUndMausserVersion getVersion() {
		if (!isReady())
			return null;
		byte buffer[] = new byte[16];
		int ret = _client.ReadArea(S7.S7AreaDB, DB_V2, 0, buffer.length, buffer);
		try {
			if (ret == 0) {
				String serialNr = S7.GetStringAt(buffer, 0, 10);
				int softwareVersion = S7.GetShortAt(buffer, 10);
				int interfaceVersion = S7.GetShortAt(buffer, 12);
				logger.info("Connection established: {}, {}, {}", serialNr, softwareVersion, interfaceVersion);
				return (interfaceVersion >= 100 && softwareVersion >= 330) ? KirschUndMausserVersion.VERSION2
						: KirschUndMausserVersion.VERSION1;
			} else {
				logger.error("Error reading from Siemens PLC: {} - {}.", ret, S7Client.ErrorText(ret));
				if (ret != 10) // error 10 is taken as a version 1 PLC
					return null;
				else
					return KirschUndMausserVersion.VERSION1;
			}
		} catch (Exception ex) {
			logger.error("Error reading version from PLC DB {}", DB_V2, ex);
			return null;
		}
	}

	/**
	 * Version 1 layout: floats at bytes 0, 4 and 8, and shorts at 16, 18, 22, 28 and 30.
	 * Temperatures are converted to the configured unit, as in the version 2 path. On failure the
	 * map holds only the values read before the exception.
	 */
	public Map<String, Double> getValuesV1() {
		Map<String, Double> values = new HashMap<>();
		try {
			byte buffer[] = new byte[32];
			int ret = _client.ReadArea(S7.S7AreaDB, DB_V1, 0, buffer.length, buffer);
			handleError(ret, buffer);
			float inlet = S7.GetFloatAt(buffer, 0);
			values.put("inletTemperature", getDoubleValue(inlet));
			float bean = S7.GetFloatAt(buffer, 4);
			values.put("beanTemperature", getDoubleValue(bean));
			float exhaust = S7.GetFloatAt(buffer, 8);
			values.put("exhaustTemperature", getDoubleValue(exhaust));
			int value = S7.GetShortAt(buffer, 16);
			// Version 1 pressures are scaled by 100, so a raw 7 becomes 700.0; the version 2 path
			// stores them unscaled.
			values.put("gasPressure", value * 100.0);
			value = S7.GetShortAt(buffer, 18);
			values.put("drumPressure", value * 100.0);
			value = S7.GetShortAt(buffer, 22);
			values.put("drumSpeed", (double) value);
			value = S7.GetShortAt(buffer, 28);
			values.put("gas", (double) value);
			value = S7.GetShortAt(buffer, 30);
			values.put("airflow", (double) value);
			return values;
		} catch (Exception ex) {
			logger.error("Error reading from PLC DB {}", DB_V1, ex);
			return values;
		}
	}

	/**
	 * Returns the float unchanged unless the configured unit is Fahrenheit, so a null unit also
	 * leaves it as read; only Fahrenheit converts from Celsius through BigDecimal.
	 */
	private double getDoubleValue(float temperature) {
		// PLC values are always stored in Celsius
		if (!Unit.FAHRENHEIT.equals(_temperatureUnit))
			return temperature;
		else
			return Unit.FAHRENHEIT.from(BigDecimal.valueOf(temperature), Unit.CELSIUS).doubleValue();
	}

	@Override
	public synchronized Map<String, Double> getValues() {
		if (!isReady())
			return Collections.emptyMap();
		// The version 1 path never updates _remoteControlActivated and never writes the
		// keep-alive.
		if (KirschUndMausserVersion.VERSION1.equals(_version)) // get values for V1
			return getValuesV1();
		byte buffer[] = new byte[103];
		Map<String, Double> values = new HashMap<>();
		try {
			int ret = _client.ReadArea(S7.S7AreaDB, DB_V2, OFFSET, buffer.length, buffer);
			handleError(ret, buffer);
			float inlet = S7.GetFloatAt(buffer, 0);
			values.put("inletTemperature", getDoubleValue(inlet));
			float bean = S7.GetFloatAt(buffer, 4);
			values.put("beanTemperature", getDoubleValue(bean));
			float exhaust = S7.GetFloatAt(buffer, 8);
			values.put("exhaustTemperature", getDoubleValue(exhaust));
			int value = S7.GetShortAt(buffer, 28);
			values.put("drumPressure", (double) value);
			value = S7.GetShortAt(buffer, 30);
			values.put("gasPressure", (double) value);
			value = S7.GetShortAt(buffer, 50);
			values.put("airflowControl", (double) value);
			value = S7.GetShortAt(buffer, 52);
			values.put("airflow", (double) value);
			value = S7.GetShortAt(buffer, 58);
			values.put("drumSpeedControl", (double) value);
			// Both keys get the word at buffer index 58, which is DB byte 72, the drum speed set
			// point.
			values.put("drumSpeed", (double) value);
			value = S7.GetShortAt(buffer, 66);
			values.put("gasControl", (double) value);
			value = S7.GetShortAt(buffer, 68);
			values.put("gas", (double) value);
		} catch (Exception ex) {
			logger.error("Error reading from PLC DB {}", DB_V2, ex);
			return values;
		}
		if (!_controlsEnabled)
			return values;
		try {
			byte status = buffer[102]; // read status byte
			// bit 0: ready for trigger, bit 1: remote control is activated
			boolean readyForTrigger = (status & 1) == 1;
			_remoteControlActivated = (status >> 1 & 1) == 1;
			long now = NanoTime.currentTimeMillis();
			// send keep alive (readyForTrigger status byte)!
			if (!readyForTrigger || now - _lastKeepAlive >= KEEP_ALIVE_INTERVAL * 1000) {
				byte keepAlive[] = { status };
				S7.SetBitAt(keepAlive, 0, 0, true); // set readyForTrigger=true
				synchronized (this) {
					int ret = _client.WriteArea(S7.S7AreaDB, DB_V2, 116, keepAlive.length, keepAlive);
					handleError(ret, keepAlive);
				}
				_lastKeepAlive = NanoTime.currentTimeMillis();
			}
		} catch (IOException ex) {
			logger.error("Error activating remote control", ex);
		}

		return values;
	}

	@Override
	public Double getMinValue(String channelName) {
		switch (channelName) {
		case "airflowControl":
		case "drumSpeedControl":
			return 25.0;
		case "gasControl":
			return 0.0;
		default:
			return null;
		}
	}

	@Override
	public Double getMaxValue(String channelName) {
		switch (channelName) {
		case "airflowControl":
			return 100.0;
		case "gasControl":
			return 100.0;
		case "drumSpeedControl":
			return 60.0;
		default:
			return null;
		}
	}

	@Override
	public void setValue(String channelName, Double value) {
		if (!"gasControl".equals(channelName) && !"airflowControl".equals(channelName)
				&& !"drumSpeedControl".equals(channelName))
			throw new IllegalArgumentException("Field not supported: " + channelName);
		if (!_remoteControlActivated) { // do not allow to set values when remote control is not activated!
			logger.info("Cannot write {} value {}. Remote control not activated", channelName, value);
			return;
		}
		if (!isReady()) {
			open();
			if (!isReady()) {
				logger.error("Failed to write {} value because connecting failed", channelName);
				return;
			}
		}
		try {
			int dbOffset = "gasControl".equals(channelName) ? GAS_CONTROL_OFFSET : AIRFLOW_CONTROL_OFFSET; // default airflow_control
			switch (channelName) {
			case "airflowControl":
				dbOffset = AIRFLOW_CONTROL_OFFSET;
				break;
			case "drumSpeedControl":
				dbOffset = DRUM_SPEED_CONTROL_OFFSET;
				break;
			default:
				dbOffset = GAS_CONTROL_OFFSET;
			}
			int ret;
			// tries up to RETRIES_WRITE + 1 times to write the control value and reads it back
			for (int attempt = 0, success = 0; success == 0 // !success
					&& attempt <= RETRIES_WRITE; attempt++) {
				byte bytes[] = new byte[2];
				// Only the integer part is sent, e.g. 42.9 is written as 42.
				S7.SetShortAt(bytes, 0, value.intValue());
				synchronized (this) {
					ret = _client.WriteArea(S7.S7AreaDB, DB_V2, dbOffset, bytes.length, bytes);
				}
				handleError(ret, bytes);
				// check success!
				byte[] ret_bytes = new byte[2];
				synchronized (this) {
					ret = _client.ReadArea(S7.S7AreaDB, DB_V2, dbOffset, bytes.length, ret_bytes);
				}
				handleError(ret, bytes);
				double retValue = S7.GetShortAt(ret_bytes, 0);
				// The read-back short is compared exactly with the requested double; a mismatch
				// leads to another attempt, and the loop stops at the first match.
				success = value.doubleValue() == retValue ? 1 : 0;
				if (success == 0) { // was not successful
					logger.warn("Failed attempts to write {} value: {}", channelName, (attempt + 1));
					// this is the last attempt without success!
					if (attempt == RETRIES_WRITE)
						logger.error("Could not write {} value: {}", channelName, value);
				}
			}
		} catch (Exception ex) {
			logger.error("Error writing to PLC", ex);
		}
	}

	@Override
	public synchronized void configure(Collection<Channel> channels) {
		_channelNames.clear();
		_controlsEnabled = false;
		for (Channel channel : channels) {
			_channelNames.add(channel.getName());
			if ("gasControl".equals(channel.getName()) || "airflowControl".equals(channel.getName())
					|| "drumSpeedControl".equals(channel.getName()))
				_controlsEnabled = true;
		}
	}

	@Override
	public Set<String> getConfiguredChannels() {
		// Returns the field itself, so a later configure call changes the set that callers already
		// hold.
		return _channelNames;
	}

	@Override
	public String checkVersion(Collection<Channel> channels) {
		// The detected version is stored even when null, and on null the source is closed quietly
		// and null returned. For VERSION1, any channel whose name ends in Control or control after
		// at least one character yields the error text; null otherwise means no problem was found.
		KirschUndMausserVersion version = getVersion();
		_version = version;
		if (version == null) {
			logger.error("Error checking Kirsch+Mausser PLC version");
			IOUtils.closeQuietly(this);
			return null;
		}
		logger.error("Detected Kirsch+Mausser PLC {}", _version);
		if (KirschUndMausserVersion.VERSION1.equals(version)
				&& channels.stream().filter(c -> c.getName().matches(".+[cC]ontrol")).findAny()
				.isPresent())
			return "PLC version does not support controls. Disable the control measurements in the machine preferences.";
		else
			return null;
	}

	@Override
	public boolean isValid(String channelName, Double value) {
		// Pressure channels are accepted whatever their value; every other channel goes through
		// the parent check.
		if ("drumPressure".equals(channelName) || "gasPressure".equals(channelName))
			return true;
		else
			return super.isValid(channelName, value);
	}

}
