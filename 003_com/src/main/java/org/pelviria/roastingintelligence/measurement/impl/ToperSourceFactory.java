/*
 * Describes the measures and states of a Toper roaster and creates the source that matches the
 * chosen PLC version. setup reads the version parameter after the base network settings.
 * getMeasurementSources then builds ToperSource for version 1 or ToperV2Source for version 2, so
 * setup must come first for a version 2 machine to get its source. getSupportedStates reads the
 * version from the parameter set it is given, not from the stored field, so it can answer before
 * setup. getUnit answers for all nine names whatever the version.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import com.pelviria.util.model.Unit;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.ControlState;

/**
 * Toper roasters (Modbus TCP). Version 1 PLCs only give the temperatures; version 2 PLCs also take
 * gas, airflow and drum speed and switch stirrer, cooler, drum, charge and discharge.
 */
public class ToperSourceFactory extends NetworkSourceFactory {

    private static final String PARAM_VERSION = "version";

    /**
     * Its constant names are the stored values of the version parameter, and setup parses them
     * with valueOf, so renaming a constant breaks saved settings.
     */
    public enum ToperVersion { VERSION1, VERSION2 }

    /** Version 1 gives only the first two. */
    private static final List<String> MEASURES = List.of("beanTemperature", "exhaustTemperature", "burnerTemperature",
            "gas", "gasControl", "airflow", "airflowControl", "drumSpeed", "drumSpeedControl");

    private static final String[] STATES_V2 = { "stirrerState", "coolerState", "drumState", "chargeState", "dischargeState" };

    /**
     * Stays version 1 until setup receives a non-null version value.
     */
    private ToperVersion _version = ToperVersion.VERSION1;

    @Override
    protected String getDefaultIpAddress() {
        return null;
    }

    @Override
    public Unit getUnit(String measureName) {
        if (!MEASURES.contains(measureName)) {
            return null;
        }
        // For example, burnerTemperature is reported in Celsius and drumSpeedControl in percent.
        return measureName.contains("Temperature") ? Unit.CELSIUS : Unit.PERCENT;
    }

    @Override
    public Set<SourceParameter> getParameters() {
        Set<SourceParameter> parameters = new LinkedHashSet<>(super.getParameters());
        // The current version is offered as the default, shown to the user as V1 or V2.
        SourceParameter version = new SourceParameter(PARAM_VERSION, String.class, _version.name());
        version.setOptions(new String[] { ToperVersion.VERSION1.name(), ToperVersion.VERSION2.name() });
        version.setOptionDisplayName(ToperVersion.VERSION1.name(), "V1");
        version.setOptionDisplayName(ToperVersion.VERSION2.name(), "V2");
        parameters.add(version);
        return Collections.unmodifiableSet(parameters);
    }

    @Override
    public void setup(Set<SourceParameter> parameters) throws Exception {
        super.setup(parameters);
        for (SourceParameter parameter : parameters) {
            if (PARAM_VERSION.equals(parameter.getName()) && parameter.getValue() != null) {
                // A null value keeps the current version. Any text other than the two exact
                // constant names makes valueOf throw IllegalArgumentException out of setup.
                _version = ToperVersion.valueOf(parameter.getValue());
            }
        }
    }

    @Override
    public ControlState[] getSupportedStates(Set<SourceParameter> parameters) {
        // Only a parameter named version whose value is exactly VERSION2 enables the states. A
        // missing parameter or VERSION1 gives an empty array.
        boolean version2 = parameters.stream()
                .anyMatch(p -> PARAM_VERSION.equals(p.getName()) && ToperVersion.VERSION2.name().equals(p.getValue()));
        return version2 ? Stream.of(STATES_V2).map(state -> new ControlState(state, getClass())).toArray(ControlState[]::new)
                : new ControlState[0];
    }

    @Override
    public MeasurementSource[] getMeasurementSources(Collection<Channel> channels) throws IOException {
        // Version 1 is the default and the fallback for any value other than VERSION2.
        if (ToperVersion.VERSION2.equals(_version)) {
            return new MeasurementSource[] { new ToperV2Source(this, _inetAddress) };
        }
        return new MeasurementSource[] { new ToperSource(this, _inetAddress) };
    }
}
