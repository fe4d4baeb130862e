/*
 * Matches TMP1101 temperature channels for a Phidget1048ManagedSource, which supplies all other
 * behavior. Unlike the TMP1100 filter it accepts any channel number, and it requires the device's
 * remote flag to match whether both host and port are set.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.phidget22.ChannelClass;
import com.phidget22.DeviceID;
import com.phidget22.Phidget;
import com.phidget22.PhidgetException;

import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;

public class PhidgetTmp1101Source extends Phidget1048ManagedSource {

    public PhidgetTmp1101Source(MeasurementSourceFactory factory, String host, Integer port,
            PhidgetDeviceDetector deviceDetector) {
        super(factory, host, port, deviceDetector);
    }

    public PhidgetTmp1101Source(MeasurementSourceFactory factory, PhidgetDeviceDetector deviceDetector) {
        this(factory, null, null, deviceDetector);
    }

    @Override
    public boolean filter(Phidget phidget) throws PhidgetException {
        return DeviceID.PN_TMP1101.equals(phidget.getDeviceID())
                && ChannelClass.TEMPERATURE_SENSOR.equals(phidget.getChannelClass())
                && phidget.getIsRemote() == ((_host != null) && (_port != null));
    }

}
