package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.util.Storage;

/**
 * Creates one BertoSource for the Berto PIDs (Modbus RTU, 9600 baud): bean temperature on unit 1
 * and exhaust temperature on unit 2, each in tenths of a degree at register 0x4700. The PIDs offer
 * no controls.
 */
public class BertoSourceFactory extends SerialSourceFactory {

    private static final int TEMPERATURE_REGISTER = 0x4700;

    private static final Map<String, Integer> UNIT_IDS = Map.of("beanTemperature", 1, "exhaustTemperature", 2);

    @Override
    public Unit getUnit(String measureName) {
        return UNIT_IDS.containsKey(measureName) ? Unit.CELSIUS : null;
    }

    @Override
    public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
        Map<String, BertoSource.ModbusTarget> targets = new LinkedHashMap<>();
        // Map.of has no fixed iteration order, so the order of the targets is not fixed either.
        UNIT_IDS.forEach((measure, unitId) -> {
            BertoSource.ModbusTarget target = new BertoSource.ModbusTarget(measure, TEMPERATURE_REGISTER);
            target.setUnitId(unitId);
            // The register holds tenths of a degree, e.g. a raw 2153 is 215.3 °C.
            target.setStorage(Storage.DECIMAL1_16);
            targets.put(measure, target);
        });
        // The empty map, because these PIDs offer no controls.
        return new MeasurementSource[] {
            new BertoSource(this, ModbusRtuParameters.of(_serialPort, 9600), targets, Collections.emptyMap()) };
    }
}
