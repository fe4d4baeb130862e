/*
 * Lets the user pick one of four Coffed Manual setups through the "version" parameter, and builds
 * the matching source on the configured serial port at 9600 baud. setup turns the chosen name into
 * a CoffedManualVersion. getMeasurementSources picks the source class from it and passes the
 * version on, so the Delta choice reaches either source. Until setup gives a version, MANUAL is
 * used.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Channel;

/**
 * Coffed Manual roasters (Modbus RTU, 9600 baud). The "version" parameter tells whether gas and
 * airflow are also read and written, and whether the temperature PIDs are Delta controllers.
 */
public class CoffedSerialSourceFactory extends SerialSourceFactory {

    private static final String PARAM_VERSION = "version";

    /** Names ending in DELTA have Delta PIDs; names with GAS_AIRFLOW also handle gas and airflow. */
    public enum CoffedManualVersion { MANUAL, MANUAL_DELTA, MANUAL_GAS_AIRFLOW, MANUAL_GAS_AIRFLOW_DELTA }

    /** Only given by the GAS_AIRFLOW versions. */
    private static final List<String> GAS_AIRFLOW_MEASURES = List.of("gas", "gasControl", "airflow", "airflowControl");

    /**
     * Used until setup receives a non-null version.
     */
    private CoffedManualVersion _version = CoffedManualVersion.MANUAL;

    @Override
    public Unit getUnit(String measureName) {
        if ("beanTemperature".equals(measureName) || "exhaustTemperature".equals(measureName)) {
            return Unit.CELSIUS;
        }
        // Gas and airflow get PERCENT whatever the chosen version is; names that are neither a
        // temperature nor in GAS_AIRFLOW_MEASURES get null.
        return GAS_AIRFLOW_MEASURES.contains(measureName) ? Unit.PERCENT : null;
    }

    @Override
    public Set<SourceParameter> getParameters() {
        Set<SourceParameter> parameters = new LinkedHashSet<>(super.getParameters());
        // The value is the enum name of the current version, so it round-trips through valueOf in
        // setup.
        SourceParameter version = new SourceParameter(PARAM_VERSION, String.class, _version.name());
        version.setOptions(new String[] { CoffedManualVersion.MANUAL.name(), CoffedManualVersion.MANUAL_DELTA.name(),
            CoffedManualVersion.MANUAL_GAS_AIRFLOW.name(), CoffedManualVersion.MANUAL_GAS_AIRFLOW_DELTA.name() });
        // With a display name set, the option shows this text instead of a translation of the enum
        // name.
        version.setOptionDisplayName(CoffedManualVersion.MANUAL.name(), "Temperatures");
        version.setOptionDisplayName(CoffedManualVersion.MANUAL_DELTA.name(), "Temperatures (Delta PIDs)");
        version.setOptionDisplayName(CoffedManualVersion.MANUAL_GAS_AIRFLOW.name(), "Temperatures, gas and airflow");
        version.setOptionDisplayName(CoffedManualVersion.MANUAL_GAS_AIRFLOW_DELTA.name(),
                "Temperatures (Delta PIDs), gas and airflow");
        parameters.add(version);
        return Collections.unmodifiableSet(parameters);
    }

    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception {
        super.setup(parameters);
        for (SourceParameter parameter : parameters) {
            // A null value keeps the current version.
            if (PARAM_VERSION.equals(parameter.getName()) && parameter.getValue() != null) {
                // valueOf is case-sensitive and throws IllegalArgumentException for any text that
                // is not exactly one of the four names, e.g. "manual".
                _version = CoffedManualVersion.valueOf(parameter.getValue());
            }
        }
    }

    @Override
    public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
        // The choice goes by the name: MANUAL_GAS_AIRFLOW and MANUAL_GAS_AIRFLOW_DELTA get the gas
        // and airflow source, while MANUAL and MANUAL_DELTA get the temperature-only one.
        if (_version.name().contains("GAS_AIRFLOW")) {
            return new MeasurementSource[] {
                new CoffedSerialGasAirflowSource(this, ModbusRtuParameters.of(_serialPort, 9600), _version) };
        }
        return new MeasurementSource[] { new CoffedSerialSource(this, ModbusRtuParameters.of(_serialPort, 9600), _version) };
    }
}
