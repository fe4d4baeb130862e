/*
 * Reads RTD probes through Phidget 1046 bridge inputs that attach while the source runs. The
 * constructor registers the source with the shared detector as a device filter, and filter decides
 * which devices it accepts. attachHandler and detachHandler keep _attachedDevices and _sensors in
 * step by Phidget channel number. createSensor picks a nominal probe resistance and builds the
 * sensor from the attached VoltageRatioInput.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.phidget22.ChannelClass;
import com.phidget22.DeviceID;
import com.phidget22.Phidget;
import com.phidget22.PhidgetException;
import com.phidget22.VoltageRatioInput;

import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.sensor.SensorPhidget22;
import org.pelviria.roastingintelligence.sensor.impl.RtdSensorPhidget22;
import org.pelviria.roastingintelligence.sensor.impl.VoltageRatioToTemperatureConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Phidget1046ManagedSource extends AbstractManagedPhidget22Source {

    protected final Logger logger = LoggerFactory.getLogger(Phidget1046ManagedSource.class);

    public Phidget1046ManagedSource(MeasurementSourceFactory factory, PhidgetDeviceDetector deviceDetector) {
        super(factory, deviceDetector);
        // The filter is keyed by the factory's simple class name rather than by this instance.
        _detector.addDeviceFilter(getFactory().getClass().getSimpleName(), this);
    }

    private double getResistance(final String probeType) {
        // Pt1000 in any case gives 1000 ohms; every other probe type, null included, gives 100.
        return "Pt1000".equalsIgnoreCase(probeType) ? 1000d : 100d;
    }

    @Override
    protected SensorPhidget22 createSensor(Channel channel) throws PhidgetException {
        double resistance = getResistance(channel.getProbeType());
        // attachHandler stores the device before it calls this, so the lookup finds it on that
        // path.
        VoltageRatioInput phidget = (VoltageRatioInput)_attachedDevices.get(channel.getIndex());
        SensorPhidget22 sensor = new RtdSensorPhidget22(phidget, false, new VoltageRatioToTemperatureConverter(resistance));
        return sensor;
    }

    @Override
    public boolean filter(Phidget phidget) throws PhidgetException {
        //only assign Phidget 1046 devices with the same kind of connection to this source
        return DeviceID.PN_1046.equals(phidget.getDeviceID())&&
                ChannelClass.VOLTAGE_RATIO_INPUT.equals(phidget.getChannelClass())&&
        phidget.getIsRemote() == (_host != null && _port != null);
    }


    @Override
    public synchronized void detachHandler(Phidget phidget) {
        // The device entry goes first, so it is removed even if closing the sensor throws; the
        // sensor entry is removed only once close returns.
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
            _attachedDevices.put(phidget.getChannel(),(VoltageRatioInput)phidget);
            // A device on a channel with no configured Channel stays in _attachedDevices but gets
            // no sensor.
            Channel channel = getChannels().get(phidget.getChannel());
            if (channel != null) {
                SensorPhidget22 sensor = createSensor(channel);
                if (sensor != null) {
                    sensor.setListener(this);
                    // The sensor is stored before open, so if open throws, detachHandler can still
                    // find and close it.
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
}
