/*
 * Reads RTD temperatures from TMP1200 devices found by the shared device detector, using one wire
 * setup for all channels. The constructor checks and stores the wire setup, then registers this
 * source as the detector's filter under its factory's class name. Attached devices are stored by
 * hub port; the channel with that key gets a Tmp1200SensorPhidget22, which is opened with this
 * source as listener, and detaching closes and removes it again.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.phidget22.ChannelClass;
import com.phidget22.DeviceID;
import com.phidget22.Phidget;
import com.phidget22.PhidgetException;
import com.phidget22.RTDType;
import com.phidget22.RTDWireSetup;
import com.phidget22.TemperatureSensor;

import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.sensor.SensorPhidget22;
import org.pelviria.roastingintelligence.sensor.impl.Tmp1200SensorPhidget22;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PhidgetTmp1200Source extends AbstractManagedPhidget22Source {

    private final Logger logger = LoggerFactory.getLogger(PhidgetTmp1200Source.class);
    /**
     * Given to every sensor this source creates.
     */
    protected RTDWireSetup _wireSetup;

    public PhidgetTmp1200Source(MeasurementSourceFactory factory, RTDWireSetup wireSetup, PhidgetDeviceDetector deviceDetector) {
        this(factory, wireSetup, null, null, deviceDetector);
    }

    public PhidgetTmp1200Source(MeasurementSourceFactory factory,
            RTDWireSetup wireSetup, String host, Integer port, PhidgetDeviceDetector deviceDetector) {
        super(factory, host, port, deviceDetector);
        // The check runs after the superclass constructor, so a null wire setup fails only once
        // the base state exists, and before the filter is registered.
        if (wireSetup == null) {
            throw new IllegalArgumentException("RTD wire setup not set");
        }
        _wireSetup = wireSetup;
        // The key is the factory's class name; a second source from the same factory class does
        // not replace the filter already registered.
        _detector.addDeviceFilter(getFactory().getClass().getSimpleName(), this);
    }

    @Override
    protected SensorPhidget22 createSensor(Channel channel) throws PhidgetException {
        // The probe type is parsed before the device lookup, so a name that is not an RTDType
        // constant throws even when no device is attached.
        RTDType rtdType = RTDType.valueOf(channel.getProbeType());
        TemperatureSensor phidget = (TemperatureSensor) _attachedDevices.get(channel.getIndex());
        if (phidget == null) {
            return null;
        }
        return new Tmp1200SensorPhidget22(
                phidget,
                rtdType,
                _wireSetup,
                _host, _port);
    }

    @Override
    public boolean filter(Phidget phidget) throws PhidgetException {
        // Accepts any channel number, and the device's remote flag must match whether both host
        // and port are set.
        return DeviceID.PN_TMP1200.equals(phidget.getDeviceID())
                && ChannelClass.TEMPERATURE_SENSOR.equals(phidget.getChannelClass())
                && phidget.getIsRemote() == ((_host != null) && (_port != null));
    }

    @Override
    public synchronized void attachHandler(Phidget phidget) {
        try {
            // Stored first, because createSensor reads the device back from _attachedDevices by
            // the same key.
            _attachedDevices.put(phidget.getHubPort(), (TemperatureSensor) phidget);

            Channel channel = getChannels().get(phidget.getHubPort());
            if (channel != null) {
                SensorPhidget22 sensor = createSensor(channel);
                if (sensor != null) {
                    // Listener and map entry are set before open so early readings have somewhere
                    // to go.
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
            // The hub port is the key in both maps, as written by attachHandler.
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
