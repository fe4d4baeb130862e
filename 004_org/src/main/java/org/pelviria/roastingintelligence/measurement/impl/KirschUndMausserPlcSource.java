/*
 * Reads roaster measurements from a Siemens S7 PLC through the moka7 client and, on newer
 * firmware, writes control setpoints back. getVersion, called through checkVersion, picks the data
 * block layout: VERSION1 reads DB 100 and VERSION2 reads DB 200. While _version is still null,
 * getValues takes the DB 200 path. configure decides whether controls are enabled. With controls
 * enabled, each DB 200 read also sends a keep-alive and records whether the PLC granted remote
 * control. setValue writes only after such a read has seen the granted bit.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.sourceforge.snap7.moka7.S7;
import net.sourceforge.snap7.moka7.S7Client;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.CheckableSource;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.util.NanoTime;

public class KirschUndMausserPlcSource extends AbstractSiemensS7Source
		implements MeasurementReaderWriter, CheckableSource {

	/**
	 * VERSION2 means the PLC reports interface version 100 or more and software version 330 or
	 * more, so the DB 200 layout can be read. Anything else, including a failed read, is VERSION1.
	 */
	public enum KirschUndMausserVersion {
		VERSION1, VERSION2
	}
	
	private static final Log _log = LogFactory.getLog(KirschUndMausserPlcSource.class);
	
	private static final int DB_V1 = 100; // read-only
	
	private static final int DB_V2 = 200; // read-write
	/**
	 * Start of the measurement block in DB 200. Buffer indices in getValues are relative to it, so
	 * buffer index 102 is DB byte 14 + 102 = 116, the same byte the keep-alive write targets.
	 */
	private static final int OFFSET = 14;
	
	/**
	 * The control offsets are absolute DB 200 bytes and match the read-back positions in
	 * getValues: airflowControl at buffer 50 is byte 64, drumSpeedControl at 58 is byte 72, and
	 * gasControl at 66 is byte 80.
	 */
	private static final int AIRFLOW_CONTROL_OFFSET = 64;
	
	private static final int GAS_CONTROL_OFFSET = 80;
	
	private static final int DRUM_SPEED_CONTROL_OFFSET = 72;
	
	/**
	 * With 0, the loop in setValue (i <= RETRIES_WRITE) makes exactly one write attempt.
	 */
	private static final int RETRIES_WRITE = 0;
	
	/**
	 * In seconds; getValues multiplies it by 1000 to compare against milliseconds.
	 */
	private static final int KEEP_ALIVE_INTERVAL = 11;
	
	// Names of the configured channels:
	private final HashSet<String> _channelNames = new HashSet<>();
	
	// Time of the last keep alive signal in milliseconds:
	private volatile long _lastKeepAlive = 0;
	
	/**
	 * Set by configure when any control channel is configured; getValues touches the status byte
	 * only when this is true.
	 */
	private boolean _controlsEnabled = false;
	
	/**
	 * Refreshed from bit 1 of DB byte 116 on each DB 200 read while controls are enabled; setValue
	 * does nothing while it is false.
	 */
	private boolean _remoteControlActivated = false;

	/**
	 * Null until getVersion runs on a ready connection.
	 */
	private KirschUndMausserVersion _version;
	
	public KirschUndMausserPlcSource(MeasurementSourceFactory factory, InetAddress ipAddress) {
		super(factory, ipAddress);
	}
	
	/**
	 * Returns null without touching _version when not connected. Otherwise reads the first 16
	 * bytes of DB 200: a 10-character serial at 0, the software version short at 10 and the
	 * interface version short at 12. For example, interface 100 with software 330 gives VERSION2,
	 * and software 329 gives VERSION1.
	 */
	public KirschUndMausserVersion getVersion() {
		if (!isReady()) {
			return null;
		}
		
		byte[] buffer = new byte[16];
		int errorCode = _client.ReadArea(S7.S7AreaDB, DB_V2, 0, buffer.length, buffer);

		try {
			if (errorCode != 0) { 
				throw new IOException(String.format("Error reading from Siemens PLC: %s - %s",
						errorCode, S7Client.ErrorText(errorCode)));
			}
			
			String serialNr = S7.GetStringAt(buffer, 0, 10);
			int softwareVersion = S7.GetShortAt(buffer, 10);
			int interfaceVersion = S7.GetShortAt(buffer, 12);
			
			_log.info(String.format("Connection established: %s, %d, %d",
					serialNr, softwareVersion, interfaceVersion));
			
			/*
			 * Allows reading from interface (DB 200): interface version >= V1.0 &&
			 * software version >= V3.30
			 */

			_version = interfaceVersion >= 100 && softwareVersion >= 330 ? 
					KirschUndMausserVersion.VERSION2 : KirschUndMausserVersion.VERSION1;
		}
		catch (Exception ex) {
			_log.error("Error reading version from PLC DB 200", ex);
			// Falling back to VERSION1 makes getValues read the DB 100 layout and hides the
			// configured channels.
			_version = KirschUndMausserVersion.VERSION1;
		}
		
		return _version;
	}
	
	/**
	 * Reads 32 bytes of DB 100 from offset 0: floats at 0, 4 and 8, and shorts elsewhere. Both
	 * pressures are multiplied by 100, so a raw 12 becomes 1200.0, while the DB 200 layout keeps
	 * them unscaled. On an error the entries put before the failure are still returned.
	 */
	public Map<String, Double> getValuesV1() {
		Map<String, Double> values = new HashMap<>();

		try {
			byte[] buffer = new byte[32];
			int errorCode = _client.ReadArea(S7.S7AreaDB, DB_V1, 0, buffer.length, buffer);

			handleError(errorCode, buffer);
			
			float inletTemperature = S7.GetFloatAt(buffer, 0);
			values.put("inletTemperature", (double) inletTemperature);

			float beanTemperature = S7.GetFloatAt(buffer, 4);
			values.put("beanTemperature", (double) beanTemperature);
			
			float exhaustTemperature = S7.GetFloatAt(buffer, 8);
			values.put("exhaustTemperature", (double) exhaustTemperature);

			int gasPressure = S7.GetShortAt(buffer, 16);
			values.put("gasPressure", gasPressure * 100.0);

			int drumPressure = S7.GetShortAt(buffer, 18);
			values.put("drumPressure", drumPressure * 100.0);

			int drumSpeed = S7.GetShortAt(buffer, 22);
			values.put("drumSpeed", (double) drumSpeed);

			int gas = S7.GetShortAt(buffer, 28);
			values.put("gas", (double) gas);

			int airflow = S7.GetShortAt(buffer, 30);
			values.put("airflow", (double) airflow);
		}
		catch (Exception ex) {
			_log.error("Error reading from PLC DB " + DB_V1, ex);
		}
		
		_log.info(values.get("beanTemperature"));
		
		return values;
	}
	
	/**
	 * Returns an empty map when not connected and delegates to getValuesV1 only for VERSION1. A
	 * null version uses DB 200. A read error returns the partial map and skips the keep-alive
	 * step.
	 */
	@Override
	public synchronized Map<String, Double> getValues() {
		if (!isReady()) {
			return Collections.emptyMap();
		}
		
		if (KirschUndMausserVersion.VERSION1.equals(_version)) {
			return getValuesV1();
		}
		
		// 103 bytes cover buffer indices 0 to 102, the last one being the status byte used below.
		byte[] buffer = new byte[103];
		Map<String, Double> values = new HashMap<>();
		
		try {
			int errorCode = _client.ReadArea(S7.S7AreaDB, DB_V2, OFFSET, buffer.length, buffer);

			handleError(errorCode, buffer);
			
			float inletTemperature = S7.GetFloatAt(buffer, 0);
			values.put("inletTemperature", (double) inletTemperature);
			
			float beanTemperature = S7.GetFloatAt(buffer, 4);
			values.put("beanTemperature", (double) beanTemperature);

			float exhaustTemperature = S7.GetFloatAt(buffer, 8);
			values.put("exhaustTemperature", (double) exhaustTemperature);
			
			int drumPressure = S7.GetShortAt(buffer, 28);
			values.put("drumPressure", (double) drumPressure);
			
			int gasPressure = S7.GetShortAt(buffer, 30);
			values.put("gasPressure", (double) gasPressure);
			
			int airflowControl = S7.GetShortAt(buffer, 50);
			values.put("airflowControl", (double) airflowControl);
			
			int airflow = S7.GetShortAt(buffer, 52);
			values.put("airflow", (double) airflow);
			
			int drumSpeedControl = S7.GetShortAt(buffer, 58);
			values.put("drumSpeedControl", (double) drumSpeedControl);
			
			int drumSpeed = S7.GetShortAt(buffer, 60);
			values.put("drumSpeed", (double) drumSpeed);
			
			int gasControl = S7.GetShortAt(buffer, 66);
			values.put("gasControl", (double) gasControl);
			
			int gas = S7.GetShortAt(buffer, 68);
			values.put("gas", (double) gas);
		}
		catch (Exception ex) {
			_log.error("Error reading from PLC DB " + DB_V2, ex);
			return values;
		}
		
		// When controls are enabled, a keep-alive signal is sent
		// at most every KEEP_ALIVE_INTERVAL seconds while remote control is requested.
		if (!_controlsEnabled) {
			return values;
		}
		
		try {
			// Bit 0 is the request bit described below, and bit 1 is read as "remote control
			// activated".
			byte bitRegister = buffer[102];
			boolean isRemoteControlRequested = (bitRegister & 0x1) == 1;
			_remoteControlActivated = (bitRegister >> 1 & 0x1) == 1;
			
			long now = NanoTime.currentTimeMillis();
			// Writes at once when the request bit is clear. Otherwise it writes only after 11000
			// ms have passed. With the last write at t=0 and the bit set, a read at 5000 ms skips
			// and a read at 11000 ms writes.
			if (!isRemoteControlRequested || now - _lastKeepAlive >= KEEP_ALIVE_INTERVAL * 1000) {
				// Bit 0 is the "keep alive, request to take over remote control"
				byte[] writeBuffer = { bitRegister };
				S7.SetBitAt(writeBuffer, 0, 0, true);
				
				synchronized(this) {
					int errorCode = _client.WriteArea(
							S7.S7AreaDB, DB_V2, 116, writeBuffer.length, writeBuffer);
					handleError(errorCode, writeBuffer);
				}
				
				// When handleError throws, this is skipped and the timestamp keeps its old value,
				// so the next call tries again.
				_lastKeepAlive = NanoTime.currentTimeMillis();
			}
		}
		catch (IOException ex) {
			_log.error("Error activating remote control", ex);
		}
		
		return values;
	}
	
	/**
	 * Lower limits for the writable controls; any other field has no limit and gets null.
	 */
	@Override
	public Double getMinValue(String field) {
		switch (field) {
			case "gasControl":
				return 0.0;
			case "airflowControl":
			case "drumSpeedControl":
				return 25.0;
			default:
				return null;
		}
	}
	
	/**
	 * Upper limits; drum speed is capped lower than the percentage controls.
	 */
	@Override
	public Double getMaxValue(String field) {
		switch (field) {
			case "gasControl":
			case "airflowControl":
				return 100.0;
			case "drumSpeedControl":
				return 60.0;
			default:
				return null;
		}
	}
	
	/**
	 * Only the three control fields are accepted; any other field throws IllegalArgumentException.
	 * It returns quietly when remote control is not granted, and reopens the connection if needed.
	 * The value is truncated to an int, written as a 16-bit short, read back and compared. For
	 * example, 40.0 writes 40 and reads back 40, which counts as success.
	 */
	@Override
	public void setValue(String field, Double newValue) {
		if (!"gasControl".equals(field) && !"airflowControl".equals(field) &&
				!"drumSpeedControl".equals(field)) {
			throw new IllegalArgumentException("Field not supported: " + field);
		}
		
		if (!_remoteControlActivated) {
			_log.info(String.format("Cannot write %s value %.1f. Remote control not activated",
					field, newValue));
			return;
		}
		
		if (!isReady()) {
			open();
			if (!isReady()) {
				_log.error("Failed to write gas value because connecting failed");
				return;
			}
		}
		
		try {
			int offset = "gasControl".equals(field) ? GAS_CONTROL_OFFSET : AIRFLOW_CONTROL_OFFSET;
			// The switch decides the final offset; the default branch covers gasControl.
			switch (field) {
				case "airflowControl":
					offset = AIRFLOW_CONTROL_OFFSET;
					break;
				case "drumSpeedControl":
					offset = DRUM_SPEED_CONTROL_OFFSET;
					break;
				default:
					offset = GAS_CONTROL_OFFSET;
					break;
			}
			
			boolean writeSuccessful = false;
			
			for (int i = 0; !writeSuccessful && i <= RETRIES_WRITE; i++) {
				byte[] buffer = new byte[2];
				S7.SetShortAt(buffer, 0, newValue.intValue());
		
				// Writing to the PLC:
				int errorCode;
				// Locking on this keeps the write from interleaving with the synchronized
				// getValues on the shared client.
				synchronized (this) {
					errorCode = _client.WriteArea(S7.S7AreaDB, DB_V2, offset, buffer.length, buffer);
				}

				handleError(errorCode, buffer);
				
				// Read back the written value to confirm:
				byte[] readBuffer = new byte[2];
				synchronized (this) {
					errorCode = _client.ReadArea(S7.S7AreaDB, DB_V2, offset, buffer.length, readBuffer);
				}
				
				handleError(errorCode, buffer);
				
				double readValue = S7.GetShortAt(readBuffer, 0);
				// Exact comparison of the requested double with the short read back from the PLC.
				writeSuccessful = newValue.doubleValue() == readValue;
				
				if (!writeSuccessful) {
					_log.warn(String.format("Failed attempts to write %s value: %d", field, i + 1));
					if (i == RETRIES_WRITE) {
						_log.error(String.format("Could not write %s value: %.1f", field, newValue));
					}
				}
			}
		}
		catch (Exception ex) {
			_log.error("Error writing to PLC", ex);
		}
	}
	
	/**
	 * Rebuilds the channel set from scratch. Controls are enabled if any channel is gasControl,
	 * airflowControl or drumSpeedControl.
	 */
	@Override
	public synchronized void configure(Collection<Channel> channels) {
		_channelNames.clear();
		_controlsEnabled = false;
		
		for (Channel channel : channels) {
			_channelNames.add(channel.getName());
			
			if ("gasControl".equals(channel.getName()) || "airflowControl".equals(channel.getName()) ||
					"drumSpeedControl".equals(channel.getName())) {
				_controlsEnabled = true;
			}
		}
	}
	
	/**
	 * VERSION1 reports no channels; otherwise it returns the same set that configure clears and
	 * refills.
	 */
	@Override
	public Set<String> getConfiguredChannels() {
		return KirschUndMausserVersion.VERSION1.equals(_version) ? 
				Collections.emptySet() : _channelNames;
	}
	
	/**
	 * Queries the PLC version and returns null when the version cannot be determined. On VERSION1
	 * it returns a message if any channel name ends in "control" or "Control" after at least one
	 * character: "gasControl" matches, "control" alone does not.
	 */
	@Override
	public String checkVersion(Collection<Channel> channels) {
		KirschUndMausserVersion version =  getVersion();
		if (version == null) {
			_log.error("Error checking Kirsch+Mausser PLC version");
			return null;
		}
		
		if (KirschUndMausserVersion.VERSION1.equals(version)) {
			return channels.stream().filter(c -> c.getName().matches(".+[cC]ontrol")).findAny().isPresent() ?
					"PLC version does not support controls. Disable the control measurements in the machine preferences." : null;
		}
		
		return null;
	}
	
}
