package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.model.Channel;

/**
 * Creates one KapokSource for the Kapok PIDs (Modbus RTU, 9600 baud): bean temperature on unit 1,
 * exhaust temperature on unit 2 and environmental temperature on unit 3. Units 2 and 3 are optional
 * and are skipped after repeated errors until the port is reopened.
 */
public class KapokSourceFactory extends SerialSourceFactory {

    /** Consecutive read errors after which an optional unit is skipped. */
    private static final int RETRIES_BEFORE_DISABLE = 3;

    /** One temperature controller on the serial line. */
    public static class ControllerUnit {

        private final String _name;
        private final int _unitID;
        private final boolean _disableOnError;
        /**
         * This counts down on consecutive read errors and is refilled by
         * resetRetriesBeforeDisable().
         */
        private int _retriesBeforeDisable = RETRIES_BEFORE_DISABLE;
        private boolean _enabled = true;

        public ControllerUnit(String name, int unitID, boolean disableOnError) {
            _name = name;
            _unitID = unitID;
            _disableOnError = disableOnError;
        }

        public String getName() {
            return _name;
        }

        public int getUnitID() {
            return _unitID;
        }

        public boolean isDisableOnError() {
            return _disableOnError;
        }

        public boolean isEnabled() {
            return _enabled;
        }

        public void setEnabled(boolean enabled) {
            _enabled = enabled;
        }

        public int getRetriesBeforeDisable() {
            return _retriesBeforeDisable;
        }

        /** Running out of retries disables the unit. */
        public void setRetriesBeforeDisable(int retriesBeforeDisable) {
            _retriesBeforeDisable = retriesBeforeDisable;
            // Reaching zero or below disables the unit; a positive count does not re-enable it,
            // only setEnabled(true) does.
            if (retriesBeforeDisable <= 0) {
                _enabled = false;
            }
        }

        /**
         * Refilling the count does not re-enable a disabled unit.
         */
        public void resetRetriesBeforeDisable() {
            _retriesBeforeDisable = RETRIES_BEFORE_DISABLE;
        }
    }

    @Override
    public Unit getUnit(String measureName) {
        return "beanTemperature".equals(measureName) || "exhaustTemperature".equals(measureName)
                || "environmentalTemperature".equals(measureName) ? Unit.CELSIUS : null;
    }

    @Override
    public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
        // New units are made on every call, so a new source starts with all units enabled and full
        // retries. The map keeps the order bean, exhaust, environmental.
        Map<String, ControllerUnit> units = new LinkedHashMap<>();
        // Bean temperature is never disabled on error; only units 2 and 3 are optional.
        units.put("beanTemperature", new ControllerUnit("beanTemperature", 1, false));
        units.put("exhaustTemperature", new ControllerUnit("exhaustTemperature", 2, true));
        units.put("environmentalTemperature", new ControllerUnit("environmentalTemperature", 3, true));
        return new MeasurementSource[] { new KapokSource(this, ModbusRtuParameters.of(_serialPort, 9600), units) };
    }
}
