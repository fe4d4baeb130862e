/*
 * Reads thermocouples on 1048 and 1051 temperature-sensor channels as they attach, plus the
 * board's ambient sensor. The constructors register the source with the detector, and the
 * host/port pair decides whether remote or local devices pass filter. attachHandler builds a
 * thermocouple sensor for each configured channel. Channel 4 gets an ambient sensor when no
 * Channel is configured there. getValue serves ambientTemperature from that ambient slot and every
 * other name from getValues.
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
import org.pelviria.roastingintelligence.sensor.impl.TemperatureSensorPhidget22;
import org.pelviria.roastingintelligence.sensor.impl.ThermocoupleTemperatureSensorPhidget22;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Phidget1048ManagedSource extends AbstractManagedPhidget22Source {
    private final Logger logger = LoggerFactory.getLogger(Phidget1048ManagedSource.class);
    /**
     * Phidget channel number of the ambient sensor, and its key in _sensors.
     */
    protected final static int AMBIENT_CHANNEL = 4;

    public Phidget1048ManagedSource(MeasurementSourceFactory factory, String host, Integer port, PhidgetDeviceDetector deviceDetector) {
        super(factory, host, port, deviceDetector);
        _detector.addDeviceFilter(getFactory().getClass().getSimpleName(), this);
    }

    public Phidget1048ManagedSource(MeasurementSourceFactory factory, PhidgetDeviceDetector deviceDetector) {
        // Null host and port make filter accept only devices that are not remote.
        this(factory, null, null, deviceDetector);
    }

    @Override
    public boolean filter(Phidget phidget) throws PhidgetException {
        //only assign Phidget 1048 devices with the same kind of connection to this source
        return (DeviceID.PN_1048.equals(phidget.getDeviceID()) || DeviceID.PN_1051.equals(phidget.getDeviceID()))
                && ChannelClass.TEMPERATURE_SENSOR.equals(phidget.getChannelClass())&&
                phidget.getIsRemote() == (_host != null && _port != null);
    }

    @Override
    public synchronized void detachHandler(Phidget phidget) {
        try {
            _attachedDevices.remove(phidget.getChannel());
            SensorPhidget22 sensor = _sensors.get(phidget.getChannel());
            if(sensor != null) {
                sensor.close();
                _sensors.remove(phidget.getChannel());
            }
        } catch (PhidgetException e) {
            logger.error("Error detaching Phidget sensor", e);
        }
    }

    @Override
    public synchronized void attachHandler(Phidget phidget) {
        try {
            _attachedDevices.put(phidget.getChannel(),(TemperatureSensor)phidget);
            Channel channel = getChannels().get(phidget.getChannel());
            if (channel != null) {
                SensorPhidget22 sensor = createSensor(channel);
                if (sensor != null) {
                    sensor.setListener(this);
                    _sensors.put(channel.getIndex(), sensor);
                    sensor.open();
                } else {
                    logger.error("Error creating sensor {}", channel.getIndex());
                }
            } else if(phidget.getChannel() == AMBIENT_CHANNEL) {
                //Ambient channel(ch 4)
                SensorPhidget22 ambientSensor = new TemperatureSensorPhidget22((TemperatureSensor)phidget, DeviceClass.VINT.equals(phidget.getDeviceClass()),_host,_port);
                ambientSensor.setListener(this);
                _sensors.put(AMBIENT_CHANNEL, ambientSensor);
                ambientSensor.open();
            }
        } catch (PhidgetException e) {
            logger.error("Error attaching Phidget sensor", e);
        }
    }

    @Override
    public synchronized Double getValue(String channelName) {
        if (channelName.equals("ambientTemperature")) {
            // Only this exact name is routed to channel 4; every other name is looked up in the
            // getValues map.
            return getAmbientTemperature();
        }
        return getValues().get(channelName);
    }

    public Double getAmbientTemperature() {
        SensorPhidget22 sensor = _sensors.get(AMBIENT_CHANNEL);
        // Null before channel 4 attaches and after detachHandler removes its sensor.
        return sensor != null ? _sensors.get(AMBIENT_CHANNEL).getValue() : null;
    }

    @Override
    protected SensorPhidget22 createSensor(Channel channel) throws PhidgetException {
        TemperatureSensor phidget = (TemperatureSensor)_attachedDevices.get(channel.getIndex());
        if (phidget == null) {
            // attachHandler treats null as a failed sensor and logs it instead of storing
            // anything.
            return null;
        }
        // valueOf needs the probe type to be a ThermocoupleType constant name such as K and throws
        // for anything else.
        return new ThermocoupleTemperatureSensorPhidget22(phidget,DeviceClass.VINT.equals(phidget.getDeviceClass()),ThermocoupleType.valueOf(channel.getProbeType()), _host, _port);
    }
}
