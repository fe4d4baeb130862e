/*
 * Wraps a Phidget22 voltage-ratio input channel as an analog sensor and keeps its latest converted
 * reading in the inherited _value field. The constructors store the sensor type, converter and
 * optional data interval, then subscribe to exactly one kind of change event: raw voltage-ratio
 * events for VOLTAGE_RATIO, sensor-value events for any other type. configure() pushes the type,
 * change trigger and interval to the device and re-registers listeners to match the current type.
 * configureChannel() maps a channel's probe type name onto a sensor type and reconfigures at once
 * only when the device is already attached.
 */
package org.pelviria.roastingintelligence.sensor.impl;

import com.phidget22.Phidget;
import com.phidget22.PhidgetException;
import com.phidget22.VoltageRatioInput;
import com.phidget22.VoltageRatioInputSensorChangeEvent;
import com.phidget22.VoltageRatioInputSensorChangeListener;
import com.phidget22.VoltageRatioInputVoltageRatioChangeEvent;
import com.phidget22.VoltageRatioInputVoltageRatioChangeListener;
import com.phidget22.VoltageRatioSensorType;

import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.sensor.SensorValueConverterPhidget22;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VoltageRatioInputSensorPhidget22 extends AbstractAnalogPhidget22Sensor
		implements VoltageRatioInputSensorChangeListener, VoltageRatioInputVoltageRatioChangeListener {
	protected final Logger logger = LoggerFactory.getLogger(VoltageRatioInputSensorPhidget22.class);
	
	private final VoltageRatioInput _phidget;
	private final SensorValueConverterPhidget22 _valueConverter;
	/**
	 * Not final because setVoltageRatioType and configureChannel can switch it after construction;
	 * configure() must run afterwards for the device and listeners to follow the new type.
	 */
	private VoltageRatioSensorType _type;	
    /**
     * Null means configure() leaves the device's data interval untouched.
     */
    private Integer _dataInterval = null;

    public VoltageRatioInputSensorPhidget22(int channel, boolean isHubPortDevice, VoltageRatioSensorType type, SensorValueConverterPhidget22 valueConverter, Integer dataInterval, String host, Integer port) throws PhidgetException {
        super(channel, isHubPortDevice, host, port);
        
        _phidget = new VoltageRatioInput();
        _type = type;
        _valueConverter = valueConverter;
        _dataInterval = dataInterval;
        
        // Uses the inherited _channel stored by the superclass constructor, so it must come after
        // the super call.
        setChannel(_channel);
        addListeners();
        
    	// Only one event kind is subscribed, so _value is fed either from the raw ratio or from
    	// the type-converted sensor value, never both.
    	if (VoltageRatioSensorType.VOLTAGE_RATIO.equals(_type)) {
    		_phidget.addVoltageRatioChangeListener(this);
    	} else {
    		_phidget.addSensorChangeListener(this);
    	}
    }

    public VoltageRatioInputSensorPhidget22(int channel, boolean isHubPortDevice, VoltageRatioSensorType type, SensorValueConverterPhidget22 valueConverter, String host, Integer port) throws PhidgetException {
        this(channel, isHubPortDevice, type, valueConverter, null, host, port);
    }
    
    public VoltageRatioInputSensorPhidget22(int channel, boolean isHubPortDevice, VoltageRatioSensorType type, int dataInterval, String host, Integer port) throws PhidgetException {
        // Supplies an identity converter so readings pass through unchanged; the int interval is
        // boxed so it is always applied by configure().
        this(channel, isHubPortDevice, type, (it) -> it, Integer.valueOf(dataInterval), host, port);
    }

    public VoltageRatioInputSensorPhidget22(int channel, boolean isHubPortDevice, VoltageRatioSensorType type, String host, Integer port) throws PhidgetException {
        this(channel, isHubPortDevice, type, (it) -> it, null, host, port);
    }

    public VoltageRatioInputSensorPhidget22(VoltageRatioInput phidget, boolean isHubPortDevice, VoltageRatioSensorType type, SensorValueConverterPhidget22 valueConverter, String host, Integer port)
            throws PhidgetException {
        // Takes the channel number from the already-built device object rather than creating a new
        // VoltageRatioInput, so setChannel is not called here.
        super(phidget.getChannel(), isHubPortDevice, host, port);
        
        _phidget = phidget;
        _type = type;
        _valueConverter = valueConverter;
        
        addListeners();
        
    	if (VoltageRatioSensorType.VOLTAGE_RATIO.equals(_type)) {
    		_phidget.addVoltageRatioChangeListener(this);
    	} else {
    		_phidget.addSensorChangeListener(this);
    	}
    }

    @Override
	public Phidget getPhidget() {
        return _phidget;
    }
    
    public void setVoltageRatioType(VoltageRatioSensorType voltageRatioType) throws PhidgetException {
        _type = voltageRatioType;
    }

    @Override
    public synchronized void configure() throws PhidgetException {
    	try {
	        _phidget.setSensorType(_type);
	        
	    	if (VoltageRatioSensorType.VOLTAGE_RATIO.equals(_type)) {
	            _phidget.setVoltageRatioChangeTrigger(_valueConverter.getChangeTrigger());
	            
	            _phidget.addVoltageRatioChangeListener(this);
	        } else {
	            _phidget.setSensorValueChangeTrigger(_valueConverter.getChangeTrigger());
	
	            // Removing both listeners before adding the sensor one leaves exactly one sensor
	            // listener and no ratio listener, even if the type just changed from
	            // VOLTAGE_RATIO.
	            _phidget.removeVoltageRatioChangeListener(this);
	            _phidget.removeSensorChangeListener(this);
	            _phidget.addSensorChangeListener(this);
	        }
	        
	        if (_dataInterval != null) {
		        _phidget.setDataInterval(_dataInterval);
	        }
    	} catch (PhidgetException e) {
			logger.error("Error configuring sensor {}", getPhidgetName(), e);
    	}
    }

	@Override
	public void configureChannel(Channel channel) throws PhidgetException {
		// Throws IllegalArgumentException for an unknown probe type name before any state changes.
		final VoltageRatioSensorType voltageRatioType = getVoltageRatioSensorType(channel.getProbeType());
    	if (!_type.equals(voltageRatioType)) {
    		setVoltageRatioType(voltageRatioType);
    	}
    	// When detached only the type field changes; the device settings wait for a later
    	// configure() call.
    	if (_isAttached) {
    		configure();
    	}
	}


	@Override
    public void onSensorChange(VoltageRatioInputSensorChangeEvent e) {
    	try {
    		// A failed conversion is logged and _value keeps its previous reading.
    		_value = _valueConverter.convertValue(e.getSensorValue());
    	} catch (PhidgetException ex) {
			logger.error("Error reading value from  {}", getPhidgetName(), ex);
    	}
    }
    @Override
    public void onVoltageRatioChange(VoltageRatioInputVoltageRatioChangeEvent e) {
    	try {
    		_value = _valueConverter.convertValue(e.getVoltageRatio());
    	} catch (PhidgetException ex) {
			logger.error("Error reading value from  {}", getPhidgetName(), ex);
    	}
    }

    /**
     * Exact, case-sensitive match on display names; e.g. "Phidget 1137" gives PN_1137, while any
     * other text throws IllegalArgumentException and a null string throws NullPointerException
     * from the switch.
     */
    public static VoltageRatioSensorType getVoltageRatioSensorType(String type) {
		final VoltageRatioSensorType voltageRatioType;
		switch (type) {
		case "Default":
			voltageRatioType = VoltageRatioSensorType.VOLTAGE_RATIO;
			break;
		case "Phidget 1136":
			voltageRatioType = VoltageRatioSensorType.PN_1136;
			break;
		case "Phidget 1137":
			voltageRatioType = VoltageRatioSensorType.PN_1137;
			break;
		case "Phidget 1138":
			voltageRatioType = VoltageRatioSensorType.PN_1138;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
        }
		return voltageRatioType;
	}    
    
    @Override
    public void close() {
    	// Detaches only the listener that matches the current _type, mirroring the one chosen at
    	// construction or by configure().
    	super.close();
    	if (VoltageRatioSensorType.VOLTAGE_RATIO.equals(_type)) {
    		_phidget.removeVoltageRatioChangeListener(this);
    	} else {
    		_phidget.removeSensorChangeListener(this);
    	}
    }
}
