/*
 * Reads roaster temperatures over a serial port at 9600 baud using a line-based text protocol.
 * open opens the port and starts a background thread that marks the source ready after a fixed
 * delay. configure turns the chosen channels into requests of up to two channel digits each. For
 * each request, getValues sends a CHAN command, waits for its acknowledgement, then sends READ and
 * parses a three-value reply into ambient plus the two requested channels. configure, getValues,
 * close and the init thread's ready switch all lock the instance, so a read cannot interleave with
 * reconfiguring or closing.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.fazecast.jSerialComm.SerialPort;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;

public class HBRoasterSource extends AbstractMeasurementSource {

	private static final Log _log = LogFactory.getLog(HBRoasterSource.class);

	/**
	 * Milliseconds a semi-blocking read waits for data before returning.
	 */
	private static final int READ_TIMEOUT = 800;
	/**
	 * Milliseconds the init thread waits after opening the port before the source is marked ready.
	 */
	private static final int INIT_TIMEOUT = 5000;
	private static final String LF = "\n";
	private static final byte[] READ_SEQUENCE = ("READ" + LF).getBytes(StandardCharsets.US_ASCII);
	private static final byte[] CHAN_SEQUENCE = "CHAN;".getBytes(StandardCharsets.US_ASCII);


	private final String _serialPortName;
	private SerialPort _serialPort;
	private BufferedReader _inStream;
	private OutputStream _outStream;
	private boolean _ready = false;
	private Double _ambientTemperature;
	/**
	 * Fixed channel names. A name's position plus one is the digit sent in a CHAN request, so
	 * exhaustTemperature is '1' and drumTemperature is '4'.
	 */
	private final List<String> _channels;
	/**
	 * One four-digit ASCII array per CHAN request, rebuilt by configure. Only the first two digits
	 * are ever filled, and '0' means an empty slot.
	 */
	private final List<byte[]> _requests;
	/**
	 * Set by open before the init thread starts, and cleared by close or on an error. It is
	 * volatile because the init thread reads it.
	 */
	private volatile boolean _initializing;


	public HBRoasterSource(MeasurementSourceFactory factory, String serialPortName) {
		super(factory);
		_serialPortName = serialPortName;
		_channels = new ArrayList<String>(4);
		_channels.add("exhaustTemperature");
		_channels.add("inletTemperature");
		_channels.add("beanTemperature");
		_channels.add("drumTemperature");
		_requests = new ArrayList<byte[]>(2);
	}

	public SerialPort getSerialPort() {
		return _serialPort;
	}

	public void setSerialPort(SerialPort serialPort) {
		_serialPort = serialPort;
	}

	public BufferedReader getInStream() {
		return _inStream;
	}

	public void setInStream(BufferedReader inStream) {
		_inStream = inStream;
	}

	public OutputStream getOutStream() {
		return _outStream;
	}

	public void setOutStream(OutputStream outStream) {
		_outStream = outStream;
	}

	public void setReady(boolean ready) {
		_ready = ready;
	}

	@Override
	public boolean isReady() {
		return _ready;
	}

	@Override
	public void open() {
		try {
			// The port is created and given its parameters only once. Later calls reuse it,
			// including a port installed through setSerialPort.
			if (_serialPort == null) {
				_serialPort = SerialPort.getCommPort(_serialPortName);
				_serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, READ_TIMEOUT, 0);
				_serialPort.setComPortParameters(9600, 8, 1, SerialPort.NO_PARITY);
			}
			_log.info("Open port: " + _serialPortName);
			// Skipped while the flag is set, so repeated calls neither open the port again nor
			// start a second init thread.
			if (!_initializing && _serialPort.openPort()) {
				_log.info("Port opened: " + _serialPortName);
				_inStream = new BufferedReader(new InputStreamReader(_serialPort.getInputStream()));
				_outStream = _serialPort.getOutputStream();
				Thread initThread = new Thread("InitThread") {
					@Override
					public void run() {
						try {
							// The flag is set before this thread starts, so calls to open made
							// during the wait skip opening the port again.
							Thread.sleep(INIT_TIMEOUT);
							synchronized (HBRoasterSource.this) {
								// close clears the flag, so a close during the wait keeps the
								// source from becoming ready afterwards.
								if (!_initializing) {
									return;
								}
								_ready = true;
							}
							_log.info("Port initialized");
							fireStatusChanged();
						} catch (Exception ex) {
							_log.error("Error initializing", ex);
							_initializing = false;
							IOUtils.closeQuietly(HBRoasterSource.this);
						}
					}
				};
				_initializing = true;
				initThread.start();
			}
		} catch (Exception e) {
			// Any failure closes the whole source, which resets ready, drops the cached ambient
			// value and notifies listeners.
			_log.error("Error opening serial port", e);
			_initializing = false;
			IOUtils.closeQuietly(this);
		}
	}

	@Override
	public synchronized void configure(Collection<Channel> channels) {

		int requestIndex = 0;
		int channelIndex = 0;

		// Requests are rebuilt from scratch, so each call replaces the previous selection.
		_requests.clear();

		for (Channel channel : channels) {
			// Names outside the fixed list, such as ambientTemperature, are ignored here;
			// getValues takes ambient from every reply anyway.
			if (_channels.contains(channel.getName())) {

				if (_requests.size() <= requestIndex) {
					_requests.add(new byte[] {'0', '0', '0', '0'});
				}

				int channelId = _channels.indexOf(channel.getName());
				if (channelId >= 0 && channelId <= 3) {
					_requests.get(requestIndex)[channelIndex++] = (byte) ('0' + channelId + 1);
				}

				// Two channels fill a request. Example: exhaust, bean and drum give
				// '1','3','0','0' and '4','0','0','0', sent as CHAN;1300 and CHAN;4000.
				if (channelIndex > 1) {
					requestIndex++;
					channelIndex = 0;
				}
			}
		}
	}

	@Override
	public synchronized Double getValue(String channelName) {
		// Ambient comes from the value cached by the last getValues call, with no new read. Every
		// other name runs a full getValues cycle over all requests.
		if (channelName.equals("ambientTemperature")) {
			return getAmbientTemperature();
		}
		return getValues().get(channelName);
	}

	/**
	 * Sends the CHAN command to the machine in order to set the active
	 * channels. Waits until the machine signals that the command has been accepted.
	 *
	 * @param channels the active channels
	 * @throws IOException if an error occurs while the command is being sent or
	 *                     while waiting for the response
	 */
	private void setActiveChannels(byte[] channels) throws IOException {
		if (_log.isDebugEnabled()) {
			String channelSequence = "CHAN;" + new String(channels, StandardCharsets.US_ASCII);
			_log.debug("Sending CHAN sequence: " + channelSequence);
		}

		_outStream.write(CHAN_SEQUENCE);
		_outStream.write(channels);
		_outStream.write((LF).getBytes("US-ASCII"));
		_outStream.flush();

		// The loop ends only on a line that echoes the exact four digits, or on an IOException.
		// Null reads and other lines are skipped.
		String response = null;
		do {
			response = _inStream.readLine();
			_log.debug("CHAN response: " + response);
		} while (response == null || !response.contains("Active channels set to " +
				new String(channels, StandardCharsets.US_ASCII)));
	}

	/**
	 * Sends the READ command to the machine and parses the response. Returns the parsed
	 * values as a Double array.
	 *
	 * @param channels the active channels
	 * @return the values from that response
	 * @throws IOException if an exception occurs while the command is being sent or while waiting for
	 *                     the response
	 */
	private Double[] read(byte[] channels) throws IOException {
		setActiveChannels(channels);
		String response = null;
		_log.debug("Sending READ sequence");
		_outStream.write(READ_SEQUENCE);
		_outStream.flush();
		// Index 0 receives ambient, and indices 1 and 2 the request's first and second channel.
		// Lines that do not parse are skipped until one does.
		Double[] values = new Double[3];
		do {
			response = _inStream.readLine();
			_log.debug("READ response: " + response);
		} while (!parseValues(response, values));
		return values;
	}

	/**
	 * Splits the given answer into values and parses them as numbers.
	 *
	 * @param answer the string to parse
	 * @param values where the values should be written to
	 * @return true if exactly three values could be parsed, false otherwise
	 */
	private boolean parseValues(String answer, Double[] values) {
		if (answer == null) {
			return false;
		}

		// Example: "21.5,180.2,95.0" fills all three slots and returns true, while "21.5,180.2"
		// returns false. A bad column returns false, but earlier slots may already have been
		// overwritten.
		String[] columns = answer.split(",");

		if (columns.length != 3) {
			return false;
		}

		try {
			for (int i = 0; i < columns.length; ++i) {
				values[i] = Double.valueOf(columns[i]);
			}
		} catch (NumberFormatException ex) {
			return false;
		}

		return true;
	}

	@Override
	public synchronized Map<String, Double> getValues() {

		// Returns an empty map until the init thread or a successful reopen has set ready.
		if (!isReady()) {
			return Collections.emptyMap();
		}

		Map<String, Double> values = new LinkedHashMap<String, Double>();

		try {
			for (int requestIndex = 0; requestIndex < _requests.size(); requestIndex++) {
				byte[] request = _requests.get(requestIndex);
				Double[] tmpValues = read(request);
				// Every reply carries ambient, so the cached and reported ambient value comes from
				// the last request read.
				_ambientTemperature = tmpValues[0];
				values.put("ambientTemperature", tmpValues[0]);
				for (int channelIndex = 0; channelIndex < 2; channelIndex++) {
					// A '0' slot carries no channel. Otherwise the digit minus one indexes the
					// fixed list; for example, '3' maps to beanTemperature.
					if (request[channelIndex] - '0' != 0) {
						values.put(_channels.get(request[channelIndex] - '0' - 1), tmpValues[channelIndex + 1]);
					}
				}
				if (requestIndex == _requests.size() - 1) {
					break;
				}
			}

			if (_log.isDebugEnabled()) {
				_log.debug(String.format("Values: [%f, %f, %f, %f, %f]", values.get("ambientTemperature"),
						values.get("exhaustTemperature"), values.get("inletTemperature"),
						values.get("beanTemperature"), values.get("drumTemperature")));
			}

		} catch (IOException e) {
			_log.error("Error reading values", e);

			_log.info("Close serial port: " + _serialPortName);

			// On a read error the port is closed and reopened with a 500 ms wait. On success ready
			// is set at once, without the init delay; on failure the source is closed. Either way,
			// the values gathered before the error are returned.
			closePort();

			if (_serialPort.openPort(500)) {
				_log.info("Port re-opened: " + _serialPortName);
				_inStream = new BufferedReader(new InputStreamReader(_serialPort.getInputStream()));
				_outStream = _serialPort.getOutputStream();
				_ready = true;
				fireStatusChanged();
			} else {
				IOUtils.closeQuietly(this);
			}
		}

		return values;

	}

	@Override
	public synchronized void close() throws IOException {
		_log.info("Close serial port: " + _serialPortName);
		// Clearing _initializing also stops a pending init thread from setting ready.
		_ready = false;
		_initializing = false;
		_ambientTemperature = null;
		closePort();
		fireStatusChanged();
	}

	/**
	 * Closes both streams and then the port. An error closing a stream is logged and the port is
	 * still closed. This method changes no flags and notifies no listeners.
	 */
	public void closePort() {
		if (_serialPort != null) {
			try {
				if (_outStream != null) {
					_outStream.close();
				}
				if (_inStream != null) {
					_inStream.close();
				}
			} catch (IOException e) {
				_log.error("Error closing serial port", e);
			}
			_serialPort.closePort();
		}
	}

	public synchronized Double getAmbientTemperature() {
		// Returns null whenever the source is not ready, even if a value was cached earlier; close
		// also drops the cache.
		if (!isReady()) {
			return null;
		}
		return _ambientTemperature;
	}

}
