/*
 * Base sensor that wraps one Phidget22 channel, which a subclass supplies through getPhidget(),
 * and keeps the latest reading in a field that subclass change handlers write and getValue()
 * reads. Subclasses register this object's attach, detach and error handlers through
 * addListeners(). open() then starts the device. Each attach runs the subclass configure() before
 * it marks the sensor attached and tells the single SensorListenerPhidget22. Detach and error
 * events clear the reading to null, and close() shuts the device and unregisters the handlers.
 */
package org.pelviria.roastingintelligence.sensor.impl;

import com.phidget22.AttachEvent;
import com.phidget22.AttachListener;
import com.phidget22.DetachEvent;
import com.phidget22.DetachListener;
import com.phidget22.ErrorEvent;
import com.phidget22.ErrorListener;
import com.phidget22.PhidgetException;

import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.sensor.SensorListenerPhidget22;
import org.pelviria.roastingintelligence.sensor.SensorPhidget22;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractPhidget22Sensor implements SensorPhidget22, AttachListener, DetachListener, ErrorListener {

	private final Logger logger = LoggerFactory.getLogger(AbstractPhidget22Sensor.class);
	/**
	 * Null means there is no current reading, and it is set that way on detach and on error. The
	 * field is volatile so a value written by an event handler is seen by any thread that calls
	 * getValue().
	 */
	protected volatile Double _value;
	protected final int _channel;
	private SensorListenerPhidget22 _listener;
	protected boolean _isAttached = false;
	protected String _host;
	protected Integer _port;

	public AbstractPhidget22Sensor(int channel) {
		this(channel, null, null);
	}
	
	public AbstractPhidget22Sensor(int channel, String host, Integer port) {
		this._channel = channel;
		this._host = host;
		this._port = port;
	}

	@Override
	public void open() {
		try {
			// The device is opened as remote only when both host and port are given, and with
			// either one null it is opened locally. Here the host and port are used only in the
			// log message.
			if (_host != null && _port != null) {
				logger.info("Opening {} on server {}:{}", getPhidgetName(), _host, _port);
				getPhidget().setIsRemote(true);
				getPhidget().open();
			} else {
				logger.info("Opening {}", getPhidgetName());
				getPhidget().setIsLocal(true);
				getPhidget().open();
			}
		} catch (PhidgetException ex) {
			logger.error("Error opening {}", getPhidgetName(), ex);
		}
	}

	@Override
	public void close() {
		try {
			logger.info("Close {}", getPhidgetName());
			// If close() on the device throws, the catch skips the two lines below, so the
			// listener and the three handlers stay registered.
			getPhidget().close();
			setListener(null);
			removeListeners();
		} catch (PhidgetException ex) {
			logger.error("Error closing {}", getPhidgetName(), ex);
		}
	}

	@Override
	public Double getValue() {
		return _value;
	}

	@Override
	public void setValue(Double value) {
		this._value = value;
	}
	
	@Override
	public void onAttach(AttachEvent ae) {
		if (logger.isInfoEnabled()) {
			logger.info("{} attached", getPhidgetName());
		}

		try {
			// When configure() throws, the sensor is closed and stays unattached, and the listener
			// is not told about this attach.
			configure();
		} catch (PhidgetException e) {
			logger.error("Error configuring sensor {}", getPhidgetName(), e);
			close();
			_isAttached = false;
			return;
		}

		_isAttached = true;
		if (_listener != null) {
			_listener.sensorAttached();
		}
	}

	@Override
	public void onDetach(DetachEvent de) {
		if (logger.isInfoEnabled()) {
			logger.info("{} detached", getPhidgetName());
		}

		setValue(null);

		_isAttached = false;

		if (_listener != null) {
			_listener.sensorDetached();
		}
	}

	@Override
	public void onError(ErrorEvent ee) {
		if (logger.isErrorEnabled()) {
			int errorNo = ee.getCode().getCode();
			logger.error("{} error {}: {}", ee.getSource().getClass().getSimpleName(), errorNo, ee.getCode().getMessage());
		}

		setValue(null);
	}

	protected void addListeners() {
		getPhidget().addAttachListener(this);
		getPhidget().addDetachListener(this);
		getPhidget().addErrorListener(this);
	}

	protected void removeListeners() {
		getPhidget().removeAttachListener(this);
		getPhidget().removeDetachListener(this);
		getPhidget().removeErrorListener(this);
	}

	@Override
	public SensorListenerPhidget22 getListener() {
		return _listener;
	}

	@Override
	public void setListener(SensorListenerPhidget22 listener) {
		this._listener = listener;
	}

	@Override
	public boolean getAttached() {
		return _isAttached;
	}

	@Override
	public void configureChannel(Channel channel) throws PhidgetException {
	}
}
