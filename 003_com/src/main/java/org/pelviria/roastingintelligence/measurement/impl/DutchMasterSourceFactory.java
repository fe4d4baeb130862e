/*
 * Gives units to the eleven measures of the Dutch Master PLC source and creates one
 * DutchMasterSource on the configured address. It also tells callers how the controls pair up:
 * gasControl and setTemperatureControl both support auto mode. Each maps to setTemperatureControl
 * in auto mode and to gasControl in manual mode.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.model.Channel;

/**
 * Creates one DutchMasterSource for the Dutch Master roaster PLC (Modbus TCP). Its PID follows the
 * set temperature (auto mode) unless overridden by the gas value (manual mode).
 */
public class DutchMasterSourceFactory extends NetworkSourceFactory {

    /**
     * Names outside this list get a null unit.
     */
    private static final List<String> MEASURES = List.of("beanTemperature", "exhaustTemperature", "otherTemperature",
            "setTemperatureControl", "gas", "gasControl", "drumPressure", "drumPressureControl", "drumSpeed",
            "drumSpeedControl", "fanSpeed");

    @Override
    protected String getDefaultIpAddress() {
        return null;
    }

    @Override
    public Unit getUnit(String measureName) {
        if (!MEASURES.contains(measureName)) {
            return null;
        }
        // The prefix test comes before the Temperature test. fanSpeed, drumSpeed and gas fall
        // through to PERCENT.
        if (measureName.startsWith("drumPressure")) {
            return Unit.PASCAL;
        }
        return measureName.contains("Temperature") ? Unit.CELSIUS : Unit.PERCENT;
    }

    @Override
    public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
        return new MeasurementSource[] { new DutchMasterSource(this, _inetAddress) };
    }

    @Override
    public boolean supportsAutoMode(String measureName) {
        // Only these two control names take part in the auto/manual switch.
        return "gasControl".equals(measureName) || "setTemperatureControl".equals(measureName);
    }

    @Override
    public String getAutoModeMeasurement(String measureName) {
        // For example, both "gasControl" and "setTemperatureControl" return
        // "setTemperatureControl", and any other name returns null.
        return supportsAutoMode(measureName) ? "setTemperatureControl" : null;
    }

    @Override
    public String getManualModeMeasurement(String measureName) {
        return supportsAutoMode(measureName) ? "gasControl" : null;
    }
}
