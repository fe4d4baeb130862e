/*
 * Reads thermocouple temperatures from TMP1100 devices found by the shared device detector. The
 * constructor registers this source as the detector's filter under its factory's class name. When
 * the detector reports a matching device, attachHandler stores it under its hub port, builds a
 * sensor for the channel with that key, sets this source as its listener and opens it.
 * detachHandler undoes this for the same hub port.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.phidget22.ChannelClass;
import com.phidget22.DeviceClass;
import com.phidget22.DeviceID;
import com.phidget22.Phidget;
import com.phidget22.PhidgetException;
import com.phidget22.TemperatureSensor;
import com.phidget22.ThermocoupleType;

import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.sensor.SensorPhidget22;
import org.pelviria.roastingintelligence.sensor.impl.ThermocoupleTemperatureSensorPhidget22;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PhidgetTmp1100Source extends AbstractManagedPhidget22Source {

    private final Logger logger = LoggerFactory.getLogger(PhidgetTmp1100Source.class);

    public PhidgetTmp1100Source(MeasurementSourceFactory factory, PhidgetDeviceDetector deviceDetector) {
        // Passing null host and port makes this source accept only local devices.
        this(factory, null, null, deviceDetector);
    }

    public PhidgetTmp1100Source(MeasurementSourceFactory factory, String host, Integer port, PhidgetDeviceDetector deviceDetector) {
        super(factory, host, port, deviceDetector);
        // The key is the factory's class name, so a second source from the same factory class
        // leaves the first filter in place.
        _detector.addDeviceFilter(getFactory().getClass().getSimpleName(), this);
    }

    @Override
    protected SensorPhidget22 createSensor(Channel channel) throws PhidgetException {
        // The channel index is used as the hub-port key that attachHandler stored; null means no
        // device is attached for this channel.
        TemperatureSensor phidget = (TemperatureSensor) _attachedDevices.get(channel.getIndex());
        if (phidget == null) {
            return null;
        }
        // The VINT flag comes from the device class, and the probe type string must equal a
        // ThermocoupleType constant name or valueOf throws IllegalArgumentException.
        return new ThermocoupleTemperatureSensorPhidget22(
                phidget,
                DeviceClass.VINT.equals(phidget.getDeviceClass()),
                ThermocoupleType.valueOf(channel.getProbeType()), _host, _port);
    }

    @Override
    public boolean filter(Phidget phidget) throws PhidgetException {
        // Only channel 0 is accepted, and the device's remote flag must match whether both host
        // and port are set; for example host set with port null expects a local device.
        return DeviceID.PN_TMP1100.equals(phidget.getDeviceID())
                && ChannelClass.TEMPERATURE_SENSOR.equals(phidget.getChannelClass())
                && phidget.getChannel() == 0
                && phidget.getIsRemote() == ((_host != null) && (_port != null));
    }

    @Override
    public synchronized void attachHandler(Phidget phidget) {
        try {
            // The device is stored before createSensor runs, because createSensor reads it back
            // from _attachedDevices.
            _attachedDevices.put(phidget.getHubPort(), (TemperatureSensor) phidget);

            // Devices on a hub port without a configured channel are kept but get no sensor.
            Channel channel = getChannels().get(phidget.getHubPort());
            if (channel != null) {
                SensorPhidget22 sensor = createSensor(channel);
                if (sensor != null) {
                    // Listener and map entry are set before open so readings arriving on open have
                    // somewhere to go.
                    sensor.setListener(this);
                    _sensors.put(channel.getIndex(), sensor);
                    sensor.open();
                } else {
                    logger.error("Error creating sensor {}", channel.getIndex());
                }
            }
        } catch (PhidgetException e) {
            logger.error("Error attaching Phidget sensor", e);
        }
    }

    @Override
    public synchronized void detachHandler(Phidget phidget) {
        try {
            // The hub port is the key for both maps, matching the keys written in attachHandler.
            _attachedDevices.remove(phidget.getHubPort());
            SensorPhidget22 sensor = _sensors.get(phidget.getHubPort());
            if (sensor != null) {
                sensor.close();
                _sensors.remove(phidget.getHubPort());
            }
        } catch (PhidgetException e) {
            logger.error("Error detaching Phidget sensor", e);
        }
    }

}
