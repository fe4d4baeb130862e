/*
 * Base for sources that read a Siemens S7 PLC through the Moka7 S7Client. open connects once,
 * under a lock, to rack 0 and the configured slot. handleError lets subclass reads check each
 * result code, closing the source and throwing on any nonzero code. Channel configuration is
 * ignored, and values come from the subclass's getValues, through which getValue also reads.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.locks.ReentrantLock;

import net.sourceforge.snap7.moka7.S7Client;

import org.apache.commons.io.IOUtils;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base source reading from a Siemens S7 PLC.
 * 
 */
public abstract class AbstractSiemensS7Source extends AbstractMeasurementSource {

	/**
	 * The rack is always 0; the slot defaults to 0 through the two-argument constructor.
	 */
	private final static int RACK = 0;

	private final static int SLOT = 0;

	private final Logger logger = LoggerFactory.getLogger(AbstractSiemensS7Source.class);

	private final InetAddress _ipAddress;

	private final int _slot;

	protected volatile S7Client _client;

	private volatile boolean _ready;

	private ReentrantLock _connectLock = new ReentrantLock();

	public AbstractSiemensS7Source(final MeasurementSourceFactory factory,
			final InetAddress ipAddress, final int slot) {
		super(factory);
		_ipAddress = ipAddress;
		_slot = slot;
	}

	public AbstractSiemensS7Source(final MeasurementSourceFactory factory,
			final InetAddress ipAddress) {
		this(factory, ipAddress, SLOT);
	}

	protected void handleError(final int errorCode, final byte[] buffer)
			throws IOException {
		// fail on error
		if (errorCode != 0) {
			// Closing clears readiness and disconnects before the exception propagates, so the
			// next open connects again.
			IOUtils.closeQuietly(this);
			throw new IOException(String.format(
					"Error reading from Siemens PLC: %s - %s", errorCode,
					S7Client.ErrorText(errorCode)));
		}
		else if (logger.isTraceEnabled()) {
			// On success, the raw buffer is logged only when trace is enabled.
			logger.trace(Arrays.toString(buffer));
		}
	}

	@Override
	public void open() {
		_connectLock.lock();
		// An existing connection makes this a no-op. The lock keeps concurrent callers from
		// creating two clients.
		if (_ready) {
			_connectLock.unlock();
			return;
		}
		try {
			String ip = _ipAddress.getHostAddress();

			// connect to PLC
			_client = new S7Client();
			_client.RecvTimeout = 300;
			// ConnectTo returns 0 on success. Any other code is logged, readiness stays false, and
			// no status event fires.
			int errorCode = _client.ConnectTo(ip, RACK, _slot);
			if (errorCode == 0) {
				_ready = true;
				fireStatusChanged();
			}
			else {
				logger.error("Error connecting to Siemens PLC (slot {}): {} - {}", _slot, errorCode, S7Client.ErrorText(errorCode));
			}
		}
		catch (Exception ex) {
			logger.error("Error opening PLC connection", ex);
		}
		_connectLock.unlock();
	}

	@Override
	public boolean isReady() {
		// Simply reports the flag that open sets and close clears; no connection check is made.
		return _ready;
	}

	@Override
	public void configure(final Collection<Channel> channels) {
	}

	@Override
	public Double getValue(final String channelName) {
		return getValues().get(channelName);
	}

	@Override
	synchronized public void close() throws IOException {
		// Readiness is cleared first; the client object is kept but disconnected.
		_ready = false;
		if (_client != null) {
			_client.Disconnect();
		}
		fireStatusChanged();
	}
}
