/*
 * Reads voltage-ratio Phidget22 channels, such as pressure sensors, and converts their readings.
 * The constructor registers the source with the shared device detector under the factory's class
 * name. filter decides which discovered phidgets belong to this source, and createSensor wraps an
 * attached device with a converter. The converter is chosen by whether a minimum and maximum were
 * given: a percent converter for that range, or a pascal converter otherwise.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.phidget22.ChannelSubclass;
import com.phidget22.Phidget;
import com.phidget22.PhidgetException;
import com.phidget22.VoltageRatioInput;
import com.phidget22.VoltageRatioSensorType;

import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.sensor.SensorPhidget22;
import org.pelviria.roastingintelligence.sensor.SensorValueConverterPhidget22;
import org.pelviria.roastingintelligence.sensor.impl.KiloPascalToPascalConverter;
import org.pelviria.roastingintelligence.sensor.impl.KiloPascalToPercentConverter;
import org.pelviria.roastingintelligence.sensor.impl.VoltageRatioInputSensorPhidget22;

public class VoltageRatioSource extends AbstractAnalogPhidget22Source {

    /**
     * Both stay null unless the range constructor is used; only when both are set does
     * createSensor choose the percent converter.
     */
    private Double _minValue = null;
    private Double _maxValue = null;

    public VoltageRatioSource(MeasurementSourceFactory factory, double minValue, double maxValue, boolean isHubPortDevice,
                              String host, Integer port, PhidgetDeviceDetector detector) {
        this(factory, isHubPortDevice, host, port, detector);
        _minValue = minValue;
        _maxValue = maxValue;
    }

    public VoltageRatioSource(MeasurementSourceFactory factory, boolean isHubPortDevice,
                              String host, Integer port, PhidgetDeviceDetector detector) {
        super(factory, isHubPortDevice, host, port, detector);
        // Registers this source as a device filter keyed by the factory's simple class name.
        this._detector.addDeviceFilter(getFactory().getClass().getSimpleName(), this);
    }

    @Override
    public boolean filter(Phidget phidget) throws PhidgetException {

        // Hub port devices are matched by hub port, others by channel number.
        int index = this._isHubPortDevice ? phidget.getHubPort() : phidget.getChannel();

        if (!this.getChannels().keySet().contains(index)) {
            return false;
        }

        // A remote phidget is accepted only when both host and port are configured, and a local
        // one only when either is missing.
        return ChannelSubclass.VOLTAGE_RATIO_INPUT_SENSOR_PORT.equals(phidget.getChannelSubclass())
                && this._deviceClass.equals(phidget.getDeviceClass())
                && phidget.getIsRemote() == (this._host != null && this._port != null);
    }

    @Override
    protected SensorPhidget22 createSensor(Channel channel) throws PhidgetException {

        // Expects the detector to have attached a device at the channel's index.
        VoltageRatioInput phidget = (VoltageRatioInput) this._attachedDevices.get(channel.getIndex());

        VoltageRatioSensorType sensorType = VoltageRatioInputSensorPhidget22.getVoltageRatioSensorType(channel.getProbeType());

        final SensorValueConverterPhidget22 converter;
        if(_minValue != null && _maxValue!= null) {
            converter = new KiloPascalToPercentConverter(_minValue, _maxValue);
        } else {
            converter = new KiloPascalToPascalConverter();
        }

        return new VoltageRatioInputSensorPhidget22(
                phidget, this._isHubPortDevice, sensorType, converter, this._host, this._port);
    }

    @Override
    public boolean isValid(String measureName, Double value) {

        // Bounds are exclusive, so 50000 is rejected; the measure name is ignored.
        return value > -25000d && value < 50000d;
    }
}
