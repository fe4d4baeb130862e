/*
 * Reads temperatures from the module that carries the first Yocto temperature function found over
 * USB. open registers the USB hub and stores that module's serial number. getYoctoSensor builds
 * function names from this serial number, and isReady checks that function temperature1 of that
 * module is online. If no function is found or hub registration fails, the serial number stays
 * null and the source is not ready.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.yoctopuce.YoctoAPI.YAPI;
import com.yoctopuce.YoctoAPI.YAPI_Exception;
import com.yoctopuce.YoctoAPI.YTemperature;

import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the first Yocto-Thermocouple module found on USB; channel index 0 is its temperature1.
 */
public class YoctopuceSource extends AbstractYoctopuceSource {

    private final Logger logger = LoggerFactory.getLogger(YoctopuceSource.class);

    /**
     * Written by open and read by isReady; volatile makes the written value visible to other
     * threads.
     */
    private volatile String _serialNumber;

    public YoctopuceSource(MeasurementSourceFactory factory) {
        super(factory);
    }

    @Override
    public void open() {
        try {
            YAPI.RegisterHub("usb");
            YTemperature first = YTemperature.FirstTemperature();
            _serialNumber = first != null ? first.get_module().get_serialNumber() : null;
        } catch (YAPI_Exception ex) {
            logger.error("Error opening Yoctopuce USB hub", ex);
        }
        // The base open runs even when hub registration failed.
        super.open();
    }

    @Override
    public boolean isReady() {
        // The null check comes first, so a failed open never builds a lookup name from a null
        // serial number.
        return _serialNumber != null && getYoctoSensor(1).isOnline();
    }

    @Override
    protected YTemperature getYoctoSensor(int channel) {
        // For example, channel 1 gives "<serial>.temperature1".
        return YTemperature.FindTemperature(_serialNumber + ".temperature" + channel);
    }
}
