/*
 * Reads analog inputs through 1132 current sensors and reports each as a percentage between
 * configured bounds. The constructor stores the bounds and registers the source with the detector.
 * filter accepts voltage-input sensor ports of the base's device class. createSensor wraps the
 * attached VoltageInput with a milliampere-to-percent converter built from those bounds.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.phidget22.ChannelSubclass;
import com.phidget22.Phidget;
import com.phidget22.PhidgetException;
import com.phidget22.VoltageInput;
import com.phidget22.VoltageSensorType;

import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.sensor.SensorPhidget22;
import org.pelviria.roastingintelligence.sensor.impl.MilliAmpereToPercentConverter;
import org.pelviria.roastingintelligence.sensor.impl.VoltageInputSensorPhidget22;

public class Phidget1132Source extends AbstractAnalogPhidget22Source {
    /**
     * Passed unchanged to every converter this source creates.
     */
    private final double _minValue, _maxValue;

    public Phidget1132Source(MeasurementSourceFactory factory, double minValue, double maxValue, boolean isHubPortDevice, String host, Integer port, PhidgetDeviceDetector detector) throws PhidgetException {
        super(factory, isHubPortDevice, host, port, detector);
        _minValue = minValue;
        _maxValue = maxValue;
        // Registered under the factory's simple class name, like the other managed Phidget
        // sources.
        _detector.addDeviceFilter(getFactory().getClass().getSimpleName(), this);
    }

    @Override
    protected SensorPhidget22 createSensor(Channel channel) throws PhidgetException {
        VoltageInput vInput = (VoltageInput)_attachedDevices.get(channel.getIndex());
        return new VoltageInputSensorPhidget22(vInput, _isHubPortDevice, VoltageSensorType.PN_1132, new MilliAmpereToPercentConverter(_minValue, _maxValue),_host,_port);
    }

    @Override
    public boolean filter(Phidget phidget) throws PhidgetException {
        // Any device on a voltage-input sensor port of _deviceClass matches whatever its device
        // ID, with remote devices matching only when host and port are both set.
        return ChannelSubclass.VOLTAGE_INPUT_SENSOR_PORT.equals(phidget.getChannelSubclass())
                && _deviceClass.equals(phidget.getDeviceClass())&&
                        phidget.getIsRemote() ==  (_host != null && _port != null);
    }
}
