/*
 * Reads voltage-ratio sensor ports through Phidget22 and turns each configured channel into a
 * sensor whose converter depends on whether a value range was given. The constructor registers the
 * source as a device filter with the detector, and filter decides which attached devices belong to
 * it. createSensor later wraps the device stored under a channel's index. With a range, readings
 * are scaled to percent of it; without one, kilopascal readings become pascal.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.phidget22.ChannelSubclass;
import com.phidget22.Phidget;
import com.phidget22.PhidgetException;
import com.phidget22.VoltageRatioInput;
import com.phidget22.VoltageRatioSensorType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.sensor.SensorPhidget22;
import org.pelviria.roastingintelligence.sensor.SensorValueConverterPhidget22;
import org.pelviria.roastingintelligence.sensor.impl.KiloPascalToPascalConverter;
import org.pelviria.roastingintelligence.sensor.impl.KiloPascalToPercentConverter;
import org.pelviria.roastingintelligence.sensor.impl.VoltageRatioInputSensorPhidget22;
import org.pelviria.roastingintelligence.sensor.impl.VoltageRatioToPercentConverter;

public class VoltageRatioSource extends AbstractAnalogPhidget22Source {
    private final Log _log = LogFactory.getLog(VoltageRatioSource.class);
    private Double _minValue = null;
    private Double _maxValue = null;

    public VoltageRatioSource(final MeasurementSourceFactory factory, double minValue, double maxValue,
                              final boolean isHubPortDevice,
                              final String host, final Integer port,
                              final PhidgetDeviceDetector detector) {
        // The range is set after the delegated constructor has registered the filter; filter does
        // not read it, only createSensor does.
        this(factory, isHubPortDevice, host, port, detector);
        _minValue = minValue;
        _maxValue = maxValue;
    }

    public VoltageRatioSource(final MeasurementSourceFactory factory,
                              final boolean isHubPortDevice,
                              final String host, final Integer port,
                              final PhidgetDeviceDetector detector) {
        super(factory, isHubPortDevice, host, port, detector);
        _detector.addDeviceFilter(getFactory().getClass().getSimpleName(), this);
    }

    @Override
    public boolean filter(Phidget phidget) throws PhidgetException {
        // A device matches only if it is a voltage-ratio sensor port of this source's device class
        // and its remote flag equals whether both host and port are set, so a local source never
        // takes a network device and a network source never takes a local one.
        return ChannelSubclass.VOLTAGE_RATIO_INPUT_SENSOR_PORT.equals(phidget.getChannelSubclass()) &&
                _deviceClass.equals(phidget.getDeviceClass()) &&
                phidget.getIsRemote() == (_host != null && _port != null);
    }

    @Override
    protected SensorPhidget22 createSensor(Channel channel) throws PhidgetException {
        // Expects a VoltageRatioInput to be attached under this channel's index.
        final VoltageRatioInput phidget = (VoltageRatioInput) _attachedDevices.get(channel.getIndex());
        final VoltageRatioSensorType sensorType = VoltageRatioInputSensorPhidget22.getVoltageRatioSensorType(channel.getProbeType());
        SensorValueConverterPhidget22 converter;


        // Both bounds must be set for percent scaling, and any sensor type other than plain
        // voltage ratio gets the kilopascal converter; with only one bound set, the
        // kilopascal-to-pascal converter is used.
        if (_minValue != null && _maxValue != null) {
            // scale to percent of the configured range
            converter = VoltageRatioSensorType.VOLTAGE_RATIO.equals(sensorType) ?
                    new VoltageRatioToPercentConverter(_minValue, _maxValue) :
                    new KiloPascalToPercentConverter(_minValue, _maxValue);
        } else {
            // kPascal -> Pascal
            converter = new KiloPascalToPascalConverter();
        }
        return new VoltageRatioInputSensorPhidget22(phidget, _isHubPortDevice, sensorType, converter, _host, _port);
    }

    @Override
    public boolean isValid(final String measureName, final Double value) {
        // Accepts values strictly between -25000 and 50000 for any measure name, so 50000 itself
        // is rejected; a null value fails on unboxing.
        return value > -25000 && value < 50000;
    }


}
